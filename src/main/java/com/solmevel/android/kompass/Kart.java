package com.solmevel.android.kompass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The Map-fragment for showing markers and the map etiher online or offline.
 *
 */
public class Kart extends SupportMapFragment implements TouchableWrapper.UpdateMapAfterUserInterection, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnInfoWindowClickListener, MyUrlTileProvider.TileListener, GoogleMap.OnMapLongClickListener, TrackRecorder.TrackListener {
	public TouchableWrapper mTouchView;
	public  View mOriginalContentView;
	
	private final static long VENTETID=1000;
	private final static int MAX_MARKERS=500;
	private final static int MIN_ZOOM_FOR_MARKERS = 9;
	private static final int KARTVERK_TEXT_ID = 53674;
	private static final int LASTER_TEXT_ID = 89434;
	
	private boolean noMarkers = true;
	private MarkorLager markorLager;
	private int antallForesporsler = 0;
	private GoogleMap kart = null;
	private InfoFragment infoFr = null;
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private float lastZoom = 0.0f;
	private Handler handler = new Handler();
	private Handler addHandler = new Handler();
	private int sisteListeStr=0;
	private boolean forsteGang = true;
	private boolean onPolyLineCalled=false;
	private MyUrlTileProvider mTileProvider = null;
	private TileOverlay tileOverlay = null;
	public PolylineOptions linje = null;
	private Polyline curLine = null;
	private float loadLat = 0, loadLon = 0;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        final View mapView = super.onCreateView(inflater, container, bundle);
        final RelativeLayout view = new RelativeLayout(getActivity());
         
