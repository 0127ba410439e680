/*
 * Draws nearby places as arrows on a transparent SurfaceView, either around a compass dial (mode
 * 0), as a flat projected plot (mode 1) or over a live camera image or photo (mode 2). Sensor
 * headings come in through update or setVinkel, the position through setLocation, and the place
 * list through setListe. Each of these can start a TegneListeOppdaterer, which runs
 * doLageTegnelister in the background and replaces visKompassListe, visToppListe and visStedListe
 * with newly built lists. A PanelThread requests a redraw about every 100 ms, and tegne paints
 * whatever lists are current. Touch-down coordinates saved in onTouch are hit-tested in onClick to
 * choose valgtTopp, and the choice is reported through CompassListener. Paints are built lazily
 * whenever pFyltGra is null, so many setters clear it to force new fonts on the next frame.
 */
package com.solmevel.android.kompass;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The view registers itself as the surface callback and as the click, touch, long-click and
 * camera-state listener, so all of these events arrive at methods of this class.
 */
public class Kompass extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, CameraWrapper.CameraListener {

	/**
	 * Pacing loop that only requests redraws: it locks and posts the surface canvas without
	 * drawing on it, and the real painting happens in onDraw on the UI thread after
	 * postInvalidate.
	 */
	class PanelThread extends Thread {
		long timePrev = 0, timeDelta, timeNow, timePrevFrame = 0;

		private SurfaceHolder _surfaceHolder;
		private Kompass _panel;
		private boolean _run = false;

		public PanelThread(SurfaceHolder surfaceHolder, Kompass panel) {
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		@Override
		public void run() {
			try {
				Canvas c = null;
				while (_run) {
					c = null;
					timeNow = System.currentTimeMillis();
					timeDelta = timeNow - timePrevFrame;
					// When less than 100 ms have passed since the last frame, the thread sleeps a
					// full 100 ms rather than the remainder, so with a fast loop frames come
					// roughly every 100 ms plus the loop time.
					if (timeDelta < 100) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							;
						}
					}
					// The frame time is stamped after the sleep, so the next delta measures only
					// the lock, post and invalidate work of this pass.
					timePrevFrame = System.currentTimeMillis();
					try {
						// Passing null locks the whole surface; nothing is drawn into this canvas,
						// and it is posted back unchanged in the finally block.
						c = _surfaceHolder.lockCanvas(null);
						synchronized (_surfaceHolder) {
							// drawPause stops redraw requests while the loop keeps running, so
							// setDrawPause(false) resumes drawing without starting a new thread.
							if (!drawPause) {
								Kompass.this.postInvalidate();
							}
						}
					} catch (Exception e) {
						;
					} finally {
						if (c != null) {
							_surfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
			} catch (Exception e) {
				;
			}

		}
	}

	/**
	 * Callbacks to the host: onTextChange receives the selected place's name and distance line
	 * from oppdaterTekst, onCompassClick receives the tapped place's location or null, and onTouch
	 * receives every touch event.
	 */
	public interface CompassListener {
		public void onTextChange(String underTekst1, String underTekst2);

		public void onCompassClick(Location sted);

		public void onVisKameraJustering();

		public void onTaBilde(Camera camera);

		public void onTouch(View v, MotionEvent event);
	}

	/**
	 * oppdaterSteder is called after each new place list and each position update, and
	 * setSletta(false) is called when setListe(List) replaces the list.
	 */
	public interface KommandoListener {
		public void oppdaterSteder();

		public void setSletta(boolean slett);
	}

	/**
	 * Looks up a place name for a position off the UI thread and stores a ready-made sentence in
	 * lokaltNavn, which getOverskrift shows as the camera headline. getNameKjorer is true from
	 * onPreExecute until onPostExecute, and callers check it so only one lookup runs at a time.
	 */
	private class NavnHenter extends AsyncTask<Location, Object, String> {
		@Override
		protected String doInBackground(Location... locations) {
			String s = "";
			try {
				// Only the first location passed to execute is used.
				Location l = locations[0];
				if (stednavnListe == null)
					s = "??";
				else {
					String stedsnavn;
					// When a place list exists, its first entry is passed to getNavn together with
					// the position.
					if (liste != null && liste.size() > 0)
						stedsnavn = stednavnListe.getNavn(l, liste.get(0));
					else
						stedsnavn = stednavnListe.getNavn(l);

					// A null name gives an empty sentence, so the headline shows nothing rather
					// than a partial sentence.
					if (stedsnavn == null)
						s = "";
					else
						s = getContext().getResources().getString(R.string.jeg_er_) + preposisjon(stedsnavn) + " " + stedsnavn + ".";
				}
			} catch (Exception e) {
				;
			}
			return s;
		}

		protected void onPostExecute(String result) {
			// Runs on the UI thread; any exception in the background step already produced an
			// empty string, and null is mapped to an empty string as well.
			if( result == null )
				lokaltNavn = "";
			else
				lokaltNavn = result;
			getNameKjorer = false;
		}

		@Override
		protected void onPreExecute() {
			getNameKjorer = true;
		}
	}

	public interface OnModeChangeListener {
		public void onModeChanged( int modus, boolean isCameraReady );
	}

	/**
	 * Colour triple for one arrow in theme 5: fill, text and outline, applied per arrow by
	 * brukFargetema.
	 */
	private class PilTema {
		public int bakgrunn = 0xffffffff, tekst=0xff000000, linje=0xff000000;
		public PilTema( int bakgrunn, int tekst, int linje ){
			this.bakgrunn = bakgrunn;
			this.tekst = tekst;
			this.linje = linje;
		}
	}

	/**
	 * Saves the selected place by its location hash, plus the cross coordinates, across
	 * recreation; a hash is stored instead of the Sted because the place list is loaded again
	 * after a restart.
	 */
	private static class SavedState extends BaseSavedState {
		int valgtToppId;
		float kryssX, kryssY;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			// Fields must be read in the order writeToParcel writes them: one int, then two
			// floats.
			super(in);
			valgtToppId = in.readInt();
			kryssX=in.readFloat();kryssY=in.readFloat();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(valgtToppId);
			out.writeFloat(kryssX);out.writeFloat(kryssY);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Background task that builds the draw lists from a heading captured before execute.
	 * onPostExecute clears tegneListeOppdaterer, which lets oppdaterTegneLister start a new task,
	 * and stamps the finish time used for throttling.
	 */
	private class TegneListeOppdaterer extends AsyncTask<Object, Object, Object> {
		double tvinkel;
		boolean force;

		public TegneListeOppdaterer( boolean force ){
			this.force = force;
		}
		public void setVinkel( double vinkel ){
			this.tvinkel = vinkel;
		}

		public double getVinkel(){
			return tvinkel;
		}
		@Override
		public Object doInBackground(Object... params) {
			Object o = null;
			try{
				// Unless forced, nothing is built when the last run finished less than 1000 ms
				// ago; for example, a finish at t=10 000 and a start at t=10 600 returns null
				// without building anything.
				if( !isCancelled()  && (force || (System.currentTimeMillis() - sisteTegnelisteFerdig >= 1000)) )
					o = doLageTegnelister(Kompass.this, this.tvinkel, this, force);
			}catch( Exception e ){;}
			return o;
		}

		@Override
		public void onPostExecute(Object result) {
			// Runs on the UI thread only for tasks that were not cancelled; avbrytOppdatering and
			// onPause clear the reference themselves when they cancel.
			tegneListeOppdaterer = null;
			// The finish time is stamped even when doInBackground skipped the work, so an empty
			// run still postpones the next unforced build.
			sisteTegnelisteFerdig = System.currentTimeMillis();
		}

	}

	/**
	 * Selects the paint set tegnPil uses: normal arrows or the highlighted style for the selected
	 * place.
	 */
	private final static int PILMODUS_NORMAL=0, PILMODUS_UTHEVD=1;
	private final static String TOM_STRENG = "";
	/**
	 * Status texts filled from resources in init; they are static, so every instance shares them
	 * and each construction loads them again.
	 */
	private static String SNURR_KOMPASS, INGEN_TOPPER, SYSTEM_VENTE, OPNER_KAMERA,
			FEIL_KOMPASS, SVAKT_KOMPASS, LASTER_DATA, OPP_NED, VENTER_GPS,
			BEREGNER, BLOGGER, LASTER_NAVN;

	private Bitmap bilde;
	private int prefSensor = 0;
	private Context context;
	/**
	 * Paints are created by lagSkrifter and recoloured by applyColor; pFyltGra being null is the
	 * signal that all of them must be created again before drawing.
	 */
	private Paint pKvitSkrift, pFyltGra, pLitenRod, pMidtTall, pOverskrift, pLitenSort, pKryss, pARBaktekst,
			pLitenSortBold, pMerkaUndertekst, pMerkaHovedtekst, pMerkaStrek, pMerkaBakgrunn, pFyltSvart, pAlltidKvitSkrift, pAlltidRod, pAlltidSvart,
			pStorKvit, pSirkel, pFyltBrun;
	private List<Sted> liste;
	private GeomagneticField gmField = null;
	private long gmTime = 0;

	/**
	 * Camera-mode result of the last frame: 0 means no arrow was on screen, 1 means arrows were
	 * visible but held back or already shown, 2 means at least one arrow was drawn; it chooses the
	 * bottom message and the edge marker for the selected place.
	 */
	private int pilTegna = 0;
	/**
	 * pressing scales how far up distant places are pushed and justerY shifts all arrows
	 * vertically, both as fractions of the height in getPilY.
	 */
	private float pressing = 0.4f, justerY = 0;
	private int headColorIndex = 0;
	private long compassLockMillis = 0, startTid = 0;
	/**
	 * Start as true, but readSettings replaces them with the stored flags, so each calibration or
	 * noise dialog appears at most once.
	 */
	private boolean kalibrermeldingGitt=true, stoymeldingGitt=true;
	/**
	 * FARGE is the colour theme 0 to 5, TEXT_STR is added to every font size, and KAM_ANT_PILER
	 * caps the number of camera arrows.
	 */
	private int FARGE = 0, TEXT_STR = 2, KAM_ANT_PILER = 5;
	private String minHoydeTekst = TOM_STRENG;
	private int minHoyde = 0, forste_topp = 0, forste_sted=0;
	Path path = new Path();
	private StedsnavnListe stednavnListe = null;
	private TegneListeOppdaterer tegneListeOppdaterer = null;
	private List<PilTema> pilTema = null, pilTemaBruk = null;
	/**
	 * Base colours saved by huskFarger before per-arrow theme colours are applied, and put back by
	 * gjenopprettFarger.
	 */
	private int fyltGraHusk=0, litenSortHusk=0, kvitSkriftHusk=0, litenRodHusk=0;
	private String lokaltNavn = null;
	private long geoNameTime = 0;
	private boolean getNameKjorer = false;
	private int synligeKamPiler = 0;
	private int vinkelSisteBeregning=0;
	private boolean synligePilerOmberegning = true;
	/**
	 * Places closer than this many metres are skipped when lists are built, and this distance is
	 * also the bottom of the distance scale in getPilY.
	 */
	private int settingMinAvstand = 0;
	private boolean stederOppdatert = false, bloggerMatcha = false, drawPause = false, taBildeModus = false;
	/**
	 * updateTime is the time of the last sensor update, and tegne shows SYSTEM_VENTE when it is
	 * more than a second old. The other two stamps are used to throttle list rebuilds.
	 */
	private long updateTime = System.currentTimeMillis(), sisteTegnelisteoppdatering=0, sisteTegnelisteFerdig=0;
	/**
	 * Heading in radians and maxDistance at the last name-marker build; name markers are rebuilt
	 * only when the heading moved more than 5 degrees, the range changed by more than 150 m, or
	 * the rebuild is forced.
	 */
	private double otlVinkel = 180;
	private float otlAvstand = -1000;
	/**
	 * With camtype 1 the camera heading is turned by pi in getVinkel and the horizontal offset is
	 * mirrored in getPilX.
	 */
	private int camtype = 0;
	/**
	 * Position of the red circle drawn on a photo in picture mode; a value of 0 or below on either
	 * axis means no circle.
	 */
	private float kryssX=-1,kryssY=-1;
	private String overskrift=null, erFrammeTekst=null;
	private CompassListener listener = null;
	private KommandoListener kommandoListener = null;
	private OnModeChangeListener mcListener = null;

	/**
	 * Float var lineSize. Prosentrelativ til lagSkrifter og lagrer hvor stor
	 * linjebredden skal være. Se lagskrifter-metoden.
	 * 
	 * @see #lagSkrifter(int, int)
	 */
	private int videoVinkelJuster = 0;
	/**
	 * Stroke width unit set by lagSkrifter to a three-hundredth of the width it gets, for example
	 * 2.0 for 600 px.
	 */
	private float lineSize = 1f; // prosentrelativ

	/**
	 * 0 is the compass dial, 1 the flat projected plot and 2 the camera overlay.
	 */
	private int modus = 0;
	private int CAM_ANGLE = 40, VISE_TEKST = 2, NUM_NAME_MARKERS = 10;
	/**
	 * konstantFokus2 is a per-mille scale on the projection constant, and konstantX2 is a
	 * horizontal offset in percent of r in which 100 means no shift.
	 */
	private int konstantFokus2 = 1000, konstantZ=1000, konstantX2 = 0, konstantZ2=0;
	private long viewCreated = System.currentTimeMillis(), tidSistePosisjon = 0;
	private SmoothFilter smoothFilter = new SmoothFilter();
	/**
	 * direction is the smoothed heading in radians as produced by update, while pitch and roll are
	 * kept as received and only used for the upside-down warning.
	 */
	private float direction = 0, pitch = 0, roll = 0;
	private String varselTekst = null;
	private int oppdaterTeller = 0;
	private Location location = null;
	/**
	 * maxDistance is the distance in metres that reaches the top of the arrow area in getPilY, and
	 * newDistance is the farthest camera place in the last build; diverseOppdatering moves the
	 * first toward the second.
	 */
	private float maxDistance = 5000f, newDistance = 5000f;

	private float cX = 0f, cY = 0f;
	private PanelThread _thread;
	private CameraPreview camp = null;
	private CameraWrapper camw = null;
	private boolean VIS_BAKGRUNN = true;
	/**
	 * MAX_PILER caps compass arrows, and MIN_VINKEL is the smallest bearing gap in degrees between
	 * two compass arrows.
	 */
	private int MAX_PILER = 35, MIN_VINKEL = 10;
	/**
	 * Kilometres; when the nearest place is closer than this, it is shown as the place the user is
	 * at.
	 */
	private double IKKEVISAVSTAND = 0.01;
	/**
	 * -99 means automatic: the magnetic declination is added to the heading. Any other value is a
	 * fixed offset in degrees added in getVinkel instead.
	 */
	private int CORRECTION = -99;
	private float camSensitivity = 1.0f;

	private Rect omriss = null, bakOmriss = null;
	private int screenW = 0, screenH = 0;
	private Sted valgtTopp = null;
	/**
	 * Hash of a place to select once a list arrives, kept by finnStedVedHash when no list exists;
	 * Integer.MIN_VALUE means none.
	 */
	private int stedSomSkalVelges = Integer.MIN_VALUE, listeType = 0;

	/**
	 * When true, camera mode is kept on and arrows are drawn every frame without waiting for their
	 * position to settle.
	 */
	private boolean lockVideo = false;

	/**
	 * Sensor accuracy level: 0 shows FEIL_KOMPASS and 1 shows SVAKT_KOMPASS at the bottom.
	 */
	private int compassAccuracy = 3;

	/**
	 * The background builder replaces these lists by assignment; several setters clear them in
	 * place to force a fresh build.
	 */
	private List<Sted> visStedListe = new ArrayList<Sted>(),
			visToppListe = new ArrayList<Sted>(),
			visKompassListe = new ArrayList<Sted>();

	/**
	 * Constructs a new compass view.
	 * 
	 * @param context
	 *            The context for the view (such as Activity)
	 * @param attrs
	 *            Pass attributes from view inflation to the view constructor to
	 *            handle attributes optionally defined in the layout XML file
	 */
	public Kompass(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every constructor ends in init, so resources, listeners and settings are set up however
		// the view is created.
		init(context);
	}

	public Kompass(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public Kompass(Context context) {
		super(context);
		init(context);
	}

	/**
	 * In mode 0 this bitmap is the dial background; in mode 2 without a CameraPreview it is the
	 * photo drawn behind the arrows.
	 */
	public void setBilde(Bitmap bilde) {
		this.bilde = bilde;
	}

	public void setListener(CompassListener listener) {
		this.listener = listener;
	}

	public void setOnModeChangeListener(OnModeChangeListener listener) {
		this.mcListener = listener;
	}
	public void setCameraWrapper(CameraWrapper camw, CameraPreview camp) {
		this.camw = camw;
		this.camp = camp;
	}

	/**
	 * Set the range in km to be displayed
	 * 
	 * @param ikkeVis
	 *            Defines the range in kilometers from the user. The purpose is
	 *            to censor peaks too close to the user.
	 */
	public void setIkkeVisAvstand(double ikkeVis) {
		// Compared in tegne against the distance to the first place in the list, converted from
		// metres to kilometres.
		this.IKKEVISAVSTAND = ikkeVis;
	}

	public void setModus(int modus) {
		// Camera mode is refused while a camera wrapper exists but is not ready; with no wrapper
		// at all it is allowed.
		if (modus != 2 || camw==null || camw.isCameraReady()) {
			// Only on a real change with a listener set are the paints and dial outline dropped,
			// so the next frame rebuilds them for the new mode's radius.
			if (this.modus != modus && mcListener != null) {
				pFyltGra = null;
				omriss = null;
				boolean ready = false;
				if( camw!=null && camw.isCameraReady() )
					ready=true;
				mcListener.onModeChanged(modus, ready);
			}
			// Leaving or entering a mode always resumes drawing, even if the old mode was paused.
			if( modus != this.modus )
				drawPause = false;
			if( camp!=null )
				camp.setModus(modus);
			this.modus = modus;
		}
	}

	public int getModus() {
		return modus;
	}

	public void nextMode() {
		// Steps 0 to 1 to 2 and wraps: from 2 the call sets 3, which is then replaced by 0. If
		// camera mode is refused, the mode stays at 1 and no wrap happens.
		setModus(modus + 1);
		if (modus > 2)
			setModus(0);
	}

	/**
	 * 
	 * @return Returns the location of the user (with altitude)
	 */
	public Location getLocation() {
		return this.location;
	}

	/**
	 * Reads the strings and the user settings and registers the listeners.
	 * 
	 * @param context
	 *            The context for the view (such as Activity)
	 */
	private void init(Context context) {
		// Fills the shared status strings before any drawing can use them.
		SNURR_KOMPASS = context.getResources().getString(
				R.string.finner_ny_retning_);
		INGEN_TOPPER = (context.getResources()
				.getString(R.string.ingen_synlige_topper_));
		SYSTEM_VENTE = (context.getResources()
				.getString(R.string.systemet_er_opptatt_));
		OPNER_KAMERA = (context.getResources().getString(R.string.laster_));

		FEIL_KOMPASS = (context.getResources()
				.getString(R.string.kompasset_viser_feil_og_b_r_kalibreres_));
		SVAKT_KOMPASS = (context.getResources()
				.getString(R.string.kompasset_er_un_yaktig_));

		LASTER_DATA = context.getResources().getString(
				R.string.laster_inn_data_vennligst_vent_);
		OPP_NED = context.getResources().getString(
				R.string.du_b_r_holde_telefonen_rett_);

		VENTER_GPS = context.getResources().getString(
				R.string.venter_p_posisjon_);
		BEREGNER = context.getResources().getString(
				R.string.beregner_vennligst_vent_);

		BLOGGER = context.getResources().getString(
				R.string.laster_inn_blogger_);
		LASTER_NAVN = context.getResources().getString(
				R.string.laster_inn_stedsnavn_);

		startTid = System.currentTimeMillis();
		// Fire events, which all correctly go to their own methods
		getHolder().addCallback(this);
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);
		this.setOnTouchListener(this);
		this.context = context;
		// Read user settings
		this.readSettings();
		// Keeping the surface on top with a transparent format lets the camera preview show
		// through every pixel that is not drawn.
		this.setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// A Handler created here posts to the current thread's looper, and settings are read once
		// more a second after inflation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				readSettings();
			}
		}, 1000);
	}

