/*
 * Shows the compass overlay, optionally on top of a live camera preview, and keeps it fed with
 * orientation readings, location fixes and user settings. onCreate and onStart choose the location
 * source: the fused provider through a GoogleApiClient when Google Play services are available,
 * the platform LocationManager otherwise. onResume builds the preview layers, starts location
 * updates and registers the orientation sensor, and onPause and onStop undo this and save the
 * distance setting. Sensor events pass through onSensorChanged into kompass.update and the
 * accuracy label, while each location fix goes first to the activity, then to the compass, then
 * once to the map. onTaBilde works out the image rotation and hands it to a Fotograf callback,
 * which decodes, rotates and shows the picture; subclasses supply the compass background and
 * whether the camera may be used.
 */
package com.solmevel.android.kompass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment som brukes for å vise kameraet, og kompasset
 * 
 * Dette er en <i>abstrakt</i> versjon; underklassene bestemmer bakgrunnsbildet
 * for kompasset og om kameraet kan brukes.
 */
@SuppressWarnings("deprecation")
public abstract class KompassFragment extends BibFragment implements OrientationSensor.SensorListener, 
LocationListener, CompoundButton.OnCheckedChangeListener, GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener,
SeekBar.OnSeekBarChangeListener, View.OnClickListener, Kompass.CompassListener, GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemSelectedListener,
CameraWrapper.CameraListener {

    /**
     * Picture callback that carries the rotation worked out when the shot was requested, so the
     * image is turned to match the screen orientation of that moment.
     */
    private class Fotograf implements Camera.PictureCallback {
        /**
         * Clockwise rotation in degrees, in the range 0 to 359, as computed in onTaBilde.
         */
        private int rotasjon;

        public Fotograf(int rotasjon) {
            this.rotasjon = rotasjon;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Plays the shutter sound first, then turns compass drawing back on before the slow
            // decoding work starts.
            shootSound();
            kompass.setDrawPause(false);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Gives the decoder a 16 KB scratch buffer up front.
            opt.inTempStorage = new byte[16 * 1024];
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPictureSize();
            int height11 = size.height;
            int width11 = size.width;
            // Rough megapixel count used to pick a subsample factor. For example 2592 x 1944 gives
            // 5,038,848 / 1,024,000 ≈ 4.92, above 4, so each side is quartered to 648 x 486. 2048
            // x 1536 gives about 3.07, which halves each side. At 3 or below inSampleSize keeps
            // its default and the full size is decoded.
            float mb = (width11 * height11) / 1024000f;
            if (mb > 4f)
                opt.inSampleSize = 4;
            else if (mb > 3f)
                opt.inSampleSize = 2;

            Bitmap orginal = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

            // convertToMutable hands back a separate bitmap, so the decoded original is no longer
            // needed after this call.
            Bitmap mutable = convertToMutable(orginal);
            orginal.recycle();

            // rotate recycles its input itself and returns null after showing a message box when
            // memory runs out, which is the case the null check below handles.
            Bitmap bilde = rotate(mutable, rotasjon);
            mutable.recycle();

            if (bilde != null) {
                // Switches to the picture screen and passes it the bitmap, the compass angle
                // converted from radians to whole degrees, and the compass heading and location at
                // the moment of the shot.
                BildeFragment bildeFr = getKompassActivity().visBilde();
                bildeFr.setBilde(bilde);
                bildeFr.setVinkel((int) Math.toDegrees(kompass.getVinkel()));
                bildeFr.reset(kompass.getOverskrift(), kompass.getLocation());
            }

            // The camera stops its preview when it takes a picture, so it has to be restarted here
            // or the screen would stay frozen on the last frame.
            camera.startPreview();
            // Shows the shoot button again after onTaBilde hid it while the picture was being
            // taken.
            knappTaBilde.setVisibility(View.VISIBLE);
            kompass.setDrawPause(false);
        }

        /**
         * Rotate an image.
         * 
         * @param bitmap
         *            The bitmap to rotate.
         * @param degree
         *            The degree to rotate.
         * @return Bitmap The rotated image or null if there is not enough memory.
         */
        private Bitmap rotate(Bitmap bitmap, int degree) {
            // Asks for a collection before allocating a second full-size bitmap, since the source
            // and the rotated copy must both fit in memory at once.
            System.gc();
            Bitmap mutableBitmap;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix mtx = new Matrix();
            // The matrix rotates clockwise by the given degrees. createBitmap sizes the result to
            // the rotated bounds, so a 640 x 480 image turned 90 degrees comes out 480 x 640.
            mtx.postRotate(degree);
            try {
                // The final true turns on filtering, so the resampled pixels are smoothed.
                mutableBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
            } catch (OutOfMemoryError e) {
                mutableBitmap = null;
                KompassActivity.msgBox(getString(R.string.error), getString(R.string.out_of_memory),
                        getActivity());
            }
            // The source is recycled whether or not the copy succeeded, so callers must not use
            // the bitmap they passed in after this returns.
            bitmap.recycle();

            return mutableBitmap;
        }

        /**
         * On FileNotFoundException or IOException this returns a mutable copy, made in memory, of
         * whatever imgIn refers to when the failure happened, so the caller may recycle the input.
         * The temp file lives on external storage and needs write access there.
         */
        public Bitmap convertToMutable(Bitmap imgIn) {
            // Declared outside the try block so the finally block can close the file on every
            // path.
            RandomAccessFile randomAccessFile = null;
            try {
                // this is the file going to use temporally to save the bytes.
                // This file will not be a image, it will store the raw image
                // data.
                File file = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "temp.tmp");

                // Open an RandomAccessFile
                // Make sure you have added uses-permission
                // android:name="android.permission.WRITE_EXTERNAL_STORAGE"
                // into AndroidManifest.xml file
                randomAccessFile = new RandomAccessFile(file, "rw");

                // get the width and height of the source bitmap.
                int width = imgIn.getWidth();
                // Width, height and config are read before imgIn is recycled, because the new
                // bitmap is built from them afterwards.
                int height = imgIn.getHeight();
                Bitmap.Config type = imgIn.getConfig();

                // Copy the byte to the file
                FileChannel channel = randomAccessFile.getChannel();
                // Maps exactly as many bytes as the pixel data fills, rows times height. A 648 x
                // 486 ARGB_8888 image has 2,592 bytes per row, so 1,259,712 bytes are mapped, and
                // a READ_WRITE mapping grows the file to that size.
                MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0,
                        imgIn.getRowBytes() * height);
                // The pixels now live in the file-backed buffer, which lets the bitmap's own
                // memory be released before the new bitmap is allocated.
                imgIn.copyPixelsToBuffer(map);
                // recycle the source bitmap, this will be no longer used.
                imgIn.recycle();
                System.gc();// try to force the bytes from the imgIn to be
                // released

                // Create a new bitmap to load the bitmap again. Probably the
                // memory will be available.
                imgIn = Bitmap.createBitmap(width, height, type);
                // Copying into the buffer moved its position to the end. Without this reset
                // copyPixelsFromBuffer would find no bytes left to read and fail.
                map.position(0);
                // load it back from temporary
                imgIn.copyPixelsFromBuffer(map);
                // close the temporary file and channel , then delete that also
                channel.close();
                randomAccessFile.close();

                // delete the temp file
                file.delete();

            } catch (FileNotFoundException e) {
                // When the temp file cannot be opened, for example without access to external
                // storage, an ordinary in-memory mutable copy is made instead.
                imgIn = imgIn.copy(imgIn.getConfig(), true);
            } catch (IOException e) {
                imgIn = imgIn.copy(imgIn.getConfig(), true);
            } finally {
                // Closing the file also closes its channel.
                try {
                    // On the success path the file is already closed, and closing it again does
                    // nothing; on the error paths this is the only close.
                    if (randomAccessFile != null)
                        randomAccessFile.close();
                } catch (IOException e) {
                }
            }

            // Either the bitmap rebuilt from the temp file or the in-memory copy made by a catch
            // block.
            return imgIn;
        }
    }

    // Om det må kjøres Google Play services sjekk
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /*
     * Definer noen intervaller som skal brukes av Google Play
     */
    // Milliseconds per sekund
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Oppdateringsintervall i sekunder
    public static final int UPDATE_INTERVAL_IN_SECONDS = 10;
    // Oppdateringsintervall i millisekunder
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // Nedre grense for oppdateringsintervall i sekunder
    private static final int FASTEST_INTERVAL_IN_SECONDS = 5;
    // Nedre grense for oppdateringsintervall i millisekunder
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    // Konstanter
    private static final String K_0 = "- ";
    /**
     * Short status texts chosen in oppdaterKompassStatus: K_0 (above) for unreliable, K_1 for low,
     * K_2 for medium and K_3 for high accuracy, with K_F taking precedence whenever the field
     * strength is out of range.
     */
    private static final String K_1 = "! ";
    private static final String K_2 = "! ";
    private static final String K_F = "? ";
    private static final String K_3 = "OK";

    /**
     * Custom compass view looked up in onActivityCreated and cleared in onDestroyView, which is
     * why many methods test it for null.
     */
    private Kompass kompass;
    private CheckBox brukKompass;
    private LocationManager locationManager;
    private Button bLukk, bTilbakestill;
    private SeekBar seekKonstantX2;
    private TextView statusKompass;
    private TextView minAvstandText;
    private SeekBar minAvstand;
    /**
     * Labels shown beside the minimum-distance slider, indexed by slider progress in step with
     * minAvstandArray.
     */
    private String[] minAvstandArrayText;
    /**
     * Integer distances as strings, indexed by slider progress. The slider maximum is set to this
     * array's length minus one, so the labels array must be at least as long.
     */
    private String[] minAvstandArray;
    private ViewGroup mainView;
    private ViewGroup justerBoks;
    private ViewGroup bunnRadBoks;

    /**
     * Milliseconds without a changed reading before the sensor is re-registered. It starts at
     * 10,000, grows by 5,000 after each restart and is set back to 10,000 in every onResume.
     */
    private int sjekkTid = 10000;
    /**
     * Time of the last sensor reading that differed from the one before it.
     */
    private long sisteUpdate = System.currentTimeMillis();
    /**
     * Creation time of this fragment instance; the first map move waits until 2 seconds have
     * passed since then.
     */
    private long startTid = System.currentTimeMillis();
    /**
     * Sum of azimuth, pitch and roll from the previous reading; 0 means no reading yet.
     */
    private float sisteSensor = 0;

    /**
     * Shutter sound player, created on first use and released in onDestroy.
     */
    private MediaPlayer _shootMP = null;
    /**
     * One touch listener instance shared by all the controls placed over the compass.
     */
    private DisableScrollView disScroll = new DisableScrollView();

    private ViewGroup frame = null;
    private ViewGroup brukKompassLinje = null;
    /**
     * Camera preview view, or null while the camera is off. It carries a fixed view id so onResume
     * can find it again.
     */
    private CameraPreview camp = null;
    /**
     * Created together with the fragment and kept while the instance is retained, so it outlives
     * the views.
     */
    private CameraWrapper camw = new CameraWrapper();
    private ViewGroup fotoknapper = null;
    private Spinner opplosning = null;
    private ImageButton knappTaBilde = null;
    private ImageButton knappBildeInnstillinger = null;
    private RadioButton backCam = null, frontCam = null;

    /**
     * Fixed compass direction in degrees, read from the pref_kompasslas setting and used while the
     * compass checkbox is off.
     */
    private int lastVinkel = 0;

    private LocationRequest mLocationRequest = null;

    /**
     * Set in onResume from the pref_cammode setting.
     */
    private boolean cameraOn = false;

    // Om kartet ennå ikke er flyttet til første kjente posisjon
    boolean forsteGang = true;

    private Toast toast = null;
    /**
     * Orientation source picked in onStart and registered or unregistered in onResume and onPause.
     */
    private OrientationSensor os = null;
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Recomputed in both onCreate and onStart, and read everywhere to choose between the fused
     * provider and the LocationManager.
     */
    private boolean googleServicesOK = false;

    // Sensor for presisjon for kompasset
    private boolean kField = false;
    /**
     * Last accuracy reported for the magnetic sensor, one of the SensorManager status constants.
     * kField above is true when the field strength falls outside 25 to 65.
     */
    private int kAcc = 0;
    private TextView info = null;

    /**
     * Bottom row of controls, hidden on short portrait screens in onStart.
     */
    private View bunnrad = null;

    /**
     * Map supplied from outside through setKart and used to centre on the first fix and on clicked
     * places.
     */
    private Kart kart = null;

    // Unik ID for fragmentet
    private int instanceId = (int) (Math.random() * Integer.MAX_VALUE);

    // Om fragmentet er aktivt (mellom onResume og onPause/onStop)
    private boolean fragmentActive = false;

    /**
     * Decides whether onResume builds the camera preview at all.
     */
    public abstract boolean isCameraEnabled();

    /**
     * Background image applied to the compass on each onResume.
     */
    public abstract Bitmap getCompassBackground();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ActionBar mainmeny
        setHasOptionsMenu(true);

        // Behold denne mellom enhets-rotasjoner
        setRetainInstance(true);

        // The client is only built here, not connected; onResume connects it and rebuilds it if
        // onDestroyView has cleared it.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            googleServicesOK = true;

            mGoogleApiClient = nyKlient();
        } else {
            googleServicesOK = false;
        }
    }

    /**
     * Builds a client for the location API with this fragment receiving both the connection and
     * the failure callbacks.
     */
    private GoogleApiClient nyKlient() {
        
        return new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A single toast is reused so that repeated checkbox changes replace its text rather than
        // queue new toasts.
        toast = Toast.makeText(getActivity(), "-", Toast.LENGTH_LONG);

        // Views are looked up through the activity, which finds them in this fragment's layout
        // once it is attached to the window.
        opplosning = (Spinner) getActivity().findViewById(R.id.opplosning);
        opplosning.setOnItemSelectedListener(this);
        opplosning.setOnTouchListener(disScroll);

        justerBoks = (ViewGroup) getActivity().findViewById(R.id.justerBoks);
        seekKonstantX2 = (SeekBar) getActivity().findViewById(R.id.seekkonstantx2);
        seekKonstantX2.setOnSeekBarChangeListener(this);
        seekKonstantX2.setOnTouchListener(disScroll);
        brukKompassLinje = (ViewGroup) getActivity().findViewById(R.id.menylinjemain);

        bLukk = (Button) getActivity().findViewById(R.id.blukk);
        bTilbakestill = (Button) getActivity().findViewById(R.id.btilbakestill);
        bLukk.setOnClickListener(this);
        bTilbakestill.setOnClickListener(this);
        bLukk.setOnTouchListener(disScroll);
        bTilbakestill.setOnTouchListener(disScroll);
        mainView = (ViewGroup) getActivity().findViewById(R.id.mainview);
        statusKompass = (TextView) getActivity().findViewById(R.id.statuskompass);
        statusKompass.setOnClickListener(this);

        frame = (ViewGroup) getActivity().findViewById(R.id.frame);
        fotoknapper = (ViewGroup) getActivity().findViewById(R.id.fotoKnapper);
        fotoknapper.setVisibility(View.GONE);

        knappTaBilde = (ImageButton) getActivity().findViewById(R.id.knappTaBilde);
        knappTaBilde.setOnClickListener(this);
        knappTaBilde.setOnTouchListener(disScroll);
        knappBildeInnstillinger = (ImageButton) getActivity().findViewById(
                R.id.knappBildeinnstillinger);
        knappBildeInnstillinger.setOnClickListener(this);
        knappBildeInnstillinger.setOnTouchListener(disScroll);

        frontCam = (RadioButton) getActivity().findViewById(R.id.frontcam);
        backCam = (RadioButton) getActivity().findViewById(R.id.backcam);
        frontCam.setOnTouchListener(disScroll);
        frontCam.setOnClickListener(this);
        backCam.setOnTouchListener(disScroll);
        backCam.setOnClickListener(this);
        // An id of -1 means the device has no camera facing that way, so its choice is disabled.
        if (camw.getBackCameraId() == -1)
            backCam.setEnabled(false);

        if (camw.getFrontCameraId() == -1)
            frontCam.setEnabled(false);

        kompass = (Kompass) getActivity().findViewById(R.id.kompasset);
        kompass.setCompassListener(this);
        // Passes the worker's place name list to the compass when the activity and worker already
        // exist.
        if (getKompassActivity() != null && getKompassActivity().getWorker() != null)
            kompass.setStedsnavnListe(getKompassActivity().getWorker().getStedsnavnListe());
        brukKompass = (CheckBox) getActivity().findViewById(R.id.brukkompass);
        // The compass starts switched on each time the views are set up.
        brukKompass.setChecked(true);
        brukKompass.setOnCheckedChangeListener(this);
        kompass.setIkkeVisAvstand(0.1);

        minAvstandArray = getResources().getStringArray(R.array.skjulnere);
        minAvstandArrayText = getResources().getStringArray(R.array.skjulneretekst);

        bunnrad = getActivity().findViewById(R.id.bunnrad);
        minAvstand = (SeekBar) getActivity().findViewById(R.id.minavstand);
        minAvstandText = (TextView) getActivity().findViewById(R.id.minavstandtext);
        minAvstand.setOnSeekBarChangeListener(this);
        // Limits the slider to valid indexes into the distance arrays; with 5 entries the progress
        // runs from 0 to 4.
        minAvstand.setMax(minAvstandArray.length - 1);
        minAvstand.setOnTouchListener(disScroll);

    }

    // Standard fragment kode

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the fragment manager adds
        // the returned root itself.
        View rootView = inflater.inflate(R.layout.kompassfragment, container, false);
        return rootView;

    }

    public CameraWrapper getCameraWrapper() {
        return camw;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (kompass != null)
            kompass.setBilde(getCompassBackground());

        // Resets the sensor restart back-off to its starting value.
        sjekkTid = 10000;

        // Sett kompasset som mottaker av de generelle kommandoene for
        // funksjonen
        KompassActivity ka =getKompassActivity(); 
        // Links the compass of the activity's current compass fragment and the worker in both
        // directions: the worker gets the compass, and the compass sends its commands to the
        // worker.
        if (ka!= null && ka.getKompassFragment()!= null && ka.getKompassFragment().getKompass()!=null) {
           ka.getWorker().setKompass(ka.getKompassFragment().getKompass());
           ka.getKompassFragment().getKompass().setKommandoListener(ka.getWorker());
        }
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The setting is stored as a string and parsed; a value below 90 turns the camera on. For
        // example "45" turns it on, while the default "90" leaves it off.
        if (Integer.parseInt(p.getString("pref_cammode", "90")) < 90)
            cameraOn = true;
        else
            cameraOn = false;

        // Restores the slider position saved in onStop. A change of progress fires
        // onProgressChanged, which updates the label and the minimum distance.
        minAvstand.setProgress(p.getInt("pref_distance_seek", 0));

        lastVinkel = Integer.parseInt(p.getString("pref_kompasslas", "0"));

        if (getKompassActivity() != null)
            kompass.setBloggerMatcha(getKompassActivity().getWorker().getBloggerMatcha());

        // After onPause has removed the preview from the frame this lookup returns null, so a
        // resume with the camera on rebuilds the frame.
        camp = (CameraPreview) getActivity().findViewById(998877);
        if (isCameraEnabled() && isCameraOn()) {
            if (camp == null) {
                // The frame is emptied and refilled in drawing order: preview at the bottom, then
                // compass, photo buttons and the adjustment box on top, because later children are
                // drawn over earlier ones.
                frame.removeAllViews();
                camp = new CameraPreview(getActivity());
                camp.setId(998877);
                camw.setCameraListener(this);
                camp.setCameraWrapper(camw);
                frame.addView(camp);
                frame.addView(kompass);
                frame.addView(fotoknapper);
                frame.addView(justerBoks);
            }
        } else {
            // Camera disabled or switched off: the preview is dropped and the compass is drawn
            // without it.
            if (camp != null) {
                frame.removeView(camp);
                camp = null;
            }
        }

        // The compass gets the wrapper and the preview, which is null when the camera is off.
        kompass.setCameraWrapper(camw, camp);
        kompass.onResume();

        if (camw != null)
            camw.onResume(camp);
        if (camp != null)
            camp.onResume();

        knappTaBilde.setVisibility(View.VISIBLE);

        if (getKompassActivity() != null)
            kompass.setValgtTopp(getKompassActivity().getValgtTopp());

        // Without Play services the platform gives network and GPS fixes at most every 20 seconds
        // or every 4 metres. With them the client is connected and onConnected asks for updates.
        // Any failure here, such as a missing location permission, is shown in a toast instead of
        // crashing.
        try {
            if (!googleServicesOK) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        20 * 1000, 4, this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20 * 1000, 4,
                        this);

            } else {
                if (mGoogleApiClient == null)
                    mGoogleApiClient = nyKlient();
                mGoogleApiClient.connect();
            }
        } catch (Exception e) {
            Toast.makeText(
                    getActivity(),
                    getActivity().getString(R.string.tilgang_posisjon) + e,
                   Toast.LENGTH_LONG).show();
        }
        if (kompass != null)
            kompass.readSettings();

        if (kompass != null)
            kompass.getModus();

        // Runs after readSettings so the slider shows the compass value that was just loaded.
        setSeekBarValues();

        // Asks the activity to read new data only when the worker says it is needed.
        if (maLeseNyeData() && getKompassActivity() != null)
            getKompassActivity().lesInn();

        // Set before the sensor is registered and before onConnected can arrive. onConnected
        // checks this flag to decide whether to request updates.
        fragmentActive = true;

        registerSensor();

    }

    /**
     * Mode 2 shows the photo buttons and the shoot button; any other mode hides the photo buttons.
     */
    public void onModeChanged(int mode, boolean camReady) {
        if (mode == 2) {
            fotoknapper.setVisibility(View.VISIBLE);
            knappTaBilde.setVisibility(View.VISIBLE);
        } else {
            fotoknapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared first, so that a connection finishing after the pause disconnects instead of
        // asking for updates.
        fragmentActive = false;

        unregisterSensor();

        kompass.onPause();
        // Stops whichever location source onResume started; failures while stopping are ignored.
        try {
            if (!googleServicesOK) {
                locationManager.removeUpdates(this);
            } else {
                mGoogleApiClient.disconnect();
            }
        } catch (Exception e) {
        }
        // Removing the preview makes the next onResume find no preview and rebuild the frame.
        if (frame != null && camp != null)
            frame.removeView(camp);

        // The camera is only released when a preview existed, since only then did onResume set it
        // up for display.
        if (camp != null)
            camw.onPause();

    }

    /**
     * Oppdaterer kompasset med ny orientering fra sensoren
     */
    @Override
    public void onSensorChanged(OrientationSensor os, SensorEvent event) {
        // Magnetic field events are skipped here; their accuracy arrives through
        // onAccuracyChanged.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            return;

        // With the compass checkbox off the fixed angle is used, converted to radians, with zero
        // pitch and roll; 90 degrees becomes about 1.5708.
        if (kompass != null && brukKompass.isChecked() == false) {
            kompass.update((float) Math.toRadians(lastVinkel), 0.0f, 0, 0);
        } else {

            // A field strength from 25 to 65 inclusive counts as normal; anything else flags
            // magnetic interference.
            if (os.getField() >= 25 && os.getField() <= 65)
                kField = false;
            else
                kField = true;

            oppdaterKompassStatus();

            // Detects a stalled sensor. Any change larger than 0.000001 in the summed angles
            // refreshes the timestamp, while identical readings let sjekkOmSensorVirker restart
            // the sensor once the wait exceeds sjekkTid.
            float nysensor = (float) os.getAzimuth() + (float) os.getPitch() + (float) os.getRoll();
            if (sisteSensor == 0 || Math.abs(sisteSensor - nysensor) > 0.000001)
                sisteUpdate = System.currentTimeMillis();
            else
                sjekkOmSensorVirker();
            sisteSensor = nysensor;

            // The camera type is passed along with the angles so the compass can take the facing
            // of the current camera into account.
            if (kompass != null)
                kompass.update((float) os.getAzimuth(), (float) os.getPitch(), (float) os.getRoll(), 0,
                        camw.getCameraType());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only accuracy changes of the magnetic sensor affect the status label.
        if (kompass != null) {
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                kAcc = accuracy;
                oppdaterKompassStatus();
            }
        }
    }

    /**
     * Kalles når en ny posisjon er mottatt
     * 
     * @param location
     *            Contains the new location
     */
    @Override
    public void onLocationChanged(Location location) {
        // Also checked here so that a sensor that has stopped sending events entirely can still be
        // restarted on location ticks.
        sjekkOmSensorVirker();
        // The worker takes the fix first: kompass.setLocation starts its update pass, which reads it.
        if (getKompassActivity() != null)
            getKompassActivity().locationChanged(location);

        if (kompass != null)
            kompass.setLocation(location);

        // A new fix may make new data necessary, so the worker is asked again.
        if (maLeseNyeData() && getKompassActivity() != null)
            getKompassActivity().lesInn();

        // Centres the map at zoom 12 on a fix, but only once at least 2 seconds have passed since
        // the fragment was created. forsteGang is only cleared when the map reports success, so
        // later fixes try again.
        if (forsteGang && kart != null && System.currentTimeMillis() - startTid > 2000) {
            boolean rc = kart.gaTilPosisjon(
                    new LatLng(location.getLatitude(), location.getLongitude()), 12);
            forsteGang = !rc;
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(getActivity(), "Provider disabled", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(getActivity(), "Provider enabled", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Henter siste kjente posisjon
     * 
     * @return Kjente posisjonen
     */
    private Location sistePosisjon() {
        Location net_loc = null;
        Location gps_loc = null;
        Location finalLoc = null;
        try {
            net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (net_loc == null && gps_loc == null)
                finalLoc = null;
            else if (net_loc != null) {
                if (gps_loc == null)
                    finalLoc = net_loc;
                else {
                    if (net_loc.getTime() > gps_loc.getTime())
                        finalLoc = net_loc;
                    else
                        finalLoc = gps_loc;
                }
            } else
                finalLoc = gps_loc;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage() + "", Toast.LENGTH_LONG).show();
            finalLoc = null;
        }
        return finalLoc;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the compass off names the fixed direction it falls back to, built by
        // kompassLasTekst.
        if (isChecked) {
            toast.setText(R.string.kompass_pa);

            toast.show();
        } else {

            toast.setText(getActivity().getString(R.string.kompass_av) + kompassLasTekst()
                    + getActivity().getString(R.string._nord_));
            toast.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hides parts of the interface on small screens. A 240 x 320 portrait screen loses the
        // bottom row, and an 800 x 480 landscape screen loses the menu line.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        if (height < 350 && width < height)
            bunnrad.setVisibility(View.GONE);
        if (height < 600 && width > height)
            brukKompassLinje.setVisibility(View.GONE);

        // Chooses the orientation source each time the fragment starts; onResume registers it.
        os = OrientationSensor.getBestSensor(getActivity());

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            googleServicesOK = true;
        } else {
            googleServicesOK = false;
        }

        // Only one location source is kept: with Play services the LocationManager is cleared,
        // otherwise the client is cleared.
        if (googleServicesOK) {
            locationManager = null;
        } else {
            locationManager = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            mGoogleApiClient = null;
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        fragmentActive = false;

        // Stays -1 when the package lookup fails, and then no version is written.
        int version = -1;

        try {
            version = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        ;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).edit();

        if (version >= 0) {
            editor.putInt("lastVersion", version);
        }

        // Saves the slider position that onResume restores.
        editor.putInt("pref_distance_seek", minAvstand.getProgress());
        editor.commit();
    }

    @Override
    public void onDestroyView() {
        // The instance is retained across rotation, so references to the old views are dropped
        // here to avoid holding the destroyed view tree. The client and location manager are
        // cleared too; onStart and onResume create them again.
        super.onDestroyView();

        frame = null;
        camp = null;
        toast = null;
        os = null;
        mGoogleApiClient = null;
        kompass = null;
        brukKompass = null;
        locationManager = null;
        statusKompass = null;
        seekKonstantX2 = null;
        bLukk = null;
        bTilbakestill = null;
        justerBoks = null;
        mainView = null;
        bunnRadBoks = null;
        minAvstand = null;
        minAvstandText = null;
        kart = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the native player that shootSound may have created.
        if (_shootMP != null) {
            _shootMP.release();
            _shootMP = null;
        }

        try {
            // Clears the app's cache directory when the fragment is destroyed; any failure is
            // ignored.
            trimCache(getActivity());
        } catch (Exception e) {
            // Throw away, egentlig, hva gjør du hvis du har noen kræsj rapport
            // fra denne? Reboot?
        }

    }

    /**
     * Deletes the cache directory recursively through deleteDir, including the directory itself;
     * errors are swallowed.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            // Throw away, egentlig, hva gjør du hvis du har noen kræsj rapport
            // fra denne?
        }
    }

    /**
     * Deletes depth first. It returns false and stops at the first child that cannot be deleted,
     * leaving the remaining entries in place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /*
     * The following methods are required to support location updates and for
     * the GooglePlayServicesClient.ConnectionCallbacks and
     * GooglePlayServicesClient.OnConnectionFailedListener interfaces
     */

    /*
     * Kalles når klienten har koblet til Google Play Services. Ber om
     * posisjonsoppdateringer hvis fragmentet fortsatt er aktivt.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        // Kommer tilbake fra pause? Da kan vi bare koble fra igjen

        if (!fragmentActive) {
            // The fragment was paused before the connection finished, so the new connection is
            // closed at once instead of starting updates.
            mGoogleApiClient.disconnect();
        } else {

            // Asks for high-accuracy fixes at a 1 second interval from the fused provider,
            // delivered to onLocationChanged.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000);
            /*
             * Still active
             */
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, this);

        }
    }

    /*
     * Kalles når tilkoblingen til Google Play Services er brutt.
     */
    @Override
    public void onDisconnected() {
        // Shows a toast when the connection to Google Play is lost.
        Toast.makeText(getActivity(), "Disconnected from Google Play.", Toast.LENGTH_LONG).show();
    }

    /*
     * Kalles hvis tilkobling mot Google Play Services ikke er mulig. Viser en
     * melding til brukeren.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only informs the user; the failure result is not acted on, and an exception from showing
        // the toast is ignored.
        try {
            Toast.makeText(getActivity(), "Failed to connect to Google Play Services.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    // Uses the Kompass class to set the correct accuracy status on the screen
    private void oppdaterKompassStatus() {

        // Passes the accuracy and the field flag on to the compass and sets the short status text.
        // A field warning takes precedence over the accuracy level.
        if (kompass != null) {

            kompass.setCompassAccuracy(kAcc, kField);
            if (kField)
                statusKompass.setText(K_F);
            else {
                // These are separate checks, so an accuracy value matching none of them leaves the
                // previous text in place.
                if (kAcc == SensorManager.SENSOR_STATUS_UNRELIABLE)
                    statusKompass.setText(K_0);
                if (kAcc == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
                    statusKompass.setText(K_1);
                if (kAcc == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
                    statusKompass.setText(K_2);
                if (kAcc == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                    statusKompass.setText(K_3);

            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // The adjustment slider reacts only to user changes, so setSeekBarValues moving it in code
        // does not write the value back into the compass.
        if (fromUser && seekBar == seekKonstantX2) {
            kompass.setKonstantX2(value);
        }

        if (seekBar == minAvstand) {
            // The progress value is used as an index into both arrays. The minimum distance is
            // applied even when the change comes from code, so the value restored in onResume
            // takes effect.
            minAvstandText.setText(minAvstandArrayText[value]);

            if (kompass != null)
                setMinAvstand(Integer.parseInt(minAvstandArray[value]));

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Reverses onVisKameraJustering: hides the adjustment box, unlocks the video and shows the
     * photo buttons again.
     */
    private void lukkKompassJustering() {
        justerBoks.setVisibility(View.GONE);
        kompass.lockVideo(false);
        fotoknapper.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // These are independent checks against each view, so each click is matched against all the
        // buttons.
        if (view == bLukk) {
            lukkKompassJustering();
        }
        if (view == bTilbakestill) {

            // Puts the camera adjustment values back to their defaults, then moves the slider to
            // match.
            kompass.setCamDAngle(0);
            kompass.setCamSensitivity(1.0f);
            kompass.setkonstantFokus(1000);

            kompass.setKonstantZ(1000);
            kompass.setKonstantX2(100);
            kompass.setKonstantZ2(0);

            setSeekBarValues();
        }
        if (view == statusKompass) {
            // Builds the longer explanation for the status label, using the same precedence as
            // oppdaterKompassStatus, and shows it in a dialog.
            String t = "";
            if (kField)
                t = getActivity().getString(R.string.mag_forstyrrelser);
            else {
                if (kAcc == SensorManager.SENSOR_STATUS_UNRELIABLE)
                    t = getActivity().getString(R.string.kalibrer);
                else if (kAcc == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
                    t = getActivity().getString(R.string.unoyaktig);
                else if (kAcc == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
                    t = getActivity().getString(R.string.litt_unoyaktig);
                else if (kAcc == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                    t = getActivity().getString(R.string.kompasset_er_ok_);
            }
            KompassFragment.alert(getActivity(), t);
        }
        // Fra fotoknapper
        if (view == knappBildeInnstillinger) {
            onVisKameraJustering();
        }
        if (view == knappTaBilde) {
            onTaBilde(camw.getCamera());
        }

        if (view == info && getKompassActivity() != null
                && getKompassActivity().isSuggestionsEnabled()) {
            if (getKompassActivity() != null && kompass != null) {
                if (getKompassActivity().getValgtTopp() != null) {

                    ForslagFragment forslagFr = getKompassActivity().visForslag();
                    if (forslagFr != null)
                        forslagFr.setTopp(getKompassActivity().getValgtTopp());
                }
            }
        }
        // Samsvar mellom valg av kamera, og kamera i bruk
        if (view == backCam) {
            // Switches the camera to match the chosen radio button, rebuilding it on the same
            // preview.
            camw.changeCamera(Camera.CameraInfo.CAMERA_FACING_BACK, camp);
        }
        if (view == frontCam) {
            camw.changeCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, camp);
        }
    }

    /**
     * Forwards the data set number to the activity when the fragment is attached to one.
     */
    public void lesInn(int sett) {
        if (getKompassActivity() != null)
            getKompassActivity().lesInn(sett);
    }

    /**
     * Only the X2 slider mirrors a compass value; it reads the current value from the compass.
     */
    private void setSeekBarValues() {
        seekKonstantX2.setProgress(kompass.getKonstantX2());
    }

    // Custom method to return dialog box with "ok" button on view with message
    // whereever on this view we are
    public static void alert(Context context, String message) {
        // Lag en dialog boks på context, med meldingen vi ble sendt. Sett den
        // til å
        // kanselleres ved trykk på tilbake, sett tittelen og en knapp for å
        // kansellere den.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog can be dismissed with the back key or with its single OK button, which
        // cancels it.
        builder.setMessage(message)
                .setCancelable(true)
                .setTitle(R.string.kompass_status)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Lag dialogboksen, og vis den.
        AlertDialog alert = builder.create();
        alert.show();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes an open adjustment box and returns true to mark the key as handled;
        // otherwise false leaves it to the caller.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && justerBoks.getVisibility() == View.VISIBLE) {
            lukkKompassJustering();
            return true;
        }
        return false;
    }

    public Kompass getKompass() {
        return kompass;
    }

    /**
     * Opens the adjustment box with the slider filled in, hides the photo buttons and locks the
     * video while adjusting.
     */
    @Override
    public void onVisKameraJustering() {
        setSeekBarValues();
        justerBoks.setVisibility(View.VISIBLE);
        fotoknapper.setVisibility(View.GONE);
        kompass.lockVideo(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onTaBilde(Camera cam) {
        // Hidden until Fotograf.onPictureTaken shows it again, so a second shot cannot be started
        // during capture.
        knappTaBilde.setVisibility(View.INVISIBLE);
        // Hent telefonens orientering
        int degrees = 0;
        int result = 0;
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // Turns the display rotation constant into degrees.
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break; // Natural orientation
        case Surface.ROTATION_90:
            degrees = 90;
            break; // Landscape left
        case Surface.ROTATION_180:
            degrees = 180;
            break;// Upside down
        case Surface.ROTATION_270:
            degrees = 270;
            break;// Landscape right
        }
        // If the camera info cannot be read the rotation stays at 0.
        try {
            Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(camw.getCurrentCameraId(), info);

            // Combines the sensor mounting angle with the display rotation. A back camera mounted
            // at 90 gives 90 in natural orientation and 0 at ROTATION_90. A front camera at 270
            // with ROTATION_90 gives (270 + 90) % 360 = 0. Adding 360 keeps the back case
            // non-negative: 90 - 270 + 360 = 180.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
        } catch (Exception e) {
        }

        // The rotation is fixed now and travels with the callback, so turning the phone during
        // capture does not change it.
        if (cam != null)
            cam.takePicture(null, null, new Fotograf(result));

    }

    /**
     * Play a shutter sound.
     */
    public void shootSound() {
        // Plays the system click sound only when the notification volume is not zero. The player
        // is created once and reused; a null result from create or any exception simply means no
        // sound.
        try {
            final AudioManager meng = (AudioManager) getActivity().getSystemService(
                    Context.AUDIO_SERVICE);
            final int volume = meng.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            if (volume != 0) {
                if (_shootMP == null) {
                    _shootMP = MediaPlayer.create(getActivity(),
                            Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                }
                if (_shootMP != null) {
                    _shootMP.start();
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public void setKart(Kart kart) {
        this.kart = kart;
    }

    public CameraPreview getCameraPreview() {
        return camp;
    }

    /**
     * Forwards the request to the activity when there is one.
     */
    public void addPlace() {
        if (getKompassActivity() != null) {
            getKompassActivity().addPlace();
        }
    }

    /*
     * Misc methods
     */

    // Tekst for låst kompassvinkel
    private String kompassLasTekst() {

        // 0 gives the plain text for the default direction; any other angle is followed by the
        // relative text, so 45 becomes "45" plus that string.
        return (lastVinkel == 0) ? getString(R.string.mot) : lastVinkel
                + getString(R.string.i_forhold_til);
    }

    /**
     * Registers this fragment for orientation events at normal delay; nothing happens before
     * onStart has picked a sensor.
     */
    private void registerSensor() {
        // Skru på orientasjonstyring.

        if (os != null)
            os.register(getActivity(), this, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Stops orientation events; onPause and sjekkOmSensorVirker both use it.
     */
    private void unregisterSensor() {
        if (os != null)
            os.unregister();
    }

    /**
     * False when there is no activity or no worker, so callers can skip reading data safely.
     */
    private boolean maLeseNyeData() {
        KompassActivity ka = getKompassActivity();
        if (ka != null) {
            Worker w = ka.getWorker();
            if (w != null)
                return w.maLeseNyeData();
            else
                return false;
        } else
            return false;

    }

    /**
     * Registrerer sensoren på nytt hvis den ikke har gitt nye verdier på en
     * stund, og venter lenger før neste forsøk
     */
    private void sjekkOmSensorVirker() {
        // Restarts the sensor with a growing wait. The first restart comes after 10 seconds
        // without change, the next after 15, then 20. The timestamp is reset so the next wait is
        // measured from the restart.
        if (getActivity() != null && brukKompass.isChecked()
                && (System.currentTimeMillis() - sisteUpdate > sjekkTid)) {
            unregisterSensor();
            sjekkTid = sjekkTid + 5 * 1000;
            sisteUpdate = System.currentTimeMillis();
            registerSensor();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            KompassActivity ka = getKompassActivity();
            if (ka != null) {

                // The info item is shown only while a place is selected in the activity; any
                // failure leaves the menu as it is.
                if (ka.getValgtTopp() == null)
                    menu.findItem(R.id.item_info).setVisible(false);
                else
                    menu.findItem(R.id.item_info).setVisible(true);
            }
        } catch (Exception e) {
        }
        ;
    }

    /**
     * Tegn topper på nytt
     */
    public void oppdaterTegneLister() {
        // Asks the compass to rebuild the lists it draws from.
        if (kompass != null)
            kompass.oppdaterTegneLister();
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
    }

    /**
     * Passes the compass caption and subtitle on to the activity for display.
     */
    @Override
    public void onTextChange(String text, String subText) {
        if (getKompassActivity() != null)
            getKompassActivity().setCompassText(text, subText);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Setting this back to true makes the next fix after the 2 second delay centre the map again.
     */
    public void setForsteGang(boolean forsteGang) {
        this.forsteGang = forsteGang;
    }

    // Kall fra kamera klassen
    @Override
    public void onStartCamera() {
    }

    @Override
    public void onCameraStarted(boolean camActive) {
        // Fills the resolution spinner with the camera's supported sizes as "width x height" text,
        // in the same order as the list onItemSelected indexes. It restores the saved index for
        // this camera type, checks the matching radio button and calls onItemSelected directly so
        // the size is applied at once. Any failure leaves the spinner as it was.
        if (camActive) {
            Spinner _opplosn = opplosning;
            try {
                if (_opplosn != null) {
                    Camera camera = camw.getCamera();
                    Camera.Parameters cameraParameters = camera.getParameters();
                    List<Camera.Size> listSupportedPictureSizes = cameraParameters.getSupportedPictureSizes();
                    List<String> listStrSupportedPictureSizes = new ArrayList<String>();
                    for (int i = 0; i < listSupportedPictureSizes.size(); i++) {
                        String strSize;
                        strSize = listSupportedPictureSizes.get(i).width + " x "
                                + listSupportedPictureSizes.get(i).height + " "
                                + getKompassActivity().getString(R.string.pixels);
                        listStrSupportedPictureSizes.add(strSize);
                    }

                    // Sett opp oppløsningsboksen
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            R.layout.spinnertextview, listStrSupportedPictureSizes);
                    opplosning.setAdapter(adapter);

                    // Sjekk lagret kamera oppløsning
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The key depends on the camera type, so each camera keeps its own size, for
                    // example "picsize0" for the type equal to CAMERA_FACING_BACK; index 0 is the
                    // default.
                    int picsize = pref.getInt("picsize" + camw.getCameraType(), 0);

                    // Merk av kameraet som er i bruk
                    if (camw.getCameraType() == Camera.CameraInfo.CAMERA_FACING_BACK)
                        backCam.setChecked(true);
                    else
                        frontCam.setChecked(true);

                    opplosning.setSelection(picsize);
                    onItemSelected(null, null, picsize, 0);
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The position indexes the supported sizes in the same order the spinner lists them.
            // The size is applied to the camera and saved per camera type; an index out of range
            // or a missing camera is swallowed by the catch.
            Camera.Parameters p = camw.getCamera().getParameters();
            List<Camera.Size> psize = p.getSupportedPictureSizes();

            p.setPictureSize(psize.get(position).width, psize.get(position).height);
            camw.getCamera().setParameters(p);

            // Lagre detaljene
            SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).edit();
            pref.putInt("picsize" + camw.getCameraType(), position);
            pref.commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Opprett hovedmeny for skjermen
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.kompassmeny, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens the info screen for the selected place with the blog list and always
        // reports the item as handled, even when nothing was shown; other items go to the
        // superclass.
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.item_info:
            if (getKompassActivity() != null) {
                if (kompass != null) {
                    if (getKompassActivity().getValgtTopp() != null) {

                        InfoFragment infoFr = getKompassActivity().visInfo(1);
                        if (infoFr != null)
                            infoFr.setTopp(getKompassActivity().getValgtTopp(), getKompassActivity()
                                    .getBloggListe());
                    }

                }
            }
            return true;
        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onCompassClick(Location location) {
        // Makes the place found at the clicked location the selected one and moves the map to its
        // marker.
        if (getKompassActivity() != null)
            getKompassActivity().setValgtTopp(kompass.finnStedVedPosisjon(location));
        if (kart != null)
            kart.gaTilMarkor(location);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        default:
        }
    }

}
