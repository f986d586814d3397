/*
 * Base class of the Robolectric job tests. Before each test it makes AsyncTask background work run
 * at once on the thread that calls execute, and it keeps the application and its widget manager in
 * fields. The helpers drain the main looper, fake a location fix, report a widget size, click list
 * rows, read the widget's current bitmap and run code while HTTPS handshakes fail. Subclasses call
 * idle() after any action whose result reaches the views through the main looper.
 */
package se.vallara.WeatherWidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Common ground of the job tests: the app, its widget manager, and AsyncTasks run to their end on idle(). */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
  /**
   * Meteogram URL that tests store as a widget's place and compare stored places against.
   */
  static final String STOCKHOLM = "https://www.yr.no/en/content/2-2673730/meteogram.svg";
  Application app;
  AppWidgetManager widgets;

  @Before
  public void setUpHost() {
    // With Runnable::run, a task's background part finishes inside execute and only its posted
    // result waits for idle(); reset() in tearDown puts the executor back for the next test.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    app = RuntimeEnvironment.getApplication();
    widgets = AppWidgetManager.getInstance(app);
  }

  @After
  public void tearDownHost() {
    ShadowPausedAsyncTask.reset();
  }

  static void idle() {
    // Runs every message on the paused main looper that is due now; delayed messages stay queued,
    // which is why OptionsTest uses idleFor.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Location permission granted, location on, and the last known fix of the provider. */
  void locatedAt(String provider, double latitude, double longitude, float accuracy) {
    // Each call grants fine location and turns location on, so calling it for two providers leaves
    // a fix on both.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager manager = app.getSystemService(LocationManager.class);
    shadowOf(manager).setLocationEnabled(true);
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    shadowOf(manager).setLastKnownLocation(provider, location);
  }

  /** The host reports the widget 200 wide and at most 250 high. */
  void resize(int id) {
    Bundle size = new Bundle();
    // The options are in dp; the redraw they cause is posted, hence the idle().
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
    widgets.updateAppWidgetOptions(id, size);
    idle();
  }

  static void check(ListView list, int row) {
    // The row view is built fresh from the adapter because the list may not be laid out; the row
    // position also serves as the id.
    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
  }

  /** The bitmap that the widget's image view shows now. */
  Bitmap widgetImage(int id) {
    ImageView image = shadowOf(widgets).getViewFor(id).findViewById(R.id.imageView);
    // The cast throws unless the image view holds a BitmapDrawable, so this is only called after
    // the widget has been drawn.
    return ((BitmapDrawable) image.getDrawable()).getBitmap();
  }

  /** Runs a job with the weather service out of reach: no secure connection to it can be made. */
  static void withoutService(Runnable job) throws Exception {
    // The previous default factory is restored in finally even when the job's assertions fail,
    // otherwise later tests would inherit failing handshakes.
    SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
    SSLContext refusing = SSLContext.getInstance("TLS");
    // Rejecting every certificate makes each handshake fail for connections that use the default
    // factory.
    refusing.init(null, new TrustManager[] {new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        throw new CertificateException("out of reach");
      }

      public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        throw new CertificateException("out of reach");
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
    try {
      job.run();
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(before);
    }
  }
}
