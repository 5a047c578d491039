/*
 * Shows a system dialog built from the action's settings and reports the user's choice back to the
 * action delegate. The constructor turns the button settings into an ordered list: ordinary
 * buttons are sorted by type, then the reminder and dismiss buttons are appended at the end, and
 * the reminder is left out once it has already been used. Choosing the reminder marks the action
 * as delayed, while any other button opens its URL if it has one and finishes the action. The
 * remind-later flag is written into the serialized state, so it survives a reload.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AGCrossSelling2ActionSystem extends AGCrossSelling2Action implements AGCrossSelling2DialogDisplayer.AGCrossSelling2DialogDisplayerDelegate {

    /**
     * Static and reassigned from the registry by every constructor, so all instances share the
     * most recently looked-up displayer.
     */
    public static AGCrossSelling2DialogDisplayer dialogDisplayer;
    protected List<AGCrossSelling2ActionSystemButton> buttons;
    protected String message;
    /**
     * Once true, the constructor leaves out the reminder button.
     */
    protected boolean alreadyRemindedLater = false;

    public AGCrossSelling2ActionSystem(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        super(settings);
        this.delegate = delegate;
        this.type = AGCrossSelling2ActionType.AGCrossSelling2ActionTypeSystem;
        this.message = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_MESSAGE);
        if (settings.get(AGCrossSelling2Keys.ATTR_IAM_ALREADY_REMIND_LATER)!=null) {
            // Going through toString lets both a Boolean and the string "true" set the flag; any
            // other value yields false.
            this.alreadyRemindedLater = Boolean.parseBoolean(settings.get(AGCrossSelling2Keys.ATTR_IAM_ALREADY_REMIND_LATER).toString());
        }

        this.settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS);
        // Each entry maps a button key to that button's own settings map.
        AbstractMap<String, Object> buttonsSettings = (AbstractMap<String, Object>) this.settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS);
        this.buttons = new ArrayList<AGCrossSelling2ActionSystemButton>(); // parse buttons

        AGCrossSelling2ActionSystemButton dismisserButton = null;
        AGCrossSelling2ActionSystemButton reminderButton = null;

        for (Map.Entry<String, Object> buttonSetting : buttonsSettings.entrySet()) {

            String buttonKey = buttonSetting.getKey();
            AbstractMap<String, Object> buttonValue = (AbstractMap<String, Object>) buttonSetting.getValue();
            AGCrossSelling2ActionSystemButton button = new AGCrossSelling2ActionSystemButton(buttonKey, buttonValue);

            if (button.type == AGCrossSelling2ActionSystemButton.AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeReminder && this.alreadyRemindedLater == true){
                continue;
            }
            // If several reminder or dismiss buttons are given, only the last one seen of each
            // kind is kept.
            if (button.type == AGCrossSelling2ActionSystemButton.AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeReminder) {
                reminderButton = button;
            } else if (button.type == AGCrossSelling2ActionSystemButton.AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeDismiss) {
                dismisserButton = button;
            } else {
                buttons.add(button);
            }
        }

        Collections.sort(buttons, new Comparator<AGCrossSelling2ActionSystemButton>() {
            public int compare(AGCrossSelling2ActionSystemButton LHS, AGCrossSelling2ActionSystemButton RHS) {
                // Sorts by declaration order of the enum, which matches the ascending numeric
                // values. Buttons with an unknown type sort last.
                if (LHS.type == null || RHS.type == null) {
                    return LHS.type == RHS.type ? 0 : (LHS.type == null ? 1 : -1);
                }
                return LHS.type.compareTo(RHS.type);
            }
        });

        // Reminder and dismiss are appended after sorting, so dismiss is always last and reminder
        // just before it, whatever their numeric type values.
        if (reminderButton!=null) {
            buttons.add(reminderButton);
        }
        if (dismisserButton!=null) {
            buttons.add(dismisserButton);
        }

        dialogDisplayer = (AGCrossSelling2DialogDisplayer) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_DIALOG_DISPLAYER);
    }

    private AGCrossSelling2ActionSystemButton getButtonWithIndex(int buttonIndex) {
        // The index is a position in buttons, which is the same order as the texts passed to
        // displayDialog, so the dialog's option index maps straight back to a button.
        return this.buttons.get(buttonIndex);
    }

    private void processButtonUrlIfPresent(AGCrossSelling2ActionSystemButton button) {
        if (button.actionURL != null) {
            AGCrossSelling2URLProcessor processor = (AGCrossSelling2URLProcessor) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);
            processor.openURL(button.actionURL);
        }
    }

    public static AGCrossSelling2ActionSystem systemActionWithSettingsAndDelegate(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        return new AGCrossSelling2ActionSystem(settings, delegate);
    }

    public void execute() {
        super.execute();

        assert dialogDisplayer != null;

        // Without a title or message no dialog is shown and no callback will follow; title is set
        // by the superclass.
        if ((this.title == null) || (this.message == null)) {
            return;
        }

        List<String> buttonTexts = new ArrayList<String>();
        for (AGCrossSelling2ActionSystemButton button : this.buttons) {
            buttonTexts.add(button.text);
        }
        dialogDisplayer.displayDialog(this.title, this.message, buttonTexts, this);
    }

    protected void finishedExecutingByDelaying() {
        super.finishedExecutingByDelaying();
        // Setting the flag here, before the delegate saves the list, makes the saved state carry
        // the flag.
        this.alreadyRemindedLater = true;
    }

    public List<AGCrossSelling2ActionSystemButton> getButtons() {
        return buttons;
    }

    public String getMessage() {
        return message;
    }

    public AbstractMap<String, Object> getSerializableState() {
        AbstractMap<String, Object> state = super.getSerializableState();
        // Adds the remind-later flag to the base state so the constructor can read it back on
        // reload.
        state.put(AGCrossSelling2Keys.ATTR_IAM_ALREADY_REMIND_LATER, this.alreadyRemindedLater);
        return state;
    }

    @Override
    public void noOptionWasChosen() {
    }

    public void optionWasChosenWithIndex(int option) {
        AGCrossSelling2ActionSystemButton button = getButtonWithIndex(option);
        // The reminder button keeps the action pending; every other button opens its URL first and
        // then finishes the action.
        if (button.type == AGCrossSelling2ActionSystemButton.AGCrossSelling2ActionSystemButtonType.AGCrossSelling2ActionSystemButtonTypeReminder) {
            finishedExecutingByDelaying();
            delegate.actionfinishedAndDelayedWithButtonIdentifier(this, button.identifier);
        } else {
            processButtonUrlIfPresent(button);
            finishedExecuting();
            delegate.actionfinishedWithButtonIdentifier(this, button.identifier);
        }
    }

}
