/*
 * Looks up the device's last known location from the GPS or network provider, and offers a dialog
 * that leads to the system location settings. The constructor fetches the LocationManager once,
 * and every query goes to it anew, so nothing is cached between calls. getLocation feeds
 * getLatitude, getLongitude and TrackerService's first position.
 */
package com.ralrevel.monpilkada.kpu.gps_tracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device position for the screens: the last known fix of the GPS or network provider, and a
 * dialog that sends the user to the location settings when neither is on.
 */
public class GPSTracker {

    private final Context mContext;
    private final LocationManager locationManager;

    public GPSTracker(Context context) {
        this.mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** True when the GPS or the network provider is on. */
    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The last known fix, GPS first; null when there is none. */
    @SuppressLint("MissingPermission")
    Location getLocation() {
        // GPS is tried before network. A provider that is off is skipped even if it holds an old
        // position, and an enabled GPS that knows no position falls through to network. Example:
        // GPS on with nothing known and network on with a position returns network's position.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        }
        return null;
    }

    /** 0.0 without a fix. */
    public double getLatitude() {
        // Each call looks the location up again, so a latitude and a longitude read one after the
        // other may come from different positions.
        Location location = getLocation();
        return location != null ? location.getLatitude() : 0.0;
    }

    /** 0.0 without a fix. */
    public double getLongitude() {
        Location location = getLocation();
        return location != null ? location.getLongitude() : 0.0;
    }

    public void showSettingsAlert() {
        // The builder takes mContext, so the dialog shows over the Activity that created this
        // tracker.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Pengaturan GPS");
        alertDialog.setMessage("GPS tidak aktif. Buka pengaturan lokasi?");
        alertDialog.setPositiveButton("Pengaturan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
