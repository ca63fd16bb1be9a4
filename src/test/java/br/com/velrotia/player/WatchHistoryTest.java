/*
 * Drives a signed-in MainActivity against the fake hosts and checks the per-profile watch state:
 * savedProgress, savedWatched, the outgoing watchQueue and the rows syncWatch merges back. One
 * test calls PlayerPerformance's rules directly. Every lookup goes through profileItemKey, so the
 * tests use the same keys the app does. In these tests a progress value of -1 marks an item as
 * finished.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: positions are saved, shown, pushed to the backend and merged back; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WatchHistoryTest {
    @Test public void historyIsSavedPushedAndMergedFromElsewhere() throws Exception {
        Device.boot();
        Hosts hosts = new Hosts().paid(true);
        try {
            MainActivity app = SignInTest.home().get();
            Device.nav(app, "Filmes");
            Device.tap(app, "Filme Alfa");
            Device.tap(app, "▶  Assistir agora");
            Device.until("playback", () -> app.player != null && app.player.isPlaying());
            MainActivity.Item alfa = app.playing, beta = null;
            for (MainActivity.Item item : app.catalog) if (item.title.equals("Filme Beta")) beta = item;
            String alfaKey = app.profileItemKey(alfa), betaKey = app.profileItemKey(beta);
            // After 16 s of play at least 15,000 ms must be saved, so positions are written while
            // playing, not only on leaving.
            Device.wait(16_000);
            assertTrue(app.savedProgress.get(alfaKey) >= 15_000);
            Device.wait(2_000);
            // The backend row must carry the same key and at least the saved value; the extra 2 s
            // above give the push time to happen.
            Device.until("the push", () -> hosts.backend.watchRows(Hosts.TENANT, app.activeProfile).stream()
                    .anyMatch(r -> r.optString("key").equals(alfaKey) && r.optLong("value") >= 15_000));
            app.onBackPressed();
            app.onBackPressed();
            Device.nav(app, "Início");
            Device.wait(100);
            assertTrue(Device.shows(app, "Continuar assistindo"));
            // A remote -1 for Beta marks it finished. After the merge its key is in savedWatched,
            // and the home screen gains Assistidos recentemente.
            hosts.backend.putWatch(Hosts.TENANT, app.activeProfile, "progress", betaKey, -1);
            app.syncWatch();
            Device.until("the merge", () -> app.savedWatched.contains(betaKey));
            Device.wait(100);
            assertTrue(Device.shows(app, "Assistidos recentemente"));
            // Nothing is left queued after the push and the merge.
            assertEquals(0, app.watchQueue().length());
        } finally { hosts.stop(); }
    }

    @Test public void theNewestRowComesFirstInContinueWatching() throws Exception {
        Device.boot();
        Hosts hosts = new Hosts().paid(true);
        try {
            MainActivity app = SignInTest.home().get();
            MainActivity.Item alfa = null, beta = null;
            for (MainActivity.Item item : app.catalog) { if (item.title.equals("Filme Alfa")) alfa = item; if (item.title.equals("Filme Beta")) beta = item; }
            hosts.backend.putWatch(Hosts.TENANT, app.activeProfile, "progress", app.profileItemKey(beta), 20_000);
            // The 5 ms pause makes Alfa's row later than Beta's, so Alfa must head the resume rows
            // even though both arrive in one sync.
            Thread.sleep(5);
            hosts.backend.putWatch(Hosts.TENANT, app.activeProfile, "progress", app.profileItemKey(alfa), 30_000);
            app.syncWatch();
            Device.until("the merge", () -> app.progress.size() == 2);
            assertEquals(alfa, app.mobileResumeRows().get(0));
            // The backend value is taken over locally as it is.
            assertEquals(Long.valueOf(30_000), app.savedProgress.get(app.profileItemKey(alfa)));
        } finally { hosts.stop(); }
    }

    @Test public void resumeWindowAndTheLiveRetryRule() {
        // For a 60,000 ms item, 5,000 gives -1 but 5,001 is kept, 52,000 gives -1, and a false
        // second flag gives -1 at any point.
        assertEquals(-1, PlayerPerformance.resume(5_000, true, 60_000));
        assertEquals(5_001, PlayerPerformance.resume(5_001, true, 60_000));
        assertEquals(-1, PlayerPerformance.resume(52_000, true, 60_000));
        assertEquals(-1, PlayerPerformance.resume(30_000, false, 60_000));
        // Retry is allowed only for true, 0, true, with the fourth flag true in every case. A
        // count of 1, or a false first or third flag, refuses it.
        assertTrue(PlayerPerformance.canRetry(true, 0, true, true));
        assertFalse(PlayerPerformance.canRetry(true, 1, true, true));
        assertFalse(PlayerPerformance.canRetry(false, 0, true, true));
        assertFalse(PlayerPerformance.canRetry(true, 0, false, true));
    }

    @Test public void recordPositionKeepsTheMiddleMarksTheEndAndTrims() throws Exception {
        Device.boot();
        MainActivity app = Device.launch().get();
        app.profileAccount = "conta"; app.activeProfile = "perfil";
        MainActivity.Item film = new MainActivity.Item("Filme", "G", "http://p.example/movie/u/p/1.mp4", "movie");
        film.movieId = "1";
        String key = app.profileItemKey(film);
        // 5,000 of 60,000 stores nothing, which matches the resume floor above.
        app.recordPosition(film, 5_000, 60_000);
        assertNull(app.savedProgress.get(key));
        // 51,999 is stored and also queued as a progress op with the same value.
        app.recordPosition(film, 51_999, 60_000);
        assertEquals(Long.valueOf(51_999), app.savedProgress.get(key));
        JSONObject queued = app.watchQueue().getJSONObject(app.watchOpKey("progress", key));
        assertEquals(51_999, queued.getLong("value"));
        // At 52,000 the film counts as watched. Its key moves from savedProgress to savedWatched,
        // and the same queue slot, one per watchOpKey, now holds -1.
        app.recordPosition(film, 52_000, 60_000);
        assertTrue(app.savedWatched.contains(key) && !app.savedProgress.containsKey(key));
        assertEquals(-1, app.watchQueue().getJSONObject(app.watchOpKey("progress", key)).getLong("value"));
        app.recordPosition(new MainActivity.Item("Canal", "G", "http://p.example/live/u/p/2.ts", "live"), 30_000, 60_000);
        ArrayList<MainActivity.Item> many = new ArrayList<>();
        for (int i = 0; i < 301; i++) {
            MainActivity.Item item = new MainActivity.Item("F" + i, "G", "http://p.example/movie/u/p/" + (100 + i) + ".mp4", "movie");
            item.movieId = String.valueOf(100 + i);
            many.add(item);
            app.recordPosition(item, 10_000, 60_000);
        }
        // 301 films at 10,000 ms each leave 300 entries, and F0, which was recorded first, is the
        // one dropped.
        assertEquals(300, app.savedProgress.size());
        assertFalse(app.savedProgress.containsKey(app.profileItemKey(many.get(0))));
    }
}
