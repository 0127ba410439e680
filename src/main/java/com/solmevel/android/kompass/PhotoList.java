package com.solmevel.android.kompass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hjelpeklasse for presentasjon av nærliggende bilder
 */
public class PhotoList
{

  /**
   * Filtered subset of alle that the adapter shows, kept sorted by compareTo. Each read builds
   * its own list and hands copies of it over on the UI thread, where the adapter reads.
   */
  private List<Photo> liste = new ArrayList<PhotoList.Photo>();     // Komplett liste over nærliggende bilder

  /**
   * Every geotagged photo found on storage. It is scanned from disk only while empty, so later
   * reads just filter it again.
   */
  private List<Photo> alle = new ArrayList<PhotoList.Photo>(); // Alle bilder med posisjon

  // Lesetråd
  private Reader reader = null;

  // Bildeteknisk
  private BaseAdapter adapter;

  // Kompassdata for samling av bildene
  private Location location = null;

  // GPS spor
  private List<Location> track = null;

  private PhotoReadListener listener = null;

  private int metode = METODE_STED;

  // Status
  public static final int STATUS_READING = 0;      // Klar til lesing

  public static final int STATUS_DONE = 1;         // Ferdig med lesing

  public static final int STATUS_NONE = 2;         // Fant ingen bilder

  public static final int STATUS_ERROR = 3;         // Kan ikke lese bilder

  // Metoder
  private static final int METODE_STED = 1;
  private static final int METODE_SPOR = 2;

  /**
   * Litt informasjon om hvert enkelt bilde
   */
  public class Photo implements Comparable<Photo>  {

    Location location = null; // Stedet hvor bildet er tatt

    String file = null;       // Filen hvor bildet er lagret

    Bitmap bitmap = null; // Sammendragsbilde

    /**
     * Ny initialisering
     *
     * @param file
     *          Filen det gjelder
     * @param l
     *          Posisjon det gjelder
     */
    public Photo(String file, Location l) {
      this.location = l;
      this.file = file;
    }

    /**
     * Laster inn en forhåndsvisningsutgave
     */
    public void loadPreview() {
      if (bitmap == null) {
        bitmap = getScaledBitmap(file, 100);
      }
    }

    /**
     * Fjerner forhåndsvisningsutgaven
     */
    public void unloadPreview() {
      if (bitmap != null)
        bitmap.recycle();

      bitmap = null;
    }

    @Override
    public int compareTo(Photo arg0) {
      int ret = 0;
      // Sort order depends on the outer metode and location at the moment of sorting. Place mode
      // puts nearer photos first; photos at the same distance compare as equal.
      if(metode == METODE_STED) {
        double avstandDette = location.distanceTo(PhotoList.this.location);
        double avstandAndre = arg0.location.distanceTo(PhotoList.this.location);

        ret = 0;
        if (avstandDette > avstandAndre) { ret = 1; } else if (avstandDette < avstandAndre) { ret = -1; }
      } else if (metode == METODE_SPOR) {
        // Track mode orders by capture time, earliest first.
        if (location.getTime() == arg0.location.getTime()) { return 0; }
        if (location.getTime() < arg0.location.getTime()) { return -1; }
        ret = 1;
      }
      return ret;
    }

  }

  public void readPhotos(PhotoReadListener l, Location loc){
    listener = l;

    if(reader != null) {
      // A new position within 100 m of the last one leaves a running read alone. cancel(false)
      // does not interrupt the worker thread, and a cancelled AsyncTask skips onPostExecute.
      if (location != null && (location.distanceTo(loc) < 100)) { return; }
      reader.cancel(false);
    }

    // Moving 100 m or more empties the shown list at once. A smaller move keeps the old photos
    // visible until the new read rebuilds the list.
    if(location != null) {
      if ( (location.distanceTo(loc) >= 100))  // 100 meters
        liste.clear();
    }

    location = loc;

    metode = METODE_STED;

    // Start trådsjobbet
    reader = new Reader();
    reader.execute();
  }

