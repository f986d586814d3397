/*
 * Exercises the widget provider through its broadcasts, alarms and widget buttons. Enabling arms a
 * periodic refresh, and the alarm redraws widgets that have a place. Without network the provider
 * retries quickly, then shows a reload button. Disabling, deleting and resizing cancel, forget or
 * redraw. Other tests cover the viewer and reload screens started from the widget, automatic
 * relocation, failed and hung loads, moves between old and new URLs, and debug notifications. A
 * shadow makes partial widget updates reach the host's views, and setUp zeroes the provider's
 * static waitTimer so that no earlier test's value carries over.
 */
package se.vallara.WeatherWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest extends JobTest {
  AlarmManager alarms;

  /** The host applies a partial update over the views that the widget shows. */
  @Implements(AppWidgetManager.class)
  public static class PartialUpdates extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
      // getViewFor is the view the host shows for the id, so partial changes land on what later
      // assertions read.
      views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
  }

  @Before
  public void setUp() {
    alarms = app.getSystemService(AlarmManager.class);
    // waitTimer is static, so without this reset one test's value would carry into the next.
    ReflectionHelpers.setStaticField(WidgetProvider.class, "waitTimer", 0);
  }

  /** A broadcast as the host sends it to the manifest's receiver. */
  void broadcast(String action) {
    // A new provider instance handles each broadcast; the explicit component matches what the host
    // sends, and idle() lets the posted work finish.
    new WidgetProvider().onReceive(app, new Intent(action).setClass(app, WidgetProvider.class));
    idle();
  }

  long nextAlarmIn() {
    // Milliseconds until the next scheduled alarm; this throws when no alarm is scheduled, so it
    // is only called where one is expected.
    return shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
  }

  @Test
  public void alarmRedrawsEveryLocatedWidgetAndArmsTheNext() {
    int[] ids = shadowOf(widgets).createWidgets(WidgetProvider.class, R.layout.widget, 2);
    YRWidgetPrefs.setLocation(app, ids[1], STOCKHOLM);
    broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
    // Enabling arms the first refresh about 1800 s ahead, within 2 s.
    assertEquals(1800, nextAlarmIn() / 1000, 2);

    ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    // Firing sends the alarm's intent; only ids[1] has a place, so only it is redrawn and gets an
    // update time.
    shadowOf(alarms).fireAlarm(alarm);
    idle();
    assertEquals(800, widgetImage(ids[1]).getWidth());
    assertTrue(YRWidgetPrefs.getUpdateTime(app, ids[1]) > 0);
    assertEquals(0, YRWidgetPrefs.getUpdateTime(app, ids[0]));
    // The refresh arms the following alarm, again 1800 s ahead.
    assertEquals(1800, nextAlarmIn() / 1000, 2);
  }

  @Test
  public void withoutNetworkItRetriesThenShowsReloadOnEveryStaleWidget() {
    // Each full update then inflates fresh views, so a reload button reflects the latest update
    // and not an earlier one.
    shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
    int drawn = placed(STOCKHOLM);
    // An update time 3601 s old makes this widget's image stale; the two widgets made next have
    // none.
    YRWidgetPrefs.storeUpdateTime(app, drawn, System.currentTimeMillis() - 3601 * 1000);
    int[] ids = shadowOf(widgets).createWidgets(WidgetProvider.class, R.layout.widget, 2);
    // With no network at all, every refresh fails at once.
    shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
    // The first four refreshes each arm a quick retry, 2500, 2500, 5000 and 5000 ms (within 100
    // ms), and keep reload hidden.
    for (long expected : new long[] {2500, 2500, 5000, 5000}) {
      broadcast("YRWidgetProvider");
      assertEquals(expected, nextAlarmIn(), 100);
      assertEquals(View.INVISIBLE, reloadButton(ids[0]));
    }
    broadcast("YRWidgetProvider");
    // The fifth gives up: the next alarm is 900000 ms away, and reload shows on all three widgets
    // while the drawn one keeps its 800-wide image.
    assertEquals(900000, nextAlarmIn(), 100);
    assertEquals(View.VISIBLE, reloadButton(ids[0]));
    assertEquals(View.VISIBLE, reloadButton(ids[1]));
    assertEquals(View.VISIBLE, reloadButton(drawn));
    assertEquals(800, widgetImage(drawn).getWidth());
    shadowOf(widgets).getViewFor(drawn).findViewById(R.id.reloadButton).performClick();
    assertEquals(YRReload.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  int reloadButton(int id) {
    return shadowOf(widgets).getViewFor(id).findViewById(R.id.reloadButton).getVisibility();
  }

  /** A widget placed on a place, drawn once. */
  int placed(String url) {
    int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
    YRWidgetPrefs.setLocation(app, id, url);
    // Draws the widget once, so later tests start from an image and an update time.
    refresh(id);
    return id;
  }

  void refresh(int id) {
    // With JobTest's executor, execute runs the load on this thread; idle() then applies the
    // result to the host's views.
    new UpdateAppWidgetTask().execute(app, widgets, id, YRWidgetPrefs.getLocation(app, id), true, false);
    idle();
  }

  @Test
  public void disablingCancelsTheAlarmDeletingForgetsThePlaceResizingRedraws() {
    int id = placed(STOCKHOLM);
    broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
    broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
    // Disabling after enabling leaves no alarm scheduled.
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());

    YRWidgetStore.storeKey(app, "WIDTH", false);
    resize(id);
    // Resizing redraws at once, and with WIDTH false the image is 240 wide.
    assertEquals(240, widgetImage(id).getWidth());

    // No idle() is needed after this broadcast, as only stored preferences are checked.
    new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    // Deleting forgets both the widget's place and its update time.
    assertNull(YRWidgetPrefs.getLocation(app, id));
    assertEquals(0, YRWidgetPrefs.getUpdateTime(app, id));
  }

  @Test
  public void widgetButtonsOpenTheViewerTheConfigurationAndAReload() {
    int id = placed(STOCKHOLM);
    View widget = shadowOf(widgets).getViewFor(id);
    // Each target is checked in turn: the widget itself opens the viewer with its id, the widget
    // button opens the configuration, and the reload button opens YRReload.
    widget.performClick();
    Intent viewer = shadowOf(app).getNextStartedActivity();
    assertEquals(YRWidgetWebView.class.getName(), viewer.getComponent().getClassName());
    assertEquals(id, viewer.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    widget.findViewById(R.id.widgetButton).performClick();
    Intent configure = shadowOf(app).getNextStartedActivity();
    assertEquals(YRConfigure.class.getName(), configure.getComponent().getClassName());
    widget.findViewById(R.id.reloadButton).performClick();
    Intent reload = shadowOf(app).getNextStartedActivity();
    assertEquals(YRReload.class.getName(), reload.getComponent().getClassName());

    // The old bitmap is kept so the reload can be seen to replace it.
    Bitmap before = widgetImage(id);
    YRWidgetStore.storeKey(app, "SEARCH_BUTTON", true);
    // Building YRReload from the widget's intent reloads that widget; with SEARCH_BUTTON stored as
    // true, the redraw hides the widget button.
    Robolectric.buildActivity(YRReload.class, reload).setup();
    idle();
    assertNotSame(before, widgetImage(id));
    assertEquals(View.INVISIBLE, widget.findViewById(R.id.widgetButton).getVisibility());
  }

  @Test
  public void viewerFromTheWidgetShowsItsPlaceAndItsMenuSearchesOptionsAbout() {
    // With DETAILED false, the viewer turns .../Oslo/Oslo/Oslo/avansert_meteogram.svg into
    // .../Oslo/Oslo/Oslo/meteogram.svg and links the image to the folder .../Oslo/Oslo/Oslo.
    YRWidgetStore.storeKey(app, "DETAILED", false);
    int id = placed("https://www.yr.no/place/Norway/Oslo/Oslo/Oslo/avansert_meteogram.svg");
    shadowOf(widgets).getViewFor(id).performClick();
    YRWidgetWebView viewer = Robolectric.buildActivity(YRWidgetWebView.class, shadowOf(app).getNextStartedActivity()).setup().get();
    String page = shadowOf((WebView) viewer.findViewById(R.id.webview1)).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains("<A HREF=https://www.yr.no/place/Norway/Oslo/Oslo/Oslo><IMG SRC=https://www.yr.no/place/Norway/Oslo/Oslo/Oslo/meteogram.svg"));

    shadowOf(viewer).clickMenuItem(R.id.option_search);
    Intent search = shadowOf(viewer).getNextStartedActivityForResult().intent;
    // The search is started for a result under the extra key "AppWidgetId", which the
    // configuration activity is built from here.
    assertEquals(id, search.getIntExtra("AppWidgetId", 0));
    YRConfigure picker = Robolectric.buildActivity(YRConfigure.class, search).setup().get();
    check(picker.findViewById(R.id.list), 1);
    picker.findViewById(R.id.AppButton01).performClick();
    // The picker's result is handed back to the viewer, which restarts with the picked row's URL
    // as YRWidget_url0 and finishes itself.
    shadowOf(viewer).receiveResult(search, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    Intent reopened = shadowOf(viewer).getNextStartedActivity();
    assertEquals("https://www.yr.no/en/content/1-72837/meteogram.svg", reopened.getStringExtra("YRWidget_url0"));
    assertTrue(viewer.isFinishing());

    shadowOf(viewer).clickMenuItem(R.id.options);
    Intent options = shadowOf(viewer).getNextStartedActivity();
    assertEquals(YROptions.class.getName(), options.getComponent().getClassName());
    // The default given is true, so a false result means the viewer sent the extra as false.
    assertFalse(options.getBooleanExtra("WebView", true));
    shadowOf(viewer).clickMenuItem(R.id.about);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" 1.0.64"));
  }

  @Test
  public void autoLocationMovesTheOnlyLocatedWidgetToTheNearestPlace() {
    // With a fix at 59.31, 18.16 and AUTO_LOCATION on, the only widget with a place moves to the
    // URL of the nearest place.
    locatedAt(LocationManager.GPS_PROVIDER, 59.31, 18.16, 10);
    YRWidgetStore.storeKey(app, "AUTO_LOCATION", true);
    int id = placed(STOCKHOLM);
    broadcast("YRWidgetProvider");
    assertEquals("https://www.yr.no/en/content/2-2692969/meteogram.svg", YRWidgetPrefs.getLocation(app, id));

    placed(STOCKHOLM);
    // With two widgets that have a place, the refresh switches AUTO_LOCATION off instead.
    broadcast("YRWidgetProvider");
    assertFalse(YRWidgetStore.getKey(app, "AUTO_LOCATION", true));
  }

  /** A server that takes the first request and never answers it (it hangs up after 40 s), then refuses the rest. */
  static String silentServer() throws IOException {
    // Port 0 lets the system pick a free port.
    ServerSocket server = new ServerSocket(0);
    Thread thread = new Thread(() -> {
      try (Socket held = server.accept()) {
        // The listening socket closes after the first connection, so any later connect is refused.
        server.close();
        held.setSoTimeout(40000);
        // This read blocks until the client hangs up or the 40 s timeout fires; the exception on
        // timeout is ignored, as the thread only has to hold the connection.
        held.getInputStream().readAllBytes();
      } catch (IOException e) {
      }
    });
    // Daemon, so a thread still waiting does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
    return "http://localhost:" + server.getLocalPort() + "/en/content/2-2673730/meteogram.svg";
  }

  @Test
  public void failuresShowNotConfiguredTheLastImageOrMoveToTheNewLook() throws IOException {
    int unconfigured = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
    // A widget with no stored place shows the "Not Configured" text.
    refresh(unconfigured);
    TextView text = shadowOf(widgets).getViewFor(unconfigured).findViewById(R.id.textViewStart);
    assertEquals("YR Widget\nNot Configured", text.getText().toString());

    int id = placed(STOCKHOLM);
    // A place ID the service does not know makes the load fail.
    YRWidgetPrefs.setLocation(app, id, "https://www.yr.no/en/content/0-0/meteogram.svg");
    refresh(id);
    assertEquals("Failed to load\nhttps://www.yr.no/en/content/0-0/meteogram.svg", ShadowToast.getTextOfLatestToast());
    // After the failure a toast names the URL, the earlier 800-wide image stays, and reload stays
    // hidden because the last update is recent.
    assertEquals(800, widgetImage(id).getWidth());
    assertEquals(View.INVISIBLE, reloadButton(id));
    // Once the last update is 1801 s old, the same failure shows the reload button.
    YRWidgetPrefs.storeUpdateTime(app, id, System.currentTimeMillis() - 1801 * 1000);
    refresh(id);
    assertEquals(View.VISIBLE, reloadButton(id));
    String silent = silentServer();
    YRWidgetPrefs.setLocation(app, id, silent);
    long start = System.currentTimeMillis();
    refresh(id);
    // The load must give up well before the server hangs up after 40 s; the test allows under 30
    // s.
    assertTrue(System.currentTimeMillis() - start < 30000);
    assertEquals("Failed to load\n" + silent, ShadowToast.getTextOfLatestToast());

    YRWidgetStore.storeKey(app, "NEWLOOK", false);
    String berlin = "https://www.yr.no/place/Germany/Berlin/Berlin/avansert_meteogram";
    // With NEWLOOK off, an old .png place is stored back as its .svg URL, reload stays hidden and
    // NEWLOOK stays off.
    YRWidgetPrefs.setLocation(app, id, berlin + ".png");
    refresh(id);
    assertEquals(berlin + ".svg", YRWidgetPrefs.getLocation(app, id));
    assertEquals(View.INVISIBLE, reloadButton(id));
    assertFalse(YRWidgetStore.getKey(app, "NEWLOOK", false));

    YRWidgetPrefs.setLocation(app, id, "https://www.yr.no/sted/Norge/Oslo/Oslo/Oslo/avansert_meteogram.png");
    // The test expects this old Norwegian-path URL to be replaced by STOCKHOLM and NEWLOOK to turn
    // on.
    refresh(id);
    assertEquals(STOCKHOLM, YRWidgetPrefs.getLocation(app, id));
    assertTrue(YRWidgetStore.getKey(app, "NEWLOOK", false));
  }

  @Test
  public void debugOptionPostsNotificationsOnTheChannel() {
    // notificationInit is static and reset so the provider sets up its notification channel again.
    ReflectionHelpers.setStaticField(WidgetProvider.class, "notificationInit", false);
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
    // With DEBUG off, the broadcast posts no notification.
    assertEquals(0, shadowOf(notifications).size());
    YRWidgetStore.storeKey(app, "DEBUG", true);
    broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
    // With DEBUG on, the same broadcast posts one notification on YR_CHANNEL, and that channel now
    // exists.
    assertEquals(1, shadowOf(notifications).size());
    assertEquals("YR_CHANNEL", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    assertNotNull(notifications.getNotificationChannel("YR_CHANNEL"));
  }
}
