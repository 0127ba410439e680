/*
 * Loads a list of Sted places for a location on a background AsyncTask, shows progress in a dialog
 * and delivers the result to an OnLoadCompleteListener. lesInn dispatches by format: CSV options
 * go to lesInnGammel, which parses a semicolon-separated file, and any other format goes to
 * Innlesing.lesInnFil, which reports progress back through progress(). Only the task last started
 * through lesInnASync is current, because starting another cancels the previous one. The host
 * forwards onPause and onResume so the dialog is dropped and the context replaced across pauses.
 */
package com.solmevel.android.kompass;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DataLeser extends AsyncTask<Integer, Integer, List<Sted>> implements Innlesing.ProgressTask { 

	public interface OnLoadCompleteListener {
		
		public void onLoadComplete(DataLeser loader, List<Sted> data);
		
	}
	
	/**
	 * The task last started by lesInnASync, shared by every caller of that method.
	 */
	private static DataLeser task = null;
	
	private DataOptions options = null;
	
	// Listeners
	private OnLoadCompleteListener listener = null;
	private Context context;
	private Location location;
	
	// Dialogs
	private ProgressDialog progress = null;
	
	public DataLeser(Context context, Location location, DataOptions options, OnLoadCompleteListener l) {
		
		this.context = context;
		this.options = options;
		this.listener = l;
		this.location = location;
		
	}
	
	public static DataLeser lesInnASync(Context context, Location location, DataOptions options, OnLoadCompleteListener l) {
		
		if (task != null) {
			
			// cancel(false) does not stop the reading, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so the old listener is not notified.
			task.cancel(false);
			
		}
		
		task = new DataLeser(context, location, options, l);
		task.execute();
		
		return task;
		
	}
	

    /**
     * Returns bit idx of byteval as 0 or 1; for example getBit(6, 1) = 1 and getBit(6, 0) = 0.
     */
    public static byte getBit(byte byteval, int idx) {
    	
        //we're going to read the idx bit of byteval by testing the 1 bit
        return (byte) ((byteval >> idx) & 1);
        
    }

	
	/**
	 * Null options give an empty list, while failures in the CSV path give null.
	 */
	public static List<Sted> lesInn(Context context, Location location, DataOptions o, Innlesing.ProgressTask progress) {
		
		List<Sted> tom = new ArrayList<Sted>();
		
		if (o == null) {

			return tom;
			
		}
		else
		if (o.format == DataOptions.FORMAT_CSV) {
			
			return lesInnGammel(context, location, (OldOptions)o);
			
		} else {
			
			return Innlesing.lesInnFil(context, location, o, progress);
			
		}
		
	}
	
	/**
	 * Returns null when the file cannot be read or its line count differs from utvalg2. It returns
	 * an empty list, without reading, when utvalg3, utvalg4 and utvalg6 are all zero. Otherwise it
	 * returns the places within o.radius of location, or all of them if radius is 0 or location is
	 * null.
	 */
	public static List<Sted> lesInnGammel(Context context, Location location, OldOptions o) {

		BufferedReader br = null;
		
		String strLine;

		List<Sted> stedListe = new ArrayList<Sted>();
		
		int tokenNumber = 0;
		
		StringTokenizer st;
		
		Sted sted = null;
		
		Sted nermesteSted = null;
		
		int hash = 24;
		
		boolean stedLagtTil = false;
		
		Location loc = null;
		
		if (o.utvalg4 == 0 && o.utvalg3 == 0 && o.utvalg6 == 0) {
		
			return stedListe;
			
		}
		
		try {
		
			int lineCount = 0;
			
			String link = null;
			
			// A leading '!' marks a file system path; otherwise the name is an asset. Both are
			// decoded as Cp1252.
			if (o.filnavn.charAt(0) == '!') {
				
				br = new BufferedReader(new InputStreamReader(new FileInputStream(o.filnavn.substring(1)), "Cp1252"));
				
			} else {
				
			  br = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(o.filnavn), "Cp1252"));
			  
			}

		  //Read File Line By Line
		  while ((strLine = br.readLine()) != null)   {
			  
			lineCount++;
			
			// Padding the ends and doubled separators with 0 keeps field positions, since
			// StringTokenizer skips empty fields. The replace runs twice because one pass leaves
			// overlapping runs: a;;;b becomes a;0;;b, then a;0;0;b.
			if (strLine.endsWith(";")) {
			      	  
				strLine = strLine + "0";
				
			}
			
			if (strLine.startsWith(";")) {
				
				strLine = "0" + strLine;
				
			}
			
			st = new StringTokenizer(strLine.replace(";;", ";0;").replace(";;", ";0;"), ";");
			
			// Holds up to eight fields per line; tokenNumber indexes it and is reset to 0 at the
			// end of each line.
			String[] token = new String[8];
			
			while (st.hasMoreTokens()) {
				
				token[tokenNumber] = st.nextToken().trim();
								
				if (token[tokenNumber].startsWith("\"")) {
					
					token[tokenNumber] = token[tokenNumber].substring(1);
					
				}
				
				if (token[tokenNumber].endsWith("\"")) {
			      	  
					token[tokenNumber] = token[tokenNumber].substring(0, token[tokenNumber].length() - 1);
			      	  
			    }
				
			    
			    if (token[tokenNumber].equals("")) {
			      	  
			    	token[tokenNumber] = "0";
			      	  
			    }
				
				tokenNumber++;
				
			}
				
			// utvalg1 set to 0 keeps every row, 1 keeps only rows whose sixth field is 1, and 2
			// keeps only rows whose seventh field is 1. The fourth and fifth fields are latitude
			// and longitude.
			if (o.utvalg1 == 0 || (o.utvalg1 == 1 && Integer.parseInt(token[5]) == 1) || (o.utvalg1 == 2 && Integer.parseInt(token[6]) == 1)) {
				
			    loc = new Location(LocationManager.GPS_PROVIDER);
			    loc.setLatitude(Double.parseDouble(token[3]));
			    loc.setLongitude(Double.parseDouble(token[4]));
			    
			    link = null;
			    
			    sted = null;
			    
			    // Only the utvalg5 values 0 and 3 build a place. With 0, a link is built only when
			    // the first field is positive; with 3, the first field itself is the link and the
			    // eighth field, when present, becomes the id.
			    if (o.utvalg5 == 0) {
			    	
			    	if (Integer.parseInt(token[0]) > 0) {
			    		
			    	    link = "http://maker.example/topper/topp.php?id=" + token[0] + "&mobil=1";
			    	    
			    	}
		
			    	sted = new Sted(context, token[1], loc, Integer.parseInt(token[2]), 1);
			    	sted.link = link;
			    	
		      	}
			    
			 	
			 	if (o.utvalg5 == 3) {
			 		
			 		link = token[0];
			 		
			 		if (!link.equals("") && !link.equals("0")) {
			 			
			 			sted = new Sted(context, token[1], loc, Integer.parseInt(token[2].trim()), 1);
			    	    
			 		} else {
			 			
			 			sted = new Sted(context, token[1], loc, Integer.parseInt(token[2].trim()), 1);
			    	    
			 		}
			 		
			    	sted.link = link;
			    	
			    	if (token[7] != null && token[7].length() > 0) {
			    		
			    		sted.id = Integer.parseInt(token[7]);
			    		
			    	}
			    	
		      	}
		    	
		      	// The closest place is tracked only until some place has been added to the list,
		      	// and it is appended at the end only if none fell within the radius.
		      	if (!stedLagtTil && (nermesteSted == null || location.distanceTo(nermesteSted.location) > location.distanceTo(sted.location))) {
		      		
		      		nermesteSted = sted;
		      		
		      	}
		      	
		    	if (location == null || sted.location.distanceTo(location) < o.radius || o.radius == 0) {
		    		
		    		stedListe.add(sted);
		    		
		    		stedLagtTil = true;
		    		
		    	}
		    	
		    	// A rolling hash over every kept row, built from name length, hoyde, altitude and
		    	// longitude (the last two scaled by 100); it is compared with utvalg6 after the
		    	// loop.
		    	hash = ((hash * 31 + sted.navn.length()) * 31 + sted.hoyde) * 31 + (int)(sted.location.getAltitude() * 100); 
		    	hash = hash * 31 + (int)(sted.location.getLongitude() * 100); 
		    	
		    	// When utvalg3 or utvalg4 is set, reading stops at the first kept row whose
		    	// truncated latitude and longitude do not both equal them. The list built so far
		    	// is then returned, skipping the closest-place, hash and line-count checks.
		    	if (o.utvalg3 != 0 || o.utvalg4 != 0) {
		    		
		    		if ((int)sted.location.getLatitude() != o.utvalg3 || (int)sted.location.getLongitude() != o.utvalg4) {
		    			
		    			return stedListe;
		    			
		    		}
		    		
		    	}
		    	
			}
			
			tokenNumber = 0;
			
		  }
		  
		  if (!stedLagtTil && nermesteSted != null) {
		  
			  stedListe.add(nermesteSted);
			  
		  }
		  
		  // A nonzero utvalg6 that differs from the computed hash empties the list.
		  if (o.utvalg6 != 0) {
			  
			  if (o.utvalg6 != hash) {
				  
				  stedListe.clear();
				  
			  }
			  
		  }

		  //Close the input stream
		  br.close();
		  
		  // utvalg2 must equal the number of lines read; otherwise the result is null.
		  if (lineCount != o.utvalg2) {
			  
			  stedListe = null;
			  
		  }
		  
		} catch (IOException e) {
			
			// The Toast is shown on the main thread, since this may run on a background thread.
			final String feil = e.toString() + " " + e.getMessage();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					
				    Toast t = Toast.makeText(context, feil, Toast.LENGTH_LONG);
				    t.show();
				    
				}
				
			});
		    
		    stedListe = null;
		    
		} finally {
			
			// Closes the reader on every path, also the early return and a failed read.
			if (br != null) {
				
				try { br.close(); } catch (IOException e) {}
				
			}
			
		}
		
		return stedListe;
		
	}
	
	/**
	 * Options for the CSV format; its fields drive lesInnGammel as described there. Both
	 * constructors pass 100000 as the second argument of DataOptions.
	 */
	public static class OldOptions extends DataOptions {
		
		public int utvalg1 = 0;
		public int utvalg2 = 0;

		public int utvalg3 = 0; 
		public int utvalg4 = 0; 
		
		public int utvalg5 = 0;
		public int utvalg6 = 0;
		
		public int listeType = 0;
		
		public boolean loadAll = false;
		
		public OldOptions(String filnavn, int utvalg1, int utvalg2, int utvalg3, int utvalg4, int utvalg5,
		int utvalg6, int listeType) {
			
			super(filnavn, 100000);
			
			this.utvalg1 = utvalg1;
			this.utvalg2 = utvalg2;
			this.utvalg3 = utvalg3;
			this.utvalg4 = utvalg4;
			this.utvalg5 = utvalg5;
			this.utvalg6 = utvalg6;
			this.listeType = listeType;
			
		}
		
		public OldOptions(String filnavn, int utvalg1, int utvalg2, int utvalg3, int utvalg4, int utvalg5,
				int utvalg6, int listeType, boolean loadAll) {
					
					super(filnavn, 100000);
					
					this.utvalg1 = utvalg1;
					this.utvalg2 = utvalg2;
					this.utvalg3 = utvalg3;
					this.utvalg4 = utvalg4;
					this.utvalg5 = utvalg5;
					this.utvalg6 = utvalg6;
					this.listeType = listeType;
					
					this.loadAll = loadAll;
					
				}
		
	}
	
    @Override
    protected void onPreExecute() {

    }
	
	
	/**
	 * Runs off the UI thread and passes itself, so Innlesing can report progress through
	 * progress().
	 */
	@Override
	protected List<Sted> doInBackground(Integer... i) {	
		
		List<Sted> liste = lesInn(context, location, options, this);
		
		return liste;
		
	}
	
	/**
	 * Shows a toast only for an empty, non-null result. It then always notifies the listener with
	 * the list, which may be null, and drops the context.
	 */
	@Override
	protected void onPostExecute(List<Sted> liste) {

		if (progress != null) {
			
			progress.dismiss();
			
		}
		
		if (liste != null && liste.size() == 0) {
			
			if (options != null) {
			
				Toast t = Toast.makeText(context, R.string.there_are_no_places_nearby_of_the_selected_type, Toast.LENGTH_LONG);
				t.show();
				
			}
			
		}

		if (listener != null) {
			
			listener.onLoadComplete(this, liste);
			
		}
		
		context = null;

	}
	
	/**
	 * Called from the reading thread; publishProgress hands p and max to onProgressUpdate on the
	 * UI thread.
	 */
	@Override
	public void progress(int p, int max) {
		
		publishProgress(p, max);
		
	}
	
    @Override
    protected void onProgressUpdate(Integer... value) {
    	
        // The dialog is created on the first update, and created again after onPause dropped it;
        // value[0] is the progress and value[1] the maximum.
        if (this.progress == null) {

    		this.progress = CustomProgressDialog.makeProgress(context, "1/2");
    		
        }
    	
    	if (this.progress != null) {
    		
    		this.progress.setMax(value[1]);
    		this.progress.setProgress(value[0]);
    		
    	}
    	
    }
    
	public void setLocation(Location location) {
		
		this.location = location;
		
	}
    
  /**
   * Compares through DataOptions.equals; a null argument gives false.
   */
  public boolean sameDataOptions(DataOptions o) {
    	
    	return o != null && o.equals(this.options);
    	
    }
    
    public void setOnLoadCompleteListener(OnLoadCompleteListener l) {
    	
    	this.listener = l;
    	
    }
	
	/**
	 * Copies only latitude and longitude into a new GPS-provider location; altitude, time and
	 * accuracy are not carried over.
	 */
	private static Location cloneLoc(Location loc) {
		
		Location loc2 = new Location(LocationManager.GPS_PROVIDER);
    	loc2.setLongitude(loc.getLongitude());
    	loc2.setLatitude(loc.getLatitude());
		
		return loc2;
		
	}
	
	/**
	 * Dismisses and forgets the dialog so it does not outlive the paused host.
	 */
	@Override
	public void onPause() {
		
		if (progress != null) {
			
			progress.dismiss();
			progress = null;
			
		}
		
	}
	
	/**
	 * Replaces the context used for the empty-result toast and for the next progress dialog.
	 */
	@Override
	public void onResume(Context c) {
		
		context = c;
		
	}
	
}
