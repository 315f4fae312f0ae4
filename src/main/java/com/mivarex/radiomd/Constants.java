/*
 * Holds the column indexes of a station row, the keys for bundle and intent extras, icon alpha
 * levels and a request code.
 */
package com.mivarex.radiomd;

/**
 * Contains the constants definition for global use
 *
 */
public interface Constants {
	
	/**
	 * NAME to FAVORITE are array indexes 0 to 4 into the String[] returned by
	 * StationDataContainer.getRow.
	 */
	static final int NAME = 0;
	static final int TITLE = 1;
	static final int URL = 2;
	static final int LOGO = 3;
	static final int FAVORITE = 4;
	static final String RADIO_STATION_TYPE = "station_type";
	static final String RADIO_STATION_DATA = "station_data";
	static final String EVENT_MESSAGE = "ev_message";
	static final String NEW_STATION = "new_station";
	static final String POSITION = "position";
	static final String DIALOG_TYPE = "dial_type";
	static final String POSITION_IN_ARRAY = "pos_array";
	/**
	 * Alpha runs from 0 to 255: 255 is fully opaque, and 64 is about a quarter.
	 */
	static final int ALPHA_SOLID = 255;
	static final int ALPHA_TRANSPARENT = 64;
	static final int ACTIVITY_REQUEST_CODE = 1199;
}
