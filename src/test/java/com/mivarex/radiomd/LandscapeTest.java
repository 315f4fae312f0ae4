/*
 * Robolectric tests in the land qualifier, where MainActivityFrag shows the control panel beside
 * the station list instead of opening another activity. Each test picks station 1 from the list
 * and then starts the service that the pick asked for through Host. The tests then check the
 * panel's title and play button, the favorite area and the reaction to connectivity broadcasts.
 * Host.tearDown runs after every test and ends the static service and handler, so playback from
 * one test cannot reach the next.
 */
package com.mivarex.radiomd;

import static com.mivarex.radiomd.Host.app;
import static com.mivarex.radiomd.Host.await;
import static com.mivarex.radiomd.Host.shownDrawable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The control panel fragment beside the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LandscapeTest {

    /**
     * Set by playPickedStation, which every test calls first.
     */
    private MainActivityFrag mActivity;
    private MediaService mService;

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private ImageView playButton() {
        return (ImageView) mActivity.findViewById(R.id.btn_play_control);
    }

    private TextView title() {
        return (TextView) mActivity.findViewById(R.id.radio_title);
    }

    /**
     * Clicking position 1 with id 1 picks the second row, Radio Beta. The service runs only once
     * runRequestedService plays the phone's part.
     */
    private void playPickedStation() {
        mActivity = Robolectric.buildActivity(MainActivityFrag.class).setup().get();
        ListView list = (ListView) mActivity.findViewById(R.id.station_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        mService = Host.runRequestedService();
    }

    @Test
    public void pickedStationPlaysInPlace() {
        playPickedStation();

        // In landscape the pick opens no activity, because the panel is already on screen.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("Radio Beta", mService.getStationName());
        assertEquals("Pop hits", title().getText().toString());
        // The button icon and the saved position change through posts to the main thread, so await
        // idles it until both hold. The saved position 1 is the picked row.
        await(() -> mService.isPlaying() && shownDrawable(playButton()) == R.drawable.btn_stop
                && ((RApplication) app()).getIntFromPref("position") == 1);

        // Calls the player callback as a stream would when its metadata names a song. The title
        // then changes asynchronously.
        mService.new AacpCallback().playerMetadata("StreamTitle", "Song of the day");
        await(() -> title().getText().toString().equals("Song of the day"));
    }

    @Test
    public void panelFavoriteAreaAddsTheFavorite() {
        playPickedStation();

        // The favorite area asks before it changes anything. The positive answer marks row 1 as a
        // favorite and makes the panel star solid.
        mActivity.findViewById(R.id.favorite_linear_layout).performClick();
        Host.answer(Host.dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("true", StationDataContainer.getRow(1)[Constants.FAVORITE]);
        assertEquals(Constants.ALPHA_SOLID, ((ImageView) mActivity.findViewById(R.id.controller_favorite_ic)).getDrawable().getAlpha());
    }

    @Test
    public void connectivityStopsAndRestartsPlayback() {
        playPickedStation();
        await(() -> shownDrawable(playButton()) == R.drawable.btn_stop);

        // A disconnected network broadcast must stop the player and switch the icon to start. The
        // connected broadcast after it must restart the same station.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, Host.network(false)));
        await(() -> !mService.isPlaying() && shownDrawable(playButton()) == R.drawable.btn_start);

        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, Host.network(true)));
        await(() -> mService.isPlaying() && shownDrawable(playButton()) == R.drawable.btn_stop);
    }
}
