/*
 * Signs in a field user by phone number against a Firebase Realtime Database record, then starts
 * background location tracking. onCreate starts loading the verification texts from
 * "message_verifikasi", wires the views, takes a GPS fix, reads the device, SIM and messaging ids,
 * and prompts for location settings when the GPS provider is off. A login tap runs SendFirebase,
 * which reads "nohp_list/<number>" once, fills unset id fields with this device's ids, saves the
 * record through SessionManager and opens MenuHasilSuara or MenuAbsen depending on suara_validasi.
 * Tracking then writes the endpoint, update frequency and enabled flag through Prefs, restarts
 * TrackerService and binds to it. The binding exchanges Messengers so the service's log messages
 * reach IncomingHandler.
 */
package com.ralrevel.monpilkada.kpu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevel.monpilkada.kpu.gps_tracker.GPSTracker;
import com.ralrevel.monpilkada.kpu.gps_tracker.LogMessage;
import com.ralrevel.monpilkada.kpu.gps_tracker.Prefs;
import com.ralrevel.monpilkada.kpu.gps_tracker.TrackerService;
import com.ralrevel.monpilkada.kpu.library.SessionManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class Login extends Activity {

    /**
     * Log tag used by the database error handlers; its text is MenuNotifikasi's simple name, not
     * this class's.
     */
    private static final String TAG = MenuNotifikasi.class.getSimpleName();

    Typeface font_roboto;
    EditText txt_login_nohp;
    ImageView img_login_icon,icon_info;
    TextView txt_login_title,cmd_login_bantuan;
    Button cmd_login_login;

    /**
     * Reference to "nohp_list/<number>", assigned only when SendFirebase has to write this
     * device's ids into the record.
     */
    private DatabaseReference mFirebaseDatabase;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Holds whichever value listener was registered last: getMessageVerifikasi sets it first, then
     * each login tap replaces it with the "nohp_list" listener.
     */
    private ValueEventListener listener;
    private GoogleApiClient client;

    /** Flag indicating whether we have called bind on the service. */
    boolean mIsBound;

    /** Messenger for communicating with the service. */
    Messenger mService = null;

    /** Messenger for receiving messages from the service. */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * The GPS fix is taken once in onCreate; latitude and longitude stay 0.0 when GPSTracker
     * reports that no location can be obtained.
     */
    GPSTracker gps;
    double latitude;
    double longitude;

    /**
     * The phone ids start empty and are filled by GetIMEI; str_android_id stays null until GetIMEI
     * assigns it.
     */
    String str_imei = "",str_imsi = "",str_android_id;

    String str_sim_id = "";
    String str_sim_number = "";
    /**
     * Messaging token read from the "ah_firebase" preferences under "regId"; it is an empty string
     * when that key is absent.
     */
    String str_firebase_id = "";

    /**
     * Filled asynchronously by getMessageVerifikasi; until the first snapshot arrives they keep
     * the empty initial value, so a dialog shown earlier carries no text. message_verifikasi2 is
     * the text shown when suara_validasi is "2".
     */
    String message_verifikasi0 = "";
    String message_verifikasi1 = "";
    String message_verifikasi2 = "";
    String message_verifikasi3 = "";

    /**
     * Plays the reverse slide animation on return from a started activity; the request code,
     * result code and data are all ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enter animation is set before the layout, matching the reverse pair used in
        // onActivityResult.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.login);
        // This starts first so the asynchronous read of the verification texts has the most time
        // to finish before the user can tap login.
        getMessageVerifikasi();
        // Views must be looked up here, before setFont and action dereference them.
        initializeComponent();
        setFont();
        getGPS();
        // The ids are collected before any tap is possible, because SendFirebase writes them into
        // the record.
        GetIMEI();
        action();
        isonline();

        // This check is separate from the one in getGPS, so the user can see both GPSTracker's
        // prompt and this dialog.
        if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // notify user
            System.out.println("gps mati");

            // The dialog cannot be cancelled; its only button opens the system location settings,
            // and the activity stays open underneath.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    "Mohon untuk mengaktifkan GPS.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        @SuppressWarnings("unused") final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int id) {
                                    startActivity(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is handled; a grant does nothing, while a denial or an empty result
        // array shows a toast. Other codes are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Binds the view fields; every later method that touches a view depends on this having run.
     */
    private void initializeComponent() {
        img_login_icon = findViewById(R.id.img_login_icon);
        icon_info = findViewById(R.id.icon_info);
        txt_login_title = findViewById(R.id.txt_login_title);
        txt_login_nohp = findViewById(R.id.txt_login_nohp);
        cmd_login_login = findViewById(R.id.cmd_login_login);
        cmd_login_bantuan = findViewById(R.id.cmd_login_bantuan);
    }

    private void setFont() {
        font_roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        txt_login_title.setTypeface(font_roboto);
        txt_login_nohp.setTypeface(font_roboto);
        cmd_login_login.setTypeface(font_roboto);
    }

    /**
     * Takes a single fix at creation time; the coordinates are not refreshed afterwards.
     */
    private void getGPS(){
        // create class object
        gps = new GPSTracker(Login.this);

        // check if GPS enabled
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }
    }

    private void GetIMEI(){
        // The subscription to the "global" topic is renewed every time the activity is created.
        FirebaseMessaging.getInstance().subscribeToTopic("global");
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);

        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // ANDROID_ID is read outside the try block, so it is set even when the phone-state reads
        // below throw.
        str_android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        // Without a SIM the getters give null, and without the phone-state permission they throw:
        // the ids then stay empty
        try {
            // If this first call throws, the SIM reads below are skipped as well, so all four ids
            // stay empty.
            str_imei = Objects.toString(tManager.getDeviceId(), "");
            str_imsi = Objects.toString(tManager.getSubscriberId(), "");

            str_sim_id = Objects.toString(tManager.getSimSerialNumber(), "");
            // the line number is often not stored on the SIM
            String line1Number = tManager.getLine1Number();
            str_sim_number = line1Number != null ? line1Number : "";
        } catch (SecurityException e) {
        }

        str_firebase_id = pref.getString("regId", "");
    }

    /**
     * Registers the three click handlers; the info icon and the help text both open MenuInfo.
     */
    private void action(){
        cmd_login_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected. Any other text, including spaces, is used as-is
                // as the child key for the lookup.
                if (txt_login_nohp.getText().toString().isEmpty()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login.this);
                    alertDialog.setTitle("Pemberitahuan");
                    alertDialog.setMessage("Nomor HP harus diisi");
                    alertDialog.setIcon(R.drawable.img_fail);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else {
                    SendFirebase();
                }
            }
        });

        icon_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getApplicationContext(), MenuInfo.class);
                startActivity(intent);
            }
        });

        cmd_login_bantuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getApplicationContext(), MenuInfo.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Registers a value listener on "message_verifikasi" and copies its four children as strings.
     * The listener removes itself after the first snapshot, so later edits in the database do not
     * reach this activity.
     */
    private void getMessageVerifikasi() {

        mFirebaseInstance = FirebaseDatabase.getInstance();

        listener = mFirebaseInstance.getReference("message_verifikasi").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get user value
                message_verifikasi0 = dataSnapshot.child("message_verifikasi0").getValue().toString();
                message_verifikasi1 = dataSnapshot.child("message_verifikasi1").getValue().toString();
                message_verifikasi2 = dataSnapshot.child("message_verifikasi2").getValue().toString();
                message_verifikasi3 = dataSnapshot.child("message_verifikasi3").getValue().toString();

                mFirebaseInstance.getReference("message_verifikasi").removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Reading failed, log a message
                Log.e(TAG, "Failed to read user", databaseError.toException());
            }
        });
    }

    /**
     * Each value is held in a one-element array so the anonymous listener and dialog callbacks can
     * assign to it while the variable itself stays final.
     */
    private void SendFirebase(){
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Mohon Tunggu...");
        pDialog.setCancelable(false);
        // The progress dialog cannot be cancelled; every branch of the listener below dismisses
        // it.
        pDialog.show();

        final String[] id_saksi = new String[1];
        final String[] nama = new String[1];
        final String[] no_hp = new String[1];

        final String[] kode_provinsi = new String[1];
        final String[] kode_kabupaten = new String[1];
        final String[] kode_kecamatan = new String[1];
        final String[] kode_kelurahan = new String[1];
        final String[] kode_tps = new String[1];
        
        final String[] latitude_tps = new String[1];
        final String[] longitude_tps = new String[1];

        final String[] latitude_tps_new = new String[1];
        final String[] longitude_tps_new = new String[1];

        final String[] nama_provinsi = new String[1];
        final String[] nama_kabupaten = new String[1];
        final String[] nama_kecamatan = new String[1];
        final String[] nama_kelurahan = new String[1];
        final String[] nama_tps = new String[1];

        final String[] id_event = new String[1];
        final String[] jenis_event = new String[1];
        final String[] judul_event = new String[1];

        final String[] verified = new String[1];

        final String[] perolehan1 = new String[1];

        final String[] perolehan2 = new String[1];

        final String[] perolehan3 = new String[1];

        final String[] upload_place = new String[1];

        final String[] device_id = new String[1];
        final String[] simcard_id = new String[1];
        final String[] firebase_id = new String[1];

        final String nohp = txt_login_nohp.getText().toString();

        mFirebaseInstance = FirebaseDatabase.getInstance();

        // The phone number text is the child key under "nohp_list"; the record found there drives
        // the rest of the login.
        listener = mFirebaseInstance.getReference("nohp_list").child(nohp).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Answered once: the id writes below must not call it again
                mFirebaseInstance.getReference("nohp_list").child(nohp).removeEventListener(this);
                // Get user value
                String msg = "";
                // A record counts as registered only when it has an id_saksi child. Otherwise msg
                // gets the not-registered text, and the error dialog branch below runs.
                if (dataSnapshot.child("id_saksi").getValue() != null) {

                    id_saksi[0] = dataSnapshot.child("id_saksi").getValue().toString();
                    nama[0] = dataSnapshot.child("nama").getValue().toString();
                    no_hp[0] = dataSnapshot.child("no_hp").getValue().toString();

                    kode_provinsi[0] = dataSnapshot.child("kode_provinsi").getValue().toString();
                    kode_kabupaten[0] = dataSnapshot.child("kode_kabupaten").getValue().toString();
                    kode_kecamatan[0] = dataSnapshot.child("kode_kecamatan").getValue().toString();
                    kode_kelurahan[0] = dataSnapshot.child("kode_kelurahan").getValue().toString();
                    kode_tps[0] = dataSnapshot.child("kode_tps").getValue().toString();

                    // The database keys differ from the variable names: tps_latitude goes into
                    // latitude_tps, suara_validasi into verified, and suara_perolehanN into
                    // perolehanN.
                    latitude_tps[0] = dataSnapshot.child("tps_latitude").getValue().toString();
                    longitude_tps[0] = dataSnapshot.child("tps_longitude").getValue().toString();

                    latitude_tps_new[0] = dataSnapshot.child("tps_latitude_new").getValue().toString();
                    longitude_tps_new[0] = dataSnapshot.child("tps_longitude_new").getValue().toString();

                    nama_provinsi[0] = dataSnapshot.child("nama_provinsi").getValue().toString();
                    nama_kabupaten[0] = dataSnapshot.child("nama_kabupaten").getValue().toString();
                    nama_kecamatan[0] = dataSnapshot.child("nama_kecamatan").getValue().toString();
                    nama_kelurahan[0] = dataSnapshot.child("nama_kelurahan").getValue().toString();
                    nama_tps[0] = dataSnapshot.child("nama_tps").getValue().toString();

                    id_event[0] = dataSnapshot.child("id_event").getValue().toString();
                    jenis_event[0] = dataSnapshot.child("jenis_event").getValue().toString();
                    judul_event[0] = dataSnapshot.child("judul_event").getValue().toString();

                    verified[0] = dataSnapshot.child("suara_validasi").getValue().toString();

                    perolehan1[0] = dataSnapshot.child("suara_perolehan1").getValue().toString();

                    perolehan2[0] = dataSnapshot.child("suara_perolehan2").getValue().toString();

                    perolehan3[0] = dataSnapshot.child("suara_perolehan3").getValue().toString();

                    // upload_place is always "firebase" for sessions created by this login path.
                    upload_place[0] = "firebase";

                    device_id[0] = dataSnapshot.child("device_id").getValue().toString();
                    simcard_id[0] = dataSnapshot.child("simcard_id").getValue().toString();
                    firebase_id[0] = dataSnapshot.child("firebase_id").getValue().toString();

                    // An id counts as unset when it is empty or "0". If any one of the three is
                    // unset, all three are overwritten; for example, device_id "0" with the other
                    // two set still rewrites all three.
                    if (device_id[0].isEmpty()||device_id[0].equalsIgnoreCase("0")||
                    simcard_id[0].isEmpty()||simcard_id[0].equalsIgnoreCase("0")||
                    firebase_id[0].isEmpty()||firebase_id[0].equalsIgnoreCase("0")) {
                        System.out.println("ubah id");

                        mFirebaseDatabase = mFirebaseInstance.getReference("nohp_list").child(nohp);

                        // These values can be empty when GetIMEI could not read them, and an empty
                        // value counts as unset again on the next login.
                        mFirebaseDatabase.child("device_id").setValue(str_imei);
                        mFirebaseDatabase.child("simcard_id").setValue(str_sim_id);
                        mFirebaseDatabase.child("firebase_id").setValue(str_firebase_id);
                    }

                    System.out.println("selesai firebase");
                } else {
                    //Saksi tidak ada di Firebase!
                    msg = "Nomor HP tidak terdaftar.";
                }

                // An empty msg means the record was found, so verified and the other arrays are
                // filled.
                if (msg.isEmpty()) {
                    System.out.println("masuk else");
                    // When suara_validasi is "2", the session is created only when the user taps
                    // the dialog's single button; the progress dialog is dismissed as soon as the
                    // dialog is shown.
                    if (verified[0].equalsIgnoreCase("2")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login.this);
                        alertDialog.setTitle("Informasi");
                        alertDialog.setMessage(message_verifikasi2);
                        alertDialog.setIcon(R.drawable.img_info);
                        alertDialog.setNegativeButton("Lihat Hasil", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SessionManager session = new SessionManager(getApplicationContext());
                                session.createLoginSession(id_saksi[0], nama[0], no_hp[0],
                                        kode_provinsi[0], kode_kabupaten[0], kode_kecamatan[0], kode_kelurahan[0],
                                        kode_tps[0],
                                        nama_provinsi[0], nama_kabupaten[0], nama_kecamatan[0], nama_kelurahan[0], nama_tps[0],
                                        latitude_tps[0], longitude_tps[0],
                                        latitude_tps_new[0], longitude_tps_new[0],
                                        id_event[0],
                                        jenis_event[0],
                                        judul_event[0],
                                        null,
                                        verified[0],
                                        perolehan1[0], perolehan2[0], perolehan3[0],
                                        upload_place[0]);

                                // Tracking starts after the session is saved and before the result
                                // screen opens.
                                Tracking(id_saksi[0], kode_tps[0]);

                                final Intent intent = new Intent(getApplicationContext(), MenuHasilSuara.class);
                                startActivity(intent);

                                mFirebaseInstance.getReference("nohp_list").child(nohp).removeEventListener(listener);

                                pDialog.dismiss();

                            }

                        });
                        alertDialog.show();

                        pDialog.dismiss();

                    } else {
                        // Any other suara_validasi value creates the session at once, starts
                        // tracking and opens MenuAbsen.
                        SessionManager session = new SessionManager(getApplicationContext());
                        session.createLoginSession(id_saksi[0], nama[0], no_hp[0],
                                kode_provinsi[0], kode_kabupaten[0], kode_kecamatan[0], kode_kelurahan[0],
                                kode_tps[0],
                                nama_provinsi[0], nama_kabupaten[0], nama_kecamatan[0], nama_kelurahan[0], nama_tps[0],
                                latitude_tps[0], longitude_tps[0],
                                latitude_tps_new[0], longitude_tps_new[0],
                                id_event[0],
                                jenis_event[0],
                                judul_event[0],
                                null,
                                verified[0],
                                perolehan1[0], perolehan2[0], perolehan3[0],
                                upload_place[0]);

                        Tracking(id_saksi[0], kode_tps[0]);

                        final Intent intent = new Intent(getApplicationContext(), MenuAbsen.class);
                        startActivity(intent);

                        mFirebaseInstance.getReference("nohp_list").child(nohp).removeEventListener(listener);

                        pDialog.dismiss();
                    }
                } else {
                    // Not-registered case: show the message, close the progress dialog and start
                    // no session.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login.this);
                    alertDialog.setTitle("Informasi");
                    alertDialog.setMessage(msg);
                    alertDialog.setIcon(R.drawable.img_fail);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();

                    pDialog.dismiss();
                    mFirebaseInstance.getReference("nohp_list").child(nohp).removeEventListener(listener);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled or failed read shows the R.string.code_99 text and leaves the user
                // on the login screen.
                System.out.println(TAG +
                        "Error: " + error.getMessage());
                String msg = getResources().getString(R.string.code_99);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login.this);
                alertDialog.setTitle("Informasi");
                alertDialog.setMessage(msg);
                alertDialog.setIcon(R.drawable.img_fail);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();

                pDialog.dismiss();
                mFirebaseInstance.getReference("nohp_list").child(nohp).removeEventListener(listener);
            }

        });
    }

    /**
     * Returns true only when an active network exists and reports itself connected; no active
     * network gives false.
     */
    public boolean isonline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Writes the tracking settings, then restarts and binds TrackerService. If the endpoint cannot
     * be parsed as a URL or URI, the endpoint is stored as null and the frequency and enabled flag
     * are not written on that call.
     */
    private void Tracking (String id_saksi, String kode_tps) {
        System.out.println("Tracking Start");

        // Global.URL ends with a slash, so the endpoint is the base path with "tracking" appended
        // as its last segment.
        String endpoint = Global.URL+"tracking";
        try {
            URL url = new URL(endpoint);
            endpoint = url.toURI().toString();
            Prefs.putEndpoint(this, endpoint);
            // The frequency is stored as the string "5m", and tracking is marked enabled.
            Prefs.putUpdateFreq(this, "5m");
            Prefs.putEnabled(this, true);
        } catch (Exception ex) {
            Prefs.putEndpoint(this, null);
        }
        System.out.println("putUpdateFreq " + Prefs.getUpdateFreq(this));

        // Stopping first ends any running TrackerService instance before the new start.
        stopService(new Intent(Login.this, TrackerService.class));
        startService(new Intent(Login.this, TrackerService.class));
        // Binding triggers mConnection, which registers this activity's messenger with the
        // service.
        doBindService();

    }

    @Override
    protected void onDestroy() {
        // The unbind runs inside a catch-all, so a failure there cannot interrupt the destruction
        // of the activity.
        super.onDestroy();
        try {
            doUnbindService();
        } catch (Throwable t) {
        }
    }

    /**
     * Receives messages that TrackerService sends to the registered messenger. MSG_LOG_RING
     * carries a list of LogMessage, each printed with its own date; MSG_LOG carries one line,
     * printed with the current time.
     */
    @SuppressWarnings("deprecation")
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                /** things we received from TrackerService */
                case TrackerService.MSG_LOG_RING: {
                    // stored log messages
                    ArrayList<LogMessage> logs = (ArrayList<LogMessage>) msg.obj;
                    for (int i = 0; i < logs.size(); i++) {
                        LogMessage l = logs.get(i);
                        logText(l.message, l.date);
                    }
                    break;
                }
                case TrackerService.MSG_LOG: {
                    // single log line
                    Bundle b = msg.getData();
                    logText(b.getString("log"));
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = new Messenger(service);

            try {
                // register our messenger with the service
                android.os.Message msg = android.os.Message.obtain(null, TrackerService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);

            } catch (RemoteException e) {
                logText("error connecting to service: " + e.getMessage());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            logText("disconnected from service :(");
        }
    };

    public void logText(String text) {
        logText(text, new Date());
    }

    /**
     * Formats the date as HH:mm:ss in the default time zone and prints the line to standard
     * output.
     */
    public void logText(String text, Date date) {
        String now = new SimpleDateFormat("HH:mm:ss").format(date);
        System.out.println("[" + now + "] " + text);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. mIsBound is set right away, before
     * onServiceConnected has run.
     */
    void doBindService() {
        // Establish a connection with the service.
        System.out.println("do bind service");
        bindService(new Intent(this, TrackerService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Does nothing unless bound. It sends MSG_UNREGISTER_CLIENT only when a service messenger
     * exists and ignores a failed send, then unbinds and clears the flag, so a second call does
     * nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, TrackerService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);

                } catch (RemoteException e) {
                }
            }

            unbindService(mConnection);
            mIsBound = false;
            logText("service stopped");
        }
    }

}
