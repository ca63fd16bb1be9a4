/*
 * Checks a first launch with no saved session: the sign-in screen shows the e-mail and password
 * fields. Tapping Entrar with an empty e-mail puts an error on the e-mail field.
 */
package br.com.velrotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before public void boot() { Device.boot(); }

    @Test public void startShowsLoginAndAsksForTheEmail() {
        MainActivity app = Device.launch().get();
        // The assertion message lists every visible text, which shows what was on screen if the
        // check fails.
        assertTrue(Device.texts(app).toString(), Device.shows(app, "Entrar na sua conta"));
        EditText email = (EditText) Device.find(app, "Seu e-mail");
        Device.find(app, "Sua senha");
        Device.tap(app, "Entrar");
        assertEquals("Informe o e-mail", String.valueOf(email.getError()));
    }
}
