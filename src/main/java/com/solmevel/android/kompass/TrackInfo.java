/*
 * Shows a recorded track either as an elevation profile chart or as a photo grid, switched by a
 * radio group. setPoints stores the points, clears the old chart state and calls oppdater, which
 * sets the axis bounds and starts a NavnPutter task that draws onto a fresh 450 by 450 bitmap off
 * the UI thread. While the task draws, its progress updates move the progress bar and show a
 * preview of the bitmap. When it finishes it sets imageOK, fills the footnote and refreshes the
 * options menu so the share item can appear. Sharing writes the bitmap as a JPEG into MediaStore
 * and offers its URI to a chooser.
 */
package com.solmevel.android.kompass;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackInfo extends GalleryFragment implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Track points in recorded order; null until setPoints, and read by both the UI thread and the
	 * drawing task.
	 */
	private List<Location> liste = null;
	private TextView tInfo = null;

	private TextView tForklaring = null;

	/**
	 * Chart geometry in pixels: the plot area is width - left - right = 380 wide and height - top
	 * - buttom = 250 tall.
	 */
	private final static int width = 450;
	private final static int height = 450;
	private final static int left = 60;
	private final static int right = 10;
	private final static int top = 150;
	private final static int buttom = 50;
	/**
	 * Data bounds written by setMaxMin; the defaults of 1 and 0 keep the scale divisors non-zero
	 * before the first computation.
	 */
	private float maxX = 1;
	private float minX = 0;
	private float maxY = 1;
	private float minY = 0;

	private ImageView imageView = null;
	private NavnPutter putter = null;
	private Bitmap bilde = null;
	private ProgressBar progress = null;
	/**
	 * True only after a NavnPutter finishes successfully; setPoints and oppdater clear it, and the
	 * share item is hidden while it is false.
	 */
	private boolean imageOK = false;
	/**
	 * Set during drawing when a label uses the device altitude instead of the place's stored
	 * height, which adds a footnote.
	 */
	private boolean estimertHoyde = false;
	private String title = null;

	private RadioButton rPhoto;
	private RadioButton rProfile;
    private String forklaring = "";
	private RadioGroup radioGroup = null;
	private ViewGroup profilewrapper = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the bitmap and the running task across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.trackinfo, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Keeps the file name without its directory and last four characters, e.g. "/a/tur.gpx"
	 * becomes "tur"; names shorter than four characters throw inside the try and leave title null,
	 * so no title is drawn.
	 */
	public void setFileName(String loadPath) {
		if (loadPath == null) {
			this.title = null;
			return;
		}
		try {
			this.title = new File(loadPath).getName();
			title = title.substring(0, title.length() - 4);
		} catch (Exception e) {
			title = null;
		}
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views are looked up through the activity rather than through the view passed in.
		tInfo = (TextView) getActivity().findViewById(R.id.tinfo);
		tForklaring = (TextView) getActivity()
				.findViewById(R.id.tforklaring);
		progress = (ProgressBar) getActivity().findViewById(R.id.progress);
		imageView = (ImageView) getActivity().findViewById(R.id.imageView1);
		rPhoto = (RadioButton) getActivity().findViewById(R.id.rphoto);
		rProfile = (RadioButton) getActivity().findViewById(R.id.rprofile);
		profilewrapper = (ViewGroup) getActivity().findViewById(
				R.id.profilewrapper);
		radioGroup = (RadioGroup) getActivity().findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		rProfile.setOnTouchListener(disScroll);
		rPhoto.setOnTouchListener(disScroll);
	}

	public void onResume() {
		super.onResume();
		// On resume the finished image is shown again, or a new draw starts if there is none.
		oppdater();
	}

	/**
	 * Milliseconds are split into hours modulo 24 and minutes modulo 60, e.g. 5,400,000 ms gives 1
	 * h 30 min; whole days are dropped, so 25 hours shows as 1 h.
	 */
	private String getTidStr() {
		long tid = getTid();
		long min = tid / 1000 / 60 % 60;
		long h = tid / 1000 / 60 / 60 % 24;
		if (h > 0) {
			return h + getString(R.string.h) + " " + min + getString(R.string.m);
		} else {
			return min + " min";
		}
	}

	/**
	 * Meters are shown as kilometers with two decimals, e.g. 12345.6 m gives "12.35 km"; any
	 * failure, such as a null list, yields "?".
	 */
	private String getLengdeStr() {
		String s = "?";
		try {
			s = new DecimalFormat("0.00").format(getLengde() / 1000) + " km";
		} catch (Exception e) {

		}
		return s;
	}

	/**
	 * Picks one of three states: a finished image is shown, a track under three points gets a
	 * message, or a new draw is started; the menu is refreshed first so share visibility matches,
	 * and any exception is shown in a dialog.
	 */
	private void oppdater() {

        // Before onViewCreated tInfo is null, so no draw starts here until onResume calls again.
        try {
            if (getActivity() != null)
                getActivity().supportInvalidateOptionsMenu();
            if (bilde != null && imageOK) {
                progress.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                tInfo.setVisibility(View.GONE);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bilde);
                tForklaring.setText(forklaring);
            } else if (liste != null && tInfo != null) {
                // tegnBilde also refuses fewer than three points.
                if (liste.size() < 3) {
                    tInfo.setText(R.string.your_track_is_too_short);
                    progress.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                } else {
                    // Cleared so the share item stays hidden while drawing.
                    imageOK = false;
                    tInfo.setVisibility(View.VISIBLE);
                    tInfo.setText(R.string.creating_chart);
                    progress.setVisibility(View.VISIBLE);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setVisibility(View.VISIBLE);
                    // A centered placeholder icon stays until the task's first preview replaces
                    // it.
                    imageView.setImageResource(R.drawable.ic_menu_track);
                    // Must run before the bitmap is drawn, because pointX and pointY use the
                    // bounds it sets.
                    setMaxMin();
                    bilde = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    // A draw still running, e.g. on resume, works on the old bitmap and must not
                    // finish on top of this one.
                    if (putter != null)
                        putter.cancel(true);
                    putter = new NavnPutter(bilde);
                    putter.execute();
                }
            }
        } catch (Exception e) {
            KompassActivity.msgBox("Error", e.getLocalizedMessage(), getActivity());
        }
    }

	/**
	 * Checks only about 100 evenly spaced points (step size/100, at least 1) and returns the index
	 * of the closest; e.g. 1050 points gives step 10 and indices 0, 10, ... 1040; an empty list
	 * returns -1, and ties keep the earlier index.
	 */
	private int narmestePunkt(Sted sted) {
		int nom = -1;
		int step = liste.size() / 100;
		if (step < 1)
			step = 1;
		for (int i = 0; i < liste.size(); i = i + step) {
			if (nom == -1
					|| liste.get(i).distanceTo(sted.location) < liste.get(nom)
							.distanceTo(sted.location)) {
				nom = i;
			}
		}
		return nom;
	}

	private float getLengde() {
		return getLengde(liste.size());
	}

	/**
	 * Sums segment lengths over the first til points, so til = size gives the whole track and til
	 * = an index gives the distance along the track to that point, used as its x value.
	 */
	private float getLengde(int til) {
		if (liste.size() < 2)
			return 0;
		float lengde = 0;
		for (int i = 0; i < til - 1; i++) {
			lengde = lengde + liste.get(i).distanceTo(liste.get(i + 1));
		}
		return lengde;
	}

	/**
	 * Elapsed time in milliseconds from the first to the last fix.
	 */
	private long getTid() {
		if (liste.size() < 2)
			return 0;
		return liste.get(liste.size() - 1).getTime() - liste.get(0).getTime();
	}

	/**
	 * Back unloads photo previews when a photo list exists and returns to the compass; any other
	 * key returns false so the caller handles it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getKompassActivity() != null) {
                if (getKompassActivity().getWorker() != null && getKompassActivity().getWorker().getPhotoList() != null) {
                    getKompassActivity().getWorker().getPhotoList().unloadPreviews();
                }
                getKompassActivity().visKompass();
            }
			handled = true;
		}

		return handled;
	}

	/**
	 * The running task is cancelled first so it cannot finish onto state belonging to the previous
	 * track.
	 */
	public void setPoints(List<Location> liste) {
		try {
        	if (putter != null) {
        		putter.cancel(true);
        		putter = null;
        	}
        	this.liste = liste;
        	bilde = null;
        	imageOK = false;
        	estimertHoyde = false;
            forklaring = "";
        	if (tForklaring != null) {
        		tForklaring.setText(forklaring);
        	}
        	oppdater();
		} catch (Exception e) {
			Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pixels per meter, e.g. a 5000 m track gives 380 / 5000 = 0.076.
	 */
	private float scaleX() {
		return (width - left - right) / (maxX - minX);
	}

	private float scaleY() {
		return (height - top - buttom) / (maxY - minY);
	}

	/**
	 * Maps 0 m to x = left (60) and the full length to width - right (440); e.g. 2500 m of 5000 m
	 * gives 2500 * 0.076 + 60 = 250.
	 */
	private float pointX(float x) {
		return x * scaleX() + left - minX * scaleX();
	}

	/**
	 * Inverted axis: minY maps to height - buttom (400) and maxY to top (150); e.g. with bounds
	 * 300 to 800, scale 0.5, altitude 550 gives 450 - 275 + 150 - 50 = 275.
	 */
	private float pointY(float y) {
		return height - y * scaleY() + minY * scaleY() - buttom;
	}

	/**
	 * X runs from 0 to the track length and Y is widened to whole hundreds, e.g. altitudes 312 to
	 * 787 give minY 300 and maxY 800; because maxY starts at 0, a track entirely below sea level
	 * still gets maxY 100.
	 */
	private void setMaxMin() {
		try {
			minX = 0;
			maxX = getLengde();
			minY = 8000;
			maxY = 0;
			for (int i = 0; i < liste.size(); i++) {
				if (liste.get(i).getAltitude() < minY) {
					minY = (float) liste.get(i).getAltitude();
				}
				if (liste.get(i).getAltitude() > maxY) {
					maxY = (float) liste.get(i).getAltitude();
				}
			}
			minY = (float) Math.floor(minY / 100) * 100;
			if (minY < 0 && minY > -50) {
				minY = 0;
			}
			maxY = (float) Math.floor(maxY / 100) * 100 + 100;
		} catch (Exception e) {

		}
	}

	/**
	 * Cancels drawing so the task does not keep touching the fragment after it is destroyed.
	 */
	public void onDestroy() {
		super.onDestroy();
        try {
            if (putter != null)
                putter.cancel(true);
        } catch (Exception e) {

        }
        putter = null;
	}

	/**
	 * Draws the chart onto the bitmap given at construction; a null result means the drawing
	 * failed and is retried five seconds later.
	 */
	private class NavnPutter extends AsyncTask<Object, Integer, Object> {
		private Bitmap bilde;
		/**
		 * When true, the next progress update puts the bitmap into the view; tegnBilde sets it
		 * twice so the curve shows before the place labels and again after them.
		 */
		private boolean visForsmak = true;

		public NavnPutter(Bitmap bilde) {
			this.bilde = bilde;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object ok = null;
			try {
				// A detached fragment returns null, which makes onPostExecute schedule a retry.
				if (getActivity() == null) {
					return null;
				}
				tegnBilde(new Canvas(bilde));

				ok = new Object();
			} catch (Exception e) {
				ok = null;
			}
			return ok;

		}

		/**
		 * The maximum counts track points plus places, matching the values published: i along the
		 * track, then liste.size() + i over the places; if the worker is missing the maximum stays
		 * unchanged.
		 */
		protected void onPreExecute() {
			try {
				progress.setMax(liste.size()
						+ getKompassActivity().getWorker().getListe().size());
			} catch (Exception e) {

			}

		}

		protected void onProgressUpdate(Integer... args) {

			if (args.length > 0) {
				progress.setProgress(args[0]);
			}

			if (visForsmak) {
				imageView.setImageBitmap(bilde);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				visForsmak = false;
			}

		}

		/**
		 * On failure a retry is posted if the fragment is still attached; on success the final
		 * image, footnote and menu are set.
		 */
		protected void onPostExecute(Object res) {
			try {
				if (res == null) {
					//Vi ber bare om å få prøve igjen...
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (getActivity() != null) {
								// Inside this task bilde is the task's own field, so the retry
								// redraws the same bitmap.
								putter = new NavnPutter(bilde);
								putter.execute();
							}
						}
					}, 5000);
				} else {
					imageOK = true;
					imageView.setImageBitmap(bilde);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					progress.setVisibility(View.GONE);
					tInfo.setVisibility(View.GONE);
					forklaring = "";
					if (estimertHoyde) {
						forklaring = forklaring
								+ "\r\n"
								+ "* "
								+ getString(R.string.height_is_estimated_by_your_device);
					}
					tForklaring.setText(forklaring);
					// Refreshing the menu lets onPrepareOptionsMenu show the share item now that
					// imageOK is true.
					getActivity().supportInvalidateOptionsMenu();
				}
			} catch (Exception e) {

			}

		}

		/**
		 * Drawing order: background, title, altitude grid, altitude columns with the speed line,
		 * axes, a first preview, place labels, totals and a final preview.
		 */
		private void tegnBilde(Canvas canvas) {
			if (liste.size() < 3) {
				return;
			}
			// Spins until the fragment is attached, since getString and getKompassActivity below
			// need the activity.
			while (getActivity() == null) {

			}
			Paint bakgrunn = new Paint();
			bakgrunn.setColor(Color.rgb(220, 220, 255));
			Paint akser = new Paint();
			akser.setColor(Color.BLACK);
			Paint stotteLinjer = new Paint();
			stotteLinjer.setColor(Color.rgb(240, 240, 255));
			Paint tekst = new Paint();
			tekst.setColor(Color.BLACK);
			tekst.setTextAlign(Paint.Align.CENTER);
			tekst.setTextSize(20);
			Paint tekstLiten = new Paint();
			tekstLiten.setColor(Color.BLACK);
			tekstLiten.setTextAlign(Paint.Align.RIGHT);
			tekstLiten.setTextSize(15);
			Paint graf = new Paint();
			graf.setStyle(Paint.Style.FILL);
			graf.setColor(Color.rgb(50, 100, 50));
			Paint grafFart = new Paint();
			grafFart.setStyle(Paint.Style.FILL);
			grafFart.setColor(Color.RED);
			grafFart.setTextSize(17);

			canvas.drawRect(0, 0, width, height, bakgrunn);
			if (title != null) {
				canvas.drawText(title, width / 2f, 25, tekst);
			}

			float lx = 0;
			float ly = 0;
			float store = 0;
			float fart = 0;
			float maxFart = 0;

			tekst.setTextAlign(Paint.Align.RIGHT);
			// Grid step grows with the altitude range, e.g. 300 to 800 m gives 100 m lines at 300,
			// 400, ... 800; above 1000 m it is 200, above 2000 m it is 500.
			int aStep = 100;
			if (Math.abs(maxY - minY) > 1000) {
				aStep = 200;
			}
			if (Math.abs(maxY - minY) > 2000) {
				aStep = 500;
			}
			for (int i = (int) minY; i <= maxY; i = i + aStep) {
				canvas.drawText(i + " m", left - 5, pointY(i), tekstLiten);

				canvas.drawLine(left, pointY(i), width - right, pointY(i),
						stotteLinjer);
				canvas.drawLine(left - 2, pointY(i), left + 2, pointY(i), akser);
			}
			ly = pointY(minY);
			float totLengde = getLengde();

			// Each segment draws one filled column from the previous cumulative distance to the
			// new one, topped at the starting point's altitude.
			for (int i = 0; i < liste.size() - 1; i++) {
				if (i % 20 == 0) {
					publishProgress(i);
				}
				float x1 = pointX(store);

				float meter = liste.get(i).distanceTo(liste.get(i + 1));
				long tid = liste.get(i + 1).getTime() - liste.get(i).getTime();
				// Meters per millisecond times 60000 is meters per minute, then halved; e.g. 50 m
				// in 30000 ms gives 100 / 2 = 50.
				int nyFart = (int) ((meter / tid * 60f * 1000f)) / 2;
				// A smoothed speed of zero is treated as unset and takes the raw value; otherwise
				// the new value is averaged half and half with the old.
				if (fart == 0) {
					fart = nyFart;
				} else {
					fart = (0.5f * fart + 0.5f * nyFart);
				}
				if (fart > maxFart && store > totLengde * 0.1
						&& store < totLengde * 0.9) {
					maxFart = fart;
				}
				store = store + meter;

				float x2 = pointX(store);
				float y1 = pointY((float) liste.get(i).getAltitude());
				float y2 = pointY(minY);
				// A column is at least 5 px tall so stretches at the lowest altitude still show.
				if (pointY(minY) < y1 + 5) {
					y2 = y1 + 5;
				}

				canvas.drawRect(x1, y1, x2, y2, graf);

				// The speed line sits fart / 2 px above the baseline, e.g. 50 gives 25 px, and
				// joins each point to the previous one, so the first segment draws no line.
				y1 = pointY(minY) - fart / 2;
				if (i > 0)
					canvas.drawLine(x1, y1, lx, ly, grafFart);
				lx = x1;
				ly = y1;

			}

			canvas.drawLine(left, top, left, height - buttom, akser);
			canvas.drawLine(left, height - buttom, width - right, height
					- buttom, akser);

			// First preview, shown before the slower place labelling.
			visForsmak = true;
			publishProgress(new Integer[] {});
			if (getKompassActivity() != null
					&& getKompassActivity().getWorker() != null) {
				List<UNavn> brukUNavn = new ArrayList<UNavn>();
				List<UNavn> uNavn = new ArrayList<UNavn>();
				List<Sted> topper = getKompassActivity().getWorker().getListe();
				for (int i = 0; i < topper.size(); i++) {
					if (i % 100 == 0) {
						publishProgress(new Integer[] { liste.size() + i });
					}

					Sted topp = topper.get(i);
					int punktI = narmestePunkt(topp);
					Location punkt = liste.get(punktI);
					if (punkt != null) {
						float avstand = punkt.distanceTo(topp.location);
						// Places within 100 m get their name drawn rotated 90 degrees at the
						// nearest track point, shifted left by avstand / 5 px, with the stored
						// height beneath or, when there is none, the device altitude marked with
						// "*".
						if (avstand < 100) {
							String kortNavn = topp.kortNavn;

							canvas.save();
							canvas.rotate(90, pointX(getLengde(punktI)),
									pointY((float) punkt.getAltitude()));
							canvas.drawText(
									topp.kortNavn,
									pointX(getLengde(punktI)) - 2 - avstand / 5,
									pointY((float) punkt.getAltitude()) - 5,
									tekst);
							if (topp.hoyde != 0) {
								canvas.drawText(
										topp.hoyde
												+ getString(R.string._m_o_h_),
										pointX(getLengde(punktI)) - 2
												- avstand / 5,
										pointY((float) punkt.getAltitude())
												+ 11, tekstLiten);

							}
							else if (punkt.hasAltitude()) {
								canvas.drawText((int) punkt.getAltitude()
										+ "*"
										+ getString(R.string._m_o_h_),
										pointX(getLengde(punktI)) - 2
												- avstand / 5,
										pointY((float) punkt.getAltitude())
												+ 11, tekstLiten);
								estimertHoyde = true;
							}
							canvas.restore();
							// Recording the x position makes nearby distance labels below be
							// skipped.
							UNavn un = new UNavn();
							un.avstand = avstand;
							un.x = pointX(getLengde(punktI));
							un.y = pointY((float) punkt.getAltitude());
							brukUNavn.add(un);
						} else {
							// Places from 100 to 500 m away become candidate "N m from name"
							// labels raised avstand / 20 px, placed only after all names are
							// drawn.
							if (avstand < 500) {
								UNavn un = new UNavn();
								un.tekst = ((int)avstand)+getString(R.string._m_from_)
										+ topp.kortNavn;
								un.avstand = avstand;
								un.x = pointX(getLengde(punktI));
								un.y = pointY((float) punkt.getAltitude())
										- avstand / 20;
								uNavn.add(un);

							}
						}
					}
				}
				// Closest candidates come first, and each is drawn only when its x is at least 30
				// px from every label already placed, including earlier accepted candidates; e.g.
				// with a name at x = 200, a candidate at 220 is dropped and one at 240 is kept.
				Collections.sort(uNavn);
				for (int i = 0; i < uNavn.size(); i++) {
					boolean ok = true;
					for (int j = 0; j < brukUNavn.size(); j++) {
						if (Math.abs(uNavn.get(i).x - brukUNavn.get(j).x) < 30) {
							ok = false;
						}
					}
					if (ok) {
						brukUNavn.add(uNavn.get(i));
						canvas.save();
						canvas.rotate(90, uNavn.get(i).x, uNavn.get(i).y);
						canvas.drawText(uNavn.get(i).tekst, uNavn.get(i).x,
								uNavn.get(i).y, tekstLiten);
						canvas.restore();

					}

				}
			}

			// Totals are written below the x axis, length aligned right and time aligned left.
			canvas.drawText(getString(R.string.total_length) + getLengdeStr(), width
					- right, height - buttom + 32.5f, tekst);
			tekst.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(getString(R.string.total_time) + getTidStr(), left, height - buttom + 32.5f,
					tekst);
			grafFart.setTextAlign(Paint.Align.CENTER);

			visForsmak = true;
			publishProgress(new Integer[] {});
		}
	}

	/**
	 * Label candidate ordered by ascending distance; comparing against anything that is not a
	 * UNavn returns 0.
	 */
	private class UNavn implements Comparable {
		String tekst = "";
		float avstand = 0;
		float x = 0;
		float y = 0;

		public int compareTo(Object another) {
			if (!(another instanceof UNavn)) {
				return 0;
			}
			return avstand < ((UNavn) another).avstand ? -1 : avstand > ((UNavn) another).avstand ? 1
					: 0;
		}

	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.trackinfomenu, menu);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Share is offered only for a finished image while the profile tab is selected.
		if (bilde != null && imageOK && rProfile.isChecked()) {
			menu.findItem(R.id.item_share).setVisible(true);
		} else {
			menu.findItem(R.id.item_share).setVisible(false);
		}
	}

	/**
	 * Inserts a new MediaStore image row, writes the bitmap into it as a quality-100 JPEG and
	 * passes its URI to a chooser; other menu items return false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() != R.id.item_share)
                return false;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, getString(R.string.elevation_profile));
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                OutputStream outstream = getActivity().getContentResolver()
                        .openOutputStream(uri);
                bilde.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                outstream.close();

            } catch (Exception e) {
                // A failed write is shown, and nothing is shared.
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                return true;
            }
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share,
                    getKompassActivity().getString(R.string.share_image)));

            return true;
        } catch (Exception e){
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

		return false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both branches refresh the menu because share visibility depends on which radio button is
		// checked.
		if (checkedId == R.id.rprofile) {
			if (getActivity() != null)
				getActivity().supportInvalidateOptionsMenu();
			gridWrap.setVisibility(View.GONE);
			profilewrapper.setVisibility(View.VISIBLE);
		}
		if (checkedId == R.id.rphoto) {
			if (getActivity() != null)
				getActivity().supportInvalidateOptionsMenu();
			// The current track points go to photoList before the grid is shown and redrawn.
			photoList.readPhotos(this, liste);
			profilewrapper.setVisibility(View.GONE);
			gridWrap.setVisibility(View.VISIBLE);
			fotogrid.invalidate();
			fotogrid.invalidateViews();
			((ViewGroup) getView()).invalidate();
		}
	}

	@Override
	public String noPhotosText() {
		return getString(R.string.could_not_find_any_photos_from_this_hike);
	}

}
