/*
 * Records a track as a bound Android service. Location fixes come from the platform GPS provider,
 * or from the fused provider through GoogleApiClient when the flag is set. They are filtered by
 * accuracy and distance, then appended to an in-memory list. While a TrackListener is set, a
 * Handler loop pushes the whole list as a polyline every 30 seconds. Binding takes a partial wake
 * lock and unbinding releases it. Growing-interval backups write the list to a private binary file
 * that onCreate reloads, and saving writes it as GPX to external storage on a background task,
 * reporting through OnTrackSavedListener.
 */
package com.solmevel.android.kompass;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements both the platform and the Play services listener interfaces, so one instance can
 * serve as the callback for whichever provider onCreate chooses.
 */
public class TrackRecorder extends Service implements LocationListener, 
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
com.google.android.gms.location.LocationListener, 
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * One id is shared by startForeground, notify and cancel, so every status update replaces the
	 * same ongoing notification.
	 */
	private static final int ONGOING_NOTIFICATION_ID = 5;
	/**
	 * Update interval in milliseconds, used by both the GPS request and the fused LocationRequest.
	 */
	private static final int INTERVALL = 10000;
	
	/**
	 * Called from Lagre.onPostExecute on the main thread once a save attempt ends.
	 */
	public interface OnTrackSavedListener  {
		public void onTrackSaved();
		public void onSaveError();
	}
	
	public interface TrackListener {
		public void trackUpdate(PolylineOptions option);
	}
	
	private LocationManager locationManager;
	private GoogleApiClient mGoogleApiClient = null;
	private TrackListener listener = null;
	/**
	 * The recorded track. onLocationChanged appends to it and BackupLoader replaces it with a new
	 * list, so a reference taken earlier from getPoints can go stale.
	 */
	private ArrayList<Location> liste = new ArrayList<Location>();
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Chooses the provider in onCreate and the matching teardown in onDestroy, so it must not
	 * change between the two.
	 */
	private boolean googleServicesOK = false;
	private LocationRequest mLocationRequest = null;
	private PowerManager.WakeLock wakeLock = null;
	private OnTrackSavedListener sListener = null;
	private Handler handler = new Handler();
	private TrackUpdater tUpdater = new TrackUpdater();
	/**
	 * Tells the notification code whether a usable fix has arrived since the last bind or
	 * foreground start.
	 */
	private boolean locationRecieved = false;
	/**
	 * Threshold grows by 30 s after each backup check, so checks fire after more than 30 s, then
	 * more than 60 s, then more than 90 s, and so on.
	 */
	private long backupTid = 30000;
	private long sisteBackup = System.currentTimeMillis();
	
	private Intent contentIntent = null;
	private PendingIntent contentPendingIntent = null;
	
	/**
	 * Reposts itself even when no listener is set, so the chain stops only through
	 * handler.removeCallbacks.
	 */
	private class TrackUpdater implements Runnable    {
	    public void run()   {
	        if(listener != null) listener.trackUpdate(getLine());
	        handler.postDelayed(tUpdater, 30000); //==0.5 min.
	    }
	}
	
	public class LocalBinder extends Binder {
		TrackRecorder getService() {
            return TrackRecorder.this;
        }
	}
	
	@Override
	public void onCreate() { 
		try {
			if(!googleServicesOK) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
				mGoogleApiClient = null;
				// Asks for a fix at most every 10 s and only after at least 4 m of movement,
				// delivered on this thread's looper.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVALL, 4, this);
			} else {
				locationManager = null;
				mGoogleApiClient = new GoogleApiClient.Builder(this)
			        .addApi(LocationServices.API)
			        .addConnectionCallbacks(this)
			        .addOnConnectionFailedListener(this)
			        .build();
		        mGoogleApiClient.connect();
			}		
		} catch(Exception e) {
			// Exceptions while requesting updates are not rethrown, so the service keeps running
			// without fixes and the toast shows the exception text.
			Toast.makeText(this, getString(R.string.tilgang_posisjon) + e, Toast.LENGTH_LONG).show();
		}	
		// A leftover backup means an earlier recording was not finished, so its points are loaded
		// in the background and merged ahead of new fixes.
		if(hasBackup()) {
			Toast.makeText(this, R.string.tracking_resumed, Toast.LENGTH_LONG).show();
			new BackupLoader().execute();
		}
    }
	
	/**
	 * Returns null for an empty track, otherwise the first point with the greatest altitude.
	 */
	public Location getHighestPoint() {
		if(liste.size() != 0) {
			int i = 0;
			double old = 0;
			for(int a = 0;a < liste.size();a++) {
				// Altitude is compared with the best value so far, starting at 0. If no point lies
				// above 0 m, the first point is returned.
				if(liste.get(a).getAltitude() > old) {
					old = liste.get(a).getAltitude();
					i = a;
				}
			}
			return liste.get(i);
		} else return null;
	}
	
	
	/**
	 * Returns the live list itself, not a copy.
	 */
	public List<Location> getPoints() {
		return liste;
	}
	
	@Override
	public void onDestroy ()    {
		releaseWakeLock(); //Actions when the service is completely closed
		handler.removeCallbacks(tUpdater);
		// Unregisters from the same source onCreate registered with, so later fixes stop reaching
		// this destroyed instance.
		if(!googleServicesOK) locationManager.removeUpdates(this);
		else if(mGoogleApiClient != null) mGoogleApiClient.disconnect();
	}

	@Override
	public IBinder onBind(Intent intent) { //Actions done when the service is bind to another class 
		// Reset so the first accepted fix switches the notification to the recording text.
		locationRecieved = false;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Partial wake lock keeps the CPU running with the screen off, so fixes and backups
		// continue while the client is bound.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		wakeLock.acquire(); //Get a new instance of a wakelock to maintain constant CPU without screen on

		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) { //Actions done when the service is unbind to another class 
		releaseWakeLock();
		handler.removeCallbacks(tUpdater); //Stop updating listener
		// Returning false means the system does not call onRebind for later clients.
		return false;
	}
	
	@Override
	public void onRebind(Intent intent) {
		locationRecieved = false; //For usability, makes new notification 
	}
        
    // ============================ GPS tracking =============================================
        
	@Override
	public void onConnected(Bundle dataBundle) {
		// Requests high-accuracy fused updates at the same interval as the GPS path once the
		// client has connected.
		mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(INTERVALL);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}
	
	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		try {
			Toast.makeText(this, R.string.failed_to_connect_to_google_play_services, Toast.LENGTH_LONG).show();	
		} catch(Exception e) {/* Service has been stopped */}
	}
	
	@Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
    	Toast.makeText(this, R.string.gps_is_on, Toast.LENGTH_LONG).show();
    	// Chooses the text by whether a fix has already been accepted.
    	if(!locationRecieved)
    		updateNotification(getString(R.string.waiting_for_gps));
    	else updateNotification(getString(R.string.recording_track));
    }
	
	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, R.string.gps_is_off_please_turn_it_on_to_start_tracking_, Toast.LENGTH_LONG).show();
		updateNotification(getString(R.string.not_recording));
	}
	
	/**
	 * Does nothing until setToForeground has set contentIntent, because makeNotification returns
	 * null before that.
	 */
	private void updateNotification(String text) {
		Notification not = makeNotification(text);
		if(not != null) {
			NotificationManager notifManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.notify(ONGOING_NOTIFICATION_ID, not);
		}
	}
	
	/**
	 * Sets the activity that the notification opens and puts the service in the foreground,
	 * showing the waiting text until a fix is accepted.
	 */
	public void setToForeground(Class<?> activity) {
		locationRecieved = false;
		contentIntent = new Intent(this, activity);
		Notification notification = makeNotification(getString(R.string.waiting_for_gps));
		startForeground(ONGOING_NOTIFICATION_ID, notification); //Always show icon when service is running
	}
	
	private Notification makeNotification(String text) {
		if(contentIntent == null) return null;
		// Rebuilt on every call with request code 0 and no flags, and kept so removeNotification
		// can cancel it.
		contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, 0);
		Notification notification = new NotificationCompat.Builder(this)
       	.setContentTitle(getString(R.string.app_name))
       	.setContentText(text)
       	.setSmallIcon(R.drawable.ic_menu_track)
       	.setWhen(System.currentTimeMillis())
       	.setContentIntent(contentPendingIntent)
       	.setTicker(getString(R.string.recording_track))
       	.build();
		return notification;
	}
	
	/**
	 * A non-null listener gets its first polyline after 3 s, then every 30 s through TrackUpdater;
	 * null stops the loop.
	 */
	public void setTrackListener(TrackListener listener) {
		this.listener = listener;
		if(listener == null) handler.removeCallbacks(tUpdater);
		else handler.postDelayed(tUpdater, 3000);
	}
	
	public void setOnTrackSavedListener(OnTrackSavedListener listener) {
		sListener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes with an accuracy radius over 30 m are discarded.
		if(location.getAccuracy() > 30) return;
		if(liste.size() > 0) {
			// Fixes closer than 3 m to the last kept point are dropped, so standing still adds no
			// points: a fix 2.5 m away is ignored, one 3 m away is kept.
			if(location.distanceTo(liste.get(liste.size() -1)) < 3) return;
		}
		if(!locationRecieved) { 
			locationRecieved = true;
			updateNotification(getString(R.string.recording_track));
		}
		liste.add(location); 
		// The timer resets even when the backup is skipped, so short tracks also move to the next,
		// longer interval.
		if(System.currentTimeMillis() - sisteBackup > backupTid) {
			backupTid += 30000; 
			// Only tracks with more than 10 points are backed up.
			if(liste.size() > 10) new BackupSaver().execute(); //saves backup at steadily growing intervals
			sisteBackup = System.currentTimeMillis();
		}
	}
	
	public boolean saveTrack(String name) {
		return lagre(this, name);
	}
	
	public PolylineOptions getLine() {
		PolylineOptions linje = new PolylineOptions();
		for(int a = 0;a < liste.size();a++) {
			linje.add(new LatLng(liste.get(a).getLatitude(), liste.get(a).getLongitude()));
		}
		return linje;
	}
	
        // ====== Saving and backup ========================
        
	public boolean lagre(Context context, String fil) {
		// True only means the save task was started; the outcome arrives through sListener. Path
		// characters are replaced first, so "a/b?" becomes "a.b-".
		boolean ok = false;
		//Clean filename from BAD characters
		fil = fil.replace('/', '.'); fil = fil.replace('\\', '-');
		fil = fil.replace('?', '-'); fil = fil.replace('*', '+');
		int state = checkExternalMedia();
		// Below 2, external storage is not writable and nothing is started.
		if(state < 2) return ok;
		else {
			new Lagre(context, fil).execute();
			ok = true;
		}
		return ok;
	}

	private class Lagre extends AsyncTask<String, Object, Boolean> {

		public String file = null;
		public Context context = null;

		public Lagre(Context context, String fil) {
			this.context = context;
			// Resolves and creates an empty target file in the constructor, on the calling thread,
			// before the task runs.
			file = getFile(context, fil);
			if(file == null) {
				// The toast is posted to the main looper, so it works whichever thread built the
				// task.
				android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run()   {
						Toast.makeText(TrackRecorder.this, R.string.please_write_a_valid_file_name, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Stays null when no file could be created, which onPostExecute reports as a save
			// error.
			Boolean ok = null;
			if(file != null) {
				String navn = new File(file).getName();
				ok = false;
				BufferedWriter br = null;
				try {
					br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf8"));
					// The track name is the file name with its .gpx extension, with "]]>" replaced
					// so it cannot close the CDATA section early.
					br.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<gpx\n" +
					"version=\"1.1\"\n" + 
					"creator=\"" + getString(R.string.app_name) + "\"\n" +
					"xmlns=\"http://www.topografix.com/GPX/1/1\"\n" +
					"xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"\n" +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">\n" + 
					"<metadata>\n" + //Optional field
					"<name><![CDATA[" + navn.replace("]]>", "---") + "]]></name>\n" +
					"<desc><![CDATA[]]></desc>\n" +
					"</metadata>\n" +
					"<trk>\n" +
					"<name><![CDATA[" + navn.replace("]]>", "---") + "]]></name>\n" +
					"<desc><![CDATA[]]></desc>\n" +
					"<extensions><topografix:color>c0c0c0</topografix:color></extensions>\n" +
					"<trkseg>\n");
					SimpleDateFormat sdf = SporLeser.getDateFormatter();
					for(int a = 0;a < liste.size();a++) {
						Location sted = liste.get(a);
						// A point that fails to format is skipped, but the newline after it is
						// still written.
						try {
							String linje = "<trkpt lat=\"" + sted.getLatitude() +
							"\" lon=\"" + sted.getLongitude() + "\">" + "\n" + 
								"<ele>" + sted.getAltitude() + "</ele>\n" + 
								"<time>" + sdf.format(new Date(sted.getTime())) + "</time>" +
								"\n</trkpt>";
							br.write(linje); 
						} catch(Exception e) {} 
						br.newLine();
					}
					br.write("</trkseg>\n" +
					"</trk>\n" +
					"</gpx>");
					ok = true; //Everything was ok :-)
				} catch (Exception e) {
					ok = false;
				} finally {
					try {
						// br is null if the stream could not be opened; the resulting exception is
						// caught here and the save counts as failed.
						br.close(); //closes the streams
					} catch (Exception e) {
						ok = false;
					}
				}
			}
			return ok;
		} //end: doInBackground

		@Override
		protected void onPostExecute(Boolean success) {
			// The media scan and onTrackSaved run only after a complete write.
			if(success != null && success) {
				scanMedia(file, context);
				if(sListener != null) sListener.onTrackSaved();
			} else if(sListener != null) sListener.onSaveError();
		}

		/**
		 * Broadcasts a scan request so the new file is picked up by the media scanner.
		 */
		private void scanMedia(String path, Context context){        
			File file = new File(path);
			Uri uri = Uri.fromFile(file);
			Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			context.sendBroadcast(scanFileIntent);
		}
	}

	/**
	 * Nulls the field after release, so repeated calls from onUnbind, onDestroy and
	 * removeNotification are harmless.
	 */
	private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
    	}
    }

	private void notAvailable(Context context) {
    	Toast.makeText(context, R.string.external_storage_not_available, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns 2 when storage is readable and writable, 1 when read-only, and 0 otherwise.
     */
    private int checkExternalMedia() {
        int ok = 0;
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state)) { //Ready to write and read
            ok = 2;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            //We can only read the media
            ok = 1;
        } else { //Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            ok = 0;
        }
        return ok;
    }

    /**
     * Returns null for an empty name, unwritable storage or a failed create. If "tur.gpx" exists,
     * it tries "tur-2.gpx", then "tur-3.gpx", until a free name is found.
     */
    private String getFile(Context context, String navn) {
        if(checkExternalMedia() >= 2) { //We have SD-card to write on
            if(navn == null || navn.length() == 0) {
            	return null;
            } else {
            	File root = Environment.getExternalStorageDirectory();
            	File folder = new File(root.getAbsolutePath() + File.separator + context.getString(R.string.external_directory));
            	folder.mkdirs(); //Creates dirs
                String fil = folder.getAbsolutePath() + File.separator + navn + ".gpx";
                if(new File(fil).exists()) { //Filen finnes fra før. Nummererer...
                	int nr = 1;
                	do {
                		nr++;
                		fil = folder.getAbsolutePath() + File.separator + navn + "-" + nr + ".gpx";
                	} while(new File(fil).exists());
                }
                try {
                	boolean ok = new File(fil).createNewFile(); //lag tom fil
                	if(ok) return fil;
                } catch(Exception e) { return null; }
            }
        } else notAvailable(context);
        return null;
    }
    
    // ===== BACKUP SYSTEM ================
    
    private File getDir() {
    	return getExternalFilesDir(null);
    } 
    
    /**
     * When only the older copy exists, it is renamed to the current name, so loadBackup always
     * reads one fixed file.
     */
    private boolean hasBackup() {
    	try {
    		File bFile1 = new File(getDir() + File.separator + "track.bak");
    		if(bFile1.exists()) return true;
    		File bFile2 = new File(getDir() + File.separator + "track_old.bak");
    		if(bFile2.exists()) {
    			bFile2.renameTo(bFile1); return true;
    		}
    		else return false;
    	} catch(Exception e) {
    		return false;
    	}
    }
    
    /**
     * Removes both backup generations so the next onCreate does not resume a finished track.
     */
    public void deleteBackup() {
    	try {
    		File bFile2 = new File(getDir() + File.separator + "track_old.bak");
    		if(bFile2.exists()) bFile2.delete();
    		File bFile1 = new File(getDir() + File.separator + "track.bak");
    		if(bFile1.exists()) bFile1.delete();
    	} catch(Exception e) {
    	}
   	}
    
    /**
     * Writes the backup off the main thread, then restarts the interval timer once it is done.
     */
    private class BackupSaver extends AsyncTask<Object,Object,Object> {
    	@Override
    	protected Object doInBackground(Object... params) {
    		// Save backup to file
    		saveBackup();
    		return null;
    	}
    	@Override
        protected void onPostExecute(Object obj) {
			sisteBackup = System.currentTimeMillis();
    	}
    }
    
    private class BackupLoader extends AsyncTask<Object,Object,Object> {
    	@Override
    	protected Object doInBackground(Object... params) {
    		// Load from backup, keep the current list if nothing could be read
    		ArrayList<Location> backup = loadBackup();
    		return backup;
    	}
    	@Override
        protected void onPostExecute(Object obj) {
    		// The list is swapped in only when a backup was read, here on the main thread where
    		// fixes are added; fixes recorded while the backup loaded follow its points.
    		ArrayList<Location> backup = (ArrayList<Location>) obj;
    		if(backup != null) { backup.addAll(liste); liste = backup; }
    		sisteBackup = System.currentTimeMillis();
    	}
    }
	
    /**
     * Rotates files so a crash during this write still leaves the previous backup as
     * track_old.bak, which hasBackup promotes.
     */
    private boolean saveBackup() {
    	boolean success = false; 
    	File bFile1 = null; File bFile2 = null;
		// Remove old
		try {
			bFile2 = new File(getDir() + File.separator + "track_old.bak");
			if(bFile2.exists()) {
				bFile2.delete();
			} 
		} catch(Exception e) {}
		// Rename new to old if exist
		try {
			bFile1 = new File(getDir() + File.separator + "track.bak");
			if(bFile1.exists()) bFile1.renameTo(bFile2);
		} catch(Exception e) {}
		// Save new file
		try { 
			bFile1 = new File(getDir() + File.separator + "track.bak");
		} catch(Exception e) {}
		
		DataOutputStream out = null;
		try {
			 out = new DataOutputStream(new FileOutputStream(bFile1));
			 // Write every object in the list
			out.writeInt(liste.size());
			for(int a = 0;a < liste.size();a++) {
				Location l = liste.get(a);
				out.writeLong(l.getTime());
				out.writeDouble(l.getLatitude());
				out.writeDouble(l.getLongitude());
				out.writeDouble(l.getAltitude());
			}
			success = true;
		} catch(Exception e) {
		} finally {
			try {
				out.close();
			} catch(Exception e) {
				success = false;
			}
		}
		return success;
    } 
    
    /**
     * Reads the format saveBackup writes and tags each point with the GPS provider name.
     */
    private ArrayList<Location> loadBackup() {
    	ArrayList<Location> nl = new ArrayList<Location>();
    	try {
    		File bFile1 = new File(getDir() + File.separator + "track.bak");
    		DataInputStream in = null;
    		try {
    			 in = new DataInputStream(new FileInputStream(bFile1));
    			 int count = in.readInt();
    			 for(int a = 0;a < count;a++) {
    				 Location l = new Location(LocationManager.GPS_PROVIDER);
    				 l.setTime(in.readLong()); l.setLatitude(in.readDouble());
    				 l.setLongitude(in.readDouble()); l.setAltitude(in.readDouble());
    				 nl.add(l);
    			 }
    		} catch(Exception e) {
    			// Any read error, such as a truncated file, discards everything read so far.
    			nl = null;
    		} finally {
    			try {
    				in.close();
    			} catch(Exception e) {
    				nl = null;
    			}
    		}
    	} catch(Exception e) {nl = null;}
    	// An empty backup also returns null, so BackupLoader keeps the current list.
    	if(nl != null && nl.size() > 0) return nl;
    	else return null;
    }

	public int getNumPoints() {
		return liste == null ? 0 : liste.size();
	}
	
	/**
	 * Removes the ongoing notification, cancels its pending intent and lets the CPU sleep again.
	 */
	public void removeNotification()
	{
		NotificationManager notifManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancel(ONGOING_NOTIFICATION_ID);
		if(contentPendingIntent != null) contentPendingIntent.cancel();
		releaseWakeLock();
	}
}
