/*
 * Starts a local HttpServer that records each requested path and answers every request with the
 * same 256 px PNG. Only the path /5/2/0.png is delayed, held until slowTile is released or 10 s
 * pass. Each test prepares files in the app's external files dir, then builds a provider through
 * started(), which waits until the provider's liste field has been set. The test then polls with
 * waitFor while the main looper runs. The listener fills two shared records: left gets each
 * downloads-left count, and changes counts TilesChanged calls.
 */
package com.solmevel.android.kompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.Tile;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** MyUrlTileProvider against a tile server on 127.0.0.1: download, cache, refresh, downloads left, pruning. */
@RunWith(RobolectricTestRunner.class)
public class MyUrlTileProviderTest {
    private static final long HOUR = 60L * 60 * 1000;
    /**
     * Built once per test instance and used both as the server's response body and as the content
     * of pre-made cache files, so assertArrayEquals can compare served bytes with it.
     */
    private final byte[] tile256 = png(256);
    /**
     * Appended from the server's pool threads while the test thread reads it, hence a concurrent
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final List<Integer> left = new CopyOnWriteArrayList<Integer>();
    /**
     * One count: the handler for /5/2/0.png waits on it, which keeps one download outstanding
     * while a test checks the downloads-left count.
     */
    private final CountDownLatch slowTile = new CountDownLatch(1);
    private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    private HttpServer server;
    /**
     * Incremented by the listener and read inside waitFor conditions; the first test expects
     * exactly one change after one download.
     */
    private int changes;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; started() reads it back from getAddress() to
        // build the URL template.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets other requests be answered while the slow tile's handler is blocked on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.equals("/5/2/0.png")) {
                try {
                    slowTile.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The declared length equals the body size, so the client receives one complete PNG.
            exchange.sendResponseHeaders(200, tile256.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tile256);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releasing the latch first frees any handler still waiting, so stop(0) does not leave a
        // thread blocked for up to 10 s.
        slowTile.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsAMissingTileIntoTheCacheThenServesItFromThere() throws Exception {
        final MyUrlTileProvider provider = started();
        // A miss returns null at once and starts a download. With the template /{z}/{x}/{y}.png,
        // getTile(3, 5, 4) requests /4/3/5.png, and the tile is cached as cache3-5-4.dat in x-y-z
        // order.
        assertNull(provider.getTile(3, 5, 4));
        waitFor(() -> changes == 1);
        assertEquals(Arrays.asList("/4/3/5.png"), requests);
        assertTrue(new File(dir, "cache3-5-4.dat").exists());

        Tile tile = provider.getTile(3, 5, 4);
        assertNotNull(tile);
        assertArrayEquals(tile256, tile.data);
        assertEquals("served from the cache", 1, requests.size());
    }

    @Test
    public void aCachedFileThatIsNotA256TileCountsAsMissing() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, "cache1-2-3.dat"))) {
            // A 10x10 PNG in the file for (1, 2, 3) must be treated as absent and downloaded
            // again.
            out.write(png(10));
        }
        final MyUrlTileProvider provider = started();
        assertNull(provider.getTile(1, 2, 3));
        // Polls getTile itself, so the test ends once the download has replaced the bad file.
        waitFor(() -> provider.getTile(1, 2, 3) != null);
        assertEquals("fetched again", Arrays.asList("/3/1/2.png"), requests);
        assertArrayEquals(tile256, provider.getTile(1, 2, 3).data);
    }

    @Test
    public void aTileOlderThanAWeekIsFetchedAgain() throws Exception {
        // Ages are in hours: 8 * 24 = 192 h is past a week and must be fetched again, while 6 * 24
        // = 144 h is not.
        cached("cache1-1-1.dat", 8 * 24);
        cached("cache2-2-2.dat", 6 * 24);
        MyUrlTileProvider provider = started();
        provider.getTile(1, 1, 1);
        provider.getTile(2, 2, 2);
        // A count of 0 means every queued download has finished, so requests then holds every
        // fetch that happened.
        waitFor(() -> left.contains(0));
        assertEquals(Arrays.asList("/1/1/1.png"), requests);
    }

    @Test
    public void theListenerHearsHowManyDownloadsAreLeft() throws Exception {
        MyUrlTileProvider provider = started();
        // getTile(1, 0, 5) requests the fast /5/1/0.png, and getTile(2, 0, 5) requests /5/2/0.png,
        // which waits on slowTile.
        provider.getTile(1, 0, 5);
        provider.getTile(2, 0, 5);
        waitFor(() -> left.size() == 1);
        // The fast tile is done while the slow one is still held, so the first report is one left.
        assertEquals(1, (int) left.get(0));
        slowTile.countDown();
        waitFor(() -> left.size() == 2);
        assertEquals(0, (int) left.get(1));
    }

    @Test
    public void overTwentyCacheFilesPruneThoseOlderThan24WeeksAtStart() throws Exception {
        // 24 * 7 * 24 + 2 = 4034 hours, two hours past 24 weeks. blogg.csv is just as old but has
        // no cache name, so it must survive.
        File old = cached("cache0-0-0.dat", 24 * 7 * 24 + 2);
        File other = cached("blogg.csv", 24 * 7 * 24 + 2);
        for (int i = 1; i < 20; i++) {
            cached("cache" + i + "-0-9.dat", 1);
        }
        // cache0 plus cache1 to cache19 make twenty cache files, and at twenty nothing is removed.
        started();
        assertTrue("twenty files are kept", old.exists());
        cached("cache20-0-9.dat", 1);
        // With cache20 there are twenty-one cache files, and this start removes only the old one:
        // 20 cache files plus blogg.csv leave 21 entries.
        started();
        assertFalse(old.exists());
        assertTrue(other.exists());
        assertEquals(21, dir.list().length);
    }

    /** A provider whose cache has been read. */
    private MyUrlTileProvider started() throws Exception {
        // The provider fills the {z}, {x} and {y} placeholders for each tile it downloads.
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png";
        final MyUrlTileProvider provider = new MyUrlTileProvider(RuntimeEnvironment.getApplication(), new MyUrlTileProvider.TileListener() {
            @Override
            public void updateDownload(int antall) {
                left.add(antall);
            }

            @Override
            public void TilesChanged() {
                changes++;
            }
        }, 256, 256, baseUrl);
        // The provider fills liste in the background; the tests call getTile only after this field
        // is set.
        waitFor(() -> ReflectionHelpers.getField(provider, "liste") != null);
        return provider;
    }

    /** A cached 256 px tile (or other file), the given number of hours old. */
    private File cached(String name, long hours) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tile256);
        }
        // Backdates the file's modification time by the given hours; the age and pruning tests
        // depend on this.
        file.setLastModified(System.currentTimeMillis() - hours * HOUR);
        return file;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 25 ms give about 5 s before failing. The main looper is idled each round
        // so work posted to it, such as listener calls, runs.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private static byte[] png(int size) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Pixel content is never checked; only the image size and the PNG encoding matter to
            // the tests.
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
