/*
 * Plays titles on the player screen of a signed-in, paid home screen, and checks each control
 * through app.player, view state and visible labels. Picture-in-picture is declared as a system
 * feature before launch so its button can act. playing() waits until the player reports playback
 * and the pause glyph is shown. drag() calls the seek bar's listener directly with fromUser true,
 * the way a touch would.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J11 playback on the player screen, through the LibVLC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    Hosts hosts;
    MainActivity app;

    @Before public void up() throws Exception {
        Device.boot();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        hosts = new Hosts().paid(true);
        app = SignInTest.home().get();
    }
    @After public void down() { hosts.stop(); }

    /**
     * The pause glyph is required too, so the controls have caught up with the player.
     */
    void playing() { Device.until("playback", () -> app.player != null && app.player.isPlaying() && Device.shows(app, "Ⅱ")); }

    static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    @Test public void aFilmPlaysWithItsControlsAndResumes() throws Exception {
        Device.nav(app, "Filmes");
        Device.tap(app, "Filme Alfa");
        Device.tap(app, "▶  Assistir agora");
        playing();
        Device.wait(3000);
        // Advancing the clock by 3 s shows 0:03 of a 10:00 title.
        assertTrue(Device.shows(app, "0:03 / 10:00"));
        Device.tap(app, "+10 s");
        // The skip buttons move exactly 10 000 ms, from 3 000 to 13 000 and back.
        assertEquals(13_000, app.player.getTime());
        Device.tap(app, "−10 s");
        assertEquals(3_000, app.player.getTime());
        Device.tap(app, "Ⅱ");
        assertFalse(app.player.isPlaying());
        Device.tap(app, "▶");
        assertTrue(app.player.isPlaying());
        // Progress 500 lands on 300 000 ms of the 600 000 ms title, so the bar spans 0 to 1000:
        // 500 / 1000 × 600 000 = 300 000.
        drag(app.seek, 500);
        assertEquals(300_000, app.player.getTime());
        Device.tap(app, "Formato");
        assertEquals("16:9", ShadowToast.getTextOfLatestToast());
        Device.tap(app, "Áudio / CC");
        Device.choose(app, "Faixas de áudio");
        Device.choose(app, "Inglês");
        assertEquals(2, app.player.getAudioTrack());
        Device.tap(app, "Áudio / CC");
        Device.choose(app, "Legendas");
        assertEquals("Nenhuma faixa disponível.", ShadowToast.getTextOfLatestToast());
        Device.tap(app, "Bloquear");
        assertTrue(app.mobileBottom.getVisibility() != View.VISIBLE && Device.shows(app, "Desbloquear"));
        Device.tap(app, "Desbloquear");
        assertEquals(View.VISIBLE, app.mobileBottom.getVisibility());
        Device.tap(app, "⛶");
        assertTrue(app.fullScreen);
        Device.tap(app, "⛶");
        assertFalse(app.fullScreen);
        Device.tap(app, "PiP");
        // Either flag is accepted, because the mode may not be reported yet when entry has only
        // been requested.
        assertTrue(app.pipTransition || app.isInPictureInPictureMode());
        // Leaving picture-in-picture is simulated by calling the callback directly.
        app.onPictureInPictureModeChanged(false, app.getResources().getConfiguration());
        Device.tap(app, "‹");
        assertTrue(Device.shows(app, "▶  Continuar assistindo"));
        // Going back saves progress keyed by profile and item. That value is at least the 300 000
        // ms seek point.
        long saved = app.savedProgress.get(app.profileItemKey(app.detailItem));
        assertTrue(saved >= 300_000);
        Device.tap(app, "▶  Continuar assistindo");
        playing();
        Device.wait(800);
        assertTrue(app.player.getTime() >= saved);
    }

    @Test public void anEpisodeEndsWatchedAndTheNextOneFollows() {
        Device.nav(app, "Séries");
        Device.tap(app, "Série Gama");
        Device.until("the episodes", () -> Device.shows(app, "Série Gama S01E01"));
        MainActivity.Item first = app.detailRows.get(0), second = app.detailRows.get(1);
        Device.tap(app, "▶");
        playing();
        assertTrue(Device.shows(app, "Próximo episódio  ›"));
        // 21 s in, the 5-second countdown shows, and the first episode is already marked watched.
        Device.wait(21_000);
        assertTrue(Device.shows(app, "Próximo episódio em 5 segundos"));
        assertTrue(app.savedWatched.contains(app.profileItemKey(first)));
        Device.wait(5_000);
        playing();
        assertEquals(second, app.playing);
        Device.wait(21_000);
        // Cancelling on the second episode ends with the completion label, and 6 s later the
        // second one is still the playing item.
        Device.tap(app, "Cancelar próximo episódio");
        assertTrue(Device.shows(app, "Reprodução concluída"));
        Device.wait(6_000);
        assertEquals(second, app.playing);
    }

    @Test public void aLiveChannelReconnectsOnce() throws Exception {
        // Deleting the channel's file makes the live stream fail. The app reconnects once and then
        // shows the error. Exactly 2 hits means the first try plus one reconnect, and the player
        // is kept.
        assertTrue(new File(hosts.data, "media/101.ts").delete());
        Device.nav(app, "Ao vivo");
        Device.tap(app, "Canal Um");
        Device.until("the reconnect", () -> Device.shows(app, "Reconectando ao canal…"));
        Device.wait(1_300);
        Device.until("the second failure", () -> Device.shows(app, "Falha de reprodução. Confira servidor, acesso ou formato."));
        Device.wait(5_000);
        assertEquals(2, hosts.provider.hits("/live/cliente/senha-xc/101.ts"));
        assertNotNull(app.player);
    }
}
