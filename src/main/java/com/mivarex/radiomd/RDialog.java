package com.mivarex.radiomd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows "ev_message" in an alert, or the progress dialog, as "dial_type" asks; missing extras
 * throw and are ignored.
 */
public class RDialog extends FragmentActivity implements Constants {

    public static final int ALERT_DIALOG    = 1001;
    public static final int PROGRESS_DIALOG = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain data from intent
        try {
            Bundle extras = getIntent().getExtras();
            String message = extras.getString("ev_message");
            int type = extras.getInt("dial_type");
            if (type == ALERT_DIALOG) {
                showAlertDialog(message);
            }
            else if (type == PROGRESS_DIALOG) {
                ProgressDialogFragment.newInstance().show(getSupportFragmentManager(), "dialog");
            }
        } catch (Exception e) {}
    }

    private void showAlertDialog(String s) {
        AlertDialogFragment alDialog = AlertDialogFragment.newInstance(s);
        alDialog.setCancelable(false);
        alDialog.show(getSupportFragmentManager(), "alert_dialog");
    }
}
