/*
 * Checks MainActivity's start-up, its loading and autosave of the save file, banner placement, and
 * the pause screen, with GameHost's surface so the game loop really runs. isRunning and savedData
 * are cleared before each test, and the game's threads are ended after it. Most tests come in
 * through GameHost.launchIntro as the launcher would. A save file can be written after the intro
 * hands over but before MainActivity is created, so it is what the game loads.
 */
package com.alrotra.slimehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.security.Permission;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land", shadows = GameHost.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Instrumentation host = ShadowInstrumentation.getInstrumentation();

    /**
     * Thrown in place of exiting the JVM, so a System.exit during create becomes an exception the
     * test can assert.
     */
    private static class ExitCalled extends SecurityException {
    }

    @Before
    public void reset() {
        MainActivity.isRunning = false;
        MainActivity.savedData = null;
    }

    @After
    public void endGame() throws InterruptedException {
        GameHost.endGame();
    }

    private static SaveData coins(int coins) {
        SaveData data = new SaveData();
        data.coins = coins;
        return data;
    }

    private MainActivity startWithFile(String name, SaveData data) throws InterruptedException {
        Intent intent = GameHost.launchIntro();
        // The file is written after the intro but before MainActivity exists, so it is in place
        // for its load.
        if (name != null)
            FileStorage.writeObject(context, name, data);
        return GameHost.startGame(intent);
    }

    @Test
    public void withoutIntroRestartsThroughLauncherAndExits() {
        IntroActivity.typeface = null;
        // With typeface null, as when the intro never ran, creating MainActivity is expected to
        // start IntroActivity and then exit.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) {
                throw new ExitCalled();
            }
            // Permissions are all allowed so the manager can be installed and removed; only
            // checkExit refuses.
            @Override public void checkPermission(Permission permission) {
            }
        });
        try {
            assertThrows(ExitCalled.class, main::create);
        } finally {
            // The earlier manager is restored even when the assertion fails, so other tests can
            // exit normally.
            System.setSecurityManager(old);
        }
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void loadsSaveAndKeepsSavingChanges() throws Exception {
        startWithFile("savedData.dat", coins(77));
        assertEquals(77, MainActivity.savedData.coins);
        MainActivity.savedData.coins = 1234;
        long start = System.currentTimeMillis();
        // A change to savedData should reach savedData.dat within three seconds, with no save call
        // from the test.
        GameHost.idleUntil(() -> ((SaveData) FileStorage.readObject(context, "savedData.dat")).coins == 1234);
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void loadsBackupWhenSaveIsMissing() throws Exception {
        // With only the backup file present, the game is expected to load from it.
        startWithFile("old_savedData.dat", coins(55));
        assertEquals(55, MainActivity.savedData.coins);
    }

    @Test
    public void newGameHasDefaultsAndShowsBannerOnline() throws Exception {
        MainActivity main = startWithFile(null, null);
        // With no file at all, the game should start from a new SaveData's defaults.
        assertEquals(GameHost.fields(new SaveData()), GameHost.fields(MainActivity.savedData));
        View container = main.findViewById(R.id.ad_view_container);
        // Robolectric reports a network by default, so the banner should sit in ad_view_container
        // and be shown.
        assertSame(container, IntroActivity.bannerAd.getParent());
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void offlineHidesBanner() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // No active network counts as offline, and the container is expected to become GONE,
        // possibly after start-up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View container = startWithFile(null, null).findViewById(R.id.ad_view_container);
        GameHost.idleUntil(() -> container.getVisibility() == View.GONE);
    }

    private PauseActivity openPause(MainActivity main) {
        // Back is expected to start PauseActivity. MainActivity's pause is called by hand, because
        // building PauseActivity does not pause MainActivity.
        main.onBackPressed();
        Intent intent = shadowOf(main).getNextStartedActivity();
        host.callActivityOnPause(main);
        PauseActivity pause = Robolectric.buildActivity(PauseActivity.class, intent).setup().get();
        // The second banner should have moved into the pause screen's container.
        assertSame(pause.findViewById(R.id.pause_ad_container), IntroActivity.secondBannerAd.getParent());
        assertTrue(MainActivity.surfaceView.isPaused);
        assertFalse(MainActivity.surfaceView.music.isPlaying());
        return pause;
    }

    @Test
    public void pauseStopsGameUntilResumeAndQuitEndsIt() throws Exception {
        MainActivity main = GameHost.startGame(GameHost.launchIntro());
        PauseActivity pause = openPause(main);
        pause.findViewById(R.id.resume).performClick();
        assertTrue(pause.isFinishing());
        // MainActivity's resume is also called by hand; it should restart the game and its music.
        host.callActivityOnResume(main);
        assertFalse(MainActivity.surfaceView.isPaused);
        assertTrue(MainActivity.surfaceView.music.isPlaying());

        // A second pause screen takes the banner from the first one's container.
        PauseActivity second = openPause(main);
        second.findViewById(R.id.quit).performClick();
        assertFalse(MainActivity.isRunning);
        assertTrue(second.isFinishing());
        assertTrue(main.isFinishing());
        // Waits until no thread runs MainActivity$LoadDataTask$1, which shows that thread stops
        // once quit sets isRunning false.
        GameHost.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays
                .stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().endsWith("MainActivity$LoadDataTask$1"))));
    }
}
