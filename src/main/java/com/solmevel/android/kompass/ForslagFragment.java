/*
 * Shows a summit's stored name, height, primary factor, latitude and longitude next to editable
 * fields for the user's own suggestion, loads any earlier suggestion for this summit and device id
 * from a web script, and sends a new suggestion, a withdrawal, or a request to delete the summit.
 * setTopp stores the Sted, and once views exist setDBVerdier fills the read-only fields and starts
 * Hent. Hent either fills the edit fields or switches to delete mode. Button clicks go through
 * onClick, which runs Lagre in the background and reports the server's first reply line. The
 * sletteTopp and forsteGang flags are shared by all of these steps and survive recreation because
 * the instance is retained.
 */
package com.solmevel.android.kompass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ForslagFragment extends Fragment implements View.OnClickListener {
	/**
	 * Action codes passed to Lagre: ACTION_SLETT selects the p=5 request and any other value the
	 * p=1 request.
	 */
	private final int ACTION_LAGRE = 0;
	private final int ACTION_SLETT = 1;
	private TextView status;
	private TextView slettTekst;
	private Button bLagre;
	private Button bAvbryt;
	private Button bSlett;
	private Button bSlettTopp;
	private Button bEndring;
	
	/**
	 * The summit being edited, set by setTopp. setDBVerdier, Lagre and Hent all read its fields
	 * without a null check.
	 */
	private Sted sted = null;
	
	private TextView dbNavn = null;
	private TextView dbHoyde;
	private TextView dbPrimF;
	private TextView dbLat;
	private TextView dbLon;
	private EditText mittNavn = null;
	private EditText minHoyde;
	private EditText minPrimF;
	private EditText minLat;
	private EditText minLon;
	/**
	 * True when the user chose to delete the summit itself, or Hent found a stored delete request;
	 * Lagre then sends -1 for every number.
	 */
	private boolean sletteTopp = false;
	/**
	 * Stays true until views are first built with a summit. It keeps the save, cancel and delete
	 * buttons hidden and makes only that first fill start Hent.
	 */
	private boolean forsteGang = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps sted and both flags across configuration changes;
		// onViewCreated looks up the new views each time.
		setRetainInstance(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forslagfragment, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Recreated views start in edit mode, so the delete-mode layout chosen earlier is applied
		// again here.
		if (sletteTopp) {
			skjulMine();
			bSlettTopp.setEnabled(false);
			slettTekst.setVisibility(View.VISIBLE);
			bEndring.setEnabled(true);
		}
	}

	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views are found through the activity, not this fragment's root, so these ids must be
		// unique in the whole activity hierarchy.
		status     	= (TextView) getActivity().findViewById(R.id.statustext);
		slettTekst  = (TextView) getActivity().findViewById(R.id.slettTekst);
		dbNavn 		= (TextView) getActivity().findViewById(R.id.dbNavn);
		dbHoyde 	= (TextView) getActivity().findViewById(R.id.dbHoyde);
		dbPrimF 	= (TextView) getActivity().findViewById(R.id.dbPrimF);
		dbLat 		= (TextView) getActivity().findViewById(R.id.dbLat);
		dbLon 		= (TextView) getActivity().findViewById(R.id.dbLon);
		mittNavn 	= (EditText) getActivity().findViewById(R.id.mittNavn);
		minHoyde 	= (EditText) getActivity().findViewById(R.id.minHoyde);
		minPrimF 	= (EditText) getActivity().findViewById(R.id.minPrimF);
		minLat 		= (EditText) getActivity().findViewById(R.id.minLat);
		minLon 		= (EditText) getActivity().findViewById(R.id.minLon);
		bLagre 		= (Button)   getActivity().findViewById(R.id.knappLagre);
		bAvbryt 	= (Button)   getActivity().findViewById(R.id.knappAvbryt);
		bSlett 		= (Button)   getActivity().findViewById(R.id.knappSlett);
		bSlettTopp	= (Button)   getActivity().findViewById(R.id.knappSlettTopp);
		bEndring 	= (Button)   getActivity().findViewById(R.id.knappEndring);

		bLagre.setOnClickListener(this);
		bAvbryt.setOnClickListener(this);
		bSlett.setOnClickListener(this);
		bSlettTopp.setOnClickListener(this);
		bEndring.setOnClickListener(this);
		// These buttons stay hidden until Hent.onPostExecute makes them visible after a successful
		// fetch.
		if (forsteGang) {
			bLagre.setVisibility(View.INVISIBLE);
			bAvbryt.setVisibility(View.INVISIBLE);
			bSlett.setVisibility(View.INVISIBLE);
		}

		// Covers setTopp being called before the views existed. On later recreations forsteGang is
		// false, so only the read-only fields are refilled and nothing is fetched again.
		if (sted != null) {
			setDBVerdier(forsteGang);
			forsteGang = false;
		}


	}
	private void skjulMine() {
		mittNavn.setVisibility(View.GONE);
		minHoyde.setVisibility(View.GONE);
		minPrimF.setVisibility(View.GONE);
		minLat.setVisibility(View.GONE);
		minLon.setVisibility(View.GONE);
	}
	private void visMine() {
		mittNavn.setVisibility(View.VISIBLE);
		minHoyde.setVisibility(View.VISIBLE);
		minPrimF.setVisibility(View.VISIBLE);
		minLat.setVisibility(View.VISIBLE);
		minLon.setVisibility(View.VISIBLE);
		slettTekst.setVisibility(View.GONE);
	}		
	public void setTopp(Sted sted) {
		this.sted = sted;
		// A non-null dbNavn means the views exist; otherwise onViewCreated does the fill when they
		// are built.
		if (dbNavn != null) {
			setDBVerdier(true);
		}
	}
	private void setDBVerdier(final boolean lastEgne) {
		// The Handler binds to the calling thread's Looper, here the main thread, and runs the
		// fill 500 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Any exception while filling, such as a null location, is swallowed and can leave
				// some fields set and others not.
				try {
					dbNavn.setText(sted.navn);		
					dbHoyde.setText(Integer.toString(sted.hoyde));
					// Always blank, so Lagre's equality test counts the primary factor as
					// unchanged only when the user's field is empty too.
					dbPrimF.setText("");
					dbLat.setText(Double.toString(sted.location.getLatitude()));
					dbLon.setText(Double.toString(sted.location.getLongitude()));
				} catch (Exception e) {
				}
				if (lastEgne) {
					skjulMine();
					status.setText(R.string.laster_inn_);
					new Hent().execute();
				}
			}
		}, 500);
	}
	
	
	
	
	
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	
	
	
	
	
	
	/**
	 * Background task that sends the user's values and returns either the first line of the reply
	 * or an exception message.
	 */
	private class Lagre extends AsyncTask<Integer, Integer, String> {
		protected String doInBackground(Integer... action) {
			String tekst = null;
			// With no argument the task saves; the checks below can only change it to a
			// withdrawal.
			int myAction = ACTION_LAGRE;
			try {
				myAction = action[0];
			} catch (Exception e) { }
			// If all five own fields equal the stored values, the suggestion would change nothing,
			// so it is sent as a withdrawal.
			if (!sletteTopp) {
				if (dbNavn.getText().toString().equals(mittNavn.getText().toString()) &&
					dbHoyde.getText().toString().equals(minHoyde.getText().toString()) &&
					dbPrimF.getText().toString().equals(minPrimF.getText().toString()) &&
					dbLat.getText().toString().equals(minLat.getText().toString()) &&
					dbLon.getText().toString().equals(minLon.getText().toString())) {
					myAction = ACTION_SLETT;
				}
			}
			// Five blank fields are also treated as a withdrawal.
			if (!sletteTopp) {
				if (  	mittNavn.getText().toString().trim().length()==0 &&
						minHoyde.getText().toString().trim().length()==0 &&
						minPrimF.getText().toString().trim().length()==0 &&
						minLat.getText().toString().trim().length()==0 &&
						minLon.getText().toString().trim().length()==0) {
						myAction = ACTION_SLETT;
					}
			}
			HttpURLConnection urlConnection = null;
			String s = null;
			String androidId = null;
			try {
				// If lookup or encoding fails, androidId stays null and is joined into the query
				// as the text "null".
				androidId = URLEncoder.encode(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID), "utf-8");
			} catch (Exception e1) {
			}
			String name = "";
			try {
				name = URLEncoder.encode(mittNavn.getText().toString(), "utf-8");
			} catch (Exception e1) {
			}
			try {
				// kodeNull turns a blank field into "0", so blank coordinates become 0.0. Any
				// other unparsable text throws, and the outer catch returns its message.
				double lat = Double.parseDouble(kodeNull(minLat.getText().toString()));
				double lon = Double.parseDouble(kodeNull(minLon.getText().toString()));
				int h = 0;
				int hoyde = 0;				
				int primF = 0;				
				// Height and primary factor fall back to 0 on unparsable input instead of failing
				// the request.
				try { hoyde = Integer.parseInt(kodeNull(minHoyde.getText().toString())); } catch (Exception e) {	}
				try { primF = Integer.parseInt(kodeNull(minPrimF.getText().toString())); } catch (Exception e) {	}
				// All values -1 marks a request to delete the summit
				if (sletteTopp) {
					lat = -1.0;
					lon = -1.0;
					hoyde = -1;
					primF = -1;
				}
				// Control value sent along with the suggestion
				h = (int)(hash(mittNavn.getText().toString())+50-sted.id*3+Math.floor(lat)-Math.floor(lon)-(hoyde*3)+primF);
				URL url;

				// Both requests send the same parameters; only p differs. Coordinates appear in
				// Double.toString form, such as 61.5.
				if (myAction == ACTION_SLETT) {
					url = new URL("http://www.toppforslag.example/fjellkompass/script.php?p=5&topid="+sted.id+"&deviceid="+androidId+"&h="+h+"&lat="+lat+"&lon="+lon+"&name="+name+"&elev="+hoyde+"&primf="+primF);
				} else {
					url = new URL("http://www.toppforslag.example/fjellkompass/script.php?p=1&topid="+sted.id+"&deviceid="+androidId+"&h="+h+"&lat="+lat+"&lon="+lon+"&name="+name+"&elev="+hoyde+"&primf="+primF);
				}
				urlConnection = (HttpURLConnection) url.openConnection();
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				s = br.readLine();
				tekst = s;
				try {
					br.close();
				}
				catch (Exception e) {
				}
			} catch (Exception e) {
				// Network and parse failures become the result text. getMessage may be null, which
				// onPostExecute shows as the generic save error.
				tekst = e.getMessage();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return tekst;
		}
		protected void onPreExecute() {
		}
		/**
		 * Runs on the UI thread. "OK" returns to the compass view; any other reply is shown after
		 * the error text, and the buttons are enabled again.
		 */
		protected void onPostExecute(String result) {
			if (result == null) {
				status.setText(getActivity().getResources().getString(R.string.det_skjedde_en_feil_under_lagring_));
				bLagre.setEnabled(true);
				bAvbryt.setEnabled(true);
				bSlett.setEnabled(true);
			} else {
				if (result.equals("OK")) {
					status.setText("OK");
					getKompassActivity().visKompass();
				} else {
					status.setText(getActivity().getResources().getString(R.string.det_skjedde_en_feil_under_lagring_) + result);
					bLagre.setEnabled(true);
					bAvbryt.setEnabled(true);
					bSlett.setEnabled(true);
				}
			}
		}
	}
	/**
	 * Background task expecting a reply of "OK", then a count, then one CSV row when the count is
	 * positive. It returns the fields, five blanks when the count is 0, or null otherwise.
	 */
	private class Hent extends AsyncTask<String, Integer, String[]> {
		protected String[] doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			String[] sa = null;
			String androidId = null;
			try {
				androidId = URLEncoder.encode(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID), "utf-8");
			} catch (Exception e1) {
			}
			try {
				URL url = new URL("http://www.toppforslag.example/fjellkompass/script.php?p=2&topid="+sted.id+"&deviceid="+androidId);
				urlConnection = (HttpURLConnection) url.openConnection();
				int num = -1;
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String tekst = br.readLine();
				boolean ok = false;
				// An empty reply makes tekst null, so this throws; the catch below then leaves sa
				// null.
				if (tekst.equals("OK")) {
					try {
						num = Integer.parseInt(br.readLine());
					} catch (Exception e) {
					}
					if (num >= 0) {
						ok = true;
					}
				}
				if (!ok) {
					// doInBackground is off the UI thread, so the status text is changed through a
					// posted Runnable.
					status.post(new Runnable() {
						public void run() {
							status.setText(R.string.feil_ved_lesing_av_database_);
						}
					});
				} else {
					if (num > 0) {
						// Field order as read in onPostExecute: 0 name, 1 height, 2 primary
						// factor, 3 latitude, 4 longitude.
						sa = parseCSV(br.readLine(), ',', '\"');
					}
					if (num == 0) {
						// A count of 0 means nothing is stored, so five empty strings make
						// onPostExecute show blank edit fields.
						sa = new String[5];
						sa[0] = "";
						sa[1] = "";
						sa[2] = "";
						sa[3] = "";
						sa[4] = "";
					}
				}
				try {
					br.close();
				}
				catch (Exception e) {
					// safeToast is used because this code runs on a background thread.
					safeToast(e.getMessage());
				}
			} catch (Exception e) {
				safeToast(e.getMessage());
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return sa;
		}
		protected void onPreExecute() {
		}
		protected void onPostExecute(String[] result) {
			if (result == null) {
				skjulMine();
				status.setText(getActivity().getResources().getString(R.string.feil_ved_lesing_av_database_));
				skjulMine();				
			} else {
				bLagre.setVisibility(View.VISIBLE);
				bAvbryt.setVisibility(View.VISIBLE);
				bSlett.setVisibility(View.VISIBLE);
				// Four "-1" values are the marker Lagre sends for a summit delete request, so the
				// screen opens in delete mode.
				if (result[1].equals("-1") && 
					result[2].equals("-1") && 
					result[3].equals("-1") && 
					result[4].equals("-1")) {
						status.setText("");
						sletteTopp = true;
						skjulMine();
						bSlettTopp.setEnabled(false);
						slettTekst.setVisibility(View.VISIBLE);
						bEndring.setEnabled(true);
				} else {
					status.setText("");
					mittNavn.setText(result[0]);
					// dekodeNull turns "0" back into a blank field, undoing kodeNull in Lagre.
					minHoyde.setText(dekodeNull(result[1]));
					minPrimF.setText(dekodeNull(result[2]));
					minLat.setText(dekodeNull(result[3]));
					minLon.setText(dekodeNull(result[4]));
					visMine();
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Buttons are disabled first to block repeat taps. The activity then shows the info view
		// for this summit, which is skipped when the host is not a KompassActivity.
		if (v == bAvbryt) {
			bAvbryt.setEnabled(false);
			bLagre.setEnabled(false);
			bSlett.setEnabled(false);
			if (getKompassActivity() != null) {
				getKompassActivity().visInfo(-1).setTopp(sted, getKompassActivity().getBloggListe());
			}
		}
		if (v == bLagre) {
			bLagre.setEnabled(false);
			bSlett.setEnabled(false);
			new Lagre().execute(ACTION_LAGRE);
		}
		// Lagre only ever switches its action to ACTION_SLETT, so confirming here always sends a
		// withdrawal.
		if (v == bSlett) {
			confirm(getActivity(), getKompassActivity().getString(R.string.vil_du_slette_forslaget_ditt_), 
					new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int id) {
	        				bAvbryt.setEnabled(false);
	            			bLagre.setEnabled(false);
	            			new Lagre().execute(ACTION_SLETT);
	            		}
	                }, null, getKompassActivity().getString(R.string.slett), getKompassActivity().getString(R.string.avbryt));



		}
		// The edit fields are hidden but keep their text, so switching back with bEndring restores
		// them.
		if (v == bSlettTopp) {
			sletteTopp = true;
			skjulMine();
			bSlettTopp.setEnabled(false);
			slettTekst.setVisibility(View.VISIBLE);
			bEndring.setEnabled(true);
		}
		if (v == bEndring) {
			sletteTopp = false;
			visMine();
			bSlettTopp.setEnabled(true);
			bEndring.setEnabled(false);
			slettTekst.setVisibility(View.GONE);
		}
	}
	/**
	 * Fragment has no key callback, so this runs only when the host activity forwards key events.
	 * It returns true only if the back press triggered cancel.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	if (bAvbryt.isEnabled()) {
        		onClick(bAvbryt);
        		handled = true;
        	}
		}
		return handled;
	}
    /**
     * Starts at -996 and adds (i-10) times each character code. Example "Ab": -996 + (-10)(65) +
     * (-9)(98) = -2528.
     */
    private int hash(String t) {
    	int ut = -996;
   		for (int i = 0; i < t.length(); i++) {
   			ut = ut + (i-10)*t.charAt(i);
   		}
   		return ut;
   	}
	/**
	 * Splits on komma outside quotes. Quote characters toggle that state and are dropped, so the
	 * input "Store, topp",1200 gives [Store, topp] and [1200]. A trailing empty field is not
	 * added, and an empty line yields a one-element array holding null.
	 */
	private String[] parseCSV(String s, char komma, char anforsel) {
		ArrayList<String> l = new ArrayList<String>();
		boolean insideString = false;
		String neste = "";
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (c == komma && !insideString) {
				l.add(neste);
				neste = "";
			} else if (c == anforsel) {
				if (insideString) {
					insideString = false;
				} else {
					insideString = true;
				}
			} else {
				neste += c;
			}
		}
		if (neste.length() > 0) {
			l.add(neste);
		}
		return l.toArray(new String[1]);
	}
	public static void confirm(
			Context context, 
			String message, 
			DialogInterface.OnClickListener yes, 
			DialogInterface.OnClickListener no) 
	{
		// Uses the localised yes and no labels as button texts.
		confirm(context, message, yes, no, context.getString(R.string.ja), context.getString(R.string.nei));
	}
	public static void confirm(
			Context context, 
			String message, 
			DialogInterface.OnClickListener yes, 
			DialogInterface.OnClickListener no, 
			String yesText, 
			String noText) 
	{
		// Cancelable, so the back key closes the dialog without calling either listener. A null
		// listener makes its button just dismiss.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
               .setCancelable(true)
               .setPositiveButton(yesText, yes)
               .setNegativeButton(noText, no);
        AlertDialog alert = builder.create();
        alert.show();
	}
    private KompassActivity getKompassActivity() {
    	// Returns null when the fragment is detached or hosted by another activity.
    	return ((getActivity() instanceof KompassActivity) ? (KompassActivity)getActivity() : null);
    }
    /**
     * Maps a blank field to "0" so it parses. The reverse is done by dekodeNull.
     */
    private static String kodeNull(String s) {
    	return (s.equals("") ? "0" : s);
    }
    private static String dekodeNull(String s) {
    	return (s.equals("0") ? "" : s);
    }
    /**
     * Lets background tasks show a message: it posts to the UI thread and does nothing when
     * detached.
     */
    private void safeToast(final String text) {
    	if (getActivity() != null) {
    		getActivity().runOnUiThread(new Runnable() {
        		public void run() {
        		    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        		}
        	});
    	}
	}

}
