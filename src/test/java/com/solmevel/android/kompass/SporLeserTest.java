/*
 * Checks SporLeser.lesInnASync on two sources: a GPX file that the TrackRecorder service writes
 * from three simulated GPS fixes, and the bundled spor.csv. The test class is its own listener:
 * onLoadComplete stores the reader and the polyline, and onPointsLoadComplete stores the points.
 * les() waits only for the reader to be set, so the point assertions assume the points have
 * arrived by then.
 */
package com.solmevel.android.kompass;

import static com.solmevel.android.kompass.DataLeserTest.ventTil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SporLeserTest implements SporLeser.OnLoadCompleteListener {
    private final Context context = RuntimeEnvironment.getApplication();
    private SporLeser leser;
    private PolylineOptions linje;
    private List<Location> punkter;

    @Override
    public void onLoadComplete(SporLeser leser, PolylineOptions liste) {
        this.leser = leser;
        linje = liste;
    }

    @Override
    public void onPointsLoadComplete(SporLeser leser, List<Location> liste) {
        punkter = liste;
    }

    private void les(String filnavn) throws Exception {
        SporLeser.lesInnASync(context, filnavn, this);
        ventTil(() -> leser != null);
    }

    @Test
    public void readsTheGpxFileTrackRecorderWrites() throws Exception {
        // Marks external storage as mounted, since the GPX file is then read from the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrackRecorder recorder = Robolectric.setupService(TrackRecorder.class);
        long tid = 1400000000000L;
        for (int a = 0; a < 3; a++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            // For a = 0, 1 and 2 the fixes lie at latitude 60.39, 60.391 and 60.392, with
            // altitudes 100 to 102 and times one minute apart.
            l.setLatitude(60.39 + a * 0.001);
            l.setLongitude(5.33);
            l.setAltitude(100 + a);
            l.setAccuracy(5);
            l.setTime(tid + a * 60000);
            // 60000000000 ns is 60 s, so elapsed realtime advances by the same minute as the
            // wall-clock time.
            l.setElapsedRealtimeNanos(a * 60000000000L);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        }
        // Idling delivers the simulated fixes to the recorder before the track is saved.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array, because the anonymous listener can only capture final locals but
        // must still flip the flag.
        final boolean[] lagret = {false};
        recorder.setOnTrackSavedListener(new TrackRecorder.OnTrackSavedListener() {
            @Override
            public void onTrackSaved() {
                lagret[0] = true;
            }

            @Override
            public void onSaveError() {
            }
        });
        recorder.saveTrack("tur");
        ventTil(() -> lagret[0]);

        les(Environment.getExternalStorageDirectory() + File.separator
                + context.getString(R.string.external_directory) + File.separator + "tur.gpx");
        assertFalse(leser.isTrackFromAssets());
        assertEquals(3, punkter.size());
        // The third fix (a = 2) had latitude 60.39 + 2 * 0.001 = 60.392, altitude 102 and time tid
        // + 2 * 60000.
        assertEquals(60.392, punkter.get(2).getLatitude(), 1e-9);
        assertEquals(5.33, punkter.get(2).getLongitude(), 1e-9);
        assertEquals(102.0, punkter.get(2).getAltitude(), 1e-9);
        assertEquals(tid + 120000, punkter.get(2).getTime());
        assertEquals(3, linje.getPoints().size());
        assertEquals(60.39, linje.getPoints().get(0).latitude, 1e-9);
    }

    @Test
    public void readsTheBundledTrack() throws Exception {
        // A bare file name with no path is read from the app's assets, as isTrackFromAssets then
        // confirms.
        les("spor.csv");
        assertTrue(leser.isTrackFromAssets());
        assertTrue(punkter.size() >= 3);
        assertTrue(punkter.get(punkter.size() - 1).getAltitude() > punkter.get(0).getAltitude());
        assertEquals(punkter.size(), linje.getPoints().size());
    }
}
