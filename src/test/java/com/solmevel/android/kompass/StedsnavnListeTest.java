/*
 * Loads place names through StedsnavnListe.lesInn for a point with a DataOptions of radius 20000
 * and null flagg and koder, then checks getNavn. Given only a location, getNavn names the nearest
 * entry. Given a Sted as well, the far Ulriken leaves the answer at Møhlenpris, while Hytta, about
 * 12 m from the point, is named instead.
 */
package com.solmevel.android.kompass;

import static com.solmevel.android.kompass.DataLeserTest.sted;
import static com.solmevel.android.kompass.DataLeserTest.ventTil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StedsnavnListeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheNamesAroundALocationAndFindsTheNearest() throws Exception {
        final List<StedsnavnListe> meldt = new ArrayList<StedsnavnListe>();
        StedsnavnListe.OnLoadCompleteListener listener = new StedsnavnListe.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(StedsnavnListe liste) {
                meldt.add(liste);
            }
        };
        // null flagg and koder pass no filter values; the final argument is false as elsewhere.
        DataOptions minor = new DataOptions("data2.dat", 20000, null, null, 0, (short) 12, false);
        StedsnavnListe liste = new StedsnavnListe();
        Location sentrum = sted(60.3929, 5.3241);
        // Worker calls again on the next fix while the first read is still running.
        liste.lesInn(context, sentrum, minor, listener);
        liste.lesInn(context, sentrum, minor, listener);
        ventTil(() -> !meldt.isEmpty());
        // Two lesInn calls for the same list still produce a single onLoadComplete.
        assertEquals(1, meldt.size());
        // Both readiness checks must hold once the listener has been called.
        assertTrue(liste.erLest() && liste.isReady());
        assertTrue(liste.size() > 10);

        Location vedMohlenpris = sted(60.3835, 5.3175);
        assertEquals("Møhlenpris", liste.getNavn(vedMohlenpris));
        Sted langtUnna = new Sted(context, "Ulriken", sted(60.3774, 5.3644), 643, 1);
        assertEquals("Møhlenpris", liste.getNavn(vedMohlenpris, langtUnna));
        // 0.0001 degrees off in each direction: about 11 m north and 5.5 m east at this latitude,
        // so about 12 m in all.
        Sted nar = new Sted(context, "Hytta", sted(60.3836, 5.3176), "Velkommen!", 3);
        assertEquals("Hytta", liste.getNavn(vedMohlenpris, nar));
    }
}
