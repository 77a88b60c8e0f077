/*
 * Collects a polling station's three vote counts and three photographs, uploads them, and records
 * the result. onCreate loads the logged-in session, binds the views, reads the device position
 * once and wires the buttons, and the three picture buttons fill three URI slots through an image
 * picker. Sending first checks that all six inputs are present, then starts three Firebase Storage
 * uploads at the same time; each upload callback appends to a shared list and calls final_message,
 * which acts once three entries exist. Only three successful uploads lead to the Volley POST in
 * Send, and only a server code of "1" leads to the Realtime Database writes and the closing dialog
 * in sendFirebase.
 */
package com.ralrevel.monpilkada.kpu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevel.monpilkada.kpu.gps_tracker.GPSTracker;
import com.ralrevel.monpilkada.kpu.library.SessionManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Menu input perolehan suara pada surat suara
 */
@SuppressLint("NewApi")
public class MenuSuratSuara extends Activity {

    private static final String TAG = MenuNotifikasi.class.getSimpleName();
    Typeface font_roboto;
    GPSTracker gps;
    SessionManager session;
    /**
     * Device position filled by getGPS, which runs once in onCreate. Without a location fix both
     * stay at the field default 0.0, and that value is what Send posts and what sendFirebase
     * writes and uses for the distance check.
     */
    double latitude, longitude;
    String str_imei;
    /**
     * Per-tap result log: each upload callback adds 1 for success or 0 for failure. The send
     * button clears it before validation, so counting restarts on every tap, and final_message
     * decides once it holds three entries.
     */
    List<Integer> upload_count = new ArrayList<>();
    ProgressDialog pDialog;

    /* PARAMETER PREFERENCE */
    String kirim_kode_calon = "", kirim_perolehan = "", kirim = "",
            id_saksi = "", nama = "", no_hp = "", kode_provinsi = "",
            kode_kabupaten = "", kode_kecamatan = "", kode_kelurahan = "",
            kode_tps = "", nama_provinsi = "", nama_kabupaten = "",
            nama_kecamatan = "", nama_kelurahan = "", nama_tps = "",
            latitude_tps = "", longitude_tps = "", latitude_tps_new = "", longitude_tps_new = "",
            id_event = "", jenis_event = "", judul_event = "", upload_place = "",
            upload_date = "", suara_scan1 = "", suara_scan2 = "", suara_scan3 = "";

    /*PARAMETER INISIALISASI*/
    TextView txt_event, txt_lokasi, txt_nomor1, txt_nomor2, txt_nomor3,
            txt_nama1, txt_nama2, txt_nama3;

    /**
     * Vote counts for the three candidates. Only emptiness is checked, so the text is posted and
     * stored exactly as typed.
     */
    EditText txt_suara1, txt_suara2, txt_suara3;
    Button btn_kirim, btn_foto1, btn_foto2, btn_foto3;
    /**
     * Preview of each chosen picture, made visible by onActivityResult after the picture is
     * decoded.
     */
    ImageView img_scan1, img_scan2, img_scan3, img_info;
    /**
     * Root Storage reference, fetched again at the start of each upload method.
     */
    private StorageReference storageReference;
    //the firebase objects for storage and database
    /*FIREBASE*/
    private DatabaseReference mFirebaseDatabase;
    private ValueEventListener listener;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Holds the most recently decoded preview; all three slots share it, so each new pick
     * overwrites the previous bitmap.
     */
    private Bitmap bitmap;

    /**
     * Content URIs returned by the picker, one per slot: 1 for the TPS photo, 2 for the plano
     * photo, 3 for the C1 photo, matching the upload dialog titles. A null slot blocks sending in
     * validation.
     */
    private Uri filePath1, filePath2, filePath3;
    /**
     * Request codes that tell onActivityResult which slot a returned picture belongs to.
     */
    private final int PICK_IMAGE_REQUEST1 = 1, PICK_IMAGE_REQUEST2 = 2, PICK_IMAGE_REQUEST3 = 3;

