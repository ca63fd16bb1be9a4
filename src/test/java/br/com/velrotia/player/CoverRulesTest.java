/*
 * Checks how a series gets its cover. The pure rules in MainActivity.seriesMetadataCovers and
 * SeriesCoverPolicy are called directly. One test instead signs in to an M3U account through Hosts
 * and waits for the provider's series index to be matched onto a catalog item. Only that test sets
 * hosts, which is why down() checks for null.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The series-cover rules: candidate order, the index on an M3U list, shared episode art, external matches, the portrait check. */
@RunWith(RobolectricTestRunner.class)
public class CoverRulesTest {
    Hosts hosts;
    @After public void down() { if (hosts != null) hosts.stop(); }

    @Test public void candidatesInOrderWithTmdbPathsAndRelativeArt() throws Exception {
        // The literal string "null" in cover is skipped, and the relative cover_big is resolved
        // against the base. stream_icon repeats that resolved URL and is not listed twice, and
        // poster_path becomes a TMDB image URL at width 500. The logo comes last.
        JSONObject row = new JSONObject().put("cover", "null").put("cover_big", "img/a.png")
                .put("poster_path", "/AbcdefghijKLMNOPqr.jpg").put("stream_icon", "http://p.example/img/a.png").put("logo", "https://c.example/l.png");
        assertEquals(Arrays.asList("http://p.example/img/a.png", "https://image.tmdb.org/t/p/w500/AbcdefghijKLMNOPqr.jpg", "https://c.example/l.png"),
                MainActivity.seriesMetadataCovers(row, "http://p.example/"));
    }

    @Test public void anM3uSeriesGetsItsCoverFromTheProviderIndex() throws Exception {
        Device.boot();
        hosts = new Hosts();
        // Renaming every cover key to cover_big in this test's copy of series.json makes the index
        // take its art from cover_big.
        java.io.File series = new java.io.File(hosts.data, "series.json");
        java.nio.file.Files.write(series.toPath(), new String(java.nio.file.Files.readAllBytes(series.toPath()), "UTF-8")
                .replace("\"cover\"", "\"cover_big\"").getBytes("UTF-8"));
        hosts.paid(false);
        MainActivity app = SignInTest.picker().get();
        MainActivity.Item gama = app.catalog.stream().filter(i -> i.title.equals("Série Gama")).findFirst().get();
        // The index is applied off the main path, so the test waits until both the applied flag
        // and the item's metadata series id are set.
        Device.until("the index applied", () -> app.seriesIndexApplied && gama.metadataSeriesId != null);
        assertEquals("301", gama.metadataSeriesId);
        assertTrue(app.coverIndexMatches >= 1);
        assertTrue(gama.seriesAlternates.contains(hosts.provider.base + "/images/gama.png"));
    }

    @Test public void sharedEpisodeArtNeedsTwoEpisodesAndThreeQuarters() {
        // Three of four episodes share one URL, so 3/4 reaches the three-quarter share and that
        // URL is returned.
        assertEquals("https://c.example/show.jpg", SeriesCoverPolicy.shared(
                Arrays.asList("https://c.example/show.jpg", "https://c.example/show.jpg", "https://c.example/show.jpg", "https://c.example/other.jpg"),
                Arrays.asList("1", "2", "3", "4")));
        // Two of four is below three quarters, so there is no shared cover.
        assertNull(SeriesCoverPolicy.shared(Arrays.asList("https://c.example/show.jpg", "https://c.example/show.jpg", "https://c.example/o.jpg", "https://c.example/p.jpg"),
                Arrays.asList("1", "2", "3", "4")));
        // Two distinct episodes fully agree, yet an episode-like URL is still not taken as series
        // art.
        assertNull(SeriesCoverPolicy.shared(Arrays.asList("https://c.example/s01e01.jpg", "https://c.example/s01e01.jpg"), Arrays.asList("1", "2")));
        // Both URLs belong to episode id "1", which is fewer than two distinct episodes.
        assertNull(SeriesCoverPolicy.shared(Arrays.asList("https://c.example/show.jpg", "https://c.example/show.jpg"), Arrays.asList("1", "1")));
    }

    @Test public void externalMatchesByTitleAndYearAndPortraitCheck() {
        // The category prefix before the bar and the year in parentheses are stripped. The year
        // must agree with the year of the external date, so 2017 against 2019 fails.
        assertTrue(SeriesCoverPolicy.matchesExternal("Séries | Dark (2017)", "", "Dark", "2017-12-01"));
        assertFalse(SeriesCoverPolicy.matchesExternal("Dark 2017", "", "Dark", "2019-01-01"));
        // The bracketed tag is dropped, case is ignored, and a year passed separately is compared
        // against the date.
        assertTrue(SeriesCoverPolicy.matchesExternal("Dark [DUB]", "2017", "dark", "2017-12-01"));
        // With no external date there is no year check; a one-letter title never matches.
        assertTrue(SeriesCoverPolicy.matchesExternal("Dark", "", "Dark", null));
        assertFalse(SeriesCoverPolicy.matchesExternal("D", "", "D", null));
        // With the portrait flag, the height must reach about 1.09 times the width: 100×109 passes
        // and 100×108 fails. Without the flag, 300×100 passes and a zero width fails.
        assertTrue(SeriesCoverPolicy.allowed(100, 109, true));
        assertFalse(SeriesCoverPolicy.allowed(100, 108, true));
        assertTrue(SeriesCoverPolicy.allowed(300, 100, false));
        assertFalse(SeriesCoverPolicy.allowed(0, 100, false));
    }
}
