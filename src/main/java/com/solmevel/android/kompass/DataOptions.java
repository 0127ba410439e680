package com.solmevel.android.kompass;

import java.util.Arrays;

public class DataOptions {
	/** filnavn, evt. med stinavn */
	public String filnavn;
	/** Radiusen som skal plukkes ut. */
	public int radius;
	public int [] leseFlagg;
	public String stedKoder;
	public int stedType;
	public short passkode;
	public boolean cache;
	/** Versjonsnummeret til dataene. */
	public int versjon;
	
	/** Klassekonstant som angir at vi vil lese CSV-data, ikke binærformat */
	public final static int FORMAT_CSV = 1;
	/** Formatet dataene leses i: FORMAT_BINARY eller FORMAT_CSV. */
	public int format;
	public static final int FORMAT_BINARY = 0;
	
	/** CSV-format */
	public DataOptions(String filnavn, int radius) {
		this.filnavn = filnavn;
		this.radius = radius;
		leseFlagg = null;
		stedKoder = null;
		stedType = 0;
		passkode = 0; //ingen passkode
		versjon = 0;
		// cache is not set here and stays false.
		format = FORMAT_CSV;
	}
	/** Konstruktor uten versjonsnummer */
	public DataOptions(String filnavn, 
				int radius, 
				int[] leseFlagg, 
				String stedKoder,
				int stedType,
				short passkode,
				boolean cache) {
		this.filnavn = filnavn;
		this.radius = radius;
		this.leseFlagg = leseFlagg;
		this.stedKoder = stedKoder;
		this.stedType = stedType;
		this.passkode = passkode;
		this.cache = cache;
		// format is not set here, so it keeps the int default 0, which is FORMAT_BINARY. Only the
		// two-argument constructor selects CSV.
		versjon = 0; //ingen versjon
	}

	/** Konstruktor med versjonsnummer */
	public DataOptions(String filnavn, 
				int radius, 
				int[] leseFlagg, 
				String stedKoder,
				int stedType,
				short passkode,
				boolean cache,
				int versjon) {
		this.filnavn = filnavn;
		this.radius = radius;
		this.leseFlagg = leseFlagg;
		this.stedKoder = stedKoder;
		this.stedType = stedType;
		this.passkode = passkode;
		this.cache = cache;
		this.versjon = versjon;
	}

	/**
	 * This overloads rather than overrides Object.equals, so hashing collections never call it.
	 * Only filnavn, radius, leseFlagg and stedKoder are compared. A null stedKoder in dp matches
	 * any value, so swapping the two objects can change the result.
	 */
	public boolean equals(DataOptions dp) {
		return (dp!=null && dp.filnavn!=null &&	dp.filnavn.equals(this.filnavn) &&
				dp.radius==radius  &&
				Arrays.equals(dp.leseFlagg,leseFlagg) && 
								(dp.stedKoder==null || dp.stedKoder.equals(stedKoder)));
	}
	@Override
	public String toString() {
		return filnavn+" v. "+versjon+" cache="+cache;
	}

};
