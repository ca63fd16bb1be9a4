package br.com.velrotia.player;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    TextView status;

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

        Item(String title, String group, String url, String kind) {
            this.title = title; this.group = group; this.url = url; this.kind = kind;
        }
    }

    static final class CatalogMemory {
        final String identity, profile, query, category; final ArrayList<Item> items; final int section, position;
        CatalogMemory(String identity, String profile, ArrayList<Item> items, int section, int position, String query, String category) {
            this.identity = identity; this.profile = profile; this.items = items; this.section = section; this.position = position; this.query = query; this.category = category;
        }
    }

    static class ViewerProfile {
        final String id;
        String name;
        int color;
        ViewerProfile(String id, String name, int color) { this.id = id; this.name = name; this.color = color; }
    }

    // Erro HTTP com o código de status da resposta.
    static class ApiError extends IOException {
        final int status;
        /**
         * The message takes the form "HTTP 404", and status keeps the numeric code for callers.
         */
        ApiError(int status) { super("HTTP " + status); this.status = status; }
    }

    static class XC { String base, user, pass; XC(String b, String u, String p) { base = b; user = u; pass = p; } }

    // Índice secundário exato e relaxado com colisões removidas.
    static class SeriesIndex {
        final Map<String, JSONObject> exact = new HashMap<>();
        final Map<String, JSONObject> relaxed = new HashMap<>();
        final Map<String, JSONObject> byId = new HashMap<>();
        final Set<String> ambExact = new HashSet<>();
        final Set<String> ambRelaxed = new HashSet<>();
        void add(JSONObject row) {
            String name = MainActivity.first(row, "name", "title", "series_name"); String id = MainActivity.first(row, "series_id", "id");
            // Ids must be 1 to 20 ASCII digits. Rows failing this are not indexed by id or by
            // name.
            if (!id.matches("[0-9]{1,20}")) return; // Ignora séries sem id numérico.
            // The chosen id is stored back under series_id, so every indexed row carries it under
            // that key.
            try { row.put("series_id", id); } catch (Exception ignored) {}
            byId.put(id, row);
            MainActivity.indexSeries(exact, ambExact, MainActivity.seriesKey(name), row); MainActivity.indexSeries(relaxed, ambRelaxed, MainActivity.relaxedSeriesKey(name), row);
        }
        /**
         * seriesId wins over metadataSeriesId. The title match is used only when neither id is
         * present in byId.
         */
        JSONObject match(Item item) { String id = item.seriesId != null ? item.seriesId : item.metadataSeriesId; JSONObject direct = id == null ? null : byId.get(id); return direct != null ? direct : match(item.title); }
        /**
         * An ambiguous exact key returns null even if the relaxed key is unique. The relaxed index
         * is consulted only when the exact key has no hit, and it is skipped when the relaxed key
         * is ambiguous.
         */
        JSONObject match(String name) { String exactKey = MainActivity.seriesKey(name); String relaxedKey = MainActivity.relaxedSeriesKey(name); if (ambExact.contains(exactKey)) return null; JSONObject hit = exact.get(exactKey); return hit != null ? hit : (ambRelaxed.contains(relaxedKey) ? null : relaxed.get(relaxedKey)); }
    }

    static class ProfileActionIcon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final int kind; final int color;
        ProfileActionIcon(Context context, int kind, int color) { super(context); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * The drawing is laid out on a 24×24 grid, scaled to the shorter side and centered. For a
         * 48×36 view, s = 1.5 and the offset is (6, 0).
         */
        @Override protected void onDraw(Canvas c) { super.onDraw(c); float s = Math.min(getWidth(), getHeight()) / 24f; c.save(); c.translate((getWidth() - 24f*s)/2f, (getHeight() - 24f*s)/2f); c.scale(s,s); p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            if (kind == 0) { c.drawLine(12,5,12,19,p); c.drawLine(5,12,19,12,p); }
            else if (kind == 1) { c.drawCircle(10,7,3.2f,p); c.drawArc(new RectF(3,12,17,23),180,180,false,p); c.drawLine(18,12,22,16,p); c.drawLine(17,17,21,13,p); }
            else { Path path = new Path(); path.moveTo(11,4); path.lineTo(4,4); path.lineTo(4,20); path.lineTo(11,20); c.drawPath(path,p); c.drawLine(9,12,21,12,p); c.drawLine(17,8,21,12,p); c.drawLine(21,12,17,16,p); }
            c.restore(); }
    }

    static class ProfileFace extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int shade;
        ProfileFace(Context context, int color) { super(context); this.shade = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float w = getWidth(), h = getHeight();
            // A zero-sized view has nothing to draw, so no gradient or paths are built.
            if (w <= 0 || h <= 0) return;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, w, h, new int[] {0x38FFFFFF, 0x00FFFFFF, 0x18000000}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
            Path c = new Path(); c.moveTo(0, h * 0.84f); c.cubicTo(w * 0.22f, h * 0.70f, w * 0.58f, h * 0.94f, w, h * 0.46f); c.lineTo(w, h); c.lineTo(0, h); c.close();
            paint.setColor(0x16FFFFFF); canvas.drawPath(c, paint);
            paint.setColor(0xF5FFFFFF); canvas.drawCircle(w * 0.5f, h * 0.36f, w * 0.137f, paint);
            canvas.drawRoundRect(new RectF(w * 0.25f, h * 0.54f, w * 0.75f, h * 0.79f), w * 0.125f, w * 0.125f, paint);
        }
    }

    interface Choice { void select(int selected); }

    class LineIcon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final int kind; final int color;
        LineIcon(int kind, int color) { super(MainActivity.this); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); c.save();
            // This uses the same 24-unit grid as ProfileActionIcon, centered in the longer
            // dimension.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            c.translate((getWidth() - scale * 24f) / 2f, (getHeight() - 24f * scale) / 2f); c.scale(scale, scale);
            p.setColor(color); p.setStrokeWidth(1.7f); p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            switch (kind) {
                case 0: path.moveTo(3,11); path.lineTo(12,3); path.lineTo(21,11); path.lineTo(21,21); path.lineTo(3,21); path.close(); c.drawPath(path,p); c.drawRect(9,14,15,21,p); break;
                case 1: c.drawRoundRect(new RectF(3,4,21,17),2,2,p); c.drawLine(12,17,12,21,p); c.drawLine(8,21,16,21,p); break;
                case 2: c.drawRoundRect(new RectF(3,9,21,21),2,2,p); c.drawLine(3,9,21,5,p); c.drawLine(4,5,20,1.5f,p); c.drawLine(8,4,11,7,p); c.drawLine(15,2.5f,18,5.5f,p); break;
                case 3: c.drawRoundRect(new RectF(3,7,21,21),2,2,p); c.drawLine(7,3,17,3,p); path.moveTo(10,10); path.lineTo(16,14); path.lineTo(10,18); path.close(); c.drawPath(path,p); break;
                case 4: path.moveTo(6,3); path.lineTo(18,3); path.lineTo(18,21); path.lineTo(12,16); path.lineTo(6,21); path.close(); c.drawPath(path,p); break;
                // Unknown kinds fall back to the three-dot icon.
                default: c.drawCircle(5,12,1,p); c.drawCircle(12,12,1,p); c.drawCircle(19,12,1,p); break;
            }
            c.restore();
        }
    }

    /** Aguarda a capa de uma URL candidata sem reter o ImageView. */
    static class ArtWaiter { final String strict; final WeakReference<ImageView> view; final Object tag; final boolean portrait; final List<String> urls; final int candidate;
        /**
         * The view is held weakly, so view.get() may return null once the ImageView is gone.
         */
        ArtWaiter(ImageView v, Object t, boolean p, List<String> u, int c, String s) { strict = s; view = new WeakReference<>(v); tag = t; portrait = p; urls = u; candidate = c; }
        /**
         * This is false whenever strict is null. candidate must be a valid index into urls, or
         * get() throws.
         */
        boolean strictPortrait() { return strict != null && strict.equals(urls.get(candidate)); }
    }

    static final class MobileArt { final Item item; final boolean wide; MobileArt(Item item, boolean wide) { this.item = item; this.wide = wide; } }

    static class CatalogError extends IOException { final String safe; CatalogError(String safe){ super(safe); this.safe=safe; } }

    interface ParseProgress { void onEntries(int parsedTotal); }

    // Conta os bytes lidos do fluxo.
    static class CountedInput extends FilterInputStream { long count = 0L; final long total; CountedInput(InputStream in, long total) { super(in); this.total = total; }
        @Override public int read() throws IOException { int value = in.read(); if (value >= 0) count++; return value; }
        /**
         * End of stream (-1) and zero-length reads leave count unchanged. Only delivered bytes are
         * counted. total is stored as given and never checked against count.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { int n = in.read(buffer, offset, length); if (n > 0) count += n; return n; }
    }

    // Guarda uma cópia comprimida do catálogo enquanto é lido; a cópia é descartada em caso de erro.
    static final class CatalogCapture extends CountedInput { BoundedCache copy = new BoundedCache(); GZIPOutputStream gzip;
        /**
         * BEST_SPEED keeps compression cheap while reading. If the stream cannot be set up, copy
         * is null and gzip stays null, so reads pass through uncopied.
         */
        CatalogCapture(InputStream in, long total) { super(in, total); try { gzip = new GZIPOutputStream(copy, 65536) { { def.setLevel(Deflater.BEST_SPEED); } }; } catch (Exception e) { copy = null; } }
        void discard() { try { if (gzip != null) gzip.close(); } catch (Exception ignored) {} gzip = null; copy = null; }
        /**
         * Only the n bytes actually read are copied. A failed copy, including the 16 MiB limit
         * error from BoundedCache, only turns capture off. The caller still receives the data.
         */
        @Override public int read(byte[] b,int o,int l) throws IOException { int n = super.read(b,o,l); if (n > 0 && gzip != null) { try { gzip.write(b,o,n); } catch (Exception e) { discard(); } } return n; }
        @Override public int read() throws IOException { int v = super.read(); if (v >= 0 && gzip != null) { try { gzip.write(v); } catch (Exception e) { discard(); } } return v; }
        /**
         * The gzip stream is finished in finally, so the trailer is written even if closing the
         * source throws. If finishing fails, the copy is dropped and snapshot() returns null
         * instead of a truncated archive.
         */
        @Override public void close() throws IOException { try { super.close(); } finally { if (gzip != null) try { gzip.close(); gzip = null; } catch (Exception e) { discard(); } } }
        /**
         * Before close() the gzip trailer is not yet written, so a snapshot taken mid-read is not
         * a complete archive. Null means capture was off or discarded.
         */
        byte[] snapshot() { return copy == null ? null : copy.toByteArray(); }
    }

    // Limita a cópia em memória a 16 MiB.
    static final class BoundedCache extends ByteArrayOutputStream {
        BoundedCache() { super(65536); }
        /**
         * IllegalStateException is unchecked, so callers must catch Exception rather than
         * IOException to see it. CatalogCapture does this.
         */
        @Override public synchronized void write(int v) { if (count >= 16*1024*1024) throw new IllegalStateException("cache limit"); super.write(v); }
        /**
         * The sum is widened to long so count + l cannot wrap past int. For example, 16,777,000 +
         * 300 = 16,777,300 exceeds 16,777,216 and throws before anything is written.
         */
        @Override public synchronized void write(byte[] b,int o,int l) { if ((long)count + l > 16*1024*1024L) throw new IllegalStateException("cache limit"); super.write(b,o,l); }
    }
}
