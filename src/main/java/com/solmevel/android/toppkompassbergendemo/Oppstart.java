/*
 * Configures the library startup screen: it supplies no license key, salt or licence check, a
 * start number of -1 and a terms page chosen by language (Bokmål or Nynorsk get the Norwegian
 * file, every other language gets the English one). It also picks the first activity, which is the
 * camera question screen or Main.
 */
package com.solmevel.android.toppkompassbergendemo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solmevel.android.kompass.Legal;

import java.util.Locale;

public class Oppstart extends Legal {
    @Override
    protected String getLicenseKey() {
        return null;
    }

    @Override
    protected String getLicenseUrl() {
        if (Locale.getDefault() != null && (Locale.getDefault().getLanguage().equals("nb") || Locale.getDefault().getLanguage().equals("nn"))) {
            return "file:///android_asset/vilkar.html";
        }
        else {
            return "file:///android_asset/vilkar-en.html";
        }
    }

    @Override
    protected int getStartNumber() {
        return -1;
    }

    @Override
    protected boolean doLicenceCheck() {
        return false;
    }

    @Override
    protected byte[] getSalt() {
        return null;
    }

    @Override
    protected Class<?> getMainClass() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // "90" is both the default and the value stored for a "no" answer, so an unset preference
        // looks like "no". The "visekameravist" flag is what tells these two cases apart.
        int cammode = Integer.parseInt(pref.getString("pref_cammode", "90"));
        boolean vist = pref.getBoolean("visekameravist", false);

        Class mainClass;

        if (vist==false && cammode==90) {
            mainClass = ViseKamera.class;
        }
        else {
            // Example: cammode "40" with the flag false means a mode was already chosen, so the
            // flag is saved and the question is skipped from then on.
            if (vist==false && cammode!=90) { //kameramodus er allerede valgt, lagre at valget er vist
                SharedPreferences.Editor pe = PreferenceManager.getDefaultSharedPreferences(this).edit();
                pe.putBoolean("visekameravist", true);
                pe.commit();
            }
            mainClass = Main.class;
        }
        return mainClass;
    }
}
