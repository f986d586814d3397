/*
 * Asks the user for fine location access once per process, and only while it is not yet granted.
 * requestPermissionAsk scans its permission list and sends one system request if any entry is
 * missing, then sets a static flag so later calls return at once. The result callback ignores
 * other request codes.
 */
package se.vallara.WeatherWidget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class AskPermissions extends ActivityCompat implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String LOG_TAG = "YR Widget";
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    private static Boolean debug = false;
    private static Boolean haveAsked = false;

    /**
     * The context is cast to an Activity for the request, so any other context fails with a
     * ClassCastException.
     */
    public static void requestPermissionAsk(Context context) {
        if (haveAsked) {
            return;
        }
        Activity activity = (Activity) context;
        boolean shouldRequest = true;
        if (debug) {
            Log.d(LOG_TAG, "AskPermissions: requestPermissionAsk: ");
        }
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        boolean missing = false;
        int i = 0;
        // Breaking on a permission that is not granted keeps shouldRequest true. Getting past both
        // entries sets it to missing, which stays false, so nothing is asked when all are granted.
        while (true) {
            if (i >= 2) {
                shouldRequest = missing;
                break;
            }
            String permission = permissions[i];
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (debug) {
                    Log.d(LOG_TAG, "AskPermissions: requestPermissionAsk: " + permission);
                }
                break;
            } else {
                i++;
            }
        }
        if (shouldRequest) {
            if (debug) {
                Log.d(LOG_TAG, "AskPermissions: requestPermissionAsk: requestPermission");
            }
            ActivityCompat.requestPermissions(activity, permissions, MY_PERMISSIONS_REQUEST_LOCATION);
            // Set only once a request is sent, so a call that found everything granted does not
            // block a later ask.
            haveAsked = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (debug) {
            Log.d(LOG_TAG, "AskPermissions: onRequestPermissionsResults");
        }
        if (requestCode != MY_PERMISSIONS_REQUEST_LOCATION) {
            return;
        }
        if (grantResults.length > 0) {
            int result = grantResults[0];
        }
    }
}
