/*
 * Keeps every home-screen widget of this provider showing one line: the playing station's name, or
 * the stopped text. The system calls onUpdate, which reads the static MediaService instance.
 * MediaService pushes changes through notifyChange on the shared instance from getInstance. Both
 * paths end in update, which builds fresh remote views and sends them to the given widget ids.
 */
package com.mivarex.radiomd.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.mivarex.radiomd.MediaService;
import com.mivarex.radiomd.R;

/**
 * Home-screen widget: the name of the playing station, or that playback stopped.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Lazily created shared instance, handed out by getInstance under the class lock so two
     * threads cannot create two.
     */
    private static WidgetProvider mInstance;

    public static synchronized WidgetProvider getInstance() {
        if (mInstance == null) {
            mInstance = new WidgetProvider();
        }
        return mInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A missing service and one that is not playing both pass null, which update shows as
        // stopped.
        MediaService service = MediaService.mMediaService;
        update(context, appWidgetManager, appWidgetIds, service != null && service.isPlaying() ? service.getStationName() : null);
    }

    /**
     * MediaService calls this on every start and stop; a null station name means stopped.
     */
    public void notifyChange(Context context, String what, String stationName) {
        // Other change kinds leave the widgets as they are.
        if (MediaService.PLAYSTATE_CHANGED.equals(what)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // notifyChange receives no widget ids, so it looks up every widget bound to this
            // provider.
            update(context, manager, manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), stationName);
        }
    }

    private void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String stationName) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_station, stationName != null ? stationName : context.getString(R.string.widget_stopped));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
