package com.solmevel.android.toppkompassbergendemo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.solmevel.android.kompass.DataOptions;
import com.solmevel.android.kompass.InfoFragment;
import com.solmevel.android.kompass.KompassActivity;
import com.solmevel.android.kompass.SporLeser;

/**
 * Definierer nødvendige detaljer for å tilpasse hovedskjermbildet til de enkelte fjellguidene
 * - hvilke data-filer som skal leses inn
 * - hvilke(n) sporfil som skal leses inn
 * - standardverdier for innstillinger
 */
public class Main extends KompassActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // false only fills in keys that have never been set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // These five values are overwritten on every onCreate, so user changes to them do not
        // survive the activity being recreated.
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
        pref.putString("pref_kam_ant_piler", "7");
        pref.putString("pref_num","30");
        pref.putString("pref_hide","5");
        pref.putString("pref_num_names", "10");
        pref.putString("pref_tekst", "1");
        // commit writes synchronously, so the values are in place before the rest of startup reads
        // them.
        pref.commit();
        	
		// Tracks are read only on a fresh start. When the activity is restored from saved state,
		// they are not read again.
		if (savedInstanceState==null) {
			SporLeser.lesInnASync(this, "spor.csv", this); //ASYNC - leser inn spor i bakgrunnen
		}		
    }

	@Override
	protected int getStandardKarttype() {
		return 10;
	}

    @Override
    public Class<?> getMapFragmentClass() {
        return FrKart.class;
    }

    @Override
    public Class<?> getKompassFragmentClass() {
        return FrKompass.class;
    }

    @Override
	protected DataOptions getMajorDataOptions(int installasjon) {
        // The installasjon argument is ignored, so every installation gets the same options.
        return new DataOptions("data1.dat", 0, null, null, 1, (short) 11, false);
    }

    @Override
	protected DataOptions getMinorDataOptions(int installasjon) {
        return new DataOptions("data2.dat", 20000, null, null, 0, (short) 12, false);
    }

    @Override
    public boolean isSuggestionsEnabled() { //attributt for om punkt kan foreslås
        return false;
    }

    @Override
    public boolean skalLeseBlogger() { //attributt for om blogger skal leses inn
        return true;
    }

    @Override
    protected Class<?> getAppStartActivity() {

        /* klassen som skal startes ved oppstart av appen */

        return Oppstart.class;
    }


    @Override
    public int getInfoMode() {
        return InfoFragment.MODE_BLOGG;
    }


    @Override
    public boolean willLoadMyPlaces() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        /* Skjuler spor-menyvalg dersom ingen spor er lastet */

        if (loadPath==null) {
            menu.findItem(R.id.unloadtrack).setVisible(false);
            menu.findItem(R.id.tracksummary).setVisible(false);
        }

        // Always returns true, so the menu is shown whatever the superclass returned.
        return true;
    }
}
