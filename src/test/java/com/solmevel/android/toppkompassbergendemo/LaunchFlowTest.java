/*
 * Robolectric tests that drive the app's start-up the way a user or another app would and then
 * check the outcome. Each test starts an activity through AppRun, clicks a button or sends a back
 * key, then reads three things: the stored preference strings, the URL the WebView last loaded,
 * and the activity that AppRun.next returns. The view helper resolves an ACTION_VIEW intent
 * through the package manager, so the manifest's intent filters decide which activity receives a
 * .gpx file or a geo: link. Map results are read by reflection from the map object's private
 * "polylines" and "camera" fields. Map results therefore need the posted work to run first, which
 * is why AppRun.pass is called before those reads.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The launch flow: terms, the camera question, and opening a .gpx file or a geo: link. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the two tests that
     * write tur.gpx never see each other's file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns null for a key that was never written, so asserting "0" or "1" also proves that a
     * click stored the value.
     */
    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app()).getString(key, null);
    }

    /**
     * No page is rendered under Robolectric; the WebView shadow's record of the last URL is how
     * the tests tell which asset page was chosen.
     */
    private static String lastUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void termsYesWithTickAreNotShownAgain() {
        // The first launch has empty preferences, so the terms panel must be visible.
        Activity oppstart = AppRun.start(AppRun.launcherIntent());
        assertEquals(View.VISIBLE, oppstart.findViewById(R.id.vilkar).getVisibility());
        assertEquals("file:///android_asset/vilkar-en.html", lastUrl(oppstart));
        ((CheckBox) oppstart.findViewById(R.id.visIgjen)).setChecked(true);
        oppstart.findViewById(R.id.knappJa).performClick();
        // Yes stores pref_orientation as "0"; the next test shows that No stores "1".
        assertEquals("0", pref("pref_orientation"));
        assertTrue(AppRun.next(oppstart) instanceof ViseKamera);

        // A second launch in the same test keeps the stored preferences, so with the tick set the
        // panel is gone and the launcher moves straight on.
        Activity again = AppRun.start(AppRun.launcherIntent());
        assertEquals(View.GONE, again.findViewById(R.id.vilkar).getVisibility());
        assertTrue(AppRun.next(again) instanceof ViseKamera);
    }

    @Test
    public void termsNoWithoutTickAreShownAgain() {
        Activity oppstart = AppRun.start(AppRun.launcherIntent());
        // No is clicked without ticking visIgjen, so the answer is kept but the terms are not
        // marked as accepted for good.
        oppstart.findViewById(R.id.knappNei).performClick();
        assertEquals("1", pref("pref_orientation"));
        assertTrue(AppRun.next(oppstart) instanceof ViseKamera);

        // getNextStartedActivity returns null when nothing was started, so this launch waits on
        // the terms again.
        Activity again = AppRun.start(AppRun.launcherIntent());
        assertEquals(View.VISIBLE, again.findViewById(R.id.vilkar).getVisibility());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void cameraQuestionYesTurnsTheCameraOn() {
        Activity oppstart = AppRun.start(AppRun.launcherIntent());
        oppstart.findViewById(R.id.knappJa).performClick();
        Activity kamera = AppRun.next(oppstart);
        assertEquals("file:///android_asset/visekamera-en.html", lastUrl(kamera));
        kamera.findViewById(R.id.knappJa).performClick();
        // Yes on the camera page stores pref_cammode "40" before moving on to Main.
        assertEquals("40", pref("pref_cammode"));
        assertTrue(AppRun.next(kamera) instanceof Main);
    }

    @Test
    public void cameraQuestionBackMeansNoAndIsAskedOnce() {
        Activity oppstart = AppRun.start(AppRun.launcherIntent());
        ((CheckBox) oppstart.findViewById(R.id.visIgjen)).setChecked(true);
        oppstart.findViewById(R.id.knappJa).performClick();
        Activity kamera = AppRun.next(oppstart);
        // Only the key-down of back is dispatched; that is enough for the camera page to store the
        // same kind of answer as a refusal, "90".
        kamera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("90", pref("pref_cammode"));
        assertTrue(AppRun.next(kamera) instanceof Main);

        // With terms ticked and the camera answered, AppRun.main must land on Main, which the test
        // takes as the question not being asked again.
        assertTrue(AppRun.main() instanceof Main);
    }

    /** What another app sends; the manifest must route it to the launcher activity. */
    private static Intent view(Uri uri) {
        // NEW_TASK is added as when an app outside this one starts the intent. resolveActivity
        // returns null if no intent filter matches, which fails the test with a
        // NullPointerException. setClassName makes the intent explicit so AppRun.start can launch
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String name = AppRun.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return intent.setClassName(AppRun.app(), name);
    }

    private static GoogleMap map(Main main) {
        // getKartFragment is null when the map panel is off (see the last test), so callers need a
        // Main that has a map.
        return main.getKartFragment().getMap();
    }

    private static LatLng camera(Main main) {
        // The camera position is only reachable through the map object's private field; its target
        // is the centre of the view.
        return ((CameraPosition) ReflectionHelpers.getField(map(main), "camera")).target;
    }

    @Test
    public void gpxFileFromAnotherAppIsDrawnOnTheMap() throws Exception {
        // A full GPX 1.1 track: one segment with two points, each carrying an elevation and a
        // time.
        File gpx = new File(folder.getRoot(), "tur.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                    + "<trk><trkseg>\n<trkpt lat=\"60.39\" lon=\"5.33\">\n<ele>12.0</ele>\n<time>2015-06-01T10:00:00Z</time>\n</trkpt>\n"
                    + "<trkpt lat=\"60.40\" lon=\"5.35\">\n<ele>300.0</ele>\n<time>2015-06-01T10:30:00Z</time>\n</trkpt>\n</trkseg></trk></gpx>");
        }
        AppRun.returningUser();
        // The cast only holds if the launcher, for a returning user, forwards straight to Main,
        // which AppRun.next returns.
        Main main = (Main) AppRun.next(AppRun.start(view(Uri.fromFile(gpx))));
        // Loading the file happens after start-up, so time must pass before the map is read.
        AppRun.pass(500);

        List<?> lines = ReflectionHelpers.getField(map(main), "polylines");
        // One line holds both points, and the camera is centred on the first point, 60.39/5.33,
        // not on the last.
        assertEquals(1, lines.size());
        List<LatLng> points = ReflectionHelpers.getField(lines.get(0), "points");
        assertEquals(2, points.size());
        assertEquals(60.39, points.get(0).latitude, 1e-9);
        assertEquals(5.35, points.get(1).longitude, 1e-9);
        assertEquals(60.39, camera(main).latitude, 1e-9);
        assertEquals(5.33, camera(main).longitude, 1e-9);
    }

    @Test
    public void geoLinkMovesTheMapThere() {
        AppRun.returningUser();
        Main main = (Main) AppRun.next(AppRun.start(view(Uri.parse("geo:60.3775,5.3833"))));
        AppRun.pass(500);
        // A looser tolerance than for the GPX points is used for the geo: coordinates.
        assertEquals(60.3775, camera(main).latitude, 1e-4);
        assertEquals(5.3833, camera(main).longitude, 1e-4);
    }

    @Test
    public void geoLinkSouthAndWestReachesMainTurnedWhileShowingTheTrackSummary() throws Exception {
        File gpx = new File(folder.getRoot(), "tur.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<gpx><trk><trkseg><trkpt lat=\"60.39\" lon=\"5.33\"/><trkpt lat=\"60.40\" lon=\"5.35\"/></trkseg></trk></gpx>");
        }
        AppRun.returningUser();
        // The launcher's forward intent is taken and started through a controller, so the same
        // Main can later be recreated and sent a new intent.
        Intent intent = shadowOf(AppRun.start(view(Uri.fromFile(gpx)))).getNextStartedActivity();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        AppRun.pass(500);
        // The track summary is opened through the options menu and then the activity is recreated,
        // as a screen rotation would do.
        controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.tracksummary));
        AppRun.pass(0);
        controller.recreate();
        AppRun.pass(0);

        // The geo: link reaches the existing Main via onNewIntent, with negative latitude and
        // longitude; 2500 ms is allowed for the camera to arrive.
        controller.newIntent(shadowOf(AppRun.start(view(Uri.parse("geo:-22.9519,-43.2105")))).getNextStartedActivity());
        AppRun.pass(2500);
        assertEquals(-22.9519, camera(controller.get()).latitude, 1e-4);
        assertEquals(-43.2105, camera(controller.get()).longitude, 1e-4);
    }

    @Test
    public void geoLinkWithoutMapPanelSaysMapsAreOff() {
        AppRun.returningUser();
        // "1" is the value that No on the terms stores; with it Main is built without a map
        // fragment.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putString("pref_orientation", "1").commit();
        Main main = (Main) AppRun.next(AppRun.start(view(Uri.parse("geo:60.3775,5.3833"))));
        assertNull(main.getKartFragment());
        String message = main.getString(R.string.maps_are_currently_deactivated);
        boolean shown = false;
        // Dialogs shown earlier may be closed, so each is checked for still showing the message;
        // |= keeps the flag true once one matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog.isShowing() && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        assertTrue(shown);
    }
}
