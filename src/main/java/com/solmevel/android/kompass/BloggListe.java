package com.solmevel.android.kompass;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Denne klassen brukes til å samle bloggere, matche dem med kart, lese fra URL/fil e.l.
 *
 */
public class BloggListe {
	
    private List<Blogg> liste = new ArrayList<Blogg>();
	private OnLoadCompleteListener listener = null;
	private OnMatchCompleteListener mListener=null;
	
    private BloggMatcher bloggMatcher = null;
    private Nedlaster nedlaster=null;
    /**
     * Set only by finish() and never reset. After that, hentLenker and lastNedLenker return at
     * once.
     */
    private boolean finished=false; //Skal vi stoppe å finne bloggere
    
    public interface OnLoadCompleteListener {
		public void onLoadComplete(BloggListe bloggListe, List<Blogg> liste);
	}
    
    public interface OnMatchCompleteListener { 
    	public void onMatchComplete(BloggListe bloggListe, List<Blogg> liste);
    }

    
	public void addBlogg(Blogg blogg){
		liste.add(blogg);
	}
	
	public void slettAlle(){
		if(bloggMatcher!=null)
			bloggMatcher.cancel(true);
		if(nedlaster!=null)
			nedlaster.cancel(true);
		// A cancelled download skips onPostExecute, so it is let go here and the next one can start.
		nedlaster=null;
		// The running tasks are cancelled before the list is emptied.
		liste.removeAll(liste);
	}
	
	/**
	 * Finner blogger med rapporter i nærheten av utgangspunktet og legger denne inn i en liste.
	 * Lista gir bare lenke til rapporten, og må hentes ned på et senere tidspunkt.
	 */
	public void hentLenker(Location location, List<Sted> stedListeOrginal){
		//hvis vi ikke har mer å spille i ... shutt ned
		if(finished)
			return;
		
		//Vi gjør en kopi, fordi vi ikke vil endre lista samtidig som den er i bruk
		List<Sted> stedListe = new ArrayList<Sted>(stedListeOrginal.size());
		for(int i=0;i<stedListeOrginal.size();i++)
			stedListe.add(stedListeOrginal.get(i));
		
		for(int i = 0;i<stedListe.size();i++){
			Sted sted = stedListe.get(i);
			// 100000 metres gives a 100 km radius. Only the list is copied; the Sted objects are
			// shared with the caller.
			if(sted.link!=null && sted.location.distanceTo(location)<100000){
				Blogg blogg = new Blogg(sted.navn + " - Bergentopp 200","Bergentopp 200 er en blogg om topper i Bergen. Dette er vår oppføring om " + sted.navn + ".","Ola Nordmann",sted.link,sted.location);
				blogg.setSted(sted);
				sted.antallBlogger++;
				addBlogg(blogg);
				// Clearing link on the shared Sted keeps later calls from adding the same place
				// again.
				sted.link = null;   //slik at de ikke blir hentet flere ganger
			}
		}
	}
	
	/**
	 * Sjekker om filen med turrapporter allerede har blitt hentet ned (* - ikke siste nytt?)
	 * Oppretter egen jobb for dette, som kan avbrytes hvis noen leder etter andre turrapporter.
	 */
	public void lastNedLenker(Location location, OnLoadCompleteListener listener, Context context){
		//hvis vi ikke har mer å spille i ... shutt ned
		if(finished)
			return;
		
		this.listener = listener;
		// Only one download is started at a time: onPostExecute, or slettAlle when it cancels it,
		// sets nedlaster back to null. The listener is still replaced, so the newest listener gets
		// the result.
		if(location!=null && nedlaster==null){
			nedlaster = new Nedlaster(context);
			nedlaster.execute(new Nedlastdata(location));
		}
	}
	
	/**
	 * Leser inn en blogg fra CSV format
	 * @param br Datakilden
	 * @return Bloggen
	 * @throws IOException
	 */
	private Blogg parseCSVBlogg(BufferedReader br) throws IOException{
		// A record has 11 fields: title, ingress, three skipped, user, url, latitude, longitude,
		// two skipped. End of input at the title or ingress returns null. End of input later makes
		// replace throw, which the reader reports as FEIL_LESING.
		Blogg blogg=null;
		String tittel, bruker, url, ingress;
		Location location = new Location("gps");

		
		tittel = nextToken(br);
		if(tittel==null) { return null;}
   
		ingress = nextToken(br);
		if(ingress==null) { return null;}
   
		nextToken(br);
		nextToken(br);
		nextToken(br);
		
		bruker = nextToken(br);
		url = nextToken(br);
   
		location.setLatitude(Double.parseDouble(nextToken(br).replace(',', '.')));
		location.setLongitude(Double.parseDouble(nextToken(br).replace(',', '.')));
		
		nextToken(br);
		nextToken(br);
   
		blogg = new Blogg(tittel, ingress, bruker, url, location);
	
		return blogg;   
	}
	
