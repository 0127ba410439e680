/*
 * Builds Sted objects around the fixed point her and checks two things: how SORTER_SMART orders
 * them under the static priority settings, and the texts that setUnderTekst produces. The static
 * fields prioritertFlagg1 to prioritertFlagg3 and vektPrioritet are shared by every Sted. The
 * sorting test therefore restores them in a finally block so other tests see -999 and 0.05.
 */
package com.solmevel.android.kompass;

import static com.solmevel.android.kompass.DataLeserTest.sted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StedTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Location her = sted(60.3929, 5.3241);

    @Test
    public void smartOrderPutsPrioritisedFlagsAheadByTheWeight() {
        Sted nar = new Sted(context, "Fløyen", sted(60.3944, 5.3432), 320, 1);
        Sted fjern = new Sted(context, "Gullfjellet", sted(60.3886, 5.5900), 987, 1);
        // flagg 2 matches prioritertFlagg1 below, so only fjern is prioritised.
        fjern.flagg = 2;
        List<Sted> liste = new ArrayList<Sted>(Arrays.asList(nar, fjern));
        for (Sted s : liste) {
            s.setUnderTekst(her);
        }
        try {
            Sted.prioritertFlagg1 = 2;
            // -99 in the other two slots matches no flagg used here.
            Sted.prioritertFlagg2 = -99;
            Sted.prioritertFlagg3 = -99;
            Sted.vektPrioritet = 0.05;
            Collections.sort(liste, Sted.SORTER_SMART);
            assertSame("14.5 km x 0.05 beats 1.1 km", fjern, liste.get(0));
            // With weight 0.5, 14.5 km counts as 7.25 km, more than 1.1 km, so the near place
            // leads.
            Sted.vektPrioritet = 0.5;
            Collections.sort(liste, Sted.SORTER_SMART);
            assertSame(nar, liste.get(0));
            Sted.vektPrioritet = 0.05;
            // With no flagg prioritised, plain distance order puts nar first whatever the weight.
            Sted.prioritertFlagg1 = -999;
            Sted.prioritertFlagg2 = -999;
            Sted.prioritertFlagg3 = -999;
            Collections.sort(liste, Sted.SORTER_SMART);
            assertSame(nar, liste.get(0));
        } finally {
            Sted.prioritertFlagg1 = Sted.prioritertFlagg2 = Sted.prioritertFlagg3 = -999;
            Sted.vektPrioritet = 0.05;
        }
    }

    @Test
    public void underTextGivesDistanceAndHeightAndNamesPlaceNames() {
        Sted topp = new Sted(context, "Fløyen", sted(60.3944, 5.3432), 320, 1);
        topp.setUnderTekst(her);
        // The last constructor argument is 1 here and 0 below; these cases give distance plus
        // height, and a name with the distance in parentheses.
        assertEquals("1.1 km, 320" + context.getString(R.string._m_o_h_), topp.getUnderTekst());
        Sted navn = new Sted(context, "Nordnes", sted(60.3990, 5.3050), 0, 0);
        navn.setUnderTekst(her);
        assertEquals("Nordnes (1.3 km)", navn.getUnderTekst());
        // With no current location, the type 0 place's text is the bare name.
        Sted.setCurrentLocation(null);
        assertEquals("Store Lungegård.", new Sted(context, "Store Lungegårdsvann", her, 0, 1).kortNavn);
        assertEquals("Nordnes", new Sted(context, "Nordnes", her, 0, 0).getUnderTekst());
    }
}