        // Putt kartet der det skal være.
        view.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // lag litt "tekst".
        final LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        final TextView text = new TextView(getActivity());
        text.setText(R.string.map_data_c_statens_kartverk);
        text.setTextColor(Color.BLUE);
        text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.statkart.no"));
				startActivity(browserIntent);
			}
		});
        // The fixed IDs let settKartType and updateDownload find these views through the activity.
        text.setId(KARTVERK_TEXT_ID);
        ll.addView(text);
        
        // Dette for å vise nedlastingsteksten
        final TextView text1 = new TextView(getActivity());
        text1.setText("");
        text1.setId(LASTER_TEXT_ID);
        text1.setTextColor(Color.WHITE);
        ll.addView(text1);
        
        
        view.addView(ll);
         
        // Redundant, men skader ikke :)
        mOriginalContentView = view;
        mTouchView = new TouchableWrapper(getActivity());
        // den er interessert i å høre hvis vi begynner å dra eller hvis vi slipper.
        mTouchView.setUpdateMapAfterUserInterection(this);
        // Vi legger alt inn i touchview
        mTouchView.addView(mOriginalContentView);

        return  mTouchView;

    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Dette for å hente på kart'et
		ReadyChecker r = new ReadyChecker();
		r.run();
	}
	
	@Override
	public View getView() {
	    // Returns the touch wrapper, which holds the whole layout, instead of the bare map view.
	    return  mTouchView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment instance survives configuration changes, so markers, linje and forsteGang
		// keep their values.
		setRetainInstance(true);
	}
	 
	
	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Starts the debounce count in lagMarkorer fresh on each resume.
		antallForesporsler = 0;
		
		kart = getMap();
		if (kart != null) {
			kart.setOnCameraChangeListener(this);
			if (getKompassActivity()!=null && getKompassActivity().willLoadMyPlaces()) kart.setOnMapLongClickListener(this);
			kart.setOnMarkerClickListener(this);
			kart.setOnInfoWindowClickListener(this);
			kart.setMyLocationEnabled(true);
			kart.setOnMyLocationButtonClickListener(this);
			kart.getUiSettings().setMyLocationButtonEnabled(true);
			kart.getUiSettings().setZoomControlsEnabled(true);
			kart.getUiSettings().setCompassEnabled(false);
			kart.getUiSettings().setRotateGesturesEnabled(false);
			kart.getUiSettings().setScrollGesturesEnabled(true);
			kart.getUiSettings().setTiltGesturesEnabled(true);
			
			settKartType();
			
			// Only the first resume moves the camera. This works because setRetainInstance keeps
			// forsteGang false across recreation.
			if (forsteGang) {
				forsteGang=false;
				// A load point of (0, 0) counts as not set. The map then opens at a fixed point at
				// zoom 6.
				if (loadLat==0.0f && loadLon==0.0f) {
					gaTilPosisjon(new LatLng(61.63636016845703,8.31324), 6);
				}
				else {
					gaTilPosisjon(new LatLng(loadLat, loadLon), 16);
				}
			}
			// Called directly because onCameraChange is not relied on to fire after resume.
			visMarkorer();		// Dette vil bare tegne markorene, ikke alltid observer at onCameraChange ikke alltid fyrer opp. 
		}
		else {
			manglerGooglePlayServices();
		}
		merkValgtTopp();	// Dette for å markere valgt topp, hvis kart og kompass klarte å kommunisere.
	}
	
	/**
	 * This method sets the map type to show, from the preferences. For the offline/tile map type
	 * a tile overlay is added and the attribution and download texts are shown.
	 */
	public void settKartType() {
		TextView kartverk = (TextView)getActivity().findViewById(KARTVERK_TEXT_ID);
		TextView laster = (TextView)getActivity().findViewById(LASTER_TEXT_ID);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int standard=1;
		if (getKompassActivity()!=null) standard = getKompassActivity().getStandardKarttype();
		// The preference is stored as a string and parsed here. A non-numeric value throws
		// NumberFormatException. Values 0 to 3 pick built-in types, and 10 picks the tile overlay.
		int karttype=Integer.parseInt(prefs.getString("pref_karttype", standard+""));
		if (karttype == 0) kart.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		if (karttype == 1) kart.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		if (karttype == 2) kart.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		if (karttype == 3) kart.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		if (tileOverlay != null) tileOverlay.remove();
		
		if (karttype == 10) {
			// For type 10, MAP_TYPE_NONE hides the base map so only the tiles show. The zIndex of
			// -1000 keeps the tiles below other overlays.
			kart.setMapType(GoogleMap.MAP_TYPE_NONE);
			if (mTileProvider == null) {
				mTileProvider = new MyUrlTileProvider(getActivity(), this, 256, 256, "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=toporaster3&zoom={z}&x={x}&y={y}");
			}
			// Each call adds the overlay again. The earlier one came off above, so tiles never
			// pile up or cover a built-in type.
			tileOverlay = kart.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider).zIndex(-1000));
			if (kartverk!=null) kartverk.setVisibility(View.VISIBLE);
			if (laster!=null) laster.setVisibility(View.VISIBLE);
			
		}
		else {
			if (kartverk!=null) kartverk.setVisibility(View.GONE);
			if (laster!=null) laster.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void TilesChanged() {
	}

	/**
	 * This method show or update how many tiles there are to load. With Integer.MIN_VALUE as argument it will
	 * think the map is offline.
	 * @param tilesAntall Integer How many tiles there are to load, use Integer.MIN_VALUE for offline
	 * 
	 */
	@Override
	public void updateDownload(int tilesAntall) {
		if (getActivity()!=null) {
			TextView laster = (TextView)getActivity().findViewById(LASTER_TEXT_ID);
			if (laster != null) {
				// Integer.MIN_VALUE means offline, and zero or less clears the text. Counts above
				// 20 are shown without the number.
				if (tilesAntall==Integer.MIN_VALUE) laster.setText("Offline");
				else if (tilesAntall <= 0) laster.setText("");
				else {
					if (tilesAntall > 20) 	laster.setText(getString(R.string.downloading)+getString(R.string.map_tiles));
					else laster.setText(getString(R.string.downloading)+""+tilesAntall+" "+getString(R.string.map_tiles));
				}
			}
		}
	}

	/**
	 * This method shows the infoWindow for the selected peak, if it has a marker on the map.
	 */
	public void merkValgtTopp() {
		if (getKompassActivity() != null) {
			try {
				// Any exception, for example when no peak is selected, is swallowed and no info
				// window is shown.
				Marker markor = hentMarkor(getKompassActivity().getWorker().getValgtTopp().location);
				if (markor != null) {
					markor.showInfoWindow();
				}
			}
			catch (Exception e) {}
		}
	}

	/**
	 * This method set the map to a certain location and zoom level. If zoom is 0 or less it will only
	 * go to that location, no zoom change
	 * 
	 * @param posisjon LatLng The position the map should be in. 
	 * @param zoom    int The zoom level wanted.
	 *  
	 * @return true if the map is live and set to location
	 *         false if map isn't up and running.
	 */
	public boolean gaTilPosisjon(LatLng posisjon, int zoom) {
		boolean ret = false;
		if (kart == null) ret = false;
		else {
			// With a zoom, the position jumps at once and only the zoom is animated. With zoom 0
			// or less, the move is animated and the zoom is kept.
			if (zoom > 0) {
				CameraUpdate oppdateringSteds = CameraUpdateFactory.newLatLng(posisjon);
				CameraUpdate oppdateringZoom = CameraUpdateFactory.zoomTo(zoom);
				kart.moveCamera(oppdateringSteds);
				kart.animateCamera(oppdateringZoom);
				
				ret=true;
			}
			else {
				CameraUpdate oppdatering = CameraUpdateFactory.newLatLng(posisjon);
				kart.animateCamera(oppdatering);
			}
			// Returns true whenever kart is set, whatever the zoom.
			ret=true;
		}
		return ret;
	}
	
	/**
	 * Method to go to a markor, show infoWindow if the destination is already visible, if not it goes
	 * there, after a two seconds it looks for new markers, and than shows the infoWindow.
	 * 
	 * 
	 * @param location Location where the marker to go to is located.
	 */
	public void gaTilMarkor(Location location) {
		if (location != null) {
			try {
				LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());			
				boolean markorSynlig = kart.getProjection().getVisibleRegion().latLngBounds.contains(pos);
				if (markorSynlig) {
					Marker markor = hentMarkor(location);
					if (markor != null) markor.showInfoWindow();
				}
				else {
					gaTilPosisjon(pos, 0);
					// After the camera moves, markers are reloaded at 2000 ms. With the VENTETID
					// debounce of 1000 ms, the task starts at about 3000 ms.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							onUpdateMapAfterUserInterection();
							
						}
					}, 2000);
					// At 3500 ms the staggered adds have had about 500 ms, roughly 25 markers at
					// 20 ms each. init hands the location into the anonymous Runnable.
					handler.postDelayed(new Runnable() {
						private Location locationMLogisk = null;
						@Override
						public void run() {
							Marker markor = hentMarkor(locationMLogisk);
							if (markor != null) markor.showInfoWindow();
						}
						public Runnable init(Location loc) {
							this.locationMLogisk = loc;
							return this;
						}
					}.init(location), 3500);
				}
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Method to find a marker for a given location, if it is on the map.
	 * 
	 * @param location Location to look for.
	 * 
	 * @return Marker object for location, can be null
	 */
	public Marker hentMarkor(Location location) {
		Marker ret = null;
		for (int i=0; i<markers.size(); i++) {
			// A tolerance of 0.0001 degrees is about 11 m of latitude. Lat and lon must both be
			// within it, and the first match wins. location must not be null.
			if ( ( Math.abs(markers.get(i).getPosition().latitude-location.getLatitude()) ) < 0.0001 ) {
				if (  Math.abs( markers.get(i).getPosition().longitude-location.getLongitude()   ) < 0.0001 ) {
					ret=markers.get(i);
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Method to find a marker for a given location, if it is on the map, in a list.
	 * 
	 * @param positions List<LatLng> The list to look in.
	 * 
	 * @param location   Location to look for
	 * 
	 * @return Marker for location or null if none
	 */
	private Marker hentMarkorAsync(List<LatLng> positions, List<Marker> markorer, Location location) {
		Marker ret = null;
		for (int i=0; i<positions.size(); i++) {
			if ( ( Math.abs(positions.get(i).latitude-location.getLatitude()) )< 0.0001 ) {
				if (  Math.abs( positions.get(i).longitude-location.getLongitude()   ) < 0.0001 ) {
					// Index i of positions is used to index markorer, the copy of markers made
					// with positions on the UI thread; the live list may change meanwhile.
					ret=markorer.get(i);
					break;
				}
			}
		}
		return ret;
	}
	
	
	private List<LatLng> hentMarkorPosisjoner() {
		ArrayList<LatLng> ret = new ArrayList<LatLng>();
		for (int i=0; i<markers.size(); i++) {
			ret.add(markers.get(i).getPosition());
		}
		return ret;
		
	}
	
	/**
	 * Method to display a dialog and show an error message to the user.
	 * 
	 */
	private void manglerGooglePlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (status != ConnectionResult.SUCCESS) {
			Toast.makeText(getActivity(), "Google Play Services missing, can't show map.", Toast.LENGTH_LONG).show();
			GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 1).show();
		}
	}



	/** 	
	 * Every time the user changes where the map is showing, and this is after he let the map go, it's called. 
	 * 
	 * This metohd will schedule a check and load of new markers on the map
	 */
	@Override
	public void onUpdateMapAfterUserInterection() {
		if (getKompassActivity()!=null && getKompassActivity().getWorker() != null) {
			final List<Sted> liste = getKompassActivity().getWorker().getListe();
			if (liste != null) lagMarkorer(liste);
		}
	}
	
	/**
	 * Method to display markers, retrying later if the list is not loaded yet.
	 */
	public void visMarkorer() {
		if (getKompassActivity()!=null && getKompassActivity().getWorker() != null) {
			final List<Sted> liste = getKompassActivity().getWorker().getListe();
			if (liste != null) onUpdateMapAfterUserInterection();
			else {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Retries every 3 s until the worker's list is loaded.
						visMarkorer();
						
					}
				}, 3000);
			}
			merkValgtTopp();
		}
	}
	
	/**
	 * Will return true if there are no markers on the map, and also returns false if zoom for markers are not high enough
	 * 
	 * @return boolean True if there are no markers
	 */
	public boolean noMarkers() {
		// Returns false below MIN_ZOOM_FOR_MARKERS, even though no markers show there.
		boolean ret = false;
		if (kart != null) {
			if (kart.getCameraPosition().zoom >= MIN_ZOOM_FOR_MARKERS) ret = noMarkers;
		}
		return ret;
	}

	public boolean lagMarkorer(final List<Sted> liste) 	{
		boolean ret = false;
		if (liste!= null) {
			if (kart == null) kart = getMap();
			if (kart != null)  {
				noMarkers = false;
				// Counts pending requests. The delayed runnable uses the count so only the last
				// request in a burst runs.
				antallForesporsler++;
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						antallForesporsler--;
						if (antallForesporsler <= 0) {
							// Only the last of a burst of calls gets here: each call adds one to
							// antallForesporsler, and each delayed run subtracts one. Three calls
							// within VENTETID give counts 3, 2, 1, 0, so only the third run builds
							// markers.
							lagMarkorerImp(liste);
							antallForesporsler=0;
						}
						
					}
				}, VENTETID);
				
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pending staggered adds are dropped when the fragment stops.
		addHandler.removeCallbacksAndMessages(null);
	}

	public void clearMarkers() {
		noMarkers=true;
		// A running task works from the markers cleared here, so it is cancelled and the next
		// request starts afresh, as onCameraChange does.
		if (markorLager != null) {
			markorLager.cancel(true);
			markorLager = null;
		}
		// Does nothing but reset noMarkers when no markers are tracked.
		if (markers.size() != 0) {
			// kart.clear() also removes the polyline and the tile overlay. Because of that, the
			// line is redrawn and settKartType adds the overlay again below.
			if (kart != null) kart.clear();
			if (markers != null) markers.clear();
			if (kart != null) {
				onPolyLineCalled=true;
				onDrawPolyLine();	// Dette tegner linjer når vi har fjernet alle Polyline
			}
			if (kart != null) settKartType();
		}
	}
	
	/**
	 * This method creates markers on the map.
	 * 
	 * It tries to reuse Markers who are already on the map, only adding those who are missing, and removing 
	 * those who are not inside the visible map area.
	 * 
	 * @param liste List< Sted > Containing what markers to put on the map, if not already there.
	 */
	private void lagMarkorerImp(final List<Sted> liste) {
		if (kart != null) {
			// Only one MarkorLager runs at a time. A request made while one runs does nothing
			// here, and onPostExecute or onCameraChange resets markorLager to null.
			if (markorLager==null) {
				// Below MIN_ZOOM_FOR_MARKERS every marker is cleared and no task is started, so
				// zooming out always empties the map of markers.
				if (kart.getCameraPosition().zoom < MIN_ZOOM_FOR_MARKERS) {		// Hvis zoom er utenfor satte grenser, tegner vi ikke markorene.
					clearMarkers();
					return;
				}
				
				// When the list size changes, the tracked markers are taken off the map and
				// forgotten, so every visible place is looked up again.
				if (sisteListeStr != liste.size()) {
					sisteListeStr = liste.size();
					for (int i=0; i<markers.size(); i++) markers.get(i).remove();
					markers.clear();
				}
				for (int i=0; i<markers.size(); i++) {
					boolean synligMarkor = kart.getProjection().getVisibleRegion().latLngBounds.contains(markers.get(i).getPosition());
					if (!synligMarkor) {
						markers.get(i).remove();
						markers.remove(i);
						// Steps back after removing so the element that moved into slot i is not
						// skipped.
						i--;
					}
				}
				markorLager = new MarkorLager();
				markorLager.execute(liste);
			}
		}
		
	}
	
	/**
	 * This method schedules adding one marker to the map on the UI thread, after a delay.
	 * @param addMarker Runnable the mehtod to run to add one marker to map.
	 * @param timeOffset  int How much time to be added to see the map gently build marker for marker.
	 */
	private void addMarker(Runnable addMarker, int timeOffset) {
		addHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Posted from the AsyncTask's background thread. Markers must be added on the UI
				// thread, and the add is skipped once the fragment is detached.
				if (getActivity() != null) getActivity().runOnUiThread(addMarker);
				
			}
		}, timeOffset);
	}

	public boolean onMarkerClick ( Marker marker )
	{
		velgTopp(marker);
		marker.showInfoWindow();
		// Returning true consumes the click, so the map's default handling does not run. The info
		// window is therefore shown here.
		return true;
	}

	public void onCameraChange (CameraPosition pos) {
		
		// Shows the toast only when zooming out across MIN_ZOOM_FOR_MARKERS, not on every change
		// below it.
		if (pos.zoom < lastZoom && pos.zoom < MIN_ZOOM_FOR_MARKERS && lastZoom >= MIN_ZOOM_FOR_MARKERS) Toast.makeText(getActivity(), R.string.zoom_in_to_see_the_markers, Toast.LENGTH_SHORT).show();
		// A cancelled AsyncTask gets onCancelled, not onPostExecute, so the reference is cleared
		// here to let a new task start.
		if (pos.zoom < MIN_ZOOM_FOR_MARKERS && markorLager != null) {
			markorLager.cancel(true);
			markorLager = null;
		}
	
		onUpdateMapAfterUserInterection();	// Denne bytter planlagte markorer, enten så blir ikke flere slettet eller ingen blir lagt til.
		lastZoom=pos.zoom;
	}
	
	@Override
	public void onDestroy() {
		if (mTileProvider!=null) mTileProvider.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onMyLocationButtonClick() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				visMarkorer();
				
			}
		}, 2000);
		// Returning false keeps the default centring on the user's location. Markers are reloaded
		// 2 s later, after the camera has moved.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker markor) {
		velgTopp(markor);
		
		KompassActivity kompassActivity = getKompassActivity();
		
		if (kompassActivity !=null ) {
			infoFr = kompassActivity.visInfo(0);
		}
		else {
			infoFr = null;
		}

		if (infoFr != null) {
			infoFr.setTopp(kompassActivity.getValgtTopp(), kompassActivity.getBloggListe());
		}
	}
	
	/**
	 * Method to select a peak, using the Location of the marker.
	 * 
	 * @param markor   A Marker that will identify the selected peak.
	 */
	private void velgTopp(Marker markor) {
		// The provider string is only a label. Only latitude and longitude are used to pick the
		// peak.
		Location location = new Location("Fused");
		location.setLatitude(markor.getPosition().latitude);
		location.setLongitude(markor.getPosition().longitude);
		if (getKompassActivity()!=null) getKompassActivity().velgToppVed(location);
	}
	
	private KompassActivity getKompassActivity() {
		return getActivity() instanceof KompassActivity ?
                (KompassActivity) getActivity() : null;
	}
	
	protected void onMapReady() {
	}
	
	/**
	 * A long click on the map adds a new place at that position.
	 */
	@Override
	public void onMapLongClick(LatLng punkt) {
		if (getKompassActivity()!=null) {
			Location loc = new Location("gps");
			loc.setLatitude(punkt.latitude);
			loc.setLongitude(punkt.longitude);
			getKompassActivity().addPlace(loc, false);
		}
	}
	
	/**
	 * Private class to make a Runnable from markers, to add them to the map.
	 *
	 */
	private class AddMarker implements Runnable {
		private GoogleMap map = null;
		private MarkerOptions options = null;
		private Sted sted = null;
		
		public AddMarker(GoogleMap map, MarkerOptions options, Sted sted) {
			this.map = map;
			this.options = options;
			this.sted = sted;
		}

		@Override
		public void run() {
			// Checked again when the add runs, because the user may have zoomed out after it was
			// scheduled. Type 3 places go past the MAX_MARKERS cap.
			if (kart.getCameraPosition().zoom >= MIN_ZOOM_FOR_MARKERS) {
				if (markers.size() < MAX_MARKERS || sted.stedType == 3) {
					markers.add(map.addMarker(options));
				}
			}
		}
		
	}
	
	private class ReadyChecker implements Runnable {
		private Handler handler = new Handler();
		private int tel=0;

		@Override
		public void run() {

			if (getMap() != null) {
				kart = getMap();
				onMapReady();
				// onPolyLineCalled makes sure the first line is drawn only once here. clearMarkers
				// sets it itself.
				if (!onPolyLineCalled) {
					onPolyLineCalled = true;
					onDrawPolyLine();
				}
			}
			else {
				// Polls once a second and gives up after 100 tries, about 100 s.
				if (tel < 100) {
					handler.postDelayed(this, 1000);
				}
				tel++;
			}
		}	
	}
	
	/**
	 * Method to keep a list of Markers, and show them at map given with a delay for each.
	 * 
	 * 
	 *
	 */
	private class MarkorLager extends AsyncTask<List<Sted>, Integer, List<Sted>> {
		private List<LatLng> posisjoner = null;
		private List<Marker> markorer = null;
		private LatLngBounds bounds = null;
		
		@Override
		protected void onPreExecute() {
			// Henter alle falt liste's poisjoner, slik at den trenger ikke gå så involvert med overhead hele tiden. Dette skaper ikke markorene.
			posisjoner = hentMarkorPosisjoner();
			markorer = new ArrayList<Marker>(markers);
			bounds = kart.getProjection().getVisibleRegion().latLngBounds;
			// Drops the staggered adds still pending from an earlier run, so they are not added
			// twice.
			addHandler.removeCallbacksAndMessages(null);
		}

		@Override
		protected List<Sted> doInBackground(List<Sted>... liste) {
			List<Sted> laget = null;	// Denne settes til null på slutten av koden for å lese om den ble ferdig eller ikke.
			boolean ferdig = true;
			int tellerMarkor=0;
			laget = liste[0];
			
			if (isCancelled()) laget = null;
			else {
				try {
					for (int i=0; i<laget.size(); i++) {
						
						if (isCancelled()) {
							ferdig = false;
							laget = null;
							break;
						}
						
						LatLng pos = new LatLng(laget.get(i).location.getLatitude(), laget.get(i).location.getLongitude());
						
						boolean markorSynlig = bounds.contains(pos);
						
						if (markorSynlig) {
							Marker markor = null;
							tellerMarkor++;
							
							markor = hentMarkorAsync(posisjoner, markorer, laget.get(i).location);
							
							if (markor == null) {
								MarkerOptions markerOptions = new MarkerOptions().position(pos).title(laget.get(i).navn);
								
								// stedType 3 gets a yellow marker, places with blogs get blue shades
								if (laget.get(i).stedType == 3) markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
								if (laget.get(i).antallBlogger > 0) markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
								if (laget.get(i).antallBlogger > 1) markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
								
								Runnable addMarker = new AddMarker(kart, markerOptions, laget.get(i));
								// Adds are staggered 20 ms per visible place. The 50th visible
								// place is added 1000 ms after the task starts.
								addMarker(addMarker, tellerMarkor*20);
								
							}
						}
						
						
					}
				}
				catch (Exception e) {laget = null;}
			}
			// Returns null when cancelled or on any exception. Staggered adds already posted
			// before that still run.
			return ferdig==true ? laget : null;
		}
		
		@Override
		protected void onPostExecute(List<Sted> liste) {
			merkValgtTopp();
			// Clearing the reference keeps onCameraChange from cancelling a finished task, and it
			// lets lagMarkorerImp start the next one.
			markorLager = null;	// Dette gjøres slik at en fullført asynctask kan ikke blir kalt cancel på
		}
	}
	
	protected void onDrawPolyLine() {
		if (linje != null)  tegnLinje();
	}
	
	/**
	 * This method will draw the loaded track on the map, replacing the previous line.
	 */
	public void tegnLinje() {
		if (getMap() != null && linje != null) {
			if (curLine != null) curLine.remove();
			curLine = getMap().addPolyline(linje);
		}
	}

	public void unloadTrack() {
		if (curLine != null) curLine.remove();
		curLine = null;
		linje = null;
		clearMarkers();
		visMarkorer();
	}


	@Override
	public void trackUpdate(PolylineOptions polyOpt) {
		this.linje = polyOpt;
		tegnLinje();
	}
	
	public Polyline getLine() {
		return curLine;
	}
	
	/** 
	 * A Point can be set to where the map initializes to on start.
	 * 
	 * @param lat float Initial Latitude
	 * @param lon float Initial Longitude
	 */
	public void setLoadPoint(float lat, float lon) {
		loadLat = lat;
		loadLon = lon;
		// Also moves the camera now. If the map is not ready yet, the stored point is used by the
		// first onResume.
		gaTilPosisjon(new LatLng(loadLat, loadLon), 16);
		Log.d("Legal", "legal kart "+lat+", "+lon);
	}
}
