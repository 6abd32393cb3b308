/*
 * Plays the whole game under Robolectric on a 1920 x 1080 landscape screen, with GameHost
 * providing a surface the game can draw on. Each test launches from IntroActivity, taps or drags
 * on MainSurfaceView at fractions of the screen, and checks the view's fields and
 * MainActivity.savedData. The game thread keeps updating while a test runs. Tests therefore change
 * monsters, coins or the hero only while holding the view's surface holder as a lock, and they
 * wait for results with GameHost.idleUntil. rollAlways fixes the 0..99 rolls so that criticals and
 * dodges are predictable.
 */
package com.alrotra.slimehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land", shadows = GameHost.class)
public class GameTest {
    static final int W = 1920, H = 1080;
    MainSurfaceView view;
    /**
     * The view's SurfaceHolder, held as a lock while the test thread edits game state.
     */
    Object frameLock;

    @After
    public void quit() throws InterruptedException {
        // Sets isRunning false and interrupts the game's threads, so a loop from this test cannot
        // run into the next one.
        GameHost.endGame();
    }

    /** Launches from the intro with the given save (none when null) and waits until the art is loaded. */
    void launch(SaveData save) throws InterruptedException {
        // The save is written before the intro starts, under the name MainActivity loads, so the
        // game begins from it.
        if (save != null)
            FileStorage.writeObject(RuntimeEnvironment.getApplication(), "savedData.dat", save);
        GameHost.startGame(GameHost.launchIntro());
        view = MainActivity.surfaceView;
        frameLock = view.getHolder();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void touch(int action, float x, float y) {
        // The event goes straight to onTouchEvent with zero times and no meta state; it does not
        // pass through the window.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    void tapStart() {
        // The start button sits at the horizontal centre, 20 px below 70% of the height, which is
        // y = 776.
        tap(W / 2f, H * 0.70f + 20);
    }

    /** Rolls of 0..99 (criticals, dodges) come out as the given value; other draws stay random. */
    void rollAlways(int roll) {
        // Only nextInt(100) is fixed. With roll 99, a spirit's hit does 3 damage; with roll 0, it
        // does 30 and a monster's touch is dodged.
        view.random = new Random() {
            @Override public int nextInt(int bound) {
                return bound == 100 ? roll : super.nextInt(bound);
            }
        };
    }

    /** Puts every monster but the first far off, still; the first goes at (dx, dy) from the hero. */
    void isolateFirstMonster(float dx, float dy) {
        for (GameState monster : view.monsters) {
            // 100000 px left of the hero and with zero speed, the other monsters stay away from
            // every hit for the whole test.
            monster.x = view.hero.x - 100000;
            monster.y = view.hero.y;
            monster.speedX = monster.speedY = 0;
        }
        // The first monster is placed after the loop, so the loop's far-off position does not
        // apply to it.
        view.monsters[0].x = view.hero.x + dx;
        view.monsters[0].y = view.hero.y + dy;
    }

    /** Taps the selector button of a spirit type, on its arc around the fire centre. */
    void tapSpiritType(int type) {
        // The buttons are 55 degrees apart from 140 degrees, at 1.3 times the aim radius: type 1
        // sits at 195 degrees, type 2 at 250.
        double angle = Math.toRadians(type * 55 + 140);
        tap((float) (view.getSpiritCenterX() + view.getAimRadius() * 1.3f * Math.cos(angle)),
            (float) (view.getSpiritCenterY() + view.getAimRadius() * 1.3f * Math.sin(angle)));
    }

    List<String> floor() {
        List<String> cells = new ArrayList<>();
        // Each cell becomes a "left,top,tile" string, so two floors compare by content.
        for (RankEntry cell : view.gridCells)
            cells.add(cell.left + "," + cell.top + "," + cell.tile);
        return cells;
    }

    static SaveData saveAt(int saveVersion) {
        SaveData save = new SaveData();
        // The tests treat saveVersion as the current stage: saveAt(5) starts the boss stage.
        save.saveVersion = saveVersion;
        return save;
    }

    @Test
    public void surfaceLoadsTheArtForTheScreenAndBuildsTheFloor() throws Exception {
        launch(null);
        assertEquals(View.INVISIBLE, MainActivity.loadingLayout.getVisibility());
        assertTrue(view.assetsLoaded);
        assertEquals(W, view.screenWidth);
        // Sizes follow the screen width: 193 px tiles, 76 px hero, 384 px start button and 192 px
        // cells.
        assertEquals(W / 10 + 1, view.tileBitmaps[0].getWidth());
        assertEquals(W / 25, view.heroBitmaps[0].getWidth());
        assertEquals(W / 5, view.startButtonBitmap.getWidth());
        assertEquals(W / 10, view.cellWidth);
        assertTrue(view.gridCells.size() >= 5);
        // Two new frames show that the render loop is posting.
        GameHost.awaitFrames(view, 2);
    }

    @Test
    public void upgradePanelsRaiseTheLevelForLevelSquaredCoins() throws Exception {
        launch(null);
        // The cost is the current level squared. Gems go 1→2 for 1 and 2→3 for 4; stage goes 1→2
        // for 1; unlockedLevels[2] goes 1→2 for 1. That spends 7 of 100.
        MainActivity.savedData.coins = 100;
        tap(W * 0.20f, H * 0.26f);
        tap(W * 0.20f, H * 0.26f);
        assertEquals(3, MainActivity.savedData.gems);
        tap(W * 0.80f, H * 0.26f);
        assertEquals(2, MainActivity.savedData.stage);
        tap(W * 0.60f, H * 0.54f);
        assertEquals(2, MainActivity.savedData.unlockedLevels[2]);
        assertEquals(100 - 1 - 4 - 1 - 1, MainActivity.savedData.coins);
    }

    @Test
    public void upgradeIsRefusedWithTooFewCoinsOrAtTheTopLevel() throws Exception {
        launch(null);
        // With 3 coins, highScore and unlockedLevels[1], both at level 2, each need 4, so they are
        // refused. The later taps have coins to spare but are refused at MAX_LEVEL.
        MainActivity.savedData.coins = 3;
        MainActivity.savedData.highScore = 2;
        MainActivity.savedData.unlockedLevels[1] = 2;
        tap(W * 0.40f, H * 0.26f);
        tap(W * 0.40f, H * 0.54f);
        MainActivity.savedData.coins = 100000;
        MainActivity.savedData.lives = MainSurfaceView.MAX_LEVEL;
        MainActivity.savedData.unlockedLevels[3] = MainSurfaceView.MAX_LEVEL;
        tap(W * 0.60f, H * 0.26f);
        tap(W * 0.80f, H * 0.54f);
        assertEquals(100000, MainActivity.savedData.coins);
        assertEquals(2, MainActivity.savedData.highScore);
        assertEquals(2, MainActivity.savedData.unlockedLevels[1]);
        assertEquals(MainSurfaceView.MAX_LEVEL, MainActivity.savedData.lives);
        assertEquals(MainSurfaceView.MAX_LEVEL, MainActivity.savedData.unlockedLevels[3]);
    }

    @Test
    public void startButtonStartsTheStage() throws Exception {
        launch(null);
        MainActivity.savedData.stage = 4;
        // A tap in the bottom-left corner misses the start button and must leave the stage
        // inactive.
        tap(W * 0.10f, H * 0.90f);
        assertFalse(view.gameActive);
        tapStart();
        assertTrue(view.gameActive);
        // Stage 4 is expected to give 40 monsters of 10 hp each with moveMode 1, and a hero with
        // as many lives as the stage number.
        assertEquals(40, view.monsters.length);
        assertEquals(10, view.monsters[0].hp);
        assertEquals(1, view.monsters[0].moveMode);
        assertEquals(4, view.hero.lives);
        for (Projectile coin : view.coins)
            assertFalse(coin.alive);
        GameHost.awaitFrames(view, 2);
    }

    @Test
    public void playMovesTheHeroFiresPicksSpiritsAndCollectsCoins() throws Exception {
        launch(null);
        tapStart();
        // Roll 99 rules out a critical, so the first hit does its plain 3 damage.
        rollAlways(99);
        float startX;
        synchronized (frameLock) {
            // The first monster is 500 px right of the hero, in the line of fire, with every other
            // monster out of reach.
            isolateFirstMonster(500, 0);
            startX = view.hero.x;
        }
        // Dragging from x 300 to 400 moves the hero right, and frames are awaited while the finger
        // is still down.
        touch(MotionEvent.ACTION_DOWN, 300, 700);
        touch(MotionEvent.ACTION_MOVE, 400, 700);
        GameHost.awaitFrames(view, 3);
        touch(MotionEvent.ACTION_UP, 400, 700);
        GameHost.awaitFrames(view, 1);
        assertTrue(view.hero.x > startX);

        synchronized (frameLock) {
            isolateFirstMonster(500, 0);
        }
        // Tapping the fire centre launches a spirit; the wait ends at the first hit, which takes
        // 10 hp down to 7.
        tap(view.getSpiritCenterX(), view.getSpiritCenterY());
        GameHost.idleUntil(() -> view.monsters[0].hp < 10);
        assertEquals(10 - 3, view.monsters[0].hp);

        tapSpiritType(2);
        assertEquals(2, view.selectedSpirit);

        int coins = MainActivity.savedData.coins;
        synchronized (frameLock) {
            // Picking up a coin is expected to add saveVersion × 5, which is 5 on the first stage.
            view.coins[0].x = view.hero.x;
            view.coins[0].y = view.hero.y;
        }
        GameHost.idleUntil(() -> view.coins[0].alive);
        assertEquals(coins + MainActivity.savedData.saveVersion * 5, MainActivity.savedData.coins);
    }

    @Test
    public void switchingSpiritTypeWhileATimerFiresFindsEverySlotFilled() throws Exception {
        launch(null);
        tapStart();
        Throwable[] thrown = new Throwable[1];
        // fireSpirit runs nonstop on a second thread while this thread switches types up to 2000
        // times; any throwable is stored and fails the test.
        Thread timer = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted())
                    view.fireSpirit(2);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        timer.start();
        for (int i = 0; i < 2000 && thrown[0] == null; i++)
            tapSpiritType(1 + i % 2);
        timer.interrupt();
        timer.join();
        assertNull(thrown[0]);
    }

