/*
 * Robolectric tests that drive the app's Main activity through camera mode: taking a picture,
 * editing it, saving it with a geotag, sharing it, the preview surviving pauses, and the photos
 * tab of a place. Three shadows stand in for device behaviour: a camera that returns real JPEG
 * bytes and refuses a second open, a canvas that records drawn text, and a bitmap that rejects
 * recycled sources. device() routes every AsyncTask to one background thread and counts unfinished
 * tasks in busy, which step() waits on after each 100 ms of main-looper time. The static lists and
 * fields of the shadows outlive a single test, so device() resets them first. Each test sets up a
 * mode, a GPS fix and the phone's tilt through cameraMode(), surface() and hold() before the
 * shutter, menu or tap helpers act.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmevel.android.kompass.BildeFragment;
import com.solmevel.android.kompass.CameraPreview;
import com.solmevel.android.kompass.InfoFragment;
import com.solmevel.android.kompass.Kompass;
import com.solmevel.android.kompass.KompassFragment;
import com.solmevel.android.kompass.Sted;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Taking, editing, saving and sharing a photo in camera mode; the camera's preview; photos near a place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoTest.JpegCamera.class, PhotoTest.TextCanvas.class, PhotoTest.StrictBitmap.class})
public class PhotoTest {
    /** In Bergen, 770 m from Fløyen, with Sandviksfjellet in view to the north. */
    private static final Location BERGEN = AppRun.location(60.3920, 5.3300);

    /**
     * Robolectric's camera hands the jpeg callback no bytes; this one hands it a real 640 x 480 JPEG.
     * As on a device, a camera opens only while no other is held.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Open can run off the test thread, since the slow test waits for a thread queued inside
         * it, while until() and previewing() iterate this list. The copy-on-write list lets them
         * read it while it grows.
         */
        static final List<Camera> opened = new CopyOnWriteArrayList<>();
        /** While set, an open waits for a permit from it, as when the camera service is slow. */
        static volatile Semaphore slow;
        /**
         * The Camera this shadow belongs to, handed back to the JPEG callback as on a device.
         */
        @RealObject private Camera camera;

        @Implementation
        protected static Camera open() {
            // The no-argument open goes to camera 0, the back camera that device() registers.
            return open(0);
        }

        @Implementation
        protected static Camera open(int id) {
            // Read once into a local, so the null check and the acquire use the same semaphore
            // even if the test thread clears the field in between.
            Semaphore wait = slow;
            if (wait != null) {
                wait.acquireUninterruptibly();
            }
            // Any earlier camera that is not yet released makes this open fail, so an app path
            // that reopens without releasing shows up as an exception.
            for (Camera held : opened) {
                if (!shadowOf(held).isReleased()) {
                    throw new RuntimeException("Fail to connect to camera service");
                }
            }
            // Robolectric's own open does the work; the result is recorded so that previewing()
            // can find the one camera still held.
            Camera camera = ShadowCamera.open(id);
            opened.add(camera);
            return camera;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are never called; the JPEG callback runs at once on
            // the calling thread with a black 640 x 480 image.
            jpeg.onPictureTaken(jpeg(), camera);
        }
    }

    /** Legacy canvases keep no pixels: this one also notes each text it draws, with the canvas width. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Entries look like "480:Sandviksfjellet", the canvas width before the colon. This
         * separates text drawn on screen from text drawn into the 480-wide picture. Cleared in
         * device() and by onScreen().
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            // getWidth() is this canvas's width, not the view's, so the prefix tells which bitmap
            // the text went into.
            drawn.add(getWidth() + ":" + text);
        }
    }

    /** As on a device, a bitmap is not made from a recycled one. */
    @Implements(Bitmap.class)
    public static class StrictBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
            // Mirrors the device error, so a path that crops or turns a bitmap after recycling it
            // fails the test.
            if (source.isRecycled()) {
                throw new RuntimeException("Canvas: trying to use a recycled bitmap " + source);
            }
            return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
        }
    }

    /** AsyncTasks run one at a time, as on a device; this counts those not yet done. */
    private static final AtomicInteger busy = new AtomicInteger();
    // A new single-thread executor for each test. It is shut down in stopTasks(), so one test's
    // tasks cannot leak into the next.
    private ExecutorService tasks;
    private SensorManager sensors;
    private Sensor rotation, magnetic;

    @Before
    public void device() {
        // Daemon threads keep a stuck task from holding the JVM open after the run.
        tasks = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        });
        busy.set(0);
        // The count goes up before the task is queued and down in finally, so a task that throws
        // still returns busy to zero. Otherwise step() would wait its full time on every pass.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            busy.incrementAndGet();
            tasks.execute(() -> {
                try {
                    task.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
        // Photos are read from and written to external storage, so it must report as mounted
        // before Main starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera mounted at 90 degrees; the editor test relies on this to get a 480 x 640
        // upright picture from the 640 x 480 shot.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        sensors = (SensorManager) AppRun.app().getSystemService(Context.SENSOR_SERVICE);
        // Rotation-vector and magnetic-field sensors, fed by hold() to set the phone's tilt and
        // compass accuracy.
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(magnetic);
        AppRun.returningUser();
        // Tests that need another camera-mode value overwrite this before starting Main, as the
        // photos-tab test does.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putString("pref_cammode", "40").commit();
        // Shadow statics survive from one test to the next, so they are emptied here; slow must be
        // null or every open would block.
        TextCanvas.drawn.clear();
        JpegCamera.opened.clear();
        JpegCamera.slow = null;
    }

    @After
    public void stopTasks() {
        // shutdownNow interrupts a task still running, such as an open blocked on a semaphore.
        tasks.shutdownNow();
    }

    @Test
    public void takingAPictureOpensTheEditorWhereTheArrowsAreMoved() {
        // Camera mode must be up, with a fix and the phone upright, before the shutter button is
        // shown.
        Main main = cameraMode();
        BildeFragment editor = shutter(main);
        Kompass kompass = (Kompass) editor.getView().findViewById(R.id.kompasset);
        Bitmap bilde = ReflectionHelpers.getField(kompass, "bilde");
        // The back camera's sensor is turned 90 degrees, so the 640 x 480 picture stands upright.
        assertEquals(480, bilde.getWidth());
        assertEquals(640, bilde.getHeight());

        double vinkel = Math.toDegrees(kompass.getVinkel());
        // A drag 64 px right and 30 px down. The assertions expect the angle to change by 64 /
        // width * 50 degrees; on a 640 px wide view that is 5 degrees. justerY should become 30 /
        // height.
        touch(kompass, MotionEvent.ACTION_DOWN, 100, 50);
        touch(kompass, MotionEvent.ACTION_MOVE, 164, 80);
        touch(kompass, MotionEvent.ACTION_UP, 164, 80);
        double turned = Math.toDegrees(kompass.getVinkel()) - vinkel;
        // Adding 360 and taking the remainder folds a turn that wraps, such as -355, to the same
        // 5.
        assertEquals(64.0 / kompass.getWidth() * 50, (turned + 360) % 360, 0.01);
        assertEquals(30f / kompass.getHeight(), (float) ReflectionHelpers.getField(kompass, "justerY"), 1e-4);

        View v = editor.getView();
        // A quarter of the way along the focus track; the stored value must equal the slider's
        // progress and stay under 1000.
        SeekBar focus = slide(v, R.id.seekFocus, 0.25f);
        assertEquals(focus.getProgress(), (int) ReflectionHelpers.getField(kompass, "konstantFokus2"));
        assertTrue(focus.getProgress() < 1000);
        SeekBar distance = slide(v, R.id.seekDistance, 0.5f);
        String[] km = main.getResources().getStringArray(R.array.skjulnere);
        // The distance slider's progress indexes the skjulnere array. That entry, parsed as an
        // int, becomes the worker's min_avstand, and the matching skjulneretekst entry is shown as
        // the label.
        assertEquals(Integer.parseInt(km[distance.getProgress()]), (int) ReflectionHelpers.getField(main.getWorker(), "min_avstand"));
        assertEquals(main.getResources().getStringArray(R.array.skjulneretekst)[distance.getProgress()],
                text(v, R.id.textDistance));
        SeekBar color = slide(v, R.id.seekColor, 0.5f);
        // The stored colour is one above the progress, so progress 0 gives colour 1.
        assertEquals(color.getProgress() + 1, (int) ReflectionHelpers.getField(kompass, "FARGE"));
        SeekBar markers = slide(v, R.id.seekNumMarkers, 0.2f);
        assertEquals(markers.getProgress(), (int) ReflectionHelpers.getField(kompass, "KAM_ANT_PILER"));
        assertEquals(Integer.toString(markers.getProgress()), text(v, R.id.textNumMarkers));

        // The head-colour slider stays hidden until a heading is typed; after the text reaches the
        // dial it can be moved.
        assertEquals(View.GONE, v.findViewById(R.id.seekHeadColor).getVisibility());
        ((EditText) v.findViewById(R.id.overskrift)).setText("Tur i Bergen");
        // The typed heading reaches the Kompass view only after the main looper runs.
        step(100);
        assertEquals("Tur i Bergen", ReflectionHelpers.getField(kompass, "overskrift"));
        SeekBar headColor = slide(v, R.id.seekHeadColor, 0.5f);
        assertTrue(headColor.getProgress() > 0);
        assertEquals(headColor.getProgress(), (int) ReflectionHelpers.getField(kompass, "headColorIndex"));

        // Back from the editor first asks about the unsaved photo, so the editor stays shown until
        // the positive button is pressed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        step(100);
        assertSame(editor, shown(main));
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.your_photo_is_not_saved), shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step(100);
        assertTrue(shown(main) instanceof KompassFragment);
        // Returning to the compass recreates the preview, whose surface must be created again by
        // hand.
        surface(main);

        // The pixels pass through a temp file; a picture is taken also when it cannot be opened.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "temp.tmp").mkdir());
        // A new fix and the upright pose are needed again before shutter() can find
        // Sandviksfjellet on screen.
        fixAgain();
        hold(0.7071f);
        // With a directory occupying the temp file's name, the picture still arrives at 480 x 640.
        bilde = ReflectionHelpers.getField(shutter(main).getView().findViewById(R.id.kompasset), "bilde");
        assertEquals(480, bilde.getWidth());
        assertEquals(640, bilde.getHeight());
    }

    @Test
    public void savingWritesAGeotaggedJpegWithTheArrowsAndOffersToShowIt() throws IOException {
        Main main = cameraMode();
        shutter(main);
        // The first picture asks whether to geotag; saying yes makes the saved JPEG carry GPS EXIF
        // tags.
        AlertDialog geotag = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.would_you_like_to_tag), shadowOf(geotag).getMessage().toString());
        geotag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Cleared here so that drawn holds only what saving paints into the picture.
        TextCanvas.drawn.clear();
        menu(main, R.id.item_lagre_bilde);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                main.getString(R.string.external_directory)).listFiles();
        assertEquals(1, saved.length);
        // The file name must be thirteen digits followed by .jpg.
        assertTrue(saved[0].getName().matches("\\d{13}\\.jpg"));
        BufferedImage jpeg = ImageIO.read(saved[0]);
        assertEquals(480, jpeg.getWidth());
        assertEquals(640, jpeg.getHeight());
        // Drawn on a 480-wide canvas, so it is the place name painted into the saved picture, not
        // the on-screen dial.
        assertTrue(TextCanvas.drawn.contains("480:Sandviksfjellet"));
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(saved[0].getPath()).getLatLong(latLong));
        // EXIF stores degrees as rationals; 1e-4 degree is about 11 m of latitude.
        assertEquals(BERGEN.getLatitude(), latLong[0], 1e-4);
        assertEquals(BERGEN.getLongitude(), latLong[1], 1e-4);

        AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.bildet_er_lagt_til_i_galleriet_), shadowOf(added).getMessage().toString());
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step(100);
        // The positive button of the saved dialog starts a view intent for the saved file with an
        // image MIME type.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(saved[0].getPath(), view.getData().getPath());
        assertTrue(shown(main) instanceof KompassFragment);
        surface(main);
        fixAgain();
        hold(0.7071f);

        // The geotag question is asked once only.
        shutter(main);
        // The latest dialog is still the saved notice, so the second shutter asked nothing.
        assertSame(added, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharingSavesThePictureAndSendsIt() {
        Main main = cameraMode();
        shutter(main);
        menu(main, R.id.item_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, whose stream extra points at the shared file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.isFile());
        // Sharing saves into the same directory that the save menu item uses.
        assertEquals(main.getString(R.string.external_directory), file.getParentFile().getName());
        step(100);
        assertTrue(shown(main) instanceof KompassFragment);
        surface(main);
    }

    @Test
    public void thePhotosTabOfAPlaceListsTheGeotaggedPhotosWithin1KmNearestFirst() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putString("pref_cammode", "90").commit();
        Main main = AppRun.main();
        AppRun.fix(BERGEN);
        hold(0f);
        // The first place the dial has arrows to; the photos are placed relative to its location.
        Sted sted = arrows(main).get(0);
        // far is 3 km east, near 200 m north, middle 600 m east, and one file has no GPS tags.
        // Only near and middle fall within 1 km, nearest first; the untagged file is left out.
        photo(Environment.DIRECTORY_DCIM, "Camera/far.jpg", sted.location, 0, 3000);
        File near = photo(Environment.DIRECTORY_DCIM, "Camera/near.jpg", sted.location, 200, 0);
        File middle = photo(Environment.DIRECTORY_PICTURES, "Tur/middle.jpg", sted.location, 0, 600);
        photo(Environment.DIRECTORY_PICTURES, "untagged.jpg", null, 0, 0);
        InfoFragment info = photosOf(main, sted);
        GridView grid = (GridView) info.getView().findViewById(R.id.fotogrid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(near.getPath(), grid.getAdapter().getItem(0));
        assertEquals(middle.getPath(), grid.getAdapter().getItem(1));
        // With photos found, the status text is hidden.
        assertEquals(View.GONE, info.getView().findViewById(R.id.fotostatus).getVisibility());
        // Tapping the first grid item opens that photo in a viewer.
        grid.performItemClick(null, 0, 0);
        assertEquals(near.getPath(), shadowOf(main).getNextStartedActivity().getData().getPath());

        // A place more than 1 km from every photo has none.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        step(100);
        fixAgain();
        hold(0f);
        Sted other = null;
        // A place over 5 km from the first one is more than 2 km from every photo, since the
        // farthest photo lies 3 km from the first place.
        for (Sted s : arrows(main)) {
            if (s.location.distanceTo(sted.location) > 5000) {
                other = s;
            }
        }
        // The same InfoFragment comes back for the other place, now showing the none-close message
        // and an empty grid.
        assertSame(info, photosOf(main, other));
        assertEquals(main.getString(R.string.none_close_to_this_location), text(info.getView(), R.id.fotostatus));
        assertEquals(0, ((GridView) info.getView().findViewById(R.id.fotogrid)).getAdapter().getCount());
    }

    /** The saved photo joins the photo list, and the photos on the device stay in it. */
    @Test
    public void aPhotoSavedBeforeTheFirstSearchLeavesTheOtherPhotosFindable() throws IOException {
        Main main = cameraMode();
        shutter(main);
        // Yes to geotagging. After saving, no to showing the photo, so the app stays on the
        // compass.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        menu(main, R.id.item_lagre_bilde);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        step(100);
        surface(main);
        fixAgain();
        hold(0f);
        Sted floyen = arrows(main).get(0);
        // With the Bergen fix, Fløyen is the first place in the dial's list.
        assertEquals("Fløyen", floyen.navn);
        File near = photo(Environment.DIRECTORY_DCIM, "Camera/near.jpg", floyen.location, 200, 0);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                main.getString(R.string.external_directory)).listFiles()[0];
        GridView grid = (GridView) photosOf(main, floyen).getView().findViewById(R.id.fotogrid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(near.getPath(), grid.getAdapter().getItem(0));
        // near is 200 m from Fløyen, and the saved photo is tagged at Bergen, 770 m away, so near
        // comes first.
        assertEquals(saved.getPath(), grid.getAdapter().getItem(1));
    }

    @Test
    public void theCameraComesBackAfterAPauseWhileItOpens() {
        // The launcher activity forwards to Main; building Main from that intent through a
        // controller allows pause and resume.
        Intent intent = shadowOf(AppRun.start(AppRun.launcherIntent())).getNextStartedActivity();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        Main main = controller.get();
        AppRun.fix(BERGEN);
        // Paused when the camera has opened and waits for the preview's surface.
        until(() -> JpegCamera.opened.size() == 1);
        controller.pause();
        step(100);
        controller.resume();
        surface(main);
        hold(0.7071f);
        previewing(main);

        // Paused and resumed while the camera is still opening.
        Semaphore slow = new Semaphore(0);
        // From here every open blocks until a permit is released.
        JpegCamera.slow = slow;
        controller.pause();
        step(100);
        controller.resume();
        // Once the opening thread is parked on the semaphore, pause and resume happen while the
        // open is still in progress.
        until(slow::hasQueuedThreads);
        controller.pause();
        controller.resume();
        // Clearing the field before releasing means any later open does not block; the single
        // permit frees the open already waiting.
        JpegCamera.slow = null;
        slow.release();
        surface(main);
        hold(0.7071f);
        // previewing() checks that exactly one camera is still held after both interrupted opens.
        previewing(main);
    }

    @Test
    public void theFrontCameraPreviewIsTurnedByItsOwnMounting() {
        // Both cameras mounted at 270 degrees: the back preview turns 270, the mirrored front one 90.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Main main = cameraMode();
        // The back camera's display orientation follows its mounting, 270.
        assertEquals(270, shadowOf(previewing(main)).getDisplayOrientation());
        main.findViewById(R.id.knappBildeinnstillinger).performClick();
        main.findViewById(R.id.frontcam).performClick();
        // Switching to the front camera through the settings panel reopens the camera, given 3 s
        // of steps.
        step(3000);
        // The front camera is mirrored, so its 270 mounting gives (360 - 270) % 360 = 90.
        assertEquals(90, shadowOf(previewing(main)).getDisplayOrientation());
    }

    // --- the device and the user ---

    /** Starts Main at Bergen, lets the camera come up and raises the phone. */
    private Main cameraMode() {
        Main main = AppRun.main();
        AppRun.fix(BERGEN);
        surface(main);
        hold(0.7071f);
        // Mode 2 is the camera view the shutter button belongs to.
        assertEquals(2, ((Kompass) main.findViewById(R.id.kompasset)).getModus());
        return main;
    }

    /** A device creates the camera preview's surface once the view is shown; Robolectric does not. */
    private static void surface(Main main) {
        // The preview is looked up by the fixed id 998877.
        CameraPreview preview = (CameraPreview) main.findViewById(998877);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied first, since a surfaceCreated handler may add or remove
        // callbacks during the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The camera opens and starts previewing on background work and posted messages, so time
        // must pass.
        step(3000);
    }

    /** The one camera the app holds shows its picture on the preview. */
    private static Camera previewing(Main main) {
        List<Camera> held = new ArrayList<>();
        for (Camera camera : JpegCamera.opened) {
            // Released cameras are skipped, so earlier opens that were closed properly do not
            // count.
            if (!shadowOf(camera).isReleased()) {
                held.add(camera);
            }
        }
        assertEquals(1, held.size());
        assertTrue(shadowOf(held.get(0)).isPreviewing());
        // The camera must draw onto this preview's holder, not an older one.
        assertSame(((CameraPreview) main.findViewById(998877)).getHolder(), shadowOf(held.get(0)).getPreviewDisplay());
        return held.get(0);
    }

    /** Waits, up to 10 s, for the background work to reach the state. */
    private static void until(BooleanSupplier state) {
        for (int i = 0; i < 2000 && !state.getAsBoolean(); i++) {
            AppRun.waitForBackground();
        }
        // Fails if the state was not reached within the attempts.
        assertTrue(state.getAsBoolean());
    }

    /** The device's next GPS fix, a few metres on. */
    private static void fixAgain() {
        // 0.0001 degree is about 11 m north and, at a latitude near 60.39 where cos is about
        // 0.494, about 5.5 m east.
        AppRun.fix(AppRun.location(BERGEN.getLatitude() + 0.0001, BERGEN.getLongitude() + 0.0001));
    }

    /** Turns the phone (compass calibrated) about its x axis: x 0 lies flat, 0.7071 stands upright. */
    private void hold(float x) {
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            // High accuracy goes to every listener first, so the app treats the compass as
            // calibrated before the readings arrive.
            listener.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetic, new float[] {0f, 20f, -40f}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[] {x, 0f, 0f}).build());
        step(3000);
    }

    /** Takes a picture; the editor shows it with the arrows over it. */
    private static BildeFragment shutter(Main main) {
        View knapp = main.findViewById(R.id.knappTaBilde);
        // The shutter button only shows in camera mode; a click on a hidden button would test
        // nothing.
        assertTrue(knapp.isShown());
        knapp.performClick();
        // The editor rebuilds its arrows 2.5 s and 6 s after it opens, each time only if a second
        // has passed on the wall clock since the last rebuild.
        step(2600);
        // A real sleep, because idleFor advances only the looper's clock while the rebuild check
        // reads the wall clock.
        sleep(1100);
        step(4000);
        BildeFragment editor = (BildeFragment) shown(main);
        Kompass kompass = (Kompass) editor.getView().findViewById(R.id.kompasset);
        // The taken picture must show the arrow labels, Sandviksfjellet among them.
        assertTrue(onScreen(kompass).contains("Sandviksfjellet"));
        return editor;
    }

    private static Fragment shown(Main main) {
        // Every screen is shown under the same fragment tag, so this returns whichever one is
        // current; it must also be visible.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("KOMPASS");
        assertTrue(fragment.isVisible());
        return fragment;
    }

    private static void menu(Main main, int id) {
        // The menu is rebuilt for the current fragment before the item's visibility is checked.
        main.supportInvalidateOptionsMenu();
        step(100);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.my_toolbar);
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        // performIdentifierAction returns true only when an item with that id handled the action.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        step(3000);
    }

    private static List<String> onScreen(View view) {
        // Cleared first, so only this draw's texts are returned.
        TextCanvas.drawn.clear();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        List<String> texts = new ArrayList<>();
        for (String s : TextCanvas.drawn) {
            // Cuts the width and colon prefix, leaving the drawn text.
            texts.add(s.substring(s.indexOf(':') + 1));
        }
        return texts;
    }

    /** The places the compass dial shows arrows to, once it has worked them out. */
    private static List<Sted> arrows(Main main) {
        List<Sted> arrows = ReflectionHelpers.getField(main.findViewById(R.id.kompasset), "visKompassListe");
        // More than one place is needed: the photos-tab test picks a second, distant one.
        assertTrue(arrows.size() > 1);
        return arrows;
    }

    /** Selects the place by tapping its arrow, opens its info and there the photos tab. */
    private static InfoFragment photosOf(Main main, Sted sted) {
        tap((Kompass) main.findViewById(R.id.kompasset), sted);
        // The tap must have selected exactly this place before its info opens.
        assertSame(sted, main.getValgtTopp());
        menu(main, R.id.item_info);
        InfoFragment info = (InfoFragment) shown(main);
        info.getView().findViewById(R.id.rphoto).performClick();
        step(1000);
        return info;
    }

    /** Taps the compass dial (mode 0) halfway out along the arrow to the place. */
    private static void tap(Kompass kompass, Sted sted) {
        onScreen(kompass);
        // The arrow's screen angle is the dial's rotation plus the bearing to the place; 0.5 taps
        // halfway out from the centre.
        AppRun.tapDial(kompass, Math.toDegrees(kompass.getVinkel()) + kompass.getLocation().bearingTo(sted.location), 0.5);
        step(100);
    }

    /**
     * Lets time pass as on a device, where background work keeps up with the clock: after each
     * 100 ms the AsyncTasks (saving, reading photos, the arrow lists) get up to 3 s to finish.
     */
    private static void step(long millis) {
        for (long t = 0; t <= millis; t += 100) {
            // The first pass advances no time and each later one 100 ms, so step(250) runs passes
            // at 0, 100 and 200 and moves the clock 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t == 0 ? 0 : 100));
            // After each slice of clock time, the loop waits while busy counts unfinished
            // AsyncTasks, for at most 600 waits.
            for (int i = 0; i < 600 && busy.get() > 0; i++) {
                AppRun.waitForBackground();
            }
            // Runs whatever the background tasks posted back to the main thread, such as their
            // results.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test rather than shortening the wait.
            throw new AssertionError(e);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the view only reads the action and
        // coordinates.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // MotionEvents come from a pool and are returned after dispatch.
        event.recycle();
    }

    /** Lifts a finger at the given fraction of the slider's track. */
    private static SeekBar slide(View root, int id, float fraction) {
        SeekBar bar = (SeekBar) root.findViewById(id);
        // Positions inside the padded track. With a width of 300, padding of 20 on each side and a
        // fraction of 0.25, x = 20 + 0.25 * 260 = 85.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        return bar;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An all-black 640 x 480 JPEG, landscape like the sensor output, so the 90-degree back
            // camera yields a 480 x 640 picture.
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A JPEG taken {@code north} and {@code east} metres from the spot, or untagged without one. */
    static File photo(String folder, String name, Location spot, double north, double east) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // Creates subfolders such as Camera or Tur, so the photo search must look below the public
        // folder itself.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (spot != null) {
            // 111195 m per degree of latitude (Earth's mean radius times pi / 180); 200 m north
            // adds about 0.0018 degree.
            double lat = spot.getLatitude() + north / 111195;
            // A degree of longitude shrinks by cos(latitude); near 60.39 degrees, 3000 m east is
            // about 3000 / 54940, roughly 0.0546 degree.
            double lon = spot.getLongitude() + east / (111195 * Math.cos(Math.toRadians(lat)));
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
            // The references are fixed to N and E, so the spot and offsets must keep both
            // coordinates positive.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lon));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            exif.saveAttributes();
        }
        return file;
    }

    private static String dms(double degrees) {
        // Degrees, minutes and thousandths of a second as EXIF rationals; 60.39 gives d = 60, m =
        // 23 and s = round(0.4 * 60 * 1000) = 24000, so "60/1,23/1,24000/1000".
        int d = (int) degrees;
        int m = (int) ((degrees - d) * 60);
        // Rounding seconds to a thousandth keeps the position to well under a metre.
        long s = Math.round(((degrees - d) * 60 - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }
}
