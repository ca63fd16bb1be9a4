/*
 * Robolectric tests of sending playback to a cast receiver through DirectCast and the shared
 * CastContext, and of handing it back. Most tests start a film, press the cast button by its label
 * and assert on the remote client, the local player and saved progress. One test checks
 * DirectCast.mime alone. Others cover a refused format, an unreachable file, a stale load and a
 * failed session resume.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.cast.framework.CastContext;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J16: casting the playing item to the stand-in receiver and handing it back. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Pressing this button starts casting while playing locally and hands playback back while
     * casting.
     */
    static final String BUTTON = "Transmitir conteúdo para TV";
    Hosts hosts;
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void up() throws Exception {
        Device.boot();
        hosts = new Hosts().paid(true);
        controller = SignInTest.home();
        app = controller.get();
    }
    @After public void down() {
        // The activity is torn down first, then the shared CastContext session is ended, because
        // that instance outlives the activity and would otherwise carry a session into the next
        // test.
        controller.pause().stop().destroy();
        CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(true);
        hosts.stop();
    }

    void play(String title) {
        Device.nav(app, "Filmes");
        Device.tap(app, "Todos os títulos");
        Device.tap(app, title);
        Device.tap(app, "▶  Assistir agora");
        Device.until("playback", () -> app.player != null && app.player.isPlaying());
    }

    @Test public void castPlaysOnTheTvAndHandsBack() {
        play("Filme Alfa");
        // After six seconds of local play, the position handed to the TV must be at least 6,000
        // ms.
        Device.wait(6_000);
        Device.nav(app, BUTTON);
        Device.until("the TV playing", () -> app.directCast.active());
        assertFalse(app.player.isPlaying());
        Device.wait(800);
        assertEquals("Transmitindo na TV", app.time.getText().toString());
        Device.touchPlayer(app, 0.5f, 1);
        long start = app.directCast.remote.getApproximateStreamPosition();
        assertTrue(start >= 6_000);
        Device.tap(app, "+10 s");
        // +10 s must move the remote position by at least 9,000 ms, leaving a second of slack for
        // timing.
        assertTrue(app.directCast.remote.getApproximateStreamPosition() >= start + 9_000);
        Device.tap(app, "Ⅱ");
        assertFalse(app.directCast.remote.isPlaying());
        Device.wait(800);
        Device.tap(app, "▶");
        assertTrue(app.directCast.remote.isPlaying());
        PlaybackTest.drag(app.seek, 500);
        assertEquals(300_000, app.directCast.remote.getApproximateStreamPosition());
        Device.wait(16_000);
        // After 16 s of casting, the saved progress is at least the 300,000 ms seek target, so
        // progress is recorded while the TV plays.
        assertTrue(app.savedProgress.get(app.profileItemKey(app.playing)) >= 300_000);
        Device.nav(app, BUTTON);
        Device.until("local playback again", () -> app.player != null && app.player.isPlaying());
        Device.wait(800);
        // Handing back resumes locally from at least the TV's position.
        assertTrue(app.player.getTime() >= 300_000);
    }

    @Test public void theContentTypeComesFromThePathAlone() {
        // Only the path decides the type: the .mkv in the query is ignored, and .MP4 matches
        // regardless of case.
        assertEquals("video/mp4", DirectCast.mime("http://p.example/movie/u/p/1.MP4?token=a.mkv"));
        assertEquals("application/x-mpegURL", DirectCast.mime("https://p.example/live/1.m3u8"));
        assertEquals("video/mp2t", DirectCast.mime("http://p.example/live/u/p/1.ts"));
        // An unsupported extension, a path with no extension and a null URL all give null.
        assertNull(DirectCast.mime("http://p.example/movie/u/p/1.mkv"));
        assertNull(DirectCast.mime("http://p.example/"));
        assertNull(DirectCast.mime(null));
    }

    @Test public void refusedFormatsAndUnreachableMediaSaySo() throws Exception {
        play("Filme Beta");
        MainActivity.Item beta = app.playing;
        String url = beta.url;
        beta.url = url.replace(".mp4", ".mkv");
        Device.nav(app, BUTTON);
        assertEquals("Formato não compatível com o receptor padrão Chromecast.", ShadowToast.getTextOfLatestToast());
        Device.nav(app, BUTTON);
        beta.url = url;
        // With the media file deleted, the receiver's load fails, which must produce the refusal
        // toast and leave casting inactive.
        assertTrue(new File(hosts.data, "media/202.mp4").delete());
        Device.nav(app, BUTTON);
        Device.until("the refusal", () -> "A TV não conseguiu abrir este vídeo. Verifique formato, rede e servidor.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.directCast.active());
    }

    @Test public void aLoadForAnOldItemStopsTheReceiver() throws Exception {
        play("Filme Alfa");
        // Holding the provider keeps the cast load pending while playing switches to Filme Beta.
        // Once released, the load belongs to an item no longer playing, so the receiver must end
        // stopped at position 0.
        hosts.provider.hold();
        Device.nav(app, BUTTON);
        app.playing = app.catalog.stream().filter(i -> "Filme Beta".equals(i.title)).findFirst().get();
        hosts.provider.release();
        Device.until("the stale load", () -> !app.directCast.loading());
        assertFalse(app.directCast.active());
        assertFalse(app.directCast.session.getRemoteMediaClient().isPlaying());
        assertEquals(0, app.directCast.session.getRemoteMediaClient().getApproximateStreamPosition());
    }

    @Test public void aFailedResumeHandsPlaybackBack() {
        play("Filme Alfa");
        Device.nav(app, BUTTON);
        Device.until("the TV playing", () -> app.directCast.active());
        Device.wait(8_000);
        // A failed session resume after eight seconds on the TV must return playback locally at
        // 7,000 ms or later and clear the session.
        app.directCast.onSessionResumeFailed(app.directCast.session, 2005);
        Device.until("local playback again", () -> app.player != null && app.player.isPlaying());
        Device.wait(800);
        assertTrue(app.player.getTime() >= 7_000);
        assertNull(app.directCast.session);
    }
}