    /**
     * Back does not go to an earlier screen: it ends the session through logoutUser, asks the user
     * to log in again and closes this activity.
     */
    @Override
    public void onBackPressed() {
        SessionManager session = new SessionManager(getApplicationContext());
        session.logoutUser();
        Toast.makeText(getApplicationContext(), "Silakan Login kembali, untuk melanjutkan.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_surat_suara);

        // Builds the per-screen timestamp as yyyyMMdd_HHmmss from two formatters, using the
        // default locale and time zone. It is set once for the life of this activity, so a retry
        // after a failed send reuses the same three Storage object names.
        try {
            DateFormat df = new SimpleDateFormat("HHmmss");
            String time = df.format(Calendar.getInstance().getTime());

            DateFormat df1 = new SimpleDateFormat("yyyyMMdd");
            String date = df1.format(Calendar.getInstance().getTime());

            upload_date = date + "_" + time;

        } catch (Exception e) {
            System.out.println(e);
        }

        // Order matters: the session fields must be loaded before initializeComponent writes the
        // event title and location into the views, and the views must be bound before setFont and
        // action use them.
        getSession();
        initializeComponent();
        setFont();
        getGPS();
        GetIMEI();
        action();
    }

    /**
     * Binds every view and fills the header; the location line joins the five stored names with "
     * - " in the order province, regency, district, village, TPS.
     */
    private void initializeComponent() {
        txt_event = findViewById(R.id.txt_event);
        txt_lokasi = findViewById(R.id.txt_lokasi);
        txt_nomor1 = findViewById(R.id.txt_nomor1);
        txt_nomor2 = findViewById(R.id.txt_nomor2);
        txt_nomor3 = findViewById(R.id.txt_nomor3);
        txt_nama1 = findViewById(R.id.txt_nama1);
        txt_nama2 = findViewById(R.id.txt_nama2);
        txt_nama3 = findViewById(R.id.txt_nama3);
        txt_suara1 = findViewById(R.id.txt_suara1);
        txt_suara2 = findViewById(R.id.txt_suara2);
        txt_suara3 = findViewById(R.id.txt_suara3);
        btn_kirim = findViewById(R.id.btn_kirim);
        btn_foto1 = findViewById(R.id.btn_foto1);
        btn_foto2 = findViewById(R.id.btn_foto2);
        btn_foto3 = findViewById(R.id.btn_foto3);
        img_scan1 = findViewById(R.id.img_scan1);
        img_scan2 = findViewById(R.id.img_scan2);
        img_scan3 = findViewById(R.id.img_scan3);
        img_info = findViewById(R.id.icon_info);

        txt_event.setFocusable(true);
        txt_event.setText(judul_event);
        txt_lokasi.setText(nama_provinsi + " - " + nama_kabupaten + " - " + nama_kecamatan + " - " + nama_kelurahan + " - " + nama_tps);
    }

    /**
     * Applies the bundled Roboto font to every label, input and button, so it must run after
     * initializeComponent has bound them.
     */
    private void setFont() {
        font_roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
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
        btn_kirim.setTypeface(font_roboto);
        btn_foto1.setTypeface(font_roboto);
        btn_foto2.setTypeface(font_roboto);
        btn_foto3.setTypeface(font_roboto);
    }


    /**
     * Reads the position once. When canGetLocation is false it only shows the settings prompt, and
     * nothing here reads the position again, so latitude and longitude keep 0.0 for the rest of
     * this screen.
     */
    private void getGPS() {
        gps = new GPSTracker(this);

        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        } else {
            gps.showSettingsAlert();
        }
    }

