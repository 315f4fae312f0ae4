/*
 * Robolectric tests of the portrait main screen. They cover the station list, the favorite stars
 * and their confirm dialogs, the options menu, the result codes that the control panel activity
 * returns, and the version check in RApplication. The rows come from the bundled list, whose
 * positions 0 to 3 hold Radio Alfa, Radio Beta, Jazz Cafe and Classic Hour. A favorite is checked
 * in three places: the in-memory row, the star's alpha, and the saved files/station_list.csv read
 * back as text.
 */
package com.mivarex.radiomd;

import static com.mivarex.radiomd.Host.answer;
import static com.mivarex.radiomd.Host.app;
import static com.mivarex.radiomd.Host.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityFragTest {

    /**
     * The service and its handler are static, so anything a test started must be ended before the
     * next test.
     */
    @After
    public void tearDown() {
        Host.tearDown();
    }

    private MainActivityFrag launch() {
        return Robolectric.buildActivity(MainActivityFrag.class).setup().get();
    }

    private ListView list(MainActivityFrag activity) {
        return (ListView) activity.findViewById(R.id.station_list);
    }

    /**
     * Idles the main thread first so the list has laid out its rows. getChildAt counts visible
     * children, which match list positions here because the list is unscrolled.
     */
    private ImageView star(MainActivityFrag activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ImageView) list(activity).getChildAt(position).findViewById(R.id.favorite_ic);
    }

    /**
     * Reads back the file that StationDataContainer writes, so a test sees what persists and not
     * only the rows in memory.
     */
    private String savedList() throws Exception {
        return new String(Files.readAllBytes(new File(app().getFilesDir(), "station_list.csv").toPath()), "UTF-8");
    }

    @Test
    public void startShowsAllStationsAndTheSavedOne() {
        ((RApplication) app()).putIntToPref("position", 2);
        MainActivityFrag activity = launch();

        assertEquals(4, list(activity).getAdapter().getCount());
        assertEquals("Jazz Cafe", ((TextView) activity.findViewById(R.id.current_station)).getText().toString());
    }

    @Test
    public void favoriteStarAddsAndRemovesAfterYes() throws Exception {
        MainActivityFrag activity = launch();

        // Clicking the star opens a confirm dialog. The positive answer adds row 1 as a favorite,
        // shows the success toast and makes the star solid.
        star(activity, 1).performClick();
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(app().getString(R.string.add_favorite_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Constants.ALPHA_SOLID, star(activity, 1).getDrawable().getAlpha());
        // The saved line joins the row's columns with commas, and its last column, the favorite,
        // is true.
        assertTrue(savedList().contains("Radio Beta,Pop hits,http://stream.radiomd.example/beta,logo_beta,true"));
        // Reloading reads the local file because it now exists, which shows that the favorite
        // survives a fresh read.
        new StationDataContainer(app()).fillStationData();
        assertEquals("true", StationDataContainer.getRow(1)[Constants.FAVORITE]);

        // A second click on the same star asks whether to remove it, and the question names the
        // station.
        star(activity, 1).performClick();
        AlertDialog question = dialog();
        assertEquals(app().getString(R.string.delete_favorite_question, "Radio Beta"), shadowOf(question).getMessage().toString());
        answer(question, DialogInterface.BUTTON_POSITIVE);

        assertEquals(app().getString(R.string.delete_favorite_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Constants.ALPHA_TRANSPARENT, star(activity, 1).getDrawable().getAlpha());
        // After the removal no saved row may contain true, since this row was the only favorite.
        assertFalse(savedList().contains("true"));
    }

    @Test
    public void favoriteStarChangesNothingAfterNo() throws Exception {
        MainActivityFrag activity = launch();

        star(activity, 0).performClick();
        // The negative answer leaves the row, the file and the toasts untouched.
        answer(dialog(), DialogInterface.BUTTON_NEGATIVE);

        assertEquals("false", StationDataContainer.getRow(0)[Constants.FAVORITE]);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(savedList().contains("true"));
    }

    @Test
    public void menuAndPanelResultsShowFavoritesOrAllStations() throws Exception {
        // The favorite is set before launch, so the adapter built at start already sees row 3 as
        // the only favorite.
        new StationDataContainer(app()).addToFavorites(3);
        MainActivityFrag activity = launch();

        // The favorites item filters the list to that single row. The station list item shows all
        // four rows again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorites));
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Classic Hour", ((String[]) list(activity).getAdapter().getItem(0))[Constants.NAME]);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_station_list));
        assertEquals(4, list(activity).getAdapter().getCount());

        // The control panel's buttons come back as activity results
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_control_panel));
        // The panel is started for a result. Its result codes are fed back here the way its
        // buttons would return them.
        Intent panel = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(panel, MediaControlActivity.SHOW_FAVORITE_LIST, null);
        assertEquals(1, list(activity).getAdapter().getCount());
        shadowOf(activity).receiveResult(panel, MediaControlActivity.SHOW_STATION_LIST, null);
        assertEquals(4, list(activity).getAdapter().getCount());
        shadowOf(activity).receiveResult(panel, MediaControlActivity.SWITCH_OFF, null);
        // The SWITCH_OFF result finishes the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlPanelButtonAndMenuOpenTheCurrentStation() {
        ((RApplication) app()).putIntToPref("position", 1);
        MainActivityFrag activity = launch();

        // Opening the panel from the button and from the menu must give the same intent.
        activity.findViewById(R.id.show_control_panel_btn).performClick();
        Intent fromButton = shadowOf(activity).getNextStartedActivity();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_control_panel));
        Intent fromMenu = shadowOf(activity).getNextStartedActivity();

        for (Intent intent : new Intent[] {fromButton, fromMenu}) {
            assertEquals(MediaControlActivity.class.getName(), intent.getComponent().getClassName());
            // The defaults -1 and true make a missing extra fail. new_station false means opening
            // the panel does not start a new station.
            assertEquals(1, intent.getIntExtra("position", -1));
            assertFalse(intent.getBooleanExtra("new_station", true));
        }
    }

    @Test
    public void menuSwitchOffStopsTheServiceAndCloses() {
        MainActivityFrag activity = launch();
        // Starts a service directly, so that switch-off has a running service to stop.
        Robolectric.buildService(MediaService.class, new Intent().putExtra("position", 0)).create().startCommand(0, 1);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch_off));

        // Switch-off must stop MediaService by its class name and finish the activity.
        assertEquals(MediaService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newVersionCodeDropsTheSavedList() throws Exception {
        RApplication application = (RApplication) app();
        // Waits until RApplication has stored version code 1, so its startup has run before the
        // favorite is set.
        Host.await(() -> application.getIntFromPref("ver_code") == 1);
        new StationDataContainer(application).addToFavorites(0);

        // The same version keeps the saved list
        application.onCreate();
        assertEquals("true", StationDataContainer.getRow(0)[Constants.FAVORITE]);

        // With a different stored version code, 7, the next onCreate treats the app as updated. It
        // drops the saved list and reloads the bundled one, in which row 0 is not a favorite.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putInt("ver_code", 7).commit();
        application.onCreate();
        assertEquals("false", StationDataContainer.getRow(0)[Constants.FAVORITE]);
        assertFalse(savedList().contains("true"));
    }
}
