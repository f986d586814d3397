/*
 * Keeps per-widget state in the shared preferences file that YRWidgetStore also uses. Keys here
 * start with "PREFS" and usually end in the widget id, so they do not collide with YRWidgetStore's
 * "FAV" keys. Each getter opens the file and reads one key with a fixed default, and each setter
 * writes one key. setLocation saves synchronously with commit, while the other setters queue their
 * writes with apply. The last known position is kept once for the whole app, not per widget.
 */
package se.vallara.WeatherWidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class YRWidgetPrefs {
  private static final String PREFS_NAME = "se.vallara.YRWidget.WidgetProvider";
  /**
   * A widget's location key is this prefix plus its id, such as "PREFS12" for widget 12; other
   * values put a name in between, as in "PREFStime12".
   */
  private static final String PREF_PREFIX_KEY = "PREFS";

  // Write the location to the SharedPreferences object for this widget
  static void setLocation(Context context, int appWidgetId, String text) {
    // commit writes before returning, so a caller that reads the location right afterwards sees
    // the new value.
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
    prefs.commit();
  }

  // Read the location from the SharedPreferences object for this widget.
  // Returns null if there is no preference saved
  static String getLocation(Context context, int appWidgetId) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
  }

  /**
   * Checkbox state per widget and key; an unset state reads as false.
   */
  static boolean getChecked(Context context, int appWidgetId, String key) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return prefs.getBoolean(PREF_PREFIX_KEY + key + appWidgetId, false);
  }

  protected static void storeChecked(Context context, int mAppWidgetId, String key, boolean b) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putBoolean(PREF_PREFIX_KEY + key + mAppWidgetId, b);
    prefs.apply();
  }
  
  /**
   * -1 means no spinner position has been stored for this widget.
   */
  static int getSpinnerPos(Context context, int appWidgetId) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    int pos = prefs.getInt(PREF_PREFIX_KEY + "spinner" + appWidgetId, -1);
    return pos;
  }

  protected static void storeSpinnerPos(Context context, int appWidgetId, int pos) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putInt(PREF_PREFIX_KEY + "spinner" + appWidgetId, pos);
    prefs.apply();
  }
  
  protected static void storePrefWidth(Context context, int appWidgetId, boolean b) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putBoolean(PREF_PREFIX_KEY + "width" + appWidgetId, b);
    prefs.apply();
  }
  
  /**
   * An unset width reads as false.
   */
  static boolean getPrefWidth(Context context, int appWidgetId) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    boolean b = prefs.getBoolean(PREF_PREFIX_KEY + "width" + appWidgetId, false);
    return b;
  }
  
  /**
   * Removes only the location key; the checked, spinner, width and time entries for this id
   * remain.
   */
  static void deleteStateForId(Context context, int appWidgetId) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.remove(PREF_PREFIX_KEY + appWidgetId);
    prefs.apply();
  }

  static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds, ArrayList<String> texts) {
  }

  /**
   * Returns "Never" when no time was stored; otherwise it formats the epoch milliseconds as
   * year/month/day hour:minute in the device's default time zone.
   */
  static String getUpdateDate(Context context, int mAppWidgetId) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    Long time = prefs.getLong(PREF_PREFIX_KEY + "time" + mAppWidgetId,0);
    if (time == 0) {
      return "Never";
    }
    Date date = new Date(time);
    DateFormat dateformat = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
    return dateformat.format(date);
  }

  /**
   * Raw epoch milliseconds of the last update, or 0 when the widget was never updated.
   */
  static long getUpdateTime(Context context, int mAppWidgetId) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return prefs.getLong(PREF_PREFIX_KEY + "time" + mAppWidgetId,0);
  }
  
  protected static void storeUpdateTime(Context context, int mAppWidgetId, long updateTime) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putLong(PREF_PREFIX_KEY + "time" + mAppWidgetId, updateTime);
    prefs.apply();
    return;
  }
  /**
   * Text form of the last position, kept apart from the numeric pair below.
   */
  static String getPosition(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return(prefs.getString(PREF_PREFIX_KEY + "position","")); // returns "" if not set
  }
  protected static void storePosition(Context context, String position) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putString(PREF_PREFIX_KEY+"position", position);
    prefs.apply();
    return;
  }
  /**
   * Doubles are stored as raw long bits because preferences lack a double type; an unset value
   * reads as bits 0, i.e. 0.0. The latitude is kept under the "lon" key and the longitude under
   * "lat", the keys that positions are already stored under.
   */
  protected static double getPositionLat(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return Double.longBitsToDouble(prefs.getLong(PREF_PREFIX_KEY + "lon",0));
  }
  protected static double getPositionLon(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return Double.longBitsToDouble(prefs.getLong(PREF_PREFIX_KEY + "lat",0));
  }

  /**
   * Writes both coordinates in one edit so they are applied together; the swapped keys match the
   * getters above.
   */
  protected static void storePosition(Context context, double lat, double lon) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putLong(PREF_PREFIX_KEY+"lon", Double.doubleToLongBits(lat));
    prefs.putLong(PREF_PREFIX_KEY+"lat", Double.doubleToLongBits(lon));
    prefs.apply();
    return;
  }
}
