/*
 * Walks the items of the header account menu and of the profile hub, starting from a home screen
 * reached through SignInTest.home. account() opens the menu by its header label and picks an item.
 * hub() goes to the Perfil section first. Each item is checked by its effect: the screen shown,
 * app.section, a preference, a started intent, files on disk, or one more catalog fetch at the
 * provider.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J19: every item of the header's account menu and of the profile hub does its action. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    Hosts hosts;
    MainActivity app;

    @Before public void up() throws Exception {
        Device.boot();
        hosts = new Hosts().paid(false);
        app = SignInTest.home().get();
    }
    @After public void down() { hosts.stop(); }

    void account(String item) {
        Device.tap(app, "Principal  ▾");
        Device.choose(app, item);
    }

    void hub(String item) {
        Device.nav(app, "Perfil");
        Device.choose(app, item);
    }

    @Test public void theAccountMenu() {
        account("Trocar perfil");
        assertTrue(Device.shows(app, "Quem está assistindo?"));
        // Picking Principal on the picker returns to the home screen before the next menu item is
        // opened.
        Device.tap(app, "Principal");
        account("Gerenciar perfis");
        assertTrue(Device.shows(app, "Quem está assistindo?"));
        Device.tap(app, "Principal");
        account("Minha lista");
        assertEquals(4, app.section);
        assertTrue(Device.shows(app, "Sua lista está vazia. Adicione favoritos ao abrir um título."));
        account("Outros conteúdos");
        assertEquals(5, app.section);
        account("Ordem das categorias");
        Device.choose(app, "Ordem alfabética (A–Z)");
        assertTrue(app.categoriesAlphabetical());
        // The series index is written in the background. Waiting until it exists lets the close
        // step check that it survives.
        Device.until("the series index", () -> app.seriesIndexFile(app.catalogIdentity).isFile());
        File index = app.seriesIndexFile(app.catalogIdentity);
        File snapshot = app.durableSnapshot(app.catalogIdentity, "m3u");
        // Closing finishes the activity, keeps the series index and deletes the durable m3u
        // snapshot.
        account("Fechar aplicativo");
        assertTrue(app.isFinishing());
        assertTrue(index.isFile());
        assertFalse(snapshot.exists());
    }

    @Test public void theProfileHub() {
        hub("Minha lista");
        assertEquals(4, app.section);
        hub("Próximo episódio automático");
        assertEquals("Próximo episódio automático desativado", ShadowToast.getTextOfLatestToast());
        // The read defaults to true, so the assertion passes only if the toggle actually stored
        // false under mobile_auto_next.
        assertFalse(app.getPreferences(0).getBoolean("mobile_auto_next", true));
        hub("Ativar televisão por código");
        // TV activation opens an external view intent instead of an in-app screen.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://player.novaplay.example/ativar.html", browser.getDataString());
        hub("Meus downloads");
        assertEquals(OfflineActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        hub("Ordem das categorias");
        Device.choose(app, "Ordem padrão da lista");
        assertFalse(app.categoriesAlphabetical());
        // Taking the count first means the reload must add exactly one get.php hit. The wait also
        // needs both the loading and gate flags cleared.
        int before = hosts.provider.hits("/get.php");
        hub("Atualizar catálogo");
        Device.until("the reload", () -> hosts.provider.hits("/get.php") == before + 1 && !app.catalogLoading && !app.catalogGate);
        hub("Trocar ou editar perfil");
        assertTrue(Device.shows(app, "Quem está assistindo?"));
        Device.tap(app, "Principal");
        // Logging out from the hub returns to the sign-in screen.
        hub("Sair da conta");
        assertTrue(Device.shows(app, "Entrar na sua conta"));
    }
}
