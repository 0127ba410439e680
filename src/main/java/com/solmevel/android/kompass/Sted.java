package com.solmevel.android.kompass;

import android.content.Context;
import android.location.Location;

import java.util.Comparator;

/**
 * Et sted: en topp fra datafilene, et stedsnavn, et eget sted (stedType 3) eller eksempelet
 * (stedType 2). Tusenvis lages i bakgrunnen, så konstruktørene gjør bare det init() trenger.
 */
public class Sted implements Comparable<Sted> {

	/** Lengste kortNavn som tegnes på en pil. Lengre navn kuttes og får et punktum. */
	private static final int MAKS_KORTNAVN = 16;

	/** Flaggverdier som prioriteres i SORTER_SMART. -99 er en ubrukt plass, -999 betyr ingen. */
	public static int prioritertFlagg1 = -999, prioritertFlagg2 = -999, prioritertFlagg3 = -999;
	/** Faktor på avstanden til prioriterte steder: 0.05 gjør dem 20 ganger "nærmere". */
	public static double vektPrioritet = 0.05;

	private static Location currentLocation = null;

	public String navn;
	public String skilttekst = null;
	public String link = null;
	public String kortNavn;
	public Location location;
	public int id = 0;
	public int hoyde = 0;
	public int stedType;
	public int antallBlogger = 0;
	public int skalTegnes = 0;
	public float tegneX = 0, tegneY = 0;
	public byte flagg = 0;

	private Context context;
	private String underTekst = "";
	/** Avstanden (m) til posisjonen fra siste setUnderTekst; sorteringene bruker den. */
	private float lagretAvstand = 0;
	private Location tekstLocation = null;

	public Sted(Context context, String navn, Location location, int hoyde, int stedType) {
		this.context = context;
		this.navn = navn;
		this.location = location;
		this.hoyde = hoyde;
		this.stedType = stedType;
		init();
	}

	public Sted(Context context, String navn, Location location, String skilttekst, int stedType) {
		this.context = context;
		this.navn = navn;
		this.location = location;
		this.skilttekst = skilttekst;
		this.stedType = stedType;
		init();
	}

	/**
	 * Lager kortNavn og underteksten på nytt, f.eks. etter at navnet er endret.
	 */
	public void init() {
		if (navn.length() > MAKS_KORTNAVN)
			kortNavn = navn.substring(0, MAKS_KORTNAVN - 1).trim() + ".";
		else
			kortNavn = navn;
		Location l = tekstLocation != null ? tekstLocation : currentLocation;
		if (l != null)
			setUnderTekst(l);
		else
			underTekst = lagUnderTekst(null);
	}

	public static void setCurrentLocation(Location location) {
		currentLocation = location;
	}

	/**
	 * Avstand i meter fra gjeldende posisjon (setCurrentLocation).
	 */
	public float avstand() {
		return location.distanceTo(currentLocation);
	}

	/**
	 * Husker avstanden til posisjonen og lager teksten under navnet: avstanden i km, og høyden når
	 * den er kjent. Stedsnavn (stedType 0) tegnes bare med denne teksten, så den har også navnet.
	 */
	public void setUnderTekst(Location posisjon) {
		tekstLocation = posisjon;
		lagretAvstand = location.distanceTo(posisjon);
		underTekst = lagUnderTekst(Math.round(lagretAvstand / 100d) / 10d + " km");
	}

	private String lagUnderTekst(String avstandTekst) {
		String tekst = avstandTekst == null ? "" : avstandTekst;
		if (hoyde > 0)
			tekst += (tekst.length() > 0 ? ", " : "") + hoyde + context.getString(R.string._m_o_h_);
		if (stedType == 0)
			tekst = tekst.length() > 0 ? navn + " (" + tekst + ")" : navn;
		return tekst;
	}

	public String getUnderTekst() {
		return underTekst;
	}

	/**
	 * Fra koordinatene, så valget finnes igjen når stedene er lest inn på nytt.
	 */
	public int getLocationHash() {
		int hash = 17;
		hash = hash * 31 + (int) Math.round(location.getLatitude() * 100000);
		hash = hash * 31 + (int) Math.round(location.getLongitude() * 100000);
		return hash;
	}

	private boolean harFlagg(int prioritert) {
		return prioritert != -99 && prioritert != -999 && flagg == prioritert;
	}

	private double vektetAvstand() {
		if (harFlagg(prioritertFlagg1) || harFlagg(prioritertFlagg2) || harFlagg(prioritertFlagg3))
			return lagretAvstand * vektPrioritet;
		return lagretAvstand;
	}

	/** Nærmeste først, etter avstanden fra setUnderTekst. */
	@Override
	public int compareTo(Sted sted) {
		return Float.compare(lagretAvstand, sted.lagretAvstand);
	}

	public static final Comparator<Sted> SORTER_AVSTAND = new Comparator<Sted>() {
		@Override
		public int compare(Sted s1, Sted s2) {
			return s1.compareTo(s2);
		}
	};

	/** Nærmeste først, men prioriterte flagg teller avstanden ganget med vektPrioritet. */
	public static final Comparator<Sted> SORTER_SMART = new Comparator<Sted>() {
		@Override
		public int compare(Sted s1, Sted s2) {
			return Double.compare(s1.vektetAvstand(), s2.vektetAvstand());
		}
	};

}
