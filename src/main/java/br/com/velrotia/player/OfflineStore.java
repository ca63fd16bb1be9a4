/*
 * Keeps offline state in private preferences and a private files folder: a time-limited grant
 * naming the account, profile and source that may download, one JSON row per stored file, and
 * watch progress for offline playback. grant records the wall clock, the elapsed-realtime clock
 * and the boot count. allowed rejects the grant once any of these disagree, and owns adds the
 * identity match that the download service checks repeatedly. Rows and files are keyed by a
 * SHA-256 hex id of account, profile and key.
 */
package br.com.velrotia.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineStore {
    /**
     * Upper bound for one file, 8 GiB.
     */
    static final long MAX_FILE = 8L * 1024 * 1024 * 1024;
    /**
     * Free space that must remain after writing, 128 MiB.
     */
    static final long RESERVE = 128L * 1024 * 1024;
    static final long DAY = 24L * 60 * 60 * 1000;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lt_offline_v1", Context.MODE_PRIVATE);
    }

    static File dir(Context context) {
        File value = new File(context.getFilesDir(), "offline_media_v1");
        value.mkdirs();
        return value;
    }

    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Masking with 255 prints negative bytes as two hex digits, giving the 64-character
            // lowercase form that idValid accepts.
            for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
            return builder.toString();
        } catch (Exception e) {throw new IllegalStateException(e);}
    }

    static String id(String account, String profile, String key) {
        // The newline separators make account "ab" with profile "c" hash differently from account
        // "a" with profile "bc".
        return hash(account + "\n" + profile + "\n" + key);
    }

    static boolean idValid(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    /**
     * Returns -1 below API 24 or when the setting is absent, and grant and allowed both refuse a
     * negative boot count.
     */
    static int boot(Context context) {
        return Build.VERSION.SDK_INT < 24 ? -1 :
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * null, empty or the text "null" means no expiry; unparsable text, or any value below API 26,
     * yields 0. A space between date and time is turned into T before parsing.
     */
    static long expiry(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) return Long.MAX_VALUE;
        if (Build.VERSION.SDK_INT < 26) return 0;
        try {return OffsetDateTime.parse(value.replace(' ', 'T')).toInstant().toEpochMilli();}
        catch (Exception first) {
            try {return Instant.parse(value).toEpochMilli();}
            catch (Exception ignored) {return 0;}
        }
    }

    /**
     * Errors count as connected here, while wifi below treats errors as not on Wi-Fi.
     */
    static boolean connected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (Exception ignored) {return true;}
    }

    static boolean wifi(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception ignored) {return false;}
    }

    /**
     * The grant never runs past one day from now, whatever until says; null fields, an unknown
     * boot count or an end already passed are dropped silently.
     */
    static synchronized void grant(Context context, String account, String profile, String token, long until) {
        int boot = boot(context); long now = System.currentTimeMillis();
        long offlineUntil = Math.min(until, now + DAY);
        if (account == null || profile == null || token == null || boot < 0 || offlineUntil <= now) return;
        prefs(context).edit().putString("account", account).putString("profile", profile)
                .putString("source", token).putLong("issued", now).putLong("until", offlineUntil)
                .putLong("elapsed", SystemClock.elapsedRealtime()).putInt("boot", boot).apply();
    }

    static synchronized void revoke(Context context) {
        prefs(context).edit().remove("account").remove("profile").remove("source")
                .remove("issued").remove("until").remove("elapsed").remove("boot").apply();
    }

    static boolean allowed(Context context) {
        SharedPreferences value = prefs(context); long now = System.currentTimeMillis();
        long issued = value.getLong("issued", 0), until = value.getLong("until", 0);
        // Measured on the monotonic clock, so changing the wall clock cannot stretch the grant;
        // the boot check covers the reset of this clock on restart.
        long elapsed = SystemClock.elapsedRealtime() - value.getLong("elapsed", -1);
        // Allows one minute of wall-clock skew before the issue time. A 24-hour grant fails once
        // 24 hours of elapsed time have passed, even if the wall clock was set back.
        return value.getString("account", null) != null && value.getString("profile", null) != null &&
                value.getString("source", null) != null && boot(context) >= 0 &&
                boot(context) == value.getInt("boot", -1) && issued > 0 && now >= issued - 60_000 &&
                now < until && elapsed >= 0 && elapsed < until - issued && until - issued <= DAY;
    }

    /**
     * allowed already requires non-null stored values, so a null argument never matches.
     */
    static boolean owns(Context context, String account, String profile, String source) {
        SharedPreferences value = prefs(context);
        return allowed(context) && Objects.equals(account, value.getString("account", null)) &&
                Objects.equals(profile, value.getString("profile", null)) &&
                Objects.equals(source, value.getString("source", null));
    }

    /**
     * Only the URL path is checked, so a query string does not matter; a URL without a path ends
     * in the catch and returns null.
     */
    static String extension(String url) {
        try {
            String path = Uri.parse(url).getPath().toLowerCase(Locale.ROOT);
            for (String value : new String[]{"mp4", "m4v", "mkv", "webm"})
                if (path.endsWith("." + value)) return value;
        } catch (Exception ignored) {}
        return null;
    }

    static File file(Context context, String id, String extension) {
        // Checks id and extension again so the file name holds only hex characters and a known
        // suffix.
        if (!idValid(id) || !Arrays.asList("mp4", "m4v", "mkv", "webm").contains(extension))
            throw new IllegalArgumentException("invalid media file");
        return new File(dir(context), id + "." + extension);
    }

    static synchronized JSONObject rows(Context context) {
        // Corrupt stored JSON reads as an empty set of rows.
        try {return new JSONObject(prefs(context).getString("rows", "{}"));}
        catch (Exception ignored) {return new JSONObject();}
    }

    static synchronized void save(Context context, String id, JSONObject row) {
        JSONObject rows = rows(context);
        try {
            rows.put(id, row);
            // commit writes synchronously, so the download service can read the row back right
            // after save returns.
            prefs(context).edit().putString("rows", rows.toString()).commit();
        } catch (Exception ignored) {}
    }

    static synchronized void delete(Context context, String id) {
        JSONObject rows = rows(context); JSONObject row = rows.optJSONObject(id);
        if (row != null) {
            try {file(context, id, row.optString("ext")).delete();} catch (Exception ignored) {}
            rows.remove(id); prefs(context).edit().putString("rows", rows.toString()).apply();
        }
    }

    /**
     * mkv and webm must begin with the bytes 1A 45 DF A3; every other extension needs "ftyp" at
     * offset 4. Fewer than 12 bytes always fails.
     */
    static boolean signature(byte[] bytes, int length, String extension) {
        if (length < 12) return false;
        if ("mkv".equals(extension) || "webm".equals(extension))
            return (bytes[0] & 255) == 0x1A && (bytes[1] & 255) == 0x45 && (bytes[2] & 255) == 0xDF && (bytes[3] & 255) == 0xA3;
        return bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p';
    }

    static long resume(Context context, JSONObject row) {
        try {
            SharedPreferences value = context.getSharedPreferences("lt_viewer_profiles_v1", Context.MODE_PRIVATE);
            // Progress is stored in another preferences file under account:profile:progress, keyed
            // by the item key.
            String prefix = row.getString("account") + ":" + row.getString("profile");
            return new JSONObject(value.getString(prefix + ":progress", "{}")).optLong(row.getString("key"), 0);
        } catch (Exception ignored) {return 0;}
    }

    static synchronized void record(Context context, JSONObject row, long position, long duration, boolean completed) {
        if (!owns(context, row.optString("account"), row.optString("profile"), row.optString("source"))) return;
        // Unless playback completed, positions of 5 seconds or less, or unknown durations, are not
        // recorded.
        if (!completed && (duration <= 0 || position <= 5000)) return;
        try {
            String prefix = row.getString("account") + ":" + row.getString("profile");
            String key = row.getString("key");
            SharedPreferences value = context.getSharedPreferences("lt_viewer_profiles_v1", Context.MODE_PRIVATE);
            JSONObject progress = new JSONObject(value.getString(prefix + ":progress", "{}"));
            JSONObject queue = new JSONObject(value.getString(prefix + ":watch_queue_v1", "{}"));
            JSONArray old = new JSONArray(value.getString(prefix + ":watched_v1", "[]")), watched = new JSONArray();
            // Rebuilds the watched list without this key, so the key appears at most once after a
            // completion is appended.
            for (int i = 0; i < old.length(); i++) if (!key.equals(old.optString(i))) watched.put(old.optString(i));
            // Done within the last 8 seconds but never before 5 seconds: a 60,000 ms item counts
            // as done at 52,000 ms, a 10,000 ms item at 5,000 ms.
            boolean done = completed || position >= Math.max(5000, duration - 8000);
            long saved = done ? -1 : position;
            if (done) {progress.remove(key); watched.put(key);} else progress.put(key, saved);
            String operation = "progress|" + key; JSONObject previous = queue.optJSONObject(operation);
            long time = System.currentTimeMillis();
            // Keeps queue times for a key strictly increasing even if the wall clock moves back.
            if (previous != null) time = Math.max(time, previous.optLong("time", 0) + 1);
            queue.put(operation, new JSONObject().put("key", key).put("field", "progress").put("value", saved).put("time", time));
            value.edit().putString(prefix + ":progress", progress.toString())
                    .putString(prefix + ":watched_v1", watched.toString())
                    .putString(prefix + ":watch_queue_v1", queue.toString()).commit();
        } catch (Exception ignored) {}
    }
}
