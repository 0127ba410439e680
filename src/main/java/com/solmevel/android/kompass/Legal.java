/*
 * Gatekeeper activity shown before the main screen. It makes the user accept terms and, when
 * doLicenceCheck is true, hold a valid license, then forwards to getMainClass with any file path,
 * geo coordinates or track action from the launching intent. Two flags, betingelserGodkjent and
 * gyldigL, track the two gates, and whichever of onCreate, godkjent or gyldig completes the second
 * one calls alterklart. License validity comes from a stored date of the last approved check,
 * which with growing age gives a shrinking random chance to skip the server check. Otherwise a
 * LicenseChecker runs, and its callback reaches displayResult.
 */
package com.solmevel.android.kompass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;

public abstract class Legal extends Activity implements View.OnClickListener{

	/**
	 * When doLicenceCheck returns false, licensing is skipped and the license counts as valid;
	 * getStartNumber is forwarded as the "location" extra.
	 */
	protected abstract boolean doLicenceCheck();
	protected abstract String getLicenseUrl();
	protected abstract String getLicenseKey();
	protected abstract byte[] getSalt();
	protected abstract Class<?> getMainClass();
	protected abstract int getStartNumber();
	
	private LicenseChecker mChecker;
	private TextView tv;
	private Button bretry, bmarket, ja, nei;
	private WebView web;
	private Handler mHandler;
	private String deviceId;
	/**
	 * Filled by readIntent and forwarded by alterklart; a coordinate pair of exactly 0,0 is
	 * treated as no coordinates.
	 */
	private String loadPath = null;
	private boolean gyldigL = false;
	private boolean betingelserGodkjent = false;
	private ViewGroup betingelser, lisens;
	/**
	 * Whole days since the last approved check, truncated by integer division; set only when
	 * doLicenceCheck is true, and read again by displayResult.
	 */
	private long dager;
	private CheckBox visIgjen;
	private float loadLat = 0, loadLon = 0;
	
	/**
	 * Day thresholds compared with dager: below INGENSJEKK no check, below LITTSJEKK or MYESJEKK a
	 * random chance to skip the check, from VARSEL a warning, and from UTLOP a failed or erroring
	 * check is no longer accepted.
	 */
	private final int UTLOP = 90, INGENSJEKK = 10, LITTSJEKK = 20, MYESJEKK = 30, VARSEL = 70;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        readIntent(intent);
		
		setContentView(R.layout.vilkar);

		tv = (TextView)findViewById(R.id.tekst);
		bretry = (Button)findViewById(R.id.bretry);
		bmarket = (Button)findViewById(R.id.bmarket);
		bretry.setOnClickListener(this);
		bmarket.setOnClickListener(this);
		web = (WebView)findViewById(R.id.web);
		ja = (Button)findViewById(R.id.knappJa);
		nei = (Button)findViewById(R.id.knappNei);
		visIgjen = (CheckBox)findViewById(R.id.visIgjen);
		ja.setOnClickListener(this);
		nei.setOnClickListener(this);
		lisens = (ViewGroup)findViewById(R.id.lisens);
		betingelser = (ViewGroup)findViewById(R.id.vilkar);
		
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Stays true until the user answers the terms with visIgjen ticked, so unticked answers
        // bring the terms back on every start.
        boolean forsteGang = settings.getBoolean("forstegang", true);
        
        if(!forsteGang) {
        	betingelserGodkjent = true;
        	betingelser.setVisibility(View.GONE);
        	lisens.setVisibility(View.VISIBLE);
        } else {
        	betingelser.setVisibility(View.VISIBLE);
        	lisens.setVisibility(View.GONE);
        	try {
        		// A failing loadUrl is ignored so the terms panel with its buttons still works.
        		web.loadUrl(getLicenseUrl());
          	} catch (Exception e) {}
        }

