/*
 * Holds one blog post's title, lead, user, URL and position, all fixed at construction. Only the
 * linked place changes afterwards: it is null until setSted links the post to a place.
 */
package com.solmevel.android.kompass;

import android.location.Location;

/**
 * Et blogginnlegg (turrapport) med posisjon, og stedet det er koblet til (null til det er matchet).
 */
public class Blogg {

	private String tittel;
	private String ingress;
	private String bruker;
	private String url;
	private Location location;
	/**
	 * Null means no place lies close enough, or matching has not happened yet.
	 */
	private Sted sted = null;

	public Blogg(String tittel, String ingress, String bruker, String url, Location location) {
		this.tittel = tittel;
		this.ingress = ingress;
		this.bruker = bruker;
		this.url = url;
		this.location = location;
	}

	public String getTittel() {
		return tittel;
	}

	public String getIngress() {
		return ingress;
	}

	public String getBruker() {
		return bruker;
	}

	public String getURL() {
		return url;
	}

	public Location getLocation() {
		return location;
	}

	public Sted getSted() {
		return sted;
	}

	public void setSted(Sted sted) {
		this.sted = sted;
	}

}
