/*
 * Drives the whole path from sign-in to catalog on a Robolectric MainActivity, against the Backend
 * and Provider set up by Hosts. Afterwards it inspects the catalog, its cache files and the
 * provider's hit counts. Each test boots a fresh device in up() and stops the provider in down().
 * relaunch() tears an activity down and clears the process-wide catalog, so the next launch has to
 * restore from disk. Comparing hit counts before and after a relaunch shows whether the app read
 * its caches or fetched again.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standin.Provider;

/** J7: the catalog loads from Xtream or M3U, with progress, cancel, failure and retry, and its caches are read back. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * A new instance per test; stop() only stops its provider.
     */
    Hosts hosts;

    @Before public void up() throws Exception { Device.boot(); hosts = new Hosts(); }
    @After public void down() { hosts.stop(); }

    /**
     * The old activity is taken fully down before MainActivity.processCatalog is cleared. Without
     * that, the new activity could reuse the in-memory catalog instead of reading the caches.
     * Either the profile picker or the home rail counts as a restored catalog.
     */
    static MainActivity relaunch(ActivityController<MainActivity> old) {
        old.pause().stop().destroy();
        MainActivity.processCatalog = null;
        MainActivity app = Device.launch().get();
        Device.until("the restored catalog", () -> Device.shows(app, "Quem está assistindo?") || Device.shows(app, "EM DESTAQUE"));
        return app;
    }

    @Test public void xtreamLoadShowsProgressCancelsRetriesAndCaches() throws Exception {
        hosts.paid(true);
        // The provider is held before launch and released only after the cancel, so the load is
        // still running when the progress screen is read and cancelled.
        hosts.provider.hold();
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity app = controller.get();
        Device.signIn(app, Hosts.EMAIL, Hosts.PASSWORD);
        Device.until("the progress screen", () -> Device.shows(app, "Preparando seu catálogo"));
        assertTrue(Device.shows(app, "Canais de TV") && Device.shows(app, "Filmes") && Device.shows(app, "Séries"));
        // Cancelling must keep the sign-in and offer a retry on the failure screen.
        Device.tap(app, "Cancelar carregamento");
        assertTrue(Device.shows(app, "Não foi possível concluir o catálogo"));
        assertTrue(Device.shows(app, "Carregamento interrompido. Seu login foi mantido."));
        hosts.provider.release();
        Device.tap(app, "Tentar novamente");
        Device.until("the profile picker", () -> Device.shows(app, "Quem está assistindo?"));
        String identity = app.catalogIdentity;
        // For each kind, the raw cache must appear and must not contain the word Filme as plain
        // Latin-1 text. The durable snapshot is then deleted, leaving only the raw cache for the
        // relaunch to restore from.
        for (String kind : new String[]{"live", "movie", "series"}) {
            File raw = app.cacheFile(identity, kind);
            Device.until("the raw cache", raw::isFile);
            assertFalse(new String(Files.readAllBytes(raw.toPath()), StandardCharsets.ISO_8859_1).contains("Filme"));
            assertTrue(app.durableSnapshot(identity, kind).delete());
        }
        // Equal VOD fetch counts before and after the relaunch prove the restore came from the raw
        // caches. The snapshots are then expected to be written again from them.
        int fetched = hosts.provider.hits("/player_api.php?get_vod_streams");
        MainActivity again = relaunch(controller);
        assertEquals(fetched, hosts.provider.hits("/player_api.php?get_vod_streams"));
        assertTrue(again.catalog.size() >= 4);
        Device.until("the snapshots written again", () -> again.durableSnapshot(identity, "movie").isFile());
    }

    /**
     * Choosing Atualizar catálogo from the profile menu must cause exactly one more live-stream
     * fetch and end back on the home screen.
     */
    @Test public void refreshReloadsFromTheProvider() throws Exception {
        hosts.paid(true);
        MainActivity app = SignInTest.home().get();
        Device.tap(app, "Principal  ▾");
        int before = hosts.provider.hits("/player_api.php?get_live_streams");
        Device.choose(app, "Atualizar catálogo");
        Device.until("the reload", () -> hosts.provider.hits("/player_api.php?get_live_streams") == before + 1 && Device.shows(app, "EM DESTAQUE"));
    }

    @Test public void m3uLoadGroupsEpisodesAndKeepsTheListCopy() throws Exception {
        // false selects the M3U source of the provider.
        hosts.paid(false);
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity app = controller.get();
        Device.signIn(app, Hosts.EMAIL, Hosts.PASSWORD);
        Device.until("the profile picker", () -> Device.shows(app, "Quem está assistindo?"));
        MainActivity.Item series = null;
        for (MainActivity.Item item : app.catalog) if (item.title.equals("Série Gama")) series = item;
        assertNotNull(series);
        // The three entries of Série Gama are grouped under one item.
        assertEquals(3, series.episodes.size());
        String identity = app.catalogIdentity;
        // The m3uz copy of the list must be written. With the m3u snapshot deleted, the relaunch
        // rebuilds from that copy, so /get.php is hit only once across both launches and the item
        // count matches.
        File copy = app.cacheFile(identity, "m3uz");
        Device.until("the m3uz copy", copy::isFile);
        assertTrue(app.durableSnapshot(identity, "m3u").delete());
        MainActivity again = relaunch(controller);
        assertEquals(1, hosts.provider.hits("/get.php"));
        assertEquals(app.catalog.size(), again.catalog.size());
    }

    @Test public void anEmptyListIsAFailure() throws Exception {
        // A second Provider over an empty directory serves an empty list. Its account is added
        // with null where paid() passes an expiry, and the provider is stopped in finally even
        // when an assertion fails.
        File empty = Files.createTempDirectory("empty").toFile();
        Provider nothing = new Provider(empty, "cliente", "senha-xc");
        try {
            String user = hosts.backend.addUser(Hosts.EMAIL, Hosts.PASSWORD);
            hosts.backend.addAccount(user, Hosts.TENANT, nothing.m3u(), null);
            MainActivity app = Device.launch().get();
            Device.signIn(app, Hosts.EMAIL, Hosts.PASSWORD);
            Device.until("the failure screen", () -> Device.shows(app, "A lista retornada está vazia."));
            assertTrue(Device.shows(app, "Não foi possível concluir o catálogo"));
        } finally { nothing.stop(); }
    }
}
