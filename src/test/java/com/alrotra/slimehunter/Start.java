package com.alrotra.slimehunter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android does, from its launcher, and writes the first frame of the game's
 * start screen to target/start.png. Not part of the test run: the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land", shadows = GameHost.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity main = GameHost.startGame(GameHost.launchIntro());
        MainSurfaceView view = MainActivity.surfaceView;
        GameHost.awaitFrames(view, 3);
        GameHost.Holder holder = (GameHost.Holder) view.getHolder();
        Bitmap frame;
        synchronized (holder) {
            frame = holder.frame.copy(Bitmap.Config.ARGB_8888, false);
        }
        MainActivity.isRunning = false;
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath() + " from " + main.getLocalClassName());
    }
}
