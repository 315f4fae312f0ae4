/*
 * Robolectric tests of MediaService on its own. They cover the widget it updates, its reaction to
 * audio focus, a failing stream, a stop while the player is still being created, and the retry
 * count for player errors. play starts the service directly with a position extra, after
 * Host.streamsOpen lets every stream open. The service shows errors by opening an EventMessage
 * activity, and shownMessage reads that activity's text back.
 */
package com.mivarex.radiomd;

import static com.mivarex.radiomd.Host.app;
import static com.mivarex.radiomd.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.mivarex.radiomd.widget.WidgetProvider;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private MediaService play(int position) {
        Host.streamsOpen();
        return Robolectric.buildService(MediaService.class, new Intent().putExtra("position", position))
                .create().startCommand(0, 1).get();
    }

    /**
     * Returns null when no activity was started, so a test can assert that nothing was shown.
     * Otherwise it checks the activity is EventMessage and returns its text.
     */
    private String shownMessage() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(EventMessage.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("ev_message");
    }

    @Test
    public void widgetShowsThePlayingStation() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Registers a widget for WidgetProvider, whose text the service's start and stop must
        // change.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);

        MediaService service = play(3);
        assertEquals("Classic Hour", ((TextView) widgets.getViewFor(id)).getText().toString());

        service.stop();
        assertEquals(app().getString(R.string.widget_stopped), ((TextView) widgets.getViewFor(id)).getText().toString());
    }

    @Test
    public void audioFocusStopsStartsAndCloses() {
        MainActivityFrag main = Robolectric.buildActivity(MainActivityFrag.class).setup().get();
        MediaService service = play(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A transient loss pauses playback and a gain resumes it. A full loss makes the service
        // stop itself, finishes the main screen and shows the audiofocus_loss message.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await(main::isFinishing);
        assertEquals(app().getString(R.string.audiofocus_loss), shownMessage());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anUnreachableStreamStopsAndIsShown() {
        // The shadow player throws on prepare for row 1's stream only, as an unreachable server
        // would. The service must then show host_error and not play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.radiomd.example/beta"), new IOException("Prepare failed"));
        MediaService service = play(1);

        String[] message = new String[1];
        await(() -> (message[0] = shownMessage()) != null);
        assertEquals(app().getString(R.string.host_error), message[0]);
        assertFalse(service.isPlaying());
    }

    @Test
    public void aStreamThatOpensAfterStopIsReleased() {
        CountDownLatch stopped = new CountDownLatch(1);
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // The create listener blocks player creation until stop has run, so the player appears
        // only after the service has stopped. That player must reach the END state, meaning it was
        // released, and playback must not begin.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            try {
                stopped.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        MediaService service = play(0);
        service.stop();
        stopped.countDown();

        await(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.END);
        assertFalse(service.isPlaying());
    }

    @Test
    public void playerErrorsAreRetriedThenShown() {
        MediaService service = play(1);
        MediaService.AacpCallback callback = service.new AacpCallback();

        // An unknown host is shown at once and stops playback, with no retry.
        callback.playerException(new UnknownHostException("stream.radiomd.example"));
        assertEquals(app().getString(R.string.host_error), shownMessage());
        assertFalse(service.isPlaying());

        // Sixteen IO errors in a row are retried without a message while playback goes on. The
        // seventeenth is shown with its own text and stops playback.
        for (int i = 0; i < 16; i++) {
            callback.playerException(new IOException("Stream broken"));
            assertTrue(service.isPlaying());
        }
        assertNull(shownMessage());
        callback.playerException(new IOException("Stream broken"));
        assertEquals("Stream broken", shownMessage());
        // An exception without a message is shown as undefined_error.
        callback.playerException(new IOException());
        assertEquals(app().getString(R.string.undefined_error), shownMessage());
        assertFalse(service.isPlaying());

        // A started stream gives the retries back
        callback.playerStarted();
        // This error comes after seventeen others, yet it is retried without a message because
        // playerStarted reset the count.
        callback.playerException(new IOException("Stream broken"));
        assertTrue(service.isPlaying());
        assertNull(shownMessage());
    }
}
