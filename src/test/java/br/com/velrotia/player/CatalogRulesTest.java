/*
 * Checks the catalog rules in memory, with no server behind them. M3U text goes through
 * MainActivity.parse, Xtream JSON rows through MainActivity.xcSection, and titles through the
 * series key and search folding. MobileCategoryIndex then counts and orders categories from a
 * group getter and a rank getter. Each test builds its own input inline and asserts on what comes
 * back, so the tests share no state.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules browsing rests on: M3U kinds and episode grouping, Xtream rows, accent folding, category counts and order. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    /**
     * The playlist text is handed over as UTF-8 bytes so that accented group titles arrive intact;
     * the second argument of parse is always null here.
     */
    static ArrayList<MainActivity.Item> m3u(String text) throws Exception {
        return MainActivity.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test public void m3uKindsAndEpisodeGrouping() throws Exception {
        // The entries differ in URL shape and title: a path ending in a bare number, an .mp4 file,
        // episode markers in S01E02 and 2x03 form, and a plain path. The entry followed only by an
        // option line and the ftp entry must produce no item.
        ArrayList<MainActivity.Item> items = m3u("#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Canais 24h\",Jornal\nhttp://h.example/x/u/p/123\n"
                + "#EXTINF:-1 group-title=\"Lançamentos\",Matrix\nhttp://h.example/files/matrix.mp4\n"
                + "#EXTINF:-1 group-title=\"Séries Drama\",Show S01E02\nhttp://h.example/files/show-2.mkv\n"
                + "#EXTINF:-1 group-title=\"Séries Drama\",Show S01E01\nhttp://h.example/files/show-1.mkv\n"
                + "#EXTINF:-1 group-title=\"Lançamentos\",Outro 2x03\nhttp://h.example/files/outro.mkv\n"
                + "#EXTINF:-1 group-title=\"Diversos\",Coisa\nhttp://h.example/coisa\n"
                + "#EXTINF:-1 group-title=\"Diversos\",Perdido\n#EXTVLCOPT:x\n"
                + "#EXTINF:-1 tvg-logo=\"a,b\",Título, com vírgula\nhttp://h.example/movie/u/p/9.mp4\n"
                + "#EXTINF:-1,Sem endereço válido\nftp://h.example/a.mp4\n");
        // Six of the nine entries survive, in playlist order. The two Show episodes collapse into
        // one series item whose title has the marker removed, and the comma inside the quoted logo
        // attribute does not cut the title.
        assertEquals(Arrays.asList("Jornal:live", "Matrix:movie", "Show:series", "Outro:series", "Coisa:other", "Título, com vírgula:movie"),
                items.stream().map(i -> i.title + ":" + i.kind).collect(java.util.stream.Collectors.toList()));
        MainActivity.Item show = items.get(2);
        assertEquals(2, show.episodes.size());
        // The episode list keeps playlist order: S01E02 was read first, so S01E01 sits at index 1
        // with season 1 and episode 1.
        assertEquals(1, show.episodes.get(1).season);
        assertEquals(1, show.episodes.get(1).episode);
        // The 2x03 form is read as episode 3.
        assertEquals(3, items.get(3).episodes.get(0).episode);
        // The logo attribute is kept whole, comma included.
        assertEquals("a,b", items.get(5).art);
    }

    @Test public void xtreamRowsNeedAnIdAndAPlainExtension() throws Exception {
        // The space in the user name is expected as %20 in every built stream URL.
        MainActivity.XC server = new MainActivity.XC("http://p.example", "u s", "p");
        // Categories are listed with id 2 first and id 1 second. Of the five stream rows, the one
        // with stream_id "x", the one with no stream_id and the one whose extension holds a slash
        // are all dropped.
        ArrayList<MainActivity.Item> films = MainActivity.xcSection(server, "movie",
                new JSONArray("[{\"category_id\":\"2\",\"category_name\":\"B\"},{\"category_id\":\"1\",\"category_name\":\"A\"}]"),
                new JSONArray("[{\"stream_id\":7,\"name\":\"Sete\",\"category_id\":\"1\"},{\"stream_id\":\"x\",\"name\":\"Sem id\"},"
                        + "{\"stream_id\":8,\"name\":\"Ruim\",\"container_extension\":\"m/p4\"},{\"name\":\"Nada\"},"
                        + "{\"stream_id\":9,\"name\":\"Nove\",\"category_id\":\"5\",\"container_extension\":\"mkv\"}]"));
        assertEquals(2, films.size());
        // Row 7 has no container_extension, so its URL ends in .mp4.
        assertEquals("http://p.example/movie/u%20s/p/7.mp4", films.get(0).url);
        // Category 1 sits at index 1 of the category array, and that index becomes its rank.
        assertEquals(1, films.get(0).categoryRank);
        // Category 5 is unknown, so the item falls back to the group Geral with rank
        // Integer.MAX_VALUE, which sorts it after every known category.
        assertEquals("Geral", films.get(1).group);
        assertEquals(Integer.MAX_VALUE, films.get(1).categoryRank);
    }

    @Test public void searchFoldsAccentsAndCategoriesCountAndOrder() {
        // Both folds drop accents, lowercase, trim, and collapse inner runs of spaces to a single
        // space.
        assertEquals("acao hero", MainActivity.seriesKey(" Ação  Hero "));
        assertEquals("sao joao", PlayerPerformance.search(" São JOÃO "));
        ArrayList<MainActivity.Item> items = new ArrayList<>();
        // Each row is a group name and a rank; Zeta appears twice, with ranks 3 and 1.
        String[][] rows = {{"Zeta", "3"}, {"Ávila", "5"}, {"Zeta", "1"}, {"Beta", "2"}};
        for (String[] row : rows) {
            MainActivity.Item item = new MainActivity.Item("t", row[0], null, "movie");
            item.categoryRank = Integer.parseInt(row[1]);
            items.add(item);
        }
        MobileCategoryIndex<MainActivity.Item> index = new MobileCategoryIndex<>(items, x -> x.group, x -> x.categoryRank);
        assertEquals(4, index.total);
        // Counts are per group, so Zeta's two items give 2.
        assertEquals(Integer.valueOf(2), index.counts.get("Zeta"));
        // names(false) orders groups by their lowest rank: Zeta 1, Beta 2, Ávila 5. names(true)
        // orders them alphabetically with the accent folded, so Ávila sorts as Avila and comes
        // first.
        assertEquals(Arrays.asList("Zeta", "Beta", "Ávila"), index.names(false));
        assertEquals(Arrays.asList("Ávila", "Beta", "Zeta"), index.names(true));
    }
}
