/*
 * Keeps a login session in a private SharedPreferences file and reads it back. createLoginSession
 * writes the login flag and 26 string values under the public key strings, committing them
 * together; getUserDetails returns those values in a map keyed by the same strings. isLoggedIn
 * reads the flag, checkLogin sends a logged-out user to Login, and logoutUser wipes the file and
 * then opens Login. One Editor is created in the constructor and shared by every writing method,
 * so each must call commit for its edits to reach storage.
 */
package com.ralrevel.monpilkada.kpu.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralrevel.monpilkada.kpu.Login;

import java.util.HashMap;

public class SessionManager {
	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = 0;

	// Sharedpref file name
	private static final String PREF_NAME = "Monitoring_pilkada";

	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";

	// Session keys (public to access from outside)
	public static String id_saksi = "id_saksi_";
    /**
     * These strings are both preference keys and map keys in getUserDetails; they are non-final
     * statics, so reassigning one moves where every instance stores and reads that value.
     */
    public static String nama = "nama_";
	public static String no_hp = "no_hp_";
	public static String kode_provinsi = "kode_provinsi_";
	public static String kode_kabupaten = "kode_kabupaten_";
	public static String kode_kecamatan = "kode_kecamatan_";
	public static String kode_kelurahan = "kode_kelurahan_";
	public static String kode_tps = "kode_tps_";
	public static String nama_provinsi = "nama_provinsi_";
	public static String nama_kabupaten = "nama_kabupaten_";
	public static String nama_kecamatan = "nama_kecamatan_";
	public static String nama_kelurahan = "nama_kelurahan_";
	public static String nama_tps = "nama_tps_";
	public static String latitude_tps = "latitude_tps_";
	public static String longitude_tps = "longitude_tps_";
	public static String latitude_tps_new = "latitude_tps_new_";
	public static String longitude_tps_new = "longitude_tps_new_";
	public static String id_event = "id_event_";
	public static String jenis_event = "jenis_event_";
	public static String judul_event = "judul_event_";
	public static String calon = "calon_";
	public static String verified = "verified_";
	public static String perolehan1 = "perolehan1_";
	public static String perolehan2 = "perolehan2_";
	public static String perolehan3 = "perolehan3_";
	public static String upload_place = "upload_place_";


	public static String [] jumlah_suara = new String[100];
	

	// Constructor
	@SuppressLint("CommitPrefEdits")
	public SessionManager(Context context){
		
		this._context = context;
		// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// The annotation on the constructor silences the lint warning about an editor that is not
		// committed here; commits happen in createLoginSession and logoutUser.
		editor = pref.edit();
	}

	/**
	 * Create login session
	 * */
	public void createLoginSession(String id_saksi_, String nama_, String no_hp_, String kode_provinsi_, String kode_kabupaten_, String kode_kecamatan_, String kode_kelurahan_, String kode_tps_, String nama_provinsi_, String nama_kabupaten_, String nama_kecamatan_, String nama_kelurahan_, String nama_tps_, String latitude_tps_, String longitude_tps_, String latitude_tps_new_, String longitude_tps_new_, String id_event_, String jenis_event_, String judul_event_, String calon_, String verified_, String perolehan1_, String perolehan2_, String perolehan3_, String upload_place_){
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);


		// Storing session data in pref
		editor.putString(id_saksi, id_saksi_);
		// Each value is stored as given; a null argument leaves that key absent, so getUserDetails
		// later maps it to null.
		editor.putString(nama, nama_);
		editor.putString(no_hp, no_hp_);
		editor.putString(kode_provinsi, kode_provinsi_);
		editor.putString(kode_kabupaten, kode_kabupaten_);
		editor.putString(kode_kecamatan, kode_kecamatan_);
		editor.putString(kode_kelurahan, kode_kelurahan_);
		editor.putString(kode_tps, kode_tps_);
		editor.putString(nama_provinsi, nama_provinsi_);
		editor.putString(nama_kabupaten, nama_kabupaten_);
		editor.putString(nama_kecamatan, nama_kecamatan_);
		editor.putString(nama_kelurahan, nama_kelurahan_);
		editor.putString(nama_tps, nama_tps_);
		editor.putString(latitude_tps, latitude_tps_);
		editor.putString(longitude_tps, longitude_tps_);
		editor.putString(latitude_tps_new, latitude_tps_new_);
		editor.putString(longitude_tps_new, longitude_tps_new_);
		editor.putString(id_event, id_event_);
		editor.putString(jenis_event, jenis_event_);
		editor.putString(judul_event, judul_event_);
		editor.putString(calon, calon_);
		editor.putString(verified, verified_);
		editor.putString(perolehan1, perolehan1_);
		editor.putString(perolehan2, perolehan2_);
		editor.putString(perolehan3, perolehan3_);
		// Nothing above is saved until the commit below writes the flag and all values in one
		// step.
		editor.putString(upload_place, upload_place_);

