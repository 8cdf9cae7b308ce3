package com.dalrovel.mobileClient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalrovel.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README: "Start the game"), kept out of the test run: launches GAMEActivity on
 * Robolectric against the stand-ins, grants each permission as a player would, drives the
 * renderer as the GL thread would, prints each engine call as it comes and writes a PNG of the
 * window to target/game-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameStart {

    @Test
    public void run() throws Exception {
        // Engine.print is static. The finally block turns it off again, so later tests in the JVM
        // stay quiet.
        Engine.print = true;
        try {
            GameHarness game = GameHarness.launch(null);
            game.surface(1280, 720);
            // The loop waits for three renders, not the first one as run() does, so the window is
            // captured after several frames.
            for (int i = 0; i < 50 && Engine.calls("OnRender").size() < 3; i++) {
                String permission = game.answerPermission(true);
                if (permission != null) System.out.println("player grants " + permission);
                game.frame();
            }
            View window = game.activity.getWindow().getDecorView();
            // createBitmap rejects a zero size. A window that was never laid out still yields a
            // 1x1 picture.
            Bitmap picture = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The path is relative to the working directory, and the target folder must already
            // exist.
            File png = new File("target/game-window.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window " + picture.getWidth() + "x" + picture.getHeight() + " written to " + png.getAbsolutePath());
        } finally {
            Engine.print = false;
        }
    }
}
