/*
 * Shows one or more forecast images in a WebView, each wrapped in a link to a daily table page,
 * and offers a menu to change location, open options or see the version. When launched from a
 * widget, it reads that widget's stored location URL. Otherwise, it reads a count and indexed URLs
 * from the launching intent. The widget ID kept from onCreate is passed on by every menu action
 * except the about dialog. The configure screen is started for a result, which onActivityResult
 * may forward before closing this screen.
 */
package se.vallara.WeatherWidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

public class YRWidgetWebView extends Activity {

  
    // Log TAG
  	private static final String TAG = "YR Widget";


  	
	/**
	 * Stays INVALID_APPWIDGET_ID until onCreate reads it from the extras; the menu handlers send
	 * it on to other screens.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	Boolean location = false;
	Boolean fromWidget = false;
	Boolean debug = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.webview);
        if( debug )
        	Log.d( TAG, "YRWidgetWebView: onCreate");

    	WebView webview = findViewById(R.id.webview1);
    	webview.getSettings().setBuiltInZoomControls(true);

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		String url = null;
		int url_count = 1;
		
		// Stores the extra in the field and tests it in one step, so the loop below can check it
		// again.
		if( fromWidget = extras.getBoolean("fromWidget") ) {
			
			widgetID = i.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// If no location is stored for this widget, onCreate stops here without loading any
			// page.
			url = YRWidgetPrefs.getLocation(YRWidgetWebView.this, widgetID);
			if( url == null )
				return;
			
			// The DETAILED setting defaults to true; when it is off, the detailed meteogram is
			// replaced by the plain one.
			if( url.endsWith("/avansert_meteogram.svg") && ! YRWidgetStore.getKey(this, "DETAILED", true) ) {
				url = url.replace("avansert_meteogram.svg", "meteogram.svg");
			}
			
			YRConfigure.getCurrentLocation(this);

		} else {
			
			widgetID = i.getExtras().getInt("AppWidgetId");
			location = i.getExtras().getBoolean("Location");
			
		    // With this path, the loop reads URLs from the extras "YRWidget_url0", "YRWidget_url1"
		    // and so on, up to this count.
		    url_count = i.getExtras().getInt("YRWidget_url_count");
			url = i.getExtras().getString("YRWidget_url");
		}
				
		// Any count other than one, including zero, starts the page at 135 percent scale.
		if( url_count != 1 ) {
			webview.setInitialScale(135);
		}
	
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;\tcharset=utf-8\" >");
		sb.append("<body>");
		
		for( int j = 0; j < url_count; j++ ) {
			String temp_url = i.getExtras().getString("YRWidget_url" + j);
			
			// The widget path always has a count of one, so the single stored URL is used.
			if( fromWidget )
				temp_url = url;
			
			// Change the url to go look at a detailed forecast
			String replaced = temp_url.replace("/en/content/","/en/forecast/daily-table/");
			replaced = replaced.replace("/nb/innhold/","/nb/v\u00e6rvarsel/daglig-tabell/");

			// Drops the last path segment, so ".../daily-table/Place/meteogram.svg" links to
			// ".../daily-table/Place".
			String link_url = replaced.substring(0,
					replaced.lastIndexOf("/"));

			if( debug )
				Log.d( TAG, "YRWidgetWebView: onCreate()"
					+ " ref=" + link_url + " urls=" + temp_url);

			// Insert the link
			sb.append("<A HREF=" + link_url + ">");
			sb.append("<IMG SRC=" + temp_url + " ALT=" + temp_url + " />");
			sb.append("</A>");

			// Separates images with a paragraph break but adds none after the last one.
			if( j < url_count - 1 ) {
				sb.append("<P>");
			}
		}

		sb.append("</body></html>");

		webview.getSettings().setUserAgentString("YR Widget/");
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null );
    }
       
    
    
	
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_menu, menu);
        return true;
    }


    
    // When user selects option menu item
    public boolean onOptionsItemSelected(MenuItem item) {

    	if( debug )
    		Log.d(TAG, "YrWidgetWebView onOptionsItemSelected");
    	
        // The result of this request comes back in onActivityResult.
        if (item.getItemId() == R.id.option_search) {
        	
        	Intent local_intent = null;
    		local_intent = new Intent(YRWidgetWebView.this,
    					YRConfigure.class);

        	local_intent.putExtra("AppWidgetId", widgetID);
        	local_intent.putExtra("WebView", true);

            startActivityForResult(local_intent, 0);
        } else
        if (item.getItemId() == R.id.options) {

        	Intent local_intent = new Intent(YRWidgetWebView.this, YROptions.class);

        	if( debug )
        		Log.d(TAG, "Options=" + widgetID);
        	

        	local_intent.putExtra("AppWidgetId", widgetID);
        	// The flag is true only when no widget ID was received.
        	local_intent.putExtra("WebView", widgetID == AppWidgetManager.INVALID_APPWIDGET_ID);

            startActivity(local_intent);
      } else
        if (item.getItemId() == R.id.about) {
        	PackageInfo pi = null;
			try {
				pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        	String ver = pi.versionName;
        	
        	AlertDialog alertDialog;
        	
        	alertDialog = new AlertDialog.Builder(this).create();
        	 
        	// Turns off back-key and outside-touch cancelling, so only the OK button closes the
        	// dialog.
        	alertDialog.setCancelable(false);
        	
        	alertDialog.setMessage(getString(R.string.about_text) +
        			" " + ver);
        
        	alertDialog.setButton("OK",
    		new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}
    		});

        	alertDialog.show();	
        }
		// Returns true for every item, including ones not matched above.
		return true;
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    	// When the configure screen returns OK with "web" set, its returned intent is started as
    	// is, and this screen closes.
    	if (resultCode == RESULT_OK && data.getExtras().getBoolean("web")) {
    		startActivity(data);
    		finish();
        }
    }
}
