/*
 * Serves 256x256 map tiles from a disk cache in the app's external files directory and fetches
 * missing or week-old tiles in the background from a URL template with {z}, {x} and {y}
 * placeholders. The constructor starts DirReader, which prunes old cache files and then builds the
 * in-memory MTile list from the remaining file names. Until that list arrives, getTile returns
 * null for every request. Each MTile moves from TILE_NEW to TILE_DOWNLOAD when a Nedlaster starts,
 * then to TILE_READY on success or back to TILE_NEW on failure. Nedlaster reports to the
 * TileListener through TilesChanged and the count of tiles still downloading, and onDestroy
 * cancels pending downloads.
 */
package com.solmevel.android.kompass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MyUrlTileProvider implements TileProvider
  {
    /**
     * Lifecycle states stored in MTile.state; only TILE_READY tiles are read from disk.
     */
    public static final int TILE_NEW = 0;
    public static final int TILE_DOWNLOAD = 1;
    public static final int TILE_READY = 2;

    private Context       context;
    private String        baseUrl;
    /**
     * Stays null until DirReader.onPostExecute assigns the list built from the cache directory.
     */
    private ArrayList<MTile> liste = null;
    private TileListener  listener = null;

    public interface TileListener
    {
      public void updateDownload(int antall);
      public void TilesChanged();
    }

    public MyUrlTileProvider(Context inst, TileListener listener, int widhttiles, int heighttiles, String baseUrl)
    {
        this.listener = listener;
        this.baseUrl = baseUrl;
        context = inst;

        DirReader dr = new DirReader();
        dr.execute();
    }

    private File getDir()
    {
      
      return context.getExternalFilesDir(null);
    }

    /**
     * Returns true whenever the system reports an active NetworkInfo, whatever its connection
     * state.
     */
    private boolean isNetworkConnected() 
    {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      if (ni == null) {
         // There are no active networks.
         return false;
      } else
         return true;
    }
    
    /**
     * Runs the state machine for one tile; a null return means no image is available yet, and a
     * later TilesChanged call lets the listener ask again.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) 
    {
      byte[] image = null;
      Tile tile = null;
      // The cache scan has not finished, so the tile is neither looked up nor queued.
      if (liste==null)
      	return tile;
      MTile m = finnTile(x,y,zoom);
      // An unseen coordinate is added as TILE_NEW, so the branch below starts its first download.
      if (m==null)
      {
      	//tile-objektet ble ikke funnet i data-listen.
      	m = new MTile(x,y,zoom);
      	liste.add(m);
      }
      
      // A download is started only when a network is present; either way nothing is drawn until
      // the file exists.
      if (m.getState()==TILE_NEW)
      {
      	//tile er ikke nedlastet.
      	if (isNetworkConnected())
      						m.lastNedASync();
        return tile;
      	
      		
      } else if (m.getState() == TILE_DOWNLOAD)
      	return tile;

      else
      {	
      	//eldre enn 7 døgn? laster den ned på nytt.
      	if (m.dato<System.currentTimeMillis()-1000l*60l*60l*24l*7l)
      	{
      		// The stale file is still read and served below while the fresh copy downloads; the
      		// limit is 1000*60*60*24*7 = 604,800,000 ms.
      		if (isNetworkConnected())
      		{
      			m.state = TILE_DOWNLOAD;
      			m.lastNedASync();
      		}
      	}
      	
      	File f = new File(filnavnP(x,y,zoom));
      	image = getFileBytes(f);
      	// A missing or undecodable file resets the tile to TILE_NEW, so the next request downloads
      	// it again.
      	if (image==null)
      	{
      		m.state = TILE_NEW;
      		return tile;
      	}
      	tile = new Tile(256, 256, image);
      }

      return tile;
    }

    /**
     * Linear scan comparing coordinates through MTile.equals(int,int,int); returns null when no
     * entry matches.
     */
    private MTile finnTile(int x,int y,int zoom)
    {
      //finner og returnerer tile-objekt.
      for (int t=0;t<liste.size();t++)
      {
        if (liste.get(t).equals(x,y,zoom))
          return liste.get(t);
      }
      return null;
    }
    
    /**
     * Example: x=3, y=5, zoom=4 gives <dir>/cache3-5-4.dat, the pattern DirReader splits back into
     * coordinates.
     */
    private String filnavnP(int x,int y,int zoom)
    {
    	return getDir()+File.separator+"cache"+x+"-"+y+"-"+zoom+".dat";
    }

    
    /**
     * Returns null if the file URL cannot be built.
     */
    private URL filnavnURL(int x,int y,int zoom)
    {
    	URL urls=null;
    	try {
			urls = new URL("file://"+filnavnP(x,y,zoom));
		} catch (Exception e) {
		}
    	return urls;
    }
    
    /**
     * Reads the whole file into memory, then decodes it to check the content; returns null on any
     * read error or unless the bytes decode to exactly 256x256, so truncated downloads are
     * rejected.
     */
    public static byte[] getFileBytes(File file) {
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        byte[] buffer = new byte[4096];
        try {
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1)
                ous.write(buffer, 0, read);
        } catch (Exception e)
        {
          return null;
        }
        finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
            }       
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        
        if (ous==null)
        	return null;
        byte[] data = ous.toByteArray();
        
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
      	if (b == null || b.getWidth()!=256 || b.getHeight()!=256)
      	{
      		return null;
      	}
      	
        return data;
    }
    
    /**
     * Broadcasts a media-scanner request for the freshly written tile file.
     */
    private void scanMedia(String path)
    {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);     
    }
    
    /**
     * Copies in 1 KB chunks until end of stream; neither stream is closed here, so the caller owns
     * both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[1024]; 

        int bytesRead;

        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }
    
    /**
     * The output file is created or truncated before the connection opens, and true is returned
     * only after the full copy finishes. On a connect timeout or an IOException the partial file
     * is deleted.
     */
    public boolean downloadFromUrl(String fromUrl, String toFile)
    {
    	URL url = null;
      URLConnection conn = null;
      BufferedInputStream in = null;
      FileOutputStream out = null;
    	File outfile=null;

      try
      {
      	outfile = new File(toFile);
      	out = new FileOutputStream(outfile);
      	url = new URL(fromUrl);
        conn = url.openConnection();
      	// Waits up to 30 s for the connection and 60 s between reads before throwing
      	// SocketTimeoutException.
      	conn.setConnectTimeout(30000);
      	conn.setReadTimeout(60000);

        in = new BufferedInputStream(conn.getInputStream());
        
        try
        {
          copyStream(in, out);
        }
        catch (SocketTimeoutException ste)
        {
          // A read timeout mid-copy leaves the partial file on disk; getFileBytes rejects it later
          // unless it decodes as 256x256.
          return false;
        }
        finally
        {
          in.close();
          if (out!=null)
          {
            out.close();
            out = null;
          }
        }
      
        return true;
      }
      catch (SocketTimeoutException ote)
      {
      	try
      	{
      		if (out!=null)
      		{
      			out.close();
      			out=null;
      		}
      		outfile.delete();
      	}
      	catch (Exception e)
      	{
      		
      	}
        return false;
	      
      }
      	catch (IOException ioex)
      	{
        	try
          {
        		new File(toFile).delete();
          }
          catch (Exception e)
          {
      		
          }
        	return false;
      	}
      finally {
         // close outputstream
         try {
            // Closes the stream if an exception skipped the inner close.
            if (out!=null)
            {
              out.close();
              out = null;
            }
         } catch(Exception e) {}
      }
    }
  
    /**
     * In-memory record of one cached tile: its coordinates, its state, dato in epoch milliseconds,
     * and the task currently fetching it.
     */
    private class MTile
    {
  	  int x;
  	  int y;
  	  int zoom;
  	  long dato=0;
  	  int state=TILE_NEW;
  	  /**
  	   * Set while a download runs and cleared in onPostExecute, so onDestroy can cancel it.
  	   */
  	  Nedlaster nedlaster = null;
  	  
  	  public MTile(int x,int y,int zoom)
  	  {
  		  this.x=x;
  		  this.y=y;
  		  this.zoom=zoom;
  	  }
  	  
  	  public int getState()
  	  {
  		  return state;
  	  }
  	  
  	  /**
  	   * Overload that matches on coordinates only; Object.equals is not overridden.
  	   */
  	  public boolean equals(int x,int y,int zoom)
  	  {
  		  return (x==this.x && y==this.y && zoom==this.zoom);
  	  }
  	  
  	  public String filnavn()
  	  {
  		  return filnavnP(x,y,zoom);
  	  }
  	  
  	  public void lastNed()
  	  {
  			// Downloads on the caller's thread; a template "{z}/{x}/{y}" with zoom 4, x 3, y 5
  			// becomes "4/3/5".
  			String url = baseUrl.replace("{z}",""+zoom).replace("{x}",""+x).replace("{y}",""+y);
  			downloadFromUrl(url, filnavn());
      }
  	  
  	  public Nedlaster lastNedASync()
  	  {
  			// The state is set before the task starts, so repeated getTile calls for this tile
  			// take the TILE_DOWNLOAD branch instead of starting another task.
  			state = TILE_DOWNLOAD;
  		  
  	    nedlaster = new Nedlaster(this);
  	    nedlaster.execute();
  	    return nedlaster;
  	  }
  	  
  	  public String toString()
  	  {
  		  return "Tile x="+x+", y="+y+", zoom="+zoom+" state="+state;
  	  }
    }
    
    /**
     * Downloads one tile off the main thread; doInBackground returns 1 on success and null
     * otherwise, and onPostExecute applies the result on the main thread.
     */
    private class Nedlaster extends AsyncTask<Integer, Integer, Integer> 
    {
    	private MTile tile = null;
    	public Nedlaster(MTile tile)
    	{
    		this.tile = tile;
    	}
    	
    	
      protected Integer doInBackground(Integer... arg) 
      {
  			String url = baseUrl.replace("{z}",""+tile.zoom).replace("{x}",""+tile.x).replace("{y}",""+tile.y);
  			if (!isCancelled() && downloadFromUrl(url, tile.filnavn()))
  			{
  				return 1;
  			}

      	return null;
      }
      
      protected void onPostExecute(Integer result) 
      {
      	tile.nedlaster = null;
      	if (result!=null)
      	{
      		// A fresh timestamp restarts the seven-day staleness window checked in getTile.
      		tile.dato = System.currentTimeMillis();
      		tile.state = TILE_READY;
      		scanMedia(tile.filnavn());
          if (listener!=null)
    	      listener.TilesChanged();
      	}
      	else
      	{
  		  tile.state = TILE_NEW;
      	}
      	
        // The finished tile's state has already changed, so only other tiles still downloading are
        // counted.
        if (listener!=null)
        {
          int temp = 0;
      	  for (int t=0;t<liste.size();t++)
      	  {
      		  if (liste.get(t).state==TILE_DOWNLOAD)
      			  temp++;
      	  }
      	  listener.updateDownload(temp);
        }
        return;
      }      
    }
    
    /**
     * Prunes the cache and rebuilds the tile list from file names on a background thread, then
     * publishes it in onPostExecute.
     */
    private class DirReader extends AsyncTask<Object, Object, ArrayList<MTile>> 
    {
    	int antall = 0, ant2=0;
    	
    	
      protected ArrayList<MTile> doInBackground(Object... arg) 
      {
  		    // Thresholds are cumulative and all use this one initial count; with 600 files, every
  		    // pass up to slettFiler(168) runs, so files older than 168 hours are removed.
  		    antall = antallFiler();
      		if (antall>20)
      			slettFiler(4032);
        	if (antall>50)
      			slettFiler(2016);
        	if (antall>100)
      			slettFiler(672);
        	if (antall>250)
      			slettFiler(336);
        	if (antall>500)
      			slettFiler(168);
          if (antall>1000)
        		slettFiler(24);
          if (antall>2000)
        		slettFiler(2);
          if (antall>3000)
        		slettFiler(1);
          if (antall>4000)
        		slettFiler(0);

          ant2 = antallFiler();
          
      		
      	  ArrayList<MTile> l = new ArrayList<MTile>();
    	    File file[] = getDir().listFiles();
    	    for (int t=0;t<file.length;t++)
    	    {
    	    	String navn = file[t].getName();
    	    	if (navn.startsWith("cache") && navn.endsWith(".dat"))
    	    	{
    	    		navn = navn.substring(0,navn.length()-4); //fjern endinga
    	    		navn = navn.substring(5); //fjern prefiksen
    	    		// "cache3-5-4.dat" becomes "3-5-4" and then splits into x=3, y=5, zoom=4.
    	    		String s[] = navn.split("-");
    	    		MTile tile = new MTile(Integer.parseInt(s[0]),Integer.parseInt(s[1]),Integer.parseInt(s[2]));
    	    		// The file's modification time acts as the download time, so old files are
    	    		// refreshed by getTile's staleness check.
    	    		tile.dato = file[t].lastModified();
    	    		tile.state = TILE_READY;
    	    		l.add(tile);
    	    	}
    	    }
          return l;

      }
      
      
      
      /**
       * Counts only files matching the cache name pattern; on an exception it returns the count
       * reached so far.
       */
      private int antallFiler()
      {
    	  int antall = 0;
    	  try {
      	    File file[] = getDir().listFiles();
      	    for (int t=0;t<file.length;t++)
      	    {
      	    	String navn = file[t].getName();
      	    	if (navn.startsWith("cache") && navn.endsWith(".dat"))
      	    		antall++;
      	    }
    	  }
    	  catch (Exception e) {}
    	  return antall;
      }
      
      /**
       * Age is truncated to whole hours before the strict comparison; with timer 168, a file 169.5
       * hours old (169) is deleted and one 168.9 hours old (168) is kept.
       */
      private void slettFiler(int timer)
      {
       try {
      	    File file[] = getDir().listFiles();
      	    for (int t=0;t<file.length;t++)
      	    {
      	    	try {
          	    	long enTime = 1000l*60l*60l;
          	    	long differanse = System.currentTimeMillis()-file[t].lastModified();
          	    	differanse /= enTime;
      		    	String navn = file[t].getName();
      		    	if (navn.startsWith("cache") && navn.endsWith(".dat") && differanse>timer)
      		    	{
      		    		file[t].delete();
      		    	}
      	    	}
      	    	catch (Exception e) {}
      	    }
       }
       catch (Exception e) {}
      }

      /**
       * Runs on the main thread; from here on getTile serves and queues tiles.
       */
      public void onPostExecute(ArrayList<MTile> l) 
      {
      	liste = l;
      }      
    }
    
    /**
     * Cancels each running download with interruption; tiles not yet listed are unaffected.
     */
    public void onDestroy()
    {
    	if (liste==null)
    		return;
    	for (int t=0;t<liste.size();t++)
    	{
    		if (liste.get(t).nedlaster!=null)
    			liste.get(t).nedlaster.cancel(true);
    	}
    }
  }
