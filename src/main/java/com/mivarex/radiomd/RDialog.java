/*
 * An activity with no layout of its own that only hosts the single dialog fragment chosen by the
 * intent's extras.
 */
package com.mivarex.radiomd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows EVENT_MESSAGE in an alert, or the progress dialog, as DIALOG_TYPE asks; missing extras
 * throw and are ignored.
 */
public class RDialog extends FragmentActivity implements Constants {

    /**
     * Compared against DIALOG_TYPE; any other value shows nothing, including the 0 returned when
     * the extra is absent.
     */
    public static final int ALERT_DIALOG    = 1001;
    public static final int PROGRESS_DIALOG = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain data from intent
        try {
            Bundle extras = getIntent().getExtras();
            String message = extras.getString(EVENT_MESSAGE);
            int type = extras.getInt(DIALOG_TYPE);
            if (type == ALERT_DIALOG) {
                showAlertDialog(message);
            }
            else if (type == PROGRESS_DIALOG) {
                // The progress dialog ignores EVENT_MESSAGE and shows its own fixed text.
                ProgressDialogFragment.newInstance().show(getSupportFragmentManager(), "dialog");
            }
        } catch (Exception e) {}
    }

    private void showAlertDialog(String s) {
        AlertDialogFragment alDialog = AlertDialogFragment.newInstance(s);
        // Non-cancelable, so neither the back key nor an outside touch dismisses the alert.
        alDialog.setCancelable(false);
        alDialog.show(getSupportFragmentManager(), "alert_dialog");
    }
}
