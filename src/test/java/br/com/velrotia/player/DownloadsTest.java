/*
 * Exercises downloads end to end. Each test boots the device, reports a Wi-Fi network, signs in to
 * an Xtream account, reaches home and then drives the film or season download dialogs. The app
 * only queues service intents, so runStartedServices() builds OfflineDownloadService for each one
 * and records its foreground notification. Completion is read from the OfflineStore rows and from
 * OfflineDownloadService.jobs going empty. openOffline() turns the next started activity intent
 * into an OfflineActivity, which the later tests play, rotate, delete from and cancel in.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J17 downloads through OfflineDownloadService, J18 the offline screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    Hosts hosts;
    MainActivity app;
    /**
     * The foreground notification of each service start, in the order the intents were run.
     */
    final java.util.List<android.app.Notification> notices = new java.util.ArrayList<>();

    @Before public void up() throws Exception {
        Device.boot();
        // Wi-Fi is reported before sign-in so that the Wi-Fi-only option allows downloads unless a
        // test switches networks.
        network(ConnectivityManager.TYPE_WIFI);
        hosts = new Hosts().paid(true);
        app = SignInTest.home().get();
    }
    @After public void down() { hosts.stop(); }

    static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The host's part: Robolectric runs the service for each intent the app started. */
    void runStartedServices() {
        Intent intent;
        // Drains every queued start intent, creating a service and running one start command for
        // each.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            notices.add(shadowOf(Robolectric.buildService(OfflineDownloadService.class, intent).create().startCommand(0, 1).get()).getLastForegroundNotification());
    }

    void downloadFilm(String title) {
        Device.nav(app, "Filmes");
        Device.tap(app, "Todos os títulos");
        Device.tap(app, title);
        Device.tap(app, "↓ Baixar filme");
        // The dialog must offer one item and show the Wi-Fi-only option.
        assertTrue(Device.shows(app, "Baixar 1 conteúdo(s)") && Device.shows(app, "Somente pelo Wi-Fi"));
        Device.tap(app, "Baixar");
        runStartedServices();
    }

    /** From the catalog to "Meus downloads": the screen the host starts for the app's intent. */
    ActivityController<OfflineActivity> openOffline() {
        // Back leaves the film screen so the bottom bar's home cell can be used. The ↓ button
        // starts OfflineActivity, and since Robolectric only records that start, the intent is
        // built into an activity here.
        app.onBackPressed();
        Device.nav(app, "Início");
        Device.tap(app, "↓");
        return Robolectric.buildActivity(OfflineActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test public void aFilmAndASeasonDownloadWithProgressAndChecks() throws Exception {
        downloadFilm("Filme Alfa");
        // Done means one stored row and no job left.
        Device.until("the stored film", () -> OfflineStore.rows(app).length() == 1 && OfflineDownloadService.jobs.isEmpty());
        String id = OfflineStore.rows(app).keys().next();
        File file = OfflineStore.file(app, id, "mp4");
        // The stored file must match the length of the served media file.
        assertEquals(new File(hosts.data, "media/201.mp4").length(), file.length());
        assertEquals("Preparando download", notices.get(0).extras.getString("android.text"));
        app.onBackPressed();
        Device.nav(app, "Séries");
        Device.tap(app, "Série Gama");
        Device.until("the episodes", () -> Device.shows(app, "Série Gama S01E01"));
        // The season holds two episodes, so two items are offered.
        Device.tap(app, "↓ Baixar temporada");
        assertTrue(Device.shows(app, "Baixar 2 conteúdo(s)"));
        Device.tap(app, "Baixar");
        runStartedServices();
        // Three rows: the film plus the two episodes.
        Device.until("the stored season", () -> OfflineStore.rows(app).length() == 3 && OfflineDownloadService.jobs.isEmpty());
        // media/202.mp4 is replaced with 4096 zero bytes, and then Filme Beta is downloaded. The
        // failure toast must appear, and the row count stays at 3, so the failed download adds no
        // row.
        Files.write(new File(hosts.data, "media/202.mp4").toPath(), new byte[4096]);
        app.onBackPressed();
        downloadFilm("Filme Beta");
        Device.until("the failure", () -> "Download não concluído. Confira formato, conexão e espaço.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, OfflineStore.rows(app).length());
    }

    @Test public void wifiOnlyDownloadsWaitForWifi() {
        // On a mobile network the download is refused with a toast and no service is started.
        network(ConnectivityManager.TYPE_MOBILE);
        Device.nav(app, "Filmes");
        Device.tap(app, "Todos os títulos");
        Device.tap(app, "Filme Alfa");
        Device.tap(app, "↓ Baixar filme");
        Device.tap(app, "Baixar");
        assertEquals("Conecte-se ao Wi-Fi para baixar.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test public void theOfflineScreenListsPlaysDeletesAndClosesWithTheGrant() throws Exception {
        downloadFilm("Filme Alfa");
        Device.until("the stored film", () -> OfflineStore.rows(app).length() == 1 && OfflineDownloadService.jobs.isEmpty());
        OfflineActivity offline = openOffline().get();
        assertTrue(Device.shows(offline, "Meus downloads") && Device.shows(offline, "Filme Alfa"));
        // The stored file is far below a megabyte, so its size shows as 0 MB.
        assertTrue(Device.shows(offline, "Disponível offline · 0 MB"));
        Device.tap(offline, "▶ Assistir");
        Device.until("offline playback", () -> offline.player != null && offline.player.isPlaying());
        // 17 s of looper time, then +10 s, must put the position at 27 s or later.
        Device.wait(17_000);
        Device.nav(offline, "Mostrar ou ocultar controles de reprodução");
        Device.tap(offline, "+10 s");
        assertTrue(offline.player.getTime() >= 27_000);
        Device.tap(offline, "⛶");
        assertTrue(offline.fullScreen);
        // The first back only leaves full screen; the second closes playback, which saves the
        // progress.
        offline.onBackPressed();
        assertFalse(offline.fullScreen);
        offline.onBackPressed();
        // Progress is stored per account and profile under account:profile:progress; exactly one
        // entry of at least 15 s is expected.
        JSONObject progress = new JSONObject(app.getSharedPreferences("lt_viewer_profiles_v1", 0)
                .getString(app.profileAccount + ":" + app.activeProfile + ":progress", "{}"));
        assertTrue(progress.toString(), progress.length() == 1 && progress.getLong(progress.keys().next()) >= 15_000);
        // Deleting takes two taps on Excluir before the row is gone.
        Device.tap(offline, "Excluir");
        Device.tap(offline, "Excluir");
        assertEquals(0, OfflineStore.rows(offline).length());
        assertTrue(Device.shows(offline, "Nenhum download neste perfil. Baixe filmes ou episódios pelo catálogo."));
        // Revoking the grant must close the screen within about a second of looper time.
        OfflineStore.revoke(offline);
        Device.wait(1_100);
        assertTrue(offline.isFinishing());
    }

    @Test public void aRotationKeepsOfflinePlaybackOnTheSameScreen() {
        downloadFilm("Filme Alfa");
        Device.until("the stored film", () -> OfflineStore.rows(app).length() == 1 && OfflineDownloadService.jobs.isEmpty());
        ActivityController<OfflineActivity> controller = openOffline();
        OfflineActivity offline = controller.get();
        Device.tap(offline, "▶ Assistir");
        Device.until("offline playback", () -> offline.player != null && offline.player.isPlaying());
        Device.wait(5_000);
        long position = offline.player.getTime();
        // Swaps the width and height in dp and marks the orientation landscape.
        Configuration landscape = new Configuration(offline.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = offline.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
        // The same instance must survive the change, so the activity is not recreated and playback
        // continues from the same point or later.
        assertSame(offline, controller.get());
        assertTrue(offline.playing && offline.player.isPlaying() && offline.player.getTime() >= position);
    }

    @Test public void aRunningDownloadCanBeCancelled() throws Exception {
        // Holding the provider keeps the job in the Baixando state long enough to cancel it. After
        // the release the job list must empty and no row is stored.
        hosts.provider.hold();
        downloadFilm("Filme Alfa");
        Device.until("the running job", () -> OfflineDownloadService.jobs.values().stream().anyMatch(job -> "Baixando".equals(job.state)));
        OfflineActivity offline = openOffline().get();
        Device.tap(offline, "Cancelar download");
        hosts.provider.release();
        Device.until("the cancelled job", () -> OfflineDownloadService.jobs.isEmpty());
        assertEquals(0, OfflineStore.rows(offline).length());
    }
}
