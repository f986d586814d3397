/*
 * Drives the home screen widgets: refreshes them on an alarm, backs off and shows a reload button
 * while offline, wires their click targets and posts debug notifications. The alarm broadcasts a
 * private action that onReceive turns into onUpdate for every widget of this provider. onUpdate
 * starts one background update task per widget with a stored location, then schedules the next
 * alarm. That alarm's delay comes from the chosen timer menu entry or from the offline retry
 * steps, counted by the static waitTimer shared across calls in the process.
 */
package se.vallara.WeatherWidget;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class WidgetProvider extends AppWidgetProvider {
    private static final String CHANNEL_ID = "YR_CHANNEL";
    private static final String LOG_TAG = "YR Widget";
    private static int counter = 10000;
    private static String provider = "YRWidgetProvider";
    private static Boolean debug = false;
    private static Boolean notificationInit = false;
    /**
     * Number of consecutive onUpdate passes without a network, reset to zero when online or after
     * the fifth retry step.
     */
    private static int waitTimer = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Boolean key = YRWidgetStore.getKey(context, "AUTO_LOCATION", false);
        int count = 0;
        for (int appWidgetId : appWidgetIds) {
            if (YRWidgetPrefs.getLocation(context, appWidgetId) != null) {
                count++;
            }
        }
        // Auto location only applies when a single widget has a location
        Boolean autoLocation = count > 1 ? false : key;
        // With more than one located widget the stored flag is also cleared, so auto location
        // stays off until turned on again.
        if (count > 1) {
            YRWidgetStore.storeKey(context, "AUTO_LOCATION", false);
        }
        if (isInternetConnected(context)) {
            if (debug) {
                showNotification(context, "WidgetProvider: onUpdate() ", "Update try=" + waitTimer);
            }
            for (int appWidgetId : appWidgetIds) {
                if (YRWidgetPrefs.getLocation(context, appWidgetId) != null) {
                    // Widgets without a stored location are skipped.
                    new UpdateAppWidgetTask().execute(context, appWidgetManager, appWidgetId, YRWidgetPrefs.getLocation(context, appWidgetId), false, autoLocation);
                }
            }
            // A connected pass ends the offline retry sequence and returns to the normal interval.
            waitTimer = 0;
            setTimer(context);
        } else {
            waitTimer++;
            int tries = waitTimer;
            // Passes 1 and 2 wait 2.5 seconds, 3 and 4 wait 5 seconds, and from the fifth on
            // 900000 ms, which is 15 minutes. tries is never 0 here after the increment.
            if (tries == 0 || tries == 1 || tries == 2) {
                setTimer(context, 2500L);
            } else if (tries == 3 || tries == 4) {
                setTimer(context, 5000L);
            } else {
                setTimer(context, 900000L);
            }
            for (int appWidgetId : appWidgetIds) {
                // The menu entry is in seconds. An entry of 1800 gives 1800000 ms, so the button
                // appears once the last update is over an hour old.
                long interval = 1000 * context.getResources().getIntArray(R.array.int_timer_menu)[YRWidgetStore.getInt(context, "TIMER")];
                long updateTime = YRWidgetPrefs.getUpdateTime(context, appWidgetId);
                // The count taken before the loop decides, so every widget of the pass can be
                // given the reload button.
                if (tries > 4) {
                    // Resetting here restarts the short retries on the first offline pass after
                    // the 15 minute wait.
                    waitTimer = 0;
                    if (debug) {
                        showNotification(context, "WidgetProvider: onUpdate() ", "No Internet try=" + waitTimer);
                    }
                    // The reload button is shown only if the last update is more than two
                    // intervals old. A partial update keeps the image and click handlers shown.
                    if ((interval + interval) + updateTime < System.currentTimeMillis()) {
                        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                        reloadButton(context, remoteViews, true);
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
                    }
                }
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Binds three click targets on one widget: viewId opens the web view, widgetButton opens
     * configuration and reloadButton opens the reload screen. Each intent carries the widget id in
     * a data URI with its own scheme. PendingIntent matching compares data but not extras, and all
     * three use request code 0, so this keeps widgets and buttons from sharing or overwriting one
     * another's intent.
     */
    static void startIntent(Context context, RemoteViews remoteViews, int appWidgetId, int viewId) {
        Intent intent = new Intent(context, YRWidgetWebView.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse("YRWIDGET://widget/id/"), String.valueOf(appWidgetId)));
        intent.putExtra("fromWidget", true);
        // FLAG_UPDATE_CURRENT replaces the extras on an existing matching intent.
        remoteViews.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Intent intent2 = new Intent(context, YRConfigure.class);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent2.setData(Uri.withAppendedPath(Uri.parse("YRWIDGETB://widget/id/"), String.valueOf(appWidgetId)));
        remoteViews.setOnClickPendingIntent(R.id.widgetButton, PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
        Intent intent3 = new Intent(context, YRReload.class);
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent3.setData(Uri.withAppendedPath(Uri.parse("YRWIDGETR://widget/id/"), String.valueOf(appWidgetId)));
        remoteViews.setOnClickPendingIntent(R.id.reloadButton, PendingIntent.getActivity(context, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Both the update time and the rest of the per-widget state are cleared for each
            // removed id.
            YRWidgetPrefs.storeUpdateTime(context, appWidgetId, 0L);
            YRWidgetPrefs.deleteStateForId(context, appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Called when the last widget of this provider is removed, so the alarm chain stops.
        cancelAlarm(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Called when the first widget is added; starts the alarm chain that each onUpdate then
        // renews.
        setTimer(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        if (debug) {
            Log.d(LOG_TAG, "WidgetProvider: onAppWidgetOptionsChanged()");
        }
        Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        if (debug) {
            Log.d(LOG_TAG, "WidgetProvider: onAppWidgetOptionsChanged() minWidth=" + minWidth + " minHeight=" + minHeight + " ratio:" + ((minWidth * 10) / minHeight));
        }
        // A size change forces a redraw at the stored address, without auto location.
        new UpdateAppWidgetTask().execute(context, appWidgetManager, appWidgetId, YRWidgetPrefs.getLocation(context, appWidgetId), true, false);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarm broadcasts carry the provider action. They are handled here by refreshing every
        // widget of this provider and are not passed on to the superclass.
        if (provider.equalsIgnoreCase(intent.getAction())) {
            ComponentName componentName = new ComponentName(context, getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(componentName));
            return;
        }
        super.onReceive(context, intent);
    }

    /**
     * Schedules a single broadcast after delay ms, not a repeating one. The chain continues only
     * because each onUpdate sets the next alarm.
     */
    public static void setAlarm(Context context, long delay) {
        Intent intent = new Intent(provider);
        intent.setClass(context, WidgetProvider.class);
        // This must build the same intent as cancelAlarm so cancel finds it; setting a new alarm
        // replaces the pending one. RTC is wall-clock time that does not wake the device.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + delay, broadcast);
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(provider);
        intent.setClass(context, WidgetProvider.class);
        // FLAG_CANCEL_CURRENT also cancels the matching pending intent itself, besides removing
        // the alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(broadcast);
        // This posts only when the DEBUG store key is on.
        showNotification(context, "cancelAlarm ", provider);
    }

    public static void setTimer(Context context, long delay) {
        if (debug) {
            showNotification(context, "setAlarm Short", " " + timeString(delay));
        }
        setAlarm(context, delay);
    }

    public static void setTimer(Context context) {
        // The menu holds seconds, indexed by the stored TIMER choice, and is scaled to
        // milliseconds.
        long delay = context.getResources().getIntArray(R.array.int_timer_menu)[YRWidgetStore.getInt(context, "TIMER")] * 1000;
        if (debug) {
            showNotification(context, "setAlarm TIMER", " " + timeString(delay));
        }
        setAlarm(context, delay);
    }

    /**
     * Formats a duration as hours:minutes:seconds, dropping milliseconds. For example, 900000
     * gives 0:15:00 and 3725000 gives 1:02:05.
     */
    public static String timeString(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long rest = seconds % 3600;
        return String.format("%d:%02d:%02d", hours, rest / 60, rest % 60);
    }

    /**
     * Posts only when the stored DEBUG key is on. The channel is created once per process on first
     * use, and counter gives each notification a new id from 10000 upward so none replaces an
     * earlier one.
     */
    public static void showNotification(Context context, String title, String text) {
        if (YRWidgetStore.getKey(context, "DEBUG", false)) {
            if (!notificationInit) {
                createNotificationChannel(context);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text).setPriority(NotificationCompat.PRIORITY_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(counter++, builder.build());
        }
    }

    private static void createNotificationChannel(Context context) {
        notificationInit = true;
        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Counts as connected when an active network exists and reports capabilities; whether that
     * network reaches the internet is not checked.
     */
    private static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null || connectivityManager.getActiveNetwork() == null || connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()) == null) {
            if (debug) {
                showNotification(context, "isInternetConnected", "No Internet");
            }
            return false;
        }
        return true;
    }

    /**
     * Only changes the view state held in remoteViews; the caller must push it to the widget with
     * an update.
     */
    private static void reloadButton(Context context, RemoteViews remoteViews, Boolean show) {
        if (debug) {
            showNotification(context, "WidgetUpdate", "show reload button");
        }
        if (show) {
            // INVISIBLE, not GONE, so the hidden button still takes up space in the layout.
            remoteViews.setViewVisibility(R.id.reloadButton, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.reloadButton, View.INVISIBLE);
        }
    }
}
