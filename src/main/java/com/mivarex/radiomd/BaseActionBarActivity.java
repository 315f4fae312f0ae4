package com.mivarex.radiomd;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * This activity will:
 * <br>1. Handle basic alert dialog
 * <br>2. Handle the favorite list updates
 *
 */
public class BaseActionBarActivity extends AppCompatActivity implements Constants {
	
	private Drawable mFavIcon;
	private boolean mFavorite;
	private int mIndex;
	protected boolean mControlPanel;
	
	
	/**
	 * The icon, index and panel flag are kept because the user's answer is handled later, in
	 * addToFavorites. The question depends on whether the row's FAVORITE column equals "true". Any
	 * exception, such as a bad index, leaves no dialog shown.
	 */
	protected void showMessageDialog(Drawable icon, int index, boolean controlPanel) {
		try {
			/*
			 * This will be needed to handle the return call
			 */
			mFavIcon = icon;
			mIndex = index;
			mControlPanel = controlPanel;
			
			/*
			 * Display dialog if the radio station is already in favorite list
			 * this means, the radio station is checked
			 */
			String[] row = StationDataContainer.getRow(index);
			mFavorite = row[FAVORITE].equals("true");
			String question = mFavorite?getString(R.string.delete_favorite_question, row[NAME])
					:getString(R.string.add_favorite_question, row[NAME]);
			
			showMessageDialog(question);
		} catch(Exception ex) {
		}
	}
	
	protected void showMessageDialog(String message) {
		try {
			/*
			 * Obtain an instance of the Fragment Manager
			 */
			FragmentManager fm = getSupportFragmentManager();
			
			/*
			 * Construct and Update the UI with data
			 */
			EventMessageDialog eventMsg = EventMessageDialog.newInstance(message);
			
			/*
			 * Show event message to the user
			 */
			eventMsg.setCancelable(false);

			// The message text doubles as the fragment tag.
			eventMsg.show(fm, message);
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Works on the state saved by the last showMessageDialog(icon, ...) call. A station that was a
	 * favorite is removed, otherwise it is added. Returns false when the change fails or throws.
	 */
	protected boolean addToFavorites() {
		boolean ret = false;
		try {
			/*
			 * Modify the favorite data
			 */
			StationDataContainer stDC = new StationDataContainer(this);
			/*
			 * Update the favorite list
			 */
			ret = mFavorite?stDC.removeFromFavorites(mIndex):stDC.addToFavorites(mIndex);
			
			/*
			 * Notify the change in StationDataContainer
			 */
			if (ret && MainActivityFrag.mHandler != null) {
				// REFRESH_FAVORITES tells the main screen that the favorite data changed. It is sent
				// only on success. mutate() keeps the alpha change off other drawables sharing the
				// same state.
				Message msg = MainActivityFrag.mHandler.obtainMessage(MainActivityFrag.REFRESH_FAVORITES);
				MainActivityFrag.mHandler.sendMessage(msg);
				
				/*
				 * Change the alpha color
				 */
				if (mFavorite)
					mFavIcon.mutate().setAlpha(ALPHA_TRANSPARENT);
				else
					mFavIcon.mutate().setAlpha(ALPHA_SOLID);
			}
			
			/*
			 * Communicate the changes to the user
			 */
			if (ret && !mFavorite) {
				Toast.makeText(this, getString(R.string.add_favorite_success), Toast.LENGTH_LONG)
					.show();
			} else if (!ret && !mFavorite) {
				Toast.makeText(this, getString(R.string.station_already_favorite), Toast.LENGTH_LONG)
					.show();
			} else if (ret && mFavorite) {
				Toast.makeText(this, 
						getString(R.string.delete_favorite_success),
						Toast.LENGTH_LONG)
					.show();
			}
		
		} catch (Exception ex) {
		}
		return ret;
	}

}
