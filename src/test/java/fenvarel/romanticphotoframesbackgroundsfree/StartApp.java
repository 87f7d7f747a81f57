package fenvarel.romanticphotoframesbackgroundsfree;

import android.graphics.Bitmap;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric, lets the intro and the menu run, and keeps the last screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = Host.start(true);
        host.run(6000);
        host.stop();
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