    private void GetIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Null without telephony; left null when the phone-state permission is missing.
        try {
            str_imei = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
        }
    }

    /**
     * Copies the stored login details into the fields used for the header, the Storage object
     * names, the database paths and the POST. HashMap.get returns null for a key the map lacks, so
     * any of these fields can end up null instead of keeping its default.
     */
    private void getSession() {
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

    /**
     * Wires the send button, three picture buttons that differ only in their request code, and the
     * info icon that opens MenuInfo.
     */
    private void action() {
        btn_kirim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing first keeps results from an earlier tap out of this tap's count of
                // three.
                upload_count.clear();
                validation();
            }
        });

        btn_foto1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFileChooser(PICK_IMAGE_REQUEST1);
            }
        });

        btn_foto2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFileChooser(PICK_IMAGE_REQUEST2);
            }
        });

        btn_foto3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFileChooser(PICK_IMAGE_REQUEST3);
            }
        });


        img_info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MenuInfo.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens a chooser over apps that can return an image through ACTION_GET_CONTENT; the given
     * code comes back unchanged in onActivityResult and selects the slot.
     */
    private void showFileChooser(int PICK_IMAGE) {
        //creating an intent
        Intent intent = new Intent();

        //setting intent type as image to select image from phone storage
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case handles one slot the same way. A cancelled pick or a result without data
        // leaves the slot's earlier URI in place. The URI is stored before decoding, so an
        // IOException leaves the slot filled without a preview, and validation still accepts it.
        switch (requestCode) {
            case PICK_IMAGE_REQUEST1:
                //when the user choses the image
                //and the result code is ok
                if (requestCode == PICK_IMAGE_REQUEST1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
                    filePath1 = data.getData();
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath1);
                        img_scan1.setImageBitmap(bitmap);
                        img_scan1.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case PICK_IMAGE_REQUEST2:
                if (requestCode == PICK_IMAGE_REQUEST2 && resultCode == RESULT_OK && data != null && data.getData() != null) {
                    filePath2 = data.getData();
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath2);
                        img_scan2.setImageBitmap(bitmap);
                        img_scan2.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case PICK_IMAGE_REQUEST3:
                if (requestCode == PICK_IMAGE_REQUEST3 && resultCode == RESULT_OK && data != null && data.getData() != null) {
                    filePath3 = data.getData();
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath3);
                        img_scan3.setImageBitmap(bitmap);
                        img_scan3.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }

    public String getPath(Uri uri) {
        String path = "";
        Uri uri_new = Uri.parse(uri.toString().replace("file://", ""));
        File file = new File(uri_new.getPath());

        if (file.isFile()) {
            path = uri_new.toString();
        } else {
            Cursor cursor = getContentResolver().query(uri_new, null, null, null, null);
            cursor.moveToFirst();
            String document_id = cursor.getString(0);
            // For a value such as image:42 this keeps 42; a value without a colon is kept whole,
            // because lastIndexOf returns -1 and the substring starts at 0.
            document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
            cursor.close();
            cursor = getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[] { document_id }, null);
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();
        }

        return path;
    }

    private static final int STORAGE_PERMISSION_CODE = 123;
    /**
     * Asks for read access to external storage only when it is not yet granted; the answer arrives
     * in onRequestPermissionsResult under code 123.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            //If the user has denied the permission previously your code will come to this block
            //Here you can explain why you need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            }
            //And finally ask for the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
    }

    /**
     * An empty grantResults array, as when the request is interrupted, takes the denied branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE) {

            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                //Displaying a toast
                Toast.makeText(this, "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks the three counts and the three photos. An empty field is rejected while "0" passes,
     * as the message asks. Only when nothing is missing are the three uploads started; they run at
     * the same time and their callbacks drive the rest of the send.
     */
    private void validation() {
        List<String> message_error = new ArrayList<>();

        if (txt_suara1.getText().toString().isEmpty()) {
            message_error.add("Perolehan suara harus diisi, \nJika kosong isi dengan angka 0.");
        }

        if (txt_suara2.getText().toString().isEmpty()) {
            message_error.add("Perolehan suara harus diisi, \nJika kosong isi dengan angka 0.");
        }

        if (txt_suara3.getText().toString().isEmpty()) {
            message_error.add("Perolehan suara harus diisi, \nJika kosong isi dengan angka 0.");
        }

        if (filePath1 == null) {
            message_error.add("Foto TPS belum dipilih.");
        }

        if (filePath2 == null) {
            message_error.add("Foto Plano belum dipilih.");
        }

        if (filePath3 == null) {
            message_error.add("Foto C1 belum dipilih.");
        }

        // Clearing the list after the first dialog ends the loop, so each tap shows one dialog,
        // carrying the first missing item in check order.
        if (message_error.size() > 0) {
            for (int i = 0; i < message_error.size(); i++) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MenuSuratSuara.this);
                alertDialog.setTitle("Pemberitahuan");
                alertDialog.setMessage(message_error.get(i));
                alertDialog.setIcon(R.drawable.img_fail);

                alertDialog.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.show();
                message_error.clear();
            }

        } else {
            if (filePath1 != null) {
                System.out.println("upload firebase 1");
                System.out.println(filePath1);

                /*Upload Firebase Storage 1*/
                uploadFirebase1();
            }
            if (filePath2 != null) {
                System.out.println("upload firebase 2");
                System.out.println(filePath2);

                /*Upload Firebase Storage 2*/
                uploadFirebase2();
            }
            if (filePath3 != null) {
                System.out.println("upload firebase 3");
                System.out.println(filePath3);

                /*Upload Firebase Storage 3*/
                uploadFirebase3();
            }
        }
    }


    /**
     * Uploads the slot 1 picture to hasil_suara/<kode_tps>_1_<upload_date>.jpg. On success it
     * writes the download URL under the TPS node and keeps it in suara_scan1 for Send. Success
     * adds 1 and failure adds 0 to upload_count, and either way final_message is called. Task
     * listeners added without an executor run on the main thread, so the three uploads never
     * change upload_count at the same moment.
     */
    private void uploadFirebase1() {
        storageReference = FirebaseStorage.getInstance().getReference();
        StorageReference photoRef = storageReference.child("hasil_suara/" + kode_tps + "_1_" + upload_date + ".jpg");

        //uploading the image
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Upload Foto TPS");
        progressDialog.show();

        try {
            photoRef.putFile(filePath1).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.dismiss();
                    System.out.println(taskSnapshot.getDownloadUrl());

                    mFirebaseInstance = FirebaseDatabase.getInstance();
                    // Realtime Database keys cannot contain '.', so each region code has its dots
                    // replaced by underscores, e.g. 32.01 becomes 32_01. The path is
                    // realtimetab/1/5rekap_tps followed by province, regency, district, village
                    // and TPS.
                    mFirebaseDatabase = mFirebaseInstance.getReference("realtimetab").child("1").child("5rekap_tps").child(kode_provinsi.replace(".", "_")).child(kode_kabupaten.replace(".", "_")).child(kode_kecamatan.replace(".", "_")).child(kode_kelurahan.replace(".", "_")).child(kode_tps.replace(".", "_"));
                    mFirebaseDatabase.child("suara_scan1").setValue(taskSnapshot.getDownloadUrl().toString());
                    suara_scan1 = taskSnapshot.getDownloadUrl().toString();

                    // Entries are appended in completion order, not slot order; final_message only
                    // uses their count and sum.
                    upload_count.add(1);

                    final_message();
                }


            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();

                    upload_count.add(0);

                    final_message();
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.setMessage("Mohon Tunggu");
                }
            });
        } catch (Exception ex) {
            // A failure thrown while starting the upload lands here without adding to upload_count
            // or calling final_message, so this tap cannot reach three entries.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();

            System.out.println("err upl " + ex.getMessage());
        }

    }

    /**
     * Same flow as uploadFirebase1 for slot 2: the object name carries _2_, and the URL is kept in
     * suara_scan2 and written to suara_scan2 under the TPS node.
     */
    private void uploadFirebase2() {
        storageReference = FirebaseStorage.getInstance().getReference();
        StorageReference photoRef = storageReference.child("hasil_suara/" + kode_tps + "_2_" + upload_date + ".jpg");

        //uploading the image
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Upload Foto Plano");
        progressDialog.show();

        try {
            photoRef.putFile(filePath2).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.dismiss();
                    System.out.println(taskSnapshot.getDownloadUrl());

                    mFirebaseInstance = FirebaseDatabase.getInstance();
                    mFirebaseDatabase = mFirebaseInstance.getReference("realtimetab").child("1").child("5rekap_tps").child(kode_provinsi.replace(".", "_")).child(kode_kabupaten.replace(".", "_")).child(kode_kecamatan.replace(".", "_")).child(kode_kelurahan.replace(".", "_")).child(kode_tps.replace(".", "_"));
                    mFirebaseDatabase.child("suara_scan2").setValue(taskSnapshot.getDownloadUrl().toString());
                    suara_scan2 = taskSnapshot.getDownloadUrl().toString();

                    upload_count.add(1);

                    final_message();

                }


            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();

                    upload_count.add(0);

                    final_message();
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.setMessage("Mohon Tunggu");
                }
            });
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();

            System.out.println("err upl " + ex.getMessage());
        }
    }

    /**
     * Same flow as uploadFirebase1 for slot 3: the object name carries _3_, and the URL is kept in
     * suara_scan3 and written to suara_scan3 under the TPS node.
     */
    private void uploadFirebase3() {
        storageReference = FirebaseStorage.getInstance().getReference();
        StorageReference photoRef = storageReference.child("hasil_suara/" + kode_tps + "_3_" + upload_date + ".jpg");

        //uploading the image
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Upload Foto C1");
        progressDialog.show();

        try {
            photoRef.putFile(filePath3).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.dismiss();
                    System.out.println(taskSnapshot.getDownloadUrl());

                    mFirebaseInstance = FirebaseDatabase.getInstance();
                    mFirebaseDatabase = mFirebaseInstance.getReference("realtimetab").child("1").child("5rekap_tps").child(kode_provinsi.replace(".", "_")).child(kode_kabupaten.replace(".", "_")).child(kode_kecamatan.replace(".", "_")).child(kode_kelurahan.replace(".", "_")).child(kode_tps.replace(".", "_"));
                    mFirebaseDatabase.child("suara_scan3").setValue(taskSnapshot.getDownloadUrl().toString());
                    suara_scan3 = taskSnapshot.getDownloadUrl().toString();

                    upload_count.add(1);

                    final_message();

                }


            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();

                    upload_count.add(0);

                    final_message();
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.setMessage("Mohon Tunggu");
                }
            });
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();

            System.out.println("err upl " + ex.getMessage());
        }
    }

    /*PAKAI VOLLY*/
    @SuppressLint("NewApi")
    private void Send() {
        // Posts the counts, the position and the three download URLs as form parameters. The
        // callbacks write into one-element arrays because an anonymous class can only capture
        // effectively final locals, and an array element can still be assigned.
        final String url = Global.URL + "insert";
        final String[] code = new String[1];
        final String[] msg = new String[1];
        final org.json.JSONObject[] jsonobject = new JSONObject[1];

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String formattedDate = sdf.format(new Date());

        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Mohon Tunggu...");
        pDialog.setCancelable(false);

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        System.out.println("volley string post : " + response.toString());

                        // Expects a JSON object with string fields code and msg. Any parse
                        // failure, including a missing field, becomes code "98" with the code_98
                        // text, which then takes the rejection branch below.
                        try {
                            jsonobject[0] = new JSONObject(response);
                            code[0] = jsonobject[0].getString("code");
                            msg[0] = jsonobject[0].getString("msg");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            code[0] = "98";
                            msg[0] = getResources().getString(R.string.code_98);
                        }

                        // Only the string "1" counts as accepted; any other code shows msg and
                        // stops here with nothing written to the database.
                        if (code[0].equalsIgnoreCase("1")) {
                            Toast.makeText(getBaseContext(), msg[0], Toast.LENGTH_SHORT).show();
                            upload_count.add(1);
                            // Only a submission the server has taken is stored and reported as sent.
                            sendFirebase();
                        } else {
                            Toast.makeText(getBaseContext(), msg[0], Toast.LENGTH_SHORT).show();
                            upload_count.add(0);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("volley string post : Error: " + error.getMessage());
                // A network or HTTP failure sets code "99" and shows its text both as a toast and
                // in a dialog; nothing is written to the database.
                code[0] = "99";
                msg[0] = getResources().getString(R.string.code_99);
                Toast.makeText(getBaseContext(), msg[0], Toast.LENGTH_SHORT).show();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MenuSuratSuara.this);
                alertDialog.setTitle("Informasi");
                alertDialog.setMessage(msg[0]);
                alertDialog.setIcon(R.drawable.img_fail);

                alertDialog.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();

                // Counts are sent as typed. Latitude and longitude go through String.valueOf, so a
                // missing fix posts "0.0".
                params.put("id_saksi", id_saksi);
                params.put("latitude", String.valueOf(latitude));
                params.put("longitude", String.valueOf(longitude));
                params.put("perolehan1", txt_suara1.getText().toString());
                params.put("perolehan2", txt_suara2.getText().toString());
                params.put("perolehan3", txt_suara3.getText().toString());
                params.put("scan1", suara_scan1);
                params.put("scan2", suara_scan2);
                params.put("scan3", suara_scan3);
                System.out.println(params);
                return params;
            }
        };

        int socketTimeout = 60000;//60 seconds, no retries
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        // A new queue is created on every call. Because the policy allows no retries, a post that
        // times out after 60 seconds is not sent again unless the user taps send again.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(strReq);

    }

    /**
     * Runs once the server has accepted the post.
     * Writes the counts and scan URLs under the TPS node. It then writes the same values plus
     * position, distance and status under nohp_list/<no_hp> and shows the success dialog. The
     * setValue calls are not awaited, so the dialog appears once they are issued.
     */
    @SuppressLint("NewApi")
    private void sendFirebase() {
        // mdate follows the device clock and default time zone in yyyy-MM-dd HH:mm:ss form.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String mdate = sdfDate.format(now);

        Double suara_jarak = 0.0;

        String latitude_tps_;
        String longitude_tps_;

        // An empty stored TPS coordinate is replaced by "0.0" so Double.valueOf can parse it.
        if(latitude_tps.isEmpty()){
            latitude_tps_ = "0.0";
        }else{
            latitude_tps_ = latitude_tps;
        }

        if(longitude_tps.isEmpty()){
            longitude_tps_ = "0.0";
        }else{
            longitude_tps_ = longitude_tps;
        }

        // Distance in kilometres between the stored TPS point and the device. If parsing throws,
        // suara_jarak keeps 0.0 and the status below becomes "1".
        try {
            suara_jarak = distance(Double.valueOf(latitude_tps_), Double.valueOf(longitude_tps_), Double.valueOf(latitude),
                    Double.valueOf(longitude), "K");
        } catch (Exception ex) {

        }

        String suara_jarak_status;
        // Status "1" means under 300 km, "2" means over 300 km, and "0" covers exactly 300 and
        // NaN, which fails both comparisons. A device 0.2 km from the TPS gives "1".
        if (suara_jarak < 300) {
            suara_jarak_status = "1";
        } else if (suara_jarak > 300) {
            suara_jarak_status = "2";
        } else {
            suara_jarak_status = "0";
        }

        mFirebaseInstance = FirebaseDatabase.getInstance();
        // Same dotted-code path as in the upload callbacks, so the scan URLs written there are
        // written here again with the same values.
        mFirebaseDatabase = mFirebaseInstance.getReference("realtimetab").child("1").child("5rekap_tps").child(kode_provinsi.replace(".", "_")).child(kode_kabupaten.replace(".", "_")).child(kode_kecamatan.replace(".", "_")).child(kode_kelurahan.replace(".", "_")).child(kode_tps.replace(".", "_"));
        mFirebaseDatabase.child("suara_perolehan1").setValue(txt_suara1.getText().toString());
        mFirebaseDatabase.child("suara_perolehan2").setValue(txt_suara2.getText().toString());
        mFirebaseDatabase.child("suara_perolehan3").setValue(txt_suara3.getText().toString());
        mFirebaseDatabase.child("suara_scan1").setValue(suara_scan1);
        mFirebaseDatabase.child("suara_scan2").setValue(suara_scan2);
        mFirebaseDatabase.child("suara_scan3").setValue(suara_scan3);

        mFirebaseInstance = FirebaseDatabase.getInstance();
        // This node is keyed by the phone number as stored in the session; unlike the TPS path, no
        // characters are replaced.
        mFirebaseDatabase = mFirebaseInstance.getReference("nohp_list").child(no_hp);
        mFirebaseDatabase.child("suara_perolehan1").setValue(txt_suara1.getText().toString());
        mFirebaseDatabase.child("suara_perolehan2").setValue(txt_suara2.getText().toString());
        mFirebaseDatabase.child("suara_perolehan3").setValue(txt_suara3.getText().toString());
        mFirebaseDatabase.child("suara_scan1").setValue(suara_scan1);
        mFirebaseDatabase.child("suara_scan2").setValue(suara_scan2);
        mFirebaseDatabase.child("suara_scan3").setValue(suara_scan3);
        mFirebaseDatabase.child("suara_latitude").setValue(String.valueOf(latitude));
        mFirebaseDatabase.child("suara_longitude").setValue(String.valueOf(longitude));
        // suara_jarak is written as a number, while every other value here is written as a string.
        mFirebaseDatabase.child("suara_jarak").setValue(suara_jarak);
        mFirebaseDatabase.child("suara_jarak_status").setValue(suara_jarak_status);
        mFirebaseDatabase.child("suara_sumber").setValue("1");
        mFirebaseDatabase.child("suara_validasi").setValue("1");
        mFirebaseDatabase.child("mdate").setValue(mdate);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MenuSuratSuara.this);
        alertDialog.setTitle("Informasi");
        alertDialog.setMessage("Terima kasih, data sudah terkirim.");
        alertDialog.setIcon(R.drawable.img_success);

        alertDialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity closes only after the user presses OK on the success
                        // dialog.
                        finish();
                    }
                });
        alertDialog.show();
    }

    @SuppressLint("NewApi")
    private void final_message() {
        System.out.println("upload count" + upload_count.size());
        // The sum counts the successes, because each failure adds 0.
        int sum = 0;
        for (int i = 0; i < upload_count.size(); i++) {
            System.out.println(upload_count.get(i));
            sum = sum + upload_count.get(i);
        }

        System.out.println("upload sum" + sum);

        // Each of the three upload callbacks adds one entry (1 on success, 0 on failure) and then
        // calls this method, so only the third call decides. Results [1, 0, 1] give size 3 and sum
        // 2 and show the failure dialog. Results [1, 1, 1] give sum 3 and go on to the server post,
        // whose acceptance leads to the database writes.
        if (upload_count.size() == 3) {
            if (sum == 3) {
                Send();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MenuSuratSuara.this);
                alertDialog.setTitle("Informasi");
                alertDialog.setMessage("Maaf data gagal terkirim, silahkan kirim ulang data.");
                alertDialog.setIcon(R.drawable.img_fail);

                alertDialog.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.show();
            }
        }
    }


    /**
     * Great-circle distance by the spherical law of cosines. acos gives the central angle, rad2deg
     * turns it into degrees, ×60 gives nautical miles (one per minute of arc) and ×1.1515 gives
     * statute miles. Unit "K" then multiplies by 1.609344 for kilometres, "N" by 0.8684 for
     * nautical miles, and any other unit leaves miles. Two points one degree of latitude apart on
     * one meridian give 1 × 60 × 1.1515 = 69.09 miles, or about 111.19 km.
     */
    private static double distance(double lat1, double lon1, double lat2,
                                   double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
        // Math.acos returns NaN for an argument beyond ±1, which rounding can produce for nearly
        // identical points; a NaN then passes through every later step.
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        // The unit is compared by reference; the literal "K" passed from sendFirebase matches
        // because string literals are interned.
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "N") {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    /*:::  This function converts decimal degrees to radians             :::*/
    private static double deg2rad(double deg) {
        // E.g. 180 degrees gives π, about 3.1416.
        return (deg * Math.PI / 180.0);
    }

    /*:::  This function converts radians to decimal degrees             :::*/
    private static double rad2deg(double rad) {
        // E.g. π/2 radians gives 90 degrees.
        return (rad * 180.0 / Math.PI);
    }

}
