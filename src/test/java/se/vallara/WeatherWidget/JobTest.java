package se.vallara.WeatherWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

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
  static final String STOCKHOLM = "https://www.yr.no/en/content/2-2673730/meteogram.svg";
  Application app;
  AppWidgetManager widgets;

  @Before
  public void setUpHost() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    app = RuntimeEnvironment.getApplication();
    widgets = AppWidgetManager.getInstance(app);
  }

  @After
  public void tearDownHost() {
    ShadowPausedAsyncTask.reset();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The bitmap that the widget's image view shows now. */
  Bitmap widgetImage(int id) {
    ImageView image = shadowOf(widgets).getViewFor(id).findViewById(R.id.imageView);
    return ((BitmapDrawable) image.getDrawable()).getBitmap();
  }

  /** Runs a job with the weather service out of reach: no secure connection to it can be made. */
  static void withoutService(Runnable job) throws Exception {
    SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
    SSLContext refusing = SSLContext.getInstance("TLS");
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
