/*
 * Reads a track on a background thread. lesInnASync creates the task and starts it. doInBackground
 * picks CSV from the app assets when the name has no path separator, and a GPX file otherwise.
 * Either way it fills a list of Locations. onPostExecute turns the points into a map polyline and
 * calls the listener on the UI thread, points first and then the line. Both are null when no point
 * was read.
 */
package com.solmevel.android.kompass;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Leser et spor i bakgrunnen. Et navn uten skilletegn for mapper er sporet i assets (linjer
 * "lat;lon" eller "lat;lon;høyde"); ellers er det en GPX-fil slik TrackRecorder skriver den.
 * Resultatet meldes på UI-tråden: punktene først, så linjen til kartet (begge null uten punkter).
 */
public class SporLeser extends AsyncTask<Object, Object, List<Location>> {

	/**
	 * onPointsLoadComplete is always called before onLoadComplete, and both get null when the
	 * track is empty.
	 */
	public interface OnLoadCompleteListener {
		public void onLoadComplete(SporLeser leser, PolylineOptions liste);
		public void onPointsLoadComplete(SporLeser leser, List<Location> liste);
	}

	private Context context;
	private String filnavn;
	private OnLoadCompleteListener listener;

	/**
	 * Private, so every instance comes from lesInnASync and is executed exactly once.
	 */
	private SporLeser(Context context, String filnavn, OnLoadCompleteListener listener) {
		this.context = context;
		this.filnavn = filnavn;
		this.listener = listener;
	}

	public static SporLeser lesInnASync(Context context, String filnavn, OnLoadCompleteListener listener) {
		SporLeser leser = new SporLeser(context, filnavn, listener);
		leser.execute();
		return leser;
	}

	public boolean isTrackFromAssets() {
		// Example: "spor.csv" is read from assets, while "/sdcard/spor.gpx" is opened as a file.
		return filnavn.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Tidsformatet i GPX: ISO 8601 i UTC. Nytt objekt hver gang, siden SimpleDateFormat ikke er
	 * trådsikker.
	 */
	public static SimpleDateFormat getDateFormatter() {
		// The quoted T and Z are literal characters, so the time zone must be set explicitly to
		// read the text as UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	@Override
	protected List<Location> doInBackground(Object... arg) {
		List<Location> punkter = new ArrayList<Location>();
		InputStream is = null;
		try {
			if (isTrackFromAssets()) {
				is = context.getAssets().open(filnavn);
				lesCsv(is, punkter);
			} else {
				is = new FileInputStream(filnavn);
				lesGpx(is, punkter);
			}
		} catch (Exception e) {
			// Punktene som ble lest før feilen beholdes.
		} finally {
			// If opening failed, is is null; the NullPointerException from close is caught here as
			// well.
			try { is.close(); } catch (Exception e) {}
		}
		// An empty result becomes null, which onPostExecute passes on as "no track".
		return punkter.size() == 0 ? null : punkter;
	}

	private void lesCsv(InputStream is, List<Location> punkter) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf8"));
		String linje;
		while ((linje = br.readLine()) != null) {
			// Example: "60.39;5.32;120" gives three fields and a point with altitude. A line with
			// fewer than two fields is skipped. A field that is not a number throws, which ends
			// the read and keeps the earlier points.
			String[] felt = linje.split(";");
			if (felt.length < 2)
				continue;
			Location punkt = new Location("gps");
			punkt.setLatitude(Double.parseDouble(felt[0].trim()));
			punkt.setLongitude(Double.parseDouble(felt[1].trim()));
			if (felt.length > 2)
				punkt.setAltitude(Double.parseDouble(felt[2].trim()));
			punkter.add(punkt);
		}
	}

	private void lesGpx(InputStream is, List<Location> punkter) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		SimpleDateFormat sdf = getDateFormatter();
		Location punkt = null;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				// A trkpt start tag opens a new point; ele and time tags count only while a point
				// is open.
				if (parser.getName().equals("trkpt")) {
					punkt = new Location("gps");
					punkt.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
					punkt.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
				} else if (punkt != null && parser.getName().equals("ele")) {
					punkt.setAltitude(Double.parseDouble(parser.nextText().trim()));
				} else if (punkt != null && parser.getName().equals("time")) {
					try {
						// A time that does not parse leaves the point's time unset without
						// stopping the read.
						punkt.setTime(sdf.parse(parser.nextText().trim()).getTime());
					} catch (ParseException e) {}
				}
			} else if (type == XmlPullParser.END_TAG && parser.getName().equals("trkpt")) {
				// The point joins the list only at its closing tag, so a point cut off by a read
				// error is dropped.
				punkter.add(punkt);
				punkt = null;
			}
		}
	}

	@Override
	protected void onPostExecute(List<Location> punkter) {
		// Stays null for an empty track, matching the null point list.
		PolylineOptions linje = null;
		if (punkter != null) {
			linje = new PolylineOptions();
			for (int i = 0; i < punkter.size(); i++)
				linje.add(new LatLng(punkter.get(i).getLatitude(), punkter.get(i).getLongitude()));
		}
		if (listener != null) {
			listener.onPointsLoadComplete(this, punkter);
			listener.onLoadComplete(this, linje);
		}
	}

}
