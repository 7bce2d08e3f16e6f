/*
 * setItems builds the choice list and a parallel tick array; a tap opens a multiple-choice dialog
 * over them, and each tick is stored as it is made. Closing the dialog, by OK or by cancelling,
 * shows the ticked entries comma-joined and hands the array to the listener. setItems must run
 * before the first tap, which reads what it fills.
 */
package com.tallato.ipv6lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Spinner whose choices are ticked in a multiple-choice list. It shows one line of text.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private List<String> items;
    /**
     * selected[i] tells whether items.get(i) is ticked; setItems replaces both together, so their
     * lengths match.
     */
    private boolean[] selected;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    /**
     * @param items the choices; entries of selected that are not among them are added
     * @param selected the comma-joined entries to tick
     * @param shown the text to show
     */
    public void setItems(List<String> items, String selected, String shown, MultiSpinnerListener listener) {
        List<String> ticked = Arrays.asList(selected.split(","));
        this.items = new ArrayList<>(items);
        for (String s : ticked) {
            // Splitting "" yields one empty entry, which this check keeps out; items [A, B] with
            // "B,C" give choices [A, B, C], ticked false, true, true.
            if (s.length() > 0 && !this.items.contains(s)) this.items.add(s);
        }
        this.selected = new boolean[this.items.size()];
        for (int i = 0; i < this.items.size(); i++) {
            this.selected[i] = ticked.contains(this.items.get(i));
        }
        this.listener = listener;
        show(shown);
    }

    /**
     * The ticked entries, comma-joined.
     */
    public String getSelectedItems() {
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) ticked.add(items.get(i));
        }
        // Order follows the choices, not the string: choices [A, B] with "C,B" ticked give "B,C";
        // nothing ticked gives "".
        return TextUtils.join(",", ticked);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), selected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK cancels rather than dismisses, so it too ends in onCancel, as Back
                        // does.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(this)
                .show();
        // Not calling super keeps the Spinner's own drop-down from opening.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        show(getSelectedItems());
        listener.onItemsSelected(selected);
    }

    private void show(String text) {
        // A one-entry adapter lets the spinner show any text instead of one of its choices.
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{text}));
    }
}
