/*
 * Tracks launches in the "apprater" preferences to decide when to offer a store rating. Each
 * app_launched call adds one to the stored launch count and records the first launch time once.
 * When both thresholds are met, it shows a dialog. Both dialog buttons set the flag that stops all
 * further counting and asking. Closing the dialog any other way leaves the flag unset, so it
 * appears again on the next launch.
 */
package com.solmevel.android.kompass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches. After enough launches and days it asks whether to rate the app in
 * the store. Once the user rates it or says no thanks, it never asks again.
 */
public class AppRater {
    /**
     * Days since the first launch, used together with the launch count; both limits must be
     * reached.
     */
    private final static int DAGER_FOR_SPORSMAL = 3;
    private final static int OPPSTARTER_FOR_SPORSMAL = 7;

    public static void app_launched(Context context, String appTittel, String pakke) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the flag is set, launches are no longer counted either.
        if (prefs.getBoolean("ikkevisigjen", false)) return;

        SharedPreferences.Editor editor = prefs.edit();
        long antall = prefs.getLong("antall_oppstarter", 0) + 1;
        editor.putLong("antall_oppstarter", antall);
        long forsteOppstart = prefs.getLong("forste_oppstart", 0);
        // A stored zero means no first launch has been recorded yet, so the current time becomes
        // the start.
        if (forsteOppstart == 0) {
            forsteOppstart = System.currentTimeMillis();
            editor.putLong("forste_oppstart", forsteOppstart);
        }
        editor.commit();

        // Three days is 3·24·60·60·1000 = 259,200,000 ms; the long literals keep the product in
        // long arithmetic.
        if (antall >= OPPSTARTER_FOR_SPORSMAL &&
                System.currentTimeMillis() >= forsteOppstart + DAGER_FOR_SPORSMAL * 24l * 60l * 60l * 1000l) {
            visSporsmal(context, appTittel, pakke, prefs);
        }
    }

    private static void visSporsmal(final Context context, String appTittel, final String pakke, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.rate_title, appTittel))
            .setMessage(context.getString(R.string.rate_text, appTittel))
            .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is saved before the store opens, so it holds even if the market
                    // intent cannot be handled.
                    prefs.edit().putBoolean("ikkevisigjen", true).commit();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pakke)));
                }
            })
            .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean("ikkevisigjen", true).commit();
                }
            })
            .show();
    }
}
