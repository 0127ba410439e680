/*
 * Drives the gpstracks menu of Main end to end. record() hands a freshly created TrackRecorder to
 * Main's bindService, and step() feeds it location fixes at 11 s apart. menu() fires an options
 * item and lets posted work run, and until() lets time pass until background work shows its
 * result. GPX files and photos are written to external storage first. Map lines, the shown
 * fragment and the recorder's backup time are read or moved through reflection. T0, lat and fixes
 * carry one timeline through each test, so helpers must be called in test order.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.solmevel.android.kompass.SporLeser;
import com.solmevel.android.kompass.TrackInfo;
import com.solmevel.android.kompass.TrackRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The gpstracks menu: record, save, cancel, open, summary and unload, as Main runs them. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /**
     * Fixed epoch in ms that all fix times, GPX times and file dates count from, so dates in names
     * and files are the same on every run.
     */
    private static final long T0 = 1_750_000_000_000L;
    private Main main;
    private TrackRecorder recorder;
    /**
     * Latitude of the last walked fix; walk() moves it north and tests add small offsets to it.
     */
    private double lat = 60.39;
    /**
     * Fixes sent so far in this test; each new one is timed 11 s after the last.
     */
    private int fixes;
    /**
     * The "Kompass" folder on external storage, where tracks are saved to and listed from.
     */
    private File dir;

    @Before
    public void mainRuns() throws Exception {
        // Marks external storage as mounted, so saving and listing tracks there can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "Kompass");
        AppRun.returningUser();
        // The user taps: the screen is in touch mode, where a list selects nothing by itself.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Main is started after touch mode is set, so its lists are built in that mode.
        main = AppRun.main();
    }

    @Test
    public void recordKeepsGoodFixesDrawsTheLineWritesTheBackupAndResumes() {
        record();
        assertEquals(TrackRecorder.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        // Before any fix, the foreground notification says it is waiting for GPS.
        assertEquals(main.getString(R.string.waiting_for_gps), text(shadowOf(recorder).getLastForegroundNotification()));
        walk(3);
        Location poor = AppRun.location(lat + 0.001, 5.32);
        // Accuracy 31 m; the recorder is expected to drop this fix.
        poor.setAccuracy(31);
        step(poor);
        // 0.00002° of latitude is about 2.2 m from the last fix; the test expects this too-close
        // fix to be dropped as well, leaving 3.
        step(AppRun.location(lat + 0.00002, 5.32));
        assertEquals(3, recorder.getNumPoints());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(main.getString(R.string.recording_track), text(shadowOf(notifications).getNotification(5)));
        // 3100 ms pass before the map is read, so the line has been redrawn.
        AppRun.pass(3100);
        assertEquals(3, linePoints().size());

        walkUntilBackup();
        assertTrue(new File(main.getExternalFilesDir(null), "track.bak").exists());

        // The app is gone; on the next start Main finds the backup and the new recorder takes it up.
        TrackRecorder before = recorder;
        // The backup was written after 13 fixes; the new recorder must reload them.
        recorder = serviceForBind();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.tracking_resumed)));
        main = AppRun.main();
        until(() -> recorder.getNumPoints() == before.getNumPoints());
        // Index 11 is the twelfth point, one that exists only if the backup was read back.
        assertEquals(before.getPoints().get(11).getLatitude(), recorder.getPoints().get(11).getLatitude(), 0);
        assertTrue(item(R.id.savetrack).isVisible());
    }

    @Test
    public void saveWritesTheGpxUnderAFreeNameThenShowsTheSummary() throws Exception {
        record();
        walk(1);
        // With one point, saving is refused with a toast.
        menu(R.id.savetrack);
        assertEquals(main.getString(R.string.nothing_is_recorded_yet), ShadowToast.getTextOfLatestToast());
        walk(2);
        // Waits until the worker's list is filled before the second save.
        until(() -> main.getWorker().getListe() != null);
        menu(R.id.savetrack);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("newfiledialog");
        TextView name = (TextView) dialog.getDialog().findViewById(R.id.newfilename);
        Location first = recorder.getPoints().get(0);
        // The default name is "Fløyen" plus the first fix's date, with '/' turned into '.', so
        // 6/15/25 becomes 6.15.25.
        assertEquals("Fløyen " + DateFormat.getDateFormat(main).format(new Date(first.getTime())).replace('/', '.'), name.getText().toString());

        // tur.gpx already exists, so saving as "tur" must pick the free name tur-2.gpx.
        assertTrue(dir.mkdirs() && new File(dir, "tur.gpx").createNewFile());
        name.setText("tur");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> main.getString(R.string.your_track_has_been_saved).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        String gpx = new String(Files.readAllBytes(new File(dir, "tur-2.gpx").toPath()), "UTF-8");
        SimpleDateFormat utc = SporLeser.getDateFormatter();
        for (Location p : recorder.getPoints()) {
            // Each point must be written with its exact lat, lon, altitude and UTC time, in this
            // layout.
            assertTrue(gpx.contains("<trkpt lat=\"" + p.getLatitude() + "\" lon=\"" + p.getLongitude() + "\">\n<ele>" + p.getAltitude()
                    + "</ele>\n<time>" + utc.format(new Date(p.getTime())) + "</time>"));
        }
        // Counting "<trkpt" splits: "a<trkptb<trkptc" gives 3 parts, so 2 points. Here exactly 3
        // points must be written.
        assertEquals(3, gpx.split("<trkpt").length - 1);

        // Confirming the saved message opens the TrackInfo summary titled "tur", and the recorder
        // stops itself.
        answer(main.getString(R.string.your_track_has_been_saved), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof TrackInfo);
        assertEquals("tur", ReflectionHelpers.getField(shown(), "title"));
        assertTrue(shadowOf(recorder).isStoppedBySelf());
    }

    @Test
    public void cancelAsksThenStopsAndDropsTheBackupButCancelsAtOnceWithUnderTwoPoints() {
        record();
        // One point is under two, so cancel needs no question.
        walk(1);
        menu(R.id.canceltrack);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.recording_cancelled)));
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        assertTrue(item(R.id.record).isVisible());

        record();
        walkUntilBackup();
        File backup = new File(main.getExternalFilesDir(null), "track.bak");
        assertTrue(backup.exists());
        menu(R.id.canceltrack);
        // With a backup, cancel only asks; the recorder runs until the answer.
        assertFalse(shadowOf(recorder).isStoppedBySelf());
        answer(main.getString(R.string.are_you_sure_you_want_to_cancel_the_recording), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        assertFalse(backup.exists());
    }

    @Test
    public void openListsTracksNewestFirstLoadsOneAndDeletesOnLongPress() throws Exception {
        menu(R.id.opentrack);
        // With no tracks yet, open shows a toast instead of a list.
        assertEquals(main.getString(R.string.you_haven_t_recorded_any_tracks_yet), ShadowToast.getTextOfLatestToast());

        // The two files' dates are 60 s apart, so "new" must be listed first. notes.txt is not a
        // .gpx file and must not be listed.
        gpx("old", 60.3932, 5.3250, 3).setLastModified(T0);
        gpx("new", 60.3962, 5.3286, 3).setLastModified(T0 + 60_000);
        new File(dir, "notes.txt").createNewFile();
        ListView list = chooser();
        assertEquals(2, list.getCount());
        assertEquals("new.gpx", list.getItemAtPosition(0));
        assertEquals("old.gpx", list.getItemAtPosition(1));

        // A long press on position 1 asks about "old.gpx" by name; the yes button deletes it and
        // the list shrinks to 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        AppRun.pass(0);
        answer(main.getString(R.string.are_you_sure_you_like_to_delete) + "old.gpx?", DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(dir, "old.gpx").exists());
        assertEquals(1, list.getCount());

        List<Location> before = main.getWorker().getLinePoints();
        list.performItemClick(null, 0, 0);
        // Compares list identity, not contents: loading swaps in a new list object.
        until(() -> main.getWorker().getLinePoints() != before);
        assertEquals(3, linePoints().size());
        // The camera centres on 60.3962, the first point of "new", at zoom 12.
        assertEquals(60.3962, map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(12, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void summaryDrawsTheProfileSharesItAndFindsPhotosAlongTheTrack() throws Exception {
        AppRun.fix(AppRun.location(60.3950, 5.3300));
        until(() -> main.getWorker().getListe() != null);
        // 60 points take latitude from 60.3885 to 60.3944 and longitude from 5.3255 to 5.3432.
        gpx("floyen", 60.3885, 5.3255, 60);
        open("floyen.gpx");
        // Point 20 lies at 60.3905, 5.3315 at T0 + 20 min. This photo is about 11 m from it, taken
        // at the same minute; "elsewhere" is about 10 km off.
        photo("along.jpg", 60.3906, 5.3316, T0 + 20 * 60_000);
        photo("elsewhere.jpg", 60.30, 5.20, T0 + 20 * 60_000);
        // The user leaves and comes back while the profile is drawn: the drawing begun first ends
        // without showing, and the one begun on return is shown.
        List<Runnable> drawing = new ArrayList<Runnable>();
        // Profile drawings are held in this list, not run, so their order can be chosen.
        ShadowPausedAsyncTask.overrideExecutor(drawing::add);
        menu(R.id.tracksummary);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppRun.pass(0);
        // Later AsyncTasks run normally again; the held ones are run by hand below.
        ShadowPausedAsyncTask.overrideExecutor(null);
        drawing.get(0).run();
        AppRun.pass(0);
        assertFalse(ReflectionHelpers.<Boolean>getField(shown(), "imageOK"));
        for (int i = 1; i < drawing.size(); i++)
            drawing.get(i).run();
        until(() -> ReflectionHelpers.<Boolean>getField(shown(), "imageOK"));
        assertEquals(ReflectionHelpers.getField(shown(), "bilde"), ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageView1)).getDrawable()).getBitmap());

        // The first picture MediaStore takes here gets id 1; its stream is caught (Robolectric's own
        // media provider cannot open files under Java 17).
        Uri picture = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(picture, jpeg);
        menu(R.id.item_share);
        // Bytes 0xFF, 0xD8 start every JPEG. The & 0xFF keeps the signed byte -1 from becoming
        // 0xFFFFFFFF, so 0xFF << 8 | 0xD8 gives 0xFFD8.
        assertEquals(0xFFD8, ((jpeg.toByteArray()[0] & 0xFF) << 8) | (jpeg.toByteArray()[1] & 0xFF));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share intent is wrapped in a chooser, inside EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(picture, share.getParcelableExtra(Intent.EXTRA_STREAM));

        main.findViewById(R.id.rphoto).performClick();
        // Photo search is done once its status view is GONE; only the photo along the track may
        // match.
        until(() -> main.findViewById(R.id.fotostatus).getVisibility() == View.GONE);
        GridView grid = (GridView) main.findViewById(R.id.fotogrid);
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(((String) grid.getAdapter().getItem(0)).endsWith("along.jpg"));

        // Back leaves the summary, so the short track can be opened from Main's menu.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gpx("short", 60.3932, 5.3250, 2);
        open("short.gpx");
        menu(R.id.tracksummary);
        // A track of two points is too short to summarise.
        assertEquals(main.getString(R.string.your_track_is_too_short), ((TextView) main.findViewById(R.id.tinfo)).getText().toString());
    }

    @Test
    public void unloadTakesTheLineOffAndHidesUnloadAndSummary() throws Exception {
        gpx("tur", 60.3962, 5.3286, 3);
        open("tur.gpx");
        assertTrue(item(R.id.unloadtrack).isVisible());
        menu(R.id.unloadtrack);
        assertTrue(lines().isEmpty());
        assertFalse(item(R.id.unloadtrack).isVisible());
        assertFalse(item(R.id.tracksummary).isVisible());
    }

    // Android's part of "record": the service the app starts is created and its binder handed to
    // the app's bindService.
    private void record() {
        // The binder must be registered before the menu click, because that click is what calls
        // bindService.
        recorder = serviceForBind();
        menu(R.id.record);
    }

    private TrackRecorder serviceForBind() {
        Intent intent = new Intent(main, TrackRecorder.class);
        // create() runs onCreate only, as Android does before a service is bound.
        TrackRecorder service = Robolectric.buildService(TrackRecorder.class, intent).create().get();
        // Main's bindService for this component now gets this service's binder.
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, TrackRecorder.class), service.onBind(intent));
        return service;
    }

    private Menu options() {
        // The options menu as Robolectric built it for main.
        return shadowOf(main).getOptionsMenu();
    }

    private android.view.MenuItem item(int id) {
        return options().findItem(id);
    }

    private void menu(int id) {
        // Goes through onMenuItemSelected as a tap would; pass(0) then runs what the handler
        // posted.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(id));
        AppRun.pass(0);
    }

    private void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked before the click, so answering the wrong dialog fails.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        AppRun.pass(0);
    }

    private ListView chooser() {
        menu(R.id.opentrack);
        // The tag is looked up as Main sets it.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("filechooserialog");
        return (ListView) dialog.getDialog().findViewById(R.id.listView);
    }

    private void open(String file) {
        ListView list = chooser();
        // Kept to compare by identity; see until() below.
        List<Location> before = main.getWorker().getLinePoints();
        list.performItemClick(null, indexOf(list, file), 0);
        until(() -> main.getWorker().getLinePoints() != before);
    }

    private static int indexOf(ListView list, String file) {
        for (int i = 0; i < list.getCount(); i++) {
            if (file.equals(list.getItemAtPosition(i))) return i;
        }
        // A missing file fails the test here, not at a wrong index.
        throw new AssertionError(file + " not listed");
    }

    /** n fixes northwards, 10 m apart. */
    private void walk(int n) {
        for (int i = 0; i < n; i++) {
            // 10 / 111000 is about 0.00009°; one degree of latitude is about 111 km, so each step
            // is about 10 m.
            lat += 10.0 / 111000;
            Location location = AppRun.location(lat, 5.32);
            // The fix number gives each fix its own altitude: 100, 101, 102 and on.
            location.setAltitude(100 + fixes);
            step(location);
        }
    }

    /**
     * Walks on until the recorder writes its backup: it does so once over 10 points are kept and
     * its wall-clock interval (30 s) has run; that interval is moved back here instead of waited.
     */
    private void walkUntilBackup() {
        // Tops up to 12 kept points, for example 9 more after 3.
        walk(12 - recorder.getNumPoints());
        // Moves the last backup time 31 s back, past the 30 s interval.
        ReflectionHelpers.setField(recorder, "sisteBackup", (long) ReflectionHelpers.getField(recorder, "sisteBackup") - 31_000);
        // A thirteenth fix gives the recorder its chance to write the backup.
        walk(1);
        until(() -> new File(main.getExternalFilesDir(null), "track.bak").exists());
    }

    /** Lets time pass until background work has done what is asked, for at most 20 s. */
    private static void until(BooleanSupplier done) {
        // 200 rounds of 100 ms make at most 20 s of time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            AppRun.pass(100);
        }
        // Fails here if the wait ran out.
        assertTrue(done.getAsBoolean());
    }

    /** A fix 11 s after the last one (LocationManager hands the recorder at most one per 10 s). */
    private void step(Location location) {
        // Counted first, so fix 1 is 11 s after T0 and fix 3 is 33 s after.
        fixes++;
        // Elapsed time in ns: fix 3 adds 33,000,000,000. The long literal keeps it from
        // overflowing int.
        location.setElapsedRealtimeNanos(location.getElapsedRealtimeNanos() + fixes * 11_000_000_000L);
        location.setTime(T0 + fixes * 11_000L);
        AppRun.fix(location);
    }

    private static String text(Notification notification) {
        // String.valueOf turns missing text into "null", not an exception, so the assert reports
        // it.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private Object shown() {
        // The fragment Main keeps in its "vistFragment" field.
        return ReflectionHelpers.getField(main, "vistFragment");
    }

    private GoogleMap map() {
        // The map held in the map fragment's "kart" field.
        return ReflectionHelpers.getField(main.getKartFragment(), "kart");
    }

    private List<?> lines() {
        return ReflectionHelpers.getField(map(), "polylines");
    }

    private List<LatLng> linePoints() {
        // Exactly one line must be on the map.
        assertEquals(1, lines().size());
        return ReflectionHelpers.getField(lines().get(0), "points");
    }

    /** A GPX track of n points, one a minute, heading north-east and 5 m up each time. */
    private File gpx(String name, double lat0, double lon0, int n) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name + ".gpx");
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx><trk><trkseg>\n");
        SimpleDateFormat utc = SporLeser.getDateFormatter();
        for (int i = 0; i < n; i++) {
            // Locale.US keeps the decimal point. For i = 2: lat0 + 0.0002, lon0 + 0.0006, ele 20,
            // time T0 + 2 min.
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%d</ele><time>%s</time></trkpt>\n",
                    lat0 + i * 0.0001, lon0 + i * 0.0003, 10 + 5 * i, utc.format(new Date(T0 + i * 60_000L))));
        }
        // try-with-resources closes the writer, so the file is complete before it is read.
        try (FileWriter out = new FileWriter(file)) {
            out.write(gpx.append("</trkseg></trk></gpx>\n").toString());
        }
        return file;
    }

    /** A small JPEG in the camera folder, geotagged and dated as a camera does it. */
    private void photo(String name, double lat, double lon, long time) throws Exception {
        File file = PhotoTest.photo(Environment.DIRECTORY_DCIM, name, AppRun.location(lat, lon), 0, 0);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The photo's date is set in EXIF's "yyyy:MM:dd HH:mm:ss" form. saveAttributes writes it
        // back to the file.
        exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(time)));
        exif.saveAttributes();
    }
}
