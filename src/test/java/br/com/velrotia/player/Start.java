/*
 * Boots the emulated device, launches MainActivity, waits for its first text, prints every text on
 * screen and draws the decor view into an ARGB bitmap saved as PNG. Nothing is asserted: the
 * output is there to be read.
 */
package br.com.velrotia.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): launches MainActivity as a device does, prints its screen's texts and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        Device.boot();
        MainActivity app = Device.launch().get();
        Device.until("the first screen", () -> !Device.texts(app).isEmpty());
        System.out.println("=== MainActivity ===");
        for (String text : Device.texts(app)) System.out.println(text);
        View screen = app.getWindow().getDecorView();
        // The decor view must already be laid out here, because a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream creates no directories. PNG
        // is lossless, so the 100 only fills the quality argument.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("=== picture: target/start.png ===");
    }
}
