/*
 * Shows the settings screen for the weather widget. It uses a short layout when the launching
 * intent has the "WebView" extra set, and a full layout otherwise. Each checkbox, the width radio
 * pair and the reload-timer spinner take their starting state from YRWidgetStore and write changes
 * straight back to it, so these settings are shared by all widgets and not kept per widget. After
 * a change the current widget is redrawn through UpdateAppWidgetTask, and a new timer choice is
 * passed to WidgetProvider.setTimer. The full layout also counts placed widgets to decide whether
 * auto location may be offered, and builds a diagnostics text that is shown when DEBUG is on.
 */
package se.vallara.WeatherWidget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

public class YROptions extends Activity {

  private static final String LOG_TAG = "YR Widget";
  private static final int STEP = 20;
  /**
   * Diagnostics text built in optionsWidget and shown or cleared by the DEBUG checkbox listener;
   * it is static, so it outlives a single activity instance.
   */
  private static String debug_text = "";
  
  /**
   * The widget that is redrawn after a change; it is assigned only in optionsWidget from the
   * "AppWidgetId" extra, so in the web layout it keeps its default 0.
   */
  private int mAppWidgetId;
  private static boolean debug;
  private int where;
  TextView textViewSeek;
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    // Id read under the standard widget extra and used here only to look up the location for
    // logging; the full layout reads its own id from a separate extra.
    int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    
    String url = YRWidgetPrefs.getLocation(this, appWidgetId);
    if (debug) {
      Log.d(LOG_TAG, "YROptions: onCreate() mAppWidgetId=" + appWidgetId + " url="+ url
        + " Webview="+extras.getBoolean("WebView"));
    }
      