	/**
	 * Reads one character at a time up to an unquoted comma or newline. Quotes toggle quoted mode
	 * and are dropped: "1,5",x gives 1,5, which parseCSVBlogg turns into 1.5. End of stream
	 * returns null even if characters were read, so a last field with no separator after it is
	 * lost.
	 */
	private String nextToken(BufferedReader br) throws IOException{
		int i;
		char c=' ';
		String tekst="";
		boolean anf=false;

		do {
			i = br.read();
			if(i>=0){
				c = (char)i;
				if(c=='"')
					if(anf)
						anf=false;
					else
						anf=true;
				if(c!='"' && (anf || (!anf && !skilleTegn(c))))
					tekst += c;
			} 
		} while(i != -1 && (anf || (!anf && !skilleTegn(c))));
		
		if(i==-1)
			tekst=null;
		
		return tekst;
	}
	private boolean skilleTegn(char c) {
		return c==',' || c=='\n'; 
	}
	
	public int size(){
		return liste==null ? 0 : liste.size();
	}
	
	public Blogg get(int index){
		return liste==null ? null : liste.get(index);
	}
	
	/**
	 * Works on a copy of the place list and always returns true.
	 */
	public boolean matchBlogger(List<Sted> stedListe, OnMatchCompleteListener mListener, Context context){
		this.mListener = mListener;
		bloggMatcher = new BloggMatcher(context, stedListe);
		bloggMatcher.execute();
		return true;
	}
	
	public void finish(){
		if(bloggMatcher!=null) bloggMatcher.cancel(true);
		if(nedlaster!=null) nedlaster.cancel(true);
		finished=true;
	}

	
	private class BloggMatcher extends AsyncTask<Object,Object,Object> {

		private List<Sted> stedListe;
		// A copy taken on the UI thread, which may clear or add to liste while this task runs.
		private List<Blogg> blogger = new ArrayList<Blogg>(liste);
		private int startIndex = 0;
	    
		public BloggMatcher(Context context, List<Sted> sl){
			stedListe = new ArrayList<Sted>(sl.size());
			for(int i=0;i<sl.size();i++)
				stedListe.add(sl.get(i));
		}
		
		protected Object doInBackground(Object... arg) {
			// The size is fixed at the start, so blogs added later are not matched in this run.
			// Only blogs without a place are matched, to the nearest place within 6 km, and that
			// place's count goes up.
			final int listeSize = blogger.size();
			for (int i=0; i<listeSize;i++){
				if(this.isCancelled()){
					break;
				}
				if(blogger.get(i).getSted()==null){
					Sted sted = nermesteSted(blogger.get(i).getLocation(), stedListe, 6);
					if(sted!=null){
						sted.antallBlogger++;
						blogger.get(i).setSted(sted);
					}
				}
			}
			return null;		
		}
		

		/**
		 * AsyncTask runs this on the UI thread and skips it when the task was cancelled.
		 */
		protected void onPostExecute(Object result){
			stedListe = null;
			if(mListener!=null)
				mListener.onMatchComplete(BloggListe.this,liste);
		}
		
		/*****************************************************************************
		 * Finner "nermeste sted" til location i lista.
		 * Skipper bruker-lagde steder 
		 * @param bloggLocation				Posisjonen som vi skal finne nermeste sted til
		 * @param stedListe					Lista over alle registrerte steder
		 * @param maxKilometer				Hvor langt unna kan stedet være
		 * @return							Det nermeste stedet
		 ******************************************************************************/
		private Sted nermesteSted(Location bloggLocation, List<Sted> stedListe, int maxKilometer){
			return nermesteSted(bloggLocation, stedListe, maxKilometer, false);
		}

		/*****************************                      
		 * @param bloggLocation				Posisjonen som vi skal finne nermeste sted til
		 * @param stedListe					Lista over alle registrerte steder
		 * @param maxKilometer				Hvor langt unna kan stedet være
		 * @param taMedEgne					Om bruker-lagde steder skal med i søket 
		 * @return							Det nermeste stedet
		 *****************************/
		private Sted nermesteSted(Location bloggLocation, List<Sted> stedListe, int maxKilometer, boolean taMedEgne){
			// Distances are in km. Starting r at maxKilometer keeps places beyond the limit out.
			// Jitter under 0.001 km on both sides breaks ties at random. Places of stedType
			// 3 are skipped unless taMedEgne is set. Anything under 0.1 km (100 m) ends the
			// search.
			float r = maxKilometer;
			Sted sted = null;
			float avstand;
			int slutt, start;
			start = startIndex;
			slutt = stedListe.size();
			
			for(int i=start;i<slutt;i++){
				avstand = bloggLocation.distanceTo(stedListe.get(i).location)/1000;
				//tilfeldighet avgjør hvis to steder er like langt unna
				if((avstand+Math.random()/1000)<(r+Math.random()/1000)
						&& (taMedEgne || stedListe.get(i).stedType!=3)){
					r = avstand;
					sted = stedListe.get(i);
					if(r<0.1) return sted; //nært nok, ingen grunn til å lete videre
				}
			}
			return sted;
		}

	}

	
	private class Nedlastdata {
		public Location location;
		
		public Nedlastdata(Location location){
			this.location = location;
		}
	}

	
	private class Nedlaster extends AsyncTask<Nedlastdata,Integer,Integer> {

