/*
 * A dialog fragment that shows an indeterminate "Buffering..." progress dialog, which RDialog
 * displays for PROGRESS_DIALOG.
 */
package com.mivarex.radiomd;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks the back key as handled, so it cannot close the dialog;
                // other keys return false and keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Consume the back key so the dialog is not cancelled
                    return true;
                }
                return false;
            }
        };

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle("Stream player");
        dialog.setMessage("Buffering...");
        // Indeterminate because stream buffering reports no progress amount.
        dialog.setIndeterminate(true);
        dialog.setOnKeyListener(keyListener);
        return dialog;
    }
}