    @Test
    public void criticalRollHitsTenTimesHarder() throws Exception {
        launch(null);
        tapStart();
        // Roll 0 is a critical: 3 damage × 10 = 30, so 100 hp drops to 70.
        rollAlways(0);
        synchronized (frameLock) {
            isolateFirstMonster(500, 0);
            view.monsters[0].hp = 100;
        }
        tap(view.getSpiritCenterX(), view.getSpiritCenterY());
        GameHost.idleUntil(() -> view.monsters[0].hp < 100);
        assertEquals(100 - 30, view.monsters[0].hp);
    }

    /** Puts the first monster on the hero, with every 0..99 roll at the given value, until they touch. */
    void touchFirstMonster(int roll) throws InterruptedException {
        rollAlways(roll);
        synchronized (frameLock) {
            isolateFirstMonster(0, 0);
            // combo is reset so that its rise above 0 marks the moment the monster touched the
            // hero.
            view.hero.combo = 0;
        }
        GameHost.idleUntil(() -> view.hero.combo > 0);
    }

    @Test
    public void touchingAMonsterCostsALifeUnlessDodged() throws Exception {
        launch(null);
        tapStart();
        view.hero.lives = 3;
        // Roll 99 is not a dodge, so lives go 3→2. Roll 0 dodges, so lives stay at 2 and the hero
        // becomes invulnerable.
        touchFirstMonster(99);
        assertEquals(2, view.hero.lives);
        assertFalse(view.hero.invulnerable);

        touchFirstMonster(0);
        assertEquals(2, view.hero.lives);
        assertTrue(view.hero.invulnerable);
    }

