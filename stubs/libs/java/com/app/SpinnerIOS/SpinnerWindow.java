package com.app.SpinnerIOS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Stand-in for the SpinnerIOS library (not served by any registry): a picker dialog of strings.
 * The constructor keeps the listener, since callers drop the instance; showSpinner shows the
 * strings and hands the index picked to that listener.
 */
public class SpinnerWindow {
    private static SpinnerWindow_interface listener;

    public SpinnerWindow(SpinnerWindow_interface listener) {
        SpinnerWindow.listener = listener;
    }

    public static void showSpinner(Context context, ArrayList<String> items) {
        final SpinnerWindow_interface destino = listener;
        new AlertDialog.Builder(context)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (destino != null) destino.selectedPosition(which);
                    }
                })
                .show();
    }
}