		if(doLicenceCheck()) {
			// ANDROID_ID is part of the AES key, so the stored date decodes only on the same
			// device and package.
			deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	
	        PreferenceObfuscator mPrefs = new PreferenceObfuscator(
	                getSharedPreferences("Default", Context.MODE_PRIVATE),
	                new AESObfuscator(getSalt(),getPackageName(),deviceId));
	        
	        String tmp = "0";
	        
	        if (mPrefs != null) {
	        	tmp = mPrefs.getString("dato","0");
	        }
	        
	        long graceDate = 0;
	        // A missing or reset date reads as "0", making graceDate the epoch; dager is then tens
	        // of thousands, no branch passes and a server check runs.
	        if (tmp != null)
	            graceDate = Long.parseLong(tmp);
	        
	        // Antall dager siden siste godkjente lisenssjekk
	        dager = ((((System.currentTimeMillis()-graceDate)/1000)/60)/60)/24;
			// Each branch draws a fresh random number, so a later branch can pass after an earlier
			// one fails: at 15 days the skip chance is 0.9 + 0.1 × 0.4 = 0.94, at 25 days 0.4, and
			// from 30 days zero.
			if(dager < INGENSJEKK) {
				gyldigL = true;
			} else if(dager < LITTSJEKK && Math.random() < .9) {
				gyldigL = true;
			} else if(dager < MYESJEKK && Math.random() < .4) {
				gyldigL = true;
			} else if(dager >= VARSEL && dager < UTLOP) {
				// At 75 days the toast reports 15 days left; from 70 days no skip branch can pass,
				// so a check follows the warning.
				Toast.makeText(this, getString(R.string.varsel_innen_)+(UTLOP-dager)+getString(R.string.oppdater_lisens), Toast.LENGTH_LONG).show();
			}
			
	        if(!gyldigL) {
				// Created on the UI thread so displayResult can post UI work back to it; it exists
				// only when a check was started.
				mHandler = new Handler();
				mChecker = new LicenseChecker( this, new ServerManagedPolicy(this,
							new AESObfuscator(getSalt(), getPackageName(), deviceId)), getLicenseKey());
				
				mChecker.checkAccess(new MyLicenseCheckerCallback(this));
	        }
		} else {
			gyldigL = true;
		}
		
    	// With a check pending, gyldigL is still false here and gyldig finishes the launch when
    	// the result arrives.
    	if(betingelserGodkjent && gyldigL) {
    		alterklart();
    	}

	}
	
    @Override
    public void onNewIntent(Intent intent) {
    	readIntent(intent);
    }
    
    private void readIntent(Intent intent) {
        // Hent fildata eller koordinater hvis appen åpnes fra en fil eller en geo-lenke
        if(intent != null && intent.getScheme() != null) {
        	if(intent.getScheme().equalsIgnoreCase("file") && intent.getData() != null && intent.getData().getPath() != null) {
        		loadPath = intent.getData().getPath();
        	}
        	
        	if(intent.getScheme().equalsIgnoreCase("geo")) {
        		String lat = getNumber(intent.getDataString(), 4);
        		// For "geo:59.91,10.75" the latitude is read from index 4, just past "geo:",
        		// giving "59.91"; the longitude starts one separator later at 4+5+1=10, giving
        		// "10.75".
        		String lon = getNumber(intent.getDataString(), 4+lat.length()+1);
        		loadLat = Float.parseFloat(lat);
        		loadLon = Float.parseFloat(lon);
			}
        }
    }
/**
 * Codes: 0 approved, 1 and 3 accepted while dager is below UTLOP, 2 refused. Every branch posts
 * through mHandler, so its work runs on the thread that created it in onCreate.
 */
private void displayResult(final int j){
    if (j==0) {
        mHandler.post(new Runnable() {
            public void run() {
                tv.setText("OK");
                PreferenceObfuscator mPrefs = new PreferenceObfuscator(
                        Legal.this.getSharedPreferences("Default", Context.MODE_PRIVATE),
                        new AESObfuscator(getSalt(),getPackageName(),deviceId));
                // Saves now as the last approved check, so the next starts skip or thin out checks
                // for the following days.
                mPrefs.putString("dato",String.valueOf(Long.toString(System.currentTimeMillis())));
                mPrefs.commit();
                Legal.this.gyldig();
            }
        });
    }
    if (j==1) {
        mHandler.post(new Runnable() {
            public void run() {
            	// Inside the grace period a failed check still passes, e.g. at 40 days; at 90 or
            	// more the retry and store buttons appear instead.
            	if(dager < UTLOP)
	            	Legal.this.gyldig();
            	else {
    	            bretry.setVisibility(View.VISIBLE);
    	            bmarket.setVisibility(View.VISIBLE);
    	            tv.setText(R.string.feil_lisenssjekk);
            	}
            }
        });
    }
    if (j==2) {
        mHandler.post(new Runnable() {
            public void run() {
            	PreferenceObfuscator mPrefs = new PreferenceObfuscator(
                        Legal.this.getSharedPreferences("Default", Context.MODE_PRIVATE),
                        new AESObfuscator(getSalt(),getPackageName(),deviceId));
                // Writing "0" makes the next start count days from the epoch, so it checks again
                // with no grace.
                mPrefs.putString("dato","0");
                mPrefs.commit();
                
	            bretry.setVisibility(View.GONE);
	            bmarket.setVisibility(View.VISIBLE);
	            tv.setText(R.string.ikke_lisens);
            }
        });
    }
    if (j==3) {
        mHandler.post(new Runnable() {
            public void run() {
            	if(dager < UTLOP)
	            	Legal.this.gyldig();
            	else {
    	            bretry.setVisibility(View.VISIBLE);
    	            bmarket.setVisibility(View.GONE);
    	            tv.setText("En feil har oppst\u00e5tt.");
            	}
            }
        });
    }
}

    /**
     * Handles both panels: retry and store on the license panel, ja and nei on the terms panel.
     */
    public void onClick(View view) {
        if ( view == bretry) {
            bretry.setVisibility(View.GONE);
            bmarket.setVisibility(View.GONE);
        	tv.setText(R.string.pr_ver_igjen_);
            // Reuses the existing checker; bretry only becomes visible after a result, when
            // mChecker has been created.
            mChecker.checkAccess(new MyLicenseCheckerCallback(this));
        } else if ( view == bmarket) {
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        	SharedPreferences.Editor editor = settings.edit();

            // Both answers accept the terms and differ only in pref_orientation: "0" for ja, "1"
            // for nei.
            if ( view == ja) {
            	if(visIgjen.isChecked())
            		editor.putBoolean("forstegang", false);
        		editor.putString("pref_orientation", "0");
        		editor.commit();
        		godkjent();
            }
            if ( view == nei) {
            	if(visIgjen.isChecked())
            		editor.putBoolean("forstegang", false);
        		editor.putString("pref_orientation", "1");
        		editor.commit();
        		godkjent();
            }
        }
    }
    
    /**
     * Marks the terms accepted; without a valid license yet, shows the license panel so the
     * pending check's result can be seen.
     */
    private void godkjent() {
		betingelserGodkjent = true;
		if(gyldigL) {
			alterklart();
		} else {
        	lisens.setVisibility(View.VISIBLE);
        	betingelser.setVisibility(View.GONE);
		}
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mChecker != null) {
            try {
                // Unbind failures are ignored so the checker is still destroyed.
                unbindService(mChecker);
           } catch (Exception e) {}
        	mChecker.onDestroy();
        }
    }
