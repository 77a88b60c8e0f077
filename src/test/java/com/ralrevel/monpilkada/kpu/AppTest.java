/*
 * Gives every Robolectric test the host that Start.setUp builds, plus helpers that drive Login,
 * follow started activities, tap dialog buttons and read the database. setUpHost runs before each
 * test and stopServers after it, and serve records its server so stopServers can shut it. The
 * helpers drain the main looper because Robolectric runs posted work, dialog clicks and database
 * listeners only when the looper is idled.
 */
package com.ralrevel.monpilkada.kpu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import webservice.WebService;

/** The host set up as Start sets it up, and the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The numbers LoginTest logs in with: WITNESS goes straight on to attendance, and
     * VERIFIED_WITNESS is shown the verified message first.
     */
    static final String WITNESS = "081234567890", VERIFIED_WITNESS = "081298765432";

    /** The screens behind the login, each of which reads the session. */
    @SuppressWarnings("unchecked")
    static final Class<? extends Activity>[] SCREENS = new Class[]{MenuAbsen.class, MenuSuratSuara.class, MenuHasilSuara.class};

    WebService webService;
    HttpServer server;
    Application app;

    @Before
    public void setUpHost() throws Exception {
        webService = Start.setUp();
        // Deletes the realtimetab node so that each test begins without it, whatever the sample
        // data holds.
        FirebaseDatabase.getInstance().getReference("realtimetab").setValue(null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServers() {
        webService.stop();
        // server is set only when the test called serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** A server whose every answer is body; its URL. */
    String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port on the loopback interface; the returned URL
        // reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, and every path under / gets the
            // same 200 answer.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper until the condition holds, while background threads such as Volley's work. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 15000 ms. fail throws AssertionError, which ends the loop,
        // and a condition that turns true after about 300 ms needs about 30 passes.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Each idle runs the callbacks that background threads have posted to the main looper
            // since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Types the number into Login and taps the login button. */
    static Login login(String nohp) {
        Login login = Robolectric.setupActivity(Login.class);
        ((EditText) login.findViewById(R.id.txt_login_nohp)).setText(nohp);
        login.findViewById(R.id.cmd_login_login).performClick();
        // One idle runs the work the click posted; answers from other threads may still be pending
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Opens the activity that from started last, as Android would. */
    static Activity next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so successive calls
        // return successive starts; when nothing was started it gives null and the next line
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the latest dialog; the dialog hands the tap on through the main looper. */
    static void click(int which) {
        // which is a button constant such as AlertDialog.BUTTON_POSITIVE; dialog() is null when no
        // alert has been shown.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The value stored at a path of the database, as a listener reads it. */
    static Object stored(String path) {
        // A one-element array lets the anonymous listener hand its value out.
        final Object[] value = new Object[1];
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(path);
        ValueEventListener listener = reference.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The first value arrives through the main looper; removing the listener afterwards keeps
        // later changes out of the array. A path with nothing stored gives null.
        shadowOf(Looper.getMainLooper()).idle();
        reference.removeEventListener(listener);
        return value[0];
    }
}
