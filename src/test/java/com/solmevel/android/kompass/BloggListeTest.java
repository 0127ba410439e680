package com.solmevel.android.kompass;

import static com.solmevel.android.kompass.DataLeserTest.sted;
import static com.solmevel.android.kompass.DataLeserTest.ventTil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BloggListeTest implements BloggListe.OnLoadCompleteListener, BloggListe.OnMatchCompleteListener {
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Blogg> lest, matchet;

    @Override
    public void onLoadComplete(BloggListe bloggListe, List<Blogg> liste) {
        lest = liste;
    }

    @Override
    public void onMatchComplete(BloggListe bloggListe, List<Blogg> liste) {
        matchet = liste;
    }

    @Test
    public void readsTheBlogFileAndMatchesEachPostToAPlaceWithin6Km() throws Exception {
        Location her = sted(60.3929, 5.3241);
        Writer w = new OutputStreamWriter(new FileOutputStream(new File(context.getExternalFilesDir(null), "blogg.csv")), "utf8");
        w.write("\"Opp Ulriken\",\"Bratt, men fint\",1,2,3,\"Kari\",\"https://example.org/1\",\"60,3780\",\"5,3650\",4,5\n"
                + "Tur i Oslo,Langt unna,1,2,3,Per,https://example.org/2,59.91,10.75,4,5\n");
        w.close();
        // A fresh load from here, so nothing is downloaded.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("blogg_lat", (float) her.getLatitude()).putFloat("blogg_lon", (float) her.getLongitude())
                .putLong("blogg_time", System.currentTimeMillis()).commit();

        BloggListe blogger = new BloggListe();
        blogger.lastNedLenker(her, this, context);
        ventTil(() -> lest != null);
        assertEquals(2, lest.size());
        assertEquals("Opp Ulriken", lest.get(0).getTittel());
        assertEquals("Bratt, men fint", lest.get(0).getIngress());
        assertEquals("Kari", lest.get(0).getBruker());
        assertEquals("https://example.org/1", lest.get(0).getURL());

        List<Sted> topper = DataLeser.lesInn(context, her,
                new DataOptions("data1.dat", 0, null, null, 1, (short) 11, false), null);
        blogger.matchBlogger(topper, this, context);
        ventTil(() -> matchet != null);
        assertEquals("Ulriken", matchet.get(0).getSted().navn);
        assertEquals(1, matchet.get(0).getSted().antallBlogger);
        assertNull(matchet.get(1).getSted());
    }
}
