/*
 * Confirmation screen that adds a station to favorites or removes one from them. The starting
 * Intent supplies POSITION, ACTION and MESSAGE. getExtras reads them after the buttons are wired
 * and fills mPosition, mAction and the prompt text. Yes runs manageStationList, which dispatches
 * on mAction to StationDataContainer, and No just finishes. After a change, the screen posts
 * REFRESH_FAVORITES to MainActivityFrag's static handler so the main list is rebuilt.
 */
package com.mivarex.radiomd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ManageStationList extends Activity implements Constants{
	
	/**
	 * Values expected in the ACTION extra; any other value, including the default 0, makes Yes
	 * just finish.
	 */
	public static final int ADD_TO_FAVORITES = 101;
	public static final int DELETE_FROM_FAVORITES = 102;
	
	public static final String ACTION = "action";
	public static final String MESSAGE = "message";
	
	private final String CN = "ManageStationList";
	
	private TextView mMessage;
	private int mAction = 0;
	private int mPosition = 0;
	/**
	 * Row for mPosition from StationDataContainer; only its NAME column is used here.
	 */
	private String[] mStationData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_station_list);
		
		mMessage = (TextView) findViewById(R.id.manage_list_message);
		
		final Button yes = (Button) findViewById(R.id.btn_yes);
			
		yes.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					
					manageStationList();
					
				}
							
			});
		
		final Button no = (Button) findViewById(R.id.btn_no);
		
		no.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				finish();
				
			}
			
		});
		
		getExtras();
		
	}
	
	private void manageStationList(){
		
		switch(mAction){
			case ADD_TO_FAVORITES:
				
				addToFavorites();
				
				break;
			case DELETE_FROM_FAVORITES:
				
				deleteFromFavorites();
				
				break;
			default:
				
				finish();
				
				break;

		}
		
	}

	private void addToFavorites(){
				
		try{
				
			final StationDataContainer sdc = new StationDataContainer(this);
			
			final boolean added = sdc.addToFavorites(mPosition);
			
			// The main screen is asked to refresh only when the list changed and its handler
			// exists.
			if(added && MainActivityFrag.mHandler != null){
				
				final Message message = MainActivityFrag.mHandler.obtainMessage(MainActivityFrag.REFRESH_FAVORITES);
				MainActivityFrag.mHandler.sendMessage(message);
				
			}
			
			// A false result is reported as the station already being a favorite, and the screen
			// finishes in both cases.
			Toast.makeText(this, getString(added ? R.string.add_favorite_success : R.string.station_already_favorite), Toast.LENGTH_LONG).show();
					
			finish();
				
		}catch(Exception e){
			
			Log.e(CN + ".addToFavorites", e.toString());
			Toast.makeText(this, getString(R.string.undefined_error), Toast.LENGTH_LONG).show();
			
		}
			
	}
	 
	private void deleteFromFavorites(){
		try{

			final StationDataContainer sdc = new StationDataContainer(this);
			
			final boolean deleted = sdc.removeFromFavorites(mPosition);
			
			// When removal returns false, no toast is shown and the screen stays open.
			if(deleted){

                //mHandler belongs to MainActivityFrag

				if(MainActivityFrag.mHandler != null){
					
					final Message message = MainActivityFrag.mHandler.obtainMessage(MainActivityFrag.REFRESH_FAVORITES);
					MainActivityFrag.mHandler.sendMessage(message);
					
				}
				
				Toast.makeText(this, getString(R.string.delete_favorite_success), Toast.LENGTH_LONG).show();
				
				finish();
				
			}
				
		}catch(Exception e){
			
			Log.e(CN + "deleteFromFaforites", e.toString());
			Toast.makeText(this, getString(R.string.undefined_error), Toast.LENGTH_LONG).show();
			
		}		
		
	}
	
	private void getExtras(){
		try{
			
			final Intent intent = getIntent();
			
			final Bundle extras = intent.getExtras();
			
			// A null extras Bundle or an unusable position throws here or below, which logs the
			// error and finishes the screen.
			mPosition = extras.getInt(POSITION);
			
			mStationData = StationDataContainer.getRow(mPosition);
			
			mAction = extras.getInt(ACTION);

            final int messageId = extras.getInt(MESSAGE);
			
			// MESSAGE is a string resource id, formatted with the station's NAME.
			mMessage.setText(getString(messageId, mStationData[NAME]));
			
		}catch(Exception e){
			
			Log.e(CN + ".getExtras", e.toString());
			
			finish(); 
			
		}
		
	}
	
}
