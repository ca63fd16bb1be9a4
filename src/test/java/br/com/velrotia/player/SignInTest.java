/*
 * Covers sign-in, the refusal messages, the saved session across launches, and logout against
 * Hosts. picker() and home() are also used by the other tests to reach the profile picker or the
 * home screen. Tests that imitate a new process destroy the first activity and clear
 * MainActivity.processCatalog, so the next launch cannot reuse the catalog held in memory.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J2 sign in, J3 session kept, J5 log out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Hosts hosts;

    /**
     * Hosts starts here without a paid account. Tests that need one call paid(true) first.
     */
    @Before public void up() throws Exception { Device.boot(); hosts = new Hosts(); }
    @After public void down() { hosts.stop(); }

    /** Launches, signs in and waits for the profile picker. */
    static ActivityController<MainActivity> picker() {
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity app = controller.get();
        Device.signIn(app, Hosts.EMAIL, Hosts.PASSWORD);
        Device.until("the profile picker", () -> Device.shows(app, "Quem está assistindo?"));
        return controller;
    }

    /** Signed in, with the first profile chosen, on the home screen. */
    static ActivityController<MainActivity> home() {
        ActivityController<MainActivity> controller = picker();
        Device.tap(controller.get(), "Principal");
        Device.until("the home screen", () -> Device.shows(controller.get(), "EM DESTAQUE"));
        return controller;
    }

    @Test public void signInLoadsTheCatalogAndAsksWhoIsWatching() throws Exception {
        hosts.paid(true);
        MainActivity app = home().get();
        assertTrue(hosts.backend.logged("POST /functions/v1/player-managed open"));
        assertTrue(Device.shows(app, "Filme Alfa"));
        assertTrue(Device.shows(app, "Série Gama"));
    }

    @Test public void refusedSignInsSayWhy() throws Exception {
        MainActivity app = Device.launch().get();
        // A wrong password gets the invalid-credentials message.
        Device.signIn(app, Hosts.EMAIL, "errada");
        Device.until("the refusal", () -> Device.shows(app, "Sessão inválida ou credenciais incorretas. Entre novamente."));
        // A user with no paid account: the backend starts unpaid.
        hosts.backend.addUser(Hosts.EMAIL, Hosts.PASSWORD);
        Device.signIn(app, Hosts.EMAIL, Hosts.PASSWORD);
        Device.until("the account message", () -> Device.shows(app, "Acesso suspenso ou não cadastrado. Fale com o suporte."));
    }

    @Test public void openRefusedAfterSignInShowsTheAccessMessageAndKeepsTheSession() throws Exception {
        hosts.paid(true);
        // One allowed device, already occupied elsewhere, makes the open after sign-in fail while
        // the session stays saved. Raising the limit to 2 lets the retry reach the picker without
        // signing in again.
        hosts.backend.maxDevices = 1;
        hosts.backend.occupy(Hosts.TENANT, "outro-aparelho");
        MainActivity app = Device.launch().get();
        Device.signIn(app, Hosts.EMAIL, Hosts.PASSWORD);
        Device.until("the access message", () -> Device.shows(app, "Acesso indisponível. Confira a validade, o limite de sessões e o catálogo com o suporte."));
        assertTrue(Device.shows(app, "Sua sessão está salva"));
        hosts.backend.maxDevices = 2;
        Device.tap(app, "Tentar novamente");
        Device.until("the profile picker", () -> Device.shows(app, "Quem está assistindo?"));
    }

    @Test public void showAndHideThePassword() {
        MainActivity app = Device.launch().get();
        EditText password = (EditText) Device.find(app, "Sua senha");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        Device.tap(app, "Mostrar");
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        Device.tap(app, "Ocultar");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test public void theNextStartRestoresTheSessionWithoutThePassword() throws Exception {
        hosts.paid(true);
        ActivityController<MainActivity> first = picker();
        // The token is persisted in player_session_v3 before the first activity is destroyed.
        assertTrue(first.get().getSharedPreferences("player_session_v3", 0).getString("token", "").length() > 0);
        first.pause().stop().destroy();
        // Clearing the in-memory catalog makes the second launch behave like a fresh process.
        MainActivity.processCatalog = null;
        MainActivity app = Device.launch().get();
        assertTrue(Device.shows(app, "Restaurando sua sessão…"));
        Device.until("the catalog", () -> Device.shows(app, "Quem está assistindo?") || Device.shows(app, "EM DESTAQUE"));
        // Across both launches, the provider served the live streams list only once.
        assertEquals(1, hosts.provider.hits("/player_api.php?get_live_streams"));
    }

    @Test public void aRefusedRestoreKeepsTheSavedSession() throws Exception {
        hosts.paid(true);
        ActivityController<MainActivity> first = picker();
        first.pause().stop().destroy();
        MainActivity.processCatalog = null;
        // The tenant is suspended before relaunch, so the restore is refused but the saved session
        // is kept. Retrying after reactivation reaches the catalog.
        hosts.backend.setStatus(Hosts.TENANT, "suspended");
        MainActivity app = Device.launch().get();
        Device.until("the saved-session screen", () -> Device.shows(app, "Sua sessão está salva"));
        assertTrue(Device.shows(app, "Acesso suspenso ou não cadastrado. Fale com o suporte."));
        hosts.backend.setStatus(Hosts.TENANT, "active");
        Device.tap(app, "Tentar novamente");
        Device.until("the catalog", () -> Device.shows(app, "Quem está assistindo?") || Device.shows(app, "EM DESTAQUE"));
    }

    @Test public void logOutClosesTheLeaseAndWipesTheSession() throws Exception {
        hosts.paid(true);
        MainActivity app = home().get();
        // The parsed snapshot file name is built from catalogIdentity and the movie kind.
        File snapshot = new File(app.getFilesDir(), "ltparsed-" + app.catalogIdentity + "-movie.bin");
        assertTrue(snapshot.isFile());
        Device.tap(app, "Principal  ▾");
        Device.choose(app, "Sair da conta");
        assertTrue(Device.shows(app, "Entrar na sua conta"));
        // The close is waited for, since it is logged after the sign-in screen has already
        // appeared.
        Device.until("managed close", () -> hosts.backend.logged("POST /functions/v1/player-managed close"));
        assertNull(app.readSession());
        assertFalse(snapshot.exists());
        // Logout also revokes the offline grant.
        assertFalse(OfflineStore.allowed(app));
    }
}
