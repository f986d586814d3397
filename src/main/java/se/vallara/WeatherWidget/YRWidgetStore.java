/*
 * Keeps app-wide settings and a list of favourite locations in the same preferences file as
 * YRWidgetPrefs, with every key prefixed by "FAV". Favourites are stored as parallel indexed
 * entries (FAV_STR_NAME0, FAV_STR_URL0, FAV_STR_NAME1 and so on), with the count in FAV_NR. Every
 * reader walks indices 0 to FAV_NR-1. storeFav appends at index FAV_NR, and delFav rewrites the
 * list compacted so the indices stay contiguous.
 */
package se.vallara.WeatherWidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class YRWidgetStore {
  private static final String PREFS_NAME = "se.vallara.YRWidget.WidgetProvider";
  private static final String PREF_PREFIX_KEY = "FAV";

  /**
   * Boolean setting such as "DETAILED" or "DEBUG"; def is returned when the key was never stored.
   */
  public static boolean getKey(Context context, String key, boolean def) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return prefs.getBoolean(PREF_PREFIX_KEY + key, def); 
  }

  public static void storeKey(Context context, String key, Boolean value) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putBoolean(PREF_PREFIX_KEY + key, value);
    prefs.apply();
  }

  /**
   * Appends a favourite unless the same starred name is already stored. For example, with FAV_NR
   * 2, saving "Town" writes "Town *" and the url at index 2 and sets FAV_NR to 3. If "Town *"
   * already exists, it returns false without writing.
   */
  public static boolean storeFav(Context context, String name, String url) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
    int property_nr = prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
    // The stored name has " *" appended, so that is the form looked for.
    if (isFav(context, "FAV_STR_NAME", name + " *") == false) {
      editor.putString(PREF_PREFIX_KEY + "FAV_STR_NAME" + property_nr, name + " *");
      editor.putString(PREF_PREFIX_KEY + "FAV_STR_URL" + property_nr, url);
      editor.putInt(PREF_PREFIX_KEY + "FAV_NR", property_nr+1);
      editor.apply();
      return true;
    }
    return false;
  }
  
  /**
   * Linear search of one field, storestr such as "FAV_STR_NAME", over the indices below FAV_NR; a
   * missing slot reads as "Error Location" and so matches only if that exact text is searched for.
   */
  public static boolean isFav(Context context, String storestr, String findstr) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    int property_nr = prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
    for (int i = 0; i < property_nr; i++) {
      if (findstr.equals(prefs.getString(PREF_PREFIX_KEY + storestr + i, "Error Location"))) {
           return true;
      }
    }
    return false;
  }
  
  public static boolean haveFav(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    int property_nr = prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
    if ( property_nr != 0) {return true;}
    return false;
  }
  
  /**
   * Returns one field of every favourite in index order and skips missing slots, so names and urls
   * from two calls line up only when no slot is missing.
   */
  public static List<String> getFav(Context context, String storestr) {
    List<String> favs = new ArrayList<String>();
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    int property_nr = prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
    for (int i = 0; i < property_nr; i++) {
      String temp = prefs.getString(PREF_PREFIX_KEY + storestr + i, null);
      if(temp != null){
           favs.add(temp);
      }
    }
    return favs;
  }
  
  /**
   * name must be the stored form including " *" to match. Matching entries and slots with no name
   * are dropped, and the rest are copied in order. If anything was dropped, the list is rewritten
   * from index 0 and FAV_NR is set to the new count. For example, deleting B from A,B,C gives A,C
   * at 0 and 1 with FAV_NR 2; slot 2 still holds C but lies past FAV_NR until storeFav overwrites
   * it.
   */
  public static void delFav(Context context, String name, String url) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
    int property_nr = prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
    int i;
    List<String> name_new = new ArrayList<String>();
    List<String> url_new = new ArrayList<String>();
    Boolean dirty = false;
    int count = 0;
    for (i = 0; i < property_nr; i++) {
      String temp_name = prefs.getString(PREF_PREFIX_KEY + "FAV_STR_NAME" + i, "Error Location");
      String temp_url = prefs.getString(PREF_PREFIX_KEY + "FAV_STR_URL" + i, "Error Location");
      if (temp_name.equals(name) && temp_url.equals(url)) {
           editor.remove(PREF_PREFIX_KEY + "FAV_STR_NAME" + i);
           editor.remove(PREF_PREFIX_KEY + "FAV_STR_URL" + i);
           dirty = true;
      } else if (!temp_name.equals("Error Location")) {
           name_new.add(temp_name);
           url_new.add(temp_url);
           count++;
      } else {
           editor.remove(PREF_PREFIX_KEY + "FAV_STR_NAME" + i);
           editor.remove(PREF_PREFIX_KEY + "FAV_STR_URL" + i);
           dirty = true; // Clean old entries
      }
    }
    // When nothing was dropped nothing is written, so a delete that matches no entry leaves the
    // store unchanged.
    if (dirty) {
      for (i = 0; i < count; i++) {
           editor.putString(PREF_PREFIX_KEY + "FAV_STR_NAME" + i, name_new.get(i));
           editor.putString(PREF_PREFIX_KEY + "FAV_STR_URL" + i, url_new.get(i));
      }
      editor.putInt(PREF_PREFIX_KEY + "FAV_NR", count);
      editor.apply();
    }
  }
  
  /**
   * An unset int reads as 0.
   */
  public static int getInt(Context context, String key) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    return(prefs.getInt(PREF_PREFIX_KEY + key,0)); // returns 0 if not set
  }

  public static void storeInt(Context context, String key, int value) {
    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
    prefs.putInt(PREF_PREFIX_KEY + key, value);
    prefs.apply();
  }
}
