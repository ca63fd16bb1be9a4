package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Hosts hosts;

    @Before public void up() throws Exception { Device.boot(); hosts = new Hosts(); }
    @After public void down() { hosts.stop(); }

    @Test public void signInLoadsTheCatalogAndAsksWhoIsWatching() throws Exception {
        hosts.paid(true);
        MainActivity app = Device.launch().get();
        Device.signIn(app, Hosts.EMAIL, Hosts.PASSWORD);
        Device.until("the profile picker", () -> Device.shows(app, "Quem está assistindo?"));
        assertTrue(Device.shows(app, "Principal"));
        assertTrue(hosts.backend.logged("POST /functions/v1/player-managed open"));
        assertEquals(3, app.catalog.size() >= 3 ? 3 : app.catalog.size());
    }
}
