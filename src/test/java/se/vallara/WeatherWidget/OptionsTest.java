/*
 * Opens the options screen the way the configuration activity or the viewer does from its menu,
 * then checks what each control changes. The checkboxes, the radio button and the reload spinner
 * store their keys at once and redraw the widget or re-arm the alarm. Automatic location is
 * offered only with location on and a single widget that has a place. The viewer variant shows its
 * own set of boxes and no reload spinner.
 */
package se.vallara.WeatherWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest extends JobTest {

  /** YROptions as the menu of the screen opened by intent starts it. */
  YROptions options(Class<? extends android.app.Activity> screen, Intent intent) {
    // The opener is set up and its looper drained before its menu is clicked; YROptions is built
    // from the intent the opener started, so it gets the opener's extras.
    android.app.Activity opener = Robolectric.buildActivity(screen, intent).setup().get();
    idle();
    shadowOf(opener).clickMenuItem(R.id.options);
    YROptions options = Robolectric.buildActivity(YROptions.class, shadowOf(opener).getNextStartedActivity()).setup().get();
    idle();
    return options;
  }

  @Test
  public void widgetOptionsAreStoredAtOnceAndRedrawTheWidget() {
    int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
    // The host reports a size before the half-width redraw.
    resize(id);
    YRWidgetPrefs.setLocation(app, id, STOCKHOLM);
    YROptions options = options(YRConfigure.class, new Intent(app, YRConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    // No update time has been stored for the widget yet, hence "Never".
    assertEquals("Last update: Never", ((TextView) options.findViewById(R.id.lastUpdate)).getText().toString());

    ((CheckBox) options.findViewById(R.id.OptionDebug)).performClick();
    idle();
    assertTrue(YRWidgetStore.getKey(app, "DEBUG", false));
    // The debug line only appears once the box is checked; with one widget placed and located it
    // starts "widgets=1/1".
    assertTrue(((TextView) options.findViewById(R.id.debug)).getText().toString().startsWith("widgets=1/1"));
    // With WIDTH still at its default, the redraw keeps the full 800 width.
    assertEquals(800, widgetImage(id).getWidth());

    options.findViewById(R.id.radio_half).performClick();
    idle();
    assertFalse(YRWidgetStore.getKey(app, "WIDTH", true));
    // The half radio stores WIDTH as false, and the redraw shrinks the widget to 240.
    assertEquals(240, widgetImage(id).getWidth());

    ((Spinner) options.findViewById(R.id.OptionsReloadTimes)).setSelection(2);
    // idleFor also moves the clock one second, so work posted with a short delay after the
    // selection runs too.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(2, YRWidgetStore.getInt(app, "TIMER"));
    long next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
    // Selection 2 stores TIMER 2 and arms the next alarm about 7200 s ahead; the 2 s delta allows
    // for time passing during the test.
    assertEquals(7200, (next - System.currentTimeMillis()) / 1000, 2);
  }

  @Test
  public void autoLocationIsOfferedOnlyWithLocationOnAndOneWidget() {
    int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
    YRWidgetPrefs.setLocation(app, id, STOCKHOLM);
    Intent intent = new Intent(app, YRConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    // A new options screen is opened after each change of state; without location permission and
    // location on, the option is disabled.
    assertFalse(options(YRConfigure.class, intent).findViewById(R.id.OptionUpdateLocation).isEnabled());

    // Coarse location is enough for the option to be offered.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    assertTrue(options(YRConfigure.class, intent).findViewById(R.id.OptionUpdateLocation).isEnabled());

    int other = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
    YRWidgetPrefs.setLocation(app, other, STOCKHOLM);
    // A second widget with a place disables the option again.
    assertFalse(options(YRConfigure.class, intent).findViewById(R.id.OptionUpdateLocation).isEnabled());
  }

  @Test
  public void viewerOptionsShowTheFiveBoxesOfTheWebVariant() {
    YROptions options = options(YRWidgetWebView.class, new Intent(app, YRWidgetWebView.class)
        .putExtra("YRWidget_url_count", 1).putExtra("YRWidget_url0", STOCKHOLM));
    for (int box : new int[] {R.id.OptionCheckBoxDetailed, R.id.OptionChoiceLocation, R.id.OptionLanguage, R.id.OptionDebug, R.id.OptionNewLook}) {
      assertTrue(options.findViewById(box).isEnabled());
    }
    // The viewer variant has no reload spinner at all, so the lookup gives null.
    assertNull(options.findViewById(R.id.OptionsReloadTimes));
    CheckBox language = options.findViewById(R.id.OptionLanguage);
    assertFalse(language.isChecked());
    // These boxes store their keys on click, with no looper drain needed.
    language.performClick();
    assertTrue(YRWidgetStore.getKey(app, "LANGUAGE", false));
    ((CheckBox) options.findViewById(R.id.OptionDebug)).performClick();
    assertTrue(YRWidgetStore.getKey(app, "DEBUG", false));
  }
}
