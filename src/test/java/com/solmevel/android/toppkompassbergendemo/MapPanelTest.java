/*
 * Robolectric tests for Main's map panel: its place beside the compass in the horizontal
 * SnapScroll, the place markers, the marker and info-window listeners, the map-type setting with
 * its tile overlay, and loaded tracks. The map's state is read and its listeners are called
 * through reflection on private fields such as markers, polylines, mapType, tileOverlays,
 * onMarkerClick and onInfoWindowClick. Time moves only through AppRun.pass. passDrawing adds a
 * full draw of the window every 100 ms, because the scroller only advances its animations while
 * drawing. mainInBergen builds the shared starting point for the marker tests: a blog post file,
 * then a location fix that must arrive more than 2 s after the compass started.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.solmevel.android.kompass.InfoFragment;
import com.solmevel.android.kompass.Kart;
import com.solmevel.android.kompass.Kompass;
import com.solmevel.android.kompass.MyUrlTileProvider;
import com.solmevel.android.kompass.SnapScroll;
import com.solmevel.android.kompass.Sted;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map panel of Main (FrKart), on the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapPanelTest {
    /**
     * The camera is moved to this point, and it is also the last point of the track written in the
     * track test.
     */
    private static final LatLng ULRIKEN = new LatLng(60.3774, 5.3644);

    @Test
    public void mapIsLeftOfTheCompassBackReturnsAndTheCompassPausesUnderTheMap() {
        AppRun.returningUser();
        Main main = AppRun.main();
        // Layout and the first snap to the compass only finish while frames are drawn.
        passDrawing(main, 2000);
        SnapScroll hscroll = (SnapScroll) main.findViewById(R.id.hscroll);
        int width = hscroll.getWidth();
        // The map occupies 0..width and the compass starts at width; a scroll of width therefore
        // shows the compass.
        assertEquals(0, main.findViewById(R.id.kartview).getLeft());
        assertEquals(width, main.findViewById(R.id.kompassview).getLeft());
        assertEquals("the compass shows first", width, hscroll.getScrollX());
        Kompass kompass = (Kompass) main.findViewById(R.id.kompasset);
        assertFalse(kompass.getPause());

        // Scrolling to 0 shows only the map, and the compass must then stop drawing.
        hscroll.smoothScrollTo(0, 0);
        passDrawing(main, 1000);
        assertEquals(0, hscroll.getScrollX());
        assertTrue("no compass drawing under the map", kompass.getPause());

        // Both halves of back are sent; back from the map returns to the compass instead of
        // finishing Main.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        passDrawing(main, 1500);
        assertEquals(width, hscroll.getScrollX());
        assertFalse(kompass.getPause());
        assertFalse(main.isFinishing());
    }

    @Test
    public void placesInTheVisibleRegionGetMarkersFromZoom9WithBlogPlacesInBlue() {
        Main main = mainInBergen();
        GoogleMap map = main.getKartFragment().getMap();
        // Markers are only shown at zoom 9 or closer, so this is a precondition for the checks
        // below.
        assertTrue(map.getCameraPosition().zoom >= 9);
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        int inside = 0;
        for (Sted sted : main.getWorker().getListe()) {
            LatLng pos = new LatLng(sted.location.getLatitude(), sted.location.getLongitude());
            if (visible.contains(pos)) {
                inside++;
                float hue = ReflectionHelpers.getField(marker(map, sted.navn), "hue");
                // Expected hue: more than one blog post gives HUE_BLUE, exactly one gives
                // HUE_AZURE, none gives 0 (HUE_RED).
                float blogHue = sted.antallBlogger > 1 ? BitmapDescriptorFactory.HUE_BLUE
                        : sted.antallBlogger == 1 ? BitmapDescriptorFactory.HUE_AZURE : 0;
                assertEquals(sted.navn, blogHue, hue, 0);
            }
        }
        // Requiring at least two places inside and at least one outside proves the markers are
        // filtered by the visible region and not drawn for the whole list.
        assertTrue(inside > 1 && inside < main.getWorker().getListe().size());
        assertEquals(inside, markers(map).size());
        // By the rule above, HUE_BLUE means Ulriken has more than one post counted.
        assertEquals("the blog record near Ulriken", BitmapDescriptorFactory.HUE_BLUE, (float) ReflectionHelpers.getField(marker(map, "Ulriken"), "hue"), 0);

        // Own places join and leave the list without the map being cleared: a refresh after the
        // list's size changed still leaves one marker for each visible place.
        for (Sted sted : main.getWorker().getListe()) {
            if (!visible.contains(new LatLng(sted.location.getLatitude(), sted.location.getLongitude()))) {
                // One place outside the view is removed; the loop stops right after, since it must
                // not go on iterating a list it has just changed.
                main.getWorker().getListe().remove(sted);
                break;
            }
        }
        // AsyncTasks then run at once on the calling thread, so the marker refresh is complete
        // when pass returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Moving the camera to its own centre fires a camera change without changing the region,
        // so the same count is expected after the size change.
        map.moveCamera(CameraUpdateFactory.newLatLng(map.getCameraPosition().target));
        AppRun.pass(2000);
        assertEquals(inside, markers(map).size());

        // At zoom 8, below the limit of 9, every marker is removed and a toast asks the user to
        // zoom in.
        map.moveCamera(CameraUpdateFactory.zoomTo(8));
        AppRun.pass(2000);
        assertEquals(0, markers(map).size());
        assertEquals(main.getString(R.string.zoom_in_to_see_the_markers), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerClickSelectsAndInfoWindowOpensInfoAndCompassSelectionMovesTheMap() {
        Main main = mainInBergen();
        GoogleMap map = main.getKartFragment().getMap();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.my_toolbar);

        // Gullfjellet lies east of the map's view: choosing its arrow on the compass takes the map there.
        Kompass kompass = (Kompass) main.findViewById(R.id.kompasset);
        Sted gullfjellet = sted(main, "Gullfjellet");
        // Precondition: Gullfjellet starts outside the view, so a later camera move can only come
        // from the compass tap.
        assertFalse(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(gullfjellet.location.getLatitude(), gullfjellet.location.getLongitude())));
        tapArrow(main, kompass, gullfjellet);
        // 4000 ms covers the selection and the map's animation to the place; only the longitude is
        // compared.
        AppRun.pass(4000);
        assertEquals("Gullfjellet", toolbar.getTitle().toString());
        assertEquals(gullfjellet.location.getLongitude(), map.getCameraPosition().target.longitude, 1e-4);
        assertTrue(ReflectionHelpers.getField(marker(map, "Gullfjellet"), "infoWindowShown"));

        map.moveCamera(CameraUpdateFactory.newLatLng(ULRIKEN));
        AppRun.pass(2000);
        Marker ulriken = marker(map, "Ulriken");
        // The listener the app set on the map is called directly, as a tap on the marker would
        // call it.
        ReflectionHelpers.<GoogleMap.OnMarkerClickListener>getField(map, "onMarkerClick").onMarkerClick(ulriken);
        AppRun.pass(0);
        assertEquals("Ulriken", toolbar.getTitle().toString());
        assertTrue(ReflectionHelpers.getField(ulriken, "infoWindowShown"));

        // A click on the info window replaces the compass container with an InfoFragment and makes
        // the place the selected top.
        ReflectionHelpers.<GoogleMap.OnInfoWindowClickListener>getField(map, "onInfoWindowClick").onInfoWindowClick(ulriken);
        AppRun.pass(1000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.kompassview) instanceof InfoFragment);
        assertEquals("Ulriken", main.getValgtTopp().navn);
    }

    @Test
    public void mapTypeFollowsTheSettingAndTheTileMapShowsTheCredit() {
        // The index is both the stored pref_karttype string ("0".."3") and the position of the
        // expected built-in map type.
        int[] types = {GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID};
        AppRun.returningUser();
        for (int karttype = 0; karttype < types.length; karttype++) {
            PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putString("pref_karttype", "" + karttype).commit();
            Main main = AppRun.main();
            GoogleMap map = main.getKartFragment().getMap();
            assertEquals(types[karttype], (int) ReflectionHelpers.getField(map, "mapType"));
            // Built-in types carry no tile overlay and hide the credit line.
            assertTrue(ReflectionHelpers.<List<TileOverlay>>getField(map, "tileOverlays").isEmpty());
            assertEquals(View.GONE, credit(main).getVisibility());
        }
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().remove("pref_karttype").commit();
        // Without pref_karttype the map is a tile map; a controller is kept so its lifecycle can
        // be driven later.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, shadowOf(AppRun.start(AppRun.launcherIntent())).getNextStartedActivity()).setup();
        AppRun.pass(0);
        Main main = controller.get();
        GoogleMap map = main.getKartFragment().getMap();
        // Type NONE plus one MyUrlTileProvider overlay, with the Kartverket credit showing.
        assertEquals(GoogleMap.MAP_TYPE_NONE, (int) ReflectionHelpers.getField(map, "mapType"));
        List<TileOverlay> overlays = ReflectionHelpers.getField(map, "tileOverlays");
        assertEquals(1, overlays.size());
        assertTrue(ReflectionHelpers.getField(overlays.get(0), "tileProvider") instanceof MyUrlTileProvider);
        assertEquals(View.VISIBLE, credit(main).getVisibility());
        assertEquals(main.getString(R.string.map_data_c_statens_kartverk), credit(main).getText().toString());

        // Back from the settings with a built-in type, before the restart: the tiles leave the map.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putString("pref_karttype", "0").commit();
        // Only the lifecycle runs, with no recreate, so the changed setting must be applied on
        // return. overlays is the same list read above, so emptying it shows the tiles left this
        // very map.
        controller.pause().stop().restart().start().resume();
        AppRun.pass(0);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, (int) ReflectionHelpers.getField(map, "mapType"));
        assertTrue(overlays.isEmpty());
    }

    @Test
    public void anOpenedTrackIsTheMapsLineAndUnloadingRemovesIt() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The track is written to the app's external directory; the open-track dialog's first item
        // is this file, as its three points show below.
        File dir = new File(Environment.getExternalStorageDirectory(), AppRun.app().getString(R.string.external_directory));
        dir.mkdirs();
        try (FileWriter gpx = new FileWriter(new File(dir, "tur.gpx"))) {
            gpx.write("<gpx><trk><trkseg><trkpt lat=\"60.38\" lon=\"5.34\"/><trkpt lat=\"60.378\" lon=\"5.36\"/>"
                    + "<trkpt lat=\"60.3774\" lon=\"5.3644\"/></trkseg></trk></gpx>");
        }
        AppRun.returningUser();
        // A device with a touch screen is in touch mode, where a list selects nothing by itself.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Main main = AppRun.main();
        AppRun.pass(2000);
        GoogleMap map = main.getKartFragment().getMap();
        assertEquals("the app's own route", 1, polylines(map).size());

        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.opentrack));
        AppRun.pass(0);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // A click at position 0 with no view and id 0 is enough to choose the item.
        list.performItemClick(null, 0, 0);
        AppRun.pass(2000);
        // Still one line: the opened track replaces the route instead of adding to it, and its
        // third point is ULRIKEN.
        assertEquals(1, polylines(map).size());
        List<LatLng> points = ReflectionHelpers.getField(polylines(map).get(0), "points");
        assertEquals(3, points.size());
        assertEquals(ULRIKEN.latitude, points.get(2).latitude, 0);

        MenuItem unload = shadowOf(main).getOptionsMenu().findItem(R.id.unloadtrack);
        // The unload item is visible only while a track is loaded; unloading leaves no line at
        // all.
        assertTrue(unload.isVisible());
        main.onOptionsItemSelected(unload);
        AppRun.pass(1000);
        assertEquals(0, polylines(map).size());
    }

    /** Main after a fix in Bergen, with one post near Ulriken in blogg.csv. */
    private static Main mainInBergen() {
        AppRun.returningUser();
        // Written to the external files directory before Main starts, so the post's position
        // 60.3775/5.3643 is counted from launch.
        try (FileWriter csv = new FileWriter(new File(AppRun.app().getExternalFilesDir(null), "blogg.csv"))) {
            csv.write("Ulriken rundt,Fin tur,,,,Kari,http://127.0.0.1/1,60.3775,5.3643,,\n");
        } catch (IOException e) {
            // An IOException is turned into an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
        Main main = AppRun.main();
        AppRun.pass(3000);
        // The compass moves the map to the first fix that comes 2 s (wall-clock time) after it started.
        long startTid = ReflectionHelpers.getField(main.getKompassFragment(), "startTid");
        try {
            Thread.sleep(Math.max(0, startTid + 2100 - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The fix lies in central Bergen; 10 s of looper time lets the camera move there and the
        // markers load.
        AppRun.fix(AppRun.location(60.3913, 5.3221));
        AppRun.pass(10000);
        return main;
    }

    private static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markers");
    }

    private static List<Polyline> polylines(GoogleMap map) {
        return ReflectionHelpers.getField(map, "polylines");
    }

    private static Marker marker(GoogleMap map, String title) {
        // The search compares the private title field; the first match wins.
        for (Marker marker : markers(map)) {
            if (title.equals(ReflectionHelpers.getField(marker, "title"))) {
                return marker;
            }
        }
        // Fails with the missing title instead of a later NullPointerException.
        throw new AssertionError("no marker " + title);
    }

    private static Sted sted(Main main, String navn) {
        for (Sted sted : main.getWorker().getListe()) {
            if (sted.navn.equals(navn)) {
                return sted;
            }
        }
        // Same as marker(): a missing name fails with a message naming it.
        throw new AssertionError("no place " + navn);
    }

    private static TextView credit(Main main) {
        // The credit view's id is a static constant of Kart, not an R id, so it is read by
        // reflection.
        return (TextView) main.findViewById(ReflectionHelpers.<Integer>getStaticField(Kart.class, "KARTVERK_TEXT_ID"));
    }

    /** Taps the compass on the arrow of the place (the compass surface is created, as on a device). */
    private static void tapArrow(Main main, Kompass kompass, Sted sted) {
        // Each callback is given surfaceCreated, then 1.5 s of drawing, then surfaceDestroyed, so
        // the compass has drawn its arrows and stored location and heading before the tap.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(kompass)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        passDrawing(main, 1500);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // The arrow points along the bearing, turned by the heading; the tap lies on it, 0.6 r out.
        Location location = ReflectionHelpers.getField(kompass, "location");
        double heading = ReflectionHelpers.<Number>callInstanceMethod(kompass, "getVinkel").doubleValue();
        // getVinkel gives radians, so it is converted before the bearing in degrees is added.
        // Example: heading 0.5 rad (about 28.6°) plus a bearing of 90° taps at about 118.6°.
        AppRun.tapDial(kompass, Math.toDegrees(heading) + location.bearingTo(sted.location), 0.6);
    }

    /** Lets time pass and draws the screen each 100 ms, as the display would (scrolling animates on draws). */
    private static void passDrawing(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the window must already be laid
        // out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps are 100 ms, so a time that is not a multiple of 100 rounds up: 150 passes 200 ms
        // in two draws.
        for (long t = 0; t < millis; t += 100) {
            AppRun.pass(100);
            decor.draw(canvas);
        }
    }
}
