/*
 * An abstract activity that shows a map panel and a swappable main panel (compass, info,
 * suggestions, photo or track info) side by side in a horizontal SnapScroll, with a Worker
 * fragment added under TAG_WORKER holding the place list, selected place, location and loaded
 * track points. onCreate reads preferences and intent extras, recovers fragments by tag or creates
 * them, and links the compass to the map. The vis* methods swap the main panel, keep vistFragment
 * in step, and update the toolbar and options menu. Track recording runs in the TrackRecorder
 * service, which onStart binds when it is already running and which the menu, saveTrack,
 * cancelTrack and onTrackSaved control through MyServiceConnection. Subclasses supply the fragment
 * classes and the data options that lesInn hands to the worker.
 */
package com.solmevel.android.kompass;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class KompassActivity extends ActionBarActivity implements SnapScroll.OnScrollListener, Kompass.OnModeChangeListener, NoticeDialogListener, View.OnClickListener, TrackRecorder.OnTrackSavedListener, SporLeser.OnLoadCompleteListener
{

	/**
	 * Cap on own places: addPlace refuses a new one once the own-place list holds this many
	 * entries (size >= 100).
	 */
	public static final int MAKS_EGNE_STEDER = 100;

	/**
	 * Hooks each subclass fills in. The two DataOptions methods map a data-set number to the
	 * options lesInn passes to the worker, and skalLeseBlogger decides whether lastInnBlogger does
	 * anything.
	 */
	protected abstract int getStandardKarttype();
	public abstract boolean isSuggestionsEnabled();
	protected abstract Class<?> getAppStartActivity();
	public abstract int getInfoMode();
	public abstract Class<?> getMapFragmentClass();
	public abstract Class<?> getKompassFragmentClass();
	public abstract boolean willLoadMyPlaces();
	protected abstract DataOptions getMajorDataOptions(int sett);
	protected abstract DataOptions getMinorDataOptions(int sett);
	public abstract boolean skalLeseBlogger();

	/**
	 * Fragment manager tags. Every main-panel fragment uses TAG2, so a replace always swaps the
	 * single fragment in kompassview, and a recreated activity finds whichever one was shown last.
	 */
	private final String TAG1 = "KART",
				TAG2 = "KOMPASS",
				TAG_WORKER = "WORKER";

    /**
     * Preference values read in onCreate. onResume compares them with the stored preferences to
     * find changes that need a restart or a marker refresh.
     */
    private int prefSprak, prefOrientation, prefMyPlaces, prefKartType, prefSensor;

	private Kart kartFr;
	private KompassFragment kompassFr;


	/**
	 * mService stays null until the first onServiceConnected. mBound is set right after
	 * bindService in onStart and again when the connection arrives, and it gates every recording
	 * action.
	 */
	private TrackRecorder mService;
	private boolean mBound = false;
	private MyServiceConnection mConnection = null;

	private ViewGroup kartView, kompassView;
	private Worker worker;
	/**
	 * True once the track at loadPath has been read or a read has started; it is saved across
	 * recreation so onResume does not start a second read.
	 */
	private boolean sporLest = false;
	private InfoFragment infoFr = null;
	private ForslagFragment forslagFr = null;
	private BildeFragment bildeFr = null;
	private TrackInfo sporFr = null;
	private Location newPlaceLocation = null;
	/**
	 * Last data-set number given to lesInn, written to the "utvalg" preference in onPause and read
	 * back as the start value in onCreate.
	 */
	private int sistLest = 0;
	private SnapScroll hscroll = null;
	/**
	 * Side visKompass scrolls to when the map is not mostly in view: 1 scrolls right, 0 scrolls
	 * left. visInfo sets it when its argument is 0 or above.
	 */
	private int infoFra = 1;
	private Toolbar toolbar = null;
	/**
	 * Fragment currently in the main panel. It is compared by reference to choose the toolbar
	 * icon, key and click handling, and the menu contents.
	 */
	private Fragment vistFragment = null;
	protected String loadPath = null;
	/**
	 * Point passed in the launching intent; 0,0 means no point was given.
	 */
	private float loadLat = 0f, loadLon = 0f;
	/**
	 * Carries the delayed title restore from onCreate; setText clears its pending callbacks so a
	 * newer title is not overwritten by the restored one.
	 */
	private Handler toolbarUpdater = new Handler();

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		if(savedInstanceState != null)
		{
			sporLest = savedInstanceState.getBoolean("sporLest", false);
		}

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

		// getDefaultData supplies the start value when no data set has been stored yet.
		sistLest = p.getInt("utvalg", getDefaultData());

		// pref_sprak 1 follows the device language and 2 to 4 force one. The language is set
		// before setContentView so the layout is inflated with the chosen resources.
		prefSprak = Integer.parseInt(p.getString("pref_sprak", "1"));
		if(prefSprak == 1)
		{
			// A failure while reading the default locale is ignored and the current configuration
			// stays as it is.
			try
			{
				if(Locale.getDefault() != null)
				{
					setLanguage(this, Locale.getDefault().getLanguage());
				}
			}
			catch(Exception e) {}
		}
		if(prefSprak == 2)setLanguage(this, "nb");
		if(prefSprak == 3)setLanguage(this, "nn");
		if(prefSprak == 4)setLanguage(this, "en");

		setContentView(R.layout.activitylayout);

        kartView = (ViewGroup)findViewById(R.id.kartview);
        kompassView = (ViewGroup)findViewById(R.id.kompassview);
        hscroll = (SnapScroll)findViewById(R.id.hscroll);

		// orientationSetting needs kartView, so it runs only after the views have been looked up.
		prefOrientation = Integer.parseInt(p.getString("pref_orientation", "0"));
		prefMyPlaces = Integer.parseInt(p.getString("pref_show_my_places", "0"));
        prefSensor = Integer.parseInt(p.getString("pref_sensor", "0"));
        prefKartType = Integer.parseInt(p.getString("pref_karttype", "" + getStandardKarttype()));
		orientationSetting();

		// getExtras() is null when the intent has no extras; the exception that follows is
		// swallowed and loadPath stays null. Missing float keys give 0f, which counts as no point.
		try
		{
			loadPath = getIntent().getExtras().getString("loadpath");
		}
		catch (Exception e) {}
		try
		{
			loadLat = getIntent().getExtras().getFloat("loadLat");
			loadLon = getIntent().getExtras().getFloat("loadLon");
		}
		catch (Exception e) {}

		// An empty path counts as no path, which matches how onSaveInstanceState stores a missing
		// path.
		if(loadPath != null && loadPath.equals(""))loadPath = null;

		if(hscroll != null)
		{
			hscroll.setOnScrollListener(this);
			hscroll.setVerticalScrollBarEnabled(false);
			hscroll.setHorizontalScrollBarEnabled(false);
			hscroll.requestDisallowInterceptTouchEvent(true);

			// each panel gets the full screen width
	        DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				metrics.widthPixels,
				LinearLayout.LayoutParams.FILL_PARENT);

	        kartView.setLayoutParams(params);
	        kompassView.setLayoutParams(params);

			 // With no track and no point to show, the scroll starts on the right-hand main panel;
			 // otherwise it stays at the left, where the map is.
			 if(loadPath == null && loadLat == 0f && loadLon == 0f){
				 scrollHoyre();
			}
		}

		// The map fragment exists only while kartView is visible; orientationSetting hides it when
		// prefOrientation is 1.
		if(kartView != null && kartView.getVisibility() == View.VISIBLE)
		{
			kartFr = (Kart)getFragment(savedInstanceState,
				getMapFragmentClass(), TAG1);

			if(kartFr != null && !kartFr.isAdded())
			{
				addFragmentInView(kartFr, R.id.kartview, TAG1);
			}
			if(loadLat != 0f || loadLon != 0f)
			{
				kartFr.setLoadPoint(loadLat, loadLon);
			}
		}
		else kartFr = null;

		// A point more than 1 away from zero in either coordinate cannot be shown without the map,
		// so the user gets a message instead.
		if(kartView.getVisibility() != View.VISIBLE && (Math.abs(loadLat) > 1f || Math.abs(loadLon) > 1f))
		{
			noMapMessage();
		}

        // After recreation this is whatever fragment held TAG2 (compass, info, suggestions, track
        // or photo); on a fresh start it is a new compass-class instance. The instanceof chain
        // below fills the one matching field and clears the others.
        Fragment main = getFragment(savedInstanceState,
			getKompassFragmentClass(), TAG2);
        vistFragment = main;

        if(main instanceof KompassFragment)
        {
        	kompassFr = (KompassFragment)main;
        	// With a load point given, the compass fragment is told this is not its first run.
        	if(loadLat != 0f || loadLon != 0f)
			{
				kompassFr.setForsteGang(false);
			}
        }
        else kompassFr = null;

        if(main instanceof ForslagFragment)forslagFr = (ForslagFragment)main;
        else forslagFr = null;

        if(main instanceof InfoFragment)infoFr = (InfoFragment)main;
        else infoFr = null;

        if(main instanceof TrackInfo)sporFr = (TrackInfo)main;
        else sporFr = null;

        if(main instanceof BildeFragment)bildeFr = (BildeFragment)main;
        else bildeFr = null;

        // Recovered fragments are already attached; only new ones are added.
        if(!main.isAdded())
        {
        	addFragmentInView(main, R.id.kompassview, TAG2);
        }

        worker = (Worker)getFragment(savedInstanceState,
			Worker.class, TAG_WORKER);

        if(!worker.isAdded())
		{
			addFragment(worker, TAG_WORKER);
		}

        if(kompassFr != null)
        {
        	kompassFr.setKart(kartFr);
        }

        toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

		// The title is restored 2000 ms later through toolbarUpdater, so any setText call before
		// then cancels the restore.
		if(savedInstanceState != null)
		{
			loadPath = savedInstanceState.getString("loadpath");
			if(loadPath != null && loadPath.equals(""))loadPath = null;
			toolbarUpdater.postDelayed(new Runnable()
				{
					public void run()
					{
						toolbar.setTitle(savedInstanceState.getString("tittel"));
					}
				},
				2000);

			// getDouble returns 0.0 for a missing key, so 0.0 means no new place was pending when
			// the state was saved.
			double newLat = savedInstanceState.getDouble("newplacelat");
			if(newLat != 0.0)
			{
				double newLon = savedInstanceState.getDouble("newplacelon");

				newPlaceLocation = new Location("fused");
				newPlaceLocation.setLatitude(newLat);
				newPlaceLocation.setLongitude(newLon);
			}
		}

		toolbar.setNavigationOnClickListener(this);

		// The back icon shows whenever the main panel is not the compass or a place is selected.
		if(vistFragment != kompassFr || worker.getValgtTopp() != null)toolbar.setNavigationIcon(R.drawable.ic_menu_back);

		AppRater.app_launched(this, getAppTitle(), getPackageName());
	}

	/**
	 * Preference 1 hides the map and leaves the orientation untouched, 2 locks landscape, and any
	 * other value follows the sensor.
	 */
	private void orientationSetting()
	{
		if(prefOrientation == 1)
		{
			kartView.setVisibility(View.GONE);
		}
		else
		{
			kartView.setVisibility(View.VISIBLE);
			if(prefOrientation == 2)
			{
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		    else
			{
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}

	/**
	 * Replaces the locale in the shared Resources configuration, so later resource lookups through
	 * that Resources use the lowercased language code.
	 */
	public static void setLanguage(Context context, String language_code)
	{
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(language_code.toLowerCase());

        res.updateConfiguration(conf, dm);
    }


	// ets denne funksjonen til å be om å få oppdatere listen
	public void lesInn(int sett)
	{
		// The compass list and map markers are cleared before the worker loads the new set.
		if(kompassFr != null && kompassFr.getKompass() != null)
		{
			kompassFr.getKompass().setListe(null);
			kompassFr.getKompass().setBloggerMatcha(false);
		}
		if(kartFr != null)
		{
			kartFr.clearMarkers();
		}

		DataOptions options = getMajorDataOptions(sett);

		// Priority flags go into static Sted fields shared by every place. Missing second or third
		// entries become -99, and no array at all makes all three -999; for example {5} gives 5,
		// -99, -99.
		int[] prioritertFlagg = getPrioritertFlagg(sett);
		if(prioritertFlagg != null)
		{
			Sted.prioritertFlagg1 = prioritertFlagg[0];
			if(prioritertFlagg.length > 1)Sted.prioritertFlagg2 = prioritertFlagg[1];
			else Sted.prioritertFlagg2 = -99;

			if(prioritertFlagg.length > 2)Sted.prioritertFlagg3 = prioritertFlagg[2];
			else Sted.prioritertFlagg3 = -99;
		}
		else
		{
			Sted.prioritertFlagg1 = -999;
			Sted.prioritertFlagg2 = -999;
			Sted.prioritertFlagg3 = -999;
		}

		// sistLest is updated as soon as the load is handed to the worker.
		worker.lesInn(options, worker, getMinorDataOptions(sett));
		sistLest = sett;
	}

	public void lesInn()
	{
		// Reloads the last data set used.
		lesInn(sistLest);
	}

	/**
	 * The default has no priority flags; subclasses can override it per data set.
	 */
	protected int[] getPrioritertFlagg(int sett)
	{
		return null;
	}

	public SnapScroll getScroll()
	{
		return hscroll;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The key counts as consumed unless it ends up in the default handling.
		boolean brukt = true;

		// the visible fragment gets to handle the key first
		if(kompassFr != null && kompassFr.isVisible() && kompassFr.onKeyDown(keyCode, event))return brukt;
		if(sporFr != null && sporFr.isVisible() && sporFr.onKeyDown(keyCode, event))return brukt;
		if(bildeFr != null && bildeFr.isVisible() && bildeFr.onKeyDown(keyCode, event))return brukt;
		if(forslagFr != null && forslagFr.isVisible() && forslagFr.onKeyDown(keyCode, event))return brukt;
		if(infoFr != null && infoFr.isVisible() && infoFr.onKeyDown(keyCode, event))return brukt;

		// Avslutt kartfokus
		if(
			keyCode == KeyEvent.KEYCODE_BACK &&
			hscroll != null &&
			kartFr != null &&
			hscroll.getScrollX() < hscroll.getWidth()/2)
		{
			scrollHoyre();
		}
		else
		{
			brukt = super.onKeyDown(keyCode, event);
		}
		return brukt;
	}

	public void openOptionsMenu()
	{
		// On screens larger than LARGE, the size bits are set to LARGE while the platform opens
		// the menu and the whole original screenLayout value is put back afterwards.
		Configuration config = getResources().getConfiguration();

		if((config.screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK)
			> Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			int originalScreenLayout = config.screenLayout;

			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;

			super.openOptionsMenu();

			config.screenLayout = originalScreenLayout;

		}
		else {
			super.openOptionsMenu();
		}
	}

	/**
	 * With saved state, the fragment is first looked up by tag. When there is no state or no
	 * match, a new instance is made by reflection; if that fails the result is null.
	 */
	private Fragment getFragment(Object state, Class<?> c, String tag)
	{
		Fragment fragment = null;

		if(state != null)
		{
			fragment = getSupportFragmentManager().findFragmentByTag(tag);
		}

		if(fragment == null)
		{
			try
			{
				fragment = (Fragment)c.newInstance();
			}
			catch (Exception e) {}
		}

		return fragment;
	}

	/**
	 * Selects the first loaded place less than 10 m from the location; for example a place 7 m
	 * away is chosen and one 12 m away is not. Nothing happens when the list is not loaded.
	 */
	public void velgToppVed(Location location)
	{
		if(worker == null || worker.getListe() == null)return;

		for(int i = 0; i < worker.getListe().size(); i++)
		{
			if(worker.getListe().get(i).location.distanceTo(location) < 10f)
			{
				setValgtTopp(worker.getListe().get(i));
				if(kompassFr != null && kompassFr.getKompass() != null)kompassFr.getKompass().setValgtTopp(worker.getValgtTopp());
				return;
			}
		}
	}
	public Sted getValgtTopp()
	{
		if(worker != null)return worker.getValgtTopp();
		else return null;
	}

	/**
	 * Keeps the worker, the compass and the toolbar in step with the selection. A null place
	 * restores the app name, clears the subtitle and removes the back icon only while the compass
	 * is shown.
	 */
	public void setValgtTopp(Sted sted)
	{
		if(worker != null)worker.setValgtTopp(sted);
		if(kompassFr != null && kompassFr.getKompass() != null)kompassFr.getKompass().setValgtTopp(sted);
		supportInvalidateOptionsMenu();

		if(sted != null) toolbar.setTitle(sted.navn);
		else
		{
			toolbar.setTitle(R.string.app_name);
			toolbar.setSubtitle(null);
		}
		if(sted == null && vistFragment == kompassFr) toolbar.setNavigationIcon(null);
		else toolbar.setNavigationIcon(R.drawable.ic_menu_back);
	}

	public void onStart()
	{
		super.onStart();

		// A recording service that is still running is rebound here. mBound is set at once so the
		// menu already shows the recording items.
		if(!mBound && isMyServiceRunning(TrackRecorder.class))
		{
			mConnection = new MyServiceConnection();

			Intent intent = new Intent(this, TrackRecorder.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			mBound = true;
			supportInvalidateOptionsMenu();
		}
		else
		{
			// A leftover backup file means an earlier recording was interrupted, so recording is
			// started again.
			if(hasTrackBackup())startTracking(true);
		}

		// The list is loaded only once per worker; later starts hand the existing list to the
		// compass.
		if(worker.getListe() == null) lesInn();
		else if(kompassFr != null && kompassFr.getKompass() != null)
		{
			kompassFr.getKompass().setListe(worker.getListe());
		}
	}


	public void onResume()
	{
		super.onResume();

		// Own places are merged into the list before the compass gets it.
		synkroniserMineSteder();

		if(kompassFr != null && kompassFr.getKompass() != null) kompassFr.getKompass().setOnModeChangeListener(this);
		if(worker != null && worker.getListe() != null && kompassFr != null && kompassFr.getKompass() != null) kompassFr.getKompass().setListe(worker.getListe());

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// The priority weight is a static Sted value. When it changes, the compass drawing lists
		// are dropped so they are rebuilt with the new weight.
		double nyVekt = Double.parseDouble(p.getString("pref_priority", "0.05"));
		if(nyVekt != Sted.vektPrioritet && kompassFr != null && kompassFr.getKompass() != null) kompassFr.getKompass().slettTegneLister();
		Sted.vektPrioritet = nyVekt;


		// A changed own-place distance merges own places in again and redraws every marker.
		if(prefMyPlaces != Integer.parseInt(p.getString("pref_show_my_places", "100000")))
		{
			synkroniserMineSteder();

			if(kartFr != null){
				kartFr.clearMarkers();
				kartFr.visMarkorer();
			}
		}
		// The other four preferences need a restart: confirming finishes this activity and starts
		// it again with the same intent.
		if(prefOrientation != Integer.parseInt(p.getString("pref_orientation", "0")) ||
           prefSprak != Integer.parseInt(p.getString("pref_sprak", "1")) ||
           prefKartType != Integer.parseInt(p.getString("pref_karttype", "" + getStandardKarttype())) ||
           prefSensor != Integer.parseInt(p.getString("pref_sensor", "0"))
        )
		{
			confirm(this,
				getString(R.string.omstart),
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						KompassActivity.this.finish();
						startActivity(KompassActivity.this.getIntent());
					}
					},
				null
				);
		}

		if(kartFr != null && worker != null && worker.getListe() != null) kartFr.lagMarkorer(worker.getListe());

		if(vistFragment == bildeFr)kartView.setVisibility(View.GONE);

		// The track is read once, only while the map exists with no line drawn, nothing is
		// recording, a path is set and no read has started. sporLest is set first so a later
		// resume does not start another read.
		if(kartFr != null && kartFr.linje == null && !mBound && loadPath != null && !sporLest)
		{
			sporLest = true;
			SporLeser.lesInnASync(this, loadPath, this);
		}
		// Listeners removed in onPause are attached again while a service is connected.
		if(mService != null)
		{
			mService.setTrackListener(getKartFragment());
			mService.setOnTrackSavedListener(this);
		}

		// The menu is refreshed now and again 2000 ms later.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				supportInvalidateOptionsMenu();
			}
		}, 2000);

		supportInvalidateOptionsMenu();
	}

	protected void onSaveInstanceState(Bundle outState)
	{
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("sporLest", sporLest);
    	outState.putString("tittel", toolbar.getTitle().toString());
    	// A missing path is stored as an empty string, which onCreate turns back into null.
    	if(loadPath == null)outState.putString("loadpath", "");
    	else outState.putString("loadpath", loadPath);

		// A pending new place is kept so the add-place dialog can still use it after recreation.
		if(newPlaceLocation != null)
		{
			outState.putDouble("newplacelat", newPlaceLocation.getLatitude());
			outState.putDouble("newplacelon", newPlaceLocation.getLongitude());
		}
	}

	/**
	 * The blog list is created on the worker when missing, cleared, filled with links for the
	 * location and place list, and then downloaded.
	 */
	public void lastInnBlogger(Location location)
	{
		if(skalLeseBlogger())
		{
			if(getBloggListe() == null) worker.setBloggListe(new BloggListe());
			getBloggListe().slettAlle();
			getBloggListe().hentLenker(location, worker.getListe());
			getBloggListe().lastNedLenker(location, worker, this);
		}
	}


	public void onPause()
	{
		super.onPause();

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = p.edit();

		// commit() writes synchronously, so the data-set number is stored before the activity may
		// be killed.
		editor.putInt("utvalg", sistLest);
		editor.commit();

		// Clearing both listeners keeps the service from calling the map fragment and this
		// activity until onResume sets them again.
		if(mService != null)
		{
			mService.setTrackListener(null);
			mService.setOnTrackSavedListener(null);
		}
	}

	public void onStop()
	{
		super.onStop();
		try
		{
			// Errors from unbinding are ignored.
			if(mBound)unbindService(mConnection);
		}
		catch (Exception e) {}
	}

	public BloggListe getBloggListe()
	{
		return worker == null ? null : worker.getBloggListe();
	}

	public void removeFragment(Fragment fragment)
	{
		if(fragment != null)
		{
			getSupportFragmentManager()
				.beginTransaction()
				.remove(fragment)
				.commit();
		}
	}
	/**
	 * Also records the fragment as vistFragment; onCreate adds the map through here and then sets
	 * the main fragment again afterwards.
	 */
	public void addFragmentInView(Fragment fragment, int viewId, String tag)
	{
		vistFragment = fragment;
		getSupportFragmentManager()
				.beginTransaction()
				.add(viewId, fragment, tag)
				.commit();
	}
	public void addFragment(Fragment fragment, String tag)
	{
		getSupportFragmentManager()
				.beginTransaction()
				.add(fragment, tag)
				.commit();
	}
	/**
	 * Does nothing when the fragment is already shown. vistFragment is updated before the commit,
	 * so it changes even if the commit throws and the exception is swallowed.
	 */
	public void replaceFragmentInView(Fragment fragment, int viewId, String tag)
	{
		if(fragment != vistFragment)
		{
			vistFragment = fragment;
			try
			{
				getSupportFragmentManager()
					.beginTransaction()
					.replace(viewId, fragment, tag)
					.commit();
			}
			catch (Exception e){}
		}
	}
	public ForslagFragment visForslag()
	{
		ForslagFragment fragment = null;

		// Suggestions open only for a selected place with id above 0; otherwise the view stays as
		// it is and null is returned.
		if(getValgtTopp() != null && getValgtTopp().id > 0)
		{
			if(forslagFr == null)forslagFr = (ForslagFragment)getFragment(null, getForslagFragmentClass(), TAG2);
			replaceFragmentInView(forslagFr, kompassView.getId(), TAG2);
			vistFragment = forslagFr;
			scrollHoyre();
			setText("Your suggestions", "");

			fragment = forslagFr;
		}
		return fragment;
	}

	public KompassFragment visKompass()
	{
        // Shows the map again after visBilde hid it, unless the orientation preference hides it.
        orientationSetting();

		if(kompassFr == null)kompassFr = (KompassFragment)getFragment(null, getKompassFragmentClass(), TAG2);
		replaceFragmentInView(kompassFr, kompassView.getId(), TAG2);
		// Right after a replace the compass view may not exist yet, so its list, listener, worker
		// link and map link are set up again 2500 ms later.
		new Handler().postDelayed(
				new Runnable()
				{
					public void run()
					{
						if(kompassFr != null && kompassFr.getKompass() != null && worker != null)
						{
							kompassFr.getKompass().setListe(worker.getListe());
							kompassFr.getKompass().setOnModeChangeListener(KompassActivity.this);
							worker.setKompass(kompassFr.getKompass());
							kompassFr.setKart(kartFr);
							if(kompassFr.getKompass() != null)kompassFr.getKompass().oppdaterTegneLister(true);
							try	{
								onModeChanged(kompassFr.getKompass().getModus(), kompassFr.getCameraWrapper().isCameraReady());
							}
							catch(Exception e){}
						}
					}
				},
				2500);

		vistFragment = kompassFr;
		// The compass may not be ready yet; the exception from an early call is ignored.
		try	{
			onModeChanged(kompassFr.getKompass().getModus(), kompassFr.getCameraWrapper().isCameraReady());
		}
		catch(Exception e){}

		// When the map is mostly in view this returns to the main panel; otherwise infoFra decides
		// the side.
		if(hscroll != null && hscroll.getScrollX() < hscroll.getWidth()/2)
		{
			scrollHoyre();
		}
		else
		{
			if(infoFra == 1)scrollHoyre();
			if(infoFra == 0)scrollVenstre();
		}

		if(kompassFr != null && kompassFr.getKompass() != null)onModeChanged(kompassFr.getKompass().getModus(), kompassFr.getCameraWrapper().isCameraReady());

		if(worker.getValgtTopp() == null) toolbar.setNavigationIcon(null);
		else toolbar.setNavigationIcon(R.drawable.ic_menu_back);

		supportInvalidateOptionsMenu();

		return kompassFr;
	}

	public InfoFragment visInfo(int fra)
	{
		if(infoFr == null)infoFr = (InfoFragment)getFragment(null, getInfoFragmentClass(), TAG2);
		replaceFragmentInView(infoFr, kompassView.getId(), TAG2);
		vistFragment = infoFr;
		scrollHoyre();
		// A negative argument keeps the earlier infoFra value.
		if(fra >= 0)infoFra = fra;
		onModeChanged(0, false);
		toolbar.setNavigationIcon(R.drawable.ic_menu_back);

		supportInvalidateOptionsMenu();

		return infoFr;
	}

	public BildeFragment visBilde()
	{

		if(bildeFr == null)bildeFr = (BildeFragment)getFragment(null, BildeFragment.class, TAG2);
		replaceFragmentInView(bildeFr, kompassView.getId(), TAG2);
		vistFragment = bildeFr;
		scrollHoyre();

		// The photo editor hides the map; onResume keeps it hidden while this fragment is shown.
		if(kartView != null) kartView.setVisibility(View.GONE);

		setText(getString(R.string.photo_editor),"");
		toolbar.setNavigationIcon(R.drawable.ic_menu_back);

		supportInvalidateOptionsMenu();

		return bildeFr;
	}

	public TrackInfo visSpor()
	{
		if(sporFr == null)sporFr = (TrackInfo)getFragment(null, TrackInfo.class, TAG2);
		replaceFragmentInView(sporFr, kompassView.getId(), TAG2);
		vistFragment = sporFr;
		try
        {
            // Recorded points are loaded first, then replaced by the worker's loaded track points
            // when there are any.
            if(mBound)sporFr.setPoints(mService.getPoints());
            if(worker.getLinePoints() != null)sporFr.setPoints(worker.getLinePoints());
            sporFr.setFileName(loadPath);
            scrollHoyre();
            onModeChanged(0, false);

            setText(getString(R.string.hiking_profile),"");
            toolbar.setNavigationIcon(R.drawable.ic_menu_back);

            supportInvalidateOptionsMenu();
        }
        catch(Exception e)
        {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

		return sporFr;
	}

	public Class<?> getForslagFragmentClass()
	{
		return  ForslagFragment.class;
	}

	public Class<?> getInfoFragmentClass()
	{
		return InfoFragment.class;
	}

	/**
	 * Uses the resource yes and no texts and makes the dialog cancelable.
	 */
	public static void confirm(Context context, String string, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no)
	{
		confirm(context, string, yes, no, context.getString(R.string.ja), context.getString(R.string.nei));
	}

	public static void confirm(Context context, String string, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, String yesText, String noText)
	{
		confirm(context, string, yes, no, yesText, noText, true);
	}

	public static void confirm(
		final Context context,
		final String string,
		final DialogInterface.OnClickListener yes,
		final DialogInterface.OnClickListener no,
		final String yesText,
		final String noText,
		final boolean cancelable)
	{
		Runnable r = new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(string)
					       .setCancelable(cancelable)
					       .setPositiveButton(yesText, yes)
					       .setNegativeButton(noText, no);
					AlertDialog alert = builder.create();
					alert.show();
				}
			};

		// Through an Activity the dialog is built on its UI thread; any other context builds it on
		// the caller's thread.
		if(context instanceof Activity)
		{
			((Activity)context).runOnUiThread(r);
		}
		else r.run();
	}

	public void locationChanged(Location location)
	{
		worker.setLocation(location);

		// Blog links load once per worker, only when the location is known, the list is loaded and
		// the compass either does not exist or has its lists ready.
		if(location != null && !isBloggerLest()
				&& worker.getListe() != null
				&& (
					kompassFr == null
					|| kompassFr.getKompass() == null
					|| kompassFr.getKompass().listerKlare()
					)
				)
		{
			lastInnBlogger(location);
			worker.setBloggerLest(true);
		}
	}

	public boolean isBloggerLest()
	{
		return worker.isBloggerLest();
	}

	/**
	 * Launches the first launcher activity whose package matches, ignoring case. If none matches,
	 * or anything throws, the user is asked whether to open the store page instead.
	 */
	public void startApplication(String packageName, String tittel, String tekst, String ja, String nei)
	{
		try
		{
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			PackageManager pm = getPackageManager();
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities( mainIntent, 0);
			for (Iterator<ResolveInfo> iterator = pkgAppsList.iterator(); iterator.hasNext();
				)
			{
				ResolveInfo app = iterator.next();
				if(app.activityInfo.packageName.equalsIgnoreCase(packageName))
				{
					launchComponent(app.activityInfo.packageName,
									   app.activityInfo.name);
					return;
				}
			}

			appForesporsel(packageName, tittel, tekst, ja, nei);
		}
		catch(Exception e)
		{
			appForesporsel(packageName, tittel, tekst, ja, nei);
		}
	}

	public String getAppTitle()
	{
		final PackageManager lPackageManager = getPackageManager();
		ApplicationInfo lApplicationInfo = null;
		try
		{
			lApplicationInfo = lPackageManager.getApplicationInfo(getApplicationInfo().packageName, 0);
		}
		catch (final PackageManager.NameNotFoundException e) {}
		// Falls back to "Unknown" when the package lookup fails.
		return (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "Unknown");
	}

	@Override
	public String getPackageName()
	{
		final PackageManager lPackageManager = getPackageManager();
		ApplicationInfo lApplicationInfo = null;
		try
		{
			lApplicationInfo = lPackageManager.getApplicationInfo(getApplicationInfo().packageName, 0);
		}
		catch (final PackageManager.NameNotFoundException e) {}
		return lApplicationInfo.packageName;
	}

	public void appForesporsel(String packageName, String tittel, String tekst, String ja, String nei)
	{
		confirm(tittel, tekst, new DialogSvar(packageName), null, ja, nei);
	}

	/**
	 * Positive-button handler that opens the store page of the package it was created with.
	 */
	private class DialogSvar implements DialogInterface.OnClickListener
	{
		private String packageName;

		public DialogSvar(String packageName)
		{
			this.packageName = packageName;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			showInMarket(packageName);
		}
	}

	private void launchComponent(String packageName, String name)
	{
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setComponent(new ComponentName(packageName, name));
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainIntent);
	}

	private void showInMarket(String packageName)
	{
		try
		{
			// A market: URI opens the store listing; if no app handles it, the exception message
			// is shown.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
		}
		catch(Exception e)
		{
			Toast.makeText(this, e.getMessage() + "", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Unlike the static confirm, these set a title, are always cancelable and show on the current
	 * thread.
	 */
	private void confirm(String title, String string, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no)
	{
		confirm(title, string, yes, no, getString(R.string.ja), getString(R.string.nei));
	}

	private void confirm(String title, String string, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, String yesText, String noText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(string)
		       .setCancelable(true)
		       .setPositiveButton(yesText, yes)
		       .setNegativeButton(noText, no)
		       .setTitle(title);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The single OK button has no listener and only closes the box.
	 */
	public static void msgBox(String title, String string, Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(string)
		       .setCancelable(true)
		       .setNegativeButton("OK", null)
		       .setTitle(title);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public Kart getKartFragment()
	{
		return kartFr;
	}

	public KompassFragment getKompassFragment()
	{
		return kompassFr;
	}

	public Worker getWorker()
	{
		return worker;
	}

	public boolean finnesScrollView()
	{
		return hscroll != null;
	}

	/**
	 * Posted to the scroll view so it runs after layout, then delayed another 500 ms before
	 * scrolling to x = width, the right-hand main panel.
	 */
	public void scrollHoyre()
	{
		if(hscroll != null)hscroll.post( new Runnable()
		{
	        public void run()
	        {
	        	new Handler().postDelayed(new Runnable()
	        		{
	        	        public void run()
	        	        {
	        	        	hscroll.smoothScrollTo(hscroll.getWidth(), 0);
	        	        }
					}, 500);
	        }
		});
	}

	/**
	 * Scrolls to x = 0, the map panel, without the extra delay.
	 */
	public void scrollVenstre()
	{
		if(hscroll != null)hscroll.post( new Runnable()
		{
	        public void run()
	        {
	            hscroll.smoothScrollTo(0, 0);
	        }
		});
	}

	public void onScroll(SnapScroll scroll, int x)
	{
		Kompass kompass = null;

		try	{
			kompass = kompassFr.getKompass();
		}
		catch(Exception e){}

		if(hscroll != null && kompass != null)
		{
			// Compass drawing pauses while the scroll is below a quarter of the width; at width
			// 1080 that is any x under 270, when the map fills most of the screen.
			if(x < hscroll.getWidth()/4)
			{
				kompass.setDrawPause(true);
			}
			else
			{
				kompass.setDrawPause(false);
			}
		}
	}

	public void onModeChanged(int mode, boolean camReady)
	{
		// This applies only to layouts without a SnapScroll. There the map is hidden for the photo
		// editor, for mode 2 while the compass is shown, or when the orientation preference is 1.
		if(hscroll == null && kartView != null)
		{
			if(
                vistFragment == bildeFr ||
                (mode == 2 && vistFragment == kompassFr) ||
                prefOrientation == 1)
			{
				kartView.setVisibility(View.GONE);
			}
			else
			{
				kartView.setVisibility(View.VISIBLE);
			}
		}
		if(kompassFr != null)kompassFr.onModeChanged(mode, camReady);
	}

	public void addPlace()
	{
		if(worker != null)
		{
			if(worker.getLocation() == null)Toast.makeText(this, R.string.your_location_is_not_found_yet, Toast.LENGTH_LONG).show();
			else addPlace(worker.getLocation(), true);
		}
	}

	/**
	 * The checks run in order: no worker, limit reached, list not loaded, then closer than 15 m to
	 * an existing own place. For example a spot 14 m from one is rejected. The accepted location
	 * waits in newPlaceLocation for the dialog callback.
	 */
	public void addPlace(Location newPlacelocation, boolean isMyLocation)
	{
		if(worker == null){
			Toast.makeText(KompassActivity.this, R.string.error,
					Toast.LENGTH_LONG).show();
		}
		else if(worker.getMineSteder() != null
			&& worker.getMineSteder().getListe() != null
			&& worker.getMineSteder().getListe().size() >= MAKS_EGNE_STEDER
			)
		{
			Toast.makeText(KompassActivity.this, getString(R.string.you_can_t_have_more_than)+MAKS_EGNE_STEDER+getString(R.string.places_you_need_to_delete),
					Toast.LENGTH_LONG).show();
		}
		else if(worker.getListe() != null && worker.getMineSteder() != null && worker.getMineSteder().getListe() != null)
		{
			for(int i = 0; i < worker.getMineSteder().size(); i++)
			{
				if(newPlacelocation.distanceTo(worker.getMineSteder().get(i).location) < 15f){
					Toast.makeText(KompassActivity.this, R.string.at_least_15_meters,
			    			Toast.LENGTH_LONG).show();
					return;
				}
			}

			newPlaceLocation = newPlacelocation;
			new AddPlaceDialog(isMyLocation).show(getSupportFragmentManager(), "newplacedialog");
		}
		else Toast.makeText(KompassActivity.this, R.string.while_the_app_is_loading,
    			Toast.LENGTH_LONG).show();
	}

	public void onDialogPositiveClick(DialogFragment dialog, String name, String text)
	{
		// The callback is shared by several dialogs, and each branch tests the dialog type.
		if(dialog instanceof AddPlaceDialog)
		{
			if(
				worker == null
				|| worker.getLocation() == null
				|| newPlaceLocation == null)return;

			// An empty name becomes "-".
			if(name.replace(';', ',').length() == 0) name = "-";

			// Type 3 is the type synkroniserMineSteder removes and adds again as own places, so
			// the new place joins the list through the sync and is then saved.
			Sted sted = new Sted(this, name, newPlaceLocation, text, 3);
			worker.getMineSteder().getListe().add(sted);
			synkroniserMineSteder();
			worker.getMineSteder().lagre(this);
			if(kompassFr != null){
				kompassFr.oppdaterTegneLister();
				if(kompassFr.getKompass() != null)kompassFr.getKompass().setValgtTopp(sted);
			}
			if(kartFr != null){
				kartFr.visMarkorer();
				kartFr.merkValgtTopp();
			}
			newPlaceLocation = null;
			setValgtTopp(sted);
			Toast.makeText(this, R.string.place_added, Toast.LENGTH_SHORT).show();
		}

		if(dialog instanceof FileNameDialog) saveTrack(name);

		// The chooser returns a file path, which is read at once and shown on the map panel.
		if(dialog instanceof FileChooserDialog)
		{
			loadPath = name;
			sporLest = true;
			SporLeser.lesInnASync(this, loadPath, this);
			if (kartFr != null) {
				scrollVenstre();
			}
			supportInvalidateOptionsMenu();
		}

	}
	public void onLoadComplete(SporLeser leser, PolylineOptions liste)
	{
		// A null result is ignored. With a map, the line is always drawn and only the camera
		// target depends on where the track came from.
		if(liste != null)
		{
			if(kartFr != null){
				kartFr.linje = liste;
				kartFr.tegnLinje();
				// A track not from the assets moves the camera to its first point at zoom 12. An
				// assets track goes to the load point when given, else to the current location at
				// zoom 0.
				if(!leser.isTrackFromAssets())
				{
					if(kompassFr != null){
						kompassFr.forsteGang = false;
					}
					scrollVenstre();
					kartFr.gaTilPosisjon(liste.getPoints().get(0), 12);
				}
				else if(loadLat != 0f || loadLon != 0f)
				{
					kartFr.gaTilPosisjon(new LatLng(loadLat, loadLon), 12);
				}
				else if(worker != null && worker.getLocation() != null)
				{
					kartFr.gaTilPosisjon(new LatLng(worker.getLocation().getLatitude(), worker.getLocation().getLongitude()), 0);
				}
			}
			supportInvalidateOptionsMenu();
		}
	}

	public void onPointsLoadComplete(SporLeser leser, List<Location> liste)
	{
		// Once set, these points enable the summary and unload menu items.
		worker.setLinePoints(liste);
	}


	public void onDialogNegativeClick(DialogFragment dialog)
	{
	}

	public String getTrackFile(){
		return loadPath;
	}

	public void synkroniserMineSteder()
	{
		if(worker != null && worker.getListe() != null && worker.getMineSteder() != null)
		{
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			int show_mp = Integer.parseInt(p.getString("pref_show_my_places", "100000"));

			int antAndre = 0;
			for(int i = 0; i < worker.getListe().size(); i++)
			{
				// Earlier own places (type 3) are removed first; i-- keeps the loop from skipping
				// the entry that moves into the removed slot.
				if(worker.getListe().get(i).stedType == 3)
				{
					worker.getListe().remove(i);
					i--;
				}
			}
			antAndre = worker.getListe().size();
			// All own places are added back when the preference is -1 or the list held nothing
			// else; otherwise only those closer than the preference in metres to the current
			// location. For example, with 5000 a place 3 km away is added and one 8 km away is
			// not.
			for(int i = 0; i < worker.getMineSteder().size(); i++)
			{
				if(show_mp == -1
					|| antAndre == 0
					|| worker.getLocation().distanceTo(worker.getMineSteder().get(i).location) < show_mp) worker.getListe().add(worker.getMineSteder().get(i));
			}
		}
	}

	public int getSistLest() {
		return sistLest;
	}

	protected int getDefaultData()
	{
		return 0;
	}

	private void setText(String text, String subText)
	{
		// Cancels a pending title restore from onCreate. An empty text shows the app name and
		// leaves the subtitle unchanged.
		toolbarUpdater.removeCallbacksAndMessages(null);
		if(toolbar != null){
			if(text != null && !text.equals(""))
			{
				toolbar.setTitle(text);
				toolbar.setSubtitle(subText);
			}
			else
			{
				toolbar.setTitle(getString(R.string.app_name));
			}
		}
	}

    public void setCompassText(String text, String subText)
    {
        // Only the compass panel may change the title through here.
        if(vistFragment == kompassFr)setText(text, subText);
    }

    /**
     * Toolbar navigation button: on the compass it clears the selection, in the photo editor it
     * forwards a back key with a null event, and elsewhere it returns to the compass.
     */
    public void onClick(View v)
    {
         if(vistFragment == kompassFr)setValgtTopp(null);
         else if(vistFragment == bildeFr)bildeFr.onKeyDown(KeyEvent.KEYCODE_BACK, null);
         else visKompass();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activitymeny, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// While recording, only the save, cancel and summary items are offered, and the summary is
		// hidden when it is already shown.
		if(mBound)
		{
			menu.findItem(R.id.canceltrack).setVisible(true);
			menu.findItem(R.id.savetrack).setVisible(true);
			menu.findItem(R.id.record).setVisible(false);
			menu.findItem(R.id.unloadtrack).setVisible(false);
			menu.findItem(R.id.opentrack).setVisible(false);
			menu.findItem(R.id.tracksummary).setVisible(vistFragment != sporFr);
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.gpstracks), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		else if(vistFragment instanceof TrackInfo || vistFragment instanceof BildeFragment)
		{
			menu.findItem(R.id.gpstracks).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.gpstracks).setVisible(true);
			menu.findItem(R.id.canceltrack).setVisible(false);
			menu.findItem(R.id.savetrack).setVisible(false);
			menu.findItem(R.id.record).setVisible(true);
			// Unload and summary need loaded track points; with points loaded the track menu is
			// always shown in the bar.
			menu.findItem(R.id.unloadtrack).setVisible(worker.getLinePoints() != null);
			menu.findItem(R.id.opentrack).setVisible(true);
			menu.findItem(R.id.tracksummary).setVisible(worker.getLinePoints() != null);
			if(worker.getLinePoints()!=null) MenuItemCompat.setShowAsAction(menu.findItem(R.id.gpstracks), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			else MenuItemCompat.setShowAsAction(menu.findItem(R.id.gpstracks), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.record)
		{
			startTracking(true);
		}
		else if (item.getItemId() == R.id.savetrack)
		{
			saveTrack();
		}
		else if (item.getItemId() == R.id.canceltrack)
		{
			cancelTrack();
		}
		else if (item.getItemId() == R.id.tracksummary)
		{
			vistFragment = visSpor();
		}
		else if (item.getItemId() == R.id.unloadtrack)
		{
			// Clearing the path and sporLest lets a later path be read again.
			if(kartFr != null) kartFr.unloadTrack();
			worker.setLinePoints(null);
			loadPath = null;
			sporLest = false;
			supportInvalidateOptionsMenu();
		}
		else if (item.getItemId() == R.id.opentrack)
		{
			FileChooserDialog dialog = new FileChooserDialog();
			dialog.show(getSupportFragmentManager(), "filechooserialog");
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void startTracking(boolean rebind)
	{
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

        // The recording notice shows on the first two calls only: the stored counter goes 2 to 1
        // to 0.
        int meldingVist = p.getInt("trackmelding", 2);

        if(meldingVist > 0)
        {
        	SharedPreferences.Editor pe = p.edit();
            pe.putInt("trackmelding", meldingVist-1);
	        pe.commit();
	        msgBox(getString(R.string.recording_track), getString(R.string.your_device_will_now_record), this);
        }

        Intent intent = new Intent(this, TrackRecorder.class);

        // The service is started as well as bound, so it keeps running after onStop unbinds. It is
        // bound only when rebind is true.
        startService(intent);

        if(mConnection == null)mConnection = new MyServiceConnection();

        if(rebind)
        {
			try
			{
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
			catch (Exception e){
			}
        }
	}


	public void saveTrack()
	{
		if(mService != null)
		{
			// Saving needs at least two points. The save notice is shown once through the
			// lagremelding counter.
			if(mService.getNumPoints() < 2)
			{
				Toast.makeText(
					KompassActivity.this,
					R.string.nothing_is_recorded_yet,
					Toast.LENGTH_LONG).show();
			}
			else
			{
		        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

		        int meldingVist = p.getInt("lagremelding", 1);

		        if(meldingVist > 0)
		        {
		        	SharedPreferences.Editor pe = p.edit();
		            pe.putInt("lagremelding", meldingVist-1);
			        pe.commit();
			        msgBox(getString(R.string.save_track), getString(R.string.your_track_will_now_be_saved_gpx), this);
		        }

				FileNameDialog dialog = new FileNameDialog();
				try
				{
					// The default file name is the nearest place to the highest point, or to the
					// current location when there is none, plus that point's date. Any failure
					// leaves the dialog without a default.
					Location tp = mService.getHighestPoint();
					if(tp==null)tp = worker.getLocation();
					dialog.setDefaultName(worker.getNarmesteSted(tp) + " " + DateFormat.getDateFormat(this).format(new Date(tp.getTime())));
				}
				catch(Exception e){}
				dialog.show(getSupportFragmentManager(), "newfiledialog");
			}
		}
	}

	public void onTrackSaved()
	{
		confirm(this,
			getString(R.string.your_track_has_been_saved),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id)
				{
					// Points are copied from the service before it is stopped, so the track info
					// panel shows the saved track.
					worker.setLinePoints(mService.getPoints());
					vistFragment = visSpor();
					sporLest = true;
					try {
						unbindService(mConnection);
					} catch (Exception e) {}

					mService.deleteBackup();
					mService.stopSelf();
					mService.removeNotification();
					mBound = false;
					supportInvalidateOptionsMenu();
				}
			},
			null
		);
	}
	public void cancelTrack()
	{
		if(mService != null)
		{
            // With fewer than two points the recording stops at once without asking; otherwise the
            // user confirms and the recorded points stay visible in the track info panel.
            if(mService.getNumPoints() < 2){
                try {
                    unbindService(mConnection);
                } catch (Exception e) {}

                mService.deleteBackup();
                mService.stopSelf();
                mService.removeNotification();
                mBound = false;
                supportInvalidateOptionsMenu();
                Toast.makeText(KompassActivity.this,
                		getString(R.string.recording_cancelled),
                		Toast.LENGTH_LONG).show();
            }
            else
            {
                confirm(this,
                        getString(R.string.are_you_sure_you_want_to_cancel_the_recording),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                worker.setLinePoints(mService.getPoints());
                                vistFragment = visSpor();
                                try {
                                    unbindService(mConnection);
                                } catch (Exception e) {}

                                mService.deleteBackup();
                                mService.stopSelf();
                                mService.removeNotification();
                                mBound = false;
                                supportInvalidateOptionsMenu();
                            }
                        },
                        null
                );
            }
		}
	}

	public void saveTrack(String name)
	{
		if(mBound)
		{
			// loadPath is set to the .gpx name before the save, so the track info panel and unload
			// refer to the new file.
			loadPath = name + ".gpx";
			if(!mService.saveTrack(name))
			{
				onSaveError();
			}
		}
	}

	public void onSaveError()
	{
		msgBox(getString(R.string.error), getString(R.string.an_error_occured_during_save), this);
	}

	private class MyServiceConnection implements ServiceConnection
	{

		/**
		 * The binder is cast to the local binder type. The service is moved to the foreground with
		 * the start activity, and its listeners are attached before the menu switches to the
		 * recording items.
		 */
		public void onServiceConnected(ComponentName className, IBinder service)
		{
            TrackRecorder.LocalBinder binder = (TrackRecorder.LocalBinder) service;
            mService = binder.getService();
            mService.setToForeground(getAppStartActivity());
            if(getKartFragment() != null) mService.setTrackListener(getKartFragment());
            mService.setOnTrackSavedListener(KompassActivity.this);
            mBound = true;
            supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false;
            supportInvalidateOptionsMenu();
        }
	}

	private boolean isMyServiceRunning(Class<?> serviceClass)
	{
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        // A service counts only when both its class name and this application's package match.
	        if (serviceClass.getName().equals(service.service.getClassName()) &&
	        	getApplicationContext().getPackageName().equals(service.service.getPackageName()))
	        {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent.getExtras() != null)
		{
			String newPath = intent.getExtras().getString("loadpath");
			// The load point is reset before reading the new extras, so an intent without them
			// leaves none.
			loadLat = 0f;
			loadLon = 0f;
			try
			{
				loadLat = intent.getExtras().getFloat("loadLat");
				loadLon = intent.getExtras().getFloat("loadLon");
				// A point more than 1 away from zero locks the compass for 7000 ms, and after 2000
				// ms the map shows the point, or a message appears when the map is hidden.
				if(Math.abs(loadLat) > 1f || Math.abs(loadLon) > 1f)
				{
					if (kompassFr != null && kompassFr.getKompass() != null) {
						kompassFr.getKompass().setCompassLock(7000L);
					}
					new Handler().postDelayed(
							new Runnable()
							{
								public void run()
								{
									if(kartView.getVisibility() == View.VISIBLE)
									{
										if(kompassFr != null)kompassFr.setForsteGang(false);
										kartFr.setLoadPoint(loadLat, loadLon);
										scrollVenstre();
									}
									else
									{
										noMapMessage();
									}
								}
							},
							2000);
				}
			}
			catch (Exception e) {}

			if(newPath != null && newPath.length() > 0)
			{
				// A new track cannot be opened while recording; otherwise it replaces the current
				// path and is read at once.
				if(mBound)
				{
					msgBox(
						getString(R.string.open_gpx),
						getString(R.string.cannot_open_gpx_file_while_you_are_recording_a_new_track_),
						this);
				}
				else
				{
					loadPath = newPath;
					sporLest = true;
					SporLeser.lesInnASync(this, loadPath, this);
				}
			}
		}
	}

	private File getDir()
	{
		return getExternalFilesDir(null);
	}

	private boolean hasTrackBackup()
	{
		try
		{
			// track.bak means an interrupted recording. A track_old.bak is renamed to track.bak
			// and also counts; any exception counts as no backup.
			File bFile = new File(getDir() + File.separator + "track.bak");
			if(bFile.exists()) return true;
			bFile = new File(getDir() + File.separator + "track_old.bak");
			if(bFile.exists()){
				File ny = new File(getDir() + File.separator + "track.bak");
				bFile.renameTo(ny);
				return true;
			}
		}
		catch(Exception e)
		{}
		return false;
	}

	/**
	 * The default has no classification; subclasses can override it.
	 */
	public String getKlassifisering(Sted sted) {
		return null;
	}

	private void noMapMessage()
	{
		msgBox(getString(R.string.view_location), getString(R.string.maps_are_currently_deactivated), this);
	}
}
