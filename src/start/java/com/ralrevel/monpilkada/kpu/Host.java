package com.ralrevel.monpilkada.kpu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.google.firebase.database.FirebaseDatabase;
import com.ralrevel.monpilkada.kpu.gps_tracker.TrackerService;
import com.ralrevel.monpilkada.kpu.library.FirebaseIdService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import webservice.WebService;

/**
 * The host's part, played under Robolectric for Start and the tests: the web service, the
 * database's sample data, the phone's ids and GPS fix, the tracking service's binder and the push
 * token.
 */
public class Host {

    public static final String IMEI = "356938035643809";
    public static final String SIM_SERIAL = "8962100000000000001";
    public static final String PUSH_TOKEN = "push-token-emulator";
    public static final double LATITUDE = -6.9176, LONGITUDE = 107.6190;

    /** Sets the host up and returns the running web-service stand-in, which Global.URL points at. */
    public static WebService setUp() throws Exception {
        WebService webService = new WebService(0);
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
    public static void loadSampleData() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")),
                StandardCharsets.UTF_8));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            FirebaseDatabase.getInstance().getReference(key).setValue(toValue(data.get(key)));
        }
    }

    private static Object toValue(Object json) throws Exception {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(((JSONObject) json).get(key)));
        }
        return map;
    }
}
