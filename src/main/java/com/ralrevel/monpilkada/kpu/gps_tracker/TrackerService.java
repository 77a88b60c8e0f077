/*
 * Keeps the newest device location and POSTs it on a timer, while mirroring its log to bound
 * clients. onStartCommand checks Prefs and calls startTracking once; that registers location
 * listeners, seeds lastLocation and posts sendTask, which calls send and then reschedules itself.
 * onLocationChanged overwrites lastLocation between sends, so each POST carries only the latest
 * position. log feeds mLogRing and every Messenger in mClients, which IncomingHandler fills and
 * empties; onDestroy cancels both the timer and the listeners.
 */
package com.ralrevel.monpilkada.kpu.gps_tracker;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ralrevel.monpilkada.kpu.library.SessionManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the witness's position while tracking is enabled in Prefs: it follows the device's
 * location and posts the latest fix, with id_saksi and kode_tps from the session, to the Prefs
 * endpoint once every update period. Bound clients register with message 1 (replyTo) and get the
 * stored log as message 4 (obj); message 2 unregisters; each new log line goes to them as message
 * 3 (Bundle "log").
 */
public class TrackerService extends Service implements LocationListener {

    private static final String TAG = TrackerService.class.getSimpleName();

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_LOG = 3;
    public static final int MSG_LOG_RING = 4;

    private final ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * Every line logged since the service was created, oldest first; the shown code only appends
     * to it.
     */
    private final ArrayList<LogMessage> mLogRing = new ArrayList<>();
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Created while the service is constructed on the main thread, so sendTask, Volley's callbacks
     * and IncomingHandler all run on that thread and the two lists need no lock.
     */
    private final Handler handler = new Handler();

    private LocationManager locationManager;
    private RequestQueue queue;
    private Location lastLocation;
    private String endpoint;
    private long updatePeriod;
    private boolean tracking;

    private final Runnable sendTask = new Runnable() {
        public void run() {
            // send runs before rescheduling, and the task reschedules even when send found no
            // location, so the loop keeps its period until onDestroy removes it.
            send();
            handler.postDelayed(this, updatePeriod);
        }
    };

    /** "30s", "5m" or "1h" in milliseconds. */
    static long updatePeriod(String freq) {
        // The last character is the unit and the rest must be a whole number: "30s" gives 30 *
        // 1000 = 30000, "5m" gives 300000 and "1h" gives 3600000. Any unit other than h or m
        // counts as seconds, so "10x" gives 10000. A non-number throws NumberFormatException, and
        // an empty string throws StringIndexOutOfBoundsException.
        long n = Long.parseLong(freq.substring(0, freq.length() - 1));
        switch (freq.charAt(freq.length() - 1)) {
            case 'h':
                return n * 3600000L;
            case 'm':
                return n * 60000L;
            default:
                return n * 1000L;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        queue = Volley.newRequestQueue(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Prefs is read on every start command, so a new endpoint applies to the next send even
        // while already tracking; the update period does not change, since only startTracking
        // reads it.
        endpoint = Prefs.getEndpoint(this);
        if (!Prefs.getEnabled(this) || endpoint == null) {
            log("tracking is off");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!tracking) {
            startTracking();
        }
        return START_STICKY;
    }

    @SuppressLint("MissingPermission")
    private void startTracking() {
        updatePeriod = updatePeriod(Prefs.getUpdateFreq(this));
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Asks each enabled provider for updates roughly once per period, whatever the
                    // distance moved; both providers may feed lastLocation.
                    locationManager.requestLocationUpdates(provider, updatePeriod, 0, this);
                }
            }
            // Seeds lastLocation so that the first send, which is posted at once, need not wait
            // for a listener callback.
            lastLocation = new GPSTracker(this).getLocation();
        } catch (SecurityException e) {
            // Tracking still counts as started and sendTask is still posted, so later sends depend
            // on whatever lastLocation holds.
            log("no location permission");
        }
        tracking = true;
        log("tracking every " + Prefs.getUpdateFreq(this) + " to " + endpoint);
        handler.post(sendTask);
    }

    private void send() {
        if (lastLocation == null) {
            log("no location yet");
            return;
        }
        HashMap<String, String> user = new SessionManager(this).getUserDetails();
        final Map<String, String> params = new HashMap<>();
        params.put("id_saksi", user.get(SessionManager.id_saksi));
        params.put("kode_tps", user.get(SessionManager.kode_tps));
        params.put("latitude", String.valueOf(lastLocation.getLatitude()));
        params.put("longitude", String.valueOf(lastLocation.getLongitude()));

        // Volley sends the getParams map as a form-encoded POST body, and the answer or the error
        // goes only to the log.
        queue.add(new StringRequest(Request.Method.POST, endpoint,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        log("location sent: " + response);
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        log("location not sent: " + error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    private void log(String text) {
        Log.d(TAG, text);
        mLogRing.add(new LogMessage(new Date(), text));
        // Walks backwards so that removing a dead client by index does not skip the next one; each
        // client gets its own Message, since a Message can be sent only once.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Message msg = Message.obtain(null, MSG_LOG);
            Bundle b = new Bundle();
            b.putString("log", text);
            msg.setData(b);
            try {
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Removing the callbacks stops sendTask from re-posting itself, and clearing tracking lets
        // a later start command begin afresh.
        handler.removeCallbacks(sendTask);
        locationManager.removeUpdates(this);
        tracking = false;
        super.onDestroy();
    }

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    Message reply = Message.obtain(null, MSG_LOG_RING);
                    // A copy, so the list the client receives does not grow as the service logs
                    // further lines.
                    reply.obj = new ArrayList<>(mLogRing);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        mClients.remove(msg.replyTo);
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