  public void readPhotos(PhotoReadListener l, List<Location> spor) {
    listener = l;

    if(reader != null) {
      // List.equals compares element by element, so passing the same track while a read runs is
      // ignored.
      if ( (spor.equals(track)) ) { return; }
      reader.cancel(false);
    }
    // Track mode always starts from an empty list.
    liste.clear();
    track = spor;

    metode = METODE_SPOR;

    // Start trådsjobbet
    reader = new Reader();
    reader.execute();
  }

  /**
   * Lager adapteren som viser bildene
   */
  public ListAdapter getAdapter(Context context)
  {
  // Kept so the reader can call notifyDataSetChanged. onStop drops it, so progress updates stop
  // reaching the view.
  adapter = new ImageAdapter(context);
  return adapter;
  }

  public void onStop()
  {
  adapter = null;

  }

  /**
   * Nullstill alle forhåndsvisningsbildene
   */
  public void unloadPreviews() {
    // Walks alle, not liste, so previews of filtered-out photos are freed too.
    for(int i = 0; i<alle.size(); i++) {
      alle.get(i).unloadPreview();
    }
  }

  /**
   * Legger til det oppgitte bildet i listen
   *
   * @param file
   *          Filen bildet er lagret i
   * @param l
   *          Geografisk posisjon
   */
  public void addPhoto(String file, Location l)
  {
    // Before the first read alle is empty, and that read finds the saved file on disk with the rest.
    if (alle.size() > 0)
      alle.add(new Photo(file, l));
  }

