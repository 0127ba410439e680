/*
 * Robolectric tests that read the bundled data1.dat (peaks) and data2.dat (place names) through
 * DataLeser.lesInn, called synchronously. The helpers sted and ventTil are shared with
 * BloggListeTest. The tests check names, heights, types and links, that data1.dat with 12 instead
 * of 11 as its short option gives an empty list, that a radius with nothing inside still keeps the
 * nearest entry, and that an old-format read error gives null and shows the exception as a toast.
 */
package com.solmevel.android.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bundled place files read the way Main's options have Worker read them. */
@RunWith(RobolectricTestRunner.class)
public class DataLeserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A Location with the "gps" provider and only latitude and longitude set; all other fields
     * keep their defaults.
     */
    static Location sted(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** Lets the background task finish and its result reach the (paused) main looper. */
    static void ventTil(BooleanSupplier ferdig) throws InterruptedException {
        // At most 200 rounds of 10 ms. If the condition never becomes true it returns anyway, and
        // the caller's next assertion fails.
        for (int i = 0; i < 200 && !ferdig.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first place whose name matches exactly, or null, which makes the following
     * assertion throw.
     */
    private static Sted finn(List<Sted> liste, String navn) {
        for (Sted s : liste) {
            if (s.navn.equals(navn)) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void majorDataGivesThePeaksWithNamesHeightsAndLinks() {
        List<Sted> topper = DataLeser.lesInn(context, sted(60.3929, 5.3241),
                new DataOptions("data1.dat", 0, null, null, 1, (short) 11, false), null);
        assertTrue(topper.size() >= 10);
        Sted ulriken = finn(topper, "Ulriken");
        assertEquals(643, ulriken.hoyde);
        assertEquals(1, ulriken.stedType);
        assertNotNull(ulriken.link);
        // The tolerance of 0.0001 degrees is about 11 m of latitude.
        assertEquals(60.3774, ulriken.location.getLatitude(), 0.0001);
        assertEquals(987, finn(topper, "Gullfjellet").hoyde);
    }

    @Test
    public void wrongPasskodeEmptiesTheList() {
        assertEquals(0, DataLeser.lesInn(context, sted(60.3929, 5.3241),
                new DataOptions("data1.dat", 0, null, null, 1, (short) 12, false), null).size());
    }

    @Test
    public void radiusWithNothingInsideKeepsTheNearestName() {
        // About 300 m west of Nordnes, with a radius of 100 m.
        List<Sted> navn = DataLeser.lesInn(context, sted(60.4000, 5.3000),
                new DataOptions("data2.dat", 100, null, null, 0, (short) 12, false), null);
        // Nothing lies within 100 m, yet one name is kept: the nearest.
        assertEquals(1, navn.size());
        assertEquals("Nordnes", navn.get(0).navn);
        // Nearer Ulriken than Haugavarden, keeping flag 2 only: the nearest peak with that flag.
        List<Sted> topper = DataLeser.lesInn(context, sted(60.3770, 5.3850),
                new DataOptions("data1.dat", 100, new int[] {2}, null, 1, (short) 11, false), null);
        // Haugavarden is returned although Ulriken is nearer, because only flag 2 is allowed.
        assertEquals(1, topper.size());
        assertEquals("Haugavarden", topper.get(0).navn);
    }

    @Test
    public void oldFormatReadErrorGivesNullAndShowsTheError() {
        // This thread has a looper already, as a reused worker thread has after a first error.
        assertNull(DataLeser.lesInn(context, sted(60.3929, 5.3241),
                new DataLeser.OldOptions("!/finnes/ikke.csv", 0, 0, 60, 5, 0, 0, 0), null));
        // The error toast is posted to the main looper, so idling it makes the toast visible to
        // ShadowToast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
    }
}
