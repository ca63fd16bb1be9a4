/*
 * Exercises OfflineStore and OfflineDownloadService directly, with no sign-in. Setup grants
 * offline access to account conta, profile perfil and source fonte with no time limit, so each
 * refusal comes from the argument under test. A local HttpServer serves a good, short or
 * zero-filled body depending on the path prefix. Other tests check the grant's boot and time
 * limits, and how progress is recorded into the profile preferences.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The download rules: enqueue refusals, the service's own checks, the grant window, the watched rule. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {
    Application context;

    @Before public void grant() {
        Device.boot();
        context = RuntimeEnvironment.getApplication();
        // Long.MAX_VALUE as expiry keeps the grant from lapsing by time in these tests.
        OfflineStore.grant(context, "conta", "perfil", "fonte", Long.MAX_VALUE);
    }

    static MainActivity.Item item(String url, String kind) { return new MainActivity.Item("Título", "G", url, kind); }

    @Test public void enqueueRefusesLiveUnknownFormatsForeignGrantsAndBadKeys() {
        // These are refused: a live item, an .avi movie, a profile other than the granted one, a
        // key that looks like a URL, and a null key. None of them may start the service.
        assertFalse(OfflineDownloadService.enqueue(context, item("http://p.example/live/u/p/1.ts", "live"), "conta", "perfil", "fonte", "k", true));
        assertFalse(OfflineDownloadService.enqueue(context, item("http://p.example/movie/u/p/1.avi", "movie"), "conta", "perfil", "fonte", "k", true));
        assertFalse(OfflineDownloadService.enqueue(context, item("http://p.example/movie/u/p/1.mp4", "movie"), "conta", "outro", "fonte", "k", true));
        assertFalse(OfflineDownloadService.enqueue(context, item("http://p.example/movie/u/p/1.mp4", "movie"), "conta", "perfil", "fonte", "http://k", true));
        assertFalse(OfflineDownloadService.enqueue(context, item("http://p.example/movie/u/p/1.mp4", "movie"), "conta", "perfil", "fonte", null, true));
        assertNull(shadowOf(context).getNextStartedService());
        // An .mp4 movie under the granted owner with a plain key starts the service. The job id is
        // derived from account, profile and key.
        assertTrue(OfflineDownloadService.enqueue(context, item("http://p.example/movie/u/p/1.mp4", "movie"), "conta", "perfil", "fonte", "k", true));
        assertEquals(OfflineStore.id("conta", "perfil", "k"), shadowOf(context).getNextStartedService().getStringExtra("id"));
    }

    Intent job(String id, String url, boolean wifi) {
        return new Intent(context, OfflineDownloadService.class).setAction(OfflineDownloadService.ACTION).putExtra("id", id)
                .putExtra("title", "Título").putExtra("account", "conta").putExtra("profile", "perfil").putExtra("source", "fonte")
                .putExtra("key", "k").putExtra("kind", "movie").putExtra("ext", "mp4").putExtra("url", url).putExtra("wifi", wifi);
    }

    void run(Intent intent) {
        // Runs one start command, then waits until the static jobs collection is empty, meaning
        // the download has ended.
        Robolectric.buildService(OfflineDownloadService.class, intent).create().startCommand(0, 1);
        Device.until("the job to end", OfflineDownloadService.jobs::isEmpty);
    }

    @Test public void theServiceRefusesWrongIdsOffWifiShortBodiesAndBadSignatures() throws Exception {
        byte[] good = Hosts.mp4(10_000), bad = new byte[good.length];
        // Port 0 lets the system pick a free port; 8 is the connection backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/bad") ? bad : good;
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // For /short the declared length is 500 bytes more than is sent, so the client
            // receives fewer bytes than promised.
            exchange.sendResponseHeaders(200, path.startsWith("/short") ? body.length + 500 : body.length);
            try { exchange.getResponseBody().write(body); } finally { exchange.close(); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort(), id = OfflineStore.id("conta", "perfil", "k");
        try {
            // The id is built from key outra while the job carries key k, so the service drops it
            // without queuing a job.
            Robolectric.buildService(OfflineDownloadService.class, job(OfflineStore.id("conta", "perfil", "outra"), base + "/ok.mp4", false)).create().startCommand(0, 1);
            assertTrue(OfflineDownloadService.jobs.isEmpty());
            // On mobile, /ok.mp4 is sent with wifi=true and must fail for that reason. /short and
            // /bad may use mobile and fail on the length and on the zero-filled content.
            DownloadsTest.network(ConnectivityManager.TYPE_MOBILE);
            for (String path : new String[]{"/ok.mp4", "/short.mp4", "/bad.mp4"}) {
                ShadowToast.reset();
                run(job(id, base + path, path.equals("/ok.mp4")));
                // Every failure shows the same toast and leaves no stored row for the id.
                Device.until("the failure toast", () -> "Download não concluído. Confira formato, conexão e espaço.".equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(OfflineStore.rows(context).has(id));
            }
            // The same good file without the Wi-Fi requirement completes, and its row records the
            // full body length.
            run(job(id, base + "/ok.mp4", false));
            assertEquals(good.length, OfflineStore.rows(context).getJSONObject(id).getLong("bytes"));
        } finally { server.stop(0); }
    }

    @Test public void theGrantHoldsOneDayOnTheSameBoot() {
        assertTrue(OfflineStore.allowed(context));
        // The stored window from issued to until is never longer than OfflineStore.DAY.
        assertTrue(OfflineStore.prefs(context).getLong("until", 0) - OfflineStore.prefs(context).getLong("issued", 0) <= OfflineStore.DAY);
        // A different boot count invalidates a grant that has not expired, so a grant only holds
        // on the boot it was issued on.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 2);
        assertFalse(OfflineStore.allowed(context));
        // A grant whose end has already passed is refused. One ending a minute ahead is allowed,
        // is owned only for its own source, and lapses after 61 s.
        OfflineStore.grant(context, "conta", "perfil", "fonte", System.currentTimeMillis() - 1);
        assertFalse(OfflineStore.allowed(context));
        OfflineStore.grant(context, "conta", "perfil", "fonte", System.currentTimeMillis() + 60_000);
        assertTrue(OfflineStore.owns(context, "conta", "perfil", "fonte") && !OfflineStore.owns(context, "conta", "perfil", "outra"));
        Device.wait(61_000);
        assertFalse(OfflineStore.allowed(context));
        // A null expiry means no limit, while unparseable text gives 0, which has already passed.
        assertEquals(Long.MAX_VALUE, OfflineStore.expiry(null));
        assertEquals(0, OfflineStore.expiry("amanhã"));
    }

    @Test public void recordKeepsTheMiddleAndMarksTheEndWatched() throws Exception {
        JSONObject row = new JSONObject().put("account", "conta").put("profile", "perfil").put("source", "fonte").put("key", "k");
        android.content.SharedPreferences profiles = context.getSharedPreferences("lt_viewer_profiles_v1", 0);
        // 5 s of a 60 s title stores no progress, so the map stays empty.
        OfflineStore.record(context, row, 5_000, 60_000, false);
        assertEquals("{}", profiles.getString("conta:perfil:progress", "{}"));
        // For a 60 000 ms title the boundary lies between 51 999 and 52 000. The lower value is
        // kept as the resume point. The higher one counts as the end: resume becomes 0, k is added
        // to the watched list, and the queue entry progress|k gets -1.
        OfflineStore.record(context, row, 51_999, 60_000, false);
        assertEquals(51_999, OfflineStore.resume(context, row));
        OfflineStore.record(context, row, 52_000, 60_000, false);
        assertEquals(0, OfflineStore.resume(context, row));
        assertEquals(new JSONArray().put("k").toString(), profiles.getString("conta:perfil:watched_v1", ""));
        assertEquals(-1, new JSONObject(profiles.getString("conta:perfil:watch_queue_v1", "")).getJSONObject("progress|k").getLong("value"));
        // After revoke, recording a middle position still leaves resume at 0.
        OfflineStore.revoke(context);
        OfflineStore.record(context, row, 30_000, 60_000, false);
        assertEquals(0, OfflineStore.resume(context, row));
    }
}
