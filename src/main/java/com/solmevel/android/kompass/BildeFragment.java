/*
 * Lets the user tune the compass overlay on a taken or browsed picture (angle, vertical offset,
 * focus, minimum distance, colors, marker counts, heading text) and then save or share the result
 * as a JPEG. Sliders, the heading field, the checkbox and touch drags write into fields of this
 * fragment and push them to the Kompass view. oppdaterVerdier copies the fields back into the
 * widgets, and oppdaterKompass copies all of them into the view. Several settings start at -1 and
 * are filled from shared preferences only while unset; reset and doReset force a reload. Saving
 * and sharing run in AsyncTasks that hide the view and menu items, draw the overlay onto a copy of
 * the picture, write it under the public Pictures directory, optionally geotag it and register it
 * with the media scanner and photo list.
 */
package com.solmevel.android.kompass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**Fragment for the screen where settings, height, direction, focus, etc and saving picture can be changed.
 */
public class BildeFragment extends BibFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, TextWatcher, Runnable, Kompass.CompassListener, CompoundButton.OnCheckedChangeListener {

	private boolean opptatt = false;	//If true a save or share is running, the menu items are hidden.
	private float cX=0, cY=0;			//Last known coordinates for touch event.
	private Kompass kompass = null;		//Reference to widget in xml.
	private Bitmap bilde = null;		//The sent in picture.
	private SeekBar seekFocus = null, seekDistance = null, seekColor = null, seekNumMarkers = null, seekHeadColor = null; //Sliders.
	private String[] minAvstandArray;			//Min distances to display array.			
	private String[] minAvstandArrayText;		//Readable strings for min distances to display.
	private float angle=0;				//Angle set in title.
	private float justerY=0;				//Adjustment for up down.
	private int focus=1000; 			//Initial setting for fixed focus.
	private int distance=-1; 			//Initial fixed setting for selected minimum visibility distance, index.
	private int color = -1;				//Initial setting for colors of pointers. 1-5.
	private int numMarkers = -1;		//Initial number of pointers to use.
	private int headColor = -1;			//Initial color of head text.
	private Location location = null;	//Location of the picture.
	private TextView distanceText = null; 		//Text reference for label for distance slider.
	private TextView numMarkersText= null; 		//Text reference for label for number of markers slider.
	private TextView textHeadColor = null; 		//Text reference for label for head color slider.
	private EditText overskriftET;				//Text reference for input of heading text.
	private String overskrift = "";				//The last set heading value.
	private Handler handler = new Handler();	//Handler for calling the run() method of this class periodically.
	private boolean isRunning = false;			//True when view is active.
	private boolean doReset = false;			//True if values needs to be reset at start up.
	private int numBackMarkers = -1;			//Number of back markers.
	private CheckBox backMarkers;				//Checkbox for back markers.
	private int numBackMarkersSetting = 0;		//Displays back markers if not 0.
	private DisableScrollView disScroll = new DisableScrollView(); //Touch listener used on the sliders while dragging.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps the picture and every setting across activity recreation,
		// which is why init fills only fields that are still -1.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both arrays are indexed by the distance slider's progress: the first holds integer
		// distances read with Integer.parseInt, the second the label shown for the same index.
		minAvstandArray = getResources().getStringArray(R.array.skjulnere);
		minAvstandArrayText = getResources().getStringArray(R.array.skjulneretekst);
		kompass = (Kompass)getActivity().findViewById(R.id.kompasset);
		// Hands this view to the activity's worker, whose place lists oppdaterKompass later copies
		// into it.
		getKompassActivity().getWorker().setKompass(kompass);
		kompass.setBackgroundColor(Color.TRANSPARENT);
		// A placeholder icon is drawn until setBilde or onResume supplies the real picture.
		kompass.setBilde(BitmapFactory.decodeResource(getResources(),R.drawable.ic_menu_manage));
		kompass.setIkkeVisAvstand(0.1);
		kompass.lockVideo(true);
		kompass.setTaBildeModus(true);
		// Pushes whatever values a retained instance already holds into the view before any
		// listener is attached.
		oppdaterKompass();
		kompass.setCompassListener(this);
		distanceText = (TextView)getActivity().findViewById(R.id.textDistance);
		numMarkersText = (TextView)getActivity().findViewById(R.id.textNumMarkers);
		overskriftET = (EditText)getActivity().findViewById(R.id.overskrift);
		overskriftET.addTextChangedListener(this);
		overskriftET.clearFocus();
		// Focus on the heading field shows the soft keyboard; losing focus hides it.
		overskriftET.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					setImeVisibility(true);
				} else {
					setImeVisibility(false);
				}
			}});
		
		seekHeadColor = (SeekBar)getActivity().findViewById(R.id.seekHeadColor);
		textHeadColor = (TextView)getActivity().findViewById(R.id.headColorText);
		// Slider ranges: head color 0-12, focus 0-2000, markers 0-15, distance one step per array
		// entry, color 0-4, which maps to themes 1-5.
		seekHeadColor.setMax(12);
		seekHeadColor.setOnTouchListener(disScroll);
		seekHeadColor.setOnSeekBarChangeListener(this);
		
		seekFocus = (SeekBar)getActivity().findViewById(R.id.seekFocus);
		seekDistance = (SeekBar)getActivity().findViewById(R.id.seekDistance);
		seekColor = (SeekBar)getActivity().findViewById(R.id.seekColor);
		
		seekFocus.setOnTouchListener(disScroll);
		seekFocus.setMax(2000);
		seekFocus.setOnSeekBarChangeListener(this);
		
		seekNumMarkers = (SeekBar)getActivity().findViewById(R.id.seekNumMarkers);
		seekNumMarkers.setOnTouchListener(disScroll);
		seekNumMarkers.setMax(15);
		seekNumMarkers.setOnSeekBarChangeListener(this);
		
		seekDistance.setOnTouchListener(disScroll);
		seekDistance.setMax(minAvstandArray.length-1);
		seekDistance.setOnSeekBarChangeListener(this);
		
		seekColor.setOnTouchListener(disScroll);
		seekColor.setMax(4);
		seekColor.setOnSeekBarChangeListener(this);
		
		backMarkers = (CheckBox)getActivity().findViewById(R.id.backmarkers);
		backMarkers.setOnCheckedChangeListener(this);
		
		// init must run after the views are found because it sets the checkbox visibility; a
		// pending reset then overwrites the preference-backed settings with fresh preference
		// values.
		init();

		if (doReset){
			getPrefAndUpdate();
		}

	}

	/**
	 * Fills settings still at -1 from preferences or defaults and asks once about geotagging; set
	 * values are kept, so a retained instance does not lose the user's edits.
	 */
	private void init(){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (distance==-1){
			distance = p.getInt("pref_distance_seek", 0);
		}
		if (color==-1){
			color = Integer.parseInt(p.getString("pref_color", "0"));
		}
		if (numMarkers==-1){
			numMarkers = Integer.parseInt(p.getString("pref_kam_ant_piler", "5"));
		}
		if (headColor==-1){
			headColor=0;
		}
		// Re-read on every call, unlike the -1 fields, so a changed names preference of 0 hides
		// the checkbox in oppdaterVerdier.
		numBackMarkersSetting = Integer.parseInt(p.getString("pref_num_names", "10"));
		if (numBackMarkers==0){
			backMarkers.setVisibility(View.GONE);
		} else {
			backMarkers.setVisibility(View.VISIBLE);
		}
		if (numBackMarkers == -1){
			numBackMarkers = numBackMarkersSetting;
		}
		//Ask to turn on geo tagging in case the user has not answered.
		int geotag = Integer.parseInt(p.getString("pref_geotag", "2"));
		boolean geotagSpurt = p.getBoolean("geotagspurt", false);
		if (geotag==2 && !geotagSpurt){
			KompassActivity.confirm(getActivity(), getKompassActivity().getString(R.string.would_you_like_to_tag), new  DialogInterface.OnClickListener() {
									                   public void onClick(DialogInterface dialog, int whichButton) {
									                    	   SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
									                    	   editor.putString("pref_geotag", "1");
									                    	   editor.putBoolean("geotagspurt", true);
									                    	   editor.commit();
									                   }
									               }, new  DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) {
																	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
																	editor.putString("pref_geotag", "2");
																	editor.putBoolean("geotagspurt", true);
																	editor.commit();
								                    	   }
											        }
											       , getKompassActivity().getString(R.string.turn_geo_tagging_on),getKompassActivity().getString(R.string.turn_geo_tagging_off));
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bildefragment, container, false);
	}
	
	/**Sets the picture to use as background for recreating the saved picture.
	 * @param bilde The saved Bitmap of the picture.
	 */
	public void setBilde(Bitmap bilde){
		this.bilde = bilde;
		if (kompass!=null){
			kompass.setBilde(bilde);
		}
		// The widgets are refreshed in any case, but the view only when attached and already found
		// in onActivityCreated.
		oppdaterVerdier();
		if (getActivity()!=null){
			if (kompass!=null){
				oppdaterKompass();
			}
		}
	}
	/**
	 * Copies the fields into the widgets. setProgress here reports fromUser false, so
	 * onProgressChanged ignores it. An exception, such as from widgets not yet found or no picture
	 * yet, silently skips the remaining widget updates.
	 */
	private void oppdaterVerdier(){
		try{
			overskriftET.setText(overskrift);
			seekFocus.setProgress(focus);
			seekDistance.setProgress(distance);
			// Color is stored as 1-5 while the slider runs 0-4, e.g. color 3 sets progress 2.
			seekColor.setProgress(color-1);
			seekNumMarkers.setProgress(numMarkers);
			// Back markers are offered only for landscape pictures and when the names preference
			// is not 0; the checked state mirrors whether any back markers are set.
			if (bilde.getWidth()<bilde.getHeight() || numBackMarkersSetting==0){
				backMarkers.setVisibility(View.GONE);
			} else {
				backMarkers.setVisibility(View.VISIBLE);
				if (numBackMarkers>0){
					backMarkers.setChecked(true);
				} else {
					backMarkers.setChecked(false);
				}
			}
			seekHeadColor.setProgress(headColor);
			numMarkersText.setText(Integer.toString(numMarkers));
			distanceText.setText(minAvstandArrayText[distance]);
		} catch (Exception e){
			
		}
		// Outside the try, so the minimum distance still reaches the view after a failed widget
		// update, as long as the arrays are loaded.
		if (minAvstandArray!=null){
			setMinAvstand(Integer.parseInt(minAvstandArray[distance])); //Get current setting.
		}
	}
	
	/**Sets the title for the picture. 
	 * @param overskrift The heading title for the picture. */
	public void setOverskrift(String overskrift){
		this.overskrift = overskrift;
		oppdaterVerdier();
	}
	/**
	 * Back is always consumed and leaves only after the user confirms, through visKompass; the
	 * other button has no listener. Other keys return false so the caller handles them.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled = false;
		if (keyCode==KeyEvent.KEYCODE_BACK){
			handled = true;
			KompassActivity.confirm(getActivity(), getKompassActivity().getString(R.string.your_photo_is_not_saved), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	visKompass();
				}
			}, null);
		}
		return handled;
	}
	/**
	 * Pushes every setting into the view in one pass, including fresh lists from the worker; an
	 * exception, e.g. while kompass or the arrays are still null, silently ends the pass.
	 */
	private void oppdaterKompass(){
		try{
			kompass.setTaBildeModus(true);	
			kompass.setVinkel(angle);
			kompass.setLocation(location);
			kompass.setListe(getKompassActivity().getWorker().getListe());
			kompass.setStedsnavnListe(getKompassActivity().getWorker().getStedsnavnListe());
			kompass.setStederOppdatert(true);
			kompass.setOverskrift(overskrift);
			kompass.setkonstantFokus(focus);
			kompass.setTheme(color);
			kompass.setAntKamPiler(numMarkers);
			kompass.setNumNameMarkers(numBackMarkers);
			kompass.setHeadColorIndex(headColor);
			kompass.setJusterY(justerY);
			setMinAvstand(Integer.parseInt(minAvstandArray[distance]));
			
		} catch (Exception e){
			
		}
	}
	
	/**
	 * Wraps into 0-360 at most twice, e.g. -30 becomes 330 and 725 becomes 365 then 5; anything
	 * still out of range becomes 1 or 359. Only the widgets are refreshed here, so the view gets
	 * the angle on the next oppdaterKompass.
	 */
	public void setVinkel(int vinkel){
		if (vinkel<0){
			vinkel += 360;
		}
		if (vinkel > 360){
			vinkel -= 360;
		}
		if (vinkel <0){
			vinkel += 360;
		}
		if (vinkel > 360){
			vinkel -= 360;
		}
		if (vinkel <0){
			vinkel = 1;
		}
		if (vinkel>360){
			vinkel = 359;
		}
		angle = vinkel;
		oppdaterVerdier();
	}
	/**
	 * Stores a focus slider position (0-2000); the view receives it on the next oppdaterKompass.
	 */
	public void setFokus(int fokus){
		focus = fokus;
		oppdaterVerdier();
	}
	public void setLocation(Location location){
		this.location = location;
		oppdaterKompass();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Starts the periodic run loop after 1.5 s; run then reposts itself every 100 ms until
		// onPause removes it.
		handler.postDelayed(this, 1500);
		try{
			// The retained picture goes back into the view, which onActivityCreated may have set
			// to the placeholder.
			if (bilde!=null && kompass !=null){
				kompass.setBilde(bilde);
			}
			oppdaterVerdier();
			oppdaterKompass();
			kompass.updateAll();
		} catch (Exception e){
			
		}
		// Asks the worker to refresh places, then redraws the lists again after 2.5 s and 6 s;
		// both delayed runnables swallow exceptions, so a kompass already set to null is ignored.
		getKompassActivity().getWorker().oppdaterSteder();
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				try{
					kompass.oppdaterTegneLister();
					oppdaterKompass();
				} catch (Exception e){
					
				}
			}}, 2500);
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				try{
					kompass.oppdaterTegneLister();
				} catch (Exception e){
					
				}
			}}, 6000);
		
		// isRunning decides whether afterTextChanged copies the field's text into overskrift.
		isRunning = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(this);
		kompass.onPause();
		isRunning = false;

	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags are applied, so setProgress calls from oppdaterVerdier write nothing
		// back into the fields or the view.
		if (kompass!=null && fromUser){
		if (seekBar == seekFocus){
			focus = seekBar.getProgress();
			kompass.setkonstantFokus(focus);
		}
		if (seekBar==seekColor){
			// Progress 0-4 becomes theme 1-5; after the theme is set, the draw lists and other
			// view state are refreshed.
			color = seekBar.getProgress()+1;
			kompass.setTheme(color);
			kompass.oppdaterTegneLister();
			kompass.diverseOppdatering();
		}
		if (seekBar == seekDistance){
			// progress indexes both arrays, e.g. progress 2 shows the third label and applies the
			// third parsed distance; places are marked not updated before the new minimum is set.
			distanceText.setText(minAvstandArrayText[progress]);
			distance = seekBar.getProgress();
			if(kompass!=null){
			kompass.setStederOppdatert(false);
			setMinAvstand(Integer.parseInt(minAvstandArray[progress]));
			}
		}
		if (seekBar==seekNumMarkers){
			numMarkersText.setText(Integer.toString(progress));
			numMarkers = progress;
			kompass.setAntKamPiler(progress);
			// Marker count 0-15 is shown as plain text and applied with oppdaterTegneLister(true).
			kompass.oppdaterTegneLister(true);
		}
		if (seekBar == seekHeadColor){
			headColor=progress;
			kompass.setHeadColorIndex(progress);
		}
		}
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {			
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {			
	}
	
	@Override
	public void onDestroy() {
		// Detaches the picture from the view before recycling it; a recycled bitmap cannot be
		// drawn or saved, so bilde is cleared too.
		super.onDestroy();
		kompass.setBilde(null);
		kompass = null;
		if (this.bilde!=null){
			bilde.recycle();
		}
		bilde = null;
		System.gc();
	}

	/**
	 * Showing is posted to the field's message queue; hiding first removes a show still pending,
	 * then hides the keyboard for the field's window.
	 */
	private void setImeVisibility(final boolean visible) {
		if (visible) {
			overskriftET.post(mShowImeRunnable);
		} else {
			overskriftET.removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(overskriftET.getWindowToken(), 0);
			}
		}
	}
	@Override
	public void onClick(View v) {
			
	}
	
	/**
	 * Runs on an AsyncTask worker thread, so every Toast is sent through runOnUiThread. Returns
	 * null when there is no picture, drawing fails, external storage is not mounted or the JPEG
	 * cannot be written.
	 */
	private File lagreBilde(boolean visManipulert){
		File file = null;
		Bitmap bilde = this.bilde;
		if (bilde == null){
			file = null;
		} else {
			Bitmap kopi;
			try{
				// The overlay is drawn into a copy before storage is checked, so drawing errors
				// and unmounted storage both end here with a Toast and null.
				kopi = lagBilde(this.bilde);
				final String state = Environment.getExternalStorageState();
				if (! state.equals(Environment.MEDIA_MOUNTED)){
					getActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Toast.makeText(getActivity(), R.string.ekstern_lagring_ikke_tilgjengelig, Toast.LENGTH_LONG).show();
						}});
					return null;
				}
			}catch (final Exception e){
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}});
				return null;
			}
			// The target is the app's folder under the public Pictures directory; mkdirs has no
			// effect when it already exists, and its result is not checked.
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.external_directory));
			dir.mkdirs();
			
			// Names the file after the current time in milliseconds.
			file = new File(dir, System.currentTimeMillis() + ".jpg");
			// Only preference value 1 adds GPS tags to the written file.
			int geotag = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_geotag", "2"));
			if (!saveBitmap(file, kopi)){
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.an_error_occured_during_save, Toast.LENGTH_LONG).show();
					}});
				return null;
			}
			if (geotag==1){//Should tag
				geoTag(file, location);
			}
			//Add to photo list
			if (getKompassActivity()!=null){
				// The photo list gets the file path together with the picture's location, which
				// may be null.
				PhotoList pl = getKompassActivity().getWorker().getPhotoList();
				if (pl!=null){
					pl.addPhoto(file.toString(), location);
				}
			}
			
		    //Add to gallery
		    try{        
		        // The scan broadcast asks the media scanner to add the file to the gallery; a
		        // failure here is ignored and the file stays saved.
		        Uri uri = Uri.fromFile(file);        
		        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);        
		        getActivity().sendBroadcast(scanFileIntent);
		    } catch (Exception e){
		    	
		    }
		    // Only the save path passes true. The dialog offers to open the file in a viewer or
		    // just continue, and both buttons return to the compass screen.
		    if (visManipulert){
		    final File file1 = file;
			KompassActivity.confirm(getActivity(), getActivity().getString(R.string.bildet_er_lagt_til_i_galleriet_), new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface arg0, int arg1) {
						try{
						Intent intent = new Intent();
				        intent.setAction(android.content.Intent.ACTION_VIEW);
				        intent.setDataAndType(Uri.parse(file1.toURI().toString()), "image/*");
				        startActivity(intent);
				        visKompass();
						} catch (Exception e){
							
						}
				    }
				}, new DialogInterface.OnClickListener() {
						    @Override
							public void onClick(DialogInterface dialog, int which) {
								try{
									visKompass();
								} catch (Exception e){
									
								}
						    }
						} , getActivity().getString(R.string.vis_bilde), "OK", false);
		    }
		}
		return file;
	}
	/**
	 * Returns a mutable RGB_565 copy (16 bits per pixel) with the overlay drawn on it. If the copy
	 * runs out of memory, the overlay is drawn straight onto the bitmap passed in, which then
	 * keeps it. The view's picture is cleared before tegnPaBilde paints to the canvas and is not
	 * restored here.
	 */
	private Bitmap lagBilde(Bitmap bmp){
		Bitmap kopi;
		try{
			kopi = bmp.copy(Bitmap.Config.RGB_565, true);
		} catch (OutOfMemoryError e){
			kopi = bmp;
		}
		Canvas canvas = new Canvas(kopi);
		kompass.setTaBildeModus(true);
		kompass.setBilde(null);
		kompass.tegnPaBilde(canvas);
		kompass.setTaBildeModus(true);
		return kopi;
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG; returns false when the stream cannot be opened or
	 * compress fails, and closes any opened stream in the finally block.
	 */
	private boolean saveBitmap(File file, Bitmap bmp){
		FileOutputStream out = null;

		try {
		    out = new FileOutputStream(file);
		    if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)){
		    	return false;
		    }
		} catch (Exception e) {
		    return false;
		} finally {
		    try{
		        if (out != null) {
		            out.close();
		        }
		    } catch(IOException e1){
	
		    }
		}
		return true;
	}
	@Override
	public void afterTextChanged(Editable arg0) {
		// While resumed, typed text becomes overskrift. The head color slider and its label appear
		// only when the heading is non-empty, and the view always gets the field's current text.
		try{
			if (isRunning){
			overskrift = overskriftET.getText().toString();
			}
			if (overskrift.length()==0){
				seekHeadColor.setVisibility(View.GONE);
				textHeadColor.setVisibility(View.GONE);
			} else {
				seekHeadColor.setVisibility(View.VISIBLE);
				textHeadColor.setVisibility(View.VISIBLE);
			}
			kompass.setOverskrift(overskriftET.getText().toString());
		} catch (Exception e){
			
		}
	}
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}
	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}
	
	/**Resets values for orientation, focus etc as when new picture is taken or browsed in. 
	 * @param overskrift The heading title.
	 * @param location Initial location set. */
	public void reset(String overskrift, Location location){
		if (this.overskriftET!=null){
			this.overskriftET.setText(overskrift);
		}
		this.overskrift = overskrift;
		this.location = location;
		// 1000 is the middle of the 0-2000 focus slider; justerY 0 removes any vertical drag.
		focus = 1000;
		justerY=0;
		// When detached, doReset makes onActivityCreated reload preferences later; when attached,
		// they are reloaded right away.
		doReset = true;
		if (getActivity()!=null){
			getPrefAndUpdate();	
		}
		oppdaterVerdier();
		oppdaterKompass();
	}
	/**
	 * Unlike init, this overwrites the settings whatever their current values and clears doReset;
	 * headColor is left unchanged.
	 */
	private void getPrefAndUpdate(){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		distance = p.getInt("pref_distance_seek", 0);
		color = Integer.parseInt(p.getString("pref_color", "0"));
		numMarkers = Integer.parseInt(p.getString("pref_kam_ant_piler", "5"));
		// Back markers come from the names preference here, so a reset turns them on again when
		// that preference is non-zero.
		numBackMarkers = Integer.parseInt(p.getString("pref_num_names", "10"));
		doReset = false; 
	}
	/**
	 * Called on the UI thread by handler; refreshes the view and reposts itself every 100 ms,
	 * forming the loop that onResume starts and onPause stops.
	 */
	@Override
	public void run() {
		if (kompass!=null){
			kompass.diverseOppdatering();
		}
		if (handler!=null){
			handler.postDelayed(this, 100);
		}
	}
	@Override
	public void onCompassClick(Location location) {
		
	}
	/**Used to manually rotate picture.
	 * @param arg0 Not used.
	 * @param event A move event changes orientation of picture, up/down or left/right. */
	@Override
	public void onTouch(View arg0, MotionEvent event) {
		// Down and up reset the reference point, so each drag is measured from where it started.
		if (event.getActionMasked()==MotionEvent.ACTION_DOWN || event.getActionMasked()==MotionEvent.ACTION_UP){
			cX = event.getX();
			cY = event.getY();
		}
		if (event.getActionMasked()==MotionEvent.ACTION_MOVE){
			if (Math.abs(cX - event.getX()) > 0.5){
				// A full-width horizontal drag turns the picture by 50 degrees, e.g. 100 px on a
				// 1000 px wide view adds 5; angle then wraps once into 0-360.
				float konstant = (event.getX() - cX) / kompass.getMeasuredWidth() * 50; 
				kompass.setVinkel(angle + konstant);
				angle += konstant;
				if (angle < 0){
					angle += 360;
				}
				if (angle > 360){
					angle -= 360;
				}
				cX = event.getX();
			}
			if (Math.abs(cY - event.getY()) > 0.5){
				// Vertical movement counts as a fraction of the view height, e.g. 50 px on a 1000
				// px view adds 0.05; the stored offset is clamped to -0.3..0.3.
				float konstant = (event.getY() - cY) / kompass.getMeasuredHeight();
				kompass.setJusterY(justerY + konstant);
				justerY += konstant;
				if (justerY < -.3f){
					justerY = -.3f;
				}
				if (justerY > 0.3f){
					justerY = 0.3f;
				}
				cY = event.getY();
			}
		}
	}
	@Override
	public void onVisKameraJustering() {
		
	}
	@Override
	public void onTaBilde(Camera cam) {
		
	}
	private void visKompass(){
		try{
		    // Switches the activity to the compass screen and resumes its drawing; any failure,
		    // e.g. while detached, is ignored.
		    KompassFragment kompassFr = getKompassActivity().visKompass();
		    kompassFr.getKompass().setDrawPause(false);
		} catch (Exception e){
			
		}
	}
	
	/**
	 * Writes the GPS position and the current local date-time into the saved file's EXIF data;
	 * returns false on any failure, including a null location.
	 */
	private boolean geoTag(File imgFile, Location location){
		boolean success = false;
		try{
			// EXIF date-time uses colons in the date part, e.g. 2000:01:31 12:00:00, formatted in
			// the device's time zone.
			SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
			sFormatter.setTimeZone(TimeZone.getDefault());
			SimpleDateFormat utcDate = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
			utcDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat utcTime = new SimpleDateFormat("hh:mm:ss", Locale.US);
			utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
			

			ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(location.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(location.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(location.getLongitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(location.getLongitude()));
			String tidStr = sFormatter.format(new Date(System.currentTimeMillis()));
			exif.setAttribute(ExifInterface.TAG_DATETIME, tidStr);
			
			exif.saveAttributes();
			success = true;
		} catch (Exception e){
			
		}
		return success;
	}
	/**
	 * Formats coordinates for EXIF; sb is one shared builder, and convert is synchronized for that
	 * reason.
	 */
	private static class GPS {
	    private static StringBuilder sb = new StringBuilder(20);
	    /**
	     * Returns a reference for a latitude value.
	     * @param latitude The coordinate.
	     * @return North or south indicator.
	     */
	    public static String latitudeRef(final double latitude) {
	        return latitude < 0.0d ? "S" : "N";
	    }
	    /**
	     * Returns a reference for a longitude value.
	     * @param longitude The coordinate.
	     * @return West or east indicator.
	     */
	    public static String longitudeRef(final double longitude) {
	        return longitude < 0.0d ? "W" : "E";
	    }
	    /**
	     * Convert the latitude or longitude to a string required by the {@link android.media.ExifInterface}.
	     * @param latOrLon A latitude or longitude coordinate.
	     * @return Latitude or longitude coordinate in a string format as required by the ExifInterface.
	     */
	    public synchronized static final String convert(final double latOrLon) {
	        // Splits the absolute value into whole degrees, whole minutes and seconds in
	        // thousandths, each as a rational, e.g. 59.5 gives 59/1,30/1,0/1000, with the trailing
	        // comma. The sign is carried by latitudeRef and longitudeRef.
	        double latOrLonVal = Math.abs(latOrLon);

	        final int degree = (int) latOrLonVal;
	        latOrLonVal *= 60d;
	        latOrLonVal -= ( degree * 60.0d );
	        final int minute = (int) latOrLonVal;
	        latOrLonVal *= 60d;
	        latOrLonVal -= ( minute * 60.0d );
	        final int second = (int) ( latOrLonVal * 1000.0d );
	        
	        sb.setLength( 0 );
	        sb.append( degree );
	        sb.append( "/1," );
	        sb.append( minute );
	        sb.append( "/1," );
	        sb.append( second );
	        sb.append( "/1000," );
	        return sb.toString();
	    }

	}
	/** Handles onCreateOptionMenu.
	 * @param menu
	 * @param inflater */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.bildemeny, menu);
	}
	/**Handles onOptionItemSelected.
	 * @param item Selected menu item.
	 * @return True if the action was consumed. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item starts a new AsyncTask; while one runs, onPrepareOptionsMenu hides both items.
		boolean handled = true;
    	if (item.getItemId()==R.id.item_lagre_bilde){
    		Toast.makeText(getActivity(), R.string.saving_picture, Toast.LENGTH_SHORT).show();
    		new LagreBilde().execute();
    	} else if (item.getItemId()==R.id.item_share){
    		Toast.makeText(getActivity(), R.string.saving_picture, Toast.LENGTH_SHORT).show();
    		new DelBilde().execute();
    	} else {
    		handled=false;
    	}
    	return handled;
	}

	
	/**
	 * Runs on the DelBilde worker thread. It draws the overlay and checks storage first, then
	 * lagreBilde(false) saves without the viewer dialog. A saved file is offered through a share
	 * chooser as image/jpeg, and the compass screen is shown afterwards unless an earlier step
	 * returned.
	 */
	private void delBilde(){
		Bitmap bilde = this.bilde;
		try{
			lagBilde(this.bilde);
			final String state = Environment.getExternalStorageState();
			if (! state.equals(Environment.MEDIA_MOUNTED)){
				getActivity().runOnUiThread(new Runnable(){

					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.ekstern_lagring_ikke_tilgjengelig, Toast.LENGTH_LONG).show();
					}});
				return;
			}
		}catch (final Exception e){
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}});
			return;
		}
		try{
			//Launching the Sharing Functionality
			File file = lagreBilde(false);
			if (file==null){
				return;
			}
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(file.toURI().toString()));
			shareIntent.setType("image/jpeg");
			startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_picture)));
		}catch (final Exception e){
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}});
		}
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				visKompass();
			}});
	}
	

	/**
	 * onPreExecute and onPostExecute run on the UI thread around delBilde: setting opptatt and
	 * refreshing the menu hides the save and share items, and the compass view stays hidden while
	 * the work runs.
	 */
	private class DelBilde extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			delBilde();
			return null;
		}
		@Override
		protected void onPreExecute() {
			opptatt = true;
			getActivity().supportInvalidateOptionsMenu();
			kompass.setVisibility(View.INVISIBLE);
		}
		@Override
		protected void onPostExecute(Object result) {
			opptatt = false;
			getActivity().supportInvalidateOptionsMenu();
			kompass.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Wraps lagreBilde(true) the same way DelBilde wraps delBilde.
	 */
	private class LagreBilde extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			lagreBilde(true);
			return null;
		}
		@Override
		protected void onPreExecute() {
			opptatt = true;
			getActivity().supportInvalidateOptionsMenu();
			kompass.setVisibility(View.INVISIBLE);
		}
		@Override
		protected void onPostExecute(Object result) {
			opptatt = false;
			getActivity().supportInvalidateOptionsMenu();
			kompass.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTextChange(String text, String subText) {
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides both items while opptatt is set; a missing item is ignored by the catch.
		super.onPrepareOptionsMenu(menu);
		try{
			if (opptatt){
				menu.findItem(R.id.item_lagre_bilde).setVisible(false);
				menu.findItem(R.id.item_share).setVisible(false);
			} else {
				menu.findItem(R.id.item_lagre_bilde).setVisible(true);
				menu.findItem(R.id.item_share).setVisible(true);
			}
		} catch (Exception e){
			
		}
	}

	/**
	 * Posted by setImeVisibility(true) and removed again by setImeVisibility(false).
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(overskriftET , 0);
			}
		}
	};
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked uses a fixed 10 back markers rather than the names preference; unchecked sets 0.
		if (buttonView==backMarkers){
			if (isChecked){
				numBackMarkers=10;
			} else {
				numBackMarkers = 0;
			}
			if (kompass!=null){
				kompass.setNumNameMarkers(numBackMarkers);
			}
		}
	}

}
