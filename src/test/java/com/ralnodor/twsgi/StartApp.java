/*
 * Starts the app against the local server and waits until the news tab shows the current issue's
 * date. It then lets the animations finish and writes the drawn screen as a PNG.
 */
package com.ralnodor.twsgi;

import android.graphics.Bitmap;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the news-server stand-in, then MainTabActivity on the news tab,
 * saved as a screenshot under target/. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        startApp();
        final Button date = main.fgNews.findViewById(R.id.btn_date);
        waitFor("the current issue", () -> date.getText().length() > 0);
        settle();
        // The native graphics mode set on the class makes this frame carry the rendered pixels.
        Bitmap bitmap = drawFrame();
        // Resolved against the working directory; target must already exist.
        File file = new File("target/screenshot-news.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the news tab: " + file);
    }
}
