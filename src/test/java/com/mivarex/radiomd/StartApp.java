package com.mivarex.radiomd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher would, and prints what the main screen
 * shows. Left out of the test run (its name matches no test pattern); README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Current station: " + ((TextView) activity.findViewById(R.id.current_station)).getText());
        ListView list = (ListView) activity.findViewById(R.id.station_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String[] row = (String[]) list.getAdapter().getItem(i);
            System.out.println("  " + row[Constants.NAME] + ("true".equals(row[Constants.FAVORITE]) ? "  (favorite)" : ""));
        }
    }
}
