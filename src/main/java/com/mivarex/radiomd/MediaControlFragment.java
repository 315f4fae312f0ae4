/*
 * Holds the same station controls as MediaControlActivity as a fragment hosted by
 * MainActivityFrag, with title, logo, favorite marker, play/stop button and music-volume slider.
 * Its protected methods update the shown station, title, play image and favorite marker. Touches
 * go back to the host through its methods or its static mHandler, where CONTROL_SERVICE carries
 * the play/stop request. The fragment itself keeps only the shown row index and its favorite flag.
 */
package com.mivarex.radiomd;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class MediaControlFragment extends Fragment implements View.OnTouchListener, Constants {

    private final String CN = "MediaControlFragment";

    /**
     * Row index of the shown station, set by setRadio and compared in changeFavoriteStationValue.
     */
    private int mCurrentPosition = 0;

    private boolean mFavoriteStation = false;

    private SeekBar mStreamVolume;

    private AudioManager mAudioManager;

    // Buttons
    private ImageView mBtnPlayControl;
    private ImageView mBtnListStations;
    private ImageView mBtnFavorites;
    private ImageView mBtnSwitchOff;

    private ImageView mStationLogo;
    private ImageView mFavoriteIcon;
    private LinearLayout mFavoriteLayout;
    private ScrollingTextView mRadioTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setters below depend on the view fields assigned here from the inflated fragment
        // layout.
        View myFragmentView = inflater.inflate(R.layout.media_control_fragment, container, false);

        mBtnPlayControl = (ImageView) myFragmentView.findViewById(R.id.btn_play_control);
        mBtnPlayControl.setOnTouchListener(this);

        mBtnListStations = (ImageView) myFragmentView.findViewById(R.id.btn_list);
        mBtnListStations.setOnTouchListener(this);

        mBtnFavorites = (ImageView) myFragmentView.findViewById(R.id.btn_favorites);
        mBtnFavorites.setOnTouchListener(this);

        mBtnSwitchOff = (ImageView) myFragmentView.findViewById(R.id.btn_switch_off);
        mBtnSwitchOff.setOnTouchListener(this);

        mStationLogo = (ImageView) myFragmentView.findViewById(R.id.radio_logo);

        mFavoriteIcon = (ImageView) myFragmentView.findViewById(R.id.controller_favorite_ic);

        mFavoriteLayout = (LinearLayout) myFragmentView.findViewById(R.id.favorite_linear_layout);
        // Asks the host to show the favorite dialog for mCurrentPosition. This call passes true,
        // where MediaControlActivity passes false.
        mFavoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawable drawable = mFavoriteIcon.getDrawable();
                ((MainActivityFrag) getActivity()).showMessageDialog(drawable, mCurrentPosition, true);
            }
        });

        mRadioTitle = (ScrollingTextView) myFragmentView.findViewById(R.id.radio_title);

        mStreamVolume = (SeekBar) myFragmentView.findViewById(R.id.stream_volume);

        initSeekBar();

        return myFragmentView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.image_bg_clicked);
                MainActivityFrag activity = (MainActivityFrag) getActivity();

                switch(v.getId()) {
                    case R.id.btn_list:
                        activity.setStationList(false);
                        break;
                    case R.id.btn_favorites:
                        activity.setStationList(true);
                        break;
                    case R.id.btn_play_control:
                        // Play/stop is queued as CONTROL_SERVICE on the activity's handler rather
                        // than run here.
                        Message message = MainActivityFrag.mHandler.obtainMessage(MainActivityFrag.CONTROL_SERVICE);
                        MainActivityFrag.mHandler.sendMessage(message);
                        break;
                    case R.id.btn_switch_off:
                        activity.switchOff();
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

    /**
     * Fields used: TITLE, LOGO (a drawable name) and FAVORITE. mCurrentPosition is updated
     * only after the views succeed.
     */
    protected void setRadio(int position, boolean playNewStation) {
        String[] stationData = StationDataContainer.getRow(position);
        try {
            mRadioTitle.setText(stationData[TITLE]);

            Activity activity = getActivity();
            Resources resources = activity.getResources();
            // LOGO holds a drawable name that is resolved against the host activity's package.
            int id = resources.getIdentifier(stationData[LOGO], "drawable", activity.getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
            mStationLogo.setImageBitmap(bitmap);

            mFavoriteStation = stationData[FAVORITE].equals("true");
            Drawable drawable = mFavoriteIcon.getDrawable();
            if (mFavoriteStation) {
                drawable.mutate().setAlpha(ALPHA_SOLID);
            }
            else {
                drawable.mutate().setAlpha(ALPHA_TRANSPARENT);
            }
            mCurrentPosition = position;

            Message message;
            if (playNewStation) {
                message = MainActivityFrag.mHandler.obtainMessage(MainActivityFrag.CONTROL_SERVICE);
                MainActivityFrag.mHandler.sendMessage(message);
            }
            else if (MediaService.mMediaService != null && MediaService.mMediaService.isPlaying()) {
                message = MainActivityFrag.mHandler.obtainMessage(MainActivityFrag.UPDATE_UI, R.drawable.btn_stop, -1);
                MainActivityFrag.mHandler.sendMessage(message);
            }
        } catch (Exception e) {
        }
    }

    protected void setRadioTitle(String title) {
        try {
            mRadioTitle.setText(title);
        } catch (Exception e) {
        }
    }

    protected void updatePlayControlBtn(int resId) {
        try {
            Activity activity = getActivity();
            Drawable drawable = activity.getResources().getDrawable(resId);
            mBtnPlayControl.setImageDrawable(drawable);
        } catch (Exception e) {
        }
    }

    /**
     * A negative position flips the flag without touching the icon. The current position flips
     * both the flag and the icon alpha, where a favorite drops to ALPHA_TRANSPARENT and a
     * non-favorite rises to ALPHA_SOLID. Any other position is ignored.
     */
    protected void changeFavoriteStationValue(int position) {
        // Example: shown station 3 is a favorite, so changeFavoriteStationValue(3) sets the icon
        // to ALPHA_TRANSPARENT and the flag to false. changeFavoriteStationValue(5) leaves both as
        // they were.
        try {
            if (position >= 0) {
                if (position == mCurrentPosition) {
                    Drawable drawable = mFavoriteIcon.getDrawable();
                    if (mFavoriteStation)
                        drawable.mutate().setAlpha(ALPHA_TRANSPARENT);
                    else
                        drawable.mutate().setAlpha(ALPHA_SOLID);

                    // The flag is flipped after the alpha, so the branch above reads the old
                    // state.
                    mFavoriteStation = !mFavoriteStation;
                }
            }
            else
                mFavoriteStation = !mFavoriteStation;
        } catch (Exception e) {
        }
    }

    private void initSeekBar() {
        try {
            Activity activity = getActivity();
            // Volume keys and the slider both act on the music stream. The starting progress is
            // set before the listener is attached, so it is not written back.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            mStreamVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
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
                    // Each change, from the user or from code, goes straight to the music stream
                    // without a system volume panel.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
        }
    }


}
