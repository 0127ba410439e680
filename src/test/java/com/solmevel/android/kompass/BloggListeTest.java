/*
 * Robolectric tests for BloggListe. The test class itself is the load and match listener, and it
 * stores each delivered list in lest or matchet. ferskFil writes a three-post blog.csv and marks
 * it as freshly loaded for the same position, so the load reads the file instead of downloading.
 * The tests cover parsing the file and matching posts to places within 6 km, clearing the list
 * during a load, and a download cut off midway, which must show a toast and leave the saved load
 * position and time untouched.
 */
package com.solmevel.android.kompass;

import static com.solmevel.android.kompass.DataLeserTest.sted;
import static com.solmevel.android.kompass.DataLeserTest.ventTil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BloggListeTest implements BloggListe.OnLoadCompleteListener, BloggListe.OnMatchCompleteListener {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both stay null until the matching callback runs; the tests poll for that with ventTil.
     */
    private List<Blogg> lest, matchet;

    @Override
    public void onLoadComplete(BloggListe bloggListe, List<Blogg> liste) {
        lest = liste;
    }

    @Override
    public void onMatchComplete(BloggListe bloggListe, List<Blogg> liste) {
        matchet = liste;
    }

    /** Three posts in blogg.csv (the last 6.4 km from Løvstakken, the nearest place) and a fresh load from the returned place, so nothing is downloaded. */
    private Location ferskFil() throws IOException {
        Location her = sted(60.3929, 5.3241);
        Writer w = new OutputStreamWriter(new FileOutputStream(new File(context.getExternalFilesDir(null), "blogg.csv")), "utf8");
        // The first line quotes its fields, so the commas inside "Bratt, men fint" and the decimal
        // commas in "60,3780" stay part of their fields. The other two lines are unquoted. Fields
        // six to nine are user, URL, latitude and longitude.
        w.write("\"Opp Ulriken\",\"Bratt, men fint\",1,2,3,\"Kari\",\"https://example.org/1\",\"60,3780\",\"5,3650\",4,5\n"
                + "Tur i Oslo,Langt unna,1,2,3,Per,https://example.org/2,59.91,10.75,4,5\n"
                + "Sør for byen,Litt utenfor,1,2,3,Ola,https://example.org/3,60.32,5.40,4,5\n");
        w.close();
        // Storing this position with the current time marks blogg.csv as fresh for here.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("blogg_lat", (float) her.getLatitude()).putFloat("blogg_lon", (float) her.getLongitude())
                .putLong("blogg_time", System.currentTimeMillis()).commit();
        return her;
    }

    @Test
    public void readsTheBlogFileAndMatchesEachPostToAPlaceWithin6Km() throws Exception {
        Location her = ferskFil();

        BloggListe blogger = new BloggListe();
        blogger.lastNedLenker(her, this, context);
        // Polls for up to about 2 s while letting the main looper deliver the result.
        ventTil(() -> lest != null);
        assertEquals(3, lest.size());
        assertEquals("Opp Ulriken", lest.get(0).getTittel());
        assertEquals("Bratt, men fint", lest.get(0).getIngress());
        assertEquals("Kari", lest.get(0).getBruker());
        assertEquals("https://example.org/1", lest.get(0).getURL());

        // Reads the bundled peaks synchronously with the same options DataLeserTest uses for
        // data1.dat.
        List<Sted> topper = DataLeser.lesInn(context, her,
                new DataOptions("data1.dat", 0, null, null, 1, (short) 11, false), null);
        blogger.matchBlogger(topper, this, context);
        ventTil(() -> matchet != null);
        // Only the first post matches: Ulriken, whose post count becomes 1. The Oslo post has no
        // place nearby, and the third lies 6.4 km from its nearest peak.
        assertEquals("Ulriken", matchet.get(0).getSted().navn);
        assertEquals(1, matchet.get(0).getSted().antallBlogger);
        assertNull(matchet.get(1).getSted());
        assertNull("beyond 6 km", matchet.get(2).getSted());
    }

    @Test
    public void clearingDuringALoadLetsTheNextLoadRunAndDeliverOnTheMainThread() throws Exception {
        Location her = ferskFil();
        List<Runnable> venter = new ArrayList<Runnable>();
        // The queued first task is never run, so that load never finishes.
        ShadowPausedAsyncTask.overrideExecutor(venter::add);
        BloggListe blogger = new BloggListe();
        blogger.lastNedLenker(her, this, context);
        // A new fix clears the list while the load is still running, then loads again.
        blogger.slettAlle();
        // From here the next task's background work runs at once on this thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        blogger.lastNedLenker(her, this, context);
        // The task has read the file; its posts reach the list only with the result, on the main thread.
        assertEquals(0, blogger.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Three posts, not six: only the second load ever delivers its result.
        assertEquals(3, blogger.size());
        assertEquals(3, lest.size());
    }

    @Test
    public void aDownloadCutOffShowsTheErrorAndIsNotRecordedAsDone() throws Exception {
        // Saved position (60, 5) and time 1000 ms make the last load look old and elsewhere, so a
        // download starts.
        Location her = sted(60.3929, 5.3241);
        // The last load was long ago, so the posts are downloaded again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("blogg_lat", 60f).putFloat("blogg_lon", 5f).putLong("blogg_time", 1000L).commit();
        // A proxy on this machine answers for the blog host and drops the connection midway.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread svar = new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String linje;
                // Reads the request headers up to the blank line before answering.
                while ((linje = in.readLine()) != null && !linje.isEmpty()) {
                }
                // The body is 70 characters long, so the chunk header is "46". The socket then
                // closes without the final zero-length chunk, so the body stops inside the line
                // "Tur".
                String del = "Opp Ulriken,Fint,1,2,3,Kari,https://example.org/1,60.378,5.365,4,5\nTur";
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + Integer.toHexString(del.length()) + "\r\n" + del + "\r\n").getBytes("utf8"));
            } catch (IOException e) {
            }
        });
        svar.start();
        ProxySelector vanlig = ProxySelector.getDefault();
        // Every URI is sent to the local server as an HTTP proxy, so the blog request arrives at
        // the thread above.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getLocalPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            // Runs the load inline; idling the main looper then delivers its result and the toast.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            new BloggListe().lastNedLenker(her, this, context);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The default proxy is restored and the server thread is closed and joined even if the
            // load throws.
            ProxySelector.setDefault(vanlig);
            server.close();
            svar.join();
        }
        assertEquals(context.getString(R.string.kunne_ikke_lese_fra_fjellforum_no), ShadowToast.getTextOfLatestToast());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The failed download leaves both the old time and the old latitude in place.
        assertEquals(1000L, p.getLong("blogg_time", 0));
        assertEquals(60f, p.getFloat("blogg_lat", 0), 0f);
    }
}
