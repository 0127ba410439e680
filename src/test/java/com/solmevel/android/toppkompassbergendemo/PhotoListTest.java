package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.solmevel.android.kompass.PhotoList;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The photo list behind the photo grids: reads near a spot, as the grid shows them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListTest {
    private static final double LAT = 60.39, LON = 5.33;

    @Test
    public void aReadAtANearbySpotLeavesTheGridAloneUntilItIsToldOnItsOwnThread() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File near = photo("near.jpg", 200);
        photo("edge.jpg", 990);
        // The worker's part of each read runs at once; what it hands the UI thread waits there.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhotoList photos = new PhotoList();
        Activity activity = Robolectric.setupActivity(Activity.class);
        GridView grid = new GridView(activity);
        ListAdapter adapter = photos.getAdapter(activity);
        grid.setAdapter(adapter);
        PhotoList.PhotoReadListener listener = (photo, status, text) -> { };
        photos.readPhotos(listener, at(0));
        AppRun.pass(0);
        assertEquals(2, adapter.getCount());
        Bitmap edge = ((BitmapDrawable) ((ImageView) adapter.getView(1, null, grid)).getDrawable()).getBitmap();

        // 50 m south, edge.jpg is over 1 km away.
        photos.readPhotos(listener, at(-50));
        assertEquals(2, adapter.getCount());
        assertFalse(edge.isRecycled());
        AppRun.pass(0);
        assertEquals(1, adapter.getCount());
        assertEquals(near.getPath(), adapter.getItem(0));

        // Two photos from the same spot, and a photo with itself, compare as equal.
        PhotoList.Photo a = photos.new Photo("a.jpg", at(100)), b = photos.new Photo("b.jpg", at(100));
        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
        assertEquals(0, a.compareTo(a));
    }

    private static Location at(double north) {
        return AppRun.location(LAT + north / 111195, LON);
    }

    /** A small JPEG in the camera folder, geotagged {@code north} metres from the spot. */
    private static File photo(String name, double north) throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File file = new File(dcim, name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(LAT + north / 111195));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(LON));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return file;
    }

    private static String dms(double degrees) {
        return (int) degrees + "/1,0/1," + Math.round((degrees - (int) degrees) * 3600 * 1000) + "/1000";
    }
}
