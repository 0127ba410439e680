/*
 * Reads place records from a binary asset file, either directly or through a smaller cache file on
 * external storage, and returns the places that pass flag, distance and code filters around a
 * given position. lesInnFil opens either the path returned by cacheFile or the asset itself. It
 * then decodes each record field by field, and erVariabelMed decides from the header's format
 * number which optional fields are present. Records that are not wanted are passed over with
 * skipString. cacheFile rewrites the asset keeping only records within CACHE_RADIUS, and stores
 * its center, record count and version in default SharedPreferences, which lesInnFil reads back
 * for the count.
 */
package com.solmevel.android.kompass;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Abstract and holding only static members, so its methods are called on the class itself.
 */
public abstract class Innlesing {
	/**
	 * Field codes passed to erVariabelMed to ask whether an optional record field is present; they
	 * are never read from or written to a file.
	 */
	private static final int VAR_HOYDE = 0;
	private static final int VAR_ID = 1;
	private static final int VAR_LINK = 2;
	private static final int VAR_KLASSE = 3;
	private static final int VAR_KATEGORI = 4;
	private static final int VAR_FLAGG = 5;
	private static final int VAR_UNDERTEKST = 6;
	/**
	 * Format numbers as stored in the first int of a data file; each selects which optional fields
	 * every record of that file carries.
	 */
	public static final int FORMAT_FULL = 0;
	public static final int FORMAT_UTEN_TYPER = 1;
	public static final int FORMAT_STED_MED_KLASSE = 2;
	public static final int FORMAT_STED_MED_TYPER = 3;
	public static final int FORMAT_STED_MED_UNDERTEKST = 4;
	public static final int FORMAT_UTEN_TYPER_UTEN_LINK = 5;
	public static final int FORMAT_UTEN_TYPER_UTEN_ID = 6;
	/**
	 * Equals CACHE_RADIUS minus the 70 km rebuild distance in cacheFile, so any point within 60 km
	 * of the current position lies inside a cache built at most 70 km away.
	 */
	public static final int CACHE_DISTANCE = 60000;
	/**
	 * In metres, the unit Location.distanceTo returns.
	 */
	public static final int CACHE_RADIUS = 130000; // cacher alt innen 130 km
	

	
	/**
	 * Returns null when dataOptions is null or the context gives no asset access, otherwise a list
	 * that may be empty. A radius of 0 means no distance limit. An IOException ends reading
	 * silently, keeping the records read so far.
	 */
	static public ArrayList<Sted> lesInnFil(Context context, Location posisjon,  DataOptions dataOptions, ProgressTask listener) {
		ArrayList<Sted> steder = null;	
		if (dataOptions == null) {
			steder = null;
		}
		else if (context == null || context.getResources() == null  || context.getResources().getAssets() == null) {
			steder = null;
		}
		
		else {
			
			String filnavn = dataOptions.filnavn;
			int radius = dataOptions.radius;
			int[] leseFlagg = dataOptions.leseFlagg;
			String stedKoder = dataOptions.stedKoder;	
			
			
			Location loc;
			Sted nærtSted = null;
			Location nærtLoc = null;
			boolean stedLagtTil = false;

			// A null path makes the reader open the asset directly; cacheFile also returns null
			// when a rebuild fails, giving the same fallback.
			if (dataOptions.cache==false) {
				filnavn = null;
			}
			else {
				filnavn = cacheFile(context, posisjon, filnavn, listener, dataOptions.versjon);
			}
		
			
			// One Location is reused for every record's distance test; stored places get copies
			// from cloneLoc.
			loc = new Location("gps");
			// Stays -1 if reading fails before the header's code, so the check at the end clears
			// the list unless the expected code is also -1.
			short passkode = -1;
			steder = new ArrayList<Sted>();
			int antall = 0;
			DataInputStream is = null;
			try {
				// Dersom cache finnes, les fra denne. Ellers last direkte fra assets.
				if (filnavn == null)
					is = new DataInputStream(context.getResources().getAssets().open(dataOptions.filnavn));
				else
					is = new DataInputStream(new FileInputStream(filnavn));
				
				int format = is.readInt();

				// Cache files store -1 here because the kept count is known only after filtering;
				// the real count sits in preferences under the asset name plus "num". If that key
				// is missing, the count stays -1 and the loop reads nothing.
				antall = is.readInt();
				if (antall == -1) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					antall = prefs.getInt(dataOptions.filnavn + "num", -1);
					
				}
								
				passkode = is.readShort() ;
				float lat;
				float lon;
				// These live outside the loop, so a field absent from the format keeps its default
				// for every record: klasse stays ' ' and kategori null, which erMed treats as
				// absent.
				short hoyde=0;
				byte flagg=0;
				char klasse = ' ';
				short id=0;
				String link=null;
				String undertekst=null;
				String navn;
				String kategori=null;
				int i;
				// Fields are read in file order: lon, optional height, flag and id, lat, optional
				// class, then optional category, name, link and subtitle; cacheFile writes in the
				// same order.
				for (i=0; i<antall; i++) {
					lon = is.readFloat();
					if (erVariabelMed(VAR_HOYDE, format))
						hoyde = is.readShort();
					if (erVariabelMed(VAR_FLAGG, format))
						flagg = is.readByte();
					if (erVariabelMed(VAR_ID, format))
						id = is.readShort();
					lat = is.readFloat();
					if (erVariabelMed(VAR_KLASSE, format))
						klasse = is.readChar();
					loc.setLatitude(lat);
					loc.setLongitude(lon);					
					// ----------
					// Husk om posisjonen er nærmere enn det nærmeste stedet så langt.
					boolean nærmere = false;
					// With no nearest yet, any record is a candidate; after that, only one
					// strictly closer than the stored nearest location, which stops changing once
					// a place inside the radius is added.
					if (nærtLoc==null) {
						// nærmere marks the current record as a candidate for the new nearest
						// one, so the filter below reads it in full even when it lies outside the
						// radius. It becomes the nearest only if it passes the filter.
						nærmere=true;
					}
					else if (posisjon.distanceTo(loc) < posisjon.distanceTo(nærtLoc)) {
							nærmere=true;
					}
									
					
					// ----------					
					if (erVariabelMed(VAR_KATEGORI, format))
						kategori = is.readUTF();
					
					// Vi leser bare inn "nært-objektet" (egentlig ikke et objekt, men en sted-kode)
					//  samt et objekt direkte dersom det ligge innenfor radiusen.
					//  Alt annet som ikke faller innenfor dette skippes. De er uinteressante.
					if ((leseFlagg == null || finnes(leseFlagg, flagg)) 
							&& (posisjon.distanceTo(loc) < radius || radius == 0 || nærmere)
							&& (stedKoder == null || erMed(stedKoder, klasse, kategori)) 
							){
						// Reaching here means the flag is wanted, the record is inside the radius,
						// the radius is 0 or the record is a nearer candidate, and its class and
						// category pass erMed.
						navn = is.readUTF();
						
						if (erVariabelMed(VAR_LINK, format))
							link = is.readUTF();
						// An empty link string is turned into null.
						if (link != null && link.length() == 0)
							link = null;
						if (erVariabelMed(VAR_UNDERTEKST, format))
							undertekst = is.readUTF();
						
						// cloneLoc is needed because loc is overwritten by the next record;
						// without it every place would share one moving location.
						Sted sted = new Sted(context, navn, cloneLoc(loc), hoyde, dataOptions.stedType);
						sted.id = id;
						sted.link = link;
						sted.skilttekst = undertekst;
						sted.flagg = flagg;
						posisjon.distanceTo(loc);
						
						// Only records truly inside the radius, or all of them when radius is 0,
						// are added; a record that passed only by being nearer is held aside as
						// the fallback.
						if (posisjon.distanceTo(loc) < radius ||
								radius == 0
										)
									 {
							steder.add(sted);
							stedLagtTil=true;
						}
						// The nearest record that passes the filter is kept only until a place inside
						// the radius has been added. It is the fallback result when nothing falls
						// inside the radius.
						if (nærmere && stedLagtTil==false) {
							nærtSted = sted;
							nærtLoc = cloneLoc(loc);
						}							
						
					}
					else {
						// The category was already read before the filter, so only name, link and
						// subtitle remain; skipping them keeps the stream aligned on the next
						// record.
						skipString(is);
						if (erVariabelMed(VAR_LINK, format))
							skipString(is);
						if (erVariabelMed(VAR_UNDERTEKST, format))
							skipString(is);
					}
				}
				// Ble ingen steder lagt til, legger vi til det nærmeste stedet.
				if (stedLagtTil==false && nærtSted!=null) {
					steder.add(nærtSted);
				}
			
			}

			
			catch (IOException e) {
				
			}			
			finally {
				// If opening failed, is is null and the resulting exception is caught here.
				try {is.close();} catch (Exception e) {	}
			}
			
			// Dersom passkoden i filen ikke stemmer, forkastes stedene.
			if (passkode != dataOptions.passkode) {
				// A mismatch discards everything, including a fallback nearest place.
				steder.clear();
				
			}		
		}
		
