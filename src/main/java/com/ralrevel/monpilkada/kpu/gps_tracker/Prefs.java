/*
 * Reads and writes three tracking settings, the endpoint, the update frequency and the enabled
 * flag, each under its own key in one private preferences file. Every call opens the file by name,
 * so no instance is needed.
 */
package com.ralrevel.monpilkada.kpu.gps_tracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracking settings that Login writes and TrackerService reads, in the private "tracker"
 * preferences file.
 */
public class Prefs {

    private static final String PREF_NAME = "tracker";
    private static final String ENDPOINT = "endpoint";
    private static final String UPDATE_FREQ = "update_freq";
    private static final String ENABLED = "enabled";

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putEndpoint(Context context, String endpoint) {
        // commit writes synchronously, so a TrackerService started right after putEndpoint,
        // putUpdateFreq or putEnabled already reads the new value.
        pref(context).edit().putString(ENDPOINT, endpoint).commit();
    }

    public static String getEndpoint(Context context) {
        // Null when never set, which makes TrackerService stop itself.
        return pref(context).getString(ENDPOINT, null);
    }

    /** A number and a unit: "30s", "5m" or "1h". */
    public static void putUpdateFreq(Context context, String freq) {
        pref(context).edit().putString(UPDATE_FREQ, freq).commit();
    }

    public static String getUpdateFreq(Context context) {
        // Without a stored value this gives "5m", which TrackerService turns into 300000 ms.
        return pref(context).getString(UPDATE_FREQ, "5m");
    }

    public static void putEnabled(Context context, boolean enabled) {
        pref(context).edit().putBoolean(ENABLED, enabled).commit();
    }

    public static boolean getEnabled(Context context) {
        return pref(context).getBoolean(ENABLED, false);
    }
}
