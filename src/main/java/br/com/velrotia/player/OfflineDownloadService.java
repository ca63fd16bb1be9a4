/*
 * Downloads one video file per request into the app's private offline folder, running as a
 * foreground service. A caller uses enqueue to check the item and send an intent. onStartCommand
 * checks the same rules again, registers a Job in the static jobs map and passes it to a
 * one-thread executor, so downloads run one at a time. download streams the body to a .part file,
 * rechecks access, Wi-Fi and space on every chunk, then renames the file and saves a metadata row
 * through OfflineStore. Each job removes itself from jobs at the end, and stopIfIdle stops the
 * service once the map is empty.
 */
package br.com.velrotia.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class OfflineDownloadService extends Service {
    static final String ACTION = "br.com.velrotia.player.DOWNLOAD";
    static final String CHANNEL = "lt_downloads";
    /**
     * Shared by enqueue and every service instance, keyed by the hashed id; both entry points
     * refuse new work at 30 entries.
     */
    static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * One thread, so queued jobs run in order; shutdownNow in onDestroy interrupts the running
     * one.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by onDestroy and read on the worker thread in check, hence volatile; it also
     * suppresses the failure toast after destruction.
     */
    volatile boolean closing;

    /**
     * Returns true when a start was sent or the item is already queued or stored, and false when
     * it is rejected. The key must be non-null, at most 500 characters and free of "://", because
     * it feeds the id hash and the stored row.
     */
    static boolean enqueue(Context context, MainActivity.Item source, String account, String profile,
                           String sourceUrl, String key, boolean wifiOnly) {
        String extension = OfflineStore.extension(source.url);
        if (extension == null || "live".equals(source.kind) || !OfflineStore.owns(context, account, profile, sourceUrl)
                || jobs.size() >= 30 || key == null || key.length() > 500 || key.contains("://")) return false;
        String id = OfflineStore.id(account, profile, key);
        // Already queued or already saved counts as success, so a repeated request creates no
        // duplicate job.
        if (jobs.containsKey(id) || OfflineStore.rows(context).has(id)) return true;
        Intent intent = new Intent(context, OfflineDownloadService.class).setAction(ACTION)
                .putExtra("id", id).putExtra("title", source.title).putExtra("account", account)
                .putExtra("profile", profile).putExtra("source", sourceUrl).putExtra("key", key)
                .putExtra("kind", source.kind).putExtra("ext", extension).putExtra("url", source.url)
                .putExtra("wifi", wifiOnly);
        try {
            // From API 26 a background start must use startForegroundService, which obliges
            // onStartCommand to call startForeground.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance keeps the frequent progress updates silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Downloads LIVE TEAM",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * A negative progress shows an indeterminate bar; otherwise progress is a percentage from 0 to
     * 100.
     */
    Notification notification(String text, int progress) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent page = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("LIVE TEAM · Downloads")
                .setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(page);
        if (progress >= 0) builder.setProgress(100, progress, false); else builder.setProgress(0, 0, true);
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before any validation so the foreground requirement is met even for intents that
        // are then rejected; stopIfIdle takes it down again.
        startForeground(4108, notification("Preparando download", -1));
        if (intent == null || !ACTION.equals(intent.getAction())) {stopIfIdle(); return START_NOT_STICKY;}
        Job job = new Job();
        job.id = intent.getStringExtra("id"); job.title = intent.getStringExtra("title");
        job.account = intent.getStringExtra("account"); job.profile = intent.getStringExtra("profile");
        job.source = intent.getStringExtra("source"); job.key = intent.getStringExtra("key");
        job.kind = intent.getStringExtra("kind"); job.ext = intent.getStringExtra("ext");
        job.url = intent.getStringExtra("url"); job.wifi = intent.getBooleanExtra("wifi", true);
        // Every extra is checked again because the intent is not bound to enqueue: the id must
        // equal the hash of account, profile and key, and the extension must match the URL.
        // putIfAbsent comes last, so a job is registered only after all other checks pass, and a
        // duplicate id is rejected atomically.
        if (!OfflineStore.idValid(job.id) || !OfflineStore.owns(this, job.account, job.profile, job.source) ||
                "live".equals(job.kind) || job.key == null || !job.id.equals(OfflineStore.id(job.account, job.profile, job.key)) ||
                job.ext == null || !job.ext.equals(OfflineStore.extension(job.url)) ||
                jobs.size() >= 30 || OfflineStore.rows(this).has(job.id) || jobs.putIfAbsent(job.id, job) != null) {
            stopIfIdle(); return START_NOT_STICKY;
        }
        worker.execute(() -> download(job));
        return START_NOT_STICKY;
    }

    /**
     * Posted to the main thread, where onStartCommand also runs, so the emptiness check cannot
     * interleave with a start command that is registering a job.
     */
    void stopIfIdle() {
        main.post(() -> {if (jobs.isEmpty()) {stopForeground(true); stopSelf();}});
    }

    /**
     * Called before each request and after every chunk, so cancellation, shutdown, lost access or
     * leaving Wi-Fi ends the download through the normal failure path.
     */
    void check(Job job) throws IOException {
        if (closing || job.cancel || Thread.currentThread().isInterrupted()) throw new IOException("cancelled");
        if (!OfflineStore.owns(this, job.account, job.profile, job.source)) throw new IOException("access");
        if (job.wifi && !OfflineStore.wifi(this)) throw new IOException("wifi");
    }

    /**
     * Follows redirects by hand, at most five requests, so up to four redirects; each hop passes
     * MainActivity.valid again, and an https URL may not move to another scheme. On success it
     * returns a 200 response that the caller must disconnect.
     */
    HttpURLConnection connect(String url, Job job) throws Exception {
        URL current = MainActivity.valid(url);
        for (int i = 0; i < 5; i++) {
            check(job);
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
            // Identity encoding keeps Content-Length equal to the bytes read, which the size
            // checks in download compare against.
            connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location"); connection.disconnect();
                if (location == null) throw new IOException("redirect");
                // A relative Location resolves against the current URL.
                URL next = MainActivity.valid(new URL(current, location).toString());
                if ("https".equals(current.getProtocol()) && !"https".equals(next.getProtocol()))
                    throw new IOException("insecure redirect");
                current = next; continue;
            }
            if (status != 200) {connection.disconnect(); throw new IOException("HTTP");}
            return connection;
        }
        throw new IOException("redirect limit");
    }

    /**
     * Success means the file was renamed into place and its row can be read back. In every other
     * case finally deletes the partial and final files, and it shows a toast unless the job was
     * cancelled.
     */
    void download(Job job) {
        HttpURLConnection connection = null; File target = null, temp = null;
        boolean ready = false;
        try {
            check(job); job.state = "Baixando";
            target = OfflineStore.file(this, job.id, job.ext);
            temp = new File(target.getPath() + ".part");
            // Removes a leftover partial so the new stream starts from zero.
            temp.delete();
            connection = connect(job.url, job);
            long length = connection.getContentLengthLong(); job.total = length;
            // An unknown length (-1) fails because the final byte count needs it. The space check
            // keeps RESERVE free after the whole file: a 1 GiB file needs 1 GiB plus 128 MiB
            // usable.
            if (length <= 0 || length > OfflineStore.MAX_FILE || OfflineStore.dir(this).getUsableSpace() < length + OfflineStore.RESERVE)
                throw new IOException("size or space");
            String contentType = connection.getContentType();
            // A missing content type is accepted, leaving the byte signature to decide.
            if (contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith("video/") &&
                    !contentType.toLowerCase(Locale.ROOT).startsWith("application/octet-stream")) throw new IOException("not video");
            try (InputStream input = new BufferedInputStream(connection.getInputStream()); FileOutputStream output = new FileOutputStream(temp)) {
                // Loops because one read may return fewer than 32 bytes; the signature is checked
                // before anything is written.
                byte[] first = new byte[32]; int signatureHave = 0;
                while (signatureHave < first.length) {
                    int count = input.read(first, signatureHave, first.length - signatureHave);
                    if (count < 0) break;
                    signatureHave += count;
                }
                if (!OfflineStore.signature(first, signatureHave, job.ext)) throw new IOException("invalid video");
                output.write(first, 0, signatureHave); job.downloaded = signatureHave;
                byte[] buffer = new byte[65536]; int count; long lastNotice = 0;
                while ((count = input.read(buffer)) != -1) {
                    check(job); job.downloaded += count;
                    // Stops a body longer than announced and keeps the reserve free while writing.
                    if (job.downloaded > length || job.downloaded > OfflineStore.MAX_FILE ||
                            OfflineStore.dir(this).getUsableSpace() < OfflineStore.RESERVE) throw new IOException("space");
                    output.write(buffer, 0, count);
                    long now = SystemClock.elapsedRealtime();
                    // Limits notification updates to about one per second; the id matches the
                    // foreground notification, so each update replaces it.
                    if (now - lastNotice > 1000) {
                        // 250,000,000 of 1,000,000,000 bytes gives 25; the multiplication is done
                        // in long arithmetic before the division.
                        lastNotice = now; int percent = (int)(job.downloaded * 100 / length);
                        getSystemService(NotificationManager.class).notify(4108, notification(job.title, percent));
                    }
                }
                // Forces the written bytes to storage before the rename.
                output.getFD().sync();
            }
            check(job);
            if (job.downloaded != length || !temp.renameTo(target)) throw new IOException("incomplete");
            JSONObject row = new JSONObject().put("account", job.account).put("profile", job.profile)
                    .put("source", job.source).put("key", job.key).put("kind", job.kind)
                    .put("title", job.title).put("ext", job.ext).put("bytes", length);
            OfflineStore.save(this, job.id, row);
            // save swallows its own errors, so the row is read back; otherwise a file could stay
            // without a row.
            ready = OfflineStore.rows(this).has(job.id); if (!ready) throw new IOException("metadata");
            job.state = "Disponível";
        } catch (Exception failed) {job.state = job.cancel ? "Cancelado" : "Falhou";}
        finally {
            if (connection != null) connection.disconnect();
            // After a successful rename no file exists under the .part name, so this delete
            // affects only failures.
            if (temp != null) temp.delete();
            if (!ready && target != null) target.delete();
            // The two-argument remove drops only this exact job instance.
            job.url = null; jobs.remove(job.id, job);
            if (!ready && !job.cancel) main.post(() -> {if (!closing) Toast.makeText(this, "Download não concluído. Confira formato, conexão e espaço.", Toast.LENGTH_LONG).show();});
            stopIfIdle();
        }
    }

    /**
     * Marks every job cancelled and interrupts the worker so the running download's next check
     * throws; clearing jobs lets later starts accept the same ids.
     */
    @Override
    public void onDestroy() {closing = true; for (Job job : jobs.values()) job.cancel = true; worker.shutdownNow(); jobs.clear(); super.onDestroy();}

    /**
     * The worker writes state, cancel and the byte counters while other threads may read them,
     * hence volatile; the other fields are filled before the job is submitted.
     */
    static final class Job {
        String id, title, account, profile, source, key, kind, ext, url; boolean wifi;
        volatile String state = "Na fila"; volatile boolean cancel; volatile long total, downloaded;
    }
}
