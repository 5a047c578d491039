/*
 * Shows a dialog with a title, a message and a list of options. The delegate then gets the chosen
 * option's index, or is told that no option was chosen.
 */
package com.garlano.agcrossselling2.action;

import java.util.List;

public interface AGCrossSelling2DialogDisplayer {

    void displayDialog(String title, String message, List<String> options, AGCrossSelling2DialogDisplayerDelegate delegate);

    interface AGCrossSelling2DialogDisplayerDelegate {

        void optionWasChosenWithIndex(int index);

        void noOptionWasChosen();
    }
}
