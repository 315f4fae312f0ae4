package com.mivarex.radiomd;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the station rows, one String[] in Constants column order each. The bundled
 * res/raw/station_list.csv is copied to files/station_list.csv, which then keeps the favorites.
 * The rows are static, so every caller of getRow sees the same data.
 */
public class StationDataContainer implements Constants {

    private static final String FILE_NAME = "station_list.csv";

    private static final List<String[]> mRows = new ArrayList<String[]>();

    private final Context mContext;

    public StationDataContainer(Context context) {
        mContext = context;
    }

    /**
     * Reads the local list, or the bundled one when there is none yet, and writes the local list
     * from it.
     */
    public void fillStationData() throws IOException {
        File file = new File(mContext.getFilesDir(), FILE_NAME);
        boolean local = file.exists();
        InputStream in = local ? new FileInputStream(file)
                : mContext.getResources().openRawResource(R.raw.station_list);
        mRows.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    mRows.add(line.split(",", -1));
                }
            }
        } finally {
            reader.close();
        }
        if (!local) {
            save();
        }
    }

    public static String[] getRow(int index) {
        return mRows.get(index).clone();
    }

    public static int getCount() {
        return mRows.size();
    }

    // Returns false when the station already is a favorite
    public boolean addToFavorites(int index) throws IOException {
        return setFavorite(index, "true");
    }

    // Returns false when the station is not a favorite
    public boolean removeFromFavorites(int index) throws IOException {
        return setFavorite(index, "false");
    }

    private boolean setFavorite(int index, String value) throws IOException {
        String[] row = mRows.get(index);
        if (row[FAVORITE].equals(value)) {
            return false;
        }
        row[FAVORITE] = value;
        save();
        return true;
    }

    private void save() throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(new File(mContext.getFilesDir(), FILE_NAME)), "UTF-8");
        try {
            for (String[] row : mRows) {
                writer.write(TextUtils.join(",", row) + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
