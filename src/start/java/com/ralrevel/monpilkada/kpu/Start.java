/*
 * Boots the app under Robolectric with a prepared host and renders its first screen. setUp points
 * Global.URL at a WebService, loads sample data into FirebaseDatabase, gives TelephonyManager and
 * LocationManager fixed values, and registers the tracker's binder and the push token; AppTest
 * calls it before each test. start builds the launcher activity from its launch intent, prints
 * every visible text and writes a PNG.
 */
package com.ralrevel.monpilkada.kpu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.ralrevel.monpilkada.kpu.gps_tracker.TrackerService;
import com.ralrevel.monpilkada.kpu.library.FirebaseIdService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import webservice.WebService;

/**
 * Starts the app as a phone would, under Robolectric, its host here. setUp plays the host's part
 * (also for the tests): the web service, the database's sample data, the phone's ids and GPS fix,
 * the tracking service's binder and the push token. start then opens the manifest's launcher
 * activity, prints its texts and writes its screen to target/login.png. Run by the README's start
 * command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * LoginTest checks that Login stores IMEI and SIM_SERIAL as the witness's device_id and
     * simcard_id, and PUSH_TOKEN as firebase_id.
     */
    public static final String IMEI = "356938035643809";
    public static final String SIM_SERIAL = "8962100000000000001";
    public static final String PUSH_TOKEN = "push-token-emulator";
    /**
     * The position that GPSTracker then reads as the GPS provider's last known one.
     */
    public static final double LATITUDE = -6.9176, LONGITUDE = 107.6190;

    /** Sets the host up and returns the running web-service stand-in, which Global.URL points at. */
    public static WebService setUp() throws Exception {
        WebService webService = new WebService(0);
        // Set before any activity is built; LoginTest expects the tracking endpoint to be
        // Global.URL followed by "tracking".
        Global.URL = webService.url();
        loadSampleData();

        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(IMEI);
        shadowOf(telephony).setSubscriberId("510101234567890");
        shadowOf(telephony).setSimSerialNumber(SIM_SERIAL);
        shadowOf(telephony).setLine1Number("081234567890");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // As Android hands Login the service it binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackerService.class),
                Robolectric.buildService(TrackerService.class).create().get().onBind(null));
        // As the push service does once the app has registered.
        Robolectric.buildService(FirebaseIdService.class).create().get().onNewToken(PUSH_TOKEN);
        return webService;
    }

    /** Puts each top-level node of stubs/sample-data.json into the database stand-in. */
    private static void loadSampleData() throws Exception {
        // The path is relative to the working directory, so the run must start from the project
        // root.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")),
                StandardCharsets.UTF_8));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // setValue replaces each top-level node as a whole.
            FirebaseDatabase.getInstance().getReference(key).setValue(toValue(data.get(key)));
        }
    }

    private static Object toValue(Object json) throws Exception {
        // Only JSON objects are converted, and everything else passes unchanged. Example:
        // {"a":{"b":1}} becomes a map a -> {b=1}, with one recursion per nesting level.
        if (!(json instanceof JSONObject)) {
            return json;
        }
        // LinkedHashMap keeps the keys in the order the JSON iterator yields them.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(((JSONObject) json).get(key)));
        }
        return map;
    }

    @Test
    public void start() throws Exception {
        setUp();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is found through the package manager from the manifest rather than
        // named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume and makes it visible, as a
        // first launch would.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs work posted during startup, such as dialogs, before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Only the most recent alert dialog is reported, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }

        // The bitmap takes the decor view's laid-out size, and GraphicsMode NATIVE makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails when the target directory does not exist, so it must be there
        // before the run.
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/login.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too; an empty one prints its hint in brackets,
            // or "[null]" when it has no hint.
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
