package com.solmevel.android.kompass;

import android.content.Context;
import android.location.Location;

import java.util.List;

/**
 * Stedsnavnene (gårder, vann, bydeler ...) rundt en posisjon, lest i bakgrunnen fra "minor"-dataene
 * med DataLeser.
 * Listen er den levende listen: MineSteder legger til og fjerner steder i getListe().
 */
public class StedsnavnListe implements DataLeser.OnLoadCompleteListener {

	public interface OnLoadCompleteListener {
		public void onLoadComplete(StedsnavnListe liste);
	}

	private List<Sted> liste = null;
	private Location dataLocation = null;
	private boolean lest = false;
	private OnLoadCompleteListener listener = null;
	private DataLeser leser = null;

	/**
	 * Leser inn navnene rundt posisjonen. En innlesing som alt går avbrytes, så den nyeste
	 * posisjonen vinner.
	 */
	public void lesInn(Context context, Location location, DataOptions options, OnLoadCompleteListener l) {
		setOnLoadCompleteListener(l);
		if (leser != null)
			leser.cancel(false);
		lest = true;
		dataLocation = new Location(location);
		leser = new DataLeser(context, dataLocation, options, this);
		leser.execute();
	}

	/** Sann fra innlesingen har startet. */
	public boolean erLest() {
		return lest;
	}

	public Location getDataLocation() {
		return dataLocation;
	}

	public boolean isReady() {
		return liste != null;
	}

	public int size() {
		return liste == null ? 0 : liste.size();
	}

	public Sted get(int index) {
		return liste.get(index);
	}

	public List<Sted> getListe() {
		return liste;
	}

	public void setListe(List<Sted> liste) {
		this.liste = liste;
	}

	public OnLoadCompleteListener getOnLoadCompleteListener() {
		return listener;
	}

	public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
		this.listener = listener;
	}

	/**
	 * Navnet til stedet nærmest posisjonen, eller null når listen er tom.
	 */
	public String getNavn(Location location) {
		return getNavn(location, null);
	}

	/**
	 * Som getNavn(Location), men gir navnet til sted når det er nærmere enn alle stedsnavnene.
	 */
	public String getNavn(Location location, Sted sted) {
		Sted narmest = sted;
		List<Sted> l = liste;
		for (int i = 0; l != null && i < l.size(); i++) {
			if (narmest == null || location.distanceTo(l.get(i).location) < location.distanceTo(narmest.location))
				narmest = l.get(i);
		}
		return narmest == null ? null : narmest.navn;
	}

	public void onResume(Context context) {
		if (leser != null)
			leser.onResume(context);
	}

	public void onPause() {
		if (leser != null)
			leser.onPause();
	}

	/**
	 * Avbryter innlesingen. Da er ingenting lest, og neste lesInn starter på nytt.
	 */
	public void onStop() {
		if (leser != null) {
			leser.cancel(false);
			leser.onPause();
			leser = null;
			lest = false;
		}
	}

	/** Fra DataLeser: navnene er lest. */
	@Override
	public void onLoadComplete(DataLeser dataLeser, List<Sted> nyListe) {
		leser = null;
		if (nyListe != null)
			setListe(nyListe);
		if (listener != null)
			listener.onLoadComplete(this);
	}

}
