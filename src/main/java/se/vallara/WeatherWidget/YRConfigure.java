/*
 * Lets the user pick weather locations, either to bind one to a home-screen widget or to open
 * meteograms in YRWidgetWebView. The checkable list joins three sources: stored favourites, a
 * built-in set of cities used only when nothing else is available, and nearby places fetched from
 * the device location. Typing into the search field runs cityTask, which fills the suggestion
 * dropdown and the parallel city/urls lists; picking a suggestion stores it as a favourite and
 * rebuilds the list. The shared running flag keeps location lookups from overlapping across
 * onResume, onLocationChanged and the task callbacks.
 */
package se.vallara.WeatherWidget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YRConfigure extends Activity implements LocationListener {

	/**
	 * Gates the extra logging and debug notifications, including those in the static
	 * getCurrentLocation.
	 */
	static Boolean debug = false ;
    private static final String LOG_TAG = "YR Widget";
    /**
     * Appended to names of places that use the older page-style URLs, so they can be told apart
     * from new-style entries in the list.
     */
    private static final String OLD_TAG = " !";
    static final String URI_SCHEME = "YRWIDGET";
    static final String URI_SCHEME2 = "YRWIDGETB";
    static final String URI_SCHEME3 = "YRWIDGETR";
    AutoCompleteTextView textView ;
    /**
     * city and urls run parallel to the rows of the search dropdown: row i maps to city.get(i) and
     * urls.get(i); onPostExecute rebuilds all three together.
     */
    List<String> city = new ArrayList<>();
    List<String> urls = new ArrayList<>();
    /**
     * Written both by the Show button loop and by the suggestion click handler, so its value is
     * only meaningful right after either writes it.
     */
    private int pos ;
    ArrayAdapter<String> adapter;
    ArrayAdapter<String> adapterFav;
    /**
     * True from a task's onPreExecute until its onPostExecute, for both cityTask and
     * WidgetAppDumpLocationTask, so one flag covers both kinds.
     */
    Boolean running=false;
    /**
     * The latest search; cancelled when new text arrives or when a suggestion is picked.
     */
    cityTask myTask = null ;
    ListView list ;
    
    /**
     * Stays INVALID_APPWIDGET_ID when the activity is opened from the app rather than by the
     * widget host; in that case the Save button is never enabled.
     */
    private  int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Re-evaluates both buttons after every tap. Save needs a widget id and exactly one checked
     * row; Show needs at least one. Example: with a widget id and two rows checked, Show is
     * enabled and Save is disabled.
     */
    AdapterView.OnItemClickListener listViewOnClickListener = new AdapterView.OnItemClickListener() {

    	public void onItemClick(AdapterView<?> parent, final View view,
                int pos, long id) {

    		Button b = findViewById(R.id.AppButton01);
    		Button b2 = findViewById(R.id.SaveButton);
    		// ArrayAdapter reports each item's id as its position, so these ids index name_array
    		// and url_array directly.
    		long[] lst=list.getCheckItemIds();
    		if ( mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ) {
    		 	if ( lst.length == 1 ){
    	    		b2.setClickable(true);
    	    		b2.setEnabled(true);
    			} else {
    				b2.setClickable(false);
    				b2.setEnabled(false);
    			}
    		}
    		
    		b=findViewById(R.id.AppButton01);
    		if ( lst.length == 0 ){
    			b.setClickable(false);
    			b.setEnabled(false);
    		} else {
    			b.setClickable(true);
    			b.setEnabled(true);
    		}
    	}
    };
    
    /**
     * Set from the "WebView" extra; when true, Show returns the URLs as this activity's result
     * instead of starting the viewer.
     */
    Boolean webview = false;
    /**
     * Binds the single checked location to the widget being configured, starts its first update
     * and returns RESULT_OK with the widget id, as the widget host expects.
     */
    View.OnClickListener useButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            final int n = url_array.size();

            if (n != 0) {
                final long[] lst = list.getCheckItemIds() ;
                if ( lst.length > 0 && url_array.size() != 0 ) {
                    // More than one checked row is rejected with a toast, because a widget shows
                    // one location.
                    if ( lst.length != 1 ) {
                        Toast.makeText(YRConfigure.this,getString(R.string.pleaseSelect), Toast.LENGTH_SHORT ).show();
                        return;
                    } else {
                        int pos=(int)lst[0];
                        String url = url_array.get(pos);
                        // Unless DETAILED (default true) or NEWLOOK (default false) is set, the
                        // detailed meteogram is swapped for the plain one. Example:
                        // ".../avansert_meteogram.svg" with both off becomes ".../meteogram.svg".
                        if (url.endsWith("/avansert_meteogram.svg")
                                && !( YRWidgetStore.getKey(YRConfigure.this, "DETAILED", true))
                                && !( YRWidgetStore.getKey(YRConfigure.this, "NEWLOOK", false))) {
                        url = url.replace("avansert_meteogram.svg", "meteogram.svg");
                    }
                    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                        finish();
                    }
                        // Stores the URL under this widget id so later updates find it.
                        YRWidgetPrefs.setLocation(YRConfigure.this, mAppWidgetId, url);
                        final Context context = YRConfigure.this;
                        // It is the responsibility of the configuration activity to update the app widget
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        // Update the widget
                        new UpdateAppWidgetTask().execute(context, appWidgetManager, mAppWidgetId, url, true, false);
                        // The widget id extra lets the host match the result to the widget it is
                        // adding.
                        Intent resultValue = new Intent ( v.getContext(), YRWidgetWebView.class );
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        resultValue.putExtra("fromWidget", true);
                        resultValue.putExtra("web",true);
                        setResult(RESULT_OK, resultValue);
                    }
                }

                // Closing with nothing checked leaves the RESULT_CANCELED set in onCreate.
                finish();
            }
        }
    } ;
    
    /**
     * Packs each checked URL into numbered extras for YRWidgetWebView, plus a count.
     */
    private View.OnClickListener showButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            int counter=0;

            final long[] lst = list.getCheckItemIds() ;
            if ( lst.length > 0 && url_array.size() != 0 ) {
                Intent intent = new Intent ( v.getContext(), YRWidgetWebView.class );

                for (int i = 0; i < lst.length; i++) {
                    long id = lst[i];
                    pos=(int)id;
                    // Guards against a checked position that no longer exists after the list was
                    // rebuilt.
                    if (url_array.size() > pos) {
                        String url = url_array.get(pos);
                        if (url != null ) {
                            if (url.endsWith("/avansert_meteogram.svg") && !(YRWidgetStore.getKey(YRConfigure.this, "DETAILED", true))  && !(YRWidgetStore.getKey(YRConfigure.this, "NEWLOOK", false))) {
                                url = url.replace("avansert_meteogram.svg", "meteogram.svg");
                            }

                            // counter only advances for URLs actually added, so the keys stay
                            // contiguous. Example: checked positions 3 and 7 give "YRWidget_url0",
                            // "YRWidget_url1" and a count of 2.
                            intent.putExtra("YRWidget_url" + counter, url);
                            counter=counter+1;
                        }
                    }
                }
                intent.putExtra("YRWidget_url_count", counter);
                // In picker mode the intent goes back to the caller as the result instead of being
                // launched.
                if ( webview ){
                    if (debug) {
                        Log.d(LOG_TAG, "YrConfigure OnClickListner() webview line 476 ");
                    }
                    intent.putExtra("web",true);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    startActivity(intent);
                }
            }
        }
    };
    /**
     * Parallel lists backing the ListView; reloadAdapter replaces both, so indices must be kept
     * aligned.
     */
    private List<String> name_array;
    private List<String> url_array;
    
    LocationManager locationManager ;

    /**
     * Static, so nearby results outlive the activity instance; onCreate resets them and
     * WidgetAppDumpLocationTask replaces them.
     */
    private static List<String> loc_name_array;
    private static List<String> loc_url_array;

    public YRConfigure() {
	}

    /**
     * Reads the widget id and mode, installs listeners, starts a nearby-places lookup if allowed,
     * and builds the list once without waiting for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
       if ( !debug ){
           Log.v(LOG_TAG, "YRConfigure: onCreate");
       }
       webview = false ;
   		final Bundle extras = getIntent().getExtras();
   		if (extras != null) {  
   			// Falls back to the "AppWidgetId" extra, the same key this activity sends to
   			// YROptions.
   			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
   					AppWidgetManager.INVALID_APPWIDGET_ID);
   			if ( extras.getBoolean("WebView")) {
   				webview = true ;
   			}
   			if ( mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
   				mAppWidgetId = extras.getInt("AppWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
   			}
   		}

   		 // Set before any UI so that backing out reports cancel; the widget host then does not add
   		 // the widget.
   		 setResult(RESULT_CANCELED); 
       
       setContentView(R.layout.configure);
       
       // Both buttons start disabled; listViewOnClickListener enables them once rows are checked.
       Button b = findViewById(R.id.AppButton01);
       b.setOnClickListener(showButtonListener);
       b.setClickable(false);
       b.setEnabled(false);
       
       b = findViewById(R.id.SaveButton);
       b.setOnClickListener(useButtonListener) ;
       b.setClickable(false);
       b.setEnabled(false);

       list = findViewById(R.id.list );
       list.setTextFilterEnabled(true);
       // Multiple choice lets Show open several meteograms at once, while Save insists on one.
       list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
       list.setOnItemClickListener(listViewOnClickListener);
       registerForContextMenu(list);
       
       textView =  findViewById(R.id.autoCompleteTextView1);

       adapter = new ArrayAdapter<>(this,R.layout.search_item);

       textView.setAdapter(adapter);

       textView.setOnItemClickListener(new textViewClickListener());
        final Context context = this;

       textView.addTextChangedListener(new TextWatcher() {
    	   
    	    // Cuts the text at the first newline, since dropdown rows read "name\ndetails".
    	    // Example: "Oslo\nCity  (Norway)" becomes "Oslo". A newline at index 0 is left alone.
    	    public void afterTextChanged(Editable s) {
    	    	final String nl = "\n";
    	    	int idx = s.toString().indexOf(nl);
    	    	int len = s.toString().length();
    	    	if ( idx > 0 )
    	    		s.delete(idx, len);
    	    }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	    }
    	    // Each change of two or more characters starts a new lookup and cancels the previous
    	    // one. NEWLOOK picks the language form: a plain code such as "en", or a fragment such
    	    // as "&spr=eng" appended to the older URL.
    	    public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 1) {
                    // CANCEL here
                    if (running) {
                        if (myTask != null)
                            myTask.cancel(true);
                    }
                    if ( getNewLook(context)){
                        myTask = (cityTask) new cityTask().execute(new String[]{s.toString(), getLanguageNb(context)});
                     } else {
                        myTask = (cityTask) new cityTask().execute(new String[]{s.toString(), getLanguage(context)});
                    }
                }
    	    }
   	});
       
       // Fresh lists on each creation, so reloadAdapter starts without stale nearby entries.
       loc_name_array = new ArrayList<>();
       loc_url_array = new ArrayList<>();
        // LOCATION defaults to true, so lookups run unless the user turned them off.
        if ( YRWidgetStore.getKey(this, "LOCATION", true)){
            if ( isLocationEnabled(this)) {
                Location newLocation = YRConfigure.getCurrentLocation(this);
                if (newLocation != null) {
                    Toast.makeText(YRConfigure.this, "Loading Cities for " + YRWidgetPrefs.getPosition(this), Toast.LENGTH_LONG).show();
                    WidgetAppDumpLocationTask task = new WidgetAppDumpLocationTask();
                    task.execute(newLocation, YRWidgetStore.haveFav(this), loc_name_array, loc_url_array, getLanguage(this), getNewLook(this));
                } else {
                    Toast.makeText(YRConfigure.this, getString(R.string.noLocation), Toast.LENGTH_SHORT).show();
                }
            } else {
                if ( debug )
                    Log.v(LOG_TAG,"YRConfigure: onCreate Nolocation");

            }
        }
       // The list appears at once; nearby places are added when the task finishes and calls
       // reloadAdapter again.
       reloadAdapter();
      
	}
    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     * @param menu param
     * @return true on success
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Check if Location is enabled
     * @param context param
     * @return true on success
     */
    public boolean isLocationEnabled(Context context) {
        // Returns true only when LOCATION is on, a location permission is granted and the system
        // location mode is not off. When LOCATION is on but no permission is held, it asks for
        // permission and still returns false, so a later call sees the grant.
        int locationMode;

        if (YRWidgetStore.getKey(this, "LOCATION", true)) {
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                try {
                    // A missing LOCATION_MODE setting counts as disabled.
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch(Settings.SettingNotFoundException e) {
                    return false ;
                }
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
            if ( debug ){
                Log.v(LOG_TAG,"YRConfigure: onCreate ask for permissions");
            }

            AskPermissions.requestPermissionAsk(this);
        }

	    if (debug){
            Log.d(LOG_TAG,"isLocationEnabled ok="+false);
		}
        return false ;
    }
    
    /**
     * Find Lanaguage supported by YR
     * @param context param
     * @return language string
     */
    public static String getLanguage(Context context) {
		// The result is appended directly after the encoded query in the older suggestion URL;
		// LANGUAGE on gives "&spr=nob", off gives "&spr=eng".
		String URL_LANGUAGE=null;
        boolean lang = YRWidgetStore.getKey(context,"LANGUAGE", false);
		if ( lang ) {
			URL_LANGUAGE = "&spr=nob";
		} else {
			URL_LANGUAGE = "&spr=eng";
		}
		return URL_LANGUAGE ;
    }

    /**
     * Plain language code, used for the new suggestion API's parameter and the "lang" cookie.
     */
    private static String getLanguageNb(Context context) {
        String URL_LANGUAGE="";
        boolean lang = YRWidgetStore.getKey(context,"LANGUAGE", false);
        if ( lang ) {
            URL_LANGUAGE = "nb";
        } else {
            URL_LANGUAGE = "en";
        }
        return URL_LANGUAGE ;
    }
    private static String getLanguageNbUrl(Context context) {
        String URL_LANGUAGE="";
        boolean lang = YRWidgetStore.getKey(context,"LANGUAGE", false);
        if ( lang ) {
            URL_LANGUAGE = "/nb/innhold/";
        } else {
            URL_LANGUAGE = "/en/content/";
        }
        return URL_LANGUAGE;
    }

    private static void stackTrace ( int line ) {
        Throwable t = new Throwable();

        for ( int i=1 ; i < line ; i++ ) {
            StackTraceElement e = t.getStackTrace()[i];
            Log.d(LOG_TAG, "YRConfigure: " + e.toString());
        }
    }

    /**
     * NEWLOOK defaults to true here, so new-style URLs and endpoints are used unless the
     * preference is off.
     */
    private Boolean getNewLook(Context context) {
                return ( YRWidgetStore.getKey(this, "NEWLOOK", true));
    }

    /**
     * Starred rows, as marked in onContextItemSelected, get the first menu item disabled; all
     * other rows get the second disabled, so only one action is offered per row.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo minfo) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_menu, menu);
        
        final AdapterView.AdapterContextMenuInfo aminfo = (AdapterView.AdapterContextMenuInfo) minfo;
        int pos = aminfo.position;
    	
        menu.setHeaderTitle(name_array.get(pos));
        if ( name_array.get(pos).contains("*") ) {
            menu.getItem(0).setEnabled(false);
        } else {
            menu.getItem(1).setEnabled(false);
        }
    }
    /**
     * Deletes or stores a favourite by the row's name and URL, then rebuilds the list from the
     * store.
     */
    public boolean onContextItemSelected(MenuItem item) {
        
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = info.position;
    	
        if (item.getItemId() == R.id.delete) {
        	YRWidgetStore.delFav(this, name_array.get(pos),url_array.get(pos));
        } else if (item.getItemId() == R.id.add_fav) {
        	if ( YRWidgetStore.storeFav(this, name_array.get(pos),url_array.get(pos))){
                    name_array.set(pos,name_array.get(pos) + " *");
            }
        }
        reloadAdapter();
        return true;
    }
    
	/**
	 * Options opens YROptions with the widget id; WebView is true exactly when no widget is being
	 * configured.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.options) {
			Intent i = new Intent(this, YROptions.class);
			i.putExtra("AppWidgetId", mAppWidgetId);
			if (debug){
				Log.d(LOG_TAG,"Options="+mAppWidgetId);
			}
			if ( mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ){
				i.putExtra("WebView", true);
			} else {
				i.putExtra("WebView", false);
			}
			startActivity(i);
		} else 	if (item.getItemId() == R.id.about) {
			final AlertDialog ad = new AlertDialog.Builder(this).create();
			// The About dialog shows the package versionName after the about text.
			ad.setCancelable(false); // This blocks the 'BACK' button
			PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            //noinspection ConstantConditions
            String version = pInfo.versionName;
			ad.setMessage(getString(R.string.about_text) + " " +version);
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ad.dismiss();
				}
			});
			ad.show();
		}
		return true;
	}

    /**
     * Rebuilds the list in order: stored favourites, then the default cities (only when there are
     * no favourites and no nearby results), then the nearby results. NEWLOOK chooses between
     * new-style svg defaults and older png defaults tagged with OLD_TAG.
     */
    private void reloadAdapter() {

        if ( YRWidgetStore.haveFav(this)){
        	name_array  = YRWidgetStore.getFav(this, "FAV_STR_NAME");
        	url_array = YRWidgetStore.getFav(this, "FAV_STR_URL");
        } else {
            name_array = new ArrayList<>();
            url_array = new ArrayList<>();
        }
        if ( loc_name_array.isEmpty() && name_array.isEmpty()){
        	if ( YRWidgetStore.getKey(this, "NEWLOOK", true )){
        		name_array.add("Stockholm");
        		url_array.add("https://www.yr.no/en/content/2-2673730/meteogram.svg");
                                   
        		name_array.add("Oslo");
        		url_array.add("https://www.yr.no/en/content/1-72837/meteogram.svg");
        		
        		name_array.add("Köbenhavn");
        		url_array.add("https://www.yr.no/en/content/2-2618425/meteogram.svg");
        		
        		name_array.add("Berlin");
        		url_array.add("https://www.yr.no/en/content/2-2950159/meteogram.svg");
        		
        		name_array.add("Amsterdam");
        		url_array.add("https://www.yr.no/en/content/2-2759794/meteogram.svg");
        		
        		name_array.add("Praha");
        		url_array.add("https://www.yr.no/en/content/2-3067696/meteogram.svg");
        		
        		name_array.add("Tallin");
        		url_array.add("https://www.yr.no/en/content/2-588409/meteogram.svg");
        		
        		name_array.add("London");
        		url_array.add("https://www.yr.no/en/content/2-2643743/meteogram.svg");
        		
        		name_array.add("New York");
        		url_array.add("https://www.yr.no/en/content/2-5128581/meteogram.svg");        		
        	} else {
	        	// The Oslo entry also carries " (No)", the same suffix search results get when
	        	// LANGUAGE is on, since its URL uses the Norwegian path.
	        	name_array.add("Stockholm" + OLD_TAG);
	        	url_array.add("https://www.yr.no/place/Sweden/Stockholm/Stockholm/avansert_meteogram.png");
	        	
	        	name_array.add("Oslo" + OLD_TAG + " (No)");
	        	url_array.add("https://www.yr.no/sted/Norge/Oslo/Oslo/Oslo/avansert_meteogram.png");
	        	
	        	name_array.add("Köbenhavn" + OLD_TAG);
	        	url_array.add("https://www.yr.no/sted/Danmark/Hovedstaden/K%c3%b8benhavn/avansert_meteogram.png"); // K%c3%b8benhavn
	        	
	        	name_array.add("Berlin" + OLD_TAG);
	        	url_array.add("https://www.yr.no/place/Germany/Berlin/Berlin/avansert_meteogram.png");
	        	
	        	name_array.add("Amsterdam" + OLD_TAG);
	        	url_array.add("https://www.yr.no/place/Netherlands/North_Holland/Amsterdam/avansert_meteogram.png");
	        	
	        	name_array.add("Praha" + OLD_TAG);
	        	url_array.add("https://www.yr.no/sted/Tsjekkia/Praha/Prahaplace/Czech_Republic/Prague/Prague/avansert_meteogram.png");
	        	
	        	name_array.add("Tallin" + OLD_TAG);
	        	url_array.add("https://www.yr.no/place/Estonia/Harjumaa/Tallinn/avansert_meteogram.png");
	        	
	        	name_array.add("London" + OLD_TAG);
	        	url_array.add("https://www.yr.no/place/United_Kingdom/England/London/avansert_meteogram.png");
	        	
	        	name_array.add("New York" + OLD_TAG);
	        	url_array.add("https://www.yr.no/place/United_States/New_York/New_York/avansert_meteogram.png");
        	}
        }
        // Assumes loc_name_array and loc_url_array have equal length, as dumpLocation fills them
        // in pairs.
        for (int i=0; i < loc_name_array.size(); i++ ) {
            name_array.add(loc_name_array.get(i));
            url_array.add(loc_url_array.get(i));
        }
        // A new adapter wraps name_array itself, so row i always shows name_array.get(i).
        adapterFav = new ArrayAdapter<>(this,
                R.layout.list_item, name_array);
        // Assign adapter to ListView
        list.setAdapter(adapterFav);

    }
    /**
     * Background place search. params[0] is the typed text and params[1] the language in the form
     * that suits NEWLOOK; the result is the raw response body, or null if the request failed.
     */
    private class cityTask extends AsyncTask<String,Void,String>{
        @Override
        protected void onPreExecute() {
            running=true;
        }
        @Override
        protected String doInBackground(String... params) {
            String url = null;
            String charset = null;
            String city2;
            String YrNames = null;
            final String SEPARATOR = "\n";
            city2 = params[0];
            String lang = params[1];
            // Only the text before the first newline is searched.
            int idx = city2.indexOf(SEPARATOR);
            if (idx > 0) {
                city2 = city2.substring(0, idx);
            }
            if (debug) {
                Log.v(LOG_TAG, "YRConfigure:lang(" + lang + ") query=" + city2);
            }
            try {
                charset = StandardCharsets.UTF_8.name();
                String encoded_city; // Encode or spaces dont work
                // Encoding keeps spaces and non-ASCII letters valid in the query. Example: "new
                // york" with "en" gives "...suggest?language=en&q=new+york".
                encoded_city = URLEncoder.encode(city2, charset);
                if (YRWidgetStore.getKey(YRConfigure.this, "NEWLOOK", true)) {
                    url = "https://www.yr.no/api/v0/locations/suggest?language=" + lang + "&q=" + encoded_city ;
                    YrNames = getYrNames(url, lang, charset);
              } else {
                    url = "https://www.yr.no/_/websvc/jsonforslagsboks.aspx?s=" + encoded_city +  lang;
                    YrNames = getYrNames(url, lang, charset);
              }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return YrNames;
        }
        
    	/**
    	 * Installs a fresh CookieManager as the process-wide default holding a "lang" cookie for
    	 * the host, so URLConnection sends it with the request, then reads the whole body.
    	 */
    	private String getYrNames(String url, String lang, String charset) throws IOException {

		    // Setup Cookie jar.
            CookieManager cookieManager = new CookieManager();
            // setDefault affects every later URLConnection in the process; each search replaces
            // the previous manager.
            CookieHandler.setDefault(cookieManager);

            HttpCookie languageCookie = new HttpCookie("lang", lang);
            languageCookie.setDomain("www.yr.no");
            languageCookie.setPath("/");
            languageCookie.setVersion(0);

            // Store cookie in cookie jar.
            try {
                // A malformed URI only skips the cookie; the request still goes out.
                cookieManager.getCookieStore().add(new URI(url), languageCookie);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

			if ( debug){
        		Log.v(LOG_TAG,"YRConfigure:url=" + url);
			}
			URL jsonUrl = new URL(url);
			URLConnection conn = jsonUrl.openConnection();

            conn.setRequestProperty("Accept-Charset", charset);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);

            conn.getInputStream();
            
    		BufferedReader reader = new BufferedReader(
				new InputStreamReader(conn.getInputStream()));
			StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators, which is harmless for JSON.
            while((line = reader.readLine()) != null) {
                result.append(line);
            }

    		return result.toString();

		}

        protected void onProgressUpdate(Integer... progress) {
        	}
    	
        /**
         * Replaces the dropdown adapter and clears city/urls, then refills all three in one loop
         * so row i, city i and url i stay aligned.
         */
        @Override
        protected void onPostExecute(String result) {
            running=false;
            if (isCancelled())
                return;
            JSONArray ja = null;
            adapter = new ArrayAdapter<>(adapter.getContext(),R.layout.search_item);
            textView.setAdapter(adapter);
            city.clear();
            urls.clear();
            if ( result != null ) {
                try {
                    if (YRWidgetStore.getKey(YRConfigure.this, "NEWLOOK", true)) {
                        JSONObject jsonObject = new JSONObject(result);
                        // New format: places sit under "_embedded" in "location"; each row reads
                        // "name\ncategory  (country)".
                        JSONArray jsonArray = jsonObject.getJSONObject("_embedded").getJSONArray("location");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject location = new JSONObject(jsonArray.getString(i));
                            JSONObject category = new JSONObject(location.getString("category"));
                            JSONObject country = new JSONObject(location.getString("country"));
                            adapter.add(location.getString("name") + "\n" + category.getString("name") + "  (" + country.getString("name") + ")");
                            if (YRWidgetStore.getKey(YRConfigure.this, "LANGUAGE", false)) {
                                city.add(location.getString("name") + " (No)");
                            } else {
                                city.add(location.getString("name"));
                            }
                            urls.add("https://www.yr.no" + getLanguageNbUrl(YRConfigure.this) + location.getString("id") + "/meteogram.svg" );
                        }
                    } else {
                        JSONArray jsonArray = new JSONArray(result);
                        // Old format: element 1 holds the places, each an array of name, path and
                        // label.
                        if (jsonArray.length() > 1) {
                                ja = new JSONArray(jsonArray.getString(1));
                            for (int i = 0; i < ja.length(); i++) {
                                JSONArray citylist = new JSONArray(ja.getString(i));
                                adapter.add(citylist.getString(0) + "\n" + citylist.getString(2));
                                city.add(citylist.getString(0) + OLD_TAG);
                                urls.add("https://www.yr.no" + citylist.getString(1) + "avansert_meteogram.svg");
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error keeps whatever rows were added before it.
                    e.printStackTrace();
                }
            }
        }

    }
    
    /**
     * Picking a suggestion stops the search, clears the field and stores the place as a favourite,
     * reloading the list only if the store accepted it.
     */
    public class textViewClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            pos = position ;
            // myTask is set, since suggestions only exist after a cityTask finished.
            myTask.cancel(true);
            textView.dismissDropDown();
            textView.setText("");

            if ( urls.size() != 0 ) {
            	if ( urls.size() > pos ) {
                    if ( YRWidgetStore.storeFav(YRConfigure.this, city.get(pos), urls.get(pos))){
                        reloadAdapter();
                    }
            	}
    		}
       }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

    /**
     * Skipped while a task runs. Otherwise it looks up nearby places from the last known fix and,
     * when AUTO_LOCATION is on (default true), subscribes to updates that onPause removes.
     */
    protected void onResume() {
		super.onResume();
        if (running) {
            return;
        }
        if (isLocationEnabled(this)) {
            Location newLocation = YRConfigure.getCurrentLocation(this);
            if (newLocation != null) {
                if (debug) {
                    Log.d(LOG_TAG, "YRConfigure: onResume() calling WidgetAppDumpLocationTask");
                }
                WidgetAppDumpLocationTask task = new WidgetAppDumpLocationTask();
                task.execute(newLocation, YRWidgetStore.haveFav(this), loc_name_array, loc_url_array, getLanguage(this), getNewLook(this));
            }
        }
        if (YRWidgetStore.getKey(this, "AUTO_LOCATION", true)) {
            String bestProvider;
            Criteria criteria = new Criteria();
            if ( locationManager == null ) {
                throw new AssertionError("mgr is null");
            }
            bestProvider = locationManager.getBestProvider(criteria, true);
            if (debug) {
                Log.d(LOG_TAG, "YRConfigure: onResume best=" + bestProvider);
            }
            if ( YRConfigure.this.isLocationEnabled(this) && bestProvider != null) {
                if (debug) {
                    Log.d(LOG_TAG, "YRConfigure onResume requestLocationUpdates");
                }
                // Updates arrive at most every 60000 ms and only after 500 m of movement.
                locationManager.requestLocationUpdates(bestProvider, 60000, 500, this);

            }
        }
	}

	/**
	 * Chooses the most accurate last known fix across enabled providers, stores it as coordinates
	 * and text, and logs it. With no fix it builds a Location from the stored coordinates instead.
	 */
	public static Location getCurrentLocation(Context context)   {
		if (debug) {
			Log.d(LOG_TAG, "YRConfigure: getCurrentLocation");
		}

		Double lon;
		Double lat;
		String position = null;
        LocationManager mgr = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = mgr.getProviders(true);
		Location where = null;
		Location location = null;
        for (String provider : providers) {
            if (debug) {
                Log.d(LOG_TAG, "YRConfigure: getCurrentLocation provider=" + provider);
            }
            where = mgr.getLastKnownLocation(provider);
            if (where == null) {
                continue;
            }
            if (debug) {
                Log.d(LOG_TAG, "YRConfigure: getCurrentLocation where=" + where);
            }
            // The first fix is taken, then replaced only by a smaller accuracy radius. Example: 30
            // m then 12 m keeps the 12 m fix.
            if (location == null || where.getAccuracy() < location.getAccuracy()) {
                if (debug) {
                    Log.d(LOG_TAG, "YRConfigure: getCurrentLocation location=" + where);
                }
                location = where;
            }
        }

        where = location;
		if ( where != null ){
			lat=where.getLatitude();
			lon=where.getLongitude();
			// Longitude 0 counts as W and latitude 0 as S. Example: 59.33, 18.07 gives " N 59.33 E
			// 18.07 ". String.format uses the default locale, so the decimal mark may be a comma.
			String lonText = "W " ;
			if ( lon > 0 ){
				lonText = "E ";
			}

			String latText = " N " ;
			if ( lat <= 0 ){
				latText = " S ";
			}
			position = latText + String.format("%.2f ", Math.abs(lat)) + lonText + String.format("%.2f ", Math.abs(lon));

	        // Only a fresh fix is saved; the fallback branch reads these same values.
	        YRWidgetPrefs.storePosition(context, lat, lon);
			YRWidgetPrefs.storePosition(context, position);

			if (debug) {
                Log.d(LOG_TAG, "From New=" + position);
            }
			if (debug) {
				WidgetProvider.showNotification(context, "YRConfigure: getCurrentLocation() ",  position + "From New");
			}
            } else {
			lat=YRWidgetPrefs.getPositionLat(context);
			lon=YRWidgetPrefs.getPositionLon(context);
				where = new Location("");
	            where.setLatitude(lat);
	            where.setLongitude(lon);
	            String lonText = "W " ;
				if ( lon > 0 ){
					lonText = "E ";
				}

				String latText = " N " ;
				if ( lat <= 0 ){
					latText = " S ";
				}
				position = latText + String.format("%.2f ", Math.abs(lat)) + lonText + String.format("%.2f ",Math.abs(lon));

            if (debug) {
                Log.d(LOG_TAG, "From New=" + position);
            }
            if (debug) {
                WidgetProvider.showNotification(context, "YRConfigure: getCurrentLocation() ", position + "From Old");
            }

            }

		return where;
	}

	/**
	 * Stops the updates that onResume subscribed to, so no callbacks arrive while paused.
	 */
	protected void onPause() {
		super.onPause();
   		locationManager.removeUpdates(this);
	}

	/**
	 * Finds nearby places through WidgetLocation.dumpLocation. Parameters must come in this order:
	 * Location, favourites flag, name list, URL list, language fragment, new-look flag.
	 */
	class WidgetAppDumpLocationTask extends AsyncTask<Object,Void,Boolean> {
        private List<String> error_array;

        @Override
        protected void onPreExecute() {
            running = true;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            final Location newLocationTmp = (Location) params[0];
            final boolean isFav = (Boolean)params[1];
            final List<String> name = (List<String>)params[2];
            final List<String> url = (List<String>)params[3];
            final String lang=(String) params[4];
            final Boolean newlook = (Boolean) params[5];

            error_array = new ArrayList<>();
            boolean result;

            try {
                result = WidgetLocation.dumpLocation (newLocationTmp, isFav, name, url, error_array,lang,newlook);
                    if (result) {
                        // Set on the worker thread; reloadAdapter reads them on the UI thread in
                        // onPostExecute.
                        loc_name_array = name;
                        loc_url_array = url;
                        return true;
                    }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // A null result throws when unboxed in onPostExecute and lands in its empty
                // handler, so neither a reload nor a toast follows.
                return null;
            }
            return false;
        }

        protected void onProgressUpdate(Integer... progress) {
            Toast.makeText(YRConfigure.this, "Loading ...", Toast.LENGTH_LONG).show();

        }

        /**
         * true reloads the list; false shows any collected error messages.
         */
        protected void onPostExecute(Boolean result) {
            running = false;
            try {
                if (result) {
                    reloadAdapter();
                } else if (!error_array.isEmpty()) {
                    Toast.makeText(YRConfigure.this, error_array.toString(), Toast.LENGTH_SHORT).show();

                }
                // Called for its side effect: when LOCATION is on and permission is missing, it
                // asks again.
                YRConfigure.this.isLocationEnabled(YRConfigure.this);
            } catch ( NullPointerException e){

            }
        }
    }

	/**
	 * A new fix starts a lookup unless a task is running, so updates arriving mid-lookup are
	 * dropped.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if ( debug ){
			Log.d(LOG_TAG,"YRConfigure: onLocationChanged  ");
		}
		if ( !running ) {
			WidgetAppDumpLocationTask task = new WidgetAppDumpLocationTask();
			task.execute(location,YRWidgetStore.haveFav(this), loc_name_array, loc_url_array,getLanguage(this), getNewLook(this));
		}
	}

	/**
	 * Provider state changes need no action here; only new fixes trigger work.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