	/**
	 * 
	 * @param screenWidth
	 *            Skjermbredde (bruker canvas.getWidth for å få tak i dette)
	 */
	public void lagSkrifter(int screenWidth, int skriftStrRelativ) {
		// Called from tegne with twice the radius as the width. Font sizes follow lagSkrift; for
		// example width 600 and TEXT_STR 1 give pKvitSkrift (1+12)*600*0.0035 = 27.3 px.
		lineSize = screenWidth / 300f;

		this.pKvitSkrift = lagSkrift(context, Color.WHITE,
				skriftStrRelativ + 12, 0, screenWidth);

		pMerkaHovedtekst = lagSkrift(context, Color.BLUE,
				skriftStrRelativ + 12, 0, screenWidth);

		pAlltidKvitSkrift = lagSkrift(context, Color.WHITE,
				skriftStrRelativ + 12, 0, screenWidth);

		pAlltidRod = lagSkrift(context, Color.RED, skriftStrRelativ + 12, 0,
				screenWidth);
		pAlltidRod.setStyle(Paint.Style.FILL);

		pAlltidSvart = lagSkrift(context, Color.BLACK, skriftStrRelativ + 12, 0,
				screenWidth);

		pStorKvit = lagSkrift(context, Color.WHITE, skriftStrRelativ + 18, 1,
				screenWidth );

		pSirkel = new Paint(Paint.ANTI_ALIAS_FLAG);
		pSirkel.setStyle(Paint.Style.STROKE);
		pSirkel.setStrokeWidth(5f * this.lineSize);
		pSirkel.setColor(Color.rgb(165, 103, 69));

		this.pLitenRod = lagSkrift(context, Color.rgb(255, 28, 62),
				skriftStrRelativ + 8, 0, screenWidth);
		pMidtTall = lagSkrift(context, Color.rgb(255, 28, 62),
				skriftStrRelativ + 8, 0, screenWidth);
		pARBaktekst = lagSkrift(context, Color.rgb(255, 28, 62), skriftStrRelativ + 8, 0,
				screenWidth);
		pOverskrift = lagSkrift(context, Color.rgb(255, 28, 62), skriftStrRelativ + 9, 0,
				screenWidth);

		pMerkaUndertekst = lagSkrift(context, Color.WHITE, skriftStrRelativ + 8, 0,
				screenWidth);

		// Casting lineSize to int truncates, so a 2.5 px unit gives 2 px outlines.
		pLitenSort = lagSkrift(context, Color.BLACK, skriftStrRelativ + 8, (int) lineSize,
				screenWidth);
		pLitenSort.setStyle(Paint.Style.STROKE);

		pMerkaStrek = lagSkrift(context, Color.BLACK, skriftStrRelativ + 8, (int) lineSize,
				screenWidth);
		pMerkaStrek.setStyle(Paint.Style.STROKE);

		this.pLitenSortBold = lagSkrift(context, Color.BLACK, skriftStrRelativ + 8,
				(int) lineSize + 1, screenWidth);
		pLitenSortBold.setStyle(Paint.Style.STROKE);
		pFyltSvart = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.pFyltSvart.setStyle(Paint.Style.FILL);
		this.pFyltSvart.setColor(Color.BLACK);
		this.pFyltGra = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.pFyltGra.setStyle(Paint.Style.FILL);
		this.pFyltGra.setColor(Color.GRAY);
		this.pMerkaBakgrunn = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.pMerkaBakgrunn.setStyle(Paint.Style.FILL);
		this.pMerkaBakgrunn.setColor(Color.BLACK);
		this.pFyltBrun = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.pFyltBrun.setStyle(Paint.Style.FILL);
		this.pFyltBrun.setColor(Color.rgb(165, 103, 69));
		this.pFyltBrun.setStrokeWidth(this.lineSize);
		pKryss = lagSkrift(context, Color.RED, skriftStrRelativ + 8, (int) lineSize * 2,
				screenWidth);
		// The theme is applied last so its colours replace the defaults set above.
		applyColor(FARGE);
	}

	/**
	 * Text size grows linearly with both the relative size and the width: size * width * 0.0035.
	 */
	public Paint lagSkrift(Context context, int farge, int skriftStr,
			int width, int screenWidth) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setStrokeWidth(width);
		p.setColor(farge);
		p.setTextSize((float) skriftStr * screenWidth * 0.0035F);
		p.setSubpixelText(true);

