/*
 * Keeps the user's own places in a UTF-8 CSV file on external storage, one place per line as
 * name;sign text;latitude;longitude. lesInn reads the file in an AsyncTask, caps the list at 200
 * entries, installs it with setListe and then notifies the listener; lagre writes getListe back in
 * the same format and then requests a media scan. A readOnly flag stops later saves from
 * overwriting the file. It is set when loading hits bad lines and the user picks it in the dialog,
 * or when the list is cut down to 200. Both reading and writing require writable storage.
 */
package com.solmevel.android.kompass;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MineSteder extends StedsnavnListe {
	
	private boolean readOnly = false;
	
	public void lesInn(Context context, OnLoadCompleteListener onLoadCompleteListener) {
		setOnLoadCompleteListener(onLoadCompleteListener);
		(new LesInn(context)).execute();
	}
	
	/**
	 * Returns true as soon as the write task starts; the write's own result is not reported back.
	 */
	public boolean lagre(Context context) {
		if(readOnly) {
			return false;
		}
		if(checkExternalMedia() < 2) {
			return false;
		}
		(new Lagre(context)).execute();
		return true;
	}
	
	private void notAvailable(Context context) {
    	Toast.makeText(context, R.string.external_storage_not_available, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Called from the task constructors, so the toast and directory creation happen on the
	 * caller's thread; returns null when storage is not writable.
	 */
	private String getFile(Context context) {
		if(checkExternalMedia() < 2) {
			notAvailable(context);
			return null;
		}
		File path = Environment.getExternalStorageDirectory();
		File directory = new File(path.getAbsolutePath() + File.separator + context.getString(R.string.external_directory));
		directory.mkdirs(); //Lager mappene i stien om de ikke eksisterer
		return directory.getAbsolutePath() + File.separator + context.getString(R.string.mine_steder_csv);
	}
	
	/**
	 * Returns 2 for read-write, 1 for read-only, 0 otherwise; callers require 2.
	 */
	private int checkExternalMedia(){
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Can't read or write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        return (mExternalStorageAvailable?1:0) + (mExternalStorageWriteable?1:0);
    }
	
    /*
     * Scan filen som har blitt laget
     */
    private void scanMedia(String path, Context context) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);
    }
    
	private class LesInn extends AsyncTask<String, Object, ArrayList<Sted>> {

		public Context context;
		public String file;

		public LesInn(Context context) {
			this.context = context;
			this.file = getFile(context);
		}
		
		@Override
		protected ArrayList<Sted> doInBackground(String... params) {
			// A null result leaves the current list unchanged, though the listener is still
			// notified.
			if(file == null) {
				return null;
			}
			// No file yet, as on first use, gives an empty list.
			if(!(new File(file)).exists()) {
				return new ArrayList<Sted>();
			}
			ArrayList<Sted> tempList = new ArrayList<Sted>();
			BufferedReader input = null;
			boolean fail = false;
			try {
				input = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf8"));
				String linje = input.readLine();
				while(linje != null) {
					String[] split = linje.split(";");
					try {
						Location loc = new Location("gps");
						// Coordinates go through float, so about seven significant digits survive
						// a load.
						loc.setLatitude(Float.parseFloat(split[2]));
						loc.setLongitude(Float.parseFloat(split[3]));
						Sted sted = new Sted(context,
								split[0], 
								loc,
								split[1], 
								3);
						tempList.add(sted);
					} catch (Exception e) {
						// A malformed line is skipped and reading continues, but the flag makes
						// the user choose how to open the list.
						fail = true;
					}
					linje = input.readLine();
				}
				
			} catch (Exception e) {
				fail = true;
			} finally {
				// The dialog must be shown on the UI thread; with a non-Activity context errors
				// pass silently.
				if(fail && context instanceof Activity) {
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							KompassActivity.confirm(context, context.getString(R.string.error_loading_my_places), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									readOnly = true;
									
								}
							}, null, context.getString(R.string.open_as_read_only), context.getString(R.string.open_normally));
						}
					});
					
				}
				// Returning from finally gives the partial list even after errors; if the file
				// never opened, input is null, close throws and the method falls through to null.
				try {
					input.close();
					return tempList;
				} catch (Exception e2) {}
			}
			// Filen kunne ikke lukkes
			return null;
		}
		
		protected void onPostExecute(ArrayList<Sted> liste) {
			if(liste != null) {
				// For 250 places, 50 removals at index 0 drop the first 50 lines and keep the last
				// 200.
				if(liste.size() > 200) {
					KompassActivity.msgBox(context.getString(R.string.too_many_places), context.getString(R.string.supports_a_maximum_of)+200+context.getString(R.string.of_your_own_places),  context);
					readOnly = true; //For mange steder, så listen åpnes som skrivebeskyttet
					int overflow = liste.size()-200;
					for(int i=0; i<overflow; i++) {
						try {
							liste.remove(0);
						} catch (Exception e) {
							break;
						}
					}
				}
				setListe(liste);
			}
			// Notified on every completion, including when no list was set.
			if(getOnLoadCompleteListener() != null) {
				getOnLoadCompleteListener().onLoadComplete(MineSteder.this);
			}
		}
	}
	
	private class Lagre extends AsyncTask<String, Object, Boolean> {
		
		public Context context;
		public String file;
		
		public Lagre(Context context) {
			this.context = context;
			this.file = getFile(context);
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			// A null result still reaches onPostExecute, which scans the file unchanged.
			if(file == null || readOnly) {
				return null;
			}
			
			BufferedWriter output = null;
			boolean skrevet = false;
			try {
				output = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (file), "utf8"));
		        for(int i=0; i<getListe().size(); i++) {
		        	Sted sted = getListe().get(i);
		        	try {
		        		// Semicolons become commas and line breaks become spaces, so each place
		        		// stays on one line with four fields for the reader's split.
		        		output.write(
		        				sted.navn.replace(';',',').replace('\r',' ').replace('\n',' ')+";"+
		        				sted.skilttekst.replace(';',',').replace('\r',' ').replace('\n',' ')+";"+
		        				sted.location.getLatitude()+";"+
		        				sted.location.getLongitude());
		        	} catch (Exception e) {}
		        	output.newLine();
		        }
		        skrevet = true;
			} catch (Exception e) {
			} finally {
				try {
					output.close();
					// A write that failed midway leaves a truncated file and gives false.
					return skrevet;
				} catch (Exception e) {}
			}
			// Filen kunne ikke lukkes
			return false;
		}
		
		protected void onPostExecute(Boolean b) {
			// Runs after any outcome so the file is indexed again by the media scanner.
			scanMedia(file, context);
		}
	}

}
