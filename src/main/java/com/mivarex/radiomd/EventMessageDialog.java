/*
 * Asks a yes or no question taken from its arguments and sends the answer to the hosting activity.
 * Each button casts that activity to DialogResultListener, reports true for yes and false for no,
 * and only then dismisses the dialog. The host must implement DialogResultListener, or the cast
 * fails when a button is pressed.
 */
package com.mivarex.radiomd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class EventMessageDialog extends DialogFragment {

	public interface DialogResultListener {
		
		public void onDialogResult(boolean result);
	}
	
	/**
	 * The message is stored in the arguments bundle under "message", which onCreateDialog reads
	 * back.
	 */
	protected static EventMessageDialog newInstance(String message) {
		
		EventMessageDialog eventMessage = new EventMessageDialog();
		
		Bundle args = new Bundle();
		args.putString("message", message);
		eventMessage.setArguments(args);
		
		return eventMessage;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String messageVal = getArguments().getString("message");
		
		/*
		 * Construct dialog alert box
		 */
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setMessage(messageVal)
		.setPositiveButton(getString(R.string.btn_yes_text),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogResultListener dr = (DialogResultListener) 
								getActivity();
						// The answer is reported before dismissing, while getActivity still
						// returns the host.
						dr.onDialogResult(true);
						
						dialog.dismiss();
					}
		
				})
				
		.setNegativeButton(getString(R.string.btn_no_text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogResultListener dr = (DialogResultListener) 
								getActivity();
						dr.onDialogResult(false);
						
						dialog.dismiss();
					}
		
				});
		return dialogBuilder.create();
	}

}
