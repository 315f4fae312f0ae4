package com.mivarex.radiomd;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

/**
 * Runs checkUpgrade before building StationDataContainer, so any station_list.csv from another app
 * version is already deleted.
 */
public class RApplication extends Application {

    private final String TAG = "RApplication";
    private final String VERSION_CODE = "ver_code";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            checkUpgrade();
            StationDataContainer sdc = new StationDataContainer(this);
            sdc.fillStationData();
        } catch (Exception e)  {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Check for network connectivity
     */
    public boolean isInternetAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    // Put int to preferences
    public void putIntToPref(String key, int value) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, value);
            // commit writes synchronously; checkUpgrade calls this on a worker thread.
            editor.commit();
        } catch (Exception e) {}
    }

    // Get int from preferences
    public int getIntFromPref(String key) {
        // Returns 0 both for a missing key and on failure.
        int v = 0;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            v = pref.getInt(key, 0);
        } catch (Exception e)  {}
        return v;
    }

    // On a new app version, drop the local station list
    private void checkUpgrade() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Check for version
            int code = getIntFromPref(VERSION_CODE);
            // A fresh install reads 0 and so counts as a version change.
            if (code != pi.versionCode) {
                // Write new version code
                final int newCode = pi.versionCode;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The new code is saved on a separate thread while the file is deleted on
                        // this one. If the process dies before the write, the next start deletes
                        // again.
                        putIntToPref(VERSION_CODE, newCode);
                    }
                }).start();
                // Delete local file to apply new list
                File f = new File(this.getFilesDir(), "station_list.csv");
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Exception e) {
        }
    }
}