		return steder;
	}

	/**
	 * Skips a string in the form DataOutput.writeUTF produces, an unsigned two-byte length
	 * followed by that many bytes, without decoding it.
	 */
	private static void skipString(DataInput is) throws IOException {
		int skipLengde = is.readUnsignedShort();
		for (int a=0; a<skipLengde; a++)
			is.readByte();
	}
	
	/**
	 * Copies only latitude and longitude; other data on the source Location is not carried over.
	 */
	private static Location cloneLoc(Location loc) {
		Location nyLoc = new Location("gps");
		nyLoc.setLongitude(loc.getLongitude());
		nyLoc.setLatitude(loc.getLatitude());
		return nyLoc;
	}

	/**
	 * Matches codes against the trimmed, upper-cased stedKoder. With both class and category,
	 * passes if "[class]" is listed and "(-category)" is not, or if "[class]" is absent but
	 * "(+category)" is listed. Example: stedKoder "[A](-PARK)", class 'A': category "PARK" fails,
	 * "SKOLE" passes.
	 */
	private static boolean erMed(String stedKoder, char klasse, String kategori) {
		boolean erMed=false;
		if (klasse != ' ' && kategori != null) {
			if (stedKoder.trim().toUpperCase().contains("[" + klasse + "]") 
					&& !stedKoder.trim().toUpperCase().contains("(-" + kategori + ")")) {
				erMed = true;
			}
			if (!stedKoder.trim().toUpperCase().contains("[" + klasse + "]")
					&&  stedKoder.trim().toUpperCase().contains("(+" + kategori + ")")) {
				erMed = true;
			}			
		}
		// A record with neither class nor category always passes.
		if (klasse == ' ' && kategori == null) {
			erMed = true;
		}
		// With a class but no category, only a listed "[class]" lets it pass.
		if (klasse != ' ' && kategori == null) {
			if (stedKoder != null && stedKoder.trim().toUpperCase().contains("[" + klasse + "]"))
				erMed = true;
		}
		// With a category but no class, only "(+category)" lets it pass.
		if (klasse == ' ' && kategori != null) {
			if (stedKoder.trim().toUpperCase().contains("(+" + kategori + ")")) {
				erMed = true;
			}			
		}		
		return erMed;
	}
	
	/**
	 * Linear search that returns false for a null array; the caller passes a byte widened to int,
	 * so only entries from -128 to 127 can match.
	 */
	private static boolean finnes(int[] heltallsArray, int flagg) {
		boolean finnes = false;
		if (heltallsArray == null)
			finnes = false;
		else {
			for (int index = 0; index < heltallsArray.length; index++) {
				if (heltallsArray[index] == flagg) {
					finnes = true;
					break;
				}
			}
		}
		return finnes;
	}

	// Lager en cachefil med stedene innen CACHE_RADIUS fra posisjonen, og returnerer stien til den.
	private static String cacheFile(Context context, Location posisjon, String filnavn, ProgressTask listener, int version) {
		// Cache state is kept under keys built from the asset name; for name X these are Xlat,
		// Xlon, Xversjon and Xnum.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		float cacheLat = prefs.getFloat(filnavn + "lat", 0);
		float cacheLon = prefs.getFloat(filnavn + "lon", 0);
		int cacheVersion = prefs.getInt(filnavn + "versjon", 0);
		// The cache takes the asset's name in the app's external files directory; a rebuild writes
		// to temp.tmp there first.
		String cacheFilnavn = context.getExternalFilesDir(null) + File.separator + filnavn;
		String tempfilnavn = context.getExternalFilesDir(null) + File.separator + "temp.tmp";

		// dersom versjonsnummeret på cachen er eldre enn objektefilen, eller koordinaten er 0,0 , eller filen er slettet,
		// eller posisjonen er minst 70 km fra cachens posisjon, oppretter vi en cache.
		if ((cacheVersion < version) ||
			(cacheLat == 0 && cacheLon == 0) || 
				!new File(cacheFilnavn).exists() || 
				!(calcDistance(cacheLat, cacheLon, posisjon.getLatitude(), posisjon.getLongitude()) < 70.0)
		) {
			// Zeroing the stored center first means an interrupted or failed rebuild leaves the
			// 0,0 marker, so the next call rebuilds again.
			SharedPreferences.Editor prefs2 = prefs.edit();
			prefs2.putFloat(filnavn + "lat", 0);
			prefs2.putFloat(filnavn + "lon", 0);
			prefs2.commit();
			
			// slett eksisterende cache
			try {new File(cacheFilnavn).delete();} 
			catch (Exception e) {}
			
			DataInputStream in=null;
			DataOutputStream out=null;
			int antall=0;
			int teller=0;
			Location loc;
			loc = new Location("gps");
			try {
				in = new DataInputStream(context.getResources().getAssets().open(filnavn));
				out = new DataOutputStream(new FileOutputStream(tempfilnavn));
				
				int format = in.readInt();
	
				// Format and code are copied unchanged, but the count is written as -1 and the
				// kept count is saved to preferences afterwards.
				out.writeInt(format);
				antall = in.readInt();
				out.writeInt(-1);
				int passkode = in.readShort();
				out.writeShort(passkode);
				float lat;
				float lon;
				short hoyde=0;
				byte flagg=0;
				char klasse='-';
				short id=0;
				String link=null;
				String undertekst=null;
				String navn;
				String kategori=null;
				int i;
				
				for (i=0; i<antall; i++) {
					// Reports at records 0, 1000, 2000 and so on; listener must be non-null during
					// a rebuild, since a NullPointerException is not caught by the IOException
					// handler.
					if (i % 1000 == 0) {
						listener.progress(i, antall);
					}
					
					lon = in.readFloat();
					if (erVariabelMed(VAR_HOYDE, format)) {
						hoyde = in.readShort();
						
					}
					if (erVariabelMed(VAR_FLAGG, format)) {
						flagg = in.readByte();
					}
					if (erVariabelMed(VAR_ID, format)) {
						id = in.readShort();
					}
					lat = in.readFloat();
					if (erVariabelMed(VAR_KLASSE, format))
						klasse = in.readChar();
					else
						klasse = '-';
					
					loc.setLatitude(lat);
					loc.setLongitude(lon);
					// Kept records are written back with the same fields in the same order they
					// were read, so the cache has the asset's format.
					if (posisjon.distanceTo(loc) < CACHE_RADIUS) {
						if (erVariabelMed(VAR_KATEGORI, format))
							kategori = in.readUTF();
						
						navn = in.readUTF();
						if (erVariabelMed(VAR_LINK, format))
							link = in.readUTF();
						if (erVariabelMed(VAR_UNDERTEKST, format))
							undertekst = in.readUTF();
						
						out.writeFloat(lon);														
						if (erVariabelMed(VAR_HOYDE, format))
							out.writeShort(hoyde);
						if (erVariabelMed(VAR_FLAGG, format))
							out.writeByte(flagg);					
						if (erVariabelMed(VAR_ID, format))
							out.writeShort(id);
						out.writeFloat(lat);						
						if (erVariabelMed(VAR_KLASSE, format))
							out.writeChar(klasse);
						if (erVariabelMed(VAR_KATEGORI, format))
							out.writeUTF(kategori);
						out.writeUTF(navn);
						if (erVariabelMed(VAR_LINK, format))
							out.writeUTF(link);
						if (erVariabelMed(VAR_UNDERTEKST, format))
							out.writeUTF(undertekst);
	
						
						
						teller++;
					}
					else { 
						// Every variable-length field of a dropped record is skipped, category
						// included, to stay aligned on the next record.
						if (erVariabelMed(VAR_KATEGORI, format))
							skipString(in);

						skipString(in);
						if (erVariabelMed(VAR_LINK, format))
							skipString(in);
						if (erVariabelMed(VAR_UNDERTEKST, format))
							skipString(in);

					}				
				}
			
			} catch (IOException e) {
				
				// Preferences still hold the zeroed center, so the next call retries the rebuild.
				return null;
			}
			finally {
				try{in.close();} catch (Exception e) {}
				try {out.close();} catch (Exception e) {}
			}
			// Rename temporary file to cache file
			try {
				// The finished file takes the cache's name by renaming, after the old cache was
				// deleted above.
				new File(tempfilnavn).renameTo(new File(cacheFilnavn));
			} catch (Exception e) {}
			// Center, kept count and version are saved only after a complete pass, so the stored
			// count matches the file just written.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(filnavn + "lat", (float)posisjon.getLatitude());
			editor.putFloat(filnavn + "lon", (float)posisjon.getLongitude());
			editor.putInt(filnavn + "num", teller);
			editor.putInt(filnavn + "versjon", version);
			editor.commit();
		}		
		return cacheFilnavn;
	}

    /**
     * Haversine great-circle distance in kilometres, unlike Location.distanceTo which gives
     * metres; the result passes through float. Example: one degree of latitude apart gives 6371 ×
     * π/180 ≈ 111.2 km.
     */
    private static double calcDistance(double lat1, double lng1, double lat2, double lng2) {

        int earthRadius = 6371; //kilometers
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                   Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        float dist = (float) (earthRadius * c);

        return dist;
     }
	
	
	/*
	 * Returnerer om den gitte variabelen er med i hver post for det gitte filformatet.
	 */
 	private static boolean erVariabelMed(int requestetVariabel, int format) {
		// For example, format 4 records carry only flag and subtitle, format 2 only class, format
		// 3 class and category. A number outside 0 to 6 gets the same fields as FORMAT_FULL, which
		// has all but the subtitle.
		boolean erMedIndikator = 
				(requestetVariabel == VAR_HOYDE && format != FORMAT_STED_MED_KLASSE && format != FORMAT_STED_MED_TYPER &&
						format != FORMAT_STED_MED_UNDERTEKST) ||
				(requestetVariabel == VAR_FLAGG && format != FORMAT_STED_MED_KLASSE && format != FORMAT_STED_MED_TYPER ) ||
				(requestetVariabel == VAR_ID && format != FORMAT_UTEN_TYPER_UTEN_ID && format != FORMAT_UTEN_TYPER_UTEN_LINK && format != FORMAT_STED_MED_KLASSE && format != FORMAT_STED_MED_TYPER && format != FORMAT_STED_MED_UNDERTEKST) ||
				(requestetVariabel == VAR_KLASSE && format != FORMAT_UTEN_TYPER && format != FORMAT_UTEN_TYPER_UTEN_ID && format != FORMAT_UTEN_TYPER_UTEN_LINK && format != FORMAT_UTEN_TYPER_UTEN_LINK && format != FORMAT_STED_MED_UNDERTEKST) ||
				(requestetVariabel == VAR_KATEGORI && format != FORMAT_UTEN_TYPER && format != FORMAT_UTEN_TYPER_UTEN_ID && format != FORMAT_UTEN_TYPER_UTEN_LINK && format != FORMAT_STED_MED_KLASSE && format != FORMAT_STED_MED_UNDERTEKST) ||
				(requestetVariabel == VAR_LINK && format != FORMAT_UTEN_TYPER_UTEN_LINK && format != FORMAT_STED_MED_KLASSE && format != FORMAT_STED_MED_TYPER && format != FORMAT_STED_MED_UNDERTEKST) ||
				(requestetVariabel == VAR_UNDERTEKST && format == FORMAT_STED_MED_UNDERTEKST) 
		;
		return erMedIndikator;
 	}
 	
 	/**
 	 * cacheFile calls only progress, passing the records processed so far and the total.
 	 */
 	public interface ProgressTask { 
        public abstract void onPause();
        public abstract void onResume(Context context);
        public abstract void progress(int antall, int totalAntall);
	}
	
	
}
