package com.mivarex.radiomd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all stations, or only the favorites, from StationDataContainer. A list position maps to
 * a row index through getIndex.
 */
public class StationListAdapter extends BaseAdapter implements Constants {

    private final LayoutInflater mInflater;

    // Row indices of the stations shown
    private final List<Integer> mIndices = new ArrayList<Integer>();

    public StationListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        setStationList(false);
    }

    /**
     * Rebuilds the list from the current rows, so a favorite change shows after a refresh.
     */
    public void setStationList(boolean onlyFavorites) {
        mIndices.clear();
        for (int i = 0; i < StationDataContainer.getCount(); i++) {
            if (!onlyFavorites || StationDataContainer.getRow(i)[FAVORITE].equals("true")) {
                mIndices.add(i);
            }
        }
    }

    public int getIndex(int position) {
        return mIndices.get(position);
    }

    @Override
    public int getCount() {
        return mIndices.size();
    }

    @Override
    public Object getItem(int position) {
        return StationDataContainer.getRow(getIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return getIndex(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.station_list_item, parent, false);
        String[] row = (String[]) getItem(position);
        ((TextView) view.findViewById(R.id.station_name)).setText(row[NAME]);
        // The tag tells handleListItem which station the star belongs to
        ImageView favoriteIcon = (ImageView) view.findViewById(R.id.favorite_ic);
        favoriteIcon.setTag(getIndex(position));
        favoriteIcon.getDrawable().mutate().setAlpha(row[FAVORITE].equals("true") ? ALPHA_SOLID : ALPHA_TRANSPARENT);
        return view;
    }
}
