/*
 * Each test signs in, opens Filmes filtered to Comédia, then puts the activity through a lifecycle
 * change and checks what comes back. back() is the shared check: the section, the category and a
 * listed film must return, and the VOD list must have been fetched only once.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J20: a rotation and a process restore keep the catalog and the place; leaving saves the position; the 24 h window. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
    Hosts hosts;
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void up() throws Exception {
        Device.boot();
        hosts = new Hosts().paid(true);
        controller = SignInTest.home();
        app = controller.get();
        Device.nav(app, "Filmes");
        Device.tap(app, "Categorias  ▾");
        Device.choose(app, "Comédia");
    }
    /**
     * Hosts are made for each test and stopped here, so request counts start fresh every time.
     */
    @After public void down() { hosts.stop(); }

    void back(MainActivity restored) {
        Device.until("the place restored", () -> restored.section == 2 && "Comédia".equals(restored.categoryValue) && Device.shows(restored, "Filme Beta"));
        // One hit means the rebuilt activity reused the catalog loaded in up() instead of asking
        // the provider again.
        assertEquals(1, hosts.provider.hits("/player_api.php?get_vod_streams"));
    }

    @Test public void aRotationKeepsTheCatalogAndThePlace() {
        // Recreation in the same process keeps the static processCatalog, unlike the restore test
        // below.
        controller.recreate();
        MainActivity rotated = controller.get();
        back(rotated);
        assertTrue(rotated.catalog.size() >= 4);
    }

    @Test public void aProcessRestoreReturnsToTheSavedPlace() {
        ((EditText) Device.find(app, "Buscar no catálogo")).setText("beta");
        Device.wait(300);
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        // Clearing the static catalog acts as a killed process, so only the saved Bundle can bring
        // the place back.
        MainActivity.processCatalog = null;
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        back(restored);
        assertEquals("beta", restored.currentQuery);
    }

    @Test public void theSavedPlaceLastsADay() {
        controller.pause().stop().destroy();
        MainActivity.processCatalog = null;
        // One millisecond over 86,400,000 ms (24 hours) makes the saved place too old, so the
        // launch must show the profile picker.
        app.getSharedPreferences("lt_resume_v1", 0).edit().putLong("saved", System.currentTimeMillis() - 86_400_001L).commit();
        MainActivity later = Device.launch().get();
        Device.until("the profile picker", () -> Device.shows(later, "Quem está assistindo?"));
    }

    @Test public void leavingTheAppSavesThePlayingPosition() {
        Device.tap(app, "Filme Beta");
        Device.tap(app, "▶  Assistir agora");
        Device.until("playback", () -> app.player != null && app.player.isPlaying());
        // After nine seconds of play, pause alone must have saved at least 9,000 ms, with no stop
        // or destroy yet.
        Device.wait(9_000);
        controller.pause();
        long saved = app.savedProgress.get(app.profileItemKey(app.playing));
        assertTrue(saved >= 9_000);
    }
}
