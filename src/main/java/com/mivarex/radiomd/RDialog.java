package com.mivarex.radiomd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Reads "ev_message" and "dial_type" from the launching intent; missing extras throw and are
 * ignored.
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
            extras.getString("ev_message");
            extras.getInt("dial_type");
        } catch (Exception e) {}
    }

    private void showAlertDialog(String s) {
    }
}
