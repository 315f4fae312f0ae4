/*
 * Drives the About, ManageStationList, EventMessage and RDialog activities under Robolectric and
 * checks what they show and do. Each screen is built through start, which points the intent at the
 * screen class, runs the full setup lifecycle and drains the main looper before any assertion.
 * manage adds the position, action and message extras on top of start. The station-list test runs
 * its steps in a fixed order against the shared StationDataContainer, so each step sees the
 * favorite flag the previous one left behind.
 */
package com.mivarex.radiomd;

import static com.mivarex.radiomd.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * About, ManageStationList and the message screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Intent.setClass replaces any component already on the intent, so an intent captured from
     * another activity can be passed here and is aimed at screen.
     */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
        // Idling runs anything posted to the main thread during setup, such as a dialog or toast,
        // before the caller inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * position picks the station row, action chooses adding or deleting, and message is the string
     * resource of the question the screen shows.
     */
    private ManageStationList manage(int position, int action, int message) {
        return start(ManageStationList.class, new Intent().putExtra("position", position)
                .putExtra(ManageStationList.ACTION, action).putExtra(ManageStationList.MESSAGE, message));
    }

    @Test
    public void menuAboutShowsNameAndVersion() {
        MainActivityFrag main = Robolectric.buildActivity(MainActivityFrag.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        Intent opened = shadowOf(main).getNextStartedActivity();

        About about = start(About.class, opened);

        assertEquals(About.class.getName(), opened.getComponent().getClassName());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // The app name is read from the first child of the layout root, so this check depends on
        // that TextView staying first in the About layout.
        ViewGroup content = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Radio MD", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void manageStationListAddsRemovesOrCloses() {
        ManageStationList add = manage(1, ManageStationList.ADD_TO_FAVORITES, R.string.add_favorite_question);
        assertEquals("Add Radio Beta to the favorites?",
                ((TextView) add.findViewById(R.id.manage_list_message)).getText().toString());
        add.findViewById(R.id.btn_yes).performClick();
        assertEquals("true", StationDataContainer.getRow(1)[Constants.FAVORITE]);
        assertTrue(add.isFinishing());

        // Row 1 is already a favorite from the previous step, so this yes only raises the
        // already-favorite toast.
        ManageStationList again = manage(1, ManageStationList.ADD_TO_FAVORITES, R.string.add_favorite_question);
        again.findViewById(R.id.btn_yes).performClick();
        assertEquals(app().getString(R.string.station_already_favorite), ShadowToast.getTextOfLatestToast());

        // Answering no must leave the flag as the add step set it and still close the screen.
        ManageStationList no = manage(1, ManageStationList.DELETE_FROM_FAVORITES, R.string.delete_favorite_question);
        no.findViewById(R.id.btn_no).performClick();
        assertEquals("true", StationDataContainer.getRow(1)[Constants.FAVORITE]);
        assertTrue(no.isFinishing());

        ManageStationList delete = manage(1, ManageStationList.DELETE_FROM_FAVORITES, R.string.delete_favorite_question);
        delete.findViewById(R.id.btn_yes).performClick();
        assertEquals("false", StationDataContainer.getRow(1)[Constants.FAVORITE]);
        assertTrue(delete.isFinishing());

        // With no extras the screen has nothing to act on and is already finishing once setup
        // returns.
        ManageStationList noExtras = start(ManageStationList.class, new Intent());
        assertTrue(noExtras.isFinishing());
    }

    @Test
    public void eventMessageShowsItsMessageUntilClosed() {
        EventMessage screen = start(EventMessage.class, new Intent().putExtra("ev_message", "Something happened"));
        AlertDialog alert = Host.dialog();

        assertEquals("Something happened", shadowOf(alert).getMessage().toString());
        assertFalse(screen.isFinishing());
        // Only pressing the positive button closes the screen; it stays open while the dialog is
        // showing.
        Host.answer(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rDialogShowsTheDialogItsTypeNames() {
        // dial_type chooses which dialog the screen builds; the alert variant shows the ev_message
        // text.
        start(RDialog.class, new Intent().putExtra("dial_type", RDialog.ALERT_DIALOG).putExtra("ev_message", "Alert text"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Alert text", shadowOf((AlertDialog) alert).getMessage().toString());

        // The progress variant gets no message; only the class of the latest dialog is checked.
        start(RDialog.class, new Intent().putExtra("dial_type", RDialog.PROGRESS_DIALOG));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
