/*
 * Asks once whether to use camera mode, showing a language-dependent HTML page with yes and no
 * buttons. The answer is saved as "pref_cammode" ("40" for yes, "90" for no) together with the
 * "visekameravist" flag. Main is then started with the location, load path, coordinates and track
 * action carried over from the incoming intent, and this screen closes.
 */
package com.solmevel.android.toppkompassbergendemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Locale;

public class ViseKamera extends Activity implements View.OnClickListener {

	private WebView web;
	private Button ja, nei;
    int startnummer = 0;
    private String loadPath = null;
    private float loadLat = 0, loadLon = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

        // These calls require the launching intent to carry extras, because getExtras() is used
        // without a null check.
        loadPath = getIntent().getExtras().getString("loadpath");
        loadLat = getIntent().getExtras().getFloat("loadLat");
        loadLon = getIntent().getExtras().getFloat("loadLon");

		this.setContentView(R.layout.visekamera);
		
		web = (WebView) this.findViewById(R.id.web);
		ja = (Button) this.findViewById(R.id.knappJa);
		nei = (Button) this.findViewById(R.id.knappNei);
		
		ja.setOnClickListener(this);
		nei.setOnClickListener(this);

        // A missing "location" key gives 0.
        this.startnummer = this.getIntent().getExtras().getInt("location");
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The page loads in onResume, so it reloads each time the screen returns, and any
		// exception from loading is ignored.
		try { if (Locale.getDefault()!=null && (Locale.getDefault().getLanguage().equals("nb") || Locale.getDefault().getLanguage().equals("nn"))) web.loadUrl("file:///android_asset/visekamera.html"); else web.loadUrl("file:///android_asset/visekamera-en.html");} catch (Exception e) { }
	}
	
	@Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
	{
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			// Sending Back through onClick with the no button stores "90" and continues to Main
			// instead of just closing the screen.
			onClick(nei); //tilbake-knappen regnes som nei
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View knapp) 
	{
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (knapp==ja)
		{		
			pref.putString("pref_cammode", "40");
		}
		if (knapp==nei)
		{
			pref.putString("pref_cammode", "90");
		}
        pref.putBoolean("visekameravist", true); //sier at denne er vist
        // The choice is written synchronously, so it is stored before the next activity starts.
        pref.commit();
		Intent i = new Intent(this.getApplicationContext(), Main.class);
        i.putExtra("location", this.startnummer);
        if (loadPath!=null) i.putExtra("loadpath", loadPath);
        // Coordinates are forwarded only if at least one is nonzero, so a location of (0, 0) is
        // treated as absent.
        if (loadLat!=0 || loadLon!=0) {
            i.putExtra("loadLat", loadLat);
            i.putExtra("loadLon", loadLon);
        }
        if (this.getIntent()!=null && this.getIntent().getExtras()!=null) {
            // A missing "trackaction2" key reads as 0, and that 0 is still forwarded.
            int action = this.getIntent().getExtras().getInt("trackaction2");
            i.putExtra("trackaction2", action);
        }
		this.startActivity(i);
		// Finishing removes this screen from the back stack, so pressing Back in Main does not
		// return here.
		this.finish();
	}

	
}
