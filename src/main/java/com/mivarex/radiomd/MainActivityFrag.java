/*
 * Main radio screen. It shows a station list and, when the layout holds a media control fragment
 * beside it, drives that fragment directly; otherwise it opens MediaControlActivity for the chosen
 * station. A static Handler built in onCreate is the hub: MediaService gets it in onResume and
 * loses it in onPause, ManageStationList posts favorite refreshes to it, and worker threads post
 * UI changes to it. Playback changes go through CONTROL_SERVICE, which runs controlService on a
 * new thread. That method reads mPlayNewStation and mCurrentPosition, set by onItemSelected, to
 * decide whether to start, stop or resume MediaService.
 */
package com.mivarex.radiomd;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class MainActivityFrag extends BaseActionBarActivity implements ChooseStationFragment.OnItemSelectedListener, EventMessageDialog.DialogResultListener, Constants{
	
    public static final int ONLY_BUTTON = 101;
	
	/**
	 * Message codes handled by mHandler: SHOW_TOAST and SET_STREAM_TITLE carry a String in obj,
	 * and UPDATE_UI carries a drawable id in arg1.
	 */
	public static final int SHOW_PROGRESS = 1001;
	public static final int DISMISS_PROGRESS = 1002;
	public static final int SET_STREAM_TITLE = 1003;
	public static final int CONTROL_SERVICE = 1004;
	public static final int SHOW_TOAST = 1005;
	public static final int UPDATE_UI = 1006;
	public static final int FINISH = 1007;
	public static final int REFRESH_FAVORITES = 1008;
	
    /**
     * Static so other classes can post to it; it is null until the first onCreate and is replaced
     * on each onCreate, so ManageStationList checks it for null before posting.
     */
    public static Handler mHandler;
	
	private final String CN = "MainActivityFrag";
	
	private final String VERSION_CODE = "ver_code";
	
	/**
	 * Station position last chosen or restored from preferences; it is passed to MediaService and
	 * written back to preferences when a new station starts.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Position taken from the clicked list item's tag in handleListItem and used later by
	 * onDialogResult.
	 */
	private int mPositionToChange = 0;
	/**
	 * Set by onItemSelected and cleared in controlService's finally block, so it affects only the
	 * next controlService run.
	 */
	private boolean mPlayNewStation = false;
	/**
	 * Remembers which list setStationList last asked for, so REFRESH_FAVORITES rebuilds the same
	 * one.
	 */
	private boolean mFavoritesIsShown = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		try{
			
            setContentView(R.layout.activity_main_frag);

        }catch(Exception e){
			
			// finish() does not return from onCreate, so the handler and setLastStation below
			// still run.
			finish();
			
		}
			
		//start main app logic
		
		mHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {

                String data;

                // The handler is created with no Looper argument inside onCreate, so this switch
                // runs on the main thread; worker threads post here instead of touching views.
                switch(msg.what){
                    case SHOW_PROGRESS:

                        // The progress dialog is shown only below Android M (API 23); on newer
                        // releases SHOW_PROGRESS does nothing.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

                            showProgressDialog();

                        }

                        break;
                    case DISMISS_PROGRESS:

                        dismissProgressDialog();

                        break;
                    case SET_STREAM_TITLE:

                        data = (String)msg.obj;

                        setStreamTitle(data);

                        break;
                    case CONTROL_SERVICE:

                        // controlService checks connectivity and starts or stops MediaService, so
                        // it runs off the main thread, and its results come back as further
                        // messages.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                controlService();

                            }
                        }).start();

                        break;
                    case SHOW_TOAST:

                        data = (String)msg.obj;

                        if(data != null){

                            // Messages are shown in the EventMessage activity, not a Toast; a null
                            // string is ignored.
                            Intent evMsg = new Intent(MainActivityFrag.this,EventMessage.class);
                            evMsg.putExtra(EVENT_MESSAGE, data);
                            startActivity(evMsg);

                        }

                        break;
                    case UPDATE_UI:

                        // arg1 is the drawable id chosen by controlService, e.g. btn_stop after
                        // playback starts.
                        updatePlayControlBtn(msg.arg1);

                        break;
                    case REFRESH_FAVORITES:

                        setStationList(mFavoritesIsShown);

                        break;
                    case FINISH:

                        finish();

                        break;
                    default:
                        break;
                }

            }

        };

        setLastStation();
		
		
	}

    @Override
    public void onResume(){
        super.onResume();

        // MediaService holds the handler only while this screen is in the foreground, because
        // onPause removes it.
        MediaService.setHandler(mHandler);

    }

    @Override
    public  void onPause(){
        super.onPause();

        MediaService.cancelHandler();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();


    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_choose_station, menu);

        // In landscape the control panel, station list and favorites items are removed, and the
        // rest of the menu stays.
        final int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {

            menu.removeItem(R.id.menu_open_control_panel);
            menu.removeItem(R.id.menu_station_list);
            menu.removeItem(R.id.menu_favorites);

        }
		
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId()){
			case R.id.menu_about:
				
				Intent about = new Intent(getApplicationContext(),About.class);
					startActivity(about);
					
				return true;
			case R.id.menu_station_list:
					
                setStationList(false);

				return true;
			case R.id.menu_open_control_panel:
				
				Bundle bundle = new Bundle();
					
					bundle.putInt(POSITION, mCurrentPosition);
					bundle.putBoolean(NEW_STATION, false);
					
				Intent controlPanel = new Intent(getApplicationContext(),MediaControlActivity.class);
					controlPanel.putExtras(bundle);
						
					// The request code is matched in onActivityResult: SHOW_STATION_LIST shows all
					// stations, SHOW_FAVORITE_LIST shows favorites, SWITCH_OFF closes this screen.
					startActivityForResult(controlPanel, ACTIVITY_REQUEST_CODE);
					
			    return true;
		    case R.id.menu_switch_off:
		    	
		    	switchOff();
			    	
			    return true;
		    case R.id.menu_favorites:

                setStationList(true);

			    return true;
			default:break;
			}

		
			return super.onOptionsItemSelected(item);
	}
	
	@Override 
	public void onItemSelected(final int position) {
		try {
			// A non-null detail fragment that is in the layout means the two-pane layout: the
			// station is set there with true passed. Otherwise MediaControlActivity is opened with
			// NEW_STATION set to true.
			final MediaControlFragment mediaFragment = (MediaControlFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
			
			if(mediaFragment != null && mediaFragment.isInLayout()){
				
				mediaFragment.setRadio(position, true);
				
			}else{
				
				Bundle bundle = new Bundle();
				
				bundle.putInt(POSITION, position);
				bundle.putBoolean(NEW_STATION, true);
				
				final Intent controlPanel = new Intent(getApplicationContext(),MediaControlActivity.class);
				controlPanel.putExtras(bundle);
				
				startControlPanel(controlPanel);
				
			}
			
			// Recorded after either path, so a later CONTROL_SERVICE message starts this station
			// through the mPlayNewStation branch; an exception above skips both assignments.
			mCurrentPosition = position;
			
			mPlayNewStation = true;
			
		} catch (Exception e) {
			
			
		
		}
	}
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if(requestCode == ACTIVITY_REQUEST_CODE){

			switch(resultCode){
				case MediaControlActivity.SHOW_STATION_LIST:

                    setStationList(false);
					
					break;
                case MediaControlActivity.SHOW_FAVORITE_LIST:

                    setStationList(true);

                    break;
				case MediaControlActivity.SWITCH_OFF:
					
					finish();
					
					break;
				default:break;
				
			}
			
    	}
    	
    }

    @Override
    public void onDialogResult(boolean result) {

        // addToFavorites runs only on a positive answer because && short-circuits, and the detail
        // fragment hears of the change only when adding succeeded and the fragment is in the
        // layout.
        if(result && addToFavorites()){

            final MediaControlFragment mediaFragment = (MediaControlFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);

            if(mediaFragment != null && mediaFragment.isInLayout()){

                // When the inherited mControlPanel flag is set, -1 is passed instead of the list
                // position.
                if(mControlPanel) {

                    mediaFragment.changeFavoriteStationValue(-1);

                }else{

                    mediaFragment.changeFavoriteStationValue(mPositionToChange);

                }

            }

        }
    }

    //shows the favorites dialog for the clicked list item

    public void handleListItem(View view){

        try{

            // The favorite icon's tag must hold the station position as an Integer; a missing view
            // or tag throws, and the click is then ignored.
            final ImageView favoritesIv = (ImageView)view.findViewById(R.id.favorite_ic);

            final Drawable drawable = favoritesIv.getDrawable();

            mPositionToChange = (Integer)favoritesIv.getTag();

            showMessageDialog(drawable, mPositionToChange, false);

        }catch(Exception e){



        }

    }

    protected  void setStationList(final boolean onlyFavorites){
        try{

            // Stored before the fragment check, so a later REFRESH_FAVORITES uses this choice even
            // when no list fragment is present now.
            mFavoritesIsShown = onlyFavorites;

            final ChooseStationFragment chooseStationFragment = (ChooseStationFragment) getSupportFragmentManager().findFragmentById(R.id.listFragment);

            // Only a list fragment in the current layout is switched; otherwise the screen does
            // not change.
            if(chooseStationFragment != null && chooseStationFragment.isInLayout()){

                if(onlyFavorites) {

                    chooseStationFragment.setFavoriteList();

                }else{

                    chooseStationFragment.setStationList();

                }

            }

        } catch (Exception e) {



        }

    }
	
	protected void startControlPanel(final Intent controlPanel){
		
		if(controlPanel != null){
			
			startActivityForResult(controlPanel, ACTIVITY_REQUEST_CODE);
					
		}
		
	}
	
	protected void switchOff(){
		
		// The service is stopped only if its static instance exists, and the screen finishes
		// either way.
		if(MediaService.mMediaService != null){
			
			stopService(new Intent(this, MediaService.class));
			
		}
		
		finish();
		
	}
	


	
	private void setLastStation(){
		
		try{
			
			final RApplication app = (RApplication) getApplication();
			
			// The position that controlService saved when a new station last started.
			mCurrentPosition = app.getIntFromPref(POSITION);
			
			final ChooseStationFragment chooseStationFragment = (ChooseStationFragment) getSupportFragmentManager().findFragmentById(R.id.listFragment);
			
			if(chooseStationFragment != null){
					
				chooseStationFragment.setCurrentStation(mCurrentPosition);
					
			}
			
			final MediaControlFragment mediaFragment = (MediaControlFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
			
			if(mediaFragment != null && mediaFragment.isInLayout()){
					
				// Passing false gives the station to the panel without the true that
				// onItemSelected passes.
				mediaFragment.setRadio(mCurrentPosition, false);
					
			}else if(chooseStationFragment != null){
				
				// Without the control panel beside the list, the list gets a button that opens it.
				chooseStationFragment.setControlButton();
				
			}
			
		}catch(Exception e){}
		
	}
	
	private void setStreamTitle(final String message){
		
		// Null titles are dropped, and titles reach the screen only in the two-pane layout.
		if(message == null)return;
		
		final MediaControlFragment mediaFragment = (MediaControlFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
		
		if(mediaFragment != null && mediaFragment.isInLayout()){
			
			mediaFragment.setRadioTitle(message);

		}
	}
	
	/**
	 * synchronized, so two CONTROL_SERVICE threads cannot make the start/stop decision at once. If
	 * a new station is pending, MediaService is started with mCurrentPosition. Otherwise an
	 * existing service instance is stopped if playing, or restarted behind a progress dialog if
	 * idle. With no instance, the service is started for mCurrentPosition. Every start first needs
	 * isInternetAvailable; without a connection a no_connections message is posted instead.
	 */
	private synchronized void controlService(){
		
		try{
			
			RApplication app = (RApplication)getApplication();
			
			if(mPlayNewStation){
				
				if(app.isInternetAvailable()){
					
					Intent intent = new Intent(MainActivityFrag.this, MediaService.class);
					intent.putExtra(POSITION, mCurrentPosition);
					
					startService(intent);
						
					sendMessageToUpdateBtn(R.drawable.btn_stop);
					
					// Saved so that setLastStation restores this station on the next launch.
					app.putIntToPref(POSITION, mCurrentPosition);
						
				}else{
				
					Message msg = mHandler.obtainMessage(SHOW_TOAST, MainActivityFrag.this.getString(R.string.no_connections));
					mHandler.sendMessage(msg);
				
				}
					
			}else if(MediaService.mMediaService != null){
					
				if(MediaService.mMediaService.isPlaying()){
					
					MediaService.mMediaService.stop();
					
					sendMessageToUpdateBtn(R.drawable.btn_start);
					
				}else{
					
					if(app.isInternetAvailable()){
						
						Message msg = mHandler.obtainMessage(SHOW_PROGRESS);
						mHandler.sendMessage(msg);
						
						MediaService.mMediaService.start();
						
						sendMessageToUpdateBtn(R.drawable.btn_stop);
						
					}else{
					
						final Message m = mHandler.obtainMessage(SHOW_TOAST, MainActivityFrag.this.getString(R.string.no_connections));
						mHandler.sendMessage(m);
					
					}
				}
					
					
			}else{
				
				if(app.isInternetAvailable()){
					
					final Intent service = new Intent(MainActivityFrag.this, MediaService.class);
					service.putExtra(POSITION, mCurrentPosition);
				
					startService(service);
			
					sendMessageToUpdateBtn(R.drawable.btn_stop);
				
				}else{
				
					final Message m = mHandler.obtainMessage(SHOW_TOAST, MainActivityFrag.this.getString(R.string.no_connections));
					mHandler.sendMessage(m);
				
				}
					
			}
			
		}catch(Exception e){
	
			 
			
		}finally{
			
			// Cleared even when an exception or a missing connection stops the start, so a failed
			// new-station request becomes a plain toggle on the next run.
			mPlayNewStation = false;
			
		}
		
	}
	
	private void sendMessageToUpdateBtn(final int btnID){
		
		try {
			
			// The drawable id travels in arg1, and the UPDATE_UI case does not read the -1 in
			// arg2; exceptions such as a null mHandler are swallowed.
			Message msg = mHandler.obtainMessage(UPDATE_UI, btnID, -1);
			mHandler.sendMessage(msg);
			
		} catch (Exception e) {
			
			
			
		}
		
	}
	
	private void updatePlayControlBtn(final int btnID){
		
		final MediaControlFragment mediaFragment = (MediaControlFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
		
		if(mediaFragment != null && mediaFragment.isInLayout()){
			
			mediaFragment.updatePlayControlBtn(btnID);
				
		}
		
	}
	
	
	private void showProgressDialog(){
				
		try {
			
			DialogFragment dialog = ProgressDialogFragment.newInstance();
			dialog.setCancelable(true);
				
			// The tag "dialog" is the one dismissProgressDialog looks up.
			dialog.show(getSupportFragmentManager(), "dialog");
				
		} catch (Exception e) {
			
			
			
		}
		
	}
	
	private void dismissProgressDialog(){
		
		try {
				
			// If no fragment has that tag, as on API 23+ where SHOW_PROGRESS shows none, nothing
			// happens.
			final Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
			
			if(fragment != null){
					
				((DialogFragment) fragment).dismiss();
					
			}
			
		} catch (Exception e) {
			
			
			
		}
		
	}

	//stores the new version code and drops the cached station list after an upgrade
	private void checkUpgrade(){
		
		try{
			
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			final RApplication app = (RApplication)getApplication();
			
			final int code = app.getIntFromPref(VERSION_CODE);
			
			// Any difference from the stored code is treated as an upgrade.
			if(code != pInfo.versionCode){
				
				final int newCode = pInfo.versionCode;
				
				// The preference write runs on its own thread, while the file delete below runs on
				// the calling thread.
				new Thread(new Runnable(){

					@Override
					public void run() {
						
						app.putIntToPref(VERSION_CODE, newCode);
						
					}
					
				}).start();
				
				
				final File file = new File(MainActivityFrag.this.getFilesDir(),"station_list.csv");
				
				if(file.exists()){
					
					file.delete();
					
				}
				
			}
			
		}catch(Exception e){
			
			
			
		}
		
	}
	
}
