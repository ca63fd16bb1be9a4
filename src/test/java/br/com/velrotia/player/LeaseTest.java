/*
 * Drives a signed-in app through lease heartbeats against the backend in Hosts, and counts calls
 * by reading that backend's request log. Each test signs in through SignInTest.home. It then
 * changes backend state between heartbeats: outage, token life, dropped leases or tenant status.
 * Finally it checks the app's lease, token and authorization fields. heartbeat() polls
 * app.heartbeatBusy, so it may only run after signIn has set app.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: the access lease is renewed, lapses, recovers, follows a changed source; the renewal branches. */
@RunWith(RobolectricTestRunner.class)
public class LeaseTest {
    /**
     * Rebuilt for each test with a paid account and stopped afterwards, so the log and counters
     * start empty.
     */
    Hosts hosts;
    MainActivity app;

    @Before public void up() throws Exception { Device.boot(); hosts = new Hosts().paid(true); }
    @After public void down() { hosts.stop(); }

    void signIn() {
        app = SignInTest.home().get();
    }

    /**
     * The log is locked while counting because the backend can append to it while the test reads.
     * Collections.frequency only matches whole, identical entries.
     */
    int count(String entry) { synchronized (hosts.backend.log) { return Collections.frequency(hosts.backend.log, entry); } }

    /** Advances the clock by one heartbeat period and lets the renewal answer. */
    void heartbeat() {
        // The log size is taken before the clock moves, so the wait needs at least one new
        // request. A heartbeat that has not fired yet cannot satisfy it.
        int before = hosts.backend.log.size();
        Device.wait(30_000);
        Device.until("the renewal", () -> hosts.backend.log.size() > before && !app.heartbeatBusy);
    }

    @Test public void theLeaseIsRenewedAndTheTokenRefreshedNearItsEnd() {
        // A token life of 150 makes token refreshes fall within the three heartbeats below. The
        // later count of 2 covers every token POST logged since sign-in.
        hosts.backend.expiresIn = 150;
        signIn();
        long lease = app.leaseUntil;
        heartbeat();
        assertEquals(1, count("POST /functions/v1/player-managed heartbeat"));
        assertTrue(app.leaseUntil > lease);
        String refresh = app.refreshToken;
        heartbeat();
        heartbeat();
        assertEquals(2, count("POST /auth/v1/token"));
        assertFalse(refresh.equals(app.refreshToken));
        // The rotated refresh token must also be persisted, so the stored session returns the same
        // value.
        assertEquals(app.refreshToken, app.readSession());
        assertTrue(app.authorized());
    }

    @Test public void aLapsedLeaseBlocksAndRecovers() {
        signIn();
        Device.nav(app, "Filmes");
        Device.tap(app, "Filme Alfa");
        Device.tap(app, "▶  Assistir agora");
        Device.until("playback", () -> app.player != null && app.player.isPlaying());
        // Four heartbeats with the backend down is 120 s of failed renewals, which is enough for
        // the lease to lapse. The extra second lets the screen update.
        hosts.backend.down = true;
        for (int i = 0; i < 4; i++) heartbeat();
        Device.wait(1_000);
        assertFalse(app.authorized());
        assertTrue(Device.shows(app, "Verificando acesso") && Device.shows(app, "Sair da conta"));
        // A lapsed lease stops playback and clears the player.
        assertEquals(null, app.player);
        // The backend comes back only after the in-flight attempt has ended, so that attempt still
        // sees the outage.
        Device.until("the last attempt", () -> !app.heartbeatBusy);
        hosts.backend.down = false;
        Device.tap(app, "Tentar novamente");
        Device.until("recovery", () -> app.authorized() && app.accessDialog == null);
        // At least two opens: one from sign-in and one from the retry.
        assertTrue(count("POST /functions/v1/player-managed open") >= 2);
    }

    @Test public void aChangedSourceReloadsTheCatalog() throws Exception {
        signIn();
        // The tenant's source now points at the provider's m3u list, and the leases are dropped.
        // The next heartbeat has to reopen the lease and pick up the new source, so get.php is hit
        // exactly once.
        hosts.backend.setSource(Hosts.TENANT, hosts.provider.m3u());
        hosts.backend.dropLeases();
        heartbeat();
        Device.until("the new catalog", () -> hosts.provider.hits("/get.php") == 1 && !app.catalogLoading && app.catalog.size() > 0);
        assertEquals("m3u", app.activeConfig.optString("kind"));
    }

    @Test public void renewalBranches() {
        signIn();
        hosts.backend.dropLeases();
        heartbeat();
        // With no lease left, the heartbeat falls back to open, which makes two opens counting
        // sign-in's.
        assertEquals(2, count("POST /functions/v1/player-managed open"));
        assertTrue(app.authorized());
        hosts.backend.down = true;
        // One failed renewal during an outage leaves leaseUntil unchanged and access granted.
        long lease = app.leaseUntil;
        heartbeat();
        assertEquals(lease, app.leaseUntil);
        assertTrue(app.authorized());
        hosts.backend.down = false;
        hosts.backend.setStatus(Hosts.TENANT, "suspended");
        // A suspended tenant is refused outright on the next renewal, and access is withdrawn with
        // the plan message, unlike the outage above.
        Device.wait(30_000);
        Device.until("the refusal", () -> Device.shows(app, "Acesso indisponível. Confira seu plano ou limite de sessões com o suporte."));
        assertFalse(app.authorized());
        hosts.backend.setStatus(Hosts.TENANT, "active");
        hosts.backend.revokeTokens();
        // Zeroing tokenExpiry forces the retry to refresh the token first. Because the tokens are
        // revoked, that refresh fails and shows the renewal message.
        app.tokenExpiry = 0;
        Device.tap(app, "Tentar novamente");
        Device.until("the refused refresh", () -> Device.shows(app, "Não foi possível renovar o acesso. Tente novamente ou entre outra vez se necessário."));
    }
}
