/*
 * Fetches a weather meteogram as SVG over HTTP, renders it to a bitmap sized for the home-screen
 * widget, caches it as a PNG in app-private storage and pushes it into the widget through
 * RemoteViews. updateAppWidget is the entry point: it calls getUrlBitmap, then loadUri to save and
 * display the image. If either throws, it falls back to loadOldFile, which shows the last cached
 * PNG and decides whether to offer the reload button. Per-widget state (location URL, last update
 * time) lives in YRWidgetPrefs, and global flags such as SEARCH_BUTTON, WIDTH and TIMER live in
 * YRWidgetStore.
 */
package se.vallara.WeatherWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class WidgetUpdate {
    private static final String LOG_TAG = "YR Widget";
    /**
     * Prefixes of the two cache files kept per widget, each followed by the widget id and ".png",
     * for example "yr_bitmap-0-42.png"; loadUri alternates between them and loadOldFile reads them
     * back.
     */
    private static final String NAME0 = "yr_bitmap-0-";
    private static final String NAME1 = "yr_bitmap-1-";
    /**
     * When true, extra notifications and log lines are emitted throughout, and isInternetConnected
     * no longer shows its "No Internet" notification.
     */
    private static boolean debug = false;

    private static boolean isInternetConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as connected when there is an active network that has any capabilities at all;
        // unlike isNetworkAvailable, it does not require the INTERNET or VALIDATED capability.
        Boolean connected = conMgr != null && conMgr.getActiveNetwork() != null && conMgr.getNetworkCapabilities(conMgr.getActiveNetwork()) != null;

        if (!connected && !debug) {
            WidgetProvider.showNotification(context, "isInternetConnected", "No Internet");
        }
        return connected;
    }

    private static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network nw = connectivityManager.getActiveNetwork();
        if (nw == null) {
            return false;
        }
        NetworkCapabilities actNw =
                connectivityManager.getNetworkCapabilities(nw);

        if (debug) {
            WidgetProvider.showNotification(context, "isNetworkAvailable()", (actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? "Inet Yes" : "Inet No") +
                    (actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? " Net Val Yes" : "Net Val No"));
        }
        // True only when the active network both offers internet and has been validated by the
        // system, so a network without working internet access returns false.
        return actNw != null && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private static void searchButton(Context context, RemoteViews views) {
        // The stored SEARCH_BUTTON flag, defaulting to false, hides the search button when set;
        // INVISIBLE keeps its space in the layout so the image does not shift.
        if (YRWidgetStore.getKey(context, "SEARCH_BUTTON", false)) {
            views.setViewVisibility(R.id.widgetButton, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.widgetButton, View.VISIBLE);
        }
    }

    private static void reloadButton(Context context, RemoteViews views, Boolean showIt) {
        if (debug) {
            WidgetProvider.showNotification(context, "WidgetUpdate", "show reload button");
        }

        if (showIt) {
            views.setViewVisibility(R.id.reloadButton, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.reloadButton, View.INVISIBLE);
        }
    }

    private static void loadOldFile(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String message) {
        // NAME0 is tried before NAME1, and whichever exists first is shown.
        File file = context.getFileStreamPath(NAME0 + appWidgetId + ".png");
        Boolean showFile = file.exists();

        if (!showFile) {
            file = context.getFileStreamPath(NAME1 + appWidgetId + ".png");
            showFile = file.exists();
        }

        if (showFile) {
            if (debug) {
                Log.d(LOG_TAG, "WidgetUpdate: loadOldUR (showOld)");
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            WidgetProvider.startIntent(context, views, appWidgetId, R.id.widget_layout);
            views.setImageViewBitmap(R.id.imageView, BitmapFactory.decodeFile(file.toString()));

            // The reload button stays hidden until the configured timer interval has passed since
            // the last successful download. The TIMER index picks an entry of int_timer_menu,
            // multiplied by 1000 to get milliseconds; for an entry of 1800 and a last update at
            // time T, the button appears once the clock passes T + 1,800,000.
            if ((YRWidgetPrefs.getUpdateTime(context, appWidgetId) + (context.getResources().getIntArray(R.array.int_timer_menu)[YRWidgetStore.getInt(context, "TIMER")]*1000)) > System.currentTimeMillis()) {
                reloadButton(context, views, false);
            } else {
                reloadButton(context, views, true);
            }

            searchButton(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // With no cached image there is nothing to display, so only the error message from the
            // failed download is reported.
            WidgetProvider.showNotification(context, "Error loading: ", message);
        }
    }

    /**
     * Returns null on success, or a message describing why the widget could not be updated; a null
     * URL means the widget has no location yet and shows the start layout instead of an image.
     */
    static String updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String urlstring, boolean first) {
        try {
            if (urlstring == null) {
                String showText = "YR Widget\nNot Configured";
                showError(context, appWidgetManager, appWidgetId, showText);
                return "YR Widget not configured";
            }

            Bitmap bitmap = getUrlBitmap(context, appWidgetManager, urlstring, appWidgetId);
            if (debug) {
                WidgetProvider.showNotification(context, "Load URL:", urlstring);
            }
            loadUri(context, appWidgetManager, bitmap, appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            WidgetProvider.startIntent(context, views, appWidgetId, R.id.widget_layout);
        } catch (Exception ex){
            if (debug) {
                WidgetProvider.showNotification(context, "Load Old ", ex.getMessage());
            }
            loadOldFile(context, appWidgetManager, appWidgetId, ex.getMessage());

            WidgetProvider.setTimer(context);
            return ex.getMessage();
        }

        return null;
    }

    private static void showError(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String message) {
        // Uses the start layout rather than the widget layout, so the message text replaces the
        // image.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.start);
        WidgetProvider.startIntent(context, views, appWidgetId, R.id.widget_start);
        views.setTextViewText(R.id.textViewStart, message);
        WidgetProvider.showNotification(context, "Could not load", message);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    private static void loadUri(Context context, AppWidgetManager appWidgetManager, Bitmap bitmap, int appWidgetId) throws Exception {
        FileOutputStream fOut;
        String fileName;
        try {
            fileName = NAME0 + appWidgetId + ".png";
            // deleteFile returns true only if NAME0 existed; in that case the new image goes to
            // NAME1, otherwise to NAME0. openFileOutput in MODE_PRIVATE truncates an existing
            // file, so a leftover NAME1 is overwritten.
            if (context.deleteFile(fileName)) {
                fileName = NAME1 + appWidgetId + ".png";
            }
            fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            // PNG is lossless, so Android ignores the quality argument of 10. On failure the
            // partial file is removed so loadOldFile will not pick it up.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 10, fOut)) {
                String failedCompress = "Failed to load image";
                Toast.makeText(context, failedCompress, Toast.LENGTH_LONG).show();
                fOut.close();
                context.deleteFile(fileName);
                throw new Exception("Failed to compress bitmap");
            }
            fOut.close();

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            WidgetProvider.startIntent(context, views, appWidgetId, R.id.widget_layout);
            views.setImageViewBitmap(R.id.imageView, bitmap);
            // A fresh image hides the reload button directly, without going through reloadButton.
            views.setViewVisibility(R.id.reloadButton, View.INVISIBLE);
            searchButton(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed to load image " + e.toString());
            WidgetProvider.showNotification(context, "Failed to load image", e.toString());
            // Rethrown so that updateAppWidget falls back to the cached file.
            throw e;
        }
    }

    static public float convertPixelsToDp(Context context, float px){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Android's baseline density is 160 dpi; at 480 dpi the factor is 3, so 30 px gives 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    static public float convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Inverse of convertPixelsToDp: 10 dp at 480 dpi gives 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Downloads the SVG at urlstring, renders it to an ARGB_8888 bitmap and records the time of
     * success, or throws with the final URL when every attempt fails. During the attempts the URL
     * may be rewritten and saved as the widget's location.
     */
    private static Bitmap getUrlBitmap(Context context, AppWidgetManager appWidgetManager, String urlstring, int appWidgetId) throws Exception {
        Bitmap bitmap = null;
        String error_text = "";
        String actual_url = urlstring;
        SVG svgImage = null;

        // Makes up to three attempts; the loop stops at the first bitmap that renders, and
        // each pass gets longer connect and read timeouts (15, 30, then 45 seconds).
        for (int i = 1; i < 4; i++) {
            if (debug) {
                Log.d(LOG_TAG, " url=" + actual_url);
            }

            if (debug) {
                WidgetProvider.showNotification(context, "Update", actual_url.replace("https://www.yr.no", ""));
            }

            // On the third attempt, a URL in the old format is replaced by a fixed meteogram URL
            // and saved as the widget's location, the NEWLOOK flag is set and a timer of 2000 is
            // scheduled; this last attempt then uses the new URL.
            if (i > 2 && (actual_url.endsWith(".png") || actual_url.contains("/place/") || actual_url.contains("/sted/"))) {
                String message = "End of support for old look. Please change to newlook";
                WidgetProvider.showNotification(context, "Failed to load old Location from yr.no", message);
                actual_url = "https://www.yr.no/en/content/2-2673730/meteogram.svg";
                YRWidgetPrefs.setLocation(context, appWidgetId, actual_url);
                WidgetProvider.setTimer(context, 2000);
                YRWidgetStore.storeKey(context, "NEWLOOK", true);
            }

            URL url = new URL(actual_url);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            try {
                httpcon.setRequestProperty("User-agent", "YR widget");
                // Attempt i waits i * 15000 ms for both connecting and reading.
                httpcon.setConnectTimeout(i * 15000);
                httpcon.setReadTimeout(i * 15000);
                httpcon.connect();
                if (debug) {
                    WidgetProvider.showNotification(context, "WidgetUpdate: getUrlBitmap()", "status:" + httpcon.getResponseCode() + " url=" + actual_url);
                }
                // For an error status, HttpURLConnection throws an IOException here, which the
                // catches below handle.
                InputStream input = httpcon.getInputStream();
                if (input != null) {
                    svgImage = SVG.getFromInputStream(input);
                    if (debug) {
                        WidgetProvider.showNotification(context, "WidgetUpdate: getUrlBitmap()", "Width=" + svgImage.getDocumentWidth() + " Heigth=" + svgImage.getDocumentHeight());
                    }
                    int imageHeight = (int) svgImage.getDocumentHeight();
                    int imageWidth = (int) svgImage.getDocumentWidth();
                    // WIDTH defaults to true; only when it is false is the width fitted to the
                    // widget's shape.
                    if (!YRWidgetStore.getKey(context, "WIDTH", true)) {
                        Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                        int minWidth = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                        int minHeight = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                        int maxWidth = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                        int maxHeight = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                        float ratioWidget = (float)minWidth / maxHeight;
                        float ratioImage = (float)imageWidth / imageHeight;
                        // Algebraically this is imageHeight * ratioWidget, the width that gives
                        // the image the widget's aspect. Example: an 800x300 image with minWidth
                        // 250 and maxHeight 200 gives ratioWidget 1.25, ratioImage about 2.67 and
                        // width 300 * 1.25 = 375.
                        float width = imageWidth/ratioImage * ratioWidget;

                        // The width is only ever narrowed, never widened; in the example 375 <
                        // 800, so imageWidth becomes 375.
                        if ((int)width < imageWidth) {
                            imageWidth = (int)width;
                        }

                        if(debug) {
                            WidgetProvider.showNotification(context,
                                    "Change Width=" + imageWidth,
                                    "RatioViewPort=" + String.format("%.2f", ratioWidget) +
                                            " ratioImage=" + String.format("%.2f", ratioImage));
                        }
                    }

                    // Applies the chosen width to the SVG document so it renders at the same width
                    // as the bitmap created next.
                    svgImage.setDocumentWidth(imageWidth);
                    bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas bmcanvas = new Canvas();
                    bmcanvas.setBitmap(bitmap);
                    svgImage.renderToCanvas(bmcanvas);
                    input.close();

                    // The first successful render ends the loop and the remaining attempts are
                    // skipped.
                    break;
                } else {
                    throw new AssertionError("inputstream empty");
                }
            } catch (SVGParseException exception) {
                error_text += exception.getMessage();

                // A ".png" URL that did not parse as SVG is switched to ".svg" and saved, so the
                // next attempt requests the SVG.
                if (actual_url.endsWith(".png")) {
                    WidgetProvider.showNotification(context, "Bad URL ", actual_url);
                    actual_url = actual_url.replace(".png", ".svg");
                    YRWidgetPrefs.setLocation(context, appWidgetId, actual_url);
                }
            } catch (UnknownHostException e) {
                error_text += "No Network " + i + "/3 ";
                // Pauses two seconds before the next attempt, giving the network time to come up.
                SystemClock.sleep(2000);
            } catch (SocketTimeoutException e) {
                error_text += " url timeout";
            } catch (IOException e) {
                error_text += e.getMessage();
            } catch (IllegalArgumentException ex) {
                // stop retrying on an invalid image or size
                break;
            } finally {
                // Runs on every path, including the break, so each attempt's connection is
                // released.
                httpcon.disconnect();
            }
        }
        if (bitmap == null) {
            WidgetProvider.showNotification(context, "Failed to load", error_text);
            throw new Exception("Failed to load\n" + actual_url);
        } else {
            // loadOldFile compares this timestamp against the timer interval.
            YRWidgetPrefs.storeUpdateTime(context, appWidgetId, System.currentTimeMillis());
        }

        return bitmap;
    }
    /* input stream whose skip() keeps going when the wrapped stream skips nothing */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /* when no bytes are skipped, read one byte instead, stopping at EOF */
        @Override public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;

            while (totalBytesSkipped < n) {
                // The wrapped stream's skip may return 0 before EOF; then read() consumes one byte
                // from it so progress is still made, and EOF is detected by a -1 result.
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();

                    if (b < 0)
                        break;  // we reached EOF
                    else
                        bytesSkipped = 1; // we read one byte
                }
                totalBytesSkipped += bytesSkipped;
            }
            // Equals n unless EOF was reached first.
            return totalBytesSkipped;
        }
    }
}
