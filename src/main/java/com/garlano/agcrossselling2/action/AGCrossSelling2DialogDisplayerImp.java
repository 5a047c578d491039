/*
 * Shows a non-cancelable alert with a title, a message and a list of options, and reports the
 * zero-based index of the chosen option to the delegate. Up to three options become the positive,
 * neutral and negative buttons. Four or more become a list whose first row shows the message and
 * whose later rows are the options.
 */
package com.garlano.agcrossselling2.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garlano.agcrossselling2.R;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;

import java.util.List;

public class AGCrossSelling2DialogDisplayerImp implements AGCrossSelling2DialogDisplayer {

    public void displayDialog(final String title, final String message, final List<String> options, final AGCrossSelling2DialogDisplayerDelegate delegate) {


        final LayoutInflater li = LayoutInflater.from(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext());

        builder.setTitle(title);

        // Up to three options fit as dialog buttons, more are shown as a list
        if (options.size() < 4) {
            builder.setMessage(message);

            // Button positions map to indexes in order: positive is 0, neutral is 1 and negative
            // is 2.
            builder.setPositiveButton(options.get(0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    delegate.optionWasChosenWithIndex(0);
                }
            });

            if (options.size() > 1)
                builder.setNeutralButton(options.get(1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.optionWasChosenWithIndex(1);
                    }
                });

            if (options.size() > 2)
                builder.setNegativeButton(options.get(2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.optionWasChosenWithIndex(2);
                    }
                });
        }
        else {
            // The message is not set with setMessage here but shown as row 0 of the list, so each
            // option row sits one position after its index.
            builder.setAdapter(new ListAdapter() {
                @Override
                public int getCount() {
                    // One row more than the number of options, to hold the message; 5 options give
                    // 6 rows.
                    return options.size() + 1;
                }

                @Override
                public Object getItem(int position) {
                    return position > 0 ? options.get(position-1) : message;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public boolean hasStableIds() {
                    return true;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View result = convertView;
                    // Rows are recycled: a given convertView is reused, and a new row is inflated
                    // only when none is given.
                    if (result == null)
                        result = li.inflate(R.layout.action_system_options, null);

                    String text = position > 0 ? options.get(position-1) : message;

                    ((TextView)result.findViewById(R.id.text)).setText(text);

                    return result;
                }

                @Override
                public int getItemViewType(int position) {
                    return 0;
                }

                @Override
                public int getViewTypeCount() {
                    return 1;
                }

                @Override
                public boolean isEmpty() {
                    return false;
                }

                @Override
                public void registerDataSetObserver(DataSetObserver observer) {

                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer) {

                }

                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Row 0, the message, cannot be tapped; only the option rows are enabled.
                    return position > 0;
                }

            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removes the message-row offset: tapping row 3 reports option index 2.
                    delegate.optionWasChosenWithIndex(which - 1);
                }
            });
        }

        // Back presses and outside touches do not close the dialog, so it ends only when an option
        // is chosen.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
