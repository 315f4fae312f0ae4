/*
 * Shows a message from its arguments in an alert whose only button, Close, dismisses the dialog
 * and then finishes the hosting activity, so closing the alert also leaves that screen.
 */
package com.mivarex.radiomd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
	
	/**
	 * Android recreates fragments through a public no-argument constructor, so the message is
	 * passed in the arguments bundle and not through a constructor.
	 */
	public AlertDialogFragment() {
	}
	
	public static AlertDialogFragment newInstance(String message) {
		
    	AlertDialogFragment alDialog = new AlertDialogFragment();
    	
    	Bundle args = new Bundle();
    	// The "message" key must match the one read in onCreateDialog.
    	args.putString("message", message);
    	alDialog.setArguments(args);
    	
    	return alDialog;
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstance) {
    	String message = getArguments().getString("message");
    	AlertDialog.Builder dialAlert = new AlertDialog.Builder(getActivity());
    	dialAlert.setMessage(message);
    	dialAlert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			
    			/*
    			 * Close the hosting activity
    			 */
    			getActivity().finish();
    		}
    	});
    	return dialAlert.create();
    }
}
