/*
 * Robolectric tests of the vote entry screen, where a witness types three counts and picks three
 * photos (TPS, Plano, C1) before sending. The helpers open the screen after a login, answer each
 * photo chooser with a temporary file, and fill and send the whole form. The tests then check the
 * order of validation messages, the previews, the upload of each photo under hasil_suara, the
 * insert post, the values stored under both the TPS recap node and the witness node, and the error
 * paths. Network results come back after the click returns, so the tests wait with idleUntil.
 */
package com.ralrevel.monpilkada.kpu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class MenuSuratSuaraTest extends AppTest {

    /**
     * Parallel by index: photo button i+1 goes with count field i+1.
     */
    static final int[] FOTO = {R.id.btn_foto1, R.id.btn_foto2, R.id.btn_foto3};
    static final int[] SUARA = {R.id.txt_suara1, R.id.txt_suara2, R.id.txt_suara3};
    /**
     * The TPS recap node; its last key is the code 32.04.05.2001.001 written with underscores,
     * since a '.' in a key throws in FirebaseDatabase.keys.
     */
    static final String TPS = "realtimetab/1/5rekap_tps/32/32_04/32_04_05/32_04_05_2001/32_04_05_2001_001/";

    static MenuSuratSuara open() {
        // Starts MenuSuratSuara right after the login, without passing through the attendance
        // screen.
        login(WITNESS);
        return Robolectric.setupActivity(MenuSuratSuara.class);
    }

    /** Taps photo button n (0 to 2) and picks the file in the chooser. */
    static void choose(MenuSuratSuara screen, int n, File photo) {
        screen.findViewById(FOTO[n]).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    static File photo(String content) throws Exception {
        // Distinct text for each photo lets an uploaded copy be compared byte for byte.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), content.getBytes());
        return photo;
    }

    /** Fills in the counts and the three photos, then taps send. */
    static MenuSuratSuara send(String... counts) throws Exception {
        MenuSuratSuara screen = open();
        // Photo i holds "photo i", so scan1 later holds "photo 0".
        for (int i = 0; i < 3; i++) {
            ((EditText) screen.findViewById(SUARA[i])).setText(counts[i]);
            choose(screen, i, photo("photo " + i));
        }
        screen.findViewById(R.id.btn_kirim).performClick();
        return screen;
    }

    @Test
    public void eachMissingCountOrPhotoIsReported() throws Exception {
        MenuSuratSuara screen = open();
        View send = screen.findViewById(R.id.btn_kirim);
        send.performClick();
        assertEquals("Perolehan suara harus diisi, \nJika kosong isi dengan angka 0.", dialogMessage());

        String[] missing = {"Foto TPS belum dipilih.", "Foto Plano belum dipilih.", "Foto C1 belum dipilih."};
        for (int i = 0; i < 3; i++) {
            ((EditText) screen.findViewById(SUARA[i])).setText("0");
        }
        // Counts are reported before photos; after that each send names the first missing photo,
        // TPS, Plano, then C1, and choosing it moves the next send on to the next one.
        for (int i = 0; i < 3; i++) {
            send.performClick();
            assertEquals("Pemberitahuan", shadowOf(dialog()).getTitle().toString());
            assertEquals(missing[i], dialogMessage());
            choose(screen, i, photo("photo"));
        }
    }

    @Test
    public void aChosenPhotoIsShown() throws Exception {
        MenuSuratSuara screen = open();
        int[] scans = {R.id.img_scan1, R.id.img_scan2, R.id.img_scan3};
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, screen.findViewById(scans[i]).getVisibility());
            choose(screen, i, photo("photo"));
            assertEquals(View.VISIBLE, screen.findViewById(scans[i]).getVisibility());
        }
    }

    @Test
    public void votesAreUploadedPostedAndStored() throws Exception {
        send("120", "85", "42");
        // Both the post and the thank-you dialog come after the click returns.
        idleUntil(() -> webService.posts("insert").size() == 1 && "Terima kasih, data sudah terkirim.".equals(dialogMessage()));

        Map<String, String> post = webService.posts("insert").get(0);
        assertEquals("101", post.get("id_saksi"));
        assertEquals("120", post.get("perolehan1"));
        assertEquals("42", post.get("perolehan3"));
        for (int n = 1; n <= 3; n++) {
            String url = post.get("scan" + n);
            // A file: URI under hasil_suara, named by the TPS code with dots, the photo number and
            // digit groups of eight and six.
            assertTrue(url, url.matches("file:.*/hasil_suara/32\\.04\\.05\\.2001\\.001_" + n + "_\\d{8}_\\d{6}\\.jpg"));
            assertArrayEquals(("photo " + (n - 1)).getBytes(), Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
            // Each URL is stored under both the TPS recap node and the witness's node.
            assertEquals(url, stored(TPS + "suara_scan" + n));
            assertEquals(url, stored("nohp_list/" + WITNESS + "/suara_scan" + n));
        }
        assertEquals("85", stored(TPS + "suara_perolehan2"));
        assertEquals("85", stored("nohp_list/" + WITNESS + "/suara_perolehan2"));
        assertEquals("1", stored("nohp_list/" + WITNESS + "/suara_validasi"));
        assertEquals("Terima kasih, data sudah terkirim.", dialogMessage());
    }

    @Test
    public void aFailedUploadAsksToSendAgain() throws Exception {
        MenuSuratSuara screen = open();
        for (int i = 0; i < 3; i++) {
            ((EditText) screen.findViewById(SUARA[i])).setText("1");
            // The second photo's file does not exist, so its upload fails: nothing is stored and
            // no insert is posted.
            choose(screen, i, i == 1 ? new File("/no/such/photo.jpg") : photo("photo"));
        }
        screen.findViewById(R.id.btn_kirim).performClick();
        idleUntil(() -> dialog() != null && dialog().isShowing());

        assertEquals("Maaf data gagal terkirim, silahkan kirim ulang data.", dialogMessage());
        assertEquals(null, stored(TPS + "suara_perolehan1"));
        assertTrue(webService.posts("insert").isEmpty());
    }

    @Test
    public void theDistanceStatusTellsWhetherTheWitnessIsWithin300KmOfTheTps() throws Exception {
        send("1", "2", "3");
        // At the Start location the status is "1" and the distance is under 1.
        idleUntil(() -> stored("nohp_list/" + WITNESS + "/suara_jarak_status") != null);
        assertEquals("1", stored("nohp_list/" + WITNESS + "/suara_jarak_status"));
        assertTrue((Double) stored("nohp_list/" + WITNESS + "/suara_jarak") < 1);

        Location medan = new Location(LocationManager.GPS_PROVIDER);
        medan.setLatitude(3.5952);
        medan.setLongitude(98.6722);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, medan);
        // send calls open, which logs in again, so this round reads the Medan fix.
        send("1", "2", "3");
        idleUntil(() -> "2".equals(stored("nohp_list/" + WITNESS + "/suara_jarak_status")));
        assertTrue((Double) stored("nohp_list/" + WITNESS + "/suara_jarak") > 1000);
    }

    @Test
    public void repliesThatAreNotJsonGiveCode98AndNoServerCode99() throws Exception {
        // An HTML reply fails to parse as JSON: code_98 is toasted, nothing is stored, and the
        // screen neither finishes nor thanks.
        Global.URL = serve("<html>not json</html>");
        MenuSuratSuara screen = send("1", "2", "3");
        idleUntil(() -> app.getString(R.string.code_98).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, stored(TPS + "suara_perolehan1"));
        assertFalse(screen.isFinishing() || "Terima kasih, data sudah terkirim.".equals(dialogMessage()));

        // With that server stopped, the next send cannot connect and gets code_99.
        server.stop(0);
        send("1", "2", "3");
        idleUntil(() -> app.getString(R.string.code_99).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theInfoIconOpensTheHelp() {
        MenuSuratSuara screen = open();
        screen.findViewById(R.id.icon_info).performClick();
        assertEquals(MenuInfo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
