/*
 * Runs the whole app through AppRun to test the compass screen. start() stores a returning user
 * and optional string settings, writes a blogg.csv with two posts (one at Ulriken, one far away),
 * and launches to Main. It then gives Main a fix and lets 15 s pass on the main looper before
 * fetching the Kompass view. Tests read the arrow list and the drawn text through reflection and
 * ShadowCanvas, tap the dial at computed bearings, and trigger toolbar menu items. They also feed
 * sensor events through ShadowSensorManager with real sleeps between rounds. main, kompass and
 * here are set only by start(), so every test calls it before using them.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solmevel.android.kompass.Kompass;
import com.solmevel.android.kompass.Sted;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The compass screen as its users run it: location fixes, sensor events, taps, menus and the camera. */
@RunWith(RobolectricTestRunner.class)
public class CompassScreenTest {
    /**
     * The fix most tests start from; from here Ulriken is asserted to be 2.8 km away.
     */
    private static final double LAT = 60.3913, LON = 5.3221;

    private Main main;
    private Kompass kompass;
    private Location here;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) AppRun.app().getSystemService(Context.SENSOR_SERVICE));
    }

    private static Sensor sensor(int type) {
        // Registers a sensor of the given type with the shadow manager. Tests call this before
        // start(), so the sensors exist when the app looks them up.
        Sensor s = ShadowSensor.newInstance(type);
        sensors().addSensor(s);
        return s;
    }

    /**
     * Starts the app for a returning user and gives it a fix, with two posts in blogg.csv.
     * settings are string preferences as key, value pairs.
     */
    private void start(double lat, double lon, String... settings) throws IOException {
        AppRun.returningUser();
        // Settings come as key, value pairs; an odd count would throw when settings[i + 1] is
        // read.
        for (int i = 0; i < settings.length; i += 2)
            prefs().edit().putString(settings[i], settings[i + 1]).commit();
        FileWriter csv = new FileWriter(new File(AppRun.app().getExternalFilesDir(null), "blogg.csv"));
        // The quoted fields hold commas. Latitude and longitude are the eighth and ninth columns,
        // and this post's coordinates lie at Ulriken, so it later shows among Ulriken's blogs.
        csv.write("\"Tur til Ulriken\",\"Fin tur, 3 timer\",,,,Kari,http://127.0.0.1/1,60.3770,5.3650,,\n");
        // This post lies far from every fix used here and so never appears among the nearby
        // place's blogs.
        csv.write("Tur i Jotunheimen,Langt unna,,,,Per,http://127.0.0.1/2,61.5,8.0,,\n");
        csv.close();
        main = AppRun.main();
        // Lets startup work run for 3 s before the first fix arrives.
        AppRun.pass(3000);
        here = AppRun.location(lat, lon);
        AppRun.fix(here);
        // 15 s of looper time, with background waits each 100 ms, lets the reads that follow the
        // fix finish and the arrows be built.
        AppRun.pass(15000);
        kompass = (Kompass) main.findViewById(R.id.kompasset);
    }

    /** A frame of the compass, as the drawing thread asks for it. */
    private ShadowCanvas draw() {
        // A bitmap the size of the view; the ShadowCanvas records each drawn text, which texts()
        // then lists in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(kompass.getWidth(), kompass.getHeight(), Bitmap.Config.ARGB_8888));
        kompass.draw(canvas);
        return shadowOf(canvas);
    }

    private static List<String> texts(ShadowCanvas canvas) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    private List<Sted> arrows() {
        // The private list that the compass draws arrows for, read by reflection.
        return ReflectionHelpers.getField(kompass, "visKompassListe");
    }

    private Sted place(String navn) {
        for (Sted sted : kompass.getListe())
            if (sted.navn.equals(navn))
                return sted;
        // Fails with the missing name so the assertion shows which place was not found.
        throw new AssertionError(navn);
    }

    /** Taps the dial at 0.8 of its radius in the given bearing (the heading is north). */
    private void tapBearing(double bearing) {
        // tapDial measures the angle from the top of the screen; with the heading at north, that
        // equals the bearing.
        AppRun.tapDial(kompass, bearing, 0.8);
    }

    /**
     * Sends n rounds of events 100 ms apart. The compass's smoothing keeps at most one reading per
     * 100 ms of System.currentTimeMillis, which runs in real time here, so the wait is real.
     */
    private static void events(int n, Sensor first, float[] firstValues, Sensor second, float[] secondValues) {
        for (int i = 0; i < n; i++) {
            // Timestamps rise by one per round, so each event is newer than the last.
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(first, firstValues).setTimestamp(i).build(), first);
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(second, secondValues).setTimestamp(i).build(), second);
            AppRun.pass(0);
            try {
                // 101 ms, just over the 100 ms gate, so every round's reading is kept.
                Thread.sleep(101);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Heading in degrees east of north. */
    private double heading() {
        // getVinkel is in radians with the opposite sign, so a value of -π/2 gives a heading of
        // 90, facing east.
        return -Math.toDegrees(kompass.getVinkel());
    }

    private Toolbar toolbar() {
        return (Toolbar) main.findViewById(R.id.my_toolbar);
    }

    private Intent menu(int id) {
        // performIdentifierAction returns true when the item was handled. After 1000 ms the
        // started intent is returned, or null when the item changed Main in place.
        assertTrue(toolbar().getMenu().performIdentifierAction(id, 0));
        AppRun.pass(1000);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void fixNearBergenDrawsArrowsForNearestPlaces() throws IOException {
        start(60.3777, 5.3866); // east of Ulriken, where some places line up behind others
        List<Sted> arrows = arrows();
        assertEquals("Ulriken", arrows.get(0).navn);
        // Fewer arrows than places, so some places are left out.
        assertTrue(arrows.size() > 5 && arrows.size() < kompass.getListe().size());
        // pref_num caps the number of arrows, and pref_hide sets the smallest angle allowed
        // between any two arrows.
        assertTrue(arrows.size() <= Integer.parseInt(prefs().getString("pref_num", "")));
        int hide = Integer.parseInt(prefs().getString("pref_hide", ""));
        for (int a = 0; a < arrows.size(); a++) {
            if (a > 0)
                assertTrue(here.distanceTo(arrows.get(a - 1).location) <= here.distanceTo(arrows.get(a).location));
            for (int b = 0; b < a; b++) {
                // bearingTo gives -180 to 180, so the difference is folded: bearings -170 and 170
                // give d = 340, counted as 20.
                double d = Math.abs(here.bearingTo(arrows.get(a).location) - here.bearingTo(arrows.get(b).location));
                assertTrue(Math.min(d, 360 - d) >= hide);
            }
        }
        List<String> texts = texts(draw());
        for (Sted sted : arrows) {
            assertTrue(texts.contains(sted.navn));
            assertTrue(texts.contains(sted.getUnderTekst()));
        }
        // Ulriken's text in the default English locale, measured from this start point.
        assertTrue(texts.contains("1.2 km, 643 m a.s.l."));
    }

    @Test
    @Config(qualifiers = "nb")
    public void theFirstFixAtANewSpotMeasuresFromIt() throws IOException {
        start(60.385, 5.345);
        assertEquals("Fløyen", arrows().get(0).navn);
        AppRun.pass(6000); // LocationManager hands on at most one fix per 20 s
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a free worker thread starts the update at once
        AppRun.fix(AppRun.location(60.37, 5.26));
        // After the fix at the new spot, the nearest arrow is Lyderhorn and its distance is
        // measured from there.
        assertEquals("Lyderhorn", arrows().get(0).navn);
        assertTrue(arrows().get(0).getUnderTekst().startsWith("1.1 km"));

        AppRun.pass(20000);
        Location floyen = place("Fløyen").location;
        // 20 / 111000 degrees of latitude is about 20 m, so the fix lies just north of Fløyen.
        AppRun.fix(AppRun.location(floyen.getLatitude() + 20.0 / 111000, floyen.getLongitude()));
        // The header is read after a frame has been drawn.
        draw();
        assertTrue(kompass.getOverskrift().startsWith("Jeg er på Fløyen"));
    }

    @Test
    public void tappingAnArrowSelectsItsPlace() throws IOException {
        start(LAT, LON);
        draw(); // taps are placed on the last frame drawn
        Sted ulriken = place("Ulriken");
        tapBearing(here.bearingTo(ulriken.location));
        assertEquals("Ulriken", toolbar().getTitle().toString());
        // The subtitle begins with the distance from the fix.
        assertTrue(toolbar().getSubtitle().toString().startsWith("2.8 km"));
        assertTrue(main.getValgtTopp() == ulriken);

        // 315 degrees (north-west) hits no arrow from this fix, which clears the selection.
        tapBearing(315);
        assertEquals(main.getString(R.string.app_name), toolbar().getTitle().toString());
        assertNull(toolbar().getSubtitle());
        assertNull(main.getValgtTopp());

        tapBearing(here.bearingTo(ulriken.location));
        assertEquals("Ulriken", toolbar().getTitle().toString());
        View back = null;
        // The navigation button is the toolbar's ImageButton child; the loop keeps the last one
        // found.
        for (int i = 0; i < toolbar().getChildCount(); i++)
            if (toolbar().getChildAt(i) instanceof android.widget.ImageButton)
                back = toolbar().getChildAt(i);
        back.performClick();
        assertEquals(main.getString(R.string.app_name), toolbar().getTitle().toString());
        assertNull(main.getValgtTopp());
    }

    @Test
    public void infoShowsThePlaceItsBlogsAndLinks() throws IOException {
        start(LAT, LON);
        draw();
        tapBearing(here.bearingTo(place("Ulriken").location));
        // null here: the info view opens inside Main rather than as a new activity.
        assertNull(menu(R.id.item_info));
        assertEquals("Ulriken - 643 m a.s.l.", ((TextView) main.findViewById(R.id.navn)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.textInfo)).getText().toString().startsWith("Latitude: 60.37"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bloggbeholderwrap).getVisibility());
        ViewGroup blogs = (ViewGroup) main.findViewById(R.id.bloggbeholder);
        assertEquals(2, blogs.getChildCount());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < blogs.getChildCount(); i++) {
            ViewGroup blog = (ViewGroup) blogs.getChildAt(i);
            // Each blog row has its title as the third view from the end.
            titles.add(((TextView) blog.getChildAt(blog.getChildCount() - 3)).getText().toString());
        }
        assertTrue(titles.contains("Ulriken - Bergentopp 200"));
        assertTrue(titles.contains("Tur til Ulriken"));
        // The far-away notice stays hidden while the user is near the place.
        assertEquals(View.GONE, main.findViewById(R.id.langtunna).getVisibility());

        Intent chooser = menu(R.id.item_eksternt_kart);
        // The chooser wraps the map intent in EXTRA_INTENT.
        Intent map = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo", map.getData().getScheme());
        assertTrue(map.getData().toString().contains("(Ulriken)"));
        assertEquals("http://en.wikipedia.org/wiki/Ulriken", menu(R.id.item_wiki).getData().toString());
        Locale locale = Locale.getDefault();
        try {
            // Under a Norwegian default locale the Wikipedia link uses the Norwegian host. The
            // locale is restored in finally so later tests keep theirs.
            Locale.setDefault(new Locale("nb", "NO"));
            assertEquals("no.wikipedia.org", menu(R.id.item_wiki).getData().getHost());
        } finally {
            Locale.setDefault(locale);
        }

        // Back closes the info view; the compass view is then looked up again because the old
        // reference may no longer be current.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.pass(3000);
        assertNull(main.findViewById(R.id.navn));
        kompass = (Kompass) main.findViewById(R.id.kompasset);
        assertNotNull(kompass);

        // The user has travelled far from the selected place.
        AppRun.fix(AppRun.location(59.91, 10.75));
        menu(R.id.item_info);
        assertEquals(View.VISIBLE, main.findViewById(R.id.langtunna).getVisibility());
    }

    @Test
    public void sensorEventsTurnTheCompassAndTheMarkerTellsItsAccuracy() throws IOException {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor magnet = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        // pref_kompasslas 45 is the heading used once the compass is turned off.
        start(LAT, LON, "pref_kompasslas", "45");
        float[] field = {0, 20, -40};
        // A flat phone turned to face east (a rotation of -90 degrees about z).
        float[] east = {0, 0, (float) Math.sin(Math.toRadians(-45))};
        // 30 rounds of 101 ms, about 3 s of real time, let the smoothed heading settle.
        events(30, magnet, field, rotation, east);
        assertEquals(90, heading(), 5);
        TextView marker = (TextView) main.findViewById(R.id.statuskompass);
        // No accuracy has been reported yet.
        assertEquals("- ", marker.getText().toString());

        // Each registered listener gets the change, as the framework would call them.
        for (SensorEventListener l : sensors().getListeners())
            l.onAccuracyChanged(magnet, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals("! ", marker.getText().toString());
        for (SensorEventListener l : sensors().getListeners())
            l.onAccuracyChanged(magnet, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals("OK", marker.getText().toString());
        // The field's strength jumps from √(20² + 40²) ≈ 44.7 µT to √(80² + 60²) = 100 µT, and the
        // marker turns to "? ".
        events(1, magnet, new float[] {0, 80, -60}, rotation, east);
        assertEquals("? ", marker.getText().toString());
        // Tapping the "? " marker explains the magnetic disturbance in a dialog.
        marker.performClick();
        AppRun.pass(0);
        assertEquals(main.getString(R.string.mag_forstyrrelser), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        main.findViewById(R.id.brukkompass).performClick();
        AppRun.pass(0);
        assertEquals("Compass off – locked 45° relative to north.", ShadowToast.getTextOfLatestToast());
        // With the compass off, the east readings no longer turn it; the heading stays at the
        // locked 45.
        events(30, magnet, field, rotation, east);
        assertEquals(45, heading(), 5);
    }

    @Test
    public void gravityAndMagnetometerTurnTheCompassWhenChosen() throws IOException {
        sensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor gravity = sensor(Sensor.TYPE_GRAVITY);
        Sensor magnet = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        // With pref_sensor "1", the events here come from gravity and the magnetic field; the
        // rotation vector sensor exists but gets none.
        start(LAT, LON, "pref_sensor", "1");
        // Flat, with magnetic north along -x: the top of the phone points east.
        events(30, magnet, new float[] {-20, 0, -40}, gravity, new float[] {0, 0, 9.81f});
        assertEquals(90, heading(), 5);
    }

    @Test
    @Config(qualifiers = "nb")
    public void standingOnAPlaceNamesItInTheHeader() throws IOException {
        start(60.3774, 5.3644); // Ulriken
        List<String> texts = texts(draw());
        // In nb the place and height are drawn as one text.
        assertTrue(texts.contains("Ulriken 643 moh."));
        assertEquals("Jeg er på Ulriken 643 moh.!", kompass.getOverskrift());
    }

    @Test
    public void raisingThePhoneShowsTheCameraWithItsControls() throws IOException {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera 0 and the camera feature let the app open a camera.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor magnet = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        start(LAT, LON, "pref_cammode", "40");
        // The preview's surface comes up, as the window creates it on a device.
        View preview = main.findViewById(998877);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        // Calls surfaceCreated on each callback by hand, since no real window creates the surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        AppRun.pass(15000);
        Camera camera = main.getKompassFragment().getCameraWrapper().getCamera();
        // Mode 0 before any rotation event says the phone is raised.
        assertEquals(0, kompass.getModus());

        // Raised: turned 60 degrees about x.
        events(1, magnet, new float[] {0, 20, -40}, rotation, new float[] {(float) Math.sin(Math.toRadians(30)), 0, 0});
        // Mode 2 comes with the camera preview running and the photo buttons shown.
        assertEquals(2, kompass.getModus());
        assertTrue(shadowOf(camera).isPreviewing());
        View photoButtons = main.findViewById(R.id.fotoKnapper);
        View adjustBox = main.findViewById(R.id.justerBoks);
        assertEquals(View.VISIBLE, photoButtons.getVisibility());

        main.findViewById(R.id.knappBildeinnstillinger).performClick();
        AppRun.pass(100);
        assertEquals(View.VISIBLE, adjustBox.getVisibility());
        SeekBar slider = (SeekBar) main.findViewById(R.id.seekkonstantx2);
        long t = SystemClock.uptimeMillis();
        // Drags the thumb from the middle toward the right end, which must leave progress above
        // 100, the value that reset restores.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, slider.getWidth() * 0.8f, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, slider.getWidth() * 0.8f, 5, 0));
        assertTrue(slider.getProgress() > 100);
        // The slider's progress is passed on to the compass as konstantX2.
        assertEquals(slider.getProgress(), kompass.getKonstantX2());
        main.findViewById(R.id.btilbakestill).performClick();
        assertEquals(100, kompass.getKonstantX2());
        assertEquals(100, slider.getProgress());
        main.findViewById(R.id.blukk).performClick();
        assertEquals(View.GONE, adjustBox.getVisibility());
        assertEquals(View.VISIBLE, photoButtons.getVisibility());

        Spinner sizes = (Spinner) main.findViewById(R.id.opplosning);
        List<Camera.Size> supported = camera.getParameters().getSupportedPictureSizes();
        assertEquals(supported.size(), sizes.getAdapter().getCount());
        // Each spinner entry is "width x height pixels" for the supported size at the same index.
        assertEquals(supported.get(1).width + " x " + supported.get(1).height + " pixels", sizes.getAdapter().getItem(1));
        sizes.setSelection(1);
        AppRun.pass(100);
        // The chosen index 1 is stored under picsize0 and applied to the camera's picture size.
        assertEquals(1, prefs().getInt("picsize0", -1));
        assertEquals(supported.get(1).width, camera.getParameters().getPictureSize().width);

        // Upright, facing north, 700 m east: Sandviksfjellet is in view. A fix 3 km on, past it,
        // rebuilds the arrows while the screen may be drawing them: the list it draws from stays
        // as it was, and the new arrows come in a new list.
        events(1, magnet, new float[] {0, 20, -40}, rotation, new float[] {0.7071f, 0, 0});
        // Waits again so LocationManager passes on the next fix.
        AppRun.pass(20000);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppRun.fix(AppRun.location(60.3920, 5.3300));
        // Keeps a reference to the list object the screen holds now, and a copy of its contents,
        // to compare after the next fix.
        List<Sted> shown = ReflectionHelpers.getField(kompass, "visToppListe");
        assertEquals("Sandviksfjellet", shown.get(0).navn);
        List<Sted> drawn = new ArrayList<Sted>(shown);
        AppRun.pass(20000);
        // 60.42 - 60.392 = 0.028 degrees, about 3.1 km north of the last fix.
        AppRun.fix(AppRun.location(60.4200, 5.3300));
        assertEquals(drawn, shown);
        assertNotEquals(drawn, ReflectionHelpers.getField(kompass, "visToppListe"));
    }
}
