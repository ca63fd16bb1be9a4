/*
 * Robolectric tests that drive the home, browse, details, favourites and guide screens by visible
 * text through the Device helpers, on catalogs served by Hosts. Each test signs in through
 * SignInTest.home(), navigates by label and asserts on shown strings, toasts and activity fields
 * such as favorites, detailRows and catalog. Favourites and watch progress are also checked
 * against the backend's watch rows.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8 browse, J9 my list, J10 details, J13 TV guide, on the provider stand-in's catalog. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    Hosts hosts;
    MainActivity app;

    @Before public void up() throws Exception { Device.boot(); hosts = new Hosts(); }
    @After public void down() { hosts.stop(); }

    /**
     * The extra 100 ms gives the home screen time to settle before a test looks for labels.
     */
    void home(boolean xtream) throws Exception {
        hosts.paid(xtream);
        app = SignInTest.home().get();
        Device.wait(100);
    }

    @Test public void homeSectionsCategoriesSearchAndBack() throws Exception {
        home(true);
        assertTrue(Device.shows(app, "Filmes") && Device.shows(app, "Séries") && Device.shows(app, "TV ao vivo"));
        Device.nav(app, "Filmes");
        // The catalog has two films in two categories, and picking Comédia narrows the list to
        // Filme Beta alone.
        assertTrue(Device.shows(app, "2 filmes  ·  2 categorias"));
        Device.tap(app, "Todos os títulos");
        assertTrue(Device.shows(app, "2 conteúdos"));
        Device.tap(app, "Categorias  ▾");
        Device.choose(app, "Comédia");
        assertTrue(Device.shows(app, "1 conteúdos · Comédia"));
        assertTrue(Device.shows(app, "Filme Beta") && !Device.shows(app, "Filme Alfa"));
        Device.tap(app, "Filme Beta");
        assertTrue(Device.shows(app, "‹ Voltar"));
        // Going back from the details returns to the filtered list, so the category filter
        // survives the detour.
        app.onBackPressed();
        assertTrue(Device.shows(app, "1 conteúdos · Comédia"));
        Device.nav(app, "Início");
        ((EditText) Device.find(app, "Buscar no catálogo")).setText("serie gama");
        // A lowercase query without the accent must still find Série Gama, so search ignores case
        // and that accent.
        Device.wait(300);
        assertTrue(Device.shows(app, "Série Gama") && !Device.shows(app, "Filme Alfa"));
        Device.tap(app, "Ver todos os resultados");
        assertTrue(Device.shows(app, "1 conteúdos"));
        Device.nav(app, "Ao vivo");
        assertTrue(Device.shows(app, "Canal Um"));
    }

    @Test public void myListFromALongPressAndTheHeroButton() throws Exception {
        home(true);
        Device.nav(app, "Filmes");
        Device.tap(app, "Todos os títulos");
        Device.longPress(app, "Filme Beta");
        assertEquals("Adicionado à minha lista", ShadowToast.getTextOfLatestToast());
        Device.nav(app, "Início");
        Device.wait(100);
        assertTrue(Device.shows(app, "Minha lista"));
        String key = app.profileItemKey(app.favorites.iterator().next());
        assertTrue(app.watchQueue().toString().contains("favorite"));
        // The favourite is queued locally first, as watchQueue shows. The test then waits until
        // the backend holds a row for its key with value 1.
        Device.wait(1300);
        Device.until("the favourite synced", () -> hosts.backend.watchRows(Hosts.TENANT, app.activeProfile).stream()
                .anyMatch(r -> r.optString("key").equals(key) && r.optLong("value") == 1));
        // The hero's ＋ adds a second favourite and ✓ removes it again, each with its own toast.
        Device.tap(app, "＋");
        assertEquals("Adicionado à minha lista", ShadowToast.getTextOfLatestToast());
        assertEquals(2, app.favorites.size());
        Device.tap(app, "✓");
        assertEquals("Removido da minha lista", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.favorites.size());
    }

    @Test public void filmAndSeriesDetailsWithBadges() throws Exception {
        home(true);
        Device.nav(app, "Filmes");
        Device.tap(app, "Filme Alfa");
        Device.until("the film info", () -> Device.shows(app, "Um filme de teste sobre a letra alfa."));
        app.onBackPressed();
        Device.nav(app, "Séries");
        Device.tap(app, "Série Gama");
        Device.until("the episodes", () -> Device.shows(app, "Série Gama S01E01"));
        MainActivity.Item first = app.detailRows.get(0), second = app.detailRows.get(1);
        // Remote progress of -1 for episode one and 65_000 for episode two must show as ✓
        // Assistido and as Retomar · 1:05 respectively, since 65,000 ms is one minute five
        // seconds.
        hosts.backend.putWatch(Hosts.TENANT, app.activeProfile, "progress", app.profileItemKey(first), -1);
        hosts.backend.putWatch(Hosts.TENANT, app.activeProfile, "progress", app.profileItemKey(second), 65_000);
        app.onBackPressed();
        // syncWatch pulls the rows written straight into the backend, and the test waits until the
        // first key lands in savedWatched.
        app.syncWatch();
        Device.until("the merged history", () -> app.savedWatched.contains(app.profileItemKey(first)));
        Device.tap(app, "Série Gama");
        Device.until("the badges", () -> Device.shows(app, "✓ Assistido") && Device.shows(app, "Retomar · 1:05"));
        Device.tap(app, "Temporada 1  ▾");
        Device.choose(app, "Temporada 2");
        // Choosing Temporada 2 replaces the season 1 episodes rather than adding to them.
        assertTrue(Device.shows(app, "Série Gama S02E01") && !Device.shows(app, "Série Gama S01E01"));
    }

    @Test public void anM3uSeriesOpensItsEpisodes() throws Exception {
        // With the M3U catalog (xtream false), series episodes still open from the same Séries
        // screen.
        home(false);
        Device.nav(app, "Séries");
        Device.tap(app, "Série Gama");
        Device.until("the episodes", () -> Device.shows(app, "Série Gama S01E02"));
    }

    @Test public void theGuideShowsTheChannelListings() throws Exception {
        home(true);
        Device.nav(app, "Ao vivo");
        Device.tap(app, "Guia");
        Device.until("the listings", () -> Device.shows(app, "Notícias"));
        assertTrue(Device.shows(app, "2026-12-16 21:00:00\nFutebol"));
        ShadowDialog.getLatestDialog().dismiss();
        // After 101.ts becomes 999.ts in every live URL, the same channel shows the no-listings
        // message, so the guide lookup depends on the URL.
        app.catalog.stream().filter(i -> i.kind.equals("live")).forEach(i -> i.url = i.url.replace("101.ts", "999.ts"));
        Device.tap(app, "Guia");
        Device.until("no listings", () -> Device.shows(app, "Programação não fornecida por este canal."));
    }
}
