/*
 * Drives Login from startup to the screen behind it, against the host that AppTest prepares. The
 * tests cover the startup broadcast and the service start, the GPS prompts, refused numbers, and a
 * full login that stores phone ids and tracking settings and binds TrackerService. They also cover
 * a phone without ids, a verified witness and the help links.
 */
package com.ralrevel.monpilkada.kpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralrevel.monpilkada.kpu.gps_tracker.Prefs;
import com.ralrevel.monpilkada.kpu.gps_tracker.TrackerService;
import com.ralrevel.monpilkada.kpu.library.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.HashMap;

public class LoginTest extends AppTest {

    @Test
    public void startRunsTheApplicationAndOpensLogin() {
        Login login = Robolectric.setupActivity(Login.class);

        // The "AutoStartService" broadcast was already sent while the app started, before Login
        // was built.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "AutoStartService".equals(i.getAction())));
        assertEquals("Login Saksi", text(login, R.id.txt_login_title));
        assertEquals("Masuk", text(login, R.id.cmd_login_login));
        assertEquals("Bantuan", text(login, R.id.cmd_login_bantuan));
        assertNotNull(login.findViewById(R.id.txt_login_nohp));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void theAppsStartStartsTheTrackerThroughItsReceiver() {
        // The broadcast reaches AutoStartReceiver only through the main looper; after idling, the
        // receiver has started TrackerService.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withGpsOffBothPromptsOpenTheLocationSettings() {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Login login = Robolectric.setupActivity(Login.class);

        // GPSTracker's alert first (no provider is on), then Login's own.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Each dialog's positive button must lead to the location settings, and
        // getNextStartedActivity consumes one intent per pass.
        for (Object shown : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
        }
        // The latest dialog is Login's own prompt.
        assertEquals("Mohon untuk mengaktifkan GPS.", dialogMessage());
    }

    @Test
    public void anEmptyPhoneNumberIsRefused() {
        Login login = login("");

        assertEquals("Nomor HP harus diisi", dialogMessage());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anUnregisteredPhoneNumberIsRefused() {
        Login login = login("089999999999");

        assertEquals("Nomor HP tidak terdaftar.", dialogMessage());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void aRegisteredWitnessIsLoggedInTrackedAndSentToAttendance() {
        // Idling lets the startup broadcast start TrackerService, and clearing the started
        // services then leaves only the start that Login makes for the check below.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        Login login = login(WITNESS);

        HashMap<String, String> user = new SessionManager(app).getUserDetails();
        assertEquals("101", user.get(SessionManager.id_saksi));
        assertEquals("32.04.05.2001.001", user.get(SessionManager.kode_tps));
        // The phone ids and the push token come from Start.setUp and are written under nohp_list
        // at the witness's number.
        assertEquals(Start.IMEI, stored("nohp_list/" + WITNESS + "/device_id"));
        assertEquals(Start.SIM_SERIAL, stored("nohp_list/" + WITNESS + "/simcard_id"));
        assertEquals(Start.PUSH_TOKEN, stored("nohp_list/" + WITNESS + "/firebase_id"));

        // Login writes the settings that TrackerService reads; "5m" becomes 300000 ms there.
        assertEquals(Global.URL + "tracking", Prefs.getEndpoint(app));
        assertEquals("5m", Prefs.getUpdateFreq(app));
        assertTrue(Prefs.getEnabled(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        // Binding works because Start.setUp registered TrackerService's binder for bindService.
        assertTrue(login.mIsBound);
        assertNotNull(login.mService);

        assertEquals(MenuAbsen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhoneWithoutSimOrPhoneStatePermissionLogsInAndOpensEveryScreen() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        // With every phone id null, Login stores empty strings instead, both with and without
        // READ_PHONE_STATE.
        phone.setDeviceId(null);
        phone.setSubscriberId(null);
        phone.setSimSerialNumber(null);
        phone.setLine1Number(null);
        for (boolean permitted : new boolean[]{true, false}) {
            phone.setReadPhoneStatePermission(permitted);
            login(WITNESS);

            assertEquals("", stored("nohp_list/" + WITNESS + "/device_id"));
            assertEquals("", stored("nohp_list/" + WITNESS + "/simcard_id"));
            for (Class<? extends Activity> screen : SCREENS) {
                // Building each screen with the resulting session must not throw; nothing else is
                // asserted about the screens.
                Robolectric.setupActivity(screen);
            }
        }
    }

    @Test
    public void aVerifiedWitnessIsShownTheVerifiedMessageThenTheResults() {
        Login login = login(VERIFIED_WITNESS);

        // The message shown comes from the database, and the session stays logged out until the
        // dialog is answered.
        assertEquals(stored("message_verifikasi/message_verifikasi2"), dialogMessage());
        assertFalse(new SessionManager(app).isLoggedIn());
        // The negative button is the one that continues to the results screen.
        click(AlertDialog.BUTTON_NEGATIVE);

        assertEquals("2", new SessionManager(app).getUserDetails().get(SessionManager.verified));
        assertEquals(MenuHasilSuara.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theInfoIconAndHelpLinkOpenTheHelp() throws Exception {
        Login login = Robolectric.setupActivity(Login.class);

        // The icon's target is built with next so that its txt_info text can be read, while the
        // help link is checked only by the class of the activity it starts.
        login.findViewById(R.id.icon_info).performClick();
        assertTrue(text(next(login), R.id.txt_info).startsWith("Cara menggunakan aplikasi"));
        login.findViewById(R.id.cmd_login_bantuan).performClick();
        assertEquals(MenuInfo.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
