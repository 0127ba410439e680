/*
 * Adapts the library compass fragment: it hides the host activity's bottom row each time the
 * fragment resumes, picks a compass background bitmap from the "pref_color" preference, turns
 * camera mode on and adds a menu whose entries open another app, the settings screen or the info
 * page. The bottom row view is looked up in onActivityCreated, which Android runs before onResume,
 * so onResume can hide it.
 */
package com.solmevel.android.toppkompassbergendemo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.solmevel.android.kompass.KompassFragment;

/**
 * Sørger for nødvendige detaljer for å tilpasse kompassfragmentet til den enkelte fjellguide
 * I tillegg til å velge bakgrunnsbilde er følgende tilpasninger gjort her
 * - skjule bunnrad
 * - slå på kameramodus
 * - menyvalg for åpne andre app
 * - menyvalg for innstillinger
 * - menyvalg for å åpne infoside
 */
public class FrKompass extends KompassFragment {
    private View bunnrad;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is looked up in the activity's layout, not the fragment's own, so the host
        // activity must contain R.id.bunnrad for onResume to work.
        bunnrad = getActivity().findViewById(R.id.bunnrad);
    }

    @Override
    public void onResume() {
        super.onResume();
        bunnrad.setVisibility(View.GONE);
    }

    @Override
	public Bitmap getCompassBackground() {
        // The preference is stored as a string with default "1", and a non-numeric value makes
        // parseInt throw. The mapping is 1 to veiviser_liten, 2 to skog2, 4 to skog and 5 to
        // space; any other number, such as 3, falls through to ghp.
        int temp = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_color", "1"));
        if (temp==1) {
            return BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.veiviser_liten);
        }
        else if (temp==2) {
            return BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.skog2);
        }
        else if (temp==4) {
            return BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.skog);
        }
        else if (temp==5) {
            return BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.space);
        }
        else {
            return BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ghp);
        }
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean svar = false;
        switch (item.getItemId()) {
            case R.id.liste:
                // Passes the target package name, a display name and three localized strings to
                // the hosting KompassActivity, which handles the launch.
                getKompassActivity().startApplication("com.solmevel.android.norskefjell","Norsk fjellkompass",getKompassActivity().getString(R.string.fjellkompass_installere),getKompassActivity().getString(R.string.ja),getKompassActivity().getString(R.string.nei));
                svar = true;
                break;
            case R.id.settings:
                startActivity(new Intent(getActivity(), Innstillinger.class));
                svar = true;
                break;
            case R.id.info:
                startActivity(new Intent(getActivity(), InfoForm.class));
                svar = true;
                break;
            default:
                // Item ids not handled here go to the superclass, so menu entries it supplies keep
                // working.
                svar = super.onOptionsItemSelected(item);
        }
        return svar;
    }

    @Override
    public boolean isCameraEnabled() {
        // Always returns true, which switches camera mode on for this guide.
        return true;
    }
}
