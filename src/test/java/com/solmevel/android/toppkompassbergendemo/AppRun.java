package com.solmevel.android.toppkompassbergendemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.solmevel.android.kompass.Kompass;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric as its users run it: activities are started from the intents the
 * app sends, time passes on the main looper, and location fixes come through LocationManager.
 */
public final class AppRun {
    private AppRun() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent for the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        String name = app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return main.setClassName(app(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Creates, starts and resumes the activity the intent names, then lets pending work run. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            pass(0);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that {@code from} started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(intent);
    }

    /** A user who has accepted the terms (with maps) and answered the camera question with no. */
    public static void returningUser() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("forstegang", false)
                .putString("pref_orientation", "0")
                .putBoolean("visekameravist", true)
                .putString("pref_cammode", "90")
                .commit();
    }

    /** Starts the app from the launcher and follows it to Main. */
    public static Main main() {
        return (Main) next(start(launcherIntent()));
    }

    /** Lets the given time pass on the main looper, in steps, running what falls due. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            waitForBackground();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives background tasks (AsyncTask and threads) a moment, then runs what they posted. */
    public static void waitForBackground() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the compass dial at the given fraction of its radius, in the direction given in degrees
     * clockwise from the top of the screen (the heading plus the bearing, for a place's arrow).
     */
    public static void tapDial(Kompass kompass, double degrees, double fraction) {
        int w = kompass.getWidth(), h = kompass.getHeight(), r = Math.min(w, h) / 2;
        Paint text = ReflectionHelpers.getField(kompass, "pKvitSkrift");
        float lift = Math.min(h / 2 - r, text.getTextSize());
        double b = Math.toRadians(degrees);
        float x = (float) (w / 2 + fraction * r * Math.sin(b)), y = (float) (h / 2 - lift - fraction * r * Math.cos(b));
        long t = SystemClock.uptimeMillis();
        kompass.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        kompass.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(0);
    }

    public static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * A GPS fix delivered through LocationManager, as the device gives it. The blog list counts as
     * loaded near the fix, so the app reads blogg.csv in its files dir (empty unless the test wrote
     * one) and fetches nothing from outside.
     */
    public static void fix(Location location) {
        File blogger = new File(app().getExternalFilesDir(null), "blogg.csv");
        try {
            blogger.createNewFile();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putFloat("blogg_lat", (float) location.getLatitude())
                .putFloat("blogg_lon", (float) location.getLongitude())
                .putLong("blogg_time", System.currentTimeMillis())
                .commit();
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        pass(0);
    }
}