/**
 * Calls may come off the UI thread, so it only picks a code and leaves UI work to displayResult.
 */
private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

    Context context;
public MyLicenseCheckerCallback(Context ctx){
        this.context = ctx;
    }
    public void allow(int reason){

        if (isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        displayResult(0);
    }
    public void dontAllow(int reason){
        if (isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        // Reason 291 is treated like a passing failure that the grace period can absorb; any other
        // refusal resets the stored date.
        if (reason==291)
                displayResult(1);
        else displayResult(2);
    }
    public void applicationError(int errorCode){
    	// Removes the date before the finishing check, so even a closing activity leaves the next
    	// start counting from the epoch.
    	SharedPreferences.Editor editor = getSharedPreferences("Default", Context.MODE_PRIVATE).edit();
		editor.remove("dato");
    	editor.commit();
        if (isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        displayResult(3);
    }
}

    /**
     * Marks the license valid; if the terms are still open, keeps them shown so answering them
     * completes the launch.
     */
    private void gyldig() {
        gyldigL = true;
		bretry.setVisibility(View.GONE);
		bmarket.setVisibility(View.GONE);
    	if(betingelserGodkjent) {
    		alterklart();
    	} else {
        	lisens.setVisibility(View.GONE);
        	betingelser.setVisibility(View.VISIBLE);
    	}
	}
    
    /**
     * Builds the main intent from the start number and the data gathered by readIntent, then
     * finishes so Back does not return here.
     */
    private void alterklart() {
   		Intent intent = new Intent(getApplicationContext(), getMainClass());
   		intent.putExtra("location", getStartNumber());
   		if(getIntent() != null && getIntent().getAction() != null) {
   			int action = 0;
   			// "savetrack" maps to 1, "canceltrack" to 2, and any other action to 0.
   			if(getIntent().getAction().equals("savetrack")) {
   				action = 1;
   			}
   			if(getIntent().getAction().equals("canceltrack")) {
   				action = 2;
   			}
    		intent.putExtra("trackaction2", action);
   		}
   		if(loadPath != null) {
   			intent.putExtra("loadpath", loadPath);
   		}
   		if(loadLat != 0 || loadLon != 0) {
   			intent.putExtra("loadLat", loadLat);
   			intent.putExtra("loadLon", loadLon);
   		}
   		
   		startActivity(intent);
   		finish();
    }
    
    /**
     * Collects a leading minus, digits and at most one dot from start, stopping at the second dot
     * or any other character. Example: "59.91,10.75" from 0 gives "59.91".
     */
    private static String getNumber(String in, int start) {
    	String out = "";
    	boolean komma = false;
    	for(int i=start; i<in.length(); i++) {
    		char c = in.charAt(i);
    		if(c == '.') {
    			if(komma) {
    				return out;
    			} else {
    				komma = true;
    				out += c;
    			}
    		} else if(c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9' || (c == '-' && out.length() == 0)) {
    			out += c;
    		} else {
    			return out;
    		}
    	}
    	return out;
    }
}
