/*
 * Builds the outside world for a test: a Backend, and a Provider serving a temporary copy of the
 * test resources plus generated cover images and MP4 files. paid() must be called before signing
 * in, because it creates the user and an account that points at the provider's Xtream or M3U
 * source. stop() must be called after each test to stop the provider.
 */
package br.com.velrotia.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import standin.Backend;
import standin.Provider;

/** The outside hosts for a test: the backend stand-in and a provider serving a copy of src/test/resources/provider. */
final class Hosts {
    /**
     * The credentials the sign-in helpers type and the tenant that every account is added under.
     */
    static final String EMAIL = "ana@example.com", PASSWORD = "segredo1", TENANT = "loja-1";
    final Backend backend;
    final Provider provider;
    final File data;
    /**
     * Set by paid() and null until then.
     */
    String user;

    Hosts() throws Exception {
        backend = Backend.start();
        data = Files.createTempDirectory("provider").toFile();
        // Each test gets its own writable copy, so a test can rewrite a file such as series.json
        // without affecting other tests.
        Path from = Paths.get(Hosts.class.getResource("/provider").toURI());
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resolving through toString keeps the target path on the temporary directory's
                // file system even if the source path belongs to another one.
                Path to = data.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to); else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        new File(data, "images").mkdirs(); new File(data, "media").mkdirs();
        // 200×300 images are portrait: 300 is at least 1.09 × 200.
        for (String name : new String[]{"canal", "alfa", "beta", "gama"}) image(name + ".png", 200, 300, Color.rgb(40, 90, 200));
        // Names starting with 20 are films declared at 600 s, the rest at 20 s, and each gets two
        // audio tracks.
        for (String id : new String[]{"101.ts", "201.mp4", "202.mp4", "3011.mp4", "3012.mp4", "3021.mp4"})
            Files.write(new File(data, "media/" + id).toPath(), mp4(id.startsWith("20") ? 600_000 : 20_000, "Português", "Inglês"));
        provider = new Provider(data, "cliente", "senha-xc");
    }

    /** A paid account: the user and an active customer account whose source is the provider (Xtream or M3U). */
    Hosts paid(boolean xtream) throws Exception {
        user = backend.addUser(EMAIL, PASSWORD);
        // The account gets an expiry far in the future, so it stays active for the whole test.
        backend.addAccount(user, TENANT, xtream ? provider.xtream() : provider.m3u(), "2099-12-31T23:59:59Z");
        return this;
    }

    void stop() { provider.stop(); }

    void image(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        Files.write(new File(data, "images/" + name).toPath(), out.toByteArray());
    }

    /** A minimal MP4: ftyp, moov with mvhd (ms timescale) and one sound trak per audio name, then a small mdat. */
    static byte[] mp4(long durationMs, String... audio) throws IOException {
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        // The 100-byte mvhd body holds zero version and flags, two zero times, a timescale of 1000
        // and then the duration in milliseconds; the rest stays zero.
        byte[] header = new byte[100];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(header);
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs);
        moov.write(box("mvhd", header));
        for (String name : audio) {
            ByteArrayOutputStream hdlr = new ByteArrayOutputStream();
            // The hdlr body is 8 zero bytes, the handler type soun, 12 reserved bytes and then the
            // track name ending in a zero byte.
            hdlr.write(new byte[8]); hdlr.write("soun".getBytes(StandardCharsets.ISO_8859_1)); hdlr.write(new byte[12]);
            hdlr.write(name.getBytes(StandardCharsets.UTF_8)); hdlr.write(0);
            moov.write(box("trak", box("mdia", box("hdlr", hdlr.toByteArray()))));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(box("ftyp", "isom\0\0\0\1isommp41".getBytes(StandardCharsets.ISO_8859_1)));
        out.write(box("moov", moov.toByteArray()));
        // 2048 zero bytes of media data; this is what keeps the served files well under a
        // megabyte.
        out.write(box("mdat", new byte[2048]));
        return out.toByteArray();
    }

    static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The size counts the 8-byte header. writeBytes keeps only the low byte of each char, so
        // the type must be four ASCII characters.
        data.writeInt(body.length + 8); data.writeBytes(type); data.write(body);
        return out.toByteArray();
    }
}
