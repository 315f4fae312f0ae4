/*
 * Robolectric tests of MediaControlActivity, the control panel opened with a position and a
 * new_station flag. They cover opening the panel from the list, its defaults without extras, the
 * play button and the offline case, and the buttons that return result codes. They also cover
 * switch-off, the volume bar and the stream title. Whenever the panel requests playback,
 * Host.runRequestedService serves the requested service intent as the phone would and returns the
 * running MediaService.
 */
package com.mivarex.radiomd;

import static com.mivarex.radiomd.Host.app;
import static com.mivarex.radiomd.Host.await;
import static com.mivarex.radiomd.Host.press;
import static com.mivarex.radiomd.Host.shownDrawable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaControlActivityTest {

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Builds the panel as the main screen would. position is the row index, new_station true asks
     * the panel to start that station, and false asks it only to show the station.
     */
    private MediaControlActivity panel(int position, boolean newStation) {
        Intent intent = new Intent(app(), MediaControlActivity.class)
                .putExtra("position", position).putExtra("new_station", newStation);
        return Robolectric.buildActivity(MediaControlActivity.class, intent).setup().get();
    }

    private ImageView playButton(MediaControlActivity activity) {
        return (ImageView) activity.findViewById(R.id.btn_play_control);
    }

    @Test
    public void pickedStationOpensThePanelAndPlays() {
        MainActivityFrag main = Robolectric.buildActivity(MainActivityFrag.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.station_list);
        // Picking position 2 in portrait opens the panel with new_station true. It also sets the
        // current station line to Jazz Cafe before the panel exists.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaControlActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("new_station", false));
        assertEquals("Jazz Cafe", ((TextView) main.findViewById(R.id.current_station)).getText().toString());

        // The panel is built from the exact intent that the main screen sent, so the extras under
        // test are the real ones.
        MediaControlActivity activity = Robolectric.buildActivity(MediaControlActivity.class, opened).setup().get();
        MediaService service = Host.runRequestedService();

        assertTrue(service.isPlaying());
        assertEquals("Jazz Cafe", service.getStationName());
        // The foreground notification's text is the station's description from its row.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Jazz around the clock", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Jazz Cafe", ((TextView) activity.findViewById(R.id.radio_name)).getText().toString());
        // The stop icon and the saved position appear through posts to the main thread, so await
        // idles it until both hold.
        await(() -> shownDrawable(playButton(activity)) == R.drawable.btn_stop
                && ((RApplication) app()).getIntFromPref("position") == 2);
    }

    @Test
    public void panelOpenedWithoutExtrasPlaysTheFirstStation() {
        // Without extras the panel falls back to row 0, Radio Alfa, and starts it.
        MediaControlActivity activity = Robolectric.buildActivity(MediaControlActivity.class).setup().get();
        MediaService service = Host.runRequestedService();

        assertEquals("Radio Alfa", ((TextView) activity.findViewById(R.id.radio_name)).getText().toString());
        assertEquals("Radio Alfa", service.getStationName());
    }

    @Test
    public void playButtonTogglesAndOfflineShowsNoConnections() {
        MediaControlActivity activity = panel(0, false);
        // Not a new station: opening the panel starts nothing
        assertNull(shadowOf(app()).getNextStartedService());

        // The first press requests the service for row 0. Each later press toggles the same
        // service, and the icon follows its state.
        press(playButton(activity));
        MediaService service = Host.runRequestedService();
        await(() -> service.isPlaying() && shownDrawable(playButton(activity)) == R.drawable.btn_stop);

        press(playButton(activity));
        await(() -> !service.isPlaying() && shownDrawable(playButton(activity)) == R.drawable.btn_start);

        press(playButton(activity));
        await(() -> service.isPlaying() && shownDrawable(playButton(activity)) == R.drawable.btn_stop);

        press(playButton(activity));
        await(() -> !service.isPlaying());
        // After the network is set offline, a press in the stopped state does not play. Instead
        // the panel opens EventMessage with the no_connections text.
        Host.setOnline(false);
        press(playButton(activity));
        Intent[] message = new Intent[1];
        await(() -> (message[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(EventMessage.class.getName(), message[0].getComponent().getClassName());
        assertEquals(app().getString(R.string.no_connections), message[0].getStringExtra("ev_message"));
        assertFalse(service.isPlaying());
    }

    @Test
    public void panelButtonsReturnTheirResults() {
        // Pairs of a button id and the result code that the panel must return for it.
        int[][] buttons = {
                {R.id.btn_list, MediaControlActivity.SHOW_STATION_LIST},
                {R.id.btn_favorites, MediaControlActivity.SHOW_FAVORITE_LIST},
                {R.id.btn_switch_off, MediaControlActivity.SWITCH_OFF}};
        for (int[] button : buttons) {
            // A fresh panel is built for each button, since every press finishes its activity.
            MediaControlActivity activity = panel(1, false);
            press(activity.findViewById(button[0]));
            assertEquals(button[1], shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void switchOffStopsTheService() {
        // new_station true makes the panel request the service, so there is a running one to stop.
        MediaControlActivity activity = panel(1, true);
        Host.runRequestedService();

        press(activity.findViewById(R.id.btn_switch_off));

        assertEquals(MediaService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void volumeBarSetsTheMusicVolume() {
        MediaControlActivity activity = panel(0, false);
        SeekBar volume = (SeekBar) activity.findViewById(R.id.stream_volume);
        AudioManager audio = app().getSystemService(AudioManager.class);

        // Moving the bar to 3 must set the music stream to 3. The bar's maximum must equal the
        // stream's maximum.
        volume.setProgress(3);

        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void streamTitleShowsOnThePanel() {
        MediaControlActivity activity = panel(3, true);
        MediaService service = Host.runRequestedService();
        TextView title = (TextView) activity.findViewById(R.id.radio_title);
        // Before any metadata arrives, the title shows row 3's description.
        assertEquals("Classical music", title.getText().toString());

        // A StreamTitle metadata value replaces the description in the title.
        service.new AacpCallback().playerMetadata("StreamTitle", "Symphony No. 5");
        await(() -> title.getText().toString().equals("Symphony No. 5"));
    }
}
