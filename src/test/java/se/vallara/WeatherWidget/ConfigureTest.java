/*
 * Drives the place-picking activity through Robolectric. It checks that saving a checked row
 * stores the place for a widget, draws the widget and returns its id. It also covers search
 * suggestions that become favourites, adding and deleting favourites from the context menu, nearby
 * places taken from a location fix, and handing the checked rows to the viewer. Every test first
 * opens the activity with open(), which leaves no posted work pending. The fields, the STOCKHOLM
 * URL and the other helpers come from JobTest.
 */
package se.vallara.WeatherWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics gives bitmaps real pixel data, which the width and getPixel checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigureTest extends JobTest {

  YRConfigure open(Intent intent) {
    // setup() takes the activity through create, start and resume, so work it starts on opening
    // has already been posted when idle() drains the main looper.
    YRConfigure activity = Robolectric.buildActivity(YRConfigure.class, intent).setup().get();
    idle();
    return activity;
  }

  @Test
  public void placeWidgetStoresCityDrawsItAndReturnsTheId() {
    int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
    // The widget id travels in EXTRA_APPWIDGET_ID, and Save later stores the place under that id.
    YRConfigure activity = open(new Intent(app, YRConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    ListView list = activity.findViewById(R.id.list);
    // With no favourites and no location fix, the list starts with Stockholm in row 0.
    assertEquals("Stockholm", list.getAdapter().getItem(0));
    check(list, 0);
    activity.findViewById(R.id.SaveButton).performClick();
    // The widget is drawn by posted work, so the looper must be drained before the image and files
    // are read.
    idle();

    assertEquals(STOCKHOLM, YRWidgetPrefs.getLocation(app, id));
    Bitmap image = widgetImage(id);
    // 800 is the width with the WIDTH key at its default; OptionsTest gets 240 after WIDTH is set
    // to false.
    assertEquals(800, image.getWidth());
    assertEquals(Color.WHITE, image.getPixel(5, 5));
    assertTrue(app.getFileStreamPath("yr_bitmap-0-" + id + ".png").exists());
    // A widget host keeps a newly placed widget only when its configuration activity ends with
    // RESULT_OK and the widget id.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void saveWithTwoRowsCheckedAsksForOne() {
    int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
    YRConfigure activity = open(new Intent(app, YRConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    ListView list = activity.findViewById(R.id.list);
    check(list, 0);
    check(list, 1);
    assertFalse(activity.findViewById(R.id.SaveButton).isEnabled());
    // performClick runs the click listener even on a disabled view, so this shows the handler
    // itself refuses two rows with a toast.
    activity.findViewById(R.id.SaveButton).performClick();
    assertEquals(app.getString(R.string.pleaseSelect), ShadowToast.getTextOfLatestToast());
    assertNull(YRWidgetPrefs.getLocation(app, id));
  }

  @Test
  public void searchListsSuggestionsAndPickingOneMakesAFavourite() {
    YRConfigure activity = open(new Intent(app, YRConfigure.class));
    AutoCompleteTextView search = activity.findViewById(R.id.autoCompleteTextView1);
    search.setText("os");
    idle();
    assertEquals(3, search.getAdapter().getCount());
    assertEquals("Oslo\nCapital  (Norway)", search.getAdapter().getItem(0));
    // The listener is called directly, with null views and position 0, to pick the first
    // suggestion without a shown dropdown.
    search.getOnItemClickListener().onItemClick(null, null, 0, 0);
    idle();
    search.setText("os");
    idle();
    // Picking Oslo a second time still leaves a single row, so the same favourite is not stored
    // twice; once favourites exist, the list shows only them, marked " *".
    search.getOnItemClickListener().onItemClick(null, null, 0, 0);
    idle();
    ListView list = activity.findViewById(R.id.list);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Oslo *", list.getAdapter().getItem(0));
    assertEquals(List.of("https://www.yr.no/en/content/1-72837/meteogram.svg"), YRWidgetStore.getFav(app, "FAV_STR_URL"));
  }

  @Test
  public void oldLookSearchUsesTheSuggestionServiceAndItsPaths() {
    // The key is stored before the activity opens, so the search already uses the old suggestion
    // service.
    YRWidgetStore.storeKey(app, "NEWLOOK", false);
    YRConfigure activity = open(new Intent(app, YRConfigure.class));
    AutoCompleteTextView search = activity.findViewById(R.id.autoCompleteTextView1);
    // "zz" matches no place, so the adapter is empty before a matching query is tried.
    search.setText("zz");
    idle();
    assertEquals(0, search.getAdapter().getCount());
    search.setText("be");
    idle();
    assertEquals("Bergen\nCity, Norway", search.getAdapter().getItem(0));
    search.getOnItemClickListener().onItemClick(null, null, 0, 0);
    idle();
    assertEquals(List.of("Bergen ! *"), YRWidgetStore.getFav(app, "FAV_STR_NAME"));
    assertEquals(List.of("https://www.yr.no/place/Norway/Hordaland/Bergen/Bergen/avansert_meteogram.svg"), YRWidgetStore.getFav(app, "FAV_STR_URL"));
  }

  /** Long press on a row, then the context menu's entry at index, the other one being disabled. */
  static void contextMenu(YRConfigure activity, int row, int index) {
    ListView list = activity.findViewById(R.id.list);
    // Robolectric shows the context menu as an AlertDialog, so it is fetched as the latest dialog.
    list.showContextMenuForChild(list.getChildAt(row));
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    // The menu has two entries, add at 0 and delete at 1; 1 - index is the other one, for example
    // index 0 checks that delete is disabled on a row that is not a favourite.
    assertFalse(((MenuItem) shadowOf(menu).getAdapter().getItem(1 - index)).isEnabled());
    shadowOf(menu).clickOnItem(index);
    idle();
  }

  @Test
  public void favouritesAreAddedAndDeletedFromTheContextMenu() {
    YRConfigure activity = open(new Intent(app, YRConfigure.class));
    ListView list = activity.findViewById(R.id.list);
    // Row 1 of the default list is Oslo, the same URL the search test stores as a favourite.
    contextMenu(activity, 1, 0);
    assertEquals("Oslo *", list.getAdapter().getItem(0));
    assertEquals(1, list.getAdapter().getCount());
    // Deleting the only favourite brings back the default list and leaves no favourites stored.
    contextMenu(activity, 0, 1);
    assertEquals("Stockholm", list.getAdapter().getItem(0));
    assertFalse(YRWidgetStore.haveFav(app));
  }

  @Test
  public void nearbyPlacesOfTheBestFixAreAppended() {
    locatedAt(LocationManager.NETWORK_PROVIDER, 40.71, -74.01, 500);
    // The GPS fix (accuracy 10 m) beats the network fix (500 m), so the places listed are those
    // near 59.35, 18.03, and the stored position is built from that fix.
    locatedAt(LocationManager.GPS_PROVIDER, 59.35, 18.03, 10);
    YRConfigure activity = open(new Intent(app, YRConfigure.class));
    ListView list = activity.findViewById(R.id.list);
    assertEquals(3, list.getAdapter().getCount());
    assertEquals("Solna", list.getAdapter().getItem(0));
    assertEquals(" N 59.35 E 18.03 ", YRWidgetPrefs.getPosition(app));
  }

  @Test
  public void nearbyPlacesNeedPermissionAndAnAnsweringService() throws Exception {
    // haveAsked is static, so a value left by an earlier test would stop the activity from asking
    // again.
    ReflectionHelpers.setStaticField(AskPermissions.class, "haveAsked", false);
    YRConfigure asking = open(new Intent(app, YRConfigure.class));
    assertEquals(AskPermissions.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(asking).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);

    // locatedAt grants the permission, and withoutService makes every HTTPS handshake fail; the
    // activity then shows "[No Connection]" and keeps the default list.
    locatedAt(LocationManager.GPS_PROVIDER, 59.35, 18.03, 10);
    withoutService(() -> {
      ListView list = open(new Intent(app, YRConfigure.class)).findViewById(R.id.list);
      assertEquals("[No Connection]", ShadowToast.getTextOfLatestToast());
      assertEquals("Stockholm", list.getAdapter().getItem(0));
    });
  }

  @Test
  public void showOpensTheViewerWithOneLinkedImagePerCheckedRow() {
    YRConfigure activity = open(new Intent(app, YRConfigure.class));
    ListView list = activity.findViewById(R.id.list);
    check(list, 0);
    check(list, 1);
    activity.findViewById(R.id.AppButton01).performClick();
    Intent shown = shadowOf(activity).getNextStartedActivity();
    // Each checked row becomes one numbered URL extra, so the second row is YRWidget_url1.
    assertEquals(2, shown.getIntExtra("YRWidget_url_count", 0));
    assertEquals("https://www.yr.no/en/content/1-72837/meteogram.svg", shown.getStringExtra("YRWidget_url1"));

    YRWidgetWebView viewer = Robolectric.buildActivity(YRWidgetWebView.class, shown).setup().get();
    String page = shadowOf((WebView) viewer.findViewById(R.id.webview1)).getLastLoadDataWithBaseURL().data;
    // Each image links to the daily table of the ID taken from its meteogram URL (2-2673730 for
    // STOCKHOLM), and every image after the first starts a new paragraph.
    assertTrue(page.contains("<A HREF=https://www.yr.no/en/forecast/daily-table/2-2673730><IMG SRC=" + STOCKHOLM));
    assertTrue(page.contains("<P><A HREF=https://www.yr.no/en/forecast/daily-table/1-72837><IMG SRC="));
  }
}
