/*
 * Runs the attendance screen for a logged-in witness. On creation it finds the views and reads the
 * device location once, then the device and SIM ids, the saved push id and the session profile,
 * and wires the single button. A tap posts the witness id, coordinates and push id to the server's
 * "absen" endpoint. Without waiting for that answer, it also writes the coordinates, a timestamp
 * and the distance from the polling station to this phone number's node in the Firebase database.
 * A local broadcast receiver, live only between onResume and onPause, rereads the push id, and
 * pressing back logs the user out and closes the screen.
 */
package com.ralrevel.monpilkada.kpu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevel.monpilkada.kpu.gps_tracker.GPSTracker;
import com.ralrevel.monpilkada.kpu.library.SessionManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MenuAbsen extends AppCompatActivity {

	/**
	 * Points at nohp_list/<no_hp>; SendFirebase sets it on each tap before any write.
	 */
	private DatabaseReference mFirebaseDatabase;
	private FirebaseDatabase mFirebaseInstance;
	private static final String TAG = MenuAbsen.class.getSimpleName();
	private BroadcastReceiver mRegistrationBroadcastReceiver;

		/**
		 * Filled by GetIMEI; each may stay null when there is no SIM or no permission.
		 */
		String  str_imei,
			str_imsi,
			str_sim_id,
			str_sim_number,
			str_firebase_id,
			str_android_id;

 	 /**
 	  * Push id copied from preferences by displayFirebaseRegId and sent as firebase_id by Send;
 	  * empty until an id is stored.
 	  */
 	 String firebase_id;
	 GPSTracker gps;
	 /**
	  * Read once in getGPS during onCreate; stays at the field default 0.0 when location is
	  * unavailable, and that value is then both sent and stored.
	  */
	 double longitude;
	 double latitude;

	 SessionManager session;
	 Typeface font_roboto;

	 Button btn_absen;

	 TextView txt_login_title;

	 String kirim_kode_calon 			= "";

	  String kirim_perolehan 	 			= "";

	  String kirim  					= "";

	  /**
	   * These start as "", but getSession overwrites each with the session map's value, which is
	   * null for a missing key.
	   */
	  String id_saksi = "";
	  String nama = "";
	  String no_hp = "";
	  String kode_provinsi = "";
	  String kode_kabupaten = "";
	  String kode_kecamatan = "";
	  String kode_kelurahan = "";
	  String kode_tps = "";
	  String nama_provinsi = "";
	  String nama_kabupaten = "";
	  String nama_kecamatan = "";
	  String nama_kelurahan = "";
	/**
	 * Polling-station coordinates as text; SendFirebase parses them to measure how far the witness
	 * is from the station.
	 */
	String latitude_tps;
	String longitude_tps;
	  String nama_tps = "";
	  String id_event = "";
	  String jenis_event = "";
	  String judul_event = "";
	 String upload_place = "";
	 String latitude_tps_new;
	 String longitude_tps_new;



	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only plays the reverse slide animation when a started screen returns; the result itself
		 // is ignored.
		 overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	 }

	 /**
	  * Back does not return to a previous screen: it ends the session and closes this one, so the
	  * user must log in again.
	  */
	 @Override
 	public void onBackPressed ()
 	{
 		SessionManager session = new SessionManager(getApplicationContext());
 		session.logoutUser();
 		Toast.makeText(getApplicationContext(), "Silakan Login kembali, untuk melanjutkan." , Toast.LENGTH_SHORT).show();
 		this.finish();
 	}


     @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		 this.setContentView(R.layout.menu_absen);

		 // Order matters: setFont and action need the views found by initializeComponent, and
		 // getSession must run before a tap lets Send read id_saksi.
		 initializeComponent();
		 setFont();
		 getGPS();
		 GetIMEI();
   		 getSession();
		 action();

		 // Created here so it already exists when onResume registers it.
		 mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			 @Override
			 public void onReceive(Context context, Intent intent) {
				 // checking for type intent filter
				 String message = intent.getStringExtra("message");
				 if (intent.getAction().equals("registrationComplete")) {
					 // registration done, read the id and subscribe to the `global` topic
					 displayFirebaseRegId();

				 } else if (intent.getAction().equals("pushNotification")) {
					 // new push notification is received

					 Toast.makeText(getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();

				 }
			 }
		 };

		 // Reads the stored push id at once, so a tap made before any registration broadcast still
		 // sends whatever id is saved.
		 displayFirebaseRegId();
	 }

	 /**
	  * The receiver hears the push-id service while this screen is in front.
	  */
	 @Override
	 protected void onResume() {
		 super.onResume();
		 IntentFilter filter = new IntentFilter("registrationComplete");
		 filter.addAction("pushNotification");
		 LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, filter);
	 }

	 @Override
	 protected void onPause() {
		 // Unregisters before super.onPause so no broadcast reaches the receiver while the screen
		 // is paused.
		 LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		 super.onPause();
	 }

   	private void displayFirebaseRegId() {
		 SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
		 // Empty when no id is stored under "regId" in "ah_firebase"; the request cannot carry a
		 // null.
		 String regId = pref.getString("regId", "");
		 firebase_id = regId;

		 Log.e(TAG, "Firebase reg id: " + regId);

		 // Subscribes to the "global" topic on each call, that is at creation and on every
		 // registration broadcast.
		 FirebaseMessaging.getInstance().subscribeToTopic("global");

   	}

  	private void initializeComponent ()
	{
		btn_absen 		  	= findViewById(R.id.btn_absen);
		txt_login_title		= findViewById(R.id.txt_login_title);
	}

	private void setFont ()
	{
		font_roboto	= Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");
		txt_login_title.setTypeface(font_roboto);
		btn_absen.setTypeface(font_roboto);
	}

	private void getGPS ()
	{
		gps = new GPSTracker(this);
		if(gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		} else {
			gps.showSettingsAlert();
		}
	}

	private void getSession ()
	{
		session = new SessionManager(getApplicationContext());
		session.checkLogin();
		HashMap<String, String> user = session.getUserDetails();

		id_saksi = user.get(SessionManager.id_saksi);
		no_hp = user.get(SessionManager.no_hp);
		nama = user.get(SessionManager.nama);
		kode_provinsi = user.get(SessionManager.kode_provinsi);
		kode_kabupaten = user.get(SessionManager.kode_kabupaten);
		kode_kecamatan = user.get(SessionManager.kode_kecamatan);
		kode_kelurahan = user.get(SessionManager.kode_kelurahan);
		kode_tps = user.get(SessionManager.kode_tps);
		nama_provinsi = user.get(SessionManager.nama_provinsi);
		nama_kabupaten = user.get(SessionManager.nama_kabupaten);
		nama_kecamatan = user.get(SessionManager.nama_kecamatan);
		nama_kelurahan = user.get(SessionManager.nama_kelurahan);
		latitude_tps = user.get(SessionManager.latitude_tps);
		longitude_tps = user.get(SessionManager.longitude_tps);
		latitude_tps_new = user.get(SessionManager.latitude_tps_new);
		longitude_tps_new = user.get(SessionManager.longitude_tps_new);
		nama_tps = user.get(SessionManager.nama_tps);
		id_event = user.get(SessionManager.id_event);
		jenis_event = user.get(SessionManager.jenis_event);
		judul_event = user.get(SessionManager.judul_event);
		upload_place = user.get(SessionManager.upload_place);

	}

	private void GetIMEI ()
	{
		FirebaseMessaging.getInstance().subscribeToTopic("global");

		SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);

		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		// Read outside the try, since ANDROID_ID needs no phone permission.
		str_android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Null without a SIM; without the phone-state permission the getters throw and the ids stay
		// null.
		try {
			str_imei = telephonyManager.getDeviceId();
			str_imsi = telephonyManager.getSubscriberId();
			str_sim_id = telephonyManager.getSimSerialNumber();
			str_sim_number = telephonyManager.getLine1Number();
		} catch (SecurityException e) {
		}

		// Defaults to "" here, as in displayFirebaseRegId.
		str_firebase_id = pref.getString("regId", "");

	}

	private void action ()
	{
		btn_absen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				// Send's request is asynchronous, so SendFirebase runs at once and its thank-you
				// dialog shows whatever the server later answers.
				Send();
				SendFirebase();
			}
		});

	}

	@SuppressLint("NewApi")
	private void Send ()
	{

		String url = Global.URL + "absen";
		// One-element arrays let the anonymous listeners assign results to these final locals.
		final String code[] = {null};
		final  String msg[] = {null};
		final JSONObject jsonobject[] = new JSONObject[1];
		System.out.println(url);

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						System.out.println("volley string post : "+response.toString());

						try {
							jsonobject[0] = new JSONObject(response);
							// A body that is not JSON throws in the constructor, and getString
							// throws if "code" or "msg" is absent; both end in the catch, which
							// sets code 98.
							code[0] = jsonobject[0].getString("code");
							msg[0] = jsonobject[0].getString("msg");


							 // Only "1" counts as success; any other code also shows msg in a
							 // toast.
							 if (code[0].equalsIgnoreCase("1")) {

								AlertDialog.Builder alertDialog;
								alertDialog = new AlertDialog.Builder(MenuAbsen.this);
								alertDialog.setTitle("Informasi");
								alertDialog.setMessage(msg[0]);
								alertDialog.setIcon(R.drawable.img_success);
								alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								});
							}
							else
							{
								Toast.makeText(getBaseContext(), msg[0], Toast.LENGTH_SHORT).show();

								AlertDialog.Builder alertDialog;
								alertDialog = new AlertDialog.Builder(MenuAbsen.this);
								alertDialog.setTitle("Informasi");
								alertDialog.setMessage(msg[0]);
								alertDialog.setIcon(R.drawable.img_fail);
								alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								});
							}
						} catch (Exception e)
						{
							e.printStackTrace();

							code[0] = "98";
							msg[0] = getResources().getString(R.string.code_98);
						}

					}
				},
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						System.out.println("volley string post : Error: " + error.getMessage());
						// Network failures and timeouts get code 99 and its resource text.
						code[0] = "99";
						msg[0] = getResources().getString(R.string.code_99);

						Toast.makeText(getBaseContext(), msg[0], Toast.LENGTH_SHORT).show();
					}
				}
		)
		{

			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<>();
				params.put("id_saksi", id_saksi);
				params.put("longitude", String.valueOf(longitude));
				params.put("latitude", String.valueOf(latitude));
				params.put("firebase_id", firebase_id);
				System.out.println(params);
				return params;
			}
		};

		// Waits up to 60 seconds and makes no retry, so a slow server yields one error callback
		// instead of a repeated post.
		request.setRetryPolicy(new DefaultRetryPolicy(
				60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// A new request queue is created on each tap.
		Volley.newRequestQueue(this).add(request);

	}

	@SuppressLint("NewApi")
	private void SendFirebase ()
	{

		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage("Mohon Tunggu...");
		pDialog.setCancelable(false);
		pDialog.show();

		// Local time of the tap; the same string goes to both mdate and saksi_absendate.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String saksi_absendate = sdfDate.format(now);
		Double saksi_jarak = 0.0;

		mFirebaseInstance = FirebaseDatabase.getInstance();

		// get reference to this phone number's node
		mFirebaseDatabase = mFirebaseInstance.getReference("nohp_list").child(no_hp);
		System.out.println("latitude_tps "+latitude_tps);
		System.out.println("latitude_tps_new "+latitude_tps_new);
			System.out.println("masuk empty");

		try {
			// From the TPS to the witness. Any exception, such as a TPS coordinate that is not a
			// number, leaves saksi_jarak at 0.0.
			saksi_jarak = distance(Double.valueOf(latitude_tps), Double.valueOf(longitude_tps), latitude, longitude, "K");
		} catch (Exception e)
		{

		}
			// The witness's current position is also written as the station's new coordinates.
			mFirebaseDatabase.child("tps_latitude_new").setValue(String.valueOf(latitude));
			mFirebaseDatabase.child("tps_longitude_new").setValue(String.valueOf(longitude));
			mFirebaseDatabase.child("mdate").setValue(saksi_absendate);


		System.out.println("saksi_jarak "+saksi_jarak);

		String saksi_jarak_status;
		// The distance is in kilometres: below 300 gives "1", above 300 gives "2", and exactly
		// 300.0 gives "0". A NaN fails both tests and also gives "0", while a failed parse leaves
		// 0.0 and so gives "1". For example, 2.5 km gives "1" and 312 km gives "2".
		if (saksi_jarak < 300 )
		{
			saksi_jarak_status = "1";
		} else if (saksi_jarak > 300 )
		{
			saksi_jarak_status = "2";
		}else {

			saksi_jarak_status = "0";
		}

		mFirebaseDatabase.child("saksi_latitude").setValue(String.valueOf(latitude));
		mFirebaseDatabase.child("saksi_longitude").setValue(String.valueOf(longitude));
		mFirebaseDatabase.child("saksi_absendate").setValue(saksi_absendate);
		// Stored as a number, while the coordinates are stored as strings.
		mFirebaseDatabase.child("saksi_jarak").setValue(saksi_jarak);
		mFirebaseDatabase.child("saksi_jarak_status").setValue(saksi_jarak_status);
		mFirebaseDatabase.child("mdate").setValue(saksi_absendate);

		// Dismissed right after the writes are queued; setValue returns without waiting for the
		// database.
		pDialog.dismiss();

		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Informasi");
		alertDialog.setMessage("Terima Kasih, anda telah melakukan absen.");
		alertDialog.setIcon(R.drawable.img_success);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// OK moves on to MenuSuratSuara and closes this screen.
				Intent i = new Intent(getApplicationContext(), com.ralrevel.monpilkada.kpu.MenuSuratSuara.class);
				startActivity(i);
								MenuAbsen.this.finish();

			}
		});


		alertDialog.show();

	}

	/**
	 * Great-circle distance by the spherical law of cosines. The central angle in degrees times 60
	 * gives nautical miles, and times 1.1515 gives statute miles. "K" then converts to kilometres
	 * and "N" to nautical miles, and any other unit stays in miles. For example, (0,0) to (0,1) is
	 * 1°, which is 69.09 miles or about 111.2 km.
	 */
	private static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		// == compares references; the "K" literal passed from SendFirebase is the same interned
		// string, so this branch is taken.
		if (unit == "K") {
			dist = dist * 1.609344;
		} else if (unit == "N") {
			dist = dist * 0.8684;
		}
		return (dist);
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

}