		private long tid;
	    private float lat, lon;
	    private Context context;
	    // Filled on the background thread and handed over to liste in onPostExecute, on the UI thread.
	    private List<Blogg> nye = new ArrayList<Blogg>();
	    
	    private static final int FEIL_NEDLASTING=0,FEIL_LESING=1,OK=2;
	    
		public Nedlaster(Context context){
			this.context=context;
		}
		
		public void downloadFromUrl(String downloadUrl, String fileName) throws IOException{
		    // An IOException reaches doInBackground, which reports FEIL_NEDLASTING. A download cut
		    // off midway leaves the part already written in the file.
		    InputStream is = null;
		    FileOutputStream fos = null;
		    try{
		    	URL url = new URL(downloadUrl);
		    	File file = new File(fileName);

		    	URLConnection ucon = url.openConnection();
		    	// 15 s to connect, 60 s between reads.
		    	ucon.setConnectTimeout(15000);
		    	ucon.setReadTimeout(60000);

		    	if(!isCancelled()){
		    		is = ucon.getInputStream();
		    		BufferedInputStream bis = new BufferedInputStream(is);

		    		fos = new FileOutputStream(file);
		    		
		    		int current;
		    		while ((current = bis.read()) != -1){
		    			fos.write((byte) current);
		    		}
		    		bis.close();
		    		fos.flush();
		    		fos.close();
		    	}

		    } 
		    finally {
		    	// Both streams are closed also when a read or write fails.
		    	if(is!=null) try{ is.close(); } catch(IOException e){}
		    	if(fos!=null) try{ fos.close(); } catch(IOException e){}
		    }
			
		}
		
		private String getBloggFileName(){
			return context.getExternalFilesDir(null)+File.separator + "blogg.csv";
		}		
		
		@Override
		protected void onPreExecute(){
			// Position and time of the last load; all default to 0 before the first one.
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			lat = p.getFloat("blogg_lat", 0);
			lon = p.getFloat("blogg_lon", 0);
			tid = p.getLong("blogg_time", 0);
		}
		
		@Override
		protected Integer doInBackground(Nedlastdata... arg) {
			Integer svar = null;
			int resultat = OK;
			Location location = arg[0].location;
			Location loc = new Location("gen");
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			
			BufferedReader br = null;

			if(!isCancelled()){
				// Download again when there is no file, the last load is over 24 h old (86 400 000
				// ms), or we have moved more than 5 km since then.
				if((new File(getBloggFileName())).exists()==false || System.currentTimeMillis()-tid>24*60*60*1000 || loc.distanceTo(location)>5000){
					try{
						downloadFromUrl(
								"http://www.fjellforum.no/interface/tripReport/api.php?method=nearby&lat=" + location.getLatitude() +
								"&lon=" + location.getLongitude() + 
								"&radius=100&max=200&format=csv", 
								getBloggFileName()
						);
						// Saved to preferences in onPostExecute, so the next 5 km check measures
						// from here.
						lat = (float)location.getLatitude();
						lon = (float)location.getLongitude();
					} catch(Exception e){
						//hva gjør vi... har nok ikke internett
						resultat = FEIL_NEDLASTING;  //Settes bare når vi ikke kan laste ned. Leser allikevel fra den gamle rapportlista, hvis den finnes
					}
				}
			}
			
			if(!isCancelled()){
				try {
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(getBloggFileName()));
					br = new BufferedReader(new InputStreamReader(in));
					Blogg blogg;
					do{
						if(isCancelled()){
							break;
						}
						blogg = parseCSVBlogg(br);
						if(blogg!=null)
							nye.add(blogg);
						
					} while (blogg!=null);
					
				} catch (Exception e) { 
					//dette er også en feil. A failed download is still reported as such.
					if(resultat==OK)
						resultat = FEIL_LESING;
				}

				if(br!=null){
					try{ br.close(); } catch(Exception er){}
				}
				
				svar = resultat;
			}
				
			// Null only when cancelled, and then onPostExecute is not called.
			return svar;
		}
		
		
		@Override
		protected void onPostExecute(Integer result){
			nedlaster = null;
			liste.addAll(nye);
			switch(result){
			case FEIL_NEDLASTING: Toast.makeText(context,context.getResources().getString(R.string.kunne_ikke_lese_fra_fjellforum_no),Toast.LENGTH_SHORT).show(); break;
			case FEIL_LESING: Toast.makeText(context,context.getResources().getString(R.string.feil_under_lesing_av_blogger),Toast.LENGTH_SHORT).show(); break;
			}

			// Nothing is saved when the download failed, so the next load tries again. The current
			// time is saved even when the download was skipped. The 24 h check therefore counts
			// from the last load.
			if(result!=FEIL_NEDLASTING){
				SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
				p.putFloat("blogg_lat", lat);
				p.putFloat("blogg_lon", lon);
				p.putLong("blogg_time", System.currentTimeMillis());
				p.commit();
			}
			if(listener!=null)
				listener.onLoadComplete(BloggListe.this,liste);
		}
		
	}
	
}
