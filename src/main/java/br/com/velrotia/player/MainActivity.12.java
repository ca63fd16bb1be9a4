package br.com.velrotia.player;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.SSLException;
import org.json.JSONException;

public class MainActivity extends FragmentActivity {
    Button catalogRetry;
    LinearLayout homeRows;
    ScrollView homeScroll;
    GridView list;
    TextView screenHeading;
    EditText search;
    TextView status;
    boolean catalogGate = false;
    int pendingKinds = 0;
    final Handler handler = new Handler(Looper.getMainLooper());

    final ArrayList<Item> catalog = new ArrayList<>();
    final ArrayList<Item> shown = new ArrayList<>();
    /**
     * Identity-based: two Item objects with equal fields still count as separate favorites.
     */
    final Set<Item> favorites = Collections.newSetFromMap(new IdentityHashMap<>());
    String categoryValue = "";
    boolean details = false;
    boolean choosingProfile = false;
    int section = 0;
    boolean watching = false;
    boolean dead = false;
    String currentQuery = "";
    /**
     * Bumped on every render; delayed work compares its captured value to drop output from an
     * older render.
     */
    int renderEpoch = 0;
    int columns = 3;
    boolean catalogLoading = false;
    String catalogFailure = "";
    int catalogPage = 0;
    boolean catalogGrid = false;
    boolean catalogAlphabetical = false;
    final Map<String, Integer> overviewCounts = new HashMap<>();
    final Map<ImageView, MobileArt> mobileDeferred = new LinkedHashMap<>();

    static class Item {
        String art;
        String backdrop;
        String browseSearch;
        String duration;
        ArrayList<Item> episodes;
        String externalSeriesArt;
        String genre;
        String metadataSeriesId;
        String movieId;
        Item parentSeries;
        String plot;
        String rating;
        ArrayList<String> seriesAlternates;
        String seriesId;
        String sharedSeriesArt;
        String year;
        int categoryRank = Integer.MAX_VALUE;
        boolean externalCoverLoading = false;
        boolean sharedSeriesChecked = false;
        int coverState = 0;
        boolean coverDetailTried = false;
        boolean metadataLoaded = false;
        boolean metadataLoading = false;
        int season = -1;
        int episode = -1;
        String title;
        String group;
        String url;
        String kind;
        Item(String t, String g, String u, String k) { title = t; group = g; url = u; kind = k; }
    }

    // Xtream Codes server credentials.
    static class XC {
        String base;
        String user;
        String pass;
        XC(String b, String u, String p) { base = b; user = u; pass = p; }
    }

    void mobileCategoryShelves() {
        MobileCategoryIndex<Item> index = categoryIndex();
        overviewCounts.clear();
        overviewCounts.putAll(index.counts);
        List<String> names = index.names(categoriesAlphabetical());
        // Clamps the stored page to the current number of categories before it is used.
        catalogPage = TvCatalogLayout.page(catalogPage, names.size());
        LinearLayout intro = vertical();
        TextView eyebrow = text("EXPLORE O CATÁLOGO", 11, 0xFFFF6D0A);
        eyebrow.setLetterSpacing(.12f); intro.addView(eyebrow);
        intro.addView(heading(section == 2 ? "Filmes para todos os gostos" : "Encontre sua próxima série", 23));
        intro.addView(text(number(shown.size()) + (section == 2 ? " filmes" : " séries") + "  ·  " + number(names.size()) + " categorias", 12, 0xFFA9ADBC), margin(-1, -2, 0, 2, 0, 4));
        LinearLayout actions = horizontal();
        Button all = button("Categorias", this::chooseCategory);
        Button grid = button("Todos os títulos", () -> { catalogGrid = true; categoryValue = ""; updateCategories(); refresh(); });
        Button sort = button(catalogAlphabetical ? "Títulos A–Z ✓" : "Títulos A–Z", () -> { catalogAlphabetical = !catalogAlphabetical; refresh(); });
        // The three buttons share the row equally by weight 1, with a 4 dp gap.
        for (Button item : Arrays.asList(all, grid, sort)) { item.setTextSize(11); item.setSingleLine(true); item.setPadding(dp(3), 0, dp(3), 0); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, dp(44), 1); pp.setMargins(0, 0, dp(4), 0); actions.addView(item, pp); }
        intro.addView(actions);
        intro.addView(button(categoriesAlphabetical() ? "Categorias: A–Z" : "Categorias: ordem padrão", this::chooseCategoryOrder), margin(-1, dp(42), 0, 4, 0, 0));
        homeRows.addView(intro, margin(-1, -2, 0, 2, 0, 5));

