// Stand-in for the Play licensing library (not served): SharedPreferences whose values are stored
// obfuscated under their plain keys.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;
    private SharedPreferences.Editor editor;

    public PreferenceObfuscator(SharedPreferences preferences, Obfuscator obfuscator) {
        this.preferences = preferences;
        this.obfuscator = obfuscator;
    }

    public void putString(String key, String value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        editor.putString(key, obfuscator.obfuscate(value, key));
    }

    /** A value that is missing or can't be read back gives the default. */
    public String getString(String key, String defValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        try {
            return obfuscator.unobfuscate(stored, key);
        } catch (ValidationException e) {
            return defValue;
        }
    }

    public void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
