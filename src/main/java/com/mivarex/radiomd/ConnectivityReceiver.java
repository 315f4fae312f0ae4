package com.mivarex.radiomd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

/**
 * Stops playback when the connection drops and restarts it when it returns. The UI is told with
 * UPDATE_UI, whose arg1 is the button drawable to show.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		/*
		 * Input validation
		 */
		if (intent == null)
			return;
		String intentAction = intent.getAction();
		if (intentAction == null)
			return;
		
		if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			/*
			 * Retrieve the current state of the connection
			 */
			NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A broadcast without network info is ignored.
			if (netInfo == null) {
				return;
			} else if (!netInfo.isConnected()) {
				if (MediaService.mMediaService != null && MediaService.mMediaService.isPlaying()) {
					MediaService.mMediaService.stop();
					
					/*
					 * Update the play and pause from Media service to the UI
					 */
					if (MainActivityFrag.mHandler != null) {
						Message msg = MainActivityFrag.mHandler.obtainMessage(MainActivityFrag.UPDATE_UI,
								R.drawable.btn_start, -1);
						MainActivityFrag.mHandler.sendMessage(msg);
					}
				}
			} else if (netInfo.isConnected() && MediaService.mMediaService != null &&
					!MediaService.mMediaService.isPlaying()) {
				// Restarts whenever a connection exists and the service is present but not
				// playing.
				MediaService.mMediaService.start();
				if (MainActivityFrag.mHandler != null) {
					Message msg = MainActivityFrag.mHandler.obtainMessage(MainActivityFrag.UPDATE_UI,
							R.drawable.btn_stop, -1);
					MainActivityFrag.mHandler.sendMessage(msg);
				}
			}
		}
	}

}
