/*
 * Starts TrackerService whenever a broadcast routed to this receiver arrives, without reading the
 * intent.
 */
package com.ralrevel.monpilkada.kpu.gps_tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the "AutoStartService" broadcast that AppData sends when the app starts, and starts
 * TrackerService, which itself decides from Prefs whether to track.
 */
public class AutoStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starting a service that is already running only calls its onStartCommand again, which
        // rereads Prefs.
        context.startService(new Intent(context, TrackerService.class));
    }
}
