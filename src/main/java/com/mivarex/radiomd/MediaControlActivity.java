/*
 * Shows a portrait control screen for one radio station, with its name, scrolling title, logo,
 * favorite marker, play/stop button and a music-volume slider. onCreate reads the station index
 * and a play-now flag from the starting intent and fills the views through setRadio, which posts
 * CONTROL_SERVICE when the flag is set. Touches and service updates all pass through one
 * main-thread Handler, which MediaService is given in onResume and loses in onPause. Play/stop
 * work runs in controlService on a new worker thread, which reports back only by posting
 * UPDATE_UI, SHOW_PROGRESS and SHOW_TOAST messages. The list, favorites and switch-off buttons end
 * the screen with a result code for the caller.
 */
package com.mivarex.radiomd;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MediaControlActivity extends BaseActionBarActivity implements View.OnTouchListener, EventMessageDialog.DialogResultListener, Constants {

    private final String CN = "MediaControlActivity";

    /**
     * Result codes handed to setResult just before finish, so the calling screen can tell which of
     * the three buttons closed this one.
     */
    public static final int SHOW_STATION_LIST = 1021;
    public static final int SHOW_FAVORITE_LIST = 1022;
    public static final int SWITCH_OFF = 1023;

    private Handler mHandler = null;

    /**
     * Row index of the shown station in StationDataContainer. It is sent to MediaService, saved to
     * preferences and given to the favorite dialog.
     */
    private int mCurrentPosition = 0;
    private int mVisibleWidth = 0;

    /**
     * Set from the NEW_STATION extra and cleared at the end of every controlService run. Only the
     * first play/stop action after opening starts the chosen station, and later ones toggle the
     * service.
     */
    private boolean mPlayNewStation = false;
    /**
     * Favorite state of the shown station, read from its FAVORITE field and flipped in
     * onDialogResult.
     */
    private boolean mFavoriteStation = false;
    @SuppressWarnings("unused")
    private boolean mKillProcess = false;

    private SeekBar mStreamVolume;

    private AudioManager mAudioManager;

    // Buttons
    private ImageView mBtnPlayControl;
    private ImageView mBtnListStation;
    private ImageView mBtnFavorites;
    private ImageView mBtnSwitchOff;

    private ImageView mStationLogo;
    private ImageView mFavoriteIcon;
    private LinearLayout mFavoriteLayout;
    private TextView mRadioName;
    private ScrollingTextView mRadioTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration configuration = getResources().getConfiguration();
        // In landscape the activity finishes before inflating a layout, so no view fields or
        // handler are set up.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        }
        else {
            setContentView(R.layout.activity_main);

            mBtnPlayControl = (ImageView) findViewById(R.id.btn_play_control);
            mBtnPlayControl.setOnTouchListener(this);

            mBtnListStation = (ImageView) findViewById(R.id.btn_list);
            mBtnListStation.setOnTouchListener(this);

            mBtnFavorites = (ImageView) findViewById(R.id.btn_favorites);
            mBtnFavorites.setOnTouchListener(this);

            mBtnSwitchOff = (ImageView) findViewById(R.id.btn_switch_off);
            mBtnSwitchOff.setOnTouchListener(this);

            mStationLogo = (ImageView) findViewById(R.id.radio_logo);

            mFavoriteIcon = (ImageView) findViewById(R.id.controller_favorite_ic);

            mFavoriteLayout = (LinearLayout) findViewById(R.id.favorite_linear_layout);
            // Tapping the favorite area opens the dialog for mCurrentPosition. The last argument
            // is false here, while MediaControlFragment passes true for the same call.
            mFavoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Drawable drawable = mFavoriteIcon.getDrawable();
                    showMessageDialog(drawable, mCurrentPosition, false);
                }
            });

            mRadioName = (TextView) findViewById(R.id.radio_name);
            mRadioTitle = (ScrollingTextView) findViewById(R.id.radio_title);

            mStreamVolume = (SeekBar) findViewById(R.id.stream_volume);
            // Created on the main thread. controlService runs on a worker thread and reaches the
            // views only by posting these codes: UPDATE_UI carries a drawable id in arg1,
            // SET_STREAM_TITLE a title String in obj, and SHOW_TOAST an event text in obj.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MainActivityFrag.UPDATE_UI: // update play button image
                            updatePlayControlBtn(msg.arg1);
                            break;
                        case MainActivityFrag.SET_STREAM_TITLE: // update radio title
                            String title = (String) msg.obj;
                            setRadioTitle(title);
                            break;
                        case MainActivityFrag.SHOW_PROGRESS: // show progress dialog
                            // The progress dialog is shown only below API 23. On later versions
                            // SHOW_PROGRESS does nothing.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                showProgressDialog();
                            }
                            break;
                        case MainActivityFrag.DISMISS_PROGRESS: // dismiss progress dialog
                            dismissProgressDialog();
                            break;
                        case MainActivityFrag.SHOW_TOAST: // show event message
                            String message = (String) msg.obj;
                            // A SHOW_TOAST message with a null obj is dropped without starting
                            // EventMessage.
                            if (message != null) {
                                Intent intent = new Intent(MediaControlActivity.this, EventMessage.class);
                                intent.putExtra(EVENT_MESSAGE, message);
                                startActivity(intent);
                            }
                            break;
                        case MainActivityFrag.CONTROL_SERVICE: // control the media service
                            // CONTROL_SERVICE never runs controlService on the main thread. Each press
                            // starts a new thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    controlService();
                                }
                            }).start();
                            break;
                    }
                }
            };

            initSeekBar();

            Intent intent = getIntent();
            if (intent != null) {
                // A missing NEW_STATION extra counts as true, so a plain launch starts playing. A
                // missing POSITION shows row 0.
                mPlayNewStation = intent.getBooleanExtra(NEW_STATION, true);
                int position = intent.getIntExtra(POSITION, 0);
                setRadio(position);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is handed to MediaService on every resume and withdrawn in onPause, which
        // brackets the time the service can post to these views.
        MediaService.setHandler(mHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaService.cancelHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.image_bg_clicked);
                Message message;
                switch(v.getId()) {
                    case R.id.btn_list:
                        setResult(SHOW_STATION_LIST, null);
                        finish();
                        break;
                    case R.id.btn_favorites:
                        setResult(SHOW_FAVORITE_LIST, null);
                        finish();
                        break;
                    case R.id.btn_play_control:
                        // Play/stop is queued on the handler, whose CONTROL_SERVICE case starts a
                        // worker thread for controlService.
                        message = mHandler.obtainMessage(MainActivityFrag.CONTROL_SERVICE);
                        mHandler.sendMessage(message);
                        break;
                    case R.id.btn_switch_off:
                        switchOff();
                        break;
                }
            }
            else if (action == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.image_bg);
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onDialogResult(boolean result) {
        try {
            if (result) {
                if (addToFavorites()) {
                    if (mControlPanel)
                        mFavoriteStation = !mFavoriteStation;
                }
            }
        } catch (Exception e) {
        }
    }

    private void initSeekBar() {
        try {
            // Makes the hardware volume keys adjust the music stream while this screen is up,
            // which is the same stream the slider controls.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            mStreamVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            // The starting progress is set before the listener is attached, so this initial value
            // is not written back to the AudioManager.
            mStreamVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            mStreamVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change, from the user or from code, goes straight to the
                    // music stream. Flag 0 asks for no system volume panel.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
        }
    }

    private void switchOff() {
        mKillProcess = true;

        // The service is stopped only when an instance exists. The SWITCH_OFF result is returned
        // either way.
        if (MediaService.mMediaService != null) {
            stopService(new Intent(this, MediaService.class));
        }
        setResult(SWITCH_OFF, null);

        finish();
    }

    private void showProgressDialog() {
        try {
            DialogFragment progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.setCancelable(true);
            // The "dialog" tag is the key dismissProgressDialog searches for, so both must use the
            // same string.
            progressDialog.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
        }
    }

    private void dismissProgressDialog() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment progressDialog = fragmentManager.findFragmentByTag("dialog");
            // Nothing happens when no fragment is under the tag, so an extra DISMISS_PROGRESS
            // changes nothing.
            if (progressDialog != null)
                ((DialogFragment)progressDialog).dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Row fields used here: NAME, TITLE, LOGO (a drawable resource name) and FAVORITE ("true"
     * for a favorite). mCurrentPosition is assigned only after every view update succeeds, so an
     * exception keeps the previous position.
     */
    private void setRadio(int position) {
        String[] stationData = StationDataContainer.getRow(position);
        try {
            mRadioName.setText(stationData[NAME]);
            setRadioTitle(stationData[TITLE]);

            Resources resources = getResources();
            // The LOGO field is a drawable resource name that is looked up at runtime in this
            // package.
            int id = resources.getIdentifier(stationData[LOGO], "drawable", getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
            mStationLogo.setImageBitmap(bitmap);

            mFavoriteStation = stationData[FAVORITE].equals("true");
            Drawable drawable = mFavoriteIcon.getDrawable();
            if (mFavoriteStation) {
                // mutate() keeps the alpha change from spreading to other drawables that share
                // this icon's state. ALPHA_SOLID is for a favorite, ALPHA_TRANSPARENT for the rest.
                drawable.mutate().setAlpha(ALPHA_SOLID);
            }
            else {
                drawable.mutate().setAlpha(ALPHA_TRANSPARENT);
            }
            mCurrentPosition = position;

            Message message;
            // A new station posts CONTROL_SERVICE to start it. Otherwise a service that is already
            // playing only has its button set to the stop image, so the button matches the running
            // stream.
            if (mPlayNewStation) {
                message = mHandler.obtainMessage(MainActivityFrag.CONTROL_SERVICE);
                mHandler.sendMessage(message);
            }
            else if (MediaService.mMediaService != null) {
                if (MediaService.mMediaService.isPlaying()) {
                    sendMessageToUpdateBtn(R.drawable.btn_stop);
                }
            }
        } catch (Exception e) {
            Log.e(CN, e.toString());
        }
    }

    private void setRadioTitle(String title) {
        try {
            mRadioTitle.setText(title);
        } catch (Exception e) {
        }
    }

    private void updatePlayControlBtn(int resId) {
        try {
            // resId arrives as the arg1 of an UPDATE_UI message.
            Drawable drawable = getResources().getDrawable(resId);
            mBtnPlayControl.setImageDrawable(drawable);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on a worker thread and is synchronized, so two quick presses, each with its own thread,
     * execute one after the other; the second sees the cleared flag and the service state the
     * first left. With mPlayNewStation set it starts the service for mCurrentPosition and saves
     * that position. Otherwise it stops a playing service, restarts a stopped one behind a
     * progress dialog, or starts the service if none exists. Each path without internet only posts
     * the no-connection text.
     */
    private synchronized void controlService() {
        try {
            RApplication app = (RApplication) getApplication();
            if (mPlayNewStation) {
                if (app.isInternetAvailable()) {
                    startMediaService();
                    app.putIntToPref(POSITION, mCurrentPosition);
                }
                else {
                    Message message = mHandler.obtainMessage(MainActivityFrag.SHOW_TOAST, getString(R.string.no_connections));
                    mHandler.sendMessage(message);
                }
            }
            else {
                if (MediaService.mMediaService != null) {
                    if (MediaService.mMediaService.isPlaying()) {
                        MediaService.mMediaService.stop();
                        sendMessageToUpdateBtn(R.drawable.btn_start);
                    }
                    else {
                        if (app.isInternetAvailable()) {
                            // The progress request is posted first, so it is queued ahead of the
                            // stop-image update posted after start().
                            Message message = mHandler.obtainMessage(MainActivityFrag.SHOW_PROGRESS);
                            mHandler.sendMessage(message);

                            MediaService.mMediaService.start();
                            sendMessageToUpdateBtn(R.drawable.btn_stop);
                        }
                        else {
                            Message message = mHandler.obtainMessage(MainActivityFrag.SHOW_TOAST, getString(R.string.no_connections));
                            mHandler.sendMessage(message);
                        }
                    }
                }
                else {
                    if (app.isInternetAvailable()) {
                        startMediaService();
                    }
                    else {
                        Message message = mHandler.obtainMessage(MainActivityFrag.SHOW_TOAST, getString(R.string.no_connections));
                        mHandler.sendMessage(message);
                    }
                }
            }
        } catch (Exception e) {
        }
        finally {
            // Cleared even after a failure or a missing connection, so later presses toggle the
            // existing service instead of starting the new station again.
            mPlayNewStation = false;
        }
    }

    private void startMediaService() {
        try {
            Intent start = new Intent(this, MediaService.class);
            // The service gets the station index in the POSITION extra. The stop image is posted
            // right after the start request, not once playback begins.
            start.putExtra(POSITION, mCurrentPosition);
            startService(start);
            sendMessageToUpdateBtn(R.drawable.btn_stop);
        } catch (Exception e) {
        }
    }

    /**
     * Posts the change instead of setting the image, so calls from the controlService thread still
     * touch views only on the main thread.
     */
    private void sendMessageToUpdateBtn(int btnId) {
        // arg2 (-1) is not read by the UPDATE_UI handler.
        Message message = mHandler.obtainMessage(MainActivityFrag.UPDATE_UI,
                btnId, -1);
        mHandler.sendMessage(message);
    }
}
