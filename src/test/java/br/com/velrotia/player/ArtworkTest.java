/*
 * Robolectric tests of poster artwork against the Hosts fixtures, signing in through
 * SignInTest.home() before navigating. One test checks that posters are drawn, written as
 * ltart-*.img cache files and read back from disk once the memory cache is cleared, and that a
 * failing cover gives way to cover_big. The other adds series without covers, serves TMDb and
 * TVMaze answers, and checks the resulting covers, the plot and the cover diagnostics.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14 artwork drawn and disk-cached, J15 series covers from the index, TMDb and TVMaze, with the diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {
    Hosts hosts;
    MainActivity app;

    /**
     * A fresh Hosts for each test, stopped in down(), keeps hit counts and edited data files from
     * leaking between tests.
     */
    @Before public void up() throws Exception { Device.boot(); hosts = new Hosts(); }
    @After public void down() { hosts.stop(); }

    /**
     * Configures Hosts for a paid account, with an Xtream or M3U catalog chosen by the flag,
     * before signing in.
     */
    void home(boolean xtream) throws Exception {
        hosts.paid(xtream);
        app = SignInTest.home().get();
    }

    /** Lets a frame pass (layout, deferred rail artwork), then looks for the drawn poster. */
    Object poster(String title) {
        // Only an ImageView whose content description equals the title and whose drawable is
        // already a BitmapDrawable counts. Otherwise the method returns null, so callers poll it.
        Device.wait(20);
        for (View view : Device.all(Device.top(app)))
            if (view instanceof ImageView && title.equals(String.valueOf(view.getContentDescription()))
                    && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        return null;
    }

    /**
     * Builds a solid red ARGB_8888 bitmap of the given size and encodes it as PNG, so the servers
     * return a real decodable image.
     */
    byte[] png(int width, int height) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test public void postersAreDrawnCachedOnDiskAndReadBack() throws Exception {
        File series = new File(hosts.data, "series.json");
        // Points the Gama cover at falta.png and moves the real image to cover_big, so the Gama
        // poster can appear only through the fallback.
        Files.write(series.toPath(), new String(Files.readAllBytes(series.toPath()), "UTF-8")
                .replace("\"cover\":\"{base}/images/gama.png\"", "\"cover\":\"{base}/images/falta.png\",\"cover_big\":\"{base}/images/gama.png\"").getBytes("UTF-8"));
        home(true);
        Device.nav(app, "Filmes");
        Device.until("the film poster", () -> poster("Filme Alfa") != null);
        Device.nav(app, "Séries");
        Device.until("the fallback cover", () -> poster("Série Gama") != null);
        // falta.png is requested exactly once by the time the fallback poster shows.
        assertEquals(1, hosts.provider.hits("/images/falta.png"));
        File[] cached = app.getCacheDir().listFiles((dir, name) -> name.startsWith("ltart-") && name.endsWith(".img"));
        assertTrue(cached.length >= 2);
        // With the memory cache cleared, the Alfa poster must come from its cache file, which the
        // alfa.png hit count staying at 1 confirms.
        app.artCache.evictAll();
        Device.nav(app, "Filmes");
        Device.until("the poster from disk", () -> poster("Filme Alfa") != null);
        assertEquals(1, hosts.provider.hits("/images/alfa.png"));
    }

    @Test public void seriesCoversFromTmdbAndTvmazeWithDiagnostics() throws Exception {
        JSONArray series = new JSONArray(new String(Files.readAllBytes(new File(hosts.data, "series.json").toPath()), "UTF-8"));
        // The added series have no cover fields, so any artwork they get must come from the
        // external lookups.
        series.put(new JSONObject().put("series_id", 302).put("name", "Série Delta").put("category_id", "20"));
        series.put(new JSONObject().put("series_id", 303).put("name", "Série Épsilon").put("category_id", "20"));
        Files.write(new File(hosts.data, "series.json").toPath(), series.toString().getBytes("UTF-8"));
        String tmdbPoster = "https://image.tmdb.org/t/p/w342/AbcdefghijKLMNOPqr.png";
        // Delta gets only a TMDb answer and Épsilon only a TVMaze show, so each service is
        // exercised alone.
        hosts.backend.putTmdb("Série Delta", new JSONObject().put("poster", tmdbPoster).put("overview", "Sinopse do TMDb").put("year", "2018"));
        hosts.backend.putImage(tmdbPoster, png(200, 300));
        String mazePoster = "https://static.tvmaze.com/uploads/images/medium_portrait/1/epsilon.png";
        hosts.backend.addShow(new JSONObject().put("name", "Série Épsilon").put("premiered", "2015-05-01")
                .put("image", new JSONObject().put("medium", mazePoster)));
        hosts.backend.putImage(mazePoster, png(210, 295));
        home(true);
        Device.nav(app, "Séries");
        Device.tap(app, "Todos os títulos");
        Device.until("the external covers", () -> app.catalog.stream().filter(i -> i.title.equals("Série Épsilon")).anyMatch(i -> mazePoster.equals(i.externalSeriesArt)));
        MainActivity.Item delta = app.catalog.stream().filter(i -> i.title.equals("Série Delta")).findFirst().get();
        assertEquals(tmdbPoster, delta.externalSeriesArt);
        // The TMDb overview becomes the item's plot, alongside the poster in externalSeriesArt.
        assertEquals("Sinopse do TMDb", delta.plot);
        Device.tap(app, "Principal  ▾");
        Device.choose(app, "Diagnóstico das capas");
        assertTrue(Device.shows(app, "Capas alternativas encontradas: 2"));
        assertTrue(Device.shows(app, "TMDB: Consulta disponível · 1 capas"));
        Device.tap(app, "Copiar diagnóstico");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied diagnostic text must include the series count line, with three series.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Séries: 3"));
    }
}
