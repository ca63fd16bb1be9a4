/*
 * Exercises the profile picker against the roster the backend in Hosts keeps for the tenant. Each
 * test starts at the picker through SignInTest.picker. cloud() reads the backend's copy, so edits
 * are checked where they were synced and not only on screen. save() fills the name field and taps
 * Salvar, and serves both adding and editing.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6: the roster is read, initialized with "Principal", edited and synced with the backend. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    Hosts hosts;
    MainActivity app;

    @Before public void up() throws Exception {
        Device.boot();
        hosts = new Hosts().paid(true);
        app = SignInTest.picker().get();
    }
    @After public void down() { hosts.stop(); }

    JSONArray cloud() { return hosts.backend.roster(Hosts.TENANT); }

    void save(String name) {
        ((EditText) Device.find(app, "Nome do perfil")).setText(name);
        Device.tap(app, "Salvar");
    }

    @Test public void addRenameRecolourDeleteAndChoose() throws Exception {
        // Reaching the picker has already synced the roster and seeded it with Principal.
        assertTrue(hosts.backend.log.indexOf("POST /rest/v1/rpc/player_sync_profiles") >= 0);
        assertEquals("Principal", cloud().getJSONObject(0).getString("name"));
        Device.tap(app, "Adicionar perfil");
        save("Filhos");
        Device.until("the new profile", () -> cloud().length() == 2 && Device.shows(app, "Gerenciar perfis"));
        Device.tap(app, "Gerenciar perfis");
        Device.choose(app, "Filhos");
        // The colour swatches are the children of the view showing ✓. Child 4 is the fifth swatch,
        // and it is stored as colour 4.
        android.view.View colors = (android.view.View) Device.find(app, "✓").getParent();
        ((android.view.ViewGroup) colors).getChildAt(4).performClick();
        save("Crianças");
        Device.until("the renamed profile", () -> cloud().optJSONObject(1).optString("name").equals("Crianças") && Device.shows(app, "Gerenciar perfis"));
        assertEquals(4, cloud().getJSONObject(1).getInt("color"));
        Device.tap(app, "Gerenciar perfis");
        Device.choose(app, "Crianças");
        // Excluir is tapped twice; the roster only shrinks after the second tap.
        Device.tap(app, "Excluir");
        Device.tap(app, "Excluir");
        Device.until("the deletion", () -> cloud().length() == 1 && Device.shows(app, "Gerenciar perfis") && !Device.shows(app, "Crianças"));
        Device.tap(app, "Principal");
        Device.until("the catalog", () -> Device.shows(app, "EM DESTAQUE"));
        assertEquals(cloud().getJSONObject(0).getString("id"), app.activeProfile);
    }

    @Test public void aRosterChangedElsewhereIsAConflict() throws Exception {
        // A profile is added on the backend behind the app's back, so the app's next save carries
        // an outdated roster. It is refused as a conflict, and the app then shows the cloud
        // roster, which stays at 2 entries.
        JSONArray other = new JSONArray(cloud().toString());
        other.put(new JSONObject().put("id", "p-outro").put("name", "Vó").put("color", 2));
        hosts.backend.saveRoster(Hosts.TENANT, other);
        Device.tap(app, "Adicionar perfil");
        save("Filhos");
        Device.until("the conflict", () -> "Perfis alterados em outro aparelho. Tente novamente.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowDialog.getLatestDialog().dismiss();
        Device.until("the cloud roster", () -> Device.shows(app, "Vó"));
        assertEquals(2, cloud().length());
    }

    @Test public void aSeriesListedAmongItsOwnEpisodesIsRestoredOnce() {
        // The show appears in its own episode list. Restoring must link the episode to the show
        // without making the show its own parent, and must still find the favourited episode.
        MainActivity.Item show = new MainActivity.Item("Série Gama", "Séries", null, "series");
        MainActivity.Item episode = new MainActivity.Item("Série Gama S01E01", "Séries", "http://p.example/series/u/p/1.mp4", "series");
        show.episodes = new ArrayList<>(Arrays.asList(show, episode));
        app.activeProfile = "p1";
        app.savedFavorites.add(app.profileItemKey(episode));
        app.restoreProfileItems(Collections.singletonList(show));
        assertSame(show, episode.parentSeries);
        assertNull(show.parentSeries);
        assertTrue(app.favorites.contains(episode));
    }
}