  /**
   * Hjelpen vår for å sjekke status på media
   *
   * @return Tilgang (0 = not available, 1 = read, 2=write)
   */
  private int checkExternalMedia()  {
    // readPhotosImp needs 2 (mounted writable), so a read-only card yields no photos.
    int ret = 0;

    String state = Environment.getExternalStorageState();

    // Sjekk filstatus
    if (Environment.MEDIA_MOUNTED.equals(state))     {
      ret = 2;
    }
    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))     {
      ret = 1;
    }

    return ret;
  }

  /**
   * Henter inn GPS-del av EXIF
   *
   * @param exif
   *          Det vi leser informasjon fra
   * @return Utregnet tid
   */
  private long getGpsDateTime(ExifInterface exif) {
    // Returns -1 when either GPS tag is missing or the text does not parse. Parsing with a
    // ParsePosition returns null instead of throwing.
    long ret = -1;

    // Hent tidsstreng fra gps
    String gpsDate = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
    String gpsTime = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);

    if (gpsDate == null || gpsTime == null)
      return (-1);

    String gpsDateTime = gpsDate + ' ' + gpsTime;

    // Hvis alt gikk bra dukker det opp en dato-tid
    if (gpsDateTime != null) {


      // Definer formatet for datoen
      SimpleDateFormat df;
      ParsePosition pos = new ParsePosition(0);
      Date datetime;
      try {
        df = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");

        // Parse dato/tid
        datetime = df.parse(gpsDateTime, pos);
        if (datetime != null) {
          ret = datetime.getTime();
        }
      } catch (IllegalArgumentException e) {

      }
    }


    return( ret);
  }

  /**
   * Konvertere grader fra GPS
   *
   * @return Resultat av konverteringen
   */
  private Float convertToDegree(String stringDMS){
    Float result = null;
    // EXIF stores degrees, minutes and seconds each as a rational "n/d". Example:
    // "59/1,54/1,3000/100" gives 59 + 54/60 + 30/3600 ≈ 59.9083. Malformed text throws, and
    // readDir then skips the file.
    String[] DMS = stringDMS.split(",", 3);

    String[] stringD = DMS[0].split("/", 2);
    Double D0 = new Double(stringD[0]);
    Double D1 = new Double(stringD[1]);
    Double FloatD = D0/D1;

    String[] stringM = DMS[1].split("/", 2);
    Double M0 = new Double(stringM[0]);
    Double M1 = new Double(stringM[1]);
    Double FloatM = M0/M1;

    String[] stringS = DMS[2].split("/", 2);
    Double S0 = new Double(stringS[0]);
    Double S1 = new Double(stringS[1]);
    Double FloatS = S0/S1;

    result = new Float(FloatD + (FloatM/60) + (FloatS/3600));

    return result;
  };


  // Denne adapteren lar meg vise bilder på eget sted
  private class ImageAdapter extends BaseAdapter
  {
    private Context mContext;

    public ImageAdapter(Context c)
    {
      mContext = c;
    }

    @Override
    public int getCount()
    {
      return liste.size();
    }

    @Override
    public Object getItem(int position)
    {
      // Items are file paths, not Photo objects.
      return liste.get(position).file;

    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ImageView imageView;
      if (convertView == null)
      { // if it's not recycled, initialize some
        // attributes
        imageView = new ImageView(mContext);
        // Cells are a fixed 150 x 150 px. CENTER_CROP fills the cell and cuts off the overflow.
        imageView.setLayoutParams(new AbsListView.LayoutParams(150, 150));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(4, 4, 4, 4);

      }
      else
      {
        imageView = (ImageView) convertView;
      }

      // Hvis posisjonen har et fornuftig bilde vises dette, ellers får vi en tom posisjon
      if (position < liste.size())
        imageView.setImageBitmap(liste.get(position).bitmap);

      return imageView;
    }

  }

  /**
   * Lesetråden, og her foregår lesingen.
   */
  private class Reader extends AsyncTask<Object, Object, Object>
  {
    // The photos this read has found, kept by the worker thread alone. Null until it filters.
    private List<Photo> funnet = null;

    /**
     * Init
     */
    public Reader()
    {

      // Klar til å lese bilder
      if (listener != null)
        listener.photoRead(null, STATUS_READING, null);

    }

    @Override
    protected Object doInBackground(Object... arg0)
    {
      // This runs on a worker thread. UI and listener calls go through publishProgress and
      // onPostExecute.
      readPhotosImp();
      return null;
    }

    /**
     * Får beskjed når vi er ferdige med å lese bilder
     */
    protected void onPostExecute(Object result)
    {
      // Cleared on the UI thread so the next readPhotos sees no running read.
      reader = null;
      if (funnet != null)
        liste = funnet;
      if (listener != null)
      {
        if (liste.size() == 0)
          listener.photoRead(null, STATUS_NONE, null);
        else
          listener.photoRead(null, STATUS_DONE, null);
      }
    }

    /**
     * Oppdaterer visningen underveis i lesingen.
     */
    protected void onProgressUpdate(Object... progress)
    {
      // Progress values follow this pattern: [photo, null, copy of the list so far] for each
      // match, [null, folder name] while scanning a folder, and a lone [null] after a failure,
      // which becomes STATUS_ERROR.
      if (progress.length > 2 && !isCancelled())
        liste = (List<Photo>) progress[2];
      if (adapter != null)
      {
        Photo eksempel = (Photo)progress[0];
        String tekst = null;
        if (progress.length>1) {
          tekst = (String)progress[1];
        }

        // Viktig å få beskjed til AdapterView om når endringen har skjedd.
        adapter.notifyDataSetChanged();

        // Gi beskjed til lytteren
        if (listener != null)
        {
          if(eksempel == null && tekst == null) {
            listener.photoRead(eksempel, STATUS_ERROR, null);
          } else {
            listener.photoRead(eksempel, STATUS_READING, tekst);
          }
        }

      }
    }

    /**
     * Hjelpemetode for lesingen.
     */
    private void readPhotosImp()
    {
      // Systemet har ikke mulighet til å lese bilder
      if (checkExternalMedia() < 2)
        return;

      // The disk scan happens only the first time. A failure anywhere below makes the whole read
      // report an error.
      try
      {
        // Dette er første gangen - vi har ikke laget lista enda
        if (alle.size() == 0)
        {
          // Først leser vi bildemappen
          File dokumenter = Environment
              .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
          readDir(dokumenter, alle);

          // Videre leser vi DCIM (hvor kameraet sitter)
          File dcim = Environment
              .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
          readDir(dcim, alle);

          // I tillegg til dette gidder vi å lese alle enheter merket med DCIM
          try
          {
            // SECONDARY_STORAGE lists extra volume roots separated by ':'. Each root's DCIM is
            // read unless it is the primary DCIM, and a failing path does not stop the rest.
            String value = System.getenv("SECONDARY_STORAGE");
            if (!TextUtils.isEmpty(value))
            {
              String secondaryDirs[] = value.split(":");
              for (String path : secondaryDirs)
              {
                try
                {
                  File f = new File(path + File.separator + "DCIM");
                  if (f.isDirectory() && !f.equals(dcim))
                    readDir(f, alle);
                }
                catch (Exception e){}
              }

            }
          }
          catch (Exception e) // Hvis noe ikke er på stell og vi IKKE finner noe er det bare synd på oss
          {}

        }

        // Tøm listen
        funnet = new ArrayList<Photo>();

        // Sjekk hver posisjon om de er relevant
        for (int i = 0; i < alle.size(); i++)
        {
          // A read replaced by a newer one stops here.
          if (isCancelled())
            return;
          boolean medbildet = false;
          Photo s = alle.get(i);

          if (metode == METODE_SPOR) {
            // Track mode needs a non-empty, time-ordered track. A photo must be taken from 5
            // minutes (300000 ms) before the first point to 5 minutes after the last, and lie
            // within 300 m of one of every 20th point (0, 20, 40, ...). Points in between, the
            // last one included, are not tested.
            if ((s.location.getTime() > (track.get(0).getTime() - 300000) ) && (s.location.getTime() < (track.get(track.size() - 1).getTime() + 300000) ) ) {
              for(int j = 0; j< track.size(); j+=20) {
                float meter = s.location.distanceTo(track.get(j));
                if(meter < 300) { medbildet = true; break; }
              }
            }
          } else {
            // Ta bilder innenfor en viss radius
            float meter = s.location.distanceTo(location);
            // Place mode keeps photos within 1000 m of the current location.
            if (meter < 1000) {
              medbildet = true;
            }
          }

          // Oppdater listen om det er relevant
          if (medbildet) {
            // The preview is loaded before the photo joins liste so the adapter has a bitmap to
            // show. Non-matching photos release theirs.
            s.loadPreview();
            // Re-sorting after each insert keeps the list ordered at every progress update.
            funnet.add(s);

            // Sorter listen
            Collections.sort(funnet);
            // Be AdapterView oppdatere seg.
            publishProgress(s, null, new ArrayList<Photo>(funnet));
          } else {
            // Rydder evt. forhåndsvisningsbildet. The bitmap is only let go, not recycled: an
            // image view in the grid may still draw it until the grid is laid out anew.
            s.bitmap = null;
          }
        }
      }
      catch (Exception e1)
      {
        // Any exception ends the read, and a lone null progress value reports STATUS_ERROR.
        if (listener != null)
          publishProgress((Object) null);

      }

    }

    // Rekursiv metode for gaving av filer
    private void readDir(File mappe, List<Photo> alle)
    {
      // Konverter tida fra string til sann dato
      SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

      // Bruk lokal tidssone
      df.setTimeZone(TimeZone.getDefault());

      // Vis navnet på mappa
      publishProgress(null, mappe.getName());

      // Opprett mappa om den mangler
      mappe.mkdirs();

      // Les inn alle bildefilene
      File[] fil = mappe.listFiles(new FilenameFilter()
      {
        @Override
        public boolean accept(File dir, String filename)
        {
          // dir is the folder being listed, so the first clause passes any name that does not
          // start or end with '.'. Non-JPEG files then drop out when EXIF reading fails or finds
          // no GPS tags.
          return (dir.isDirectory() && !filename.startsWith(".") && !filename.endsWith(".")) || filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg");
        }
      });
      // A folder that cannot be listed gives null and is skipped.
      if (fil == null)
        return;

      for (int i = 0; i < fil.length; i++)
      {
        // Hvis det er en mappe skal denne også sjekkes
        if (fil[i].isDirectory())
        {
          // Subfolders are scanned depth-first, and each is reported by name as progress.
          readDir(fil[i], alle);
        }
        else
        {
          // Ellers er det en filt vi skal ha
          try
          {
            File f = null;
            f = fil[i];

            // Sjekk om GPS fins i bildet
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            String LATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String LATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String LONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String LONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

            // Legg bare til bildene om posisjonen er gitt
            if ((LATITUDE != null)
                && (LATITUDE_REF != null)
                && (LONGITUDE != null)
                && (LONGITUDE_REF != null))
            {

              Float latitude;
              // Any reference other than "N" counts as south, and any other than "E" as west.
              if(LATITUDE_REF.equals("N")){
                latitude = convertToDegree(LATITUDE);
              } else {
                latitude = 0 - convertToDegree(LATITUDE);
              }

              Float longitude;
              if(LONGITUDE_REF.equals("E")) {
                longitude = convertToDegree(LONGITUDE);
              } else {
                longitude = 0 - convertToDegree(LONGITUDE);
              }

              // Utregnet plassering
              Location l = new Location(LocationManager.GPS_PROVIDER);
              l.setLatitude(latitude);
              l.setLongitude(longitude);

              // Hvis det er tid må vi hente det for sammenligning!
              String time = exif.getAttribute(ExifInterface.TAG_DATETIME);
              // Falls back to the file's modification time when EXIF has no DateTime. EXIF
              // DateTime carries no zone, so it is read in the device's default time zone.
              if (time == null) {
                l.setTime(f.lastModified());
              } else {
                // An unparsable time throws ParseException, and the catch below skips the photo.
                Date d = df.parse(time);
                l.setTime(d.getTime());
              }


              // Legg den til listen
              Photo photo = new Photo(f.getAbsolutePath(), l);
              alle.add(photo);
            }
          }
          catch (Exception e2)
          {

          }

        }
      }
    }

  }

  /**
   * Two-pass decode: first only the size, then a subsampled bitmap.
   */
  private static Bitmap getScaledBitmap(String file, int size)
  {
    Bitmap bitmap = null;

    File image = new File(file);

    // Hent inn opsjoner om bildet, uten å gjør noe med bildet
    BitmapFactory.Options opsjoner = new BitmapFactory.Options();

    opsjoner.inJustDecodeBounds = true;
    opsjoner.inInputShareable = true;
    opsjoner.inPurgeable = true;

    BitmapFactory.decodeFile(image.getPath(), opsjoner);
    // outWidth and outHeight stay -1 when the file cannot be decoded.
    if ((opsjoner.outWidth == -1) || (opsjoner.outHeight == -1))
    {
      return null;
    }

    // Vi henter inn bildet nedskalert til omtrent den oppgitte størrelsen
    int originalSize = (opsjoner.outHeight > opsjoner.outWidth) ? opsjoner.outHeight : opsjoner.outWidth;

    opsjoner = new BitmapFactory.Options();
    // Example: a longest side of 4000 px with size 100 gives 40. The decoder rounds down to a
    // power of two, 32, so the preview's long side is 125 px. Values below 1 count as 1, so images
    // under 100 px decode at full size.
    opsjoner.inSampleSize = originalSize / size;

    bitmap = BitmapFactory.decodeFile(image.getPath(), opsjoner);

    return bitmap;
  }

  /**
   * Defininsjon for hvordan rapporten for enkeltpunkter skjer
   *
   */
  public interface PhotoReadListener
  {
    /**
     * Kalles opp hver gang vi har lest inn et nytt bilde fra systemet.
     *
     * @param photo
     *          Bildet som ble funnet.
     * @param status
     *          Skjedde det noe?
     * @param searching
     *          Navnet på mappa som leses
     */
    void photoRead(Photo photo, int status, String searching);

  }

}
