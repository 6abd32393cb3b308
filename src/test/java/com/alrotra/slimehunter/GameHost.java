package com.alrotra.slimehunter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for the game, as Android plays it: a surface with a valid Surface whose canvas
 * is a 1920 x 1080 bitmap, so that MainSurfaceView.run() updates and draws, and media for
 * MediaPlayer.create. Used by the start command and the tests.
 */
@Implements(SurfaceView.class)
public class GameHost extends ShadowSurfaceView {
    private Holder holder;

    @Implementation
    protected SurfaceHolder getHolder() {
        if (holder == null)
            holder = new Holder();
        return holder;
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        final Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        final Surface surface = validSurface();
        volatile int framesPosted;

        @Override public Surface getSurface() {
            return surface;
        }

        @Override public Canvas lockHardwareCanvas() {
            return new Canvas(frame) {
                // Robolectric's default graphics throws on a bitmap wholly outside the canvas,
                // where Android draws nothing.
                @Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                    try {
                        super.drawBitmap(bitmap, left, top, paint);
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                }
            };
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) {
            framesPosted++;
        }
    }

    /**
     * Robolectric's default graphics gives a valid Surface over a SurfaceTexture; its native
     * graphics only over an ImageReader.
     */
    static Surface validSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        if (surface.isValid())
            return surface;
        return ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2).getSurface();
    }

    /** Runs the main looper until the condition holds, failing after fifteen seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Launches the app from IntroActivity and runs the host's clock until MainActivity is asked for. */
    static Intent launchIntro() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        IntroActivity.adEventCount = 0;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(intro).getNextStartedActivity();
    }

    /** Opens MainActivity, creates its surface as Android would and waits until the art is loaded. */
    static MainActivity startGame(Intent intent) throws InterruptedException {
        MainActivity.surfaceView = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> MainActivity.surfaceView != null && MainActivity.surfaceView.getWidth() > 0);
        MainSurfaceView view = MainActivity.surfaceView;
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        idleUntil(() -> MainActivity.loadingLayout.getVisibility() == View.INVISIBLE);
        return main;
    }

    /**
     * Ends the game as quitting does (isRunning false) and wakes its sleeping threads so that they
     * see it now, not in a later test.
     */
    static void endGame() throws InterruptedException {
        MainActivity.isRunning = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (thread != Thread.currentThread() && frame.getClassName().startsWith("com.alrotra.slimehunter.")) {
                    thread.interrupt();
                    thread.join(2000);
                    break;
                }
            }
        }
    }

    /** A save's values, to compare two saves field by field. */
    static String fields(SaveData data) {
        return java.util.Arrays.toString(data.unlockedLevels) + " coins " + data.coins + " gems " + data.gems
                + " highScore " + data.highScore + " lives " + data.lives + " stage " + data.stage
                + " saveVersion " + data.saveVersion;
    }

    /** Waits until the game's own render loop has posted a few more frames. */
    static void awaitFrames(MainSurfaceView view, int count) throws InterruptedException {
        Holder holder = (Holder) view.getHolder();
        int target = holder.framesPosted + count;
        idleUntil(() -> holder.framesPosted >= target);
    }
}
