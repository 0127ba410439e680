/*
 * Retained fragment that coordinates loading places, place names and blogs for the compass screen
 * and the map. lesInn resets the state and prepares a DataLeser, and setLocation starts it. When
 * the DataLeser finishes, the list is stored and the OppdaterSteder task filters and sorts it, and
 * onFerdigOppdaterSteder then marks places as updated. Blog matching and place-name loading are
 * gated on that. The flags stederOppdatert, matchInProgress, matchingFerdig, forsteGang and sletta
 * are shared by all these callbacks and make matching run once per load. Preferences read in
 * onResume set marker count, far-place deletion and text mode.
 */
package com.solmevel.android.kompass;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

public class Worker extends Fragment implements BloggListe.OnLoadCompleteListener, DataLeser.OnLoadCompleteListener,
        BloggListe.OnMatchCompleteListener, Kompass.KommandoListener, StedsnavnListe.OnLoadCompleteListener {
    
    /**
     * Replaced in onResume from pref_num_names, and any value above zero makes skalLasteSteder
     * true.
     */
    private int NUM_NAME_MARKERS = 10;
    private Handler oppdaterHandler = new Handler();
    /**
     * Kilometres: every comparison multiplies it by 1000 to match the metres returned by
     * Location.distanceTo.
     */
    private int min_avstand = 0;
    /**
     * Also kilometres, used as the near-deletion limit in OppdaterSteder; onResume resets it to 0.
     */
    private int MIN_AVSTAND = 0;
    /**
     * Holds the MIN_AVSTAND in force at the first deletion pass, so maLeseNyeData can tell whether
     * the limit changed since.
     */
    private int MIN_AVSTAND2 = 0;
    /**
     * Text mode, where 2 or more forces place names to load; onResume lowers it to 1 when the
     * camera mode is 90.
     */
    private int VISE_TEKST = 2;
    /**
     * Location where the first deletion pass ran; maLeseNyeData measures movement from here.
     */
    private Location sletteLocation = null;
    private boolean slettFjerne = true;
    private int max_avstand = 999999;
    /**
     * Once true, the removal loop in OppdaterSteder skips every place, so far and near filtering
     * happens on one pass only until setSletta or lesInn clears it.
     */
    private boolean sletta = false;
    
    private List <Sted> liste = null;
    private DataLeser dataLeser = null;
    private BloggListe bloggListe = null;
    private boolean matchingFerdig = false;
    private boolean bloggerLest = false;
    private Location location = null;
    private boolean matchInProgress = false;
    private boolean stederOppdatert = false;
    private boolean forsteGang = true;
    private boolean finished = false;
    private OppdaterSteder oppdaterer = null;
	private Kompass kompass = null;
	private StedsnavnListe stednavnListe = null;
	
	private boolean dataLest = false;
	
	private MineSteder mineSteder = null;
	
	private PhotoList photoList = null;
	
	DataOptions majorData = null;
	DataOptions minorData = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment and its running tasks alive across activity recreation, which is why
        // onResume hands the new activity to the tasks.
        setRetainInstance(true);
    }
    
    /**
     * If the current DataLeser already uses the same major options, only its listener is swapped
     * and all state is kept, so a running load is not restarted. Otherwise the old reader is
     * cancelled and every flag reset. Nothing is executed here; setLocation starts the new reader.
     */
    public void lesInn(DataOptions nyemajorData, DataLeser.OnLoadCompleteListener lytter,
            DataOptions nyeminorData) {
    	majorData = nyemajorData;
    	minorData = nyeminorData;
    	forsteGang = true;
    	if (oppdaterer != null)
    		oppdaterer.cancel(true);
    	if (kompass != null)
    		kompass.avbrytOppdatering (true);
    	// My places are read at most once per fragment, because mineSteder stays set after the
    	// first load.
    	if (getKompassActivity() != null && getKompassActivity().willLoadMyPlaces() && mineSteder == null) {
    		mineSteder = new MineSteder();
    		mineSteder.lesInn(getActivity(), null);
    	}
    	if (dataLeser != null) {
    		if (dataLeser.sameDataOptions (majorData)) {
    			dataLeser.setOnLoadCompleteListener(lytter);
    			return;
    		}
    		else
    			dataLeser.cancel(true);
    	}
    	bloggerLest = false;
        matchingFerdig = false;
        forsteGang = true;
        dataLest = false;
        sletteLocation = null;
        sletta = false;
        liste = null;
        dataLeser = null;
        bloggListe = null;
        matchInProgress = false;
        stederOppdatert = false;
        finished = false;
        oppdaterer = null;
        stednavnListe = null;
    	dataLeser = new DataLeser (getActivity(), null, majorData, lytter);
    	stederOppdatert = false;
    	if (kompass != null)
    		kompass.setStederOppdatert(stederOppdatert);
    }
    
    public void setKompass (Kompass nyKompass) {
        kompass = nyKompass;
        if (kompass != null)
        	kompass.setStederOppdatert (stederOppdatert);
    }
    
    /**
     * Dropping dataLeser stops later lifecycle calls from reaching the finished reader. Resetting
     * stederOppdatert makes sjekkMatching wait until OppdaterSteder has filtered the new list.
     */
    private void setListe (List <Sted> nyliste, int sourceMalVerdi) {
    	liste = nyliste;
    	dataLeser = null;
    	
    	stederOppdatert = false;
    	if (kompass != null)
    		kompass.setStederOppdatert(stederOppdatert);
    	
    	sjekkMatching();
    }
    
    public void setMaxAvstand (int ma) {
    	max_avstand = ma;
    }

    @Override
    public void onLoadComplete(BloggListe data, List <Blogg> nyliste) {
        bloggListe = data;
        
        sjekkMatching();
        if (getKompassActivity() != null && getKompassActivity().willLoadMyPlaces())
    		getKompassActivity().synkroniserMineSteder();
    }
    
    public StedsnavnListe getStedsnavnListe() {
    	return stednavnListe;
    }
    
    public void setBloggListe (BloggListe nyListe) {
    	bloggListe = nyListe;
    }
    
    public List <Sted> getListe() {
    	return liste;
    }
    
    public BloggListe getBloggListe() {
    	return bloggListe;
    }
    
    public void setValgtTopp (Sted valgt) {
    	valgtTopp = valgt;
    }
    
    public Sted getValgtTopp() {
    	return valgtTopp;
    }
    
    public void setBloggerLest (boolean hvor) {
    	bloggerLest = hvor;
    }
    
    public boolean isBloggerLest() {
    	return bloggerLest;
    }
    
    public MineSteder getMineSteder() {
    	return mineSteder;
    }
    
    /**
     * The first call after lesInn executes the reader, and later calls only update the location.
     * lesInn must run first, because dataLeser is used while dataLest is false.
     */
    public void setLocation (Location loc) {
    	this.location = loc;
    	
    	if (!dataLest) {
    		dataLeser.setLocation(loc);
    		dataLeser.execute();
    		dataLest = true;
    	}
    	
    	lesStedsNavn();
    }
    
    public Location getLocation() {
    	return location;
    }
    
    /**
     * Names load only after places are updated. The list is reread when it is unread, has no
     * location, or the user moved more than 15000 m. For example, moving 12 km keeps the current
     * list.
     */
    private void lesStedsNavn() {
    	if (location != null && skalLasteSteder() && stederOppdatert) {
    		if (stednavnListe == null)
    			stednavnListe = new StedsnavnListe();
    		// Sjekk å unngå å lese samme data.
    		if (!stednavnListe.erLest() || stednavnListe.getDataLocation() == null
    					|| stednavnListe.getDataLocation().distanceTo(location) > 15000) {
    			stednavnListe.lesInn(getActivity(), location, minorData,  this);
    			
    		}
    	}
    }
    
    private boolean skalLasteSteder() {
    	return NUM_NAME_MARKERS > 0 || VISE_TEKST >= 2;
    }
    
    public KompassActivity getKompassActivity() {
    	return (getActivity() instanceof KompassActivity) ? (KompassActivity) getActivity() : null;
    }
    
    /**
     * The retained tasks get the new activity so they can reach its context again.
     */
    public void onResume() {
    	super.onResume();
    	
    	if (photoList != null)
    		photoList.getAdapter(getActivity());
    	
    	if (dataLeser != null)
    		dataLeser.onResume(getActivity());
    	if (stednavnListe != null)
    		stednavnListe.onResume(getActivity());
    	
	    // Preferences are stored as strings, so a non-numeric value makes Integer.parseInt throw.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    
	    NUM_NAME_MARKERS = Integer.parseInt (prefs.getString("pref_num_names", "10"));

	    slettFjerne = Boolean.parseBoolean(prefs.getString("pref_delete_far", "true"));
	    
	    MIN_AVSTAND = 0;
	   
	    MIN_AVSTAND2 = Integer.parseInt (prefs.getString ("MIN_AVSTAND2", "0"));
	    
	    VISE_TEKST = Integer.parseInt(prefs.getString("pref_tekst", "2"));
	    int cammode = Integer.parseInt(prefs.getString("pref_cammode", "0"));
	    // For example, pref_cammode 90 with pref_tekst 3 gives VISE_TEKST 1, so skalLasteSteder
	    // then depends only on NUM_NAME_MARKERS.
	    if (cammode == 90 && VISE_TEKST >= 2)
	    	VISE_TEKST = 1;
	    
	    if (kompass != null && location != null)
	    	kompass.setLocation (location);
    }

    @Override
    public void onLoadComplete(DataLeser oppdatering, List<Sted> nyliste) {
        setListe (nyliste, 0);
		if (getKompassActivity() != null && getKompassActivity().willLoadMyPlaces()) {
    		getKompassActivity().synkroniserMineSteder();
    	}
		if (getKompassActivity() != null) {
			KompassFragment kompassFr = getKompassActivity().getKompassFragment();
			if (kompassFr != null && kompassFr.getKompass() != null) {
				kompassFr.getKompass().setListe (nyliste);
			}
			// Ingen steder skal lastes, og vi kan blogger likevel.
			if (!skalLasteSteder() && location != null && !isBloggerLest() && getListe() != null) {
				getKompassActivity().lastInnBlogger(getLocation());
				setBloggerLest(true);
			}
			sjekkMatching();
		}
    }
    
    private void sjekkMatching() {
        // matchInProgress blocks a second concurrent match and matchingFerdig limits matching to
        // once per lesInn. Both blogs and places must exist and places must be updated.
        if (!matchInProgress && stederOppdatert && !matchingFerdig && bloggListe != null && liste != null && getActivity() != null) {
            matchInProgress = true;
            bloggListe.matchBlogger(liste, this, getActivity());
        }
    }

    @Override
    public void onMatchComplete(BloggListe data, List<Blogg> nyliste) {
        // Markers are rebuilt from the matched list so the map shows blog matches.
        matchInProgress = false;
        matchingFerdig = true;
        // Sett kartfragment om det fremdeles er der.
		if (getKompassActivity() != null) {
			Kart kartFr = getKompassActivity().getKartFragment();
			KompassFragment kompassFr = getKompassActivity().getKompassFragment();
			if (kompassFr != null && kompassFr.getKompass() != null)
				kompassFr.getKompass().setBloggerMatcha (true);
		if (kartFr != null) {
				kartFr.clearMarkers();
			    kartFr.lagMarkorer (getListe());
		    }
		}
    }
    
    public boolean getBloggerMatcha() {
    	return matchingFerdig;
    }
    
    /**
     * Turns false for good after stopTasks, which stops oppdaterSteder from starting new tasks.
     */
    public boolean onStartOppdaterSteder() {
    	return !finished;
    }
    
    public void onStop() {
    	super.onStop();
    	if (photoList != null)
    		photoList.onStop();
    }

    public void onFerdigOppdaterSteder (List <Sted> nyeSteder) {
    	
    	stederOppdatert = true;
    	if (kompass != null)
			kompass.setStederOppdatert (stederOppdatert);
    	// forsteGang is true only for the first completion after lesInn. That run triggers
    	// matching and name loading and clears old markers. Later runs add markers only if the map
    	// has none.
    	if (forsteGang) {
    		sjekkMatching();
    		lesStedsNavn();
    	}
        if (getKompassActivity() != null) {
        	Kart kartFr = getKompassActivity().getKartFragment();
        	if (kartFr != null) {
        		if (forsteGang)
        			kartFr.clearMarkers();
        		if (kartFr.noMarkers())
        			kartFr.lagMarkorer (nyeSteder);
        	}
        }
        forsteGang = false;
    }
    
    public void stopTasks() {
    	if (dataLeser != null)
    		dataLeser.cancel(true);
        if (bloggListe != null)
    	    bloggListe.finish();
        if (stednavnListe != null)
        	stednavnListe.onStop();
        // Marks the fragment finished so onStartOppdaterSteder refuses further updates.
        finished = true;
    }
    
    public void onDestroy() {
        super.onDestroy();
        stopTasks();
    }
    
    @Override
    public void oppdaterSteder() {
        // The task is posted to the UI thread because AsyncTask.execute must run there. The null
        // check is repeated inside, since several posts can queue before the first one runs.
        if (location == null || liste == null) {
            Toast.makeText(getActivity(), "Data or location missing.", Toast.LENGTH_LONG).show();
        }
        else if (onStartOppdaterSteder() && oppdaterer == null) {
        	getActivity().runOnUiThread (new Runnable() {
				
				@Override
				public void run() {
				    if (oppdaterer == null) {
						oppdaterer = new OppdaterSteder();
					    oppdaterer.execute();
				    }
				}
			});
        
        }
    }
    
    
    public void setMinAvstand (int nymin) {
    	if (nymin != min_avstand) {
    		if (kompass != null)
    			kompass.slettTegneLister();
    		// Changing the distance cancels any running task and debounces a new update by 500 ms,
    		// so rapid changes start one task.
    		oppdaterHandler.removeCallbacks(null);
    		min_avstand = nymin;
    		if (oppdaterer != null) {
    			oppdaterer.cancel(true);
        		oppdaterer = null;
    		}
    		oppdaterHandler.postDelayed (new Runnable () {

    			@Override
    			public void run() {
    				oppdaterSteder();
    			}
    			
    		}, 500);
    	}
    }
    
    private class OppdaterSteder extends AsyncTask<Object, Object, Object> {

        /**
         * Index of the first place at least min_avstand km away; it stays 0 if none qualifies.
         */
        int forste_topp = 0;
        int forste_sted = 0;

        @Override
        protected Object doInBackground(Object... arg0) {
            Sted.setCurrentLocation (location);
            
            try {
            if (this.isCancelled())
            	return null;

            // Fjern topper som er for langt unna eller for nær.
            for (int i = 0; i < liste.size(); i++) {
                try {
                    // A place is removed only on the unfiltered pass, when it is farther than
                    // max(max_avstand, nearest place + 3500 m) with slettFjerne on, or nearer than
                    // MIN_AVSTAND km. For example, with max_avstand 20000 and the first place at
                    // 1000 m, the limit is 20000, so a place at 25000 m is dropped.
                    if (sletta
                            || (!((liste.get(i).avstand() > Math.max (max_avstand, liste.get(0).avstand() + 3500)) && slettFjerne) && !(liste
                                    .get(i).avstand() < MIN_AVSTAND * 1000))) {
                        continue;
                    }
                    // i is decremented so the element shifted into this index is checked too; the
                    // limit reads liste.get(0) each time, so it moves if the first place is
                    // removed.
                    liste.remove(i--);
                } catch (Exception e) {
                }
            }
            if (this.isCancelled())
            	return null;
            for (int i = 0; i < liste.size(); i++) {
                if (liste.get(i) != null)
                    liste.get(i).setUnderTekst(location);
            }
            if (this.isCancelled())
            	return null;
            Collections.sort(liste, Sted.SORTER_SMART);
            if (this.isCancelled())
            	return null;

            // For example, with min_avstand 5 this picks the first place in sorted order at 5000 m
            // or more.
            for (int i = 0; i < liste.size(); i++) {
                if (location.distanceTo(liste.get(i).location) >= min_avstand * 1000) {
                    forste_topp = i;
                    break;
                }
            }
            if (stednavnListe != null) {
            	for (int i = 0; i < stednavnListe.size(); i++) {
            		if (stednavnListe.get(i) != null)
            			stednavnListe.get(i).setUnderTekst(location);
            	}
            	if (this.isCancelled())
            		return null;
	            // Place names use their natural ordering, unlike places, which use SORTER_SMART.
	            Collections.sort(stednavnListe.getListe());
	            if (this.isCancelled())
	            	return null;
	            for (int i = 0; i < stednavnListe.size(); i++) {
	                if (location.distanceTo(stednavnListe.get(i).location) >= min_avstand * 1000) {
	                    forste_sted = i;
	                    break;
	                }
	            }
            }
            // Recording the location and limit here gives maLeseNyeData its reference for deciding
            // on a reload.
            if (!sletta) {
                sletta = true;
                sletteLocation = location;
                MIN_AVSTAND2 = MIN_AVSTAND;
            }

            } catch (Exception e) {}
            
            // Drawing lists are built in the background for the current compass angle, passing
            // this task so the build can see its cancellation.
            if (kompass != null)
    			Kompass.doLageTegnelister(kompass, kompass.getVinkel(), this, true);
            return null;
        }

        protected void onPostExecute(Object result) {

            // onPostExecute runs on the UI thread. Clearing oppdaterer last lets oppdaterSteder
            // start the next task.
            onFerdigOppdaterSteder (liste);
            stederOppdatert = true;

            if (kompass != null)
                kompass.setForsteTopp(forste_topp, forste_sted, min_avstand * 1000);
            if (kompass != null)
    			kompass.setStederOppdatert (stederOppdatert);
            oppdaterer = null;

        }
    }
    
    /**
     * Returns true when the near limit changed since the deletion pass or the user moved more than
     * 10000 m from sletteLocation. It returns false before any deletion pass has run.
     */
    public boolean maLeseNyeData() {
        if (MIN_AVSTAND == MIN_AVSTAND2) {
            if (sletteLocation == null)
                return false;
            return sletteLocation.distanceTo(location) > 10000;
        }
        return true;
    }
    
	@Override
	public void setSletta(boolean h) {
		sletta = h;
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	if (dataLeser != null)
    		dataLeser.onPause();
        if (stednavnListe != null)
        	stednavnListe.onPause();
    }

	@Override
	public void onLoadComplete(StedsnavnListe nyliste) {
		// Sett med en gang.
		if (getKompassActivity() != null && getKompassActivity().getKompassFragment() != null &&
				getKompassActivity().getKompassFragment().getKompass() != null)
			getKompassActivity().getKompassFragment().getKompass().setStedsnavnListe (nyliste);
		// Last inn blogger.
		if (getKompassActivity() != null && location != null && !isBloggerLest() && getListe() != null) {
			getKompassActivity().lastInnBlogger(getLocation());
			setBloggerLest(true);
		}
	}
	
	public String getNarmesteSted (Location hvor) {
		// Linear scan capped at 9999 m; if no place is closer, minIndex stays 0 and the first
		// place's name is returned. liste must be non-empty.
		double minAvstand = 9999;
		int minIndex = 0;
		for (int i = 0; i < liste.size(); i++) {
			if (liste.get(i).location.distanceTo (hvor) < minAvstand) {
				minAvstand = liste.get(i).location.distanceTo (hvor);
				minIndex = i;
			}
		}
		return liste.get(minIndex).navn;
	}

    private List <Location> linePoints = null;

    private Sted valgtTopp = null;
	public List<Location> getLinePoints() {
		return linePoints;
	}
	public void setLinePoints(List<Location> linePoints) {
		this.linePoints = linePoints;
	}
	
	public PhotoList getPhotoList() {
		// Created on first request so photo handling exists only when asked for.
		if (photoList == null)
			photoList = new PhotoList();
		return photoList;
	}

}
