/*
 * Robolectric tests of TrackerService. While tracking is on, it posts the witness's id, the TPS
 * code and the latest location to tracking once per period. It also keeps a log that it sends to
 * clients bound through a Messenger. The timing tests advance the main looper's clock, then sleep
 * briefly and idle again, so that a post still under way is counted before the total is checked.
 */
package com.ralrevel.monpilkada.kpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ralrevel.monpilkada.kpu.gps_tracker.LogMessage;
import com.ralrevel.monpilkada.kpu.gps_tracker.Prefs;
import com.ralrevel.monpilkada.kpu.gps_tracker.TrackerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackerServiceTest extends AppTest {

    List<Map<String, String>> posts() {
        return webService.posts("tracking");
    }

    @Test
    public void theLocationIsPostedOnceEveryUpdatePeriod() throws Exception {
        login(WITNESS);
        ServiceController<TrackerService> tracker = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);

        // The first post comes right after start and carries the Start latitude.
        idleUntil(() -> posts().size() == 1);
        assertEquals("101", posts().get(0).get("id_saksi"));
        assertEquals("32.04.05.2001.001", posts().get(0).get("kode_tps"));
        assertEquals(String.valueOf(Start.LATITUDE), posts().get(0).get("latitude"));

        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(-6.95);
        moved.setLongitude(107.65);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(moved);
        // Four minutes after the first post there is still only one, and one more minute brings
        // the second with the moved fix, so the period is over 4 and at most 5 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posts().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        idleUntil(() -> posts().size() == 2);
        assertEquals("-6.95", posts().get(1).get("latitude"));
        assertEquals("107.65", posts().get(1).get("longitude"));

        // After destroy, ten more minutes bring no new post.
        tracker.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, posts().size());
    }

    @Test
    public void nothingIsPostedWhileTrackingIsOff() throws Exception {
        login(WITNESS);
        // With tracking disabled before start, ten minutes bring no post.
        Prefs.putEnabled(app, false);
        Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posts().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsGetTheStoredLogThenEachLineUntilTheyUnregister() throws Exception {
        TrackerService service = Robolectric.buildService(TrackerService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(null));
        List<Message> received = new ArrayList<>();
        // Message.obtain(msg) keeps a copy, since the looper recycles msg once handleMessage
        // returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        // what 1 registers replyTo; the reply is what 4 with the stored log, which is empty before
        // any start.
        Message register = Message.obtain(null, 1);
        register.replyTo = client;
        messenger.send(register);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, received.get(0).what);
        assertTrue(((List<LogMessage>) received.get(0).obj).isEmpty());

        // Each start here logs "tracking is off", which is sent to every registered client as what
        // 3 with the line under "log".
        service.onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, received.get(1).what);
        assertEquals("tracking is off", received.get(1).getData().getString("log"));

        // what 2 unregisters the client, so the second start's line reaches no one and received
        // stays at 2.
        Message unregister = Message.obtain(null, 2);
        unregister.replyTo = client;
        messenger.send(unregister);
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(null, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());

        Message again = Message.obtain(null, 1);
        again.replyTo = client;
        messenger.send(again);
        shadowOf(Looper.getMainLooper()).idle();
        // Registering again returns the whole log, including lines made while unregistered: two
        // entries, the second being "tracking is off".
        List<LogMessage> log = (List<LogMessage>) received.get(2).obj;
        assertEquals(2, log.size());
        assertEquals("tracking is off", log.get(1).message);
    }
}
