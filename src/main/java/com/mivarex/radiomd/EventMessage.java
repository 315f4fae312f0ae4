package com.mivarex.radiomd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * Shows the EVENT_MESSAGE extra in a non-cancelable alert. Closing the alert also finishes this
 * activity.
 */
public class EventMessage extends FragmentActivity implements Constants {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * Fetch the message for the intent bundle
		 */
		String message = getMessage();
		if (message == null) {
			finish();
			return;
		}
		
		/*
		 * Construct and Update the UI with data
		 */
		AlertDialogFragment alDialog = AlertDialogFragment.newInstance(message);
		
		/*
		 * Show event message to the user
		 */
		alDialog.setCancelable(false);
		
		alDialog.show(getSupportFragmentManager(), "alert_dialog");
	}
	
	/*
	 * This method will fetch message from the intent bundle
	 */
	private String getMessage() {
		// Returns null when the extra is absent or reading it throws.
		String ret = null;
		try {
			/*
			 * Nothing to do here beside run time exception check
			 */
			ret = getIntent().getStringExtra(EVENT_MESSAGE);
		} catch(Exception ex) {
			Log.e("EventMessage.getMessage", ex.toString());
		}
		return ret;
	}
	
}
