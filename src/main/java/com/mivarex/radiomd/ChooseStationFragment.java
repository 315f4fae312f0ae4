/*
 * Shows the station list through StationListAdapter, reports each tapped station to the hosting
 * activity and shows that station's name. A tap stores the station index in mCurrentPosition, and
 * the control panel button later reads it to open MediaControlActivity for the same station.
 * onCreateView must run before setStationList, setFavoriteList or setControlButton, because they
 * use the adapter, the root view and the inflater it stores.
 */
package com.mivarex.radiomd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ChooseStationFragment extends Fragment implements Constants {
	
	private final String CN = "ChooseStationFragmet";
	
	private StationListAdapter mAdapter;
	
	private ListView mStationList;
	
	private TextView mCurrentStation;
	
	private View mView;
	
	private LayoutInflater mInflater;
	
	/**
	 * Holds a station index from the adapter's getIndex, not a list row, and starts at 0, so the
	 * control button refers to index 0 until a station is tapped or set.
	 */
	private int mCurrentPosition = 0;
	
	public interface OnItemSelectedListener {
		
		public void onItemSelected(int position);
	}
	
	private OnItemSelectedListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The listener is set only when the activity implements OnItemSelectedListener; otherwise
		// mListener stays null.
		if (activity instanceof OnItemSelectedListener)
			mListener = (OnItemSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		/*
		 * Initialize the main frame layout
		 */
		mView = inflater.inflate(R.layout.activity_choose_station,container,
				false);
		// Kept so setControlButton can inflate the control panel layout after onCreateView
		// returns.
		mInflater = inflater;
		
		try {
			/*
			 * Initialize the view for the stations
			 * Set clickable
			 */
			mAdapter = new StationListAdapter(getActivity());
		
			mStationList = (ListView) mView.findViewById(R.id.station_list);
			mStationList.setAdapter(mAdapter);
			mStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// The row position is mapped to a station index, then the activity is notified and
				// the name is shown, all with that same index.
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					/*
					 * Get the index in order to identify the radio station
					 */
					mCurrentPosition = mAdapter.getIndex(position);
					
					/*
					 * Notify the activity to start the process
					 */
					mListener.onItemSelected(mCurrentPosition);
					
					/*
					 * Display the station name
					 */
					setCurrentStation(mCurrentPosition);
					
				}
			});
			
			/*
			 * Current station name
			 */
			mCurrentStation = (TextView) mView.findViewById(R.id.current_station);
		} catch (Exception ex) {
			// On failure the exception is only logged and the inflated view is still returned, so
			// fields assigned after the failing step stay null.
			Log.e(CN+".onCreate", ex.toString());
		}
		
		return mView;
	}
	
	/**
	 * Passes false to the adapter's setStationList and refreshes the list; setFavoriteList is the
	 * same call with true.
	 */
	protected void setStationList() {
		mAdapter.setStationList(false);
		mAdapter.notifyDataSetChanged();
	}
	
	protected void setFavoriteList() {
		mAdapter.setStationList(true);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Each call inflates and appends one more control panel button to main_linear_layout, so
	 * calling it twice adds two buttons.
	 */
	protected void setControlButton() {
		try {
			LinearLayout linearLayout = (LinearLayout) 
					mView.findViewById(R.id.main_linear_layout);
			View controlPanelLayout = mInflater.inflate(R.layout.show_control_panel, 
					linearLayout, false);
			((Button)controlPanelLayout.findViewById(R.id.show_control_panel_btn)).
				setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					/*
					 * Get the index in order to send service start parameter
					 */
					Bundle bundle = new Bundle();
					// Sends the last selected station index, for example 3 after the station at
					// index 3 was tapped.
					bundle.putInt(POSITION, mCurrentPosition);
					// Marks the request as not a new station selection.
					bundle.putBoolean(NEW_STATION, false);
					
					/*
					 * Start the activity Media control to display and
					 * control the player
					 */
					Intent activityIntent = new Intent(getActivity().getApplicationContext(),
							MediaControlActivity.class);
					activityIntent.putExtras(bundle);
					
					/*
					 * Show control panel
					 */
					((MainActivityFrag)getActivity()).startControlPanel(activityIntent);
				
				}
			
			});
			linearLayout.addView(controlPanelLayout);
		} catch (Exception ex) {
			Log.e(CN, ex.toString());
		}
	}
	
	/**
	 * mCurrentPosition changes only after the name is shown; if the lookup or setText throws, the
	 * exception is ignored and the previous position is kept.
	 */
	protected void setCurrentStation(int position) {
		try {
			String[] row = StationDataContainer.getRow(position);
			mCurrentStation.setText(row[NAME]);
			mCurrentPosition = position;
			
		} catch (Exception ex) {
		}
	}
}
