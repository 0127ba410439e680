/*
 * Shows the details of one selected place: a name and height header, a coordinate and
 * classification text, and three panels (blog posts, photos, editing) that the radio group
 * switches between. The place and blog list come from the activity's worker or from setTopp;
 * oppdaterLayout binds views and picks the first tab, and oppdaterTekst then fills them.
 * oppdaterTekst runs only while aktiv is true and tekstOppdatert is false, so refreshes wait for
 * onResume. Edits to places of stedType 3 are saved by lagreMittSted when the place changes or the
 * back key is pressed, and the options menu opens an external map, Wikipedia or the proposal
 * screen, or deletes the place.
 */
package com.solmevel.android.kompass;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Fragment som viser info om det stedet som er valgt
 */
public class InfoFragment extends GalleryFragment implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Skjuler blogg-valget.
	 */
	static public final int MODE_BLANK = 0;
	/**
	 * Viser blogger for stedet.
	 */
	static public final int MODE_BLOGG = 1;
	/**
	 * Viser blogger; knappen sender stedet videre til forslag.
	 */
	static public final int MODE_BLOGG_FORSLAG = 2;
	/**
	 * Skjuler blogg-valget.
	 */
	static public final int MODE_BLANK_NO_WIKI = 3;
	
	/**
	 * Only one of these panel buttons is checked at a time; onCheckedChanged reacts to the choice
	 * through radioGroup.
	 */
	private RadioButton rBlog, rPhoto, rEdit;
	private LinearLayout bloggBeholder;
	private ScrollView bloggBeholderWrap;
	// For redigering av eget sted
	private LinearLayout myPlace; // Wrapper
	/**
	 * These stay null until oppdaterLayout has run, and lagreMittSted reports failure in that
	 * case.
	 */
	private EditText mpName, mpText; // Tekstfelt
	/**
	 * langtUnna replaces ingenBlogger when the place is 100 km or more from the current location.
	 */
	private TextView langtUnna, ingenBlogger;
	
	/**
	 * Set from the worker in onActivityCreated or through setTopp; while it is null the lifecycle
	 * methods skip oppdaterTekst.
	 */
	private Sted sted = null;
	private BloggListe bloggListe = null;
	/**
	 * The name and sign text of the place when setTopp last ran; lagreMittSted saves only if an
	 * edit field differs from them.
	 */
	private String forrigeN = "", forrigeT = "";
	private TextView navn, textInfo;
	/**
	 * True between onResume and onStop; oppdaterTekst does nothing while it is false.
	 */
	private boolean aktiv = false;
	/**
	 * Becomes true once oppdaterTekst has filled the views for the current place, and setTopp
	 * resets it so the next chance refreshes them.
	 */
	private boolean tekstOppdatert = false;

	private RadioGroup radioGroup = null;

	
	/**
	 * Kalles når vi oppretter fragmentet
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not retained, so after recreation sted is fetched again from the worker.
		setRetainInstance(false);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.infofragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tekstOppdatert = false;
		
		// If the activity or worker is missing, sted and bloggListe keep their earlier values.
		KompassActivity ka = getKompassActivity();
		if(ka != null && ka.getWorker() != null) {
			sted = ka.getWorker().getValgtTopp();
			bloggListe = ka.getWorker().getBloggListe();
		}
		
		// In the usual lifecycle order aktiv is still false here, so oppdaterTekst returns early
		// and the filling happens in onResume.
		if(sted != null && ! tekstOppdatert)
			oppdaterTekst();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		aktiv = true;
		
		// Skipped when nothing has changed since the last fill, so returning to the fragment does
		// not rebuild the blog list.
		if(sted != null && ! tekstOppdatert)
			oppdaterTekst();
	}

	@Override
	public void onStop() {
		super.onStop();
		aktiv = false;
	}
	
	/**
	 * Views are looked up in the activity, not in this fragment's view, so it has no effect while
	 * getKompassActivity returns null.
	 */
	@Override
	protected void oppdaterLayout() {
		if(getKompassActivity() != null) {
			super.oppdaterLayout();
			navn = (TextView)getActivity().findViewById(R.id.navn);
			ingenBlogger = (TextView)getActivity().findViewById(R.id.ingenblogger);
			langtUnna = (TextView)getActivity().findViewById(R.id.langtunna);
			textInfo = (TextView)getActivity().findViewById(R.id.textInfo);
			bloggBeholder = (LinearLayout)getActivity().findViewById(R.id.bloggbeholder);
			myPlace = (LinearLayout)getActivity().findViewById(R.id.myplace);
			mpName = (EditText)getActivity().findViewById(R.id.newplacename);
			mpText = (EditText)getActivity().findViewById(R.id.newplacetext);
			rBlog = (RadioButton)getActivity().findViewById(R.id.rblogg);
			rPhoto = (RadioButton)getActivity().findViewById(R.id.rphoto);
			rEdit = (RadioButton)getActivity().findViewById(R.id.redit);
			bloggBeholderWrap = (ScrollView)getActivity().findViewById(R.id.bloggbeholderwrap);
			radioGroup = (RadioGroup)getActivity().findViewById(R.id.radiogroup);
			// Registered before the setChecked calls below so the first selection already shows
			// the matching panel.
			radioGroup.setOnCheckedChangeListener(this);
			
			rBlog.setOnTouchListener(disScroll);
			rPhoto.setOnTouchListener(disScroll);
			rEdit.setOnTouchListener(disScroll);
			
			int infoMode = MODE_BLANK;
			if(getKompassActivity() != null)
				infoMode = getKompassActivity().getInfoMode();

			if(sted == null || sted.stedType != 3)
				rEdit.setVisibility(View.GONE);

			if(infoMode == MODE_BLANK || infoMode == MODE_BLANK_NO_WIKI)
				rBlog.setVisibility(View.GONE);
			
			// Editing wins over blogs, then blogs over photos. Example: MODE_BLOGG with a stedType
			// 1 place leaves rBlog visible, so the blog tab is checked.
			if (sted != null && sted.stedType == 3) {
				rBlog.setVisibility(View.GONE);
				rEdit.setChecked(true);				
			} else if(rBlog.getVisibility() == View.VISIBLE) {
				rBlog.setChecked(true);
			
			} else {
				rPhoto.setChecked(true);
			}
		}
	}
	
	/**
	 * Pending edits of the outgoing place are saved before its fields are overwritten, and the
	 * switch goes ahead whatever lagreMittSted returns.
	 */
	public void setTopp(Sted ntopp, BloggListe nbloggListe) {
		if (this.sted != null  &&  this.sted.stedType == 3)
			lagreMittSted();
		
		sted = ntopp;
		bloggListe = nbloggListe;

		// Binds the views so the navn check below can succeed.
		oppdaterLayout(); // Sikkre layout
		tekstOppdatert = false;
		if (navn != null  &&  getActivity() != null)	
			oppdaterTekst();
		
		// Baselines for lagreMittSted, taken from the new place so untouched fields do not cause a
		// save.
		forrigeN = sted.navn;
		forrigeT = sted.skilttekst;
		
		// Sets the info text even when oppdaterTekst returned early because the fragment is not
		// active.
		try {
			if (textInfo != null  &&  textInfo.getVisibility() == View.VISIBLE)
				textInfo.setText(lagTekst(ntopp));
		} catch (Exception e) {
		}
	}

	private void oppdaterTekst() {
		if (getActivity() == null  ||  ! aktiv)
			return;
		
		String tekst = sted.navn;
		// Height is added only when positive; hoyde 1200 gives the name, " - 1200", and the unit
		// string.
		if(sted.hoyde > 0) {
			tekst += " - " + sted.hoyde +
					getActivity().getResources().getString(R.string._m_o_h_);
		}
		navn.setText(tekst);
		if (textInfo != null  &&  textInfo.getVisibility() == View.VISIBLE)
			textInfo.setText(lagTekst(sted));
		if (sted.stedType == 3) {
			mpName.setText(sted.navn);
			mpText.setText(sted.skilttekst);
		}

		tekstOppdatert = true;
		// Starts with the no-blogs message shown; distance or a matching post replaces it below.
		if(bloggBeholder != null) {
			bloggBeholder.removeAllViews();
			
			ingenBlogger.setVisibility(View.VISIBLE);
			if(getKompassActivity() != null  &&  getKompassActivity().getWorker() != null) {
				try {
					// Photos load here only when their tab is selected; otherwise onCheckedChanged
					// loads them.
					if(rPhoto.isChecked())
						photoList.readPhotos(this, sted.location);
					
					// distanceTo returns metres, so 150 km away shows langtUnna. Any exception
					// leaves the no-blogs message as it was.
					if(getKompassActivity().getWorker().getLocation().distanceTo(sted.location) >= 100000)  {
						ingenBlogger.setVisibility(View.GONE);
						langtUnna.setVisibility(View.VISIBLE);
					} else {
						langtUnna.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
			}
			
			boolean forsteBlogg = true;
			if (bloggListe != null) {
				for(int iBlogg = 0; iBlogg<bloggListe.size(); iBlogg++) {
					Blogg blogg = bloggListe.get(iBlogg);
					// Reference comparison: only posts bound to this very place object are shown.
					if(blogg.getSted() == sted) {
						TextView titTV = new TextView(getActivity());
						titTV.setText(blogg.getTittel());
						titTV.setTypeface(null, Typeface.BOLD);
						titTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						titTV.setTextColor(Color.BLUE);
						TextView brukTV = new TextView(getActivity());
						brukTV.setText(getActivity().getResources().getString(R.string.av_) +
										blogg.getBruker());
						brukTV.setTypeface(null, Typeface.ITALIC);
						TextView ingTV = new TextView(getActivity());
						ingTV.setText(blogg.getIngress());
						ingTV.setTextColor(Color.BLACK);
						
						LinearLayout bloggBeh = new LinearLayout(getActivity());
						bloggBeh.setOrientation(LinearLayout.VERTICAL);
						// An empty TextView separates each post from the one before it.
						if(! forsteBlogg)
							bloggBeh.addView(new TextView(getActivity()));
						bloggBeh.addView(titTV);
						bloggBeh.addView(brukTV);
						bloggBeh.addView(ingTV);
						bloggBeh.setClickable(true);
						bloggBeh.setOnClickListener(new Klikker(blogg.getURL()));
						bloggBeh.setBackgroundColor(getResources().getColor(R.color.klikkfarge));
						
						bloggBeholder.addView(bloggBeh);
						// The first match hides both messages; later matches leave them hidden.
						if(forsteBlogg) {
							forsteBlogg = false;
							ingenBlogger.setVisibility(View.GONE);
							langtUnna.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
	/**
	 * Opens the stored URL in a viewing app; a failure, such as no app to handle it, is shown as a
	 * toast.
	 */
	private class Klikker implements View.OnClickListener {
		private String url;
		
		public Klikker(String str) {
			url = str;
		}
		
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch(Exception e) {
				makeToast(e);
			}
		}
	}
	
	private void eksterntKart() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Example: latitude 60.1, longitude 10.2 and name Topp give
			// "geo:60.1,10.2?z=15&q=60.1,10.2(Topp)", a zoom 15 map labelled with the place.
			intent.setData(Uri.parse(
					"geo:" +
					sted.location.getLatitude() + "," +
					sted.location.getLongitude() + "?z=15&q=" +
					sted.location.getLatitude() + "," +
					sted.location.getLongitude() + "(" +
					sted.navn + ")"
					));
			getActivity().startActivity(Intent.createChooser(intent, getString(R.string._pne_kart_i_ekstern_app)));
		} catch(Exception e) {
			makeToast(e);
		}
	}

	private void makeToast(Exception e) {
		String m = e.getMessage();
		// Exceptions without a message fall back to their class and text from toString.
		if(m == null  ||  m.length() == 0)
			m = e.toString();
		Toast.makeText(getActivity(), m, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Back is always reported as handled, even when a failed save keeps the user here. It returns
	 * to the compass only when there is nothing to save or saving succeeded, unloading photo
	 * previews first.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sted == null  ||  sted.stedType != 3  ||  lagreMittSted()) {
				if(getKompassActivity() != null) {
					if (getKompassActivity().getWorker() != null  &&  getKompassActivity().getWorker().getPhotoList() != null)
						getKompassActivity().getWorker().getPhotoList().unloadPreviews();
					getKompassActivity().visKompass();
				}
			}
		} else {
			handled = false;
		}
		
		return handled;
	}

	private void knappForslag() { // Wikipedia eller slett?
		
		if (sted != null  &&  sted.stedType == 3) {
			// After confirmation the place is removed, synchronised and saved. Markers are
			// redrawn, the selection is cleared and the compass is shown even if saving fails,
			// after the error box.
			KompassActivity.confirm(
				getActivity(),
				getKompassActivity().getString(R.string.are_you_sure_you_want_to_delete) +
				sted.navn +
				getKompassActivity().getString(R.string.this_can_t_be_undone),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						KompassActivity ka = getKompassActivity();
						Worker w = null;
						if (ka != null)
							w = ka.getWorker();
						
						MineSteder ms = null;
						if (w != null)
							ms = w.getMineSteder();
						
						if (ms != null  &&  ms.getListe() != null)
							ms.getListe().remove(sted);

						if (ka != null)
							ka.synkroniserMineSteder();
						
						if (ms != null  &&  ! ms.lagre(getActivity()))
							KompassActivity.msgBox(
									getKompassActivity().getString(R.string.delete),
									getKompassActivity().getString(R.string.could_not_delete),
									getActivity());
						
						nyeMarkorer();
						if (ka != null) {
							ka.setValgtTopp(null);
							ka.visKompass();
						}
					}
				},
				null);
		} else if(getKompassActivity() != null  &&  getKompassActivity().getInfoMode() == MODE_BLOGG_FORSLAG) {
			try {
				getKompassActivity().visForslag().setTopp(sted);
			} catch(Exception e) {
	    	}
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Bokmål and Nynorsk locales get Norwegian Wikipedia and all others English, with the
			// place name appended unchanged.
			if(Locale.getDefault() != null
					&&  (Locale.getDefault().getLanguage().equals("nb")
							||  Locale.getDefault().getLanguage().equals("nn")))
				intent.setData(Uri.parse("http://no.wikipedia.org/wiki/" + sted.navn));		
			else
				intent.setData(Uri.parse("http://en.wikipedia.org/wiki/" + sted.navn));		
			getActivity().startActivity(intent);
		}
	}
	
	/**
	 * Returns true when nothing changed or saving succeeded; false when the views are missing,
	 * saving failed or an exception occurred, which keeps onKeyDown from leaving.
	 */
	private boolean lagreMittSted() {
		boolean ret = true;
		
		if (mpName == null)
			ret = false;
		
		else if (! forrigeT.equals(mpText.getText().toString())  ||  ! forrigeN.equals(mpName.getText().toString())) {
		
			// Semicolons become commas in both fields, and an empty name is stored as "-".
			String str = mpName.getText().toString().replace(';', ',');
			if (str.length() == 0)
				str = "-";
			sted.navn = str;
			sted.skilttekst = mpText.getText().toString().replace(';', ',');
			sted.init();
			nyeMarkorer();
			
			try {
				if (! getKompassActivity().getWorker().getMineSteder().lagre(getActivity())) {
					ret = false;
					// The dialog lets the user discard the changes and return to the compass, or
					// stay and keep editing.
					KompassActivity.confirm(
							getActivity(),
							getKompassActivity().getString(R.string.your_place_could_not_be_saved),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(getKompassActivity() != null)
										getKompassActivity().visKompass();
								}
							},
							null,
							getKompassActivity().getString(R.string.discard_changes),
							getKompassActivity().getString(R.string.go_back));
				} else
					ret = true;
			} catch (Exception e) {
				ret = false;
				// Clearing sted makes later null checks skip this place.
				sted = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Clears and redraws every map marker so a renamed or deleted place shows correctly; errors
	 * appear as a toast.
	 */
	private void nyeMarkorer() {
		if (getActivity() != null) {
			try {
				if (getKompassActivity().getKartFragment() != null) {
					getKompassActivity().getKartFragment().clearMarkers(); // Sletter alle kart-markorer
					getKompassActivity().getKartFragment().visMarkorer();
				}
			} catch (Exception e) {
				makeToast(e);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.infomeny, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Places of stedType 3 offer delete instead of Wikipedia; both items lead to knappForslag.
		if (sted != null  &&  sted.stedType == 3) {
			menu.findItem(R.id.item_delete).setVisible(true);
			menu.findItem(R.id.item_wiki).setVisible(false);
		} else {
			menu.findItem(R.id.item_delete).setVisible(false);
			menu.findItem(R.id.item_wiki).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		if (item.getItemId() == R.id.item_eksternt_kart)
			eksterntKart();
		else if (item.getItemId() == R.id.item_wiki  ||  item.getItemId() == R.id.item_delete)
			knappForslag();
		else
			handled = false;
		
		return handled;
	}
	
	
	/**
	 * Builds latitude and longitude lines with CRLF endings and a blank line, then the
	 * classification when the activity supplies one; a null place gives an empty string.
	 */
	private String lagTekst(Sted nsted) {
		String klass;
		String ret;
		
		if(nsted == null)
			ret = "";
		else {
			ret = getString(R.string.breddegrad) + ": " 
					+ nsted.location.getLatitude() + "\r\n";
			ret += getString(R.string.lengdegrad) + ": "
					+ nsted.location.getLongitude() + "\r\n\r\n";

			if(getKompassActivity() != null) {
				klass = getKompassActivity().getKlassifisering(nsted);
				if(klass != null)
					ret += getKompassActivity().getString(R.string.classification)
					+ ": " + klass;
			}
		}
		return ret;
	}

	
	/**
	 * Shows exactly one of the three panels. The photo branch loads photos for sted and forces the
	 * grid and the fragment view to redraw.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.redit) {
			gridWrap.setVisibility(View.GONE);
			bloggBeholderWrap.setVisibility(View.GONE);
			myPlace.setVisibility(View.VISIBLE);
		}
		if(checkedId == R.id.rblogg) {
			gridWrap.setVisibility(View.GONE);
			myPlace.setVisibility(View.GONE);
			bloggBeholderWrap.setVisibility(View.VISIBLE);
		}
		if(checkedId == R.id.rphoto) {
			photoList.readPhotos(this, sted.location);
			bloggBeholderWrap.setVisibility(View.GONE);
			myPlace.setVisibility(View.GONE);
			gridWrap.setVisibility(View.VISIBLE);
			fotogrid.invalidate();
			fotogrid.invalidateViews();
			((ViewGroup)getView()).invalidate();
		}
	}
}
