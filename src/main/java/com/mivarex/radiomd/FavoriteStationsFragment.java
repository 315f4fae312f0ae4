/*
 * Inflates the same layout as ChooseStationFragment but attaches no adapter or listeners here, so
 * its list has no content from this code.
 */
package com.mivarex.radiomd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FavoriteStationsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		/*
		 * Initialize the main frame layout
		 */
		View view = inflater.inflate(R.layout.activity_choose_station,container,
				false);
		
		
		return view;
	}
}
