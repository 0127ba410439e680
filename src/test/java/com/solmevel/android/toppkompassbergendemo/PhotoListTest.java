package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.solmevel.android.kompass.PhotoList;

import java.io.File;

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
        File near = PhotoTest.photo(Environment.DIRECTORY_DCIM, "near.jpg", at(0), 200, 0);
        PhotoTest.photo(Environment.DIRECTORY_DCIM, "edge.jpg", at(0), 990, 0);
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
}