		// commit changes
		editor.commit();
	}	
	
	/**
	 * Check login method checks user login status
	 * and opens Login if the user is not logged in
	 * */
	public void checkLogin(){
		// Check login status
		if(!this.isLoggedIn()){
			// Runs only when the flag is missing or false; a logged-in user gets no navigation.
			Intent i = new Intent(_context, Login.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// setFlags replaces the flags added above
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which
			// is the only flag left on the intent.
			_context.startActivity(i);
		}
		
	}
	
	
	
	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails(){
		// The map always gets one entry per key, 26 in all; a key never stored reads back as null
		// rather than being left out.
		HashMap<String, String> user = new HashMap<String, String>();
		user.put(id_saksi, pref.getString(id_saksi, null));

		user.put(nama, pref.getString(nama, null));
		user.put(no_hp, pref.getString(no_hp, null));
		user.put(kode_provinsi, pref.getString(kode_provinsi, null));
		user.put(kode_kabupaten, pref.getString(kode_kabupaten, null));
		user.put(kode_kecamatan, pref.getString(kode_kecamatan, null));
		user.put(kode_kelurahan, pref.getString(kode_kelurahan, null));
		user.put(kode_tps, pref.getString(kode_tps, null));
		user.put(nama_provinsi, pref.getString(nama_provinsi, null));
		user.put(nama_kabupaten, pref.getString(nama_kabupaten, null));
		user.put(nama_kecamatan, pref.getString(nama_kecamatan, null));
		user.put(nama_kelurahan, pref.getString(nama_kelurahan, null));
		user.put(nama_tps, pref.getString(nama_tps, null));
		user.put(latitude_tps, pref.getString(latitude_tps, null));
		user.put(longitude_tps, pref.getString(longitude_tps, null));
		user.put(latitude_tps_new, pref.getString(latitude_tps_new, null));
		user.put(longitude_tps_new, pref.getString(longitude_tps_new, null));
		user.put(id_event, pref.getString(id_event, null));
		user.put(jenis_event, pref.getString(jenis_event, null));
		user.put(judul_event, pref.getString(judul_event, null));
		user.put(calon, pref.getString(calon, null));
		user.put(verified, pref.getString(verified, null));
		user.put(perolehan1, pref.getString(perolehan1, null));
		user.put(perolehan2, pref.getString(perolehan2, null));
		user.put(perolehan3, pref.getString(perolehan3, null));
		user.put(upload_place, pref.getString(upload_place, null));

		// return user
		return user;
	}
	
	/**
	 * Clear session details
	 * */
	public void logoutUser(){
		// Clearing all data from Shared Preferences
		editor.clear();
		// clear also removes IsLoggedIn, so isLoggedIn returns false and getUserDetails maps every
		// key to null after this commit.
		editor.commit();
		
		Intent i = new Intent(_context, Login.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// setFlags replaces the flags added above
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Login opens whether or not a session existed before the clear.
		_context.startActivity(i);
	}
	
	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isLoggedIn(){
		// Defaults to false when the flag was never written or was cleared by logoutUser.
		return pref.getBoolean(IS_LOGIN, false);
	}

	/**
	 * Unlike getUserDetails, which gives null for a missing name, this falls back to the literal
	 * "kosong"; for example after logoutUser it returns "kosong".
	 */
	public String nama() {
		return pref.getString(nama, "kosong");
	}
}
