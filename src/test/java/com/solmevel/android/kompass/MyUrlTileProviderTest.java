package com.solmevel.android.kompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.maps.model.Tile;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyUrlTileProviderTest {
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final byte[] tile256 = png(256);
    private HttpServer server;
    private String baseUrl;
    private int changes;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, tile256.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tile256);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsAMissingTileIntoTheCacheThenServesItFromThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final MyUrlTileProvider provider = new MyUrlTileProvider(app, listener(), 256, 256, baseUrl);
        waitFor(() -> provider.getTile(3, 5, 4) == null && requests.size() == 1);
        assertEquals("/4/3/5.png", requests.get(0));
        waitFor(() -> changes == 1);
        assertTrue(new File(app.getExternalFilesDir(null), "cache3-5-4.dat").exists());

        Tile tile = provider.getTile(3, 5, 4);
        assertNotNull(tile);
        assertArrayEquals(tile256, tile.data);
        assertEquals("served from the cache", 1, requests.size());
    }

    @Test
    public void aCachedFileThatIsNotA256TileCountsAsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "cache1-2-3.dat"))) {
            out.write(png(10));
        }
        final MyUrlTileProvider provider = new MyUrlTileProvider(app, listener(), 256, 256, baseUrl);
        assertNull(provider.getTile(1, 2, 3));
        waitFor(() -> provider.getTile(1, 2, 3) != null);
        assertEquals("fetched again", "/3/1/2.png", requests.get(0));
        assertArrayEquals(tile256, provider.getTile(1, 2, 3).data);
    }

    private MyUrlTileProvider.TileListener listener() {
        return new MyUrlTileProvider.TileListener() {
            @Override
            public void updateDownload(int antall) {
            }

            @Override
            public void TilesChanged() {
                changes++;
            }
        };
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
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
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