    @Test
    public void killingTheLastMonsterWinsAndOpensTheNextStage() throws Exception {
        launch(null);
        tapStart();
        List<String> oldFloor = floor();
        synchronized (frameLock) {
            isolateFirstMonster(500, 0);
            // With every other monster dead and 39 kills counted, killing the first monster ends
            // the stage.
            for (int i = 1; i < view.monsters.length; i++)
                view.monsters[i].dead = true;
            view.killCount = 39;
            view.monsters[0].hp = 0;
        }
        GameHost.idleUntil(() -> view.victoryTimer > 0);
        // Victory gives 3 coins. Once victoryTimer runs out, the save is on stage 2 with a new
        // floor and music playing, and the next start has 30 monsters.
        assertEquals(3, MainActivity.savedData.coins);
        GameHost.idleUntil(() -> view.victoryTimer == 0);
        assertEquals(2, MainActivity.savedData.saveVersion);
        assertEquals(2, view.stageInWorld);
        assertFalse(view.gameActive);
        assertNotNull(view.music);
        assertFalse(oldFloor.equals(floor()));
        tapStart();
        assertEquals(30, view.monsters.length);
    }

    @Test
    public void fifthStageHasOneBossAndItsVictoryShowsTheInterstitial() throws Exception {
        // The fifth stage is the boss stage: one still monster with 500 hp.
        launch(saveAt(5));
        tapStart();
        assertTrue(view.bonusStage);
        assertEquals(1, view.monsters.length);
        assertEquals(0, view.monsters[0].moveMode);
        assertEquals(500, view.monsters[0].hp);

        Object shownAd = IntroActivity.interstitialAds.interstitialAd;
        assertNotNull(shownAd);
        synchronized (frameLock) {
            view.monsters[0].hp = 0;
        }
        // The ad shown on victory is replaced by a new load, so the object changes. Victory also
        // moves to world 2 and saveVersion 6, and leaves 750 coins.
        GameHost.idleUntil(() -> IntroActivity.interstitialAds.interstitialAd != shownAd);
        assertNotNull(IntroActivity.interstitialAds.interstitialAd);
        assertEquals(6, MainActivity.savedData.saveVersion);
        assertEquals(2, view.world);
        assertEquals(750, MainActivity.savedData.coins);
    }

    @Test
    public void noLivesLeftIsDefeatThenTheStartScreenOnANewFloor() throws Exception {
        launch(null);
        tapStart();
        List<String> oldFloor = floor();
        synchronized (frameLock) {
            // No lives left means defeat. Music stops during defeatTimer and returns afterwards,
            // and lives are reset to savedData.stage on a new floor while saveVersion stays 1.
            view.hero.lives = 0;
        }
        GameHost.idleUntil(() -> view.defeatTimer > 0);
        assertFalse(view.gameActive);
        assertNull(view.music);
        GameHost.idleUntil(() -> view.defeatTimer == 0);
        assertNotNull(view.music);
        assertEquals(MainActivity.savedData.stage, view.hero.lives);
        assertFalse(oldFloor.equals(floor()));
        assertEquals(1, MainActivity.savedData.saveVersion);
    }
}
