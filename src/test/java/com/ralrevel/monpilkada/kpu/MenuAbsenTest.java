/*
 * Robolectric tests of the attendance screen that follows a login. Tapping btn_absen shows a
 * thank-you dialog, writes the witness's location, date and distance fields under
 * nohp_list/<phone>/, and records one absen post carrying the id, coordinates and push token. The
 * stored fields are read straight after the click, while checks on the post wait with idleUntil
 * because it arrives later. Other tests move the last-known GPS fix, clear or replace the push
 * token, or stop the server. The last two walk SCREENS to check that back logs out and that a
 * start without a login leads to Login.
 */
package com.ralrevel.monpilkada.kpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ralrevel.monpilkada.kpu.library.FirebaseIdService;
import com.ralrevel.monpilkada.kpu.library.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MenuAbsenTest extends AppTest {

    @Test
    public void attendanceIsPostedAndStoredThenVoteEntryOpens() throws Exception {
        // next gives the screen the login leads to; for WITNESS it holds btn_absen, so it is the
        // attendance screen.
        Activity absen = next(login(WITNESS));
        absen.findViewById(R.id.btn_absen).performClick();

        assertEquals("Terima Kasih, anda telah melakukan absen.", dialogMessage());
        String node = "nohp_list/" + WITNESS + "/";
        // The witness latitude and the TPS longitude both match the Start location, which is why
        // the distance in the next test comes out under 1.
        assertEquals(String.valueOf(Start.LATITUDE), stored(node + "saksi_latitude"));
        assertEquals(String.valueOf(Start.LONGITUDE), stored(node + "tps_longitude_new"));
        assertNotNull(stored(node + "saksi_absendate"));
        assertNotNull(stored(node + "saksi_jarak"));
        assertNotNull(stored(node + "saksi_jarak_status"));

        // Waits until exactly one absen post has arrived, as it is sent after the click returns.
        idleUntil(() -> webService.posts("absen").size() == 1);
        Map<String, String> post = webService.posts("absen").get(0);
        assertEquals("101", post.get("id_saksi"));
        assertEquals(String.valueOf(Start.LATITUDE), post.get("latitude"));
        assertEquals(String.valueOf(Start.LONGITUDE), post.get("longitude"));
        assertEquals(Start.PUSH_TOKEN, post.get("firebase_id"));

        // The dialog's positive button opens vote entry (MenuSuratSuara) and finishes the
        // attendance screen.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MenuSuratSuara.class.getName(), shadowOf(absen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(absen.isFinishing());
    }

    @Test
    public void theDistanceStatusTellsWhetherTheWitnessIsWithin300KmOfTheTps() throws Exception {
        String node = "nohp_list/" + WITNESS + "/";
        next(login(WITNESS)).findViewById(R.id.btn_absen).performClick();
        // At the Start location the distance is under 1 and the status is "1".
        assertEquals("1", stored(node + "saksi_jarak_status"));
        assertTrue((Double) stored(node + "saksi_jarak") < 1);

        // A last-known fix in Medan puts the witness over 1000 away, beyond the 300 km of the test
        // name, so a fresh login and tap give status "2".
        Location medan = new Location(LocationManager.GPS_PROVIDER);
        medan.setLatitude(3.5952);
        medan.setLongitude(98.6722);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, medan);
        next(login(WITNESS)).findViewById(R.id.btn_absen).performClick();
        assertEquals("2", stored(node + "saksi_jarak_status"));
        assertTrue((Double) stored(node + "saksi_jarak") > 1000);
    }

    @Test
    public void withNoPushIdStoredTheAttendanceIsStillPosted() throws Exception {
        // Clearing the ah_firebase preferences drops the stored push token; the post still goes
        // out, with an empty firebase_id rather than null.
        app.getSharedPreferences("ah_firebase", 0).edit().clear().commit();
        next(login(WITNESS)).findViewById(R.id.btn_absen).performClick();

        idleUntil(() -> webService.posts("absen").size() == 1);
        assertEquals("", webService.posts("absen").get(0).get("firebase_id"));
    }

    @Test
    public void aTokenHandedInWhileOpenIsTheOnePosted() throws Exception {
        Activity absen = next(login(WITNESS));
        // A token handed to FirebaseIdService while the screen is open replaces Start.PUSH_TOKEN;
        // idling the main looper lets it land before the tap.
        Robolectric.buildService(FirebaseIdService.class).create().get().onNewToken("token-2");
        shadowOf(Looper.getMainLooper()).idle();
        absen.findViewById(R.id.btn_absen).performClick();

        idleUntil(() -> webService.posts("absen").size() == 1);
        assertEquals("token-2", webService.posts("absen").get(0).get("firebase_id"));
    }

    @Test
    public void aPushMessageShowsOnTheOpenScreen() throws Exception {
        next(login(WITNESS));
        // The open screen shows the notification body as a toast prefixed with "Push notification:
        // ".
        Robolectric.buildService(FirebaseIdService.class).create().get().onMessageReceived(new RemoteMessage("TPS ditutup pukul 13.00"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Push notification: TPS ditutup pukul 13.00", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoServerTheAttendancePostReportsCode99() throws Exception {
        Activity absen = next(login(WITNESS));
        // Stopping the server before the tap makes the post fail, and the code_99 string is shown
        // as a toast.
        webService.stop();
        absen.findViewById(R.id.btn_absen).performClick();

        idleUntil(() -> app.getString(R.string.code_99).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backOnEachScreenLogsOutAndCloses() throws Exception {
        // For each screen in SCREENS: log in, start it directly, then press back; the session must
        // be cleared (not logged in, no id_saksi), the screen finishing and Login started next.
        for (Class<? extends Activity> screen : SCREENS) {
            login(WITNESS);
            assertTrue(new SessionManager(app).isLoggedIn());
            Activity activity = Robolectric.setupActivity(screen);
            activity.onBackPressed();

            assertFalse(new SessionManager(app).isLoggedIn());
            assertEquals(null, new SessionManager(app).getUserDetails().get(SessionManager.id_saksi));
            assertTrue(activity.isFinishing());
            assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachScreenOpenedWithoutALoginSendsToLogin() {
        // Without a login first, each screen starts Login as soon as it is set up.
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = Robolectric.setupActivity(screen);

            assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
