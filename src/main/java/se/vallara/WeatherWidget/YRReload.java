/*
 * Refreshes one widget's forecast from its stored location with UpdateAppWidgetTask and closes at
 * once without showing a screen of its own; a missing id gives INVALID_APPWIDGET_ID.
 */
package se.vallara.WeatherWidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;

public class YRReload extends Activity {

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    String url = YRWidgetPrefs.getLocation(this, widgetId);
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    new UpdateAppWidgetTask().execute(this, appWidgetManager, widgetId, url,true,true);
    finish();
  }
}