		p.setFakeBoldText(false);
		return p;
	}

	/**
	 * Brukes for å lese inn brukerens innstillinger.
	 */
	public void readSettings() {
		// Clearing pFyltGra makes the next frame rebuild all paints with the new theme and text
		// size.
		pFyltGra = null;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		if (p.getString("pref_bakgrunn", "1").equals("1"))
			VIS_BAKGRUNN = true;
		else
			VIS_BAKGRUNN = false;

		// The one-time dialog flags come back from storage here, so dialogs already shown are not
		// repeated after a restart.
		kalibrermeldingGitt = p.getBoolean("kalibrermeldingGitt", false);
		stoymeldingGitt = p.getBoolean("stoymeldingGitt", false);

		// Most preferences are stored as strings and parsed here, so each must hold a number in
		// the expected format.
		VISE_TEKST = Integer.parseInt( p.getString("pref_tekst", "2" ) );

		prefSensor = Integer.parseInt(p.getString("pref_sensor", "0"));
		FARGE = Integer.parseInt(p.getString("pref_color", "0"));
		TEXT_STR = Integer.parseInt(p.getString("pref_textsize", "1"));
		KAM_ANT_PILER = Integer.parseInt(p.getString("pref_kam_ant_piler", "5"));
		MAX_PILER = Integer.parseInt(p.getString("pref_num", "30"));
		MIN_VINKEL = Integer.parseInt(p.getString("pref_hide", "10"));
		NUM_NAME_MARKERS = Integer.parseInt(p.getString("pref_num_names", "10"));
		CORRECTION = Integer.parseInt(p.getString("pref_correction", "-99"));
		camSensitivity = Float.parseFloat(p.getString("pref_camcalibration",
				"1"));
		CAM_ANGLE = Integer.parseInt(p.getString("pref_cammode", "0"));
		videoVinkelJuster = Integer.parseInt(p.getString("pref_camangle", "0"));

		// These three calibration values are stored as ints, and setListe and onPause write them
		// back.
		konstantZ = p.getInt("pref_constantZ", 1000);
		konstantX2 = p.getInt("pref_constantX2", 100);
		konstantZ2 = p.getInt("pref_constantZ2", 0);

		// With the camera turned off (90), the text level is capped at 1, so no local-name
		// headline is looked for.
		if (CAM_ANGLE == 90 && VISE_TEKST >= 2)
			VISE_TEKST = 1;

	}
		
	/**
	 * Recolours the paints for themes 1 to 5 and leaves the lagSkrifter defaults for theme 0. It
	 * does nothing before the paints exist, and any exception is swallowed.
	 */
	private void applyColor(int farge) {
		// Set colors
		try {
			if (null != pKvitSkrift) {

				if (farge == 1) {
					pKvitSkrift.setColor(Color.WHITE);
					pStorKvit.setColor(Color.WHITE);
					pSirkel.setColor(Color.rgb(165, 103, 69));
					pLitenRod.setColor(Color.rgb(89, 0, 14));
					pLitenSort.setColor(Color.BLACK);
					pLitenSortBold.setColor(Color.BLACK);
					pFyltGra.setColor(Color.GRAY);
					pFyltBrun.setColor(Color.rgb(165, 103, 69));
					pMerkaBakgrunn.setColor(Color.WHITE);// hvit boks
					pMerkaHovedtekst.setColor(Color.BLACK);// svart navn
					pMerkaUndertekst.setColor(Color.GRAY);// grå blogger
					pMerkaStrek.setColor(Color.rgb(89, 0, 14));// bordeaux strek rundt
					// piler
					pMidtTall.setColor(Color.BLACK );// svart kompasstall

					// From here on pARBaktekst is the same object as pLitenRod, so later colour or
					// alignment changes to one affect the other until lagSkrifter creates new
					// paints.
					pARBaktekst = pLitenRod;
				}

				if (farge == 2) {
					pKvitSkrift.setColor(Color.YELLOW);
					pStorKvit.setColor(Color.YELLOW);
					pSirkel.setColor(Color.BLACK);
					pLitenRod.setColor(Color.WHITE);
					pLitenSort.setColor(Color.YELLOW); // strek rundt piler
					pLitenSortBold.setColor(Color.YELLOW);
					pFyltGra.setColor(Color.BLACK); // bakgrunnsfarge pil
					pFyltBrun.setColor(Color.BLACK); // senter etc.
					pMerkaBakgrunn.setColor(Color.WHITE);// hvit boks
					pMerkaHovedtekst.setColor(Color.rgb(89, 0, 14));// bordeaux navn
					pMerkaUndertekst.setColor(Color.GRAY);// grå blogger
					// The yellow box, black name and black subtext replace the three colours set
					// just above, so those are the ones in effect.
					pMerkaBakgrunn.setColor(Color.YELLOW);// gul boks
					pMerkaHovedtekst.setColor(Color.BLACK);// svart navn
					pMerkaUndertekst.setColor(Color.BLACK);// svart blogger
					pMerkaStrek.setColor(Color.BLACK);// svart strek rundt piler

					// pMidtTall is also tied to pLitenRod here, which is why tegne resets its
					// alignment to LEFT after drawing the altitude.
					pMidtTall = pLitenRod;
					pARBaktekst = pLitenRod;

					// Without a background image the ring turns yellow so it stays visible against
					// the camera image.
					if( VIS_BAKGRUNN==false )
						pSirkel.setColor(Color.YELLOW);
				}

				if (farge == 3) {
					pKvitSkrift.setColor(Color.BLACK);
					pStorKvit.setColor(Color.WHITE);
					pSirkel.setColor(Color.BLUE);
					pLitenRod.setColor(Color.BLUE);
					pLitenSort.setColor(Color.BLACK); // strek rundt piler
					pLitenSortBold.setColor(Color.BLACK);
					pFyltGra.setColor(Color.WHITE); // bakgrunnsfarge pil
					pFyltBrun.setColor(Color.BLUE); // senter etc.
					pMerkaBakgrunn.setColor(Color.BLACK);// sort boks
					pMerkaHovedtekst.setColor(Color.WHITE);// hvit navn
					pMerkaUndertekst.setColor(Color.WHITE);// hvit blogger
					pMerkaStrek.setColor(Color.BLUE);
					pMidtTall.setColor(Color.WHITE);
					pARBaktekst.setColor(Color.WHITE);
				}

				if (farge == 4) {
					pKvitSkrift.setColor(Color.rgb(0, 255, 0));
					pStorKvit.setColor(Color.rgb(0, 255, 0));
					pSirkel.setColor(Color.rgb(0, 128, 0));
					pLitenRod.setColor(Color.BLACK);
					pLitenSort.setColor(Color.rgb(222, 248, 135)); // strek rundt
					// piler
					pLitenSortBold.setColor(Color.rgb(222, 248, 135));
					pFyltGra.setColor(Color.rgb(165, 103, 69)); // bakgrunnsfarge pil
					pFyltBrun.setColor(Color.BLACK); // senter etc.

					pMerkaBakgrunn.setColor(Color.rgb(222, 248, 135));// gul boks
					pMerkaHovedtekst.setColor(Color.BLACK);// svart navn
					pMerkaUndertekst.setColor(Color.rgb(165, 103, 69));// brun blogger
					pMerkaStrek.setColor(Color.rgb(0, 255, 0));

					pMidtTall.setColor(Color.rgb(222, 248, 135));
					pARBaktekst.setColor(Color.rgb(222, 248, 135));
				}

				if (farge == 5) {

					pKvitSkrift.setColor(Color.LTGRAY);
					pStorKvit.setColor(Color.BLACK);
					pSirkel.setColor(Color.WHITE);
					pLitenRod.setColor(Color.WHITE);
					pLitenSort.setColor(Color.BLACK); // strek rundt piler
					pLitenSortBold.setColor(Color.BLACK);
					pFyltGra.setColor(Color.WHITE); // bakgrunnsfarge pil
					pFyltBrun.setColor(Color.WHITE); // senter etc.

					pMerkaBakgrunn.setColor(Color.BLACK);// svart boks
					pMerkaHovedtekst.setColor(Color.WHITE);// hvit navn
					pMerkaUndertekst.setColor(Color.WHITE);// hvit blogger
					pMerkaStrek.setColor(Color.WHITE);

					pMidtTall.setColor(Color.BLACK);
					pARBaktekst.setColor(Color.WHITE);

					// For å ha forskjellige farger på hver pil:
					pilTema = new ArrayList<PilTema>();
					pilTema.add(new PilTema(Color.LTGRAY, Color.BLACK,
							Color.BLACK)); // standard
					pilTema.add(new PilTema(Color.YELLOW, Color.BLACK,
							Color.BLACK)); // gul
					pilTema.add(new PilTema(Color.RED, Color.WHITE, Color.BLACK)); // rød
					pilTema.add(new PilTema(Color.GREEN, Color.BLACK, Color.BLACK)); // grønn
					pilTema.add(new PilTema(Color.BLUE, Color.WHITE, Color.BLACK)); // blå
					pilTema.add(new PilTema(Color.MAGENTA, Color.BLACK,
							Color.WHITE)); // magenta
				} else {
					pilTema = null;
				}
				// A chosen headline colour (index above 0) wins; otherwise the headline follows
				// the theme's camera-text colour.
				if (headColorIndex > 0) {
					pOverskrift.setColor(makeHeadColor(headColorIndex));
				} else {
					pOverskrift.setColor(pARBaktekst.getColor());
				}
			}
		} catch (Exception e) {
			;
		}

	}

	public void setListe(List<Sted> liste) {
		// Restarting startTid reopens the 60 s window in which tegne may show the blog-loading
		// message.
		startTid = System.currentTimeMillis();

		// Until setStederOppdatert(true) is called, tegne shows BEREGNER instead of arrows.
		this.stederOppdatert=false;
		if (this.kommandoListener != null)
			this.kommandoListener.setSletta(false);

		setListe(liste, 0);
	}

	public List<Sted> getListe() {
		return this.liste;
	}

	public void setListe(List<Sted> liste, int listeType) {
		// The camera calibration values are saved each time a list arrives, so a crash later keeps
		// the latest tuning.
		SharedPreferences.Editor p = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		p.putString("pref_camcalibration", Float.toString(this.camSensitivity));

		p.putInt("pref_constantZ", konstantZ);
		p.putInt("pref_constantX2", konstantX2);
		p.putInt("pref_constantZ2", konstantZ2);
		p.commit();

		this.liste = liste;
		this.listeType = listeType;
		if (this.kommandoListener != null)
			this.kommandoListener.oppdaterSteder();

		// A selection saved before the list existed, for example from onRestoreInstanceState, is
		// resolved against the new list here.
		if (this.stedSomSkalVelges > Integer.MIN_VALUE)
			this.valgtTopp = finnStedVedHash(this.stedSomSkalVelges);
		oppdaterTekst();

	}

	public void setForsteTopp(int forsteTopp, int fs, int avstand) {
		// A new minimum distance empties all draw lists and resets the range to that distance plus
		// 2000 m, for example 500 m gives 2500 m.
		if( this.settingMinAvstand != avstand ){
			this.visStedListe.clear();
			this.visToppListe.clear();
			this.visKompassListe.clear();
			this.settingMinAvstand = avstand;
			this.maxDistance = avstand + 2000;
		}
		this.forste_topp = forsteTopp;
		this.forste_sted = fs;
		oppdaterTegneLister();
	}

	/**
	 * Moves maxDistance toward newDistance in uneven steps of 50, 300 and 1000 m, clamped to 2000
	 * to 100000. For example, new 20000 and max 5000 gives +50, +300 and +1000, so max reaches
	 * 6350 after one call. With both at 5000, the steps cancel and the value stays put.
	 */
	public void diverseOppdatering() {
		if (location == null || liste==null || visToppListe == null || visToppListe.size()==0)
			return;
		if (this.newDistance < maxDistance)
			maxDistance -= 50;
		if (this.newDistance > maxDistance + 50)
			maxDistance += 50;
		if (this.newDistance < maxDistance + 1000)
			maxDistance -= 300;
		if (this.newDistance > maxDistance - 1000)
			maxDistance += 300;

		if (this.newDistance < maxDistance + 10000)
			maxDistance -= 1000;
		if (this.newDistance > maxDistance - 10000)
			maxDistance += 1000;
		if (this.maxDistance < 2000)
			this.maxDistance = 2000;
		if (this.maxDistance > 100000)
			this.maxDistance = 100000;
	}

	/**
	 * Counts camera arrows whose box overlaps the screen horizontally, using the same radius and
	 * field of view rules as tegne.
	 */
	private int antallSynligeTopperNa() {
		int antall = 0;
		int w = this.getMeasuredWidth(), h = this.getMeasuredHeight();
		int r;
		if (w > h)
			r = h / 2;
		else
			r = w / 2;

		for (int a = visToppListe.size() - 1; a >= 0; a--) {
			double toppVinkel = location.bearingTo(visToppListe.get(a).location)
					+ (float) Math.toDegrees(getVinkel());
			double toppAvstand = location.distanceTo(visToppListe.get(a).location);
			float fov = 45;
			if (this.camw != null)
				fov = camw.getFOV(w, h);

			getPilX(fov, w, h, toppVinkel, toppAvstand, r);
			getPilY(toppAvstand, this.forste_topp, w, h, r);

			float xs = getSPilX(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r);
			getSPilY(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r);

			float swidth = getPilWidth(r, w, h);
			if (xs + swidth > 0 && xs < w)
				antall++;
		}

		return antall;
	}

	public void avbrytOppdatering(boolean slettLister) {
		// Cancelling interrupts the builder; cancelled tasks skip onPostExecute, so the reference
		// is cleared here.
		if (this.tegneListeOppdaterer != null)
			this.tegneListeOppdaterer.cancel(true);

		this.tegneListeOppdaterer = null;
		if (slettLister) {
			this.visToppListe.clear();
			this.visStedListe.clear();
			this.visKompassListe.clear();
		}
		// Resetting otlVinkel changes the heading the name-marker phase compares against.
		this.otlVinkel = 180;
	}

	public void oppdaterTegneLister() {
		oppdaterTegneLister(false);
	}

	public void oppdaterTegneLister( boolean force ) {
		// Nothing is built for a missing or empty list.
		if (this.liste == null || this.liste.size() == 0)
			return;
		// Unforced calls wait 4000 ms after the last finish, or 1000 ms in picture mode. For
		// example, 2500 ms after a finish only picture mode rebuilds.
		if (force || ( System.currentTimeMillis() - sisteTegnelisteFerdig >= 4000 || this.taBildeModus) &&
				(System.currentTimeMillis() - sisteTegnelisteFerdig >= 1000 || !this.taBildeModus) ) {
			// An unforced call never replaces a running task; a forced call cancels it and starts
			// over.
			if (!force && this.tegneListeOppdaterer != null)
				return;

			if (this.tegneListeOppdaterer != null)
				this.tegneListeOppdaterer.cancel(true);

			this.tegneListeOppdaterer = new TegneListeOppdaterer(force);
			// The heading is captured now, so the whole build uses one consistent direction even
			// while the sensor keeps turning.
			this.tegneListeOppdaterer.setVinkel(getVinkel());
			try {
				this.tegneListeOppdaterer.execute();
				this.sisteTegnelisteoppdatering = System.currentTimeMillis();
				if (this.stednavnListe != null)
					this.stednavnListe.size();
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Static builder run on a background thread that reads and writes the view's fields directly.
	 * It builds, in order, the compass list for modes 0 and 1, the camera list for mode 2, and the
	 * name labels for landscape camera mode. It publishes results by assigning the fields and
	 * returns null on every path.
	 */
	public static Object doLageTegnelister( Kompass kompass, double tvinkel, AsyncTask<?,?,?> task, boolean force ){
		try{
			int w = kompass.getMeasuredWidth(), h = kompass.getMeasuredHeight();
			int r;
			if (w > h)
				r = h / 2;
			else
				r = w / 2;
			// The view must have been measured, because the radius and screen positions depend on
			// its size.
			if (w == 0 || kompass.liste == null || kompass.location == null || kompass.liste == null)
				return null;

			int a;

			if (kompass.modus == 0 || kompass.modus == 1) {
				List<Sted> tempListe = new ArrayList<Sted>();
				int start = 0;
				if( kompass.liste.size()>0 ){
					float avstand = kompass.location.distanceTo(kompass.liste.get(start).location);
					// Skips leading entries closer than the minimum distance. When start reaches
					// the list size, the failing get is swallowed and the size check ends the
					// loop.
					while (avstand < kompass.settingMinAvstand && start < kompass.liste.size()){
						start++;
						try{
							avstand = kompass.location.distanceTo(kompass.liste.get(start).location);
						}catch( Exception e ){;}
					}

					if( kompass.liste==null || tempListe ==null)
						return null;
					// Starting at 0, the first decrement makes it negative, so the loop stops as
					// soon as the list is full.
					short ekstraSjekk=0;
					// KOMPASS
					for (a = start; a < kompass.liste.size(); a++) {
						Sted skjult = null;
						kompass.location.distanceTo(kompass.liste.get(a).location);
						// A candidate is hidden when its bearing is within MIN_VINKEL of a place
						// already taken; for example, with 10 degrees, bearings 355 and 3 are 8
						// apart, so the later one in list order is dropped.
						for (int b = 0; b < tempListe.size(); b++) {
							float vinkelavstand = vinkelavstand(kompass.location.bearingTo(kompass.liste
									.get(a).location), kompass.location
									.bearingTo(tempListe.get(b).location));
							if (vinkelavstand < kompass.MIN_VINKEL) {
								skjult = tempListe.get(b);
								break;
							}

						}

						leggTilIListe(tempListe, kompass.liste.get(a), skjult, kompass, kompass.MAX_PILER);
						if( tempListe.size()>=kompass.MAX_PILER ){
							ekstraSjekk--;
							if( ekstraSjekk<=0 )
								break;
						}
					}
					
				}
				// Sorted by distance so tegne fades arrows by index and draws the nearest last, on
				// top.
				Collections.sort(tempListe, Sted.SORTER_AVSTAND);
				kompass.visKompassListe = tempListe;
				// In theme 5 each arrow gets a colour set from keywords in its lowercase name,
				// built in the same order as tempListe so indexes line up in brukFargetema.
				if( kompass.FARGE==5 && kompass.pilTema!=null ){
					List<PilTema> tempTema = new ArrayList<PilTema>();
					for( a=0;a<tempListe.size();a++ ){
						String navn = tempListe.get(a).navn.toLowerCase();
						tempTema.add(kompass.pilTema.get(kompass.velgTema(navn.toLowerCase())));	
					}
					kompass.pilTemaBruk = tempTema;
				}
			}

			if( kompass.modus==2 ){
				// KAMERA
				// Built in a copy that is swapped in with one assignment, as the compass list is, so
				// the list tegne and onClick read on the UI thread never changes under them.
				List<Sted> visToppListe = new ArrayList<Sted>(kompass.visToppListe);
				// Places from the previous camera list that have left the screen are removed, and
				// the index steps back so the entry shifted into this slot is checked too.
				for (a = 0; a < visToppListe.size(); a++) {
					if (!kompass.visesPaSkjermen(visToppListe.get(a).location, tvinkel, w, h, r)) {
						try {
							visToppListe.remove(a);
						} catch (Exception e) {
							;
						}
						a--;
					}
				}

				short ekstraSjekk=0;
				// Scanning starts at forste_topp and stops early when the task is cancelled.
				for (a = kompass.forste_topp; a < kompass.liste.size(); a++) {
					if( task != null && task.isCancelled() )
						return null;
					if (kompass.visesPaSkjermen(kompass.liste.get(a).location, tvinkel, w, h, r)) {
						boolean tegne = true;
						for (int b = 0; b < visToppListe.size(); b++) {
							if (visToppListe.get(b) == kompass.liste.get(a)) {
								tegne = false;
								break;
							}
						}
						if (tegne) {
							Sted dette = kompass.liste.get(a);
							// A candidate within 5 degrees of bearing of a place already shown is
							// treated as hidden by the nearest such place, so leggTilIListe
							// refuses it.
							float narD = 5;
							Sted nar = null;
							for (int b = 0; b < visToppListe.size(); b++) {
								float nesteD = vinkelavstand(kompass.location.bearingTo(dette.location),
										kompass.location.bearingTo(visToppListe.get(b).location));
								if (nesteD < narD) {
									narD = nesteD;
									nar = visToppListe.get(b);
								}
							}
							leggTilIListe(visToppListe, dette, nar, kompass, kompass.KAM_ANT_PILER);
							kompass.pilTegna = 2;
						} else {
							if (kompass.pilTegna == 0)
								kompass.pilTegna = 1;
						}

					}
					if( visToppListe.size()>=kompass.KAM_ANT_PILER ){
						ekstraSjekk--;
						if( ekstraSjekk<=0 )
							break;
					}
				}

				// newDistance becomes the farthest shown place but at least 2000 m, which
				// diverseOppdatering then follows.
				if (visToppListe.size() > 0) {
					float max = 2000;
					for (a = 0; a < visToppListe.size(); a++) {
						float l = kompass.location.distanceTo(visToppListe.get(a).location);
						if (l > max)
							max = l;
					}
					kompass.newDistance = max;
					Collections.sort(visToppListe, Sted.SORTER_AVSTAND);
					// With zero camera arrows allowed, the list is emptied after the range is
					// updated.
					if( kompass.KAM_ANT_PILER==0 )
						visToppListe.clear();
				}

				// Valgt topp legges først i listen når den er synlig
				if( kompass.valgtTopp!=null && kompass.visesPaSkjermen(kompass.valgtTopp.location, tvinkel, w, h, r) ){
					boolean erMed = false;
					for( a=0;a<visToppListe.size();a++ ){
						if( visToppListe.get(a) == kompass.valgtTopp ){
							erMed=true;
							break;
						}
					}
					if( !erMed && visToppListe.size()>0 )
						try{
							visToppListe.remove( visToppListe.size() - 1 );
						}catch( Exception e ){;}
					if( erMed )
						try{
							visToppListe.remove( kompass.valgtTopp );
						}catch( Exception e ){;}
					visToppListe.add(0, kompass.valgtTopp );
				}
				kompass.visToppListe = visToppListe;

				
				if (kompass.FARGE == 5) {
					try {
						List<PilTema> tempTema = new ArrayList<PilTema>();
						// The colour themes are created on demand if they were not created yet.
						if (kompass.pilTema == null) {
							kompass.applyColor(kompass.FARGE);
						}

						for (a = 0; a < visToppListe.size(); a++) {
							String navn = visToppListe.get(a).navn.toLowerCase();
							tempTema.add(kompass.pilTema.get(kompass.velgTema(navn.toLowerCase())));
						}
						kompass.pilTemaBruk = tempTema;
					} catch (Exception e) {
						;
					}
				}
			}

			// Name labels are built only in landscape camera mode with a name list and a marker
			// count above 0, and only when the heading moved more than 5 degrees, the range
			// changed by more than 150 m, or the call is forced.
			if( (task!=null && task.isCancelled()) || !(kompass.NUM_NAME_MARKERS > 0 && kompass.location != null
					&& kompass.stednavnListe != null && kompass.modus == 2 && w > h && 
					(Math.abs(kompass.angleDifferent(Math.toDegrees(kompass.otlVinkel),Math.toDegrees(tvinkel))) > 5 ||Math.abs(kompass.otlAvstand - kompass.maxDistance) > 150 || force)) )
				return null;
			kompass.otlVinkel = tvinkel;
			kompass.otlAvstand = kompass.maxDistance;

			List<Sted> tempListe = new ArrayList<Sted>();
			// At most 5000 names are examined per build, starting from forste_sted.
			int max = kompass.forste_sted+5000;
			if( max>kompass.stednavnListe.size() )
				max=kompass.stednavnListe.size();
			for( int a1 = kompass.forste_sted; a1<max;a1++ ){
				try{
					if( (task!=null && task.isCancelled()) )
						return null;
					double toppVinkel = kompass.location.bearingTo(kompass.stednavnListe.get(a1).location) + (float)Math.toDegrees(tvinkel);
			double toppAvstand = kompass.location.distanceTo(kompass.stednavnListe.get(a1).location);

			// Stops once NUM_NAME_MARKERS labels are accepted.
			if( tempListe.size() >= kompass.NUM_NAME_MARKERS )
				break;

			float fov = 45; 
			if( kompass.camw != null )
				fov = kompass.camw.getFOV(w, h);

			if( kompass.erSynligIKameraModus(fov, w, h, r, toppVinkel, toppAvstand) ){
				float xs = kompass.getSPilX(fov, w, h, toppVinkel, toppAvstand, kompass.forste_topp, r);
				float ys = kompass.getSPilY(fov, w, h, toppVinkel, toppAvstand, kompass.forste_topp, r);

				float swidth = kompass.getPilWidth(r, w, h);

				// The label sits a tenth of the radius below the arrow position.
				ys+=r*0.1;
				if (xs + swidth > 0 && xs < w) {
					boolean tegne = true;
					// A label is dropped when an accepted one lies within r horizontally and 0.2 r
					// vertically; for example, with r=300 labels 250 px and 40 px apart collide
					// because 250<300 and 40<60.
					for( int b=0;b<tempListe.size();b++ )
						if( Math.abs(xs-tempListe.get(b).tegneX) < r &&
								Math.abs(ys-tempListe.get(b).tegneY) < r*0.2 ){
							tegne = false;
							break;
						}

					if( tegne==false )
						kompass.stednavnListe.get(a1).skalTegnes = 0;
					else
						kompass.stednavnListe.get(a1).skalTegnes = 1;

					if( kompass.stednavnListe.get(a1).skalTegnes==1 ){
						kompass.stednavnListe.get(a1).tegneX = xs;
						kompass.stednavnListe.get(a1).tegneY = ys;
						tempListe.add( kompass.stednavnListe.get(a1) );
					}
					else
						kompass.stednavnListe.get(a1).tegneX = -w;
				}
			}
				}catch( Exception e ){;}
			}

			// An empty result keeps the previous labels instead of blanking them.
			if( tempListe.size()>0 )
				kompass.visStedListe = tempListe;
			return null;
		}catch( Exception e ){;}
		return null;
	}

	/**
	 * Metode som legger til topp hvis det ikke er maks antall piler allerede
	 * eller nærliggende topp.
	 * 
	 * @param tempListe
	 *            Stedsliste med alle piler (toppliste)
	 * @param kandidat
	 *            Kandidat til å bli med på listen
	 * @param skjult
	 *            Sted hvor denne skal skjules
	 * @param kompass
	 *            Kompass-instansen som metoden blir kalt fra (helt static...)
	 * @param maksMarkorer
	 *            Maks antall meirkar.
	 */
	private static void leggTilIListe(List<Sted> tempListe, Sted kandidat, Sted skjult,
			Kompass kompass, int maksMarkorer) {
		// A candidate is added only when nothing hides it, the list is below the cap, a position
		// exists and the place is at least settingMinAvstand metres away.
		if (skjult == null && 
				tempListe.size() < maksMarkorer
				&& kompass.location != null && kandidat != null && 
				kompass.location.distanceTo(kandidat.location) >= kompass.settingMinAvstand)
			tempListe.add(kandidat);
	}

	/**
	 * Returns a theme index for a lowercase name from the first keyword group that matches,
	 * checked in the order 3, 4, 2, 1, 5, with 0 when none match. For example, "skogvann" contains
	 * "skog" and gets 3 before "vann" is tested.
	 */
	private int velgTema(String navn) {
		if (navn.contains("grøn")||navn.contains("ås") || navn.contains("torne") || navn.contains("hus")
				|| navn.contains("eik") || navn.contains("gran")
				|| navn.contains("furu") || navn.contains("bjørk")
				|| navn.contains("bjerk") || navn.contains("osp")
				|| navn.contains("bar") || navn.contains("lind")
				|| navn.contains("skog") || navn.contains("land")
				|| navn.contains("løv") || navn.contains("blad")
				|| navn.contains("gress") || navn.contains("gras")
				|| navn.contains("rogn") || navn.contains("hesj")) {
			return 3;
		}

		if (navn.contains("blå") || navn.contains("olsok") || navn.contains("foss")
				|| navn.contains("mann") || navn.contains("elv")
				|| navn.contains("bekk") || navn.contains("skule")
				|| navn.contains("skole") || navn.contains("hatt")
				|| navn.contains("straum") || navn.contains("vass")
				|| navn.contains("vass") || navn.contains("vann")
				|| navn.contains("vatn") || navn.contains("vik")
				|| navn.contains("strand") || navn.contains("nuk")
				|| navn.contains("strøm")) {
			return 4;
		}

		if (navn.contains("rød") || navn.contains("brann") || navn.contains("hans")
				|| navn.contains("dronning") || navn.contains("kjerring")
				|| navn.contains("rogn") || navn.contains("ørn")
				|| navn.contains("eld") || navn.contains("ild")
				|| navn.contains("bål") || navn.contains("rau")
				|| navn.contains("tind") || navn.contains("topp")
				|| navn.contains("vard") || navn.contains("vete")
				|| navn.contains("horn") || navn.contains("pigg")
				|| navn.contains("spiss") || navn.contains("skalle")) {
			return 2;
		}
		if (navn.contains("gul") || navn.contains("sol") || navn.contains("sand")
				|| navn.contains("måne") || navn.contains("gard")
				|| navn.contains("gård") || navn.contains("kong")
				|| navn.contains("prins") || navn.contains("lys")
				|| navn.contains("ljos") || navn.contains("hei")
				|| navn.contains("eng") || navn.contains("stad")
				|| navn.contains("såta") || navn.contains("såte")
				|| navn.contains("stakk") || navn.contains("hauk")
				|| navn.contains("tårn") || navn.contains("nut")
				|| navn.contains("botn") || navn.contains("dal")
				|| navn.contains("myr") || navn.contains("nebb")) {
			return 1;
		}
		if (navn.contains("stor") || navn.contains("non") || navn.contains("nut")
				|| navn.contains("tuv") || navn.contains("rund")
				|| navn.contains("rond") || navn.contains("vest")
				|| navn.contains("aust") || navn.contains("øst")
				|| navn.contains("juv") || navn.contains("stem")
				|| navn.contains("fot") || navn.contains("kul")
				|| navn.contains("kul") || navn.contains("jem")
				|| navn.contains("str") || navn.contains("egg")
				|| navn.contains("sal") || navn.contains("høe")
				|| navn.contains("rein") || navn.contains("lang")
				|| navn.contains("sul")) {
			return 5;
		}

		return 0;
	}

	private boolean visesPaSkjermen(Location loc, double vinkel, int w, int h, int r) {
		// The heading is added in degrees to the bearing; a place is on screen when it is in front
		// and its arrow box overlaps the screen width.
		double toppVinkel = location.bearingTo(loc) + (float) Math.toDegrees(vinkel);
		double toppAvstand = location.distanceTo(loc);
		float fov = 45;
		if (this.camw != null)
			fov = camw.getFOV(w, h);

		if (erSynligIKameraModus(fov, w, h, r, toppVinkel, toppAvstand)) {
			float xs = getSPilX(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r);

			float swidth = getPilWidth(r, w, h);

			if (xs + swidth > 0 && xs < w)
				return true;
		}
		return false;
	}

	/**
	 * Sets the user's position, fetches the local place name when needed and
	 * updates the lists to be drawn.
	 * 
	 * @param location
	 *            The new position of the user
	 */
	public void setLocation(Location location) {
		// A name lookup is started only when a position exists, a name list is ready, the text
		// level is 2 or more and no lookup is running.
		if (this.location != null && this.stednavnListe != null 
				&& VISE_TEKST >= 2 &&
				location != null && this.getNameKjorer == false && this.stednavnListe.isReady()) {
			// Triggers are: no name yet, or a move over 50 m, or a move over 200 m, each with its
			// own wait measured from geoNameTime.
			if ((this.lokaltNavn == null || this.lokaltNavn == TOM_STRENG)
					&& System.currentTimeMillis() - this.geoNameTime > 30000) {
				new NavnHenter().execute(location);
			} else if (this.location != null
					&& System.currentTimeMillis() - this.geoNameTime > 60000
					&& location.distanceTo(this.location) > 50) {
				new NavnHenter().execute(location);
			} else if (this.location != null && location.distanceTo(this.location) > 200
					&& System.currentTimeMillis() - this.geoNameTime > 5000) {
				new NavnHenter().execute(location);
			}
		}

		// A new fix replaces the old one when there is no old one; when both have an accuracy and
		// more time than (new minus old accuracy) times 100 ms has passed; or when either has no
		// accuracy and more than 60 s have passed. For example, 10 m to 40 m needs 3000 ms, while
		// a more accurate fix gives a negative wait and is taken at once.
		if (this.location == null ||
				this.location.hasAccuracy() && location.hasAccuracy() && System.currentTimeMillis() - tidSistePosisjon > (location.getAccuracy() - this.location.getAccuracy()) * 100 ||
				(this.location.hasAccuracy() == false || location.hasAccuracy() == false) && System.currentTimeMillis() - tidSistePosisjon > 60000 )
			this.location = location;

		// Stamped on every call, so the waiting time above is measured from the previous call,
		// whether it was accepted or not.
		tidSistePosisjon = System.currentTimeMillis();

		// The declination model is made from the incoming fix and refreshed at most every 5 hours
		// (18 000 000 ms).
		if (gmField == null || System.currentTimeMillis() - gmTime > 5 * 60 * 60 * 1000) {
			gmField = new GeomagneticField((float) location.getLatitude(),
					(float) location.getLongitude(), (float) location.getAltitude(),
					System.currentTimeMillis());
			gmTime = System.currentTimeMillis();
		}

		if (kommandoListener != null)
			kommandoListener.oppdaterSteder();
		oppdaterTekst();

		// MÅ SJEKKE OM TOPPENE IKKE ER TILSTEDE!
		if (modus == 0 && (visKompassListe == null || visKompassListe.size() == 0))
			oppdaterTegneLister();
		// Rebuilds are requested whenever the current mode has nothing to draw yet, which covers
		// the first fix after startup.
		if (modus == 2 && (visToppListe == null || visToppListe.size() == 0))
			oppdaterTegneLister();
		if (modus == 2 && NUM_NAME_MARKERS > 0
				&& (visStedListe == null || visStedListe.size() == 0))
			oppdaterTegneLister();
	}

	public void setKommandoListener(KommandoListener kl) {
		this.kommandoListener = kl;
	}

	/**
	 * 
	 * @param snl
	 *            StedsnavnListe objektet
	 */
	public void setStedsnavnListe(StedsnavnListe snl) {
		// A new name list clears the camera lists and starts a lookup of the current place's name.
		this.stednavnListe = snl;
		if (snl != null) {
			if (VISE_TEKST >= 2 && this.location != null
					&& this.getNameKjorer == false
					&& this.stednavnListe.isReady())
				new NavnHenter().execute(this.location);
			visToppListe.clear();
			visStedListe.clear();
			oppdaterTegneLister();
		}
	}

	/**
	 * Builds the text for the selected place (distance, number of blogs,
	 * own place) and passes it to the listener.
	 */
	private void oppdaterTekst() {
		// Builds the second text line for the selected place: distance, blog count and a "my
		// place" note.
		String text2 = null;
		if (valgtTopp == null)
			text2 = null;
		else {
			if (this.location == null)
				text2 = TOM_STRENG;
			else
				text2 = Math.round(valgtTopp.location.distanceTo(location) / 100d) / 10d
						+ " km ";
			if (valgtTopp.antallBlogger > 1)
				text2 += " ("
						+ valgtTopp.antallBlogger
						+ getContext().getString(R.string._blogger_);
			if (valgtTopp.antallBlogger == 1)
				text2 += " ("
						+ valgtTopp.antallBlogger
						+ getContext().getString(R.string._blogg_);
			// stedType 3 marks the user's own place and adds a note to the text.
			if (valgtTopp.stedType == 3)
				text2 += getContext().getString(R.string.my_place);
		}
		if (this.listener != null) {
			// With no selection the listener gets two empty strings.
			if (valgtTopp == null)
				this.listener.onTextChange(TOM_STRENG, TOM_STRENG);
			else
				this.listener.onTextChange(valgtTopp.navn, text2);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size from the specs whatever their mode, so the view fills the space it is
		// offered.
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Tegner kompasset på et bilde.
	 */
	public void tegnPaBilde(Canvas canvas) {
		// Paints are dropped before and after, so fonts are sized for the photo canvas during the
		// draw and for the view again afterwards.
		pFyltGra = null;
		taBildeModus = true;
		tegne(canvas);
		taBildeModus = false;
		pFyltGra = null;
	}
	
	public void setTaBildeModus( boolean tabilde ){
		this.taBildeModus = tabilde;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			tegne(canvas);
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Draws one frame. Layout follows from the size, then come the mode's background, labels,
	 * arrows, status text and headline. Status texts assigned later replace earlier ones, so the
	 * order of the checks sets their priority.
	 */
	private void tegne(Canvas canvas) {
		boolean valgtTegna = false;
		String tekst = TOM_STRENG;
		// No sensor update for over a second shows the waiting message.
		if (System.currentTimeMillis() - updateTime > 1000) // 1 sekund
			tekst = SYSTEM_VENTE;
		this.erFrammeTekst = null;

		int xstart = 0;

		if( this.liste!=null && this.liste.size()==0 )
			tekst = getContext().getString(R.string.no_nearby);

		if (this.location != null && this.location.hasAccuracy()
				&& this.location.getAccuracy() > 100)
			tekst = getContext().getString(
					R.string.n_yaktighet_)
					+ " +/- " + Math.round(this.location.getAccuracy() / 100d) / 10d + " km";

		// Kompassbeskjed om feilretning:
		if (this.direction != 0 && this.compassAccuracy == 0)
			tekst = FEIL_KOMPASS;

		// A position older than 5 minutes (300000 ms) is reported as missing.
		if( this.location!=null && System.currentTimeMillis() - tidSistePosisjon>300000 )
			tekst = getContext().getString(R.string.mangler_ny_posisjon);

		pilTegna = 0;

		int w, h;

		// In picture mode the photo canvas size is used instead of the view size.
		if (this.taBildeModus == true) {
			w = canvas.getWidth();
			h = canvas.getHeight();
		} else {
			w = getMeasuredWidth();
			h = getMeasuredHeight();
		}
		screenW = w;
		screenH = h;

		double adaptedHeight=0,adaptedWidth=0;
		canvas.save();
		// Fits the photo inside the view and centres it. For example, a 4000x3000 photo in a
		// 1000x500 view scales by 500/3000 to about 666x500 and shifts about 167 px right. After
		// that w and h are the photo area.
		if( this.modus == 2 && this.camp==null && this.bilde!=null ){
			double rat = (double)this.bilde.getWidth() / this.bilde.getHeight();
			double st = (double) w / h;
			adaptedHeight = this.bilde.getHeight();
			adaptedWidth = this.bilde.getWidth();
			if( st < rat ){
				adaptedHeight *= (double)w / this.bilde.getWidth();
				adaptedWidth *= (double)w / this.bilde.getWidth();
			}else{
				adaptedHeight *= (double)h / this.bilde.getHeight();
				adaptedWidth *= (double)h / this.bilde.getHeight();
			}
			canvas.translate((float)(w-adaptedWidth)/2, (float)(h-adaptedHeight)/2);
			w = (int) adaptedWidth;
			h = (int) adaptedHeight;
			
		}
		int r;

		// The radius is half the smaller side; landscape camera mode uses 0.55 of the height so
		// arrows are longer.
		if (w > h) {
			// Landscape
			r = h / 2;
			if( this.modus == 2 )
				r = (int)(h * 0.55);
		} else
			r = w / 2;

		// OPPRETTER OG TILPASSER SKRIFTENE VED EVT. BYTTE TIL LANDSKAPMODUS
		if (null == this.pFyltGra) {
			// With no width yet, nothing can be sized, so the frame is skipped.
			if (w <= 0)
				return;
			lagSkrifter(r * 2, TEXT_STR);
		}

		int alfa = 255;

		this.pFyltGra.setAlpha(alfa);
		this.pLitenSort.setAlpha(alfa);
		this.pLitenSortBold.setAlpha(alfa);
		this.pKvitSkrift.setAlpha(alfa);
		this.pLitenRod.setAlpha(alfa);

		// Mørklegger bakgrunnen når kameraet ikke er i bruk.
		if (this.modus != 2) {
				canvas.drawRect(0, 0, w, h, this.pFyltSvart);
		}

		float vinkel;
		if (this.modus == 0 ){
			canvas.save();
			// Compass mode moves everything up by the smaller of the free space and one text line
			// to leave room for the bottom text; onClick adds the same amount to the touch y.
			canvas.translate(xstart, -Math.min(h / 2 - r, this.pKvitSkrift.getTextSize()));
		}
		
		vinkel = getVinkel();

		if (omriss == null) {
			omriss = new Rect(w / 2 - r, h / 2 - r, w / 2 + r, h / 2 + r);
		}

		// Distance in metres divided by 1000 is compared with IKKEVISAVSTAND in km; for example 80
		// m is 0.08 and is not under 0.01.
		if (this.location != null && this.liste != null && liste.size() > 0
				&& liste.get(0) != null && liste.get(0).location != null
				&& ((liste.get(0).location.distanceTo(this.location) / 100.0 / 10.0) < IKKEVISAVSTAND)) {

			if (liste.get(0).hoyde > 0) {
				String hoydeTekst = liste.get(0).hoyde
						+ getContext().getString(R.string._m_o_h_);
				erFrammeTekst = liste.get(0).navn + " " + hoydeTekst;
			} else {
				erFrammeTekst = liste.get(0).navn;
			}
		}
		if (this.modus == 0) {

			// The dial is replaced by a filled square showing the current place name in five rows.
			if (erFrammeTekst != null) {
				canvas.drawRect(omriss, this.pFyltBrun);
				canvas.drawText(erFrammeTekst, (int) (w / 2 - r * 0.95), (int) (h / 2 - r * 0.8),
						this.pStorKvit);
				canvas.drawText(erFrammeTekst, (int) (w / 2 - r * 0.95), (int) (h / 2 - r * 0.4),
						this.pStorKvit);
				canvas.drawText(erFrammeTekst, (int) (w / 2 - r * 0.95), (int) (h / 2),
						this.pStorKvit);
				canvas.drawText(erFrammeTekst, (int) (w / 2 - r * 0.95), (int) (h / 2 + r * 0.4),
						this.pStorKvit);
				canvas.drawText(erFrammeTekst, (int) (w / 2 - r * 0.95), (int) (h / 2 + r * 0.8),
						this.pStorKvit);
			} else {
				if (this.VIS_BAKGRUNN)
					canvas.drawBitmap(this.bilde, null, omriss, this.pSirkel);
				canvas.drawCircle(w / 2, h / 2, r, this.pSirkel);
				if (this.VIS_BAKGRUNN)
					canvas.drawRect(omriss, this.pSirkel);
			}

			// PIL I SENTER
			float nalStr = r * 1.05f;
			this.pLitenRod.setStrokeWidth(this.lineSize);
			// Screen y grows downward, so the needle end uses +sin for x and -cos for y with the
			// heading in radians; its length is 1.05 r.
			canvas.drawLine(w / 2, h / 2, (float) (w / 2 + nalStr * Math.sin(vinkel)),
					(float) (h / 2 - nalStr * Math.cos(vinkel)), this.pLitenRod);
		}
		
		if( this.modus == 2 && this.camp==null && this.bilde != null ){
			if( this.bakOmriss==null && w > 0 )
				bakOmriss = new Rect( 0, 0, (int)adaptedWidth, (int)adaptedHeight );
			canvas.drawBitmap(this.bilde, null, this.bakOmriss, this.pSirkel);
		}

		if (this.modus == 2 && !this.taBildeModus) {
			// Tegner bittelite kompass øverst i midten
			int rLiten = (int) (r * 0.16f);
			this.pLitenRod.setStyle(Paint.Style.STROKE);
			
			canvas.drawCircle(w / 2, h * 0.15f, rLiten, this.pLitenRod);
			
			this.pLitenRod.setStrokeWidth(this.lineSize);
			
			canvas.drawLine(w / 2, 0.15f * h, (float) (w / 2 + rLiten * Math.sin(vinkel)), (float) (h * 0.15f - rLiten * Math.cos(vinkel)), this.pLitenRod);
			this.pLitenRod.setStyle(Paint.Style.FILL);
		}
		// A stroke width of 0 draws hairlines for the text paint from here on.
		this.pLitenRod.setStrokeWidth(0);
		if (this.NUM_NAME_MARKERS > 0 && this.location != null &&
				this.stednavnListe != null && this.modus == 2 && w>h) {
			try{
			int antVist = 0;
			for (int a = 0; a < this.visStedListe.size(); a++) {
				double toppVinkel = this.location.bearingTo(visStedListe
						.get(a).location) + (float) Math.toDegrees(vinkel);
				double toppAvstand = this.location.distanceTo(visStedListe
						.get(a).location);
				// At most six labels are drawn per frame.
				if (antVist > 5 )
					break;

				float fov = 45;
				if( this.camw != null )
					fov = camw.getFOV(w, h);

				if( erSynligIKameraModus(fov, w, h, r, toppVinkel, toppAvstand) ){
					float xs = getSPilX(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r)+r/2; // r/2 er offset for midtstilling
					float ys = getSPilY(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r);

					float swidth = getPilWidth(r, w, h);

					ys+=r*0.1;
					// Labels in the top 20% of the height are skipped, which keeps them clear of
					// the small compass.
					if (xs + swidth > 0 && xs < w && ys > h * 0.2) {
						{
							this.pARBaktekst.setAlpha(alfa);
							this.pARBaktekst.setTextAlign(Paint.Align.CENTER);
						
							if( visStedListe.get(a).skalTegnes==1 ){
								visStedListe.get(a).tegneX = xs;
								visStedListe.get(a).tegneY = ys;
								
								canvas.drawText( visStedListe.get(a).getUnderTekst(), xs, ys, this.pARBaktekst );
								antVist++;
							} else
								visStedListe.get(a).tegneX = -w;
						}
					}
				}
			}
			}catch( Exception e ){;}
		}

		// The data state overrides the earlier status texts: waiting for GPS, then loading data,
		// then computing, and arrows are drawn only when all three are done.
		if (location == null)
			tekst = VENTER_GPS;
		else if (liste == null)
			tekst = LASTER_DATA;
		else if( !this.stederOppdatert )
			tekst = BEREGNER;
		else {
			if (this.modus == 0 || this.modus == 1) {
				// Base colours are saved before themed arrows change them and restored after the
				// loop.
				if(this.FARGE==5 )
					huskFarger();
				// Drawn from the back so index 0, the nearest after sorting, ends up on top.
				for (int a = this.visKompassListe.size() - 1; a >= 0; a--) {

					if (this.modus == 0) {
						try {
							float tekstrotasjon;

							// tegnPil
							tekstrotasjon = (float) Math.toDegrees(vinkel) + this.location.bearingTo(visKompassListe.get(a).location) - 90f;
							if( this.FARGE == 5)
								brukFargetema(a);
							
							// Arrows fade with their index: the first is 255 and later ones lose
							// up to 150, so the tenth of ten gets 255-135=120.
							int pilAlfa = 255 - (a * 150 / this.visKompassListe.size());
							this.pFyltGra.setAlpha(pilAlfa);
							this.pLitenSort.setAlpha(pilAlfa);
							this.pLitenSortBold.setAlpha(pilAlfa);
							this.pKvitSkrift.setAlpha(pilAlfa);
							this.pLitenRod.setAlpha(pilAlfa);

							tegnPil(canvas, w, h, r, tekstrotasjon, this.visKompassListe.get(a).kortNavn,
									this.visKompassListe.get(a).getUnderTekst(), 
									0, 0, 
									true, 
									this.visKompassListe.get(a).antallBlogger,  false, PILMODUS_NORMAL );
						} catch (final Exception e) {
							;
						}
					}
					if (this.modus == 1) {
						// TEGNET 3D KOORDINATSYSTEM
						double camX = 0;
						double camY = 0;
						double lat = Math.toRadians( this.liste.get(a).location.getLatitude() );
						double lng = Math.toRadians( this.liste.get(a).location.getLongitude() );
						double z = (float) Math.sin(-lat);
						double topX = (float) (Math.cos(lat) * Math.sin(-lng));
						double topY = (float) (Math.cos(lat) * Math.cos(-lng));
						
						double scale = 200000;
						float x = (float)(w * 0.5f + (camX - topX) * scale);
						float y = (float)(h * 0.5f + (camY - topY) * scale * -1);
						canvas.drawCircle(x, y, (int)(r * 0.01), this.pLitenRod);
						canvas.drawText("Vinkel: "+Math.toDegrees(this.direction), 20, 20, this.pLitenRod);
						String navn;
						if( this.liste.get(a).navn.length()>17 )
							navn = this.liste.get(a).navn.substring(0, 17);
						else
							navn = this.liste.get(a).navn + "  "+this.modus;
						canvas.drawText(navn, x-(r * 0.2f), y + r * 0.1f, this.pLitenRod);
						// Tegner senter
						if( this.modus==1 )
							canvas.drawCircle(w/2, h/2, (int)(r * 0.02), this.pFyltBrun);
					}
				}

			}
			if (FARGE == 5)
				gjenopprettFarger();

			// The selected place is drawn again at full opacity in the highlighted style, so it
			// sits on top of the others.
			if (this.modus == 0 && valgtTopp != null) {
				float tekstrotasjon = (float) Math.toDegrees(vinkel) + location.bearingTo(valgtTopp.location) - 90f;
				int pilAlfa = 255;
				pFyltGra.setAlpha(pilAlfa);
				pLitenSort.setAlpha(pilAlfa);
				pLitenSortBold.setAlpha(pilAlfa);
				pKvitSkrift.setAlpha(pilAlfa);
				pLitenRod.setAlpha(pilAlfa);
				tegnPil(canvas, w, h, r, tekstrotasjon, valgtTopp.kortNavn, 
						valgtTopp.getUnderTekst(), 
						0, 0, 
						true, 
						valgtTopp.antallBlogger, false, PILMODUS_UTHEVD);
			}
			if (this.modus == 2) {
				if (FARGE == 5)
					huskFarger( );
				try {
					for (int a = this.visToppListe.size() - 1; a >= 0; a--) {
						double toppVinkel = location.bearingTo(visToppListe.get(a).location)
								+ (float) Math.toDegrees(vinkel);
						double toppAvstand = this.location.distanceTo(visToppListe.get(a).location);

						float fov = 45;
						if( camw != null )
							fov = camw.getFOV(w, h);

						float x = getPilX(fov, w, h, toppVinkel, toppAvstand, r);
						float y = getPilY(toppAvstand, this.forste_topp, w, h, r);

						float xs = getSPilX(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r);
						getSPilY(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r);

						float swidth = getPilWidth(r, w, h);

						if (xs + swidth > 0 && xs < w) {
							if( valgtTopp==visToppListe.get(a) )
								valgtTegna = true;
							
							int pilModus = PILMODUS_NORMAL;
							
							// Unselected camera arrows are slightly transparent; the selected one
							// is opaque and highlighted.
							int pilAlfa = 180;
							if( valgtTopp==visToppListe.get(a) ){
								pilModus = PILMODUS_UTHEVD;
								pilAlfa = 255;
							}
							
							
							if( this.FARGE == 5 )
								brukFargetema(a);
							
							pFyltGra.setAlpha(pilAlfa);
							pLitenSort.setAlpha(pilAlfa);
							pLitenSortBold.setAlpha(pilAlfa);
							pKvitSkrift.setAlpha(255);
							pLitenRod.setAlpha(255);
							this.pAlltidKvitSkrift.setAlpha(255);
							boolean tegne=false;
							// An arrow is drawn only when its x moved less than 3% of the width
							// since the last frame. For example, with w=1000 a move from 400 to
							// 420 is drawn, while 400 to 450 waits a frame and sets pilTegna to 1.
							// Locked video and picture mode draw at once.
							if( lockVideo || this.taBildeModus==true || Math.abs(visToppListe.get(a).tegneX-x) < w*0.03 )
								tegne=true;
							visToppListe.get(a).tegneX = x;

							if( tegne==true ){
								tegnPil(canvas, w, h, r, pilRotasjon(w, h), 
										visToppListe.get(a).kortNavn, visToppListe.get(a).getUnderTekst(),
										x+midtstill(w, h, r), y, 
										false, 
										visToppListe.get(a).antallBlogger,true, pilModus );

								pilTegna = 2;
							} else if (pilTegna == 0)
								pilTegna = 1;
						}
					}
				} catch (Exception e) {
					;
				}
				if( this.FARGE == 5 )
					gjenopprettFarger();
			}
		}
		if( this.modus==0 ){
			canvas.drawCircle(w / 2, h / 2, (int) (r * 0.1), this.pFyltBrun);
			canvas.drawCircle(w / 2, h / 2, (int) (r * 0.1), this.pLitenSort);
			// Tegner høyden
			if( location!=null ){
				// The altitude from the fix is shown in the hub only when it is not 0.
				int hoyde = (int) location.getAltitude();
				if (hoyde != 0) {
					pMidtTall.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(lagHoydeTekst(hoyde),
							w / 2, (float) (h / 2 + r * 0.02), pMidtTall);
					pMidtTall.setTextAlign(Paint.Align.LEFT);
				}
			}

		}
		
		
		// Tegner brukervalgt topp på utsiden av sirkelen hvis den ikke er synlig lengre.
		if( modus==2 && pilTegna==2 && this.taBildeModus==false && valgtTopp!=null && valgtTegna==false ){
			double diff = this.angleDifferent( Math.toDegrees(this.getVinkel()), -location.bearingTo(valgtTopp.location));
			if( (diff > 0 && camtype==0) || (diff < 0 && camtype==1) ){
				tegnPil(canvas, w, h, r, 0, 
						valgtTopp.navn, 
						valgtTopp.getUnderTekst(),
						w / 2 - r, -h / 2 + (r * 0.2f), 
						true, 
						valgtTopp.antallBlogger, true, PILMODUS_UTHEVD );
			}else{
				tegnPil(canvas, w, h, r, 180, 
						valgtTopp.navn, 
						valgtTopp.getUnderTekst(),
						-w / 2 + r, -h / 2 + (r * 0.2f), 
						true, 
						valgtTopp.antallBlogger, true, PILMODUS_UTHEVD );
			}
		}

		if( modus == 2 && this.taBildeModus && this.kryssX>0 && this.kryssY>0 && this.bilde!=null )
			canvas.drawCircle(kryssX+(float)(w-adaptedWidth)/2, kryssY, r/10, this.pKryss);

		if (this.modus == 0) 
			canvas.restore();

		// The upside-down warning uses different limits for the two sensor setups.
		if (this.prefSensor == 0 && Math.toDegrees(this.pitch) > 20d
				&& Math.abs(Math.toDegrees(this.roll)) > 100)
			tekst = OPP_NED;
		if (this.prefSensor == 1 && Math.abs(Math.toDegrees(this.pitch)) > 90)
			tekst = OPP_NED;

		// Tekst nederst
		Paint ntFARGE;
		pAlltidKvitSkrift.setAlpha(255);
		// The always-white paint is used when the bottom text falls outside the dial or in camera
		// mode; otherwise the themed paint keeps it readable on the dial.
		if( h - (r*0.08) > h/2+r || this.modus==2 )// og ikke sirkelen er for stor!!
			ntFARGE = this.pAlltidKvitSkrift;
		else
			ntFARGE = this.pKvitSkrift;

		if (this.direction != 0 && this.compassAccuracy == 1 && tekst == TOM_STRENG)
			tekst = this.SVAKT_KOMPASS;
		if (this.modus == 2 && this.pilTegna == 1 && tekst == TOM_STRENG)
			tekst = SNURR_KOMPASS;
		if (this.modus == 2 && this.pilTegna == 0 && tekst == TOM_STRENG &&
				this.visToppListe!=null && this.visToppListe.size()==0 && this.tegneListeOppdaterer==null && this.stederOppdatert )
			tekst = (INGEN_TOPPER);
		if( tekst == TOM_STRENG && (this.NUM_NAME_MARKERS > 0 || VISE_TEKST >= 2) && this.stednavnListe == null)
			tekst = LASTER_NAVN;
		// The blog-loading message appears only in the first 60 s after startup or a new list, and
		// only while the host activity still wants blogs.
		if( this.bloggerMatcha==false && tekst == TOM_STRENG
				&& System.currentTimeMillis() - startTid < 60000
				&& skalLeseBlogger())
			tekst = BLOGGER;

		if( this.taBildeModus==false ){
			if( this.modus == 2 ){
				ntFARGE.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(tekst, w/2, (float)(h - r*0.1), ntFARGE);
			}else{
				ntFARGE.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(tekst, (float) (w / 2 - r * 0.98), (float)(h - r*0.1), ntFARGE);
			}
		}
		if (this.varselTekst != null) {
			canvas.drawRect(w / 2 - r * 0.5f, h / 2 - r * 0.1f, w / 2 + r * 0.5f, h / 2 + r *
					0.1f, this.pAlltidSvart);
			this.pAlltidKvitSkrift.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(varselTekst, w / 2, h / 2, this.pAlltidKvitSkrift);
		}

		if( this.modus==2 ){
			// In camera mode the headline is shown unless video is locked without an explicit
			// heading; an explicit heading wins over getOverskrift.
			if (!this.lockVideo  || this.overskrift != null) {

				int yt = (int) (h * 0.04);
				if (this.taBildeModus == true) yt+=(int)(h*0.01);	// Cutter head i landskap bilde

				pOverskrift.setTextAlign(Paint.Align.CENTER);
				if (this.overskrift != null)
					canvas.drawText(this.overskrift, w / 2, yt,
						pOverskrift);
				else
					canvas.drawText(getOverskrift(), w / 2, yt,
							pOverskrift);
			}
		}
		// Closes the save made at the start of the frame, undoing the photo translation.
		canvas.restore();
	}

	private double angleDifferent(double a1, double a2) {
		// Difference folded into -180 to 180; for example 10 and 350 give (-340+360+180)%360-180 =
		// 20. Adding 360 first keeps the operand of % positive.
		return ((a1 - a2) % 360 + 360 + 180) % 360 - 180;
	}

	private boolean erSynligIKameraModus( float fov, float w, float h, float r, double toppVinkel, double toppAvstand){
		return erSynligIKameraModus( fov, w, h, r, toppVinkel, toppAvstand, false );
	}
	private boolean erSynligIKameraModus( float fov, float w, float h, float r, double toppVinkel, double toppAvstand, boolean log ){
		// A positive cosine means the place is within 90 degrees of the view direction; picture
		// mode accepts every such place without checking the screen edges.
		if (Math.cos(Math.toRadians(toppVinkel)) > 0) {
			if (this.taBildeModus == true) {
				return true;
			}
			float x = getSPilX(fov, w, h, toppVinkel, toppAvstand, 1, r);// forste_topp
			float swidth = getPilWidth(r, w, h);

			if (x + swidth > 0 && x < w)
				return true;
		}
		return false;
	}

	/**
	 * Smallest gap between two bearings, allowing for the wrap at ±360; for example 350 and 10
	 * give 340, 20 and 700, so 20.
	 */
	static float vinkelavstand(float v1, float v2) {

		float a1 = Math.abs(v1 - v2);
		float a2 = Math.abs(v1 - 360 - v2);
		float a3 = Math.abs(v1 + 360 - v2);
		return Math.min(a3, Math.min(a1, a2));
	}

	/**
	 * Updates the compass with the direction, pitch and roll from the sensors.
	 * 
	 * @param direction
	 *            The direction the compass should point to
	 * @see #setVinkel(float)
	 */
	public void update(float direction, float pitch, float roll, int rotation) {
		this.update(direction, pitch, roll, rotation, 0);
	}

	public void update(float direction, float pitch, float roll, int rotation,
			int camtype) {
		// A switch between camera types rebuilds the lists, because screen x is mirrored.
		if (this.camtype != camtype)
			this.oppdaterTegneLister();
		this.camtype = camtype;
		// In camera mode the lists are rebuilt at least every 2.5 s while the sensor reports.
		if (this.modus == 2
				&& (System.currentTimeMillis() - this.sisteTegnelisteoppdatering) > 2500)
			oppdaterTegneLister();

		diverseOppdatering();

		updateTime = System.currentTimeMillis();
		// Mode priority: an active compass lock, then locked video, then the camera setting, and
		// last the pitch; for example, with CAM_ANGLE 40 a pitch of 50 degrees selects camera
		// mode.
		if (this.compassLockMillis > updateTime)
			setModus(0);
		else if (this.lockVideo)
			setModus(2);
		else if( this.CAM_ANGLE==90 )
			setModus(0);	// Av
		else if (this.CAM_ANGLE==0)
			setModus(2);	// Kontinuerlig på
		else if (Math.abs(Math.toDegrees(pitch)) > CAM_ANGLE)
			setModus(2);
		else
			setModus(0);

		// The declination is added only in automatic correction mode and only when the sensor gave
		// a reading other than all zeros.
		if (this.gmField != null && (direction!=0 || pitch!=0 || roll!=0) && CORRECTION == -99) 
			direction += Math.toRadians(gmField.getDeclination());

		this.direction = this.smoothFilter.newValue(direction);
		this.pitch = pitch;
		this.roll = roll;
	}

	/**
	 * Sets the angle the compass should point to
	 * 
	 * @param vinkel
	 *            Angle between 0 and 360
	 */
	public void setVinkel(float vinkel) {
		// Takes degrees in the range -360 to 720 and stores them as negative radians; for example
		// 90 becomes -pi/2, and -30 becomes 330 first.
		if (vinkel > 360)
			vinkel -= 360;
		direction = (float) -Math.toRadians(vinkel < 0 ? vinkel + 360 : vinkel);
		oppdaterTegneLister();
		diverseOppdatering();
		if (this.gmField != null && CORRECTION == -99) {
			direction += Math.toRadians(gmField.getDeclination());
		}
	}

	/**
	 * Wrapper for the onClick and setOnClickListener methods.
	 * 
	 * @param v
	 *            The View that has been clicked
	 */
	@Override
	public void onClick(View v) {
		// Needs a frame already drawn, a touch-down position, a fix and a list, because hit tests
		// use the last screen size and cX and cY.
		if (this.screenW == 0 || this.screenH == 0 || cX == 0 || cY == 0 || this.location == null
				|| this.liste == null)
			return;

		final int w = this.screenW, h = this.screenH;
		int r;

		if (w > h) {
			// Landscape
			r = h / 2;
		} else
			r = w / 2;

		int a;
		if (this.modus == 0) {

			float cYkopi = cY;
			// Adds the upward shift tegne applies in compass mode, so the touch point lines up
			// with the drawn arrows.
			cY += Math.min(h / 2 - r, this.pKvitSkrift.getTextSize());

			float ox = w / 2, oy = h / 2;
			for (a = 0; a < visKompassListe.size(); a++) {
				// Rotating the touch point by minus each arrow's angle around the centre turns
				// that arrow horizontal. A hit is then within 0.1 r of its axis and between the
				// centre and the tip; for example, r=300 allows 30 px above or below.
				float vinkel = (float) -(Math.toDegrees(getVinkel()) + this.location
						.bearingTo(visKompassListe.get(a).location) - 90.0);
				double px = Math.cos(Math.toRadians(vinkel)) * (cX - ox)
						- Math.sin(Math.toRadians(vinkel))
						* (cY - oy) + ox, py = Math.sin(Math.toRadians(vinkel))
						* (cX - ox) + Math.cos(Math.toRadians(vinkel)) * (cY - oy) + oy;
				if (Math.abs(py - h / 2) < r * 0.1 && px > w / 2 && px < w / 2 + r) {
					valgtTopp = visKompassListe.get(a);
					if (this.listener != null)
						this.listener.onCompassClick(visKompassListe.get(a).location);
					oppdaterTekst();
					oppdaterTegneLister();
					return;
				}
			}
			// A tap that hits no arrow clears the selection.
			if (this.listener != null)
				this.listener.onCompassClick(null);
			valgtTopp = null;
			oppdaterTekst();
			cY = cYkopi;
		}

		if (this.modus == 2) {
			for (a = 0; a < visToppListe.size(); a++) {
				double toppVinkel = location.bearingTo(visToppListe.get(a).location)
						+ (float) Math.toDegrees(getVinkel());
				double toppAvstand = this.location.distanceTo(visToppListe.get(a).location);
				float fov = 45;
				if( camw != null )
					fov = camw.getFOV(w, h);

				if( erSynligIKameraModus( fov, w, h, r, toppVinkel, toppAvstand) ){
					float x = getSPilX(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r);
					float y = getSPilY(fov, w, h, toppVinkel, toppAvstand, this.forste_topp, r);

					// In camera mode a hit is a touch inside the arrow box whose top-left corner
					// comes from getSPilX and getSPilY.
					if( cX >= x && cX <= x + getPilWidth(r, w, h) && cY >= y && cY <= y + getPilHeight(r, w, h) ){
						valgtTopp = visToppListe.get(a);
						if( this.listener!=null )
							this.listener.onCompassClick(visToppListe.get(a).location);
						oppdaterTekst();
						oppdaterTegneLister();
						return;
					}
				}
			}
			valgtTopp = null;
			oppdaterTekst();
			oppdaterTegneLister();
			if( this.listener!=null )
				this.listener.onCompassClick(null);

		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the down position is kept, because onClick and onLongClick have no coordinates of
		// their own.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			cX = event.getX();
			cY = event.getY();
		}
		event.getActionMasked();
		if( listener!=null )
			listener.onTouch(v, event);
		// Returning false lets the view's click and long-click handling run as well.
		return false;
	}

	/**
	 * @return Returnerer retning kameraet vender i radianer
	 */
	public float getVinkel() {
		// The stored direction is negated. In camera mode camtype 1 turns it by pi, and the camera
		// angle adjustment in degrees is subtracted. A manual correction is added last.
		float vinkel = -direction;
		if( this.modus==2 ){
			if (this.camtype == 1)
				vinkel = -(direction - (float) Math.PI);
			vinkel -= Math.toRadians(this.videoVinkelJuster);
		}
		if (CORRECTION != -99) {
			vinkel += (float) Math.toRadians(this.CORRECTION);
		}
		return vinkel;
	}

	private String lagHoydeTekst(int minHoyde) {
		// Caches the string for the last altitude, so drawing doesn't build a new one each frame.
		if (minHoyde != this.minHoyde) {
			this.minHoyde = minHoyde;
			minHoydeTekst = Integer.toString(minHoyde);
		}
		return minHoydeTekst;
	}

	private float getPilWidth(float r, float w, float h) {
		// Landscape arrows lie flat (r by 0.2 r); portrait swaps the sides.
		return (( w > h ) ? r : r * 0.2f);
	}

	private float getPilHeight(float r, float w, float h) {
		return (( w > h ) ? r * 0.2f : r );
	}

	/**
	 * Vertical position from distance: the base is justerY plus 0.28 h in landscape or 0.4 h in
	 * portrait, minus pressing times the distance fraction between the minimum and maxDistance
	 * times the free height. For example, h=500, r=275, pressing 0.4, min 0, max 5000 and d 2500
	 * give 140 - 0.4*0.5*445 = 51.
	 */
	private float getPilY(double toppAvstand, int forste_topp, float w, float h, float r) {
		float f;
		// Without a position or a valid first entry the arrow sits at mid-height.
		if (this.location == null || this.liste==null || this.liste.size()==0 || forste_topp < 0 || forste_topp >= this.liste.size() || this.liste.get(forste_topp)==null || this.liste.get(forste_topp).location==null)
			f = h / 2;
		else {
			float dForste = this.settingMinAvstand;
			float c = (w>h ? 0.28f : 0.4f);
			f = this.justerY * h + c * h
					- this.pressing * ((float) toppAvstand - dForste) / (this.maxDistance - dForste)
					* (h - this.getPilHeight(r, w, h));
		}
		return f;
	}

	private float getSuPilY(double toppAvstand, int forste_topp, float w, float h, float r) {
		return getPilY(toppAvstand, forste_topp, w, h, r);
	}

	private float getSuPilX(float fov, int w, int h, double toppVinkel, double toppAvstand, float r) {
		return getPilX(fov, w, h, toppVinkel, toppAvstand, r);
	}

	private float getSPilX(float fov, float w, float h, double toppVinkel, double toppAvstand, int forste_topp, float r) {

		float point2x = getSuPilX(fov, (int)w, (int)h, toppVinkel, toppAvstand, r);
		float point2y = getSuPilY(toppAvstand, forste_topp, w, h, r);
		float x;
		if( w>h ){
			// In landscape the rotation is 0, so this reduces to w/2 - r/2 + point2x, the centred
			// projected x shifted left by half an arrow.
			float point1x = w - r / 2;
			// Rotasjonen senter-senter...
			x = ((float) (point1x
					+ (point2x - w / 2) * Math.cos(pilRotasjon(w, h))
					- (point2y - h / 2) * Math.sin(pilRotasjon(w, h))));
		}else{
			// In portrait the box starts 0.9 r right of the projected x.
			x = 0.4f * r + point2x + 0.5f * r;
		}
		return x;
	}

	private float getSPilY(float fov, float w, float h, double toppVinkel, double toppAvstand, int forste_topp, float r) {

		float point2y = getSuPilY(toppAvstand, forste_topp, w, h, r);
		float y;
		// The top of the box sits 0.9 r below the projected y in landscape and 0.21 r below it in
		// portrait.
		if( w>h )
			y = 0.9f * r + point2y;
		else
			y = 0.21f * r + point2y;
		return y;
	}

	private int pilRotasjon(float w, float h) {
		// Degrees handed to tegnPil for canvas.rotate: flat in landscape, turned upright in
		// portrait.
		return (( w > h ) ? 0 : -90);
	}

	// Under er den store rutinen for tegning av piler

	private void tegnPil(Canvas canvas, int w, int h, int r, float tekstrotasjon,
			String navn, String underTekst, float st_offsetX, float st_offsetY, boolean visSpiss,
			int antallBlogger, boolean midtstill, int pilModus) {

		// The arrow is built around the view centre pointing right with length r and height 0.2 r,
		// then moved by the offset and rotated about the centre.
		canvas.save();
		canvas.translate(st_offsetX, st_offsetY);

		canvas.rotate(tekstrotasjon, w / 2, h / 2);

		path.reset();
		if (visSpiss) {
			// Pil med spiss:
			path.moveTo(w / 2, (int) (h / 2 - (r * 0.1)));// øverst til venstre
			path.lineTo((int) (w / 2 + r * 0.9), (int) (h / 2 - r * 0.1));// til pil-knekk
			path.lineTo((int) (w / 2 + r * 0.9), (int) (h / 2 - r * 0.2));// øverst på pilhodet
			path.lineTo(w / 2 + r, h / 2);// spissen
			path.lineTo((int) (w / 2 + r * 0.9), (int) (h / 2 + r * 0.2));// nederst på pilhodet
			path.lineTo((int) (w / 2 + r * 0.9), (int) (h / 2 + r * 0.1));// til pil-knekk
			path.lineTo(w / 2, (int) (h / 2 + r * 0.1));// nederst til venstre
			path.lineTo(w / 2, (int) (h / 2 - r * 0.1));// øverst til venstre

		} else {
			path.moveTo(w / 2, (int) (h / 2 - (r * 0.1)));// øverst til venstre
			path.lineTo(w / 2 + r, (int) (h / 2 - r * 0.1));// øverst til høyre
			path.lineTo(w / 2 + r, (int) (h / 2 + r * 0.1));// nederst til høyre
			path.lineTo(w / 2, (int) (h / 2 + r * 0.1));// nederst til venstre
			path.lineTo(w / 2, (int) (h / 2 - r * 0.1));// øverst til venstre
		}
		Paint fyll = this.pFyltGra, tekst1 = this.pKvitSkrift, tekst2 = this.pLitenRod, strek = this.pLitenSort;
		if( pilModus == PILMODUS_UTHEVD ){
			fyll = this.pMerkaBakgrunn;
			tekst1 = this.pMerkaHovedtekst;
			tekst2 = this.pMerkaUndertekst;
			strek = this.pMerkaStrek;
		}
		canvas.drawPath(path, fyll);
		// Places with blogs get the bold outline, unless the arrow is highlighted.
		if( antallBlogger==0 || pilModus==PILMODUS_UTHEVD )
			canvas.drawPath(path, strek );
		else
			canvas.drawPath(path, this.pLitenSortBold );

		// Nå følger tegning av teksten:
		float xPos = 0.9f;
		// For angles in (90, 270) or (-270, -90) the text is turned 180 degrees about the arrow's
		// middle and aligned to the other end, so it never reads upside down.
		if( (tekstrotasjon > -270 && tekstrotasjon < -90) || (tekstrotasjon > 90 && tekstrotasjon < 270) ) {
			xPos = 0.1f;
			canvas.rotate(180, w / 2 + r / 2, h / 2);
			tekst1.setTextAlign(Paint.Align.LEFT);
			tekst2.setTextAlign(Paint.Align.LEFT);
		}else{
			tekst1.setTextAlign(Paint.Align.RIGHT);
			tekst2.setTextAlign(Paint.Align.RIGHT);
		}

		if( midtstill ){
			xPos = 0.5f;
			tekst1.setTextAlign(Paint.Align.CENTER);
			tekst2.setTextAlign(Paint.Align.CENTER );
		}

		if( navn != null )
			canvas.drawText(navn, (int) (w / 2 + r * xPos), h / 2, tekst1);

		// Alignments are reset to LEFT after drawing, because the same paints are used for other
		// text.
		tekst1.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(underTekst, (int) (w / 2 + r * xPos), (int) (h / 2 + r * 0.07), tekst2);
		tekst2.setTextAlign(Paint.Align.LEFT);

		canvas.restore();
	}

	public void onResume() {
		// Resuming requests a rebuild, which runs only if the throttle allows.
		oppdaterTegneLister();
	}

	public void onPause() {
		// The camera calibration is saved before the camera is paused, and a running list build is
		// cancelled.
		SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
		p.putString("pref_camangle", Integer.toString(this.videoVinkelJuster));
		p.putString("pref_camcalibration", Float.toString(this.camSensitivity));

		p.putInt("pref_constantZ", konstantZ);
		p.putInt("pref_constantX2", konstantX2);
		p.putInt("pref_constantZ2", konstantZ2);
		p.commit();

		if (this.camw != null)
			this.camw.onPause();
		if (this.tegneListeOppdaterer != null)
			this.tegneListeOppdaterer.cancel(true);
		this.tegneListeOppdaterer = null;
	}

	public void setBloggerMatcha(boolean v) {
		this.bloggerMatcha = v;
	}

	/**
	 * Returns the first place within 10 m of the given location, or null.
	 */
	public Sted finnStedVedPosisjon(Location l) {
		int a;
		if (this.liste == null || l == null)
			return null;
		int listsize = this.liste.size();
		for (a = 0; a < listsize; a++) {
			if (this.liste.get(a) != null && this.liste.get(a).location != null &&
					this.liste.get(a).location.distanceTo(l) < 10)
				return this.liste.get(a);
		}
		return null;
	}

	public Sted finnStedVedHash(int id) {
		int a, listsize;
		// With a list, a missing hash clears the pending selection; with no list, the hash is kept
		// so setListe can resolve it later.
		if( this.liste!=null ){
			listsize = this.liste.size();
			for (a = 0; a < listsize; a++) {
				if (this.liste.get(a).getLocationHash() == id)
					return this.liste.get(a);
			}
			this.stedSomSkalVelges = Integer.MIN_VALUE;
		} else
			this.stedSomSkalVelges = id;
		return null;
	}

	private void makeToast(Exception e) {
		// Falls back to toString when the exception has no message.
		String m = e.getMessage();
		if (m == null)
			m = e.toString();
		Toast.makeText(getContext(), m, Toast.LENGTH_LONG).show();
	}

	private static double avstandsJustering(double avstand) {
		// Avstandsjustering := y=-100/(sqrt(x)+100) + 1
		double b = 100;
		// For example 10000 gives sqrt 100, and 1 - 100/200 = 0.5; the result rises from 0 toward
		// 1 as the distance grows.
		double justering = -b / (Math.sqrt(avstand) + b) + 1;
		return justering;
	}

	public void setCompassAccuracy(int accuracy, boolean forstyrrelser) {
		this.compassAccuracy = accuracy;

		// Dialogs wait until places are processed and 5 s have passed since the view was created.
		// The calibration prompt takes precedence, and each dialog's flag is stored so it is shown
		// once.
		if( this.stederOppdatert && this.liste!=null && (System.currentTimeMillis() - viewCreated > 5000) ){
			if( !this.kalibrermeldingGitt &&( accuracy == 0 || accuracy == 1 )){
				this.kalibrermeldingGitt = true;

				KompassActivity.msgBox(getContext().getString(R.string.kompass_status),
						getContext().getString(R.string.kalibrer_forklaring), getContext());

				SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
				p.putBoolean("kalibrermeldingGitt", true);
				p.commit();

			}else if( !this.stoymeldingGitt && forstyrrelser){
				this.stoymeldingGitt = true;

				KompassActivity.msgBox(getContext().getString(R.string.kompass_status),
						getContext().getString(R.string.forklaring_stoy), getContext());

				SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
				p.putBoolean("stoymeldingGitt", true);
				p.commit();
			}
		}
	}	

	private double skjermKonstant(float fov, float w) {
		// Width divided by the sine of the field of view in degrees; for example 45 degrees and
		// 500 px give about 707.
		return 1 / (Math.sin(Math.toRadians(fov))) * w;
	}

	private float midtstill(float w, float h, float r) {
		return (w > h ? -0.5f * r : 0 );
	}

	/**
	 * Uses half the width and scales by konstantFokus2 per mille; the camera's FOV index is 1 in
	 * landscape and 0 in portrait.
	 */
	public int getSkjermKonstant( int w, int h ){
		float fov = 45;
		if( camw != null )
			if( w>h )
				fov = camw.getFOV(1);
			else
				fov = camw.getFOV(0);

		return (int)(skjermKonstant(fov, w / 2) * this.konstantFokus2 / 1000.0);
	}
	/**
	 * Perspective projection: point2y over point2x is the tangent of the angle off the view axis,
	 * so distance cancels. Then come the calibration shift and the portrait offset. For example,
	 * constant 707, 10 degrees and konstantX2 100 give about 125 px.
	 */
	private float getPilX(float fov, int w, int h, double toppVinkel, double toppAvstand, float r) {
		double point2y;
		double point2x;
		double toppVinkelRad = Math.toRadians(toppVinkel);
		// The live back-to-front camera type mirrors the angle; photos use the plain angle.
		if( this.modus==2 && this.camtype==1 && !this.taBildeModus )
			point2y = Math.sin(-toppVinkelRad) * toppAvstand;
		else
			point2y = Math.sin(toppVinkelRad) * toppAvstand;

		point2x = Math.cos(toppVinkelRad) * toppAvstand;

		float justering = (w > h ? 0 : 0.1f * r );
		return (float) (getSkjermKonstant(w, h) * point2y / point2x) + (this.konstantX2-100f)/100f*r + justering;
	}

	public void setCamSensitivity(float sens) {
		this.camSensitivity = sens;
	}

	public float getCamSensitivity() {
		return this.camSensitivity;
	}

	public void setCamDAngle(int dAngle) {
		this.videoVinkelJuster = dAngle;
	}

	public int getCamDAngle() {
		return this.videoVinkelJuster;
	}

	public void lockVideo(boolean lockVideo) {
		// Turning the lock on also switches to camera mode at once.
		this.lockVideo = lockVideo;
		if (this.lockVideo)
			this.setModus(2);
	}

	public void setCompassListener(CompassListener ccl) {
		this.listener = ccl;
	}

	// Generere Parcelable Compass - Memento
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		// Integer.MIN_VALUE marks "no selection", the same value finnStedVedHash uses for "no
		// pending hash".
		if (this.valgtTopp == null)
			ss.valgtToppId = Integer.MIN_VALUE;
		else
			ss.valgtToppId = this.valgtTopp.getLocationHash();
		ss.kryssX = this.kryssX;
		ss.kryssY = this.kryssY;
		return ss;
	}

	// Restaurere Parcelable Compass - Memento
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// When no list is loaded yet, finnStedVedHash keeps the hash and setListe selects the
		// place later.
		valgtTopp = finnStedVedHash(ss.valgtToppId);
	}

	public void setValgtTopp(Sted sted) {
		this.valgtTopp = sted;
		oppdaterTekst();
	}

	public int getkonstantFokus() {
		return konstantFokus2;
	}
	public int getKonstantZ(){
		return this.konstantZ;
	}

	public void setkonstantFokus(int x) {
		konstantFokus2 = x;
	}
	public void setKonstantZ( int z ){
		this.konstantZ=z;
	}

	public int getKonstantX2() {
		return konstantX2;
	}
	public int getKonstantZ2() {
		return konstantZ2;
	}
	public void setKonstantX2(int x) {
		konstantX2 = x;
	}
	public void setKonstantZ2(int z) {
		konstantZ2 = z;
	}
	public void setDrawPause( boolean pause ){
		this.drawPause = pause;
	}
	public boolean getPause(){
		return this.drawPause;
	}

	/**
	 * Handles a long click on the view.
	 * 
	 * @param v
	 *            The View that has been clicked
	 */
	@Override
	public boolean onLongClick(View v) {
		// Uses the same radius rules as tegne, including the larger radius in landscape camera
		// mode.
		int w = this.getMeasuredWidth(), h = this.getMeasuredHeight();
		int r;

		if (w > h) {
			// Landscape
			r = h / 2;
			if( this.modus == 2 )
				r = (int)(h * 0.55);
		} else
			r = w / 2;

		if (!this.taBildeModus || this.bilde == null) {
			// Grense for hva som betraktes som "senter" av kompasset

			if (modus == 0
					&& cX < w / 2 && cY < h / 2
					&& Math.sqrt(Math.pow(cX - w / 2, 2) + Math.pow(cY - h / 2, 2)) > r) {
				Location steds = new Location("gps");

				steds.setLatitude(60.394703);
				steds.setLongitude(5.315597);

				this
				.setValgtTopp(new Sted(context, "Eksempelklubben",
						steds, "Velkommen!", 2));
			}

		}
		// Returning false leaves the press unconsumed, so the normal click handling still runs.
		return false;
	}

	/**
	 * Wrapper for several SurfaceHolder.Callback-methods
	 * 
	 * Initializes the drawing thread (PanelThread), sets it running and starts
	 * the thread itself.
	 * 
	 * @param holder
	 *            The SurfaceHolder for this view.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			// A SurfaceView skips onDraw unless this is cleared, and the PanelThread relies on
			// onDraw for painting.
			setWillNotDraw(false);
			// A new thread is started for each surface, because surfaceDestroyed stops and joins
			// the previous one.
			_thread = new PanelThread(getHolder(), this);
			_thread.setRunning(true);
			_thread.start();
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Method that is called when this View is destroyed, and stops the drawing
	 * thread.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			// Stopping and joining waits for the loop to finish its pass, so no canvas is locked
			// after the surface is gone.
			_thread.setRunning(false);
			_thread.join();
		} catch (Exception e) {
		}
	}

	public boolean isStederOppdatert() {
		return this.stederOppdatert;
	}

	public void setStederOppdatert(boolean so) {
		// Only a change from not processed to processed forces a rebuild; other calls go through
		// the normal throttle.
		this.synligePilerOmberegning = true;
		if( so && so != this.stederOppdatert )
			oppdaterTegneLister(true);
		else
			oppdaterTegneLister(false);
		this.stederOppdatert = so;
	}

	public void slettTegneLister() {
		this.visToppListe.clear();
		this.visStedListe.clear();
		this.visKompassListe.clear();
	}

	@Override
	public void onStartCamera() {
		// The loading message is drawn in a box in the middle until the camera reports it has
		// started.
		this.varselTekst = OPNER_KAMERA;
	}

	@Override
	public void onCameraStarted(boolean camActive) {
		this.varselTekst = null;
	}

	/**
	 * Chooses the preposition resource for a place name from its ending or full name: water,
	 * buildings and similar give ved; roads, valleys, bays and some towns give i; all others give
	 * pa. For example, "Storvatnet" ends with "vatnet" and gets ved. A null name returns null.
	 */
	private String preposisjon( String navn ){
		String s;
		if( navn==null )
			s = null;
		else{
			String ln = navn.toLowerCase();

			if (ln.endsWith("vannet") 
					|| ln.endsWith("vann") 
					|| ln.endsWith("vatnet") 
					|| ln.endsWith("vatn") 
					|| ln.endsWith("sjø") 
					|| ln.endsWith("sjøen") 
					|| ln.endsWith("oasen") 
					|| ln.contains("stasjon") 
					|| ln.contains("stasjonen") 
					|| ln.contains("library") 
					|| ln.contains("bibliotek") 
					|| ln.endsWith("kirke") 
					|| ln.endsWith("church") 
					|| ln.endsWith("tjern") 
					|| ln.endsWith("tjernet") 
					|| ln.endsWith("tjørn") 
					|| ln.endsWith("tjørna") 
					|| ln.endsWith("osen") 
					|| ln.endsWith("tjønna") 
					|| ln.endsWith("tjørnet") 
					|| ln.contains("museum") 
					|| ln.contains("skole") 
					|| ln.contains("skule") 
					|| ln.endsWith("eika") 
					|| ln.endsWith("eken") 
					|| ln.endsWith("elv") 
					|| ln.endsWith("elva") 
					|| ln.endsWith("elven") 
					|| ln.endsWith("bekken")
					|| ln.endsWith("fossen") )
				s = getContext().getResources().getString(R.string.ved);
			else if (ln.endsWith("vei") 
					|| ln.endsWith("veien") 
					|| ln.endsWith("veg") 
					|| ln.endsWith("vegen") 
					|| ln.endsWith("gate") 
					|| ln.endsWith("gata") 
					|| ln.endsWith("gaten")
					|| ln.endsWith("smuget") 
					|| ln.endsWith("smauet") 
					|| ln.endsWith("dalen") 
					|| ln.endsWith("dal") 
					|| ln.endsWith("vik") 
					|| ln.endsWith("vika") 
					|| ln.endsWith("viken") 
					|| ln.endsWith("viki") 
					|| ln.endsWith("vågen") 
					|| ln.endsWith("våg") 
					|| ln.endsWith("bukt") 
					|| ln.endsWith("bukta") 
					|| ln.endsWith("bukten") 
					|| ln.endsWith("elet") 
					|| ln.endsWith("parken") 
					|| ln.endsWith("fjorden") 
					|| ln.endsWith("fjord") 
					|| ln.endsWith("straumen") 
					|| ln.endsWith("strømmen") 
					|| ln.endsWith("anger") 
					|| ln.endsWith("angen") 
					|| ln.endsWith("bygd") 
					|| ln.endsWith("bygda") 
					|| ln.equals("bergen") 
					|| ln.equals("oslo") 
					|| ln.equals("trondheim") 
					|| ln.endsWith("anger") 
					|| ln.endsWith("angen") 
					|| ln.endsWith("ø") 
					|| ln.endsWith("sund") 
					|| ln.endsWith("sundet") 
					|| ln.equals("harstad") 
					|| ln.equals("kristiansand") 
					|| ln.equals("drammen") 
					|| ln.equals("fredrikstad") 
					|| ln.equals("sarpsborg") 
					|| ln.equals("alta") 
					|| ln.equals("hammerfest") 
					|| ln.equals("skien") 
					|| ln.endsWith("renna") 
					|| ln.endsWith("skaret") 
					|| ln.equals("porsgrunn") 
					|| ln.equals("tønsberg") ){
				s = getContext().getResources().getString(R.string.i);
			} else
				s = getContext().getResources().getString(R.string.pa);
		}
		return s;
	}

	private boolean skalLeseBlogger() {
		// Only a KompassActivity host can ask for blogs; any other context answers false.
		return (getContext( ) instanceof KompassActivity ) ? ((KompassActivity) getContext( )).skalLeseBlogger() : false;
	}

	/**
	 * Saves the five base colours that brukFargetema overwrites, so gjenopprettFarger can put them
	 * back.
	 */
	private void huskFarger( ){
		fyltGraHusk = pFyltGra.getColor();
		litenSortHusk = pLitenSort.getColor();
		kvitSkriftHusk = pKvitSkrift.getColor();
		litenRodHusk = pLitenRod.getColor();
	}

	private void brukFargetema( int a ){
		try{
			// The index must match the order pilTemaBruk was built in; an index out of range is
			// swallowed and the previous colours stay.
			PilTema tema = pilTemaBruk.get(a);

			this.pFyltGra.setColor(tema.bakgrunn);
			this.pLitenSort.setColor(tema.linje);
			this.pLitenSortBold.setColor(tema.linje);
			this.pKvitSkrift.setColor(tema.tekst);
			this.pLitenRod.setColor(tema.tekst);
		}catch( Exception e ){;}
	}

	private void gjenopprettFarger( ){
		this.pFyltGra.setColor(fyltGraHusk);
		this.pLitenSort.setColor(litenSortHusk);
		this.pLitenSortBold.setColor(litenSortHusk);
		this.pKvitSkrift.setColor(kvitSkriftHusk);
		this.pLitenRod.setColor(litenRodHusk);
	}

	public void setOverskrift( String text ){
		this.overskrift = text;
	}
	public String getOverskrift(){
		if( this.erFrammeTekst!=null && VISE_TEKST>=1 )
			return getContext().getString(R.string.jeg_er_p_)+this.erFrammeTekst+"!";
		else if( this.erFrammeTekst==null && VISE_TEKST>=2 && this.lokaltNavn!=null )
			return this.lokaltNavn;
		return "";
	}

	public int getTheme(){
		return this.FARGE;
	}
	public void setTheme( int farge ){
		this.FARGE = farge;
		// Paints are rebuilt and lists cleared, so a forced build recomputes per-arrow themes for
		// the new colours.
		pFyltGra = null;
		this.applyColor(farge);

		visToppListe.clear();
		visKompassListe.clear();
		this.oppdaterTegneLister(true);
		diverseOppdatering();
	}
	public void updateAll(){
		// Re-applying the current mode has no mode effect, but dropping the outline and paints
		// forces a full layout refresh on the next frame.
		this.setModus(this.modus);
		this.omriss = null;
		pFyltGra = null;
		this.diverseOppdatering();
		this.oppdaterTegneLister();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A new size invalidates the dial outline and font sizes, and arrow positions depend on
		// the size too.
		this.omriss = null;
		pFyltGra = null;
        this.oppdaterTegneLister();
    }
	public void setAntKamPiler( int ant ){
		this.KAM_ANT_PILER = ant;
		visToppListe.clear();
		this.oppdaterTegneLister();
		this.diverseOppdatering();
	}
	public boolean listerKlare( ){
		// Modes 0 and 1 are ready with compass arrows; mode 2 is ready with camera arrows.
		return 	(this.modus <= 1 && this.visKompassListe!=null && this.visKompassListe.size()>0 )
		|| (this.modus == 2 && this.visToppListe != null && this.visToppListe.size()>0 );
	}
	public void setPressing( float pressing ){
		this.pressing = pressing;
	}
	public void setJusterY( float justerY ){
		this.justerY = justerY;
	}
	public void setCompassLock( long millis ){
		// Until this time, update keeps selecting compass mode whatever the pitch.
		this.compassLockMillis = System.currentTimeMillis() + millis;
		this.setModus(0);
	}
	private static int makeHeadColor( int index ){
		// Indexes 1 to 11 map to fixed colours, and any other value gives black.
		int color = (index==1?Color.WHITE : 
			index==2?Color.YELLOW: 
			index==3?Color.rgb(255, 153, 0) : 
			index==4?Color.rgb(255, 0, 102): 
			index==5?Color.RED : 
			index==6?Color.rgb(204, 102,255) : 
			index==7?Color.BLUE: 
			index==8?Color.rgb(51, 204, 204) : 
			index==9?Color.GREEN : 
			index==10?Color.rgb(153, 153, 102) : 
			index==11?Color.rgb(102, 51, 0) :Color.BLACK);
		
		return color;
	}
	public void setHeadColorIndex( int index ){
		this.headColorIndex = index;
		// Before the paints exist the index is only stored; applyColor applies it when the paints
		// are built.
		if( this.pOverskrift!=null ){
			if( this.headColorIndex > 0 )
				pOverskrift.setColor(makeHeadColor(headColorIndex));
			else
				pOverskrift.setColor(this.pARBaktekst.getColor());
				
		}
	}

	public void setNumNameMarkers( int num ){
		this.NUM_NAME_MARKERS = num;
		// A new count only takes effect in a later name-marker build, which waits for a heading or
		// range change or a forced call.
		oppdaterTegneLister();
	}
}
