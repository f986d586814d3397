/*
 * Refreshes one widget off the main thread and reports the outcome with a toast. doInBackground
 * takes its inputs by position and may swap the stored forecast address for one matching the
 * device's current position. It then hands off to the widget update routine, whose returned
 * message, if any, reaches onPostExecute.
 */
package se.vallara.WeatherWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * The context field is set in doInBackground and read later in onPostExecute, so one instance
 * serves exactly one execute call.
 */
class UpdateAppWidgetTask extends AsyncTask<Object, Void, String> {
    private static final String LOG_TAG = "YR Widget";
    Context context;
    Boolean debug = false;

    @Override
    protected String doInBackground(Object... params) {
        String urlForLocation;
        this.context = (Context) params[0];
        AppWidgetManager appWidgetManager = (AppWidgetManager) params[1];
        int appWidgetId = (Integer) params[2];
        String url = (String) params[3];
        boolean force = (Boolean) params[4];
        boolean autoUpdate = (Boolean) params[5];
        if (this.debug) {
            Log.d(LOG_TAG, "UpdateWidetTask: doInBackground() url=" + url);
        }
        if (this.debug) {
            WidgetProvider.showNotification(this.context, "UpdateWidetTask: doInBackground()", "id=" + appWidgetId);
        }
        if (autoUpdate) {
            if (this.debug) {
                Log.d(LOG_TAG, "UpdateWidetTask doInBackground auto_update ");
            }
            // The position lookup runs only when the caller asks for auto update and the stored
            // AUTO_LOCATION flag is on.
            if (YRWidgetStore.getKey(this.context, "AUTO_LOCATION", false)) {
                Location currentLocation = YRConfigure.getCurrentLocation(this.context);
                if (currentLocation != null) {
                    try {
                        urlForLocation = WidgetLocation.getUrlForLocation(currentLocation, YRConfigure.getLanguage(this.context), YRWidgetStore.getKey(this.context, "NEWLOOK", true));
                    } catch (IOException e) {
                        e.printStackTrace();
                        urlForLocation = null;
                    }
                    if (this.debug) {
                        Log.d(LOG_TAG, "UpdateWidetTask doInBackground Auto location url=" + url);
                    }
                    // On a failed lookup the passed address is kept. On success the new address is
                    // saved for this widget, so later updates use it even without a fresh
                    // position.
                    if (urlForLocation != null) {
                        YRWidgetPrefs.setLocation(this.context, appWidgetId, urlForLocation);
                        url = urlForLocation;
                    }
                } else {
                    if (this.debug) {
                        Log.d(LOG_TAG, "UpdateWidetTask doInBackground location=");
                    }
                }
            }
        }
        if (this.debug) {
            Log.d(LOG_TAG, "UpdateAppWidgetTask: doInBackGround()url=" + url);
        }
        return WidgetUpdate.updateAppWidget(this.context, appWidgetManager, appWidgetId, url, force);
    }

    @Override
    protected void onPostExecute(String message) {
        if (message != null) {
            // This runs on the main thread, which Toast needs.
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
