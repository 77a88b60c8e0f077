/*
 * Shows the vote-result screen for the logged-in witness. It loads the session profile first, then
 * finds the views and fills the event title, the location chain and the three vote fields from the
 * saved values. It also sets the font, reads the location once and the device id, and makes the
 * info icon open MenuInfo. Pressing back logs the user out and closes the screen.
 */
package com.ralrevel.monpilkada.kpu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevel.monpilkada.kpu.gps_tracker.GPSTracker;
import com.ralrevel.monpilkada.kpu.library.SessionManager;

import java.util.HashMap;

@SuppressLint("NewApi")
public class MenuHasilSuara extends Activity {


	 ImageView img_info,
		img_scan1,
			img_scan2,
			img_scan3;
	 String str_imei;
	 private Bitmap bitmap;
	 private Uri filePath1,
		filePath2,
		filePath3;
	 private static final int STORAGE_PERMISSION_CODE = 123;


	 TextView

			 txt_event,
	 			 txt_nomor1,
				 txt_nomor2,
				 txt_nomor3,
				 txt_nama1,
				 txt_nama2,
				 txt_nama3,
				 txt_lokasi;

	 EditText
	 			  txt_suara1,
				  txt_suara2,
				  txt_suara3;

	 GPSTracker gps;
	 double longitude;
	 double latitude;

	 SessionManager session;
	 Typeface font_roboto;

	 Button  btn_kirim,
			 btn_foto1,
			 btn_foto2,
			 btn_foto3;

	 ProgressDialog pDialog;

	 String kirim_kode_calon 			= "";

	  String kirim_perolehan 	 			= "";

	  String kirim  					= "";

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
	  String nama_tps = "";
	  String id_event = "";
	  String jenis_event = "";
	  String judul_event = "";
	 /**
	  * Saved values from the session that action copies into txt_suara1 to txt_suara3.
	  */
	 String perolehan1               = "";
	 String perolehan2               = "";
	 String perolehan3               = "";
	 String upload_place               = "";



	private int PICK_IMAGE_REQUEST1 = 1;
	private int PICK_IMAGE_REQUEST2 = 2;
	private int PICK_IMAGE_REQUEST3 = 3;

	/**
	 * Back ends the session and closes this screen rather than returning to a previous one.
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

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.menu_hasil_suara);
		// getSession runs before initializeComponent, which writes judul_event and the location
		// names into the views; in the other order those views would show the "" defaults.
		getSession();
		initializeComponent();
		setFont();
		getGPS();
		GetIMEI();
		// Must come after initializeComponent, since it sets text on the views found there and
		// listens to one of them.
		action();
	}
 	
 	private void initializeComponent ()
	{
		txt_event		= findViewById(R.id.txt_event);
		txt_lokasi		= findViewById(R.id.txt_lokasi);

		txt_nomor1		= findViewById(R.id.txt_nomor1);
		txt_nomor2		= findViewById(R.id.txt_nomor2);
		txt_nomor3		= findViewById(R.id.txt_nomor3);

		txt_nama1		= findViewById(R.id.txt_nama1);
		txt_nama2		= findViewById(R.id.txt_nama2);
		txt_nama3		= findViewById(R.id.txt_nama3);

		txt_suara1		= findViewById(R.id.txt_suara1);
		txt_suara2		= findViewById(R.id.txt_suara2);
		txt_suara3		= findViewById(R.id.txt_suara3);

		btn_kirim	= findViewById(R.id.btn_kirim);
		btn_foto1	= findViewById(R.id.btn_foto1);
		btn_foto2	= findViewById(R.id.btn_foto2);
		btn_foto3	= findViewById(R.id.btn_foto3);

		img_scan1		= findViewById(R.id.img_scan1);
		img_scan2		= findViewById(R.id.img_scan2);
		img_scan3		= findViewById(R.id.img_scan3);

		img_info	= findViewById(R.id.icon_info);


		txt_event.setFocusable(true);
		txt_event.setText(judul_event);
		// Joins the five names with " - ", as in "P - K - C - L - T"; a name missing from the
		// session prints as "null".
		txt_lokasi.setText(nama_provinsi+" - "+nama_kabupaten+" - "+nama_kecamatan + " - "+nama_kelurahan + " - "+nama_tps);


	}



	private void setFont ()
	{
		font_roboto	= Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");
		txt_event.setTypeface(font_roboto);
		txt_lokasi.setTypeface(font_roboto);

		txt_nomor1.setTypeface(font_roboto);
		txt_nomor2.setTypeface(font_roboto);
		txt_nomor3.setTypeface(font_roboto);

		txt_nama1.setTypeface(font_roboto);
		txt_nama2.setTypeface(font_roboto);
		txt_nama3.setTypeface(font_roboto);

		txt_suara1.setTypeface(font_roboto);
		txt_suara2.setTypeface(font_roboto);
		txt_suara3.setTypeface(font_roboto);

	}

	private void getGPS ()
	{
		gps = new GPSTracker(this);
		// The position is read once here; when it is unavailable the coordinates stay 0.0 and the
		// settings prompt appears.
		if(gps.canGetLocation())
		{
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		} else
		{
			gps.showSettingsAlert();
		}
	}
	/**
	 * Only the device id is read here: null without telephony, and left null when the phone-state
	 * permission is missing.
	 */
	private void GetIMEI ()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		try {
			str_imei = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
		}

	}

	private void getSession ()
	{
		// Each field takes the map's value, which is null for a missing key and then replaces the
		// "" default.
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
		nama_tps = user.get(SessionManager.nama_tps);
		id_event = user.get(SessionManager.id_event);
		jenis_event = user.get(SessionManager.jenis_event);
		judul_event = user.get(SessionManager.judul_event);
		perolehan1 = user.get(SessionManager.perolehan1);
		perolehan2 = user.get(SessionManager.perolehan2);
		perolehan3 = user.get(SessionManager.perolehan3);
		upload_place = user.get(SessionManager.upload_place);


	}

	private void action ()
	{
		txt_suara1.setText(perolehan1);
		txt_suara2.setText(perolehan2);
		txt_suara3.setText(perolehan3);


		// Opens MenuInfo on top; this screen is not finished, so it stays underneath.
		img_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				Intent i = new Intent(getApplicationContext(), com.ralrevel.monpilkada.kpu.MenuInfo.class);
				startActivity(i);

			}
		});

	}

}