    // If using option from mini (web) or full (widget) view
    if (extras.getBoolean("WebView")) {
      optionsWeb(this);
    } else {
      optionsWidget(this);
    }
  }

  /**
   * Builds the full layout and decides which options may be edited from the location permission,
   * the system location mode and how many widgets have a stored location.
   */
  private void optionsWidget(Context context) {
    setContentView(R.layout.options);
    Boolean enabled = false;
    Boolean gps = false;
    Integer nr_widgets = 0;
    Intent intent = getIntent();

    Boolean debug_widget = YRWidgetStore.getKey(context,"DEBUG",false);

    ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider.class);
    int[] allWidgetIds = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(thisWidget);
    // nr_all_widgets counts every placed widget id, while nr_widgets below counts only those with
    // a stored location; both go into the debug text as "widgets=all/located".
    Integer nr_all_widgets = allWidgetIds.length;
    String debug_widget_text="";
    for (int widgetId : allWidgetIds) {
      if (YRWidgetPrefs.getLocation(getApplicationContext(),widgetId) != null) {
        if (debug_widget) {
          debug_widget_text += "id=" + widgetId + " " + YRWidgetPrefs.getLocation(this,widgetId) +"\n";
        }
        ++nr_widgets;
      }
    }
    // Without coarse location permission, or when the location mode setting is missing, enabled
    // and gps stay false and both location checkboxes are shown disabled.
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      try {
        int state = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        // Auto location is only offered when a single widget is running
        if (state != Settings.Secure.LOCATION_MODE_OFF) {
          enabled = true;
          // For example, two widgets with stored locations give nr_widgets=2, so gps stays false
          // even with location on, and AUTO_LOCATION cannot be toggled.
          if (nr_widgets <=1) gps = true;
        }
      } catch (Settings.SettingNotFoundException e) {
      }
    }

    // The last two arguments are whether the box can be edited and the default used when the key
    // was never stored.
    initOption(R.id.OptionCheckBoxDetailed, "DETAILED", true, true);
    initRadio("WIDTH");
    initOption(R.id.OptionChoiceLocation, "LOCATION", enabled, true);
    initOption(R.id.OptionUpdateLocation, "AUTO_LOCATION", gps, false);
    initOption(R.id.OptionNewLook, "NEWLOOK", true, true);
    initOption(R.id.OptionLanguage, "LANGUAGE", true, false);
    initOption(R.id.OptionHideSearch, "SEARCH_BUTTON", true, false);
    initOption(R.id.OptionDebug, "DEBUG", true, false);

    Spinner spinner = findViewById(R.id.OptionsReloadTimes);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timer_menu,
        android.R.layout.simple_spinner_item);

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // Restores the stored position before the listener is attached; TIMER defaults to 0, the first
    // entry, when it was never set.
    spinner.setSelection(YRWidgetStore.getInt(this, "TIMER"));
    spinner.setOnItemSelectedListener(new SelectedListener());

    // Reads the "AppWidgetId" extra, not the standard extra read in onCreate; a missing key gives
    // 0.
    mAppWidgetId = intent.getExtras().getInt("AppWidgetId");
    TextView t = findViewById(R.id.lastUpdate);
    t.setText(getString(R.string.lastUpdate) + YRWidgetPrefs.getUpdateDate(this, mAppWidgetId));
    TextView debug = findViewById(R.id.debug);
    // The widget count summary starts a fresh debug_text only when a non-zero id was passed; the
    // reinstall hint is added when more than one widget has a location.
    if (mAppWidgetId != 0) {
      debug_text = "widgets=" + nr_all_widgets + "/" + nr_widgets + "\n";
      if (nr_widgets> 1) {
        debug_text += "If more than one widget and only one is shown on screen please reinstall widget\n";
      }
    }
    
    debug_text += "Last Position:"+ YRWidgetPrefs.getPosition(this)+"\n";
    debug_text += debug_widget_text;
    
    // The text is always built but only displayed when DEBUG is stored as true; the checkbox
    // listener can show it later without rebuilding it.
    if (debug_widget) {
      debug.setText(debug_text);
    } else {
      debug.setText("");
    }
    TextView appText = findViewById(R.id.appText);
    TextView helpText = findViewById(R.id.helpText);
    // From Android O the help text depends on the widget count, matching the rule above that auto
    // location needs at most one located widget.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (nr_widgets> 1) {
        helpText.setText("Auto update disabled due to more than one widget running.");
      } else {
        helpText.setText("\"Auto update my current position\" will update the widget with the forecast from current position.\n");
      }
    } else {
      helpText.setText(getString(R.string.help_text));
    }
  }

  /**
   * Reads the stored boolean, default true, and checks the full-width button for true or the
   * half-width button for false; clicks are then handled by onRadioButtonClicked.
   */
  private void initRadio(String str) {
    if (YRWidgetStore.getKey(this, str, true)) {
      ((RadioButton) findViewById(R.id.radio_full)).setChecked(true);
    } else {
      ((RadioButton) findViewById(R.id.radio_half)).setChecked(true);
    }
  }

  /**
   * Short layout with five options, all editable; it has no timer spinner, no width choice and no
   * auto location.
   */
  private void optionsWeb(Context context) {
    setContentView(R.layout.options_web);
    
    Boolean enabled = true;
    initOption(R.id.OptionCheckBoxDetailed, "DETAILED", enabled, true);
    initOption(R.id.OptionChoiceLocation, "LOCATION", enabled, true);
    initOption(R.id.OptionLanguage, "LANGUAGE", enabled, false);
    initOption(R.id.OptionDebug, "DEBUG", enabled, false);
    initOption(R.id.OptionNewLook, "NEWLOOK", enabled, true);
  }
  
  /**
   * Redraws one widget with its stored location. It is skipped for INVALID_APPWIDGET_ID, which is
   * 0, so it is also skipped while mAppWidgetId was never assigned.
   */
  private void reloadWidget(int mAppWidgetId, Context context) {
    if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
      // Push widget update to surface
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      final String url;
      url = YRWidgetPrefs.getLocation(context, mAppWidgetId);
      if (debug)
        Log.d(LOG_TAG, "YROPtions: onCheckChanged() update widget url=" + url);
      new UpdateAppWidgetTask().execute(context, appWidgetManager, mAppWidgetId, url, true, false);
    }
  }
  
  /**
   * Sets the box from the stored value, then either wires a listener that stores each toggle or
   * disables the box. The state is set before the listener is attached, so restoring it neither
   * writes back nor redraws.
   */
  private void initOption(int resId, String key, Boolean enable, boolean value) {
    CheckBox box = findViewById(resId);
    box.setChecked(YRWidgetStore.getKey(this, key, value));
    if (enable) {
      box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          YRWidgetStore.storeKey(YROptions.this, key, isChecked);
          // DEBUG also shows or clears the prepared text at once, without rebuilding it.
          if (key.equals("DEBUG")) {
            TextView debug = findViewById(R.id.debug);
            if (isChecked) {
              debug.setText(debug_text);
            } else {
              debug.setText("");
            }
          }
          reloadWidget(mAppWidgetId, buttonView.getContext());
          return;
        }
      });
    } else {
      box.setEnabled(false);
    }
  }
  
	@SuppressLint("NonConstantResourceId")
	public void onRadioButtonClicked(View view) {
    // Is the button now checked?
    boolean checked = ((RadioButton) view).isChecked();
    // Only a button that ends up checked writes WIDTH, true for full and false for half; the
    // widget is redrawn after any click.
    switch (view.getId()) {
    case R.id.radio_full:
      if (checked) {
        if (debug)
          Log.d(LOG_TAG, "YROptions: onRadioButtonClicked() full");
        YRWidgetStore.storeKey(YROptions.this, "WIDTH", true);
      }
      break;
    case R.id.radio_half:
      if (checked) {
        if (debug)
          Log.d(LOG_TAG, "YROptions: onRadioButtonClicked() half");
        YRWidgetStore.storeKey(YROptions.this, "WIDTH", false);
      }
      break;
    }
    reloadWidget(mAppWidgetId, view.getContext());
    
    return;
  }
  
  /**
   * Saves the reload timer choice and restarts the timer.
   */
  public class SelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      // The spinner reports its selection once on layout. Because the stored position was restored
      // first, that report matches TIMER and is ignored: stored 2, reported 2, nothing written. A
      // real change such as 2 to 3 stores 3 and then calls setTimer.
      if (YRWidgetStore.getInt(YROptions.this, "TIMER") != pos) { // Only accept changes
        YRWidgetStore.storeInt(YROptions.this, "TIMER", pos);
        WidgetProvider.setTimer(view.getContext());
      }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
      // Do nothing.
    } 
  }
}