        int pages = TvCatalogLayout.pages(names.size());
        if (pages > 1) {
            LinearLayout pager = horizontal(); pager.setGravity(Gravity.CENTER_VERTICAL);
            Button previous = button("‹ Anterior", () -> changeCatalogPage(-1, names.size()));
            Button next = button("Próxima ›", () -> changeCatalogPage(1, names.size()));
            previous.setEnabled(catalogPage > 0); next.setEnabled(catalogPage + 1 < pages);
            pager.addView(previous, new LinearLayout.LayoutParams(-2, dp(38)));
            TextView page = text("Categorias  " + (catalogPage + 1) + " / " + pages, 12, 0xFFA9ADBC); page.setGravity(Gravity.CENTER);
            pager.addView(page, new LinearLayout.LayoutParams(0, -2, 1));
            pager.addView(next, new LinearLayout.LayoutParams(-2, dp(38)));
            homeRows.addView(pager, margin(-1, -2, 0, 4, 0, 4));
        }
        ArrayList<String> pageNames = new ArrayList<>(TvCatalogLayout.pageNames(names, catalogPage));
        final LinkedHashMap<String, ArrayList<Item>> previews = new LinkedHashMap<>();
        if (catalogAlphabetical) {
            for (String name : pageNames) previews.put(name, new ArrayList<>());
            // shown is already sorted here, so each page category gets its first eight titles in
            // A–Z order; items of other categories are skipped.
            for (Item item : shown) { ArrayList<Item> row = previews.get(item.group); if (row != null && row.size() < 8) row.add(item); }
        } else for (String name : pageNames) { List<Item> rows = index.rows(name); previews.put(name, new ArrayList<>(rows.subList(0, Math.min(8, rows.size())))); }
        final int epoch = renderEpoch;
        final LinearLayout target = homeRows;
        final Iterator<Map.Entry<String, ArrayList<Item>>> pending = previews.entrySet().iterator();
        // Adds one category rail per step so the UI thread is not blocked; stops when the screen changed.
        Runnable batch = new Runnable() { @Override public void run() {
            // Any change of render, container, screen state or authorization stops the chain
            // silently.
            if (dead || epoch != renderEpoch || target != homeRows || !target.isAttachedToWindow() || watching || details || choosingProfile || !authorized()) return;
            if (pending.hasNext()) {
                Map.Entry<String, ArrayList<Item>> row = pending.next();
                rail(row.getKey(), null, row.getValue(), -1, row.getKey());
                // 32 ms between rails; the next-page button is only added after the last rail, or
                // at once if the page is empty.
                if (pending.hasNext()) { handler.postDelayed(this, 32L); return; }
            }
            if (catalogPage + 1 < pages) {
                Button more = button("Próximas categorias  ›", () -> changeCatalogPage(1, names.size()));
                target.addView(more, margin(-1, dp(44), 0, 6, 0, 10));
            }
        }};
        handler.post(batch);
    }

    void hero(Item item) {
        // A null item adds no banner.
        if (item == null) return;
        FrameLayout banner = new FrameLayout(this); banner.setBackground(round(0xFF191C22, 17)); banner.setClipToOutline(true);
        int height = dp(MobileSixPolicy.heroHeight(getResources().getConfiguration().screenWidthDp, getResources().getConfiguration().screenHeightDp));
        ImageView bg = new ImageView(this); bg.setScaleType(ImageView.ScaleType.CENTER_CROP); banner.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        if (item.kind.equals("series")) {
            // Series use the stored backdrop only for a parent series that has one; otherwise the
            // series artwork lookup runs.
            if (!isSeriesParent(item) || clean(item.backdrop).isEmpty()) seriesArtwork(bg, item); else artwork(bg, item.backdrop);
        } else artwork(bg, item.backdrop != null && !item.backdrop.isEmpty() ? item.backdrop : item.art);

        // Fades from fully transparent to opaque toward the bottom, where the title and buttons
        // sit.
        View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x0008090B, 0x6608090B, 0xFF08090B}));
        banner.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = vertical(); content.setBackgroundColor(Color.TRANSPARENT); content.setPadding(dp(16), 0, dp(16), dp(16));
        TextView kicker = text("EM DESTAQUE", 11, 0xFFFF6D0A); kicker.setLetterSpacing(.16f); content.addView(kicker);
        TextView title = heading(item.title, 27); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); content.addView(title);
        TextView meta = text(meta(item), 13, 0xFFF7F7FA); meta.setMaxLines(1); meta.setEllipsize(TextUtils.TruncateAt.END); content.addView(meta);
        LinearLayout actions = horizontal();
        actions.addView(primary(item.kind.equals("series") ? "Ver episódios" : "▶  Assistir", () -> open(item)), new LinearLayout.LayoutParams(0, dp(47), 1));
        // Refreshes after toggling so the mark switches between ✓ and ＋.
        actions.addView(button(favorites.contains(item) ? "✓" : "＋", () -> { toggleFavorite(item); refresh(); }), margin(dp(50), dp(47), 8, 0, 0, 0));
        content.addView(actions, margin(-1, -2, 0, 10, 0, 0));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); banner.addView(content, cp);
        homeRows.addView(banner, new LinearLayout.LayoutParams(-1, height));
    }
    void refresh() {
        if (choosingProfile || catalogGate || list == null || status == null) return;
        // The epoch only advances once all guards pass, so a skipped refresh leaves pending rails
        // valid.
        if (watching || details || !authorized()) return; renderEpoch++;
        // Deferred artwork belongs to views of the previous render.
        mobileDeferred.clear();
        shown.clear();
        String q = PlayerPerformance.search(currentQuery);
        Collection<Item> candidates = categoryValue.isEmpty() ? browseSource() : categoryIndex().rows(categoryValue);
        for (Item x : candidates) {
            // The query is normalized first; an empty query keeps every candidate.
            if (!q.isEmpty() && !browseSearch(x).contains(q)) continue;
            shown.add(x);
        }
        // Alphabetical order applies only to the movie and series sections.
        if (catalogAlphabetical && (section == 2 || section == 3)) shown.sort((left, right) -> TvCatalogLayout.NAME_ORDER.compare(left.title, right.title));
        // section indexes this array, so it must stay within 0 to 5.
        String[] names = {"Explore", "TV ao vivo", "Filmes", "Séries", "Minha lista", "Outros conteúdos"}; screenHeading.setText(categoryValue.isEmpty() ? names[section] : categoryValue); screenHeading.setSingleLine(true); screenHeading.setEllipsize(TextUtils.TruncateAt.END);
        // Groups digits the Brazilian way, e.g. 12345 shows as "12.345 conteúdos".
        status.setText(String.format(Locale.forLanguageTag("pt-BR"), "%,d conteúdos", shown.size()) + (categoryValue.isEmpty() ? "" : " · " + categoryValue));
        drawNav(); catalogRetry.setVisibility(!catalogLoading && !catalogFailure.isEmpty() ? View.VISIBLE : View.GONE); catalogRetry.setText(catalogFailure.isEmpty() ? "Atualizar catálogo" : "Tentar carregar novamente");
        if (catalogLoading) status.append(" · Carregando " + pendingKinds + " seção(ões)…"); else if (!catalogFailure.isEmpty()) status.append(" · " + catalogFailure);
        // With an empty catalog only the heading and status stay on screen, and layout selection
        // is skipped.
        if (catalog.isEmpty()) { status.setVisibility(View.VISIBLE); screenHeading.setVisibility(View.VISIBLE); status.setText(catalogFailure.isEmpty() ? "Nenhum conteúdo disponível." : catalogFailure); homeRows.setVisibility(View.GONE); homeScroll.setVisibility(View.INVISIBLE); list.setVisibility(View.INVISIBLE); return; }

        // The category overview needs movies or series, no grid, query or category, and at least
        // one match.
        boolean overview = (section == 2 || section == 3) && !catalogGrid && q.isEmpty() && categoryValue.isEmpty() && !shown.isEmpty();
        boolean grouped = section == 0 && !q.isEmpty() && !catalogGrid;
        // && binds before ||: home without query or category, or either special layout.
        boolean home = section == 0 && q.isEmpty() && categoryValue.isEmpty() || overview || grouped;
        screenHeading.setVisibility(section == 0 && q.isEmpty() ? View.GONE : View.VISIBLE);
        // On home layouts the status line is only shown while loading or after a failure.
        status.setVisibility(home && !catalogLoading && catalogFailure.isEmpty() ? View.GONE : View.VISIBLE);
        homeScroll.setVisibility(home ? View.VISIBLE : View.GONE);
        list.setVisibility(home ? View.GONE : View.VISIBLE);
        list.setNumColumns(section == 1 ? 1 : columns);
        list.setVerticalSpacing(dp(section == 1 ? 8 : 12));
        if (home) {
            homeRows.setVisibility(View.VISIBLE);
            homeRows.removeAllViews();
            if (overview) { mobileCategoryShelves(); return; }
            if (grouped) {
                rail("Filmes", "movie", shown, -1); rail("Séries", "series", shown, -1); rail("TV ao vivo", "live", shown, -1); rail("Outros conteúdos", "other", shown, -1);
                homeRows.addView(button("Ver todos os resultados", () -> { catalogGrid = true; refresh(); }), margin(-1, dp(48), 0, 8, 0, 8));
                return;
            }
            Item hero = featured();
            hero(hero);
            rail("Continuar assistindo", null, mobileResumeRows(), -1);
            rail("Minha lista", null, favorites, 4);
            rail("Filmes", "movie", shown, 2);
            rail("Séries", "series", shown, 3);
            // Captured so the delayed rails can tell whether this render is still current.
            int epoch = renderEpoch;
            LinearLayout target = homeRows;
            // Remaining home rails are drawn a moment later, unless the screen changed meanwhile.
            handler.postDelayed(() -> {
                if (dead || epoch != renderEpoch || target != homeRows || section != 0 || watching || details || !authorized()) return;
                rail("Assistidos recentemente", null, mobileRecentRows(), -1);
                rail("TV ao vivo", "live", shown, 1); rail("Outros conteúdos", "other", shown, 5);
                scheduleMobileArtwork();
            }, 90L);
            return;
        }
        if (shown.isEmpty() && !catalogLoading && catalogFailure.isEmpty()) status.setText(section == 4 ? "Sua lista está vazia. Adicione favoritos ao abrir um título." : "Nenhum conteúdo encontrado. Tente outra categoria ou busca.");
        // The adapter reads shown live; the live TV section uses channel rows, matching its single
        // column above.
        list.setAdapter(new BaseAdapter() { @Override public int getCount(){return shown.size();} @Override public Object getItem(int index){return shown.get(index);} @Override public long getItemId(int index){return index;} @Override public View getView(int index,View recycled,ViewGroup parent){Item item=shown.get(index);return section==1?channelRow(item):card(item,false);}});
    }

    /**
     * && binds tighter than ||, so the scheme test is one group: only http or https, a non-empty
     * host, no user info and at most 8192 characters pass.
     */
    static URL valid(String raw) throws Exception { URL address = new URL(raw); if (!"http".equals(address.getProtocol()) && !"https".equals(address.getProtocol()) || address.getHost().isEmpty() || address.getUserInfo() != null || raw.length() > 8192) throw new IOException("invalid URL"); return address; }
    /**
     * Its message is meant for the user; catalogError shows it as is and maps every other
     * exception to fixed text.
     */
    static class CatalogError extends IOException { final String safe; CatalogError(String message) { super(message); safe = message; } }
    static class CountedInput extends FilterInputStream {
        /**
         * count adds only bytes actually delivered; end of stream (-1) adds nothing.
         */
        final long total; long count = 0; CountedInput(InputStream input,long total){super(input);this.total=total;}
        @Override public int read() throws IOException { int value = in.read(); if (value >= 0) count++; return value; }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { int value = in.read(buffer, offset, length); if (value > 0) count += value; return value; }
    }
    // Follows at most four redirects, only on the same host and never from HTTPS down to HTTP.
    static InputStream connect(String raw) throws Exception {
        URL address = valid(raw);
        for (int redirects = 0; redirects <= 4; redirects++) {
            // Automatic redirects are off so that every hop passes through the checks in this
            // loop.
            HttpURLConnection connection = (HttpURLConnection) address.openConnection(); connection.setConnectTimeout(20_000); connection.setReadTimeout(60_000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", "LIVE TEAM Player Android"); connection.setRequestProperty("Accept", "*/*");
            // Releases the connection before rethrowing when no status line could be read.
            int code; try { code = connection.getResponseCode(); } catch (Exception failure) { connection.disconnect(); throw failure; }
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location"); connection.disconnect();
                // With redirects == 4 the fifth redirect is refused here, so at most five requests
                // are made in total.
                if (location == null || redirects == 4) throw new CatalogError("Redirecionamento inválido do fornecedor.");
                // A relative Location is resolved against the current address, then checked again
                // for scheme, host, user info and length.
                URL next = valid(new URL(address, location).toExternalForm());
                if (address.getProtocol().equals("https") && !next.getProtocol().equals("https")) throw new CatalogError("O fornecedor redirecionou HTTPS para HTTP. Confira o endereço original.");
                if (!next.getHost().equalsIgnoreCase(address.getHost())) throw new CatalogError("O fornecedor redirecionou para outro domínio. Cadastre o endereço final autorizado.");
                address = next; continue;
            }
            if (code < 200 || code >= 300) { connection.disconnect(); throw new CatalogError("Fornecedor retornou HTTP " + code + "."); }
            String type = connection.getContentType();
            // Only an explicit text/html type is refused; a missing content type is let through.
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html")) { connection.disconnect(); throw new CatalogError("O fornecedor retornou uma página HTML, não uma lista de reprodução."); }
            // Content-Length counts encoded bytes, so it is only trusted with no or identity
            // encoding; a missing or malformed header makes parseLong throw and leaves total at
            // -1, meaning unknown.
            long total = -1; try { if (connection.getContentEncoding() == null || "identity".equalsIgnoreCase(connection.getContentEncoding())) total = Long.parseLong(connection.getHeaderField("Content-Length")); } catch (Exception ignored) {}
            // Closing the returned stream also disconnects the connection, so callers must close
            // it, for example with try-with-resources as json does.
            try { return new CountedInput(connection.getInputStream(), total) { @Override public void close() throws IOException { try { super.close(); } finally { connection.disconnect(); } } }; }
            catch (Exception failure) { connection.disconnect(); throw failure; }
        }
        throw new CatalogError("Limite de redirecionamentos atingido.");
    }
    /**
     * Any type not listed, including interruption, gets the generic message.
     */
    static String catalogError(Exception failure) {
        if (failure instanceof CatalogError) return ((CatalogError) failure).safe;
        if (failure instanceof SocketTimeoutException) return "O fornecedor demorou demais para responder.";
        if (failure instanceof UnknownHostException) return "Não foi possível localizar o servidor do fornecedor.";
        if (failure instanceof SSLException) return "Falha na conexão HTTPS com o fornecedor.";
        if (failure instanceof JSONException) return "A API XC retornou dados em formato inválido.";
        if (failure instanceof ConnectException) return "Não foi possível conectar à porta do fornecedor.";
        return "Não foi possível ler o catálogo. Confira a lista com o suporte.";
    }
    /**
     * URLEncoder writes spaces as "+"; they become "%20" because values also go into path
     * segments. A literal "+" is already "%2B", so only spaces change, e.g. "a b+c" gives
     * "a%20b%2Bc".
     */
    static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
    /**
     * base is joined as is; action is not encoded, so callers must pass a URL-safe value.
     */
    static String api(XC c, String action) throws Exception { return c.base + "/player_api.php?username=" + enc(c.user) + "&password=" + enc(c.pass) + "&action=" + action; }
    /**
     * Reads 64 KiB chunks and stops at 100,000,000 bytes; the sum is taken in long so it cannot
     * wrap, and an interrupted thread aborts between chunks.
     */
    static String json(String url) throws Exception { try (InputStream in = connect(url); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); if ((long) out.size() + n > 100_000_000L) throw new IOException(); out.write(b, 0, n); } return out.toString("UTF-8"); } }
    /**
     * id must be 1 to 20 digits and extension 1 to 8 letters or digits, so both go in unencoded,
     * e.g. kind "movie", id "42", extension "mp4" gives base/movie/user/pass/42.mp4.
     */
    static String stream(XC c, String kind, String id, String extension) throws Exception { if (!id.matches("[0-9]{1,20}") || !extension.matches("[a-zA-Z0-9]{1,8}")) throw new IOException(); return c.base + "/" + kind + "/" + enc(c.user) + "/" + enc(c.pass) + "/" + id + "." + extension; }
}
