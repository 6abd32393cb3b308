/*
 * Runs a single-screen action game on a SurfaceView. LoadAssetsTask decodes and scales the sprites
 * for the current world and stage; after that, the game-loop thread in run() updates and draws
 * about every 16 ms while holding the surface holder's lock. Each frame moves the hero with an
 * on-screen joystick, steers particles, orbiting spirits, coins and monsters over a randomly grown
 * floor of grid cells, resolves hits, and draws through a camera centred on the hero. Three spirit
 * timer threads and one boss-bullet thread write into shared slot arrays outside that lock, and
 * they act only while gameActive is true. Between rounds, the start screen spends
 * MainActivity.savedData coins on upgrades, and stage clear or defeat runs a 100-frame countdown
 * in drawHud that rebuilds the floor.
 */
package com.alrotra.slimehunter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Cap for the upgrade levels. A purchase is refused once a level reaches it, and
     * drawStartScreen then shows the max_level string instead of the next value and its price.
     */
    static int MAX_LEVEL = 100;
    static Context appContext;

    private final int frameRate = 60;
    /**
     * Target frame length in run(), close to 1000/60 ms. A frame that took 5 ms sleeps the
     * remaining 11, and one that took 16 ms or more sleeps just 1 ms.
     */
    private final long frameMillis = 16;

    /**
     * Surface size in pixels. surfaceCreated sets both before it starts LoadAssetsTask, which
     * scales every bitmap from screenWidth. Nearly every size, speed and distance in the game is a
     * fraction of screenWidth.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Current world (from 1 up) and stage within it (1..5). onPreExecute derives them from
     * savedData.saveVersion, and the victory path in drawHud derives them again.
     */
    int world;
    int stageInWorld;

    /**
     * Joystick centre in screen pixels. A left-half ACTION_DOWN moves it under the finger, and
     * ACTION_UP and the surface callbacks put it back at (0.15·width, 0.7·height). The hero's
     * world position is hero.x and hero.y.
     */
    float heroX, heroY;
    /**
     * Joystick thumb in screen pixels. ACTION_MOVE keeps it within getAimRadius of (heroX, heroY),
     * and updateHeroTarget walks the hero along the bearing from the centre to this point.
     */
    float aimX, aimY;

    Random random;

    Paint whitePaint;
    Paint outlinePaint;
    Paint goldFillPaint;
    Paint barPaint;
    Paint goldBarPaint;
    Paint hudPanelPaint;
    Paint aimPaint;
    Paint backgroundPaint;
    Paint heroPaint;
    Paint monsterPaint;
    Paint particlePaint;
    Paint shapePaint;
    Paint hitFlashPaint;


    MediaPlayer music;
    SoundPool soundPool;
    int completeSound;
    int bulletSound;
    int coinSound;

    int upgradeSound;
    int monsterHitSound;
    int monsterDeadSound;
    int heroHitSound;
    int gameOverSound;

    private SurfaceHolder holder;

    private Thread gameThread;

    /**
     * Screen shake strength, set to 10 on a kill. drawFrame offsets the canvas by up to
     * ±0.00125·width·shake per axis and lowers shake by 1 per frame, so a kill shakes for 10
     * frames, starting at ±24 px at width 1920.
     */
    float shake;

    /**
     * needsStart lets surfaceCreated launch the loader and game thread only once. assetsLoaded
     * gates the game loop and both LoadAssetsTask callbacks. isPaused halts the loop's update and
     * draw and the timer threads' firing. gameActive is true only during a round, and bonusStage
     * is true when stageInWorld is 5.
     */
    boolean needsStart = true;
    boolean assetsLoaded = false;
    boolean isPaused = false;
    boolean gameActive;
    boolean bonusStage;

    /**
     * Id tables taken from SpriteIds in onPreExecute. The Bitmap arrays below are sized from them
     * there, before doInBackground fills them.
     */
    public int[] slimeFrameIds;
    public int[] buttonIds;
    public int[] iconIds;
    public int[] monsterFrameIds;
    public int[] soundIconIds;

    /**
     * The four floor tiles of the current world. buildGrid gives each cell a tile index from 0 to
     * 3, so every slot must be filled before the grid is drawn.
     */
    public Bitmap[] tileBitmaps;
    /**
     * Four hero frames whose heights grow by 0, 4, 8 and 12 percent of the scaled height, each
     * with a mirrored copy that drawHero uses when the target lies to the right.
     */
    public Bitmap[] heroBitmaps;
    public Bitmap[] heroFlippedBitmaps;

    /**
     * All three arrays are scaled from buttonIds. selectedOrbitBitmaps marks the selected orbit,
     * orbitIconBitmaps[type] is a fired spirit's sprite and hit box, and monsterLevelBitmaps are
     * the selector buttons and start-screen spirit icons.
     */
    public Bitmap[] selectedOrbitBitmaps;
    public Bitmap[] orbitIconBitmaps;
    public Bitmap[] monsterLevelBitmaps;

    /**
     * Gun icons and their mirrors. drawHero draws index 0 of each.
     */
    public Bitmap[] gunBitmaps;
    public Bitmap[] flippedGunBitmaps;
    /**
     * Four monster frames tilted 0, 6, 12 and 18 degrees, plus their mirrors. All four frames
     * share the size chosen from stageInWorld, and every monster hit box in this class uses frame
     * 0.
     */
    public Bitmap[] monsterBitmaps;
    public Bitmap[] flippedMonsterBitmaps;

    /**
     * Particle sprites. particleFrame picks the one drawn, and its size also widens the off-screen
     * margin used to free particles and boss bullets.
     */
    public Bitmap[] particleBitmaps;

    /**
     * Single bitmaps filled by doInBackground. The start button's size also defines its tap
     * rectangle in onTouchEvent, and the coin's width sets pickup and attraction range.
     */
    public Bitmap coinBitmap;
    public Bitmap spiritBulletBitmap;
    public Bitmap upgradePowerBitmap;
    public Bitmap upgradeCritBitmap;
    public Bitmap upgradeDodgeBitmap;
    public Bitmap upgradeLifeBitmap;
    public Bitmap startButtonBitmap;


    /**
     * touchDownX and touchDownY keep the ACTION_DOWN point for the start-screen hit tests.
     * auraTimer (15 after a fire tap) swells the fire circle, and victoryTimer and defeatTimer
     * count 100 frames of end text in drawHud. touchPointerId is the joystick finger, or −1 when
     * there is none.
     */
    float touchDownX, touchDownY;
    int auraTimer = 0;
    int victoryTimer = 0;
    int defeatTimer = 0;
    int particleFrame = 0;
    int touchPointerId = -1;
    boolean aiming = false;

    /**
     * Kills needed per stage are (5 − stageInWorld)·killsPerStep, which is 40, 30, 20 and 10 for
     * stages 1 to 4. killCount counts kills in the current round and is reset by the start button
     * and the victory transition.
     */
    int killsPerStep = 10;
    int killCount = 0;

    /**
     * nearestMonster indexes the closest living monster and is refreshed each frame by
     * updateHeroTarget; particles, homing spirits and falling spirits aim at it. selectedSpirit
     * (0..3) is the one spirit type drawn and hit-checked. Each *Flash counter runs 30 frames of
     * sparkle after a purchase.
     */
    int nearestMonster = 0;
    int selectedSpirit = 0;
    int powerFlash = 0;
    int critFlash = 0;

    int dodgeFlash = 0;
    int lifeFlash = 0;
    int[] spiritFlash = new int[4];

    /**
     * Floor cells: left and top place a cell in world coordinates, order is its
     * growth order and tile its tile index.
     */
    ArrayList<RankEntry> gridCells = new ArrayList<RankEntry>();
    /**
     * resetHero replaces this object at each start, clear and defeat, so any reference kept across
     * rounds points at the old hero.
     */
    PlayerState hero = new PlayerState();
    /**
     * One orbit per spirit type: spirits of type t launch from orbits[t]. spiritIndex[t] is the
     * next ring slot fireSpirit fills in row t.
     */
    Vehicle[] orbits = new Vehicle[4];
    int[] spiritIndex = new int[4];
    /**
     * spawnMonsters rebuilds monsters and spiritBulletIndex together. spiritBulletsUnused[m] holds
     * the 30 boss-bullet slots of monster m, and createSpiritGrid creates them after
     * spawnMonsters.
     */
    GameState[] monsters;
    int[] spiritBulletIndex;
    Slime[][] spiritBulletsUnused;
    /**
     * Volatile because resetSpiritCooldowns swaps in a whole new array from onTouchEvent on the UI
     * thread, while the timer threads and the game loop keep reading the field. The volatile write
     * also publishes the slots filled before it.
     */
    volatile Slime[][] spirits;
    /**
     * Ten coins and ten particles. particleIndex is the ring position fireParticle fills next, so
     * an eleventh shot reuses the oldest slot even if that particle is still flying.
     */
    Projectile[] coins = new Projectile[10];
    Slime[] particles = new Slime[10];
    int particleIndex = 0;

    /**
     * Shared by every text draw, and each use clears it with setLength(0) first. All its users are
     * draw methods reached from drawFrame on the game-loop thread.
     */
    StringBuilder textBuilder = new StringBuilder(100);
    /**
     * Floor cell size, both screenWidth/10 as an int (192 at width 1920). maxGridCells caps the
     * expansion passes in buildGrid, not the number of cells.
     */
    int cellWidth=0, cellHeight=0;
    int maxGridCells = 150;
    /**
     * One top colour per save version, cycling: saveVersion v uses entry (v − 1) % 10, and
     * backgroundPaint fades it to white at the bottom of the view.
     */
    final String[] gradientColors = {"#10A5F5", "#0080FF", "#0859C6", "#FB9062", "#EE5D6C", "#004953", "#000111", "#6A0D83", "#FF6700", "#FFA700"};



    /**
     * Runs when the layout inflates the view. It keeps the context in the static appContext, which
     * loaders, threads and the Activity cast in drawHud all use, starts the menu music and
     * registers for surface callbacks. Nothing is drawn before surfaceCreated.
     */
    public MainSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        setFocusable(true);

        random = new Random();

        // loadSounds reads appContext, so the assignment above must come first.
        loadSounds();
        holder = getHolder();
        holder.addCallback(this);
    }


    /**
     * Loads sprites off the UI thread. onPreExecute, on the UI thread, takes the id tables, sizes
     * the arrays and fixes world and stage; doInBackground decodes and scales every bitmap for
     * them; onPostExecute, back on the UI thread, builds paints and floor, starts the worker
     * threads and hides the loading layout. Every step checks MainActivity.isRunning and
     * !assetsLoaded, so a second run, or one after the activity stops, does nothing.
     */
    public class LoadAssetsTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if(MainActivity.isRunning && !assetsLoaded) {

                Bitmap bitmap;
                Bitmap scaled;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 1 decodes at full resolution; each bitmap is then scaled to a
                // fraction of screenWidth.
                options.inSampleSize = 1;


                // Loads slimeFrameIds.length/10 tiles into the 4-slot tileBitmaps, so that count
                // must stay at most 4. The block for world w starts at entry (w − 1)·4 and wraps
                // by the table length: world 3, tile 1 reads entry 9. Tiles are width/10 + 1 wide
                // and 1.35 times that tall.
                for(int i=0; i < slimeFrameIds.length/10; i++) {
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(), slimeFrameIds[(((world-1) * 4) + i)%slimeFrameIds.length], options);
                    if(bitmap != null) {
                        scaled = Bitmap.createScaledBitmap(bitmap, (int)(screenWidth / 10.0f) + 1, (int)((screenWidth / 10.0f) * 1.35f) + 1, true);

                        // createScaledBitmap returns its input when the size already matches,
                        // hence the identity test before recycling the source. The same guard
                        // follows most scaling steps below.
                        if(!bitmap.isRecycled() && bitmap != scaled) {
                            bitmap.recycle();
                        }
                        // RGB_565 has no alpha channel and takes half the bytes per pixel of
                        // ARGB_8888, so tiles are drawn fully opaque.
                        tileBitmaps[i] = scaled.copy(Bitmap.Config.RGB_565, true);
                        if(!scaled.isRecycled() && scaled != tileBitmaps[i]) {
                            scaled.recycle();
                        }
                        System.gc();
                    }
                }


                // hero
                bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.hero, options);
                if(bitmap != null) {
                    for (int j = 0; j < 4; j++) {
                        // Frame j is width/25 wide, and its height is the source aspect ratio
                        // times 1 + 0.04·j. At width 1000 with a 100×150 source: width 40, heights
                        // 60, 62, 64 and 67 after truncation.
                        heroBitmaps[j] = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 25.0f), (int) ((bitmap.getHeight() / (bitmap.getWidth() / ((screenWidth / 25.0f)))) * (1.0f + (j * 0.04f))), true);
                        // setScale(−1, 1) applied through createBitmap gives a horizontal mirror
                        // of the same size.
                        Matrix matrix = new Matrix();
                        matrix.setScale(-1.0f, 1.0f);
                        heroFlippedBitmaps[j] = Bitmap.createBitmap(heroBitmaps[j], 0, 0, heroBitmaps[j].getWidth(), heroBitmaps[j].getHeight(), matrix, false);
                    }
                    // The source is recycled only after the loop, because all four frames are
                    // scaled from it.
                    bitmap.recycle();
                    System.gc();

                }

                // gun
                for(int i=0; i < iconIds.length; i++) {
                    // Gun icon at width/15 with the source aspect ratio: a 200×100 source at width
                    // 1500 becomes 100×50, and its mirror is built the same way.
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(), iconIds[i], options);
                    if(bitmap != null) {
                        gunBitmaps[i] = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 15.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 15.0f))), true);
                        Matrix matrix = new Matrix();
                        matrix.setScale(-1.0f, 1.0f);
                        flippedGunBitmaps[i] = Bitmap.createBitmap(gunBitmaps[i], 0, 0, gunBitmaps[i].getWidth(), gunBitmaps[i].getHeight(), matrix, true);
                        bitmap.recycle();
                        System.gc();
                    }
                }

                // upgrades
                bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.upgrade_powerup, options);
                // Each upgrade icon is a square of width/20. drawStartScreen centres them at 0.26
                // of the height and at 20, 40, 60 and 80 percent of the width, over the four
                // purchase columns.
                if(bitmap != null) {
                    scaled = Bitmap.createScaledBitmap(bitmap, screenWidth / 20, screenWidth / 20, true);
                    upgradePowerBitmap = scaled.copy(scaled.getConfig(), true);
                    bitmap.recycle();
                    System.gc();
                }

                bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.upgrade_dodge, options);
                if(bitmap != null) {
                    scaled = Bitmap.createScaledBitmap(bitmap, screenWidth / 20, screenWidth / 20, true);
                    upgradeDodgeBitmap = scaled.copy(scaled.getConfig(), true);
                    bitmap.recycle();
                    System.gc();
                }

                bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.upgrade_criticalhit, options);
                if(bitmap != null) {
                    scaled = Bitmap.createScaledBitmap(bitmap, screenWidth / 20, screenWidth / 20, true);
                    upgradeCritBitmap = scaled.copy(scaled.getConfig(), true);
                    bitmap.recycle();
                    System.gc();
                }

                bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.upgrade_lifeup, options);
                if(bitmap != null) {
                    upgradeLifeBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth / 20, screenWidth / 20, true);
                    if(!bitmap.isRecycled() && bitmap != upgradeLifeBitmap) {
                        bitmap.recycle();
                    }
                    System.gc();
                }


                // buttonIds is decoded three times at different sizes: the selected-orbit marker
                // at width/32, the spirit sprites below, and the selector and start-screen icons
                // at width/24.
                for(int i=0; i < buttonIds.length; i++) {
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(), buttonIds[i], options);
                    if(bitmap != null) {
                        selectedOrbitBitmaps[i] = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 32.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 32.0f))), true);
                        if(!bitmap.isRecycled() && bitmap != selectedOrbitBitmaps[i]) {
                            bitmap.recycle();
                        }
                        System.gc();
                    }
                }


                for(int i=0; i < buttonIds.length; i++) {
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(), buttonIds[i], options);
                    if(bitmap != null) {
                        // Spirit sprite width grows with type: at width 1000, types 0 and 1 are 20
                        // px, type 2 is 40 px and type 3 is 100 px. checkSpiritHits sizes a
                        // spirit's hit box from this bitmap, so the width is also its reach.
                        if(i==0) {
                            orbitIconBitmaps[i] = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 50.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 50.0f))), true);
                        }
                        else if(i==1) {
                            orbitIconBitmaps[i] = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 50.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 50.0f))), true);
                        }
                        else if(i==2) {
                            orbitIconBitmaps[i] = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 25.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 25.0f))), true);
                        }
                        else if(i==3) {
                            orbitIconBitmaps[i] = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 10.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 10.0f))), true);
                        }

                        if(!bitmap.isRecycled() && bitmap != orbitIconBitmaps[i]) {
                            bitmap.recycle();
                        }
                        System.gc();
                    }
                }



                for(int i=0; i < buttonIds.length; i++) {
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(), buttonIds[i], options);
                    if(bitmap != null) {
                        scaled = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 24.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 24.0f))), true);
                        monsterLevelBitmaps[i] = scaled.copy(scaled.getConfig(), true);
                        if(!bitmap.isRecycled() && bitmap != monsterLevelBitmaps[i]) {
                            bitmap.recycle();
                        }
                        System.gc();
                    }
                }


                // One monster sprite per world, chosen by (world − 1) % table length. Regular
                // stages grow it with stageInWorld squared; the bonus boss is width/30 +
                // 0.2·width, which is 448 px at width 1920.
                bitmap = BitmapFactory.decodeResource(appContext.getResources(), monsterFrameIds[(world-1)%monsterFrameIds.length], options);
                if(bitmap != null) {
                    for (int j = 0; j < 4; j++) {
                        int width;
                        int height;
                        if(!bonusStage) {
                            float size = screenWidth / 30.0f + (int) (screenWidth * 0.005f * stageInWorld * stageInWorld);
                            width = (int) size;
                            height = (int) (bitmap.getHeight() / (bitmap.getWidth() / size));
                        }
                        else {
                            float size = screenWidth / 30.0f + (int) (screenWidth * 0.2f);
                            width = (int) size;
                            height = (int) (bitmap.getHeight() / (bitmap.getWidth() / size));
                        }
                        scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);

                        Matrix matrix = new Matrix();
                        // preRotate by 6·j degrees about the centre tilts the frames by 0, 6, 12
                        // and 18 degrees. createBitmap with a rotating matrix enlarges the bitmap
                        // to hold the turned image, so the later frames are slightly larger than
                        // frame 0.
                        matrix.preRotate((j * 6), scaled.getWidth() / 2.0f, scaled.getHeight() / 2.0f);
                        monsterBitmaps[j] = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);

                        Matrix matrix1 = new Matrix();
                        matrix1.setScale(-1.0f, 1.0f);
                        flippedMonsterBitmaps[j] = Bitmap.createBitmap(monsterBitmaps[j], 0, 0, monsterBitmaps[j].getWidth(), monsterBitmaps[j].getHeight(), matrix1, false);
                    }
                    bitmap.recycle();
                    System.gc();
                }


                // Coin at width/40. checkCoinPickup's reach and updateCoins' pull range are both
                // measured in coin widths.
                bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.coin, options);
                if(bitmap != null) {
                    coinBitmap = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 40.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 40.0f))), true);
                    if(!bitmap.isRecycled() && bitmap != coinBitmap) {
                        bitmap.recycle();
                    }
                    System.gc();
                }


                for(int i=0; i < soundIconIds.length; i++) {
                    bitmap = BitmapFactory.decodeResource(appContext.getResources(), soundIconIds[i], options);
                    if(bitmap != null) {
                        // Particle sprites a tenth of the width wide; the drawn one is rotated to
                        // the particle's heading in drawParticles.
                        particleBitmaps[i] = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 10.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 10.0f))), true);
                        if(!bitmap.isRecycled() && bitmap != particleBitmaps[i]) {
                            bitmap.recycle();
                        }
                        System.gc();
                    }
                }

                // Boss bullet at width/50. A bullet hits when its centre point falls inside the
                // hero's frame-0 box.
                bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.monster_bullet, options);
                if(bitmap != null) {
                    spiritBulletBitmap = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 50.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 50.0f))), true);
                    if(!bitmap.isRecycled() && bitmap != spiritBulletBitmap) {
                        bitmap.recycle();
                    }
                    System.gc();
                }

                bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.start_button, options);
                if(bitmap != null) {
                    // Start button at a fifth of the width, centred horizontally by both
                    // drawStartScreen and the tap test.
                    startButtonBitmap = Bitmap.createScaledBitmap(bitmap, (int) (screenWidth / 5.0f), (int) (bitmap.getHeight() / (bitmap.getWidth() / (screenWidth / 5.0f))), true);
                    if(!bitmap.isRecycled() && bitmap != startButtonBitmap) {
                        bitmap.recycle();
                    }
                    System.gc();
                }

                // Holds the loading screen for at least 1 s and at most about 10 s. The loop
                // sleeps one second per pass and ends when IntroActivity.adEventCount equals 3 or
                // after the tenth pass.
                int pauseCount = 0;
                do {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    pauseCount++;
                } while(IntroActivity.adEventCount != 3 && pauseCount != 10);

            }
            return null;
        }
        /**
         * Runs on the UI thread after loading. initPaints and buildGrid need screenWidth and the
         * loaded tiles, and assetsLoaded is set only after both, because run() starts drawing as
         * soon as it sees it. gameActive false shows the start screen first.
         */
        @Override
        protected void onPostExecute(Void v) {
            if(MainActivity.isRunning && !assetsLoaded) {
                initPaints();
                buildGrid();
                gameActive = false;
                assetsLoaded = true;

                // Spirit periods: type 1 every 400 ms, type 2 every 200 ms, type 3 every 1000 ms.
                // Type 0 has no timer; resetSpiritCooldowns fills its five slots at once.
                startSpiritThread(1, 400);
                startSpiritThread(2, 200);
                startSpiritThread(3, 1000);
                startAutoAttackThread();

                MainActivity.loadingLayout.setVisibility(INVISIBLE);
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the arrays and the world, stage and
         * bonusStage it sets are ready when decoding picks tiles and sizes monsters.
         */
        @Override
        protected void onPreExecute() {
            if(MainActivity.isRunning && !assetsLoaded) {
                slimeFrameIds = SpriteIds.slimeFrameIds;
                tileBitmaps = new Bitmap[4];
                heroBitmaps = new Bitmap[4];
                heroFlippedBitmaps = new Bitmap[4];

                buttonIds = SpriteIds.buttonIds;
                selectedOrbitBitmaps = new Bitmap[buttonIds.length];
                orbitIconBitmaps = new Bitmap[buttonIds.length];
                monsterLevelBitmaps = new Bitmap[buttonIds.length];

                iconIds = SpriteIds.iconIds;
                gunBitmaps = new Bitmap[iconIds.length];
                flippedGunBitmaps = new Bitmap[iconIds.length];

                monsterFrameIds = SpriteIds.monsterFrameIds;
                monsterBitmaps = new Bitmap[4];
                flippedMonsterBitmaps = new Bitmap[4];

                soundIconIds = SpriteIds.soundIconIds;
                particleBitmaps = new Bitmap[soundIconIds.length];


                // Five stages per world: saveVersion 7 gives world 6/5 + 1 = 2 and stage 6 % 5 + 1
                // = 2. saveVersion 5 gives world 1, stage 5, the bonus stage.
                world = (MainActivity.savedData.saveVersion - 1) / 5 + 1;
                stageInWorld = (((MainActivity.savedData.saveVersion - 1) % 5) + 1);
                bonusStage = stageInWorld == 5;
            }
        }
    }

    /**
     * These return the joystick centre in screen pixels, not the hero's world position in hero.x
     * and hero.y.
     */
    float getHeroY(){
        return heroY;
    }

    float getHeroX(){
        return heroX;
    }

    /**
     * Joystick radius, 7 percent of the width (134.4 px at 1920). The fire circle and its selector
     * arc are sized from it too.
     */
    float getAimRadius(){
        return screenWidth * 0.07f;
    }

    /**
     * The fire control is centred at (0.85·width, 0.7·height), across from the joystick's rest
     * point at (0.15·width, 0.7·height).
     */
    float getSpiritCenterX(){
        return screenWidth * 0.85f;
    }

    float getSpiritCenterY(){
        return screenHeight * 0.7f;
    }

    /**
     * Any index outside 0..3 gives 0, so a loop bounded by this count does nothing for it.
     * fireSpirit wraps its ring position by the same count.
     */
    int spiritSlotCount(int typeIndex) {
        int count = 0;
        if(typeIndex == 0) {
            count = 5;
        }
        else if(typeIndex == 1) {
            count = 20;
        }
        else if(typeIndex == 2) {
            count = 20;
        }
        else if(typeIndex == 3) {
            count = 10;
        }
        return count;
    }

    float distance(float x1, float y1, float x2, float y2){
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Half-open test: left and top edges count, right and bottom do not, and an empty or inverted
     * rectangle contains nothing. Cells of width 192 at left 0 and 192 split x = 192 to the second
     * cell only, so no point lies in two adjacent cells.
     */
    public boolean pointInRect(float left, float top, float right, float bottom, float x, float y) {
        return ((left < right && top < bottom) && (x >= left && x < right && y >= top && y < bottom));
    }

    /**
     * Takes left, top, width and height for each box. Edges that only touch count as overlap,
     * unlike pointInRect.
     */
    public boolean rectsOverlap(float x1, float y1, float w1, float h1, float x2, float y2, float w2, float h2) {
        return w1 + x1 >= x2 && x1 <= w2 + x2 && h1 + y1 >= y2 && y1 <= h2 + y2;
    }

    /**
     * Called from the constructor, so the menu track plays from view creation. The SoundPool
     * allows 10 streams at once; each load returns the id that play() takes later.
     */
    void loadSounds() {
        music = MediaPlayer.create(appContext, R.raw.forest_frolic_loop);
        music.setVolume(1.0f, 1.0f);
        music.setLooping(true);
        music.start();

        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        bulletSound =  soundPool.load(appContext, R.raw.bullet, 1);
        coinSound =  soundPool.load(appContext, R.raw.coin, 1);
        upgradeSound =  soundPool.load(appContext, R.raw.upgrade, 1);
        monsterHitSound = soundPool.load(appContext, R.raw.monster_hit, 1);
        completeSound = soundPool.load(appContext, R.raw.complete, 1);
        gameOverSound = soundPool.load(appContext, R.raw.game_over, 1);
        monsterDeadSound = soundPool.load(appContext, R.raw.monster_dead, 1);
        heroHitSound = soundPool.load(appContext, R.raw.hero_hit, 1);
    }


    /**
     * Slot rule shared by particles, spirits and boss bullets: free == true means the slot is
     * free, false means it is in flight. Creating every slot with free = true starts with
     * nothing on screen, and all update, draw and hit code acts only on !free slots.
     */
    public void createParticles(){
        int cnt = particles.length;
        for(int i = 0; i < cnt; ++i){
            particles[i] = new Slime();
            particles[i].free = true;
        }
    }

    /**
     * Scatters the 10 coins over cells in the later half of growth order, each at a random offset
     * inside its cell. alive false marks a coin not yet collected. Needs gridCells, cellWidth and
     * cellHeight from buildGrid.
     */
    public void initCoins() {
        int cnt = coins.length;
        for(int i = 0; i < cnt; ++i) {
            coins[i] = new Projectile();

            // Same pick as spawnMonsters: with 40 cells, target is 20 plus 0..19, an order from 20
            // to 39.
            int target = (gridCells.size() / 2) + random.nextInt(gridCells.size() / 2);
            int r = 0;
            for(int j= 0; j < gridCells.size(); ++j) {

                if(gridCells.get(j).order == target) {
                    r = j;
                    break;
                }
            }
            coins[i].x = gridCells.get(r).left + random.nextInt(cellWidth);
            coins[i].y = gridCells.get(r).top + random.nextInt(cellHeight);
            coins[i].alive = false;

            coins[i].age = 0;
        }
    }


    /**
     * The new hero stands at the centre of cell 0, where buildGrid places the first cell. Lives
     * start at savedData.stage, the hp level from the start screen, and drawHero's health bar
     * divides by that same value.
     */
    public void resetHero() {
        hero = new PlayerState();
        hero.x = (screenWidth / 2.0f);
        hero.y = (screenHeight / 2.0f);
        hero.moveAngle = 0.0;
        hero.lives = MainActivity.savedData.stage;
    }


    /**
     * Builds the round's monsters: one boss on a bonus stage, otherwise (5 − stageInWorld)·10,
     * each at the centre of a cell from the later half of growth order. It then swaps in the stage
     * track, so music must be live here; the victory and defeat paths recreate it with
     * playForestMusic before the start button works again.
     */
    public void spawnMonsters() {
        int cnt = bonusStage ? 1 : (5-stageInWorld) * killsPerStep;
        monsters = new GameState[cnt];
        // Each monster's ring position into its 30 boss-bullet slots.
        spiritBulletIndex = new int[cnt];

        for(int i = 0; i < cnt; ++i) {
            monsters[i] = new GameState();

            // Popup slots are created up front, so hit code only fills their fields.
            for(int lm=0; lm < monsters[i].popups.length; ++lm) {
                monsters[i].popups[lm] = new Monster();
            }

            // target is an order in [size/2, size − 1], the later half. Orders are unique from
            // 0 to size − 1, so the search always finds one and no spawn lands on order 0, the
            // hero's start cell. nextInt needs size/2 ≥ 1, which the forced neighbours in
            // buildGrid guarantee.
            int target = (gridCells.size() / 2) + random.nextInt(gridCells.size() / 2);

            int r = 0;
            for(int j = 0; j < gridCells.size(); ++j) {
                if(gridCells.get(j).order == target) {
                    r = j;
                    break;
                }
            }
            monsters[i].x = gridCells.get(r).left + cellWidth / 2.0f;
            monsters[i].y = gridCells.get(r).top + cellHeight / 2.0f;

            monsters[i].movingLeft = random.nextBoolean();
            monsters[i].movingUp = random.nextBoolean();
            // Per-axis speeds of 1 to 5 times 0.0003·width per frame, from 0.576 to 2.88 px at
            // width 1920.
            monsters[i].speedX = (random.nextInt(5)+1) * 0.0003f * screenWidth;
            monsters[i].speedY = (random.nextInt(5)+1) * 0.0003f * screenWidth;
            monsters[i].heading = 0;
            monsters[i].turnTimerX=0;
            monsters[i].turnTimerY=0;
            // the boss of a bonus stage chases the hero, other monsters wander
            monsters[i].moveMode = bonusStage ? 0 : 1;
            // hp is the monster's hit points: world²·stageInWorld·10, or ·100 on the bonus
            // stage. World 2 stage 3 gives 120; world 1's bonus stage gives 500. maxHp keeps this
            // starting value as the denominator of the health bar.
            monsters[i].hp = bonusStage ? world * world * stageInWorld * 100 : world * world * stageInWorld * 10;
            monsters[i].maxHp = monsters[i].hp;
            monsters[i].dead = false;
            monsters[i].deathTimer = 0;
        }


        // release frees the old player before the field is reassigned, and the new track loops at
        // full volume.
        if(bonusStage) {
            music.release();
            music = MediaPlayer.create(appContext, R.raw.cornfield_chase);
        }
        else {
            music.release();
            music = MediaPlayer.create(appContext, R.raw.the_range);
        }

        music.setVolume(1.0f, 1.0f);
        music.setLooping(true);
        music.start();
    }


    /**
     * Allocates 30 free boss-bullet slots per monster. It must run after spawnMonsters, since the
     * row count follows monsters.length and fireSpiritBullets writes row i for monster i.
     */
    public void createSpiritGrid() {
        spiritBulletsUnused = new Slime[monsters.length][30];
        for(int row=0; row < spiritBulletsUnused.length; ++row) {
            for(int col=0; col < spiritBulletsUnused[row].length; ++col) {
                spiritBulletsUnused[row][col] = new Slime();
                spiritBulletsUnused[row][col].free = true;
            }
        }
    }


    /**
     * Replaces every spirit slot with a free one, clearing whatever the previous selection left in
     * flight, then fills the type-0 slots. It runs at round start and whenever the player picks a
     * different spirit type.
     */
    public void resetSpiritCooldowns() {
        // Rows are 20 wide, but only the first spiritSlotCount(row) entries are created (5, 20,
        // 20, 10). The rest stay null, so every loop over a row must stop at spiritSlotCount, not
        // at the row length. The rows are filled before the field takes them, since the timer
        // threads and the game loop may read it meanwhile.
        Slime[][] spirits = new Slime[4][20];
        for(int row=0; row < spirits.length; ++row) {
            for(int col=0; col < spiritSlotCount(row); ++col) {
                spirits[row][col] = new Slime();
                spirits[row][col].free = true;
            }
        }
        this.spirits = spirits;

        // fireSpirit(0) reads orbits[0], so initOrbits must run first. Five calls fill slots 0..4
        // and bring spiritIndex[0] back to where it started.
        for(int i=0; i < spiritSlotCount(0); ++i) {
            fireSpirit(0);
        }

    }


    /**
     * Linear scan for a cell whose corner equals the point exactly. Corners are cell 0's corner
     * plus or minus whole cell sizes, all half-pixel values that floats hold exactly, so a cell
     * reached along different paths still compares equal.
     */
    boolean hasGridCell(float x, float y) {
        boolean r = false;
        for(int i=0; i < gridCells.size(); ++i) {
            if(gridCells.get(i).left == x && gridCells.get(i).top == y) {
                r = true;
                break;
            }
        }
        return r;
    }

    /**
     * Grows the floor from cell 0 in breadth-first order: pass i expands cell i and appends free
     * neighbours with order set to their list index. The loop ends after maxGridCells passes or
     * when i reaches the end of the list, so there can be more than 150 cells, and never fewer
     * than 5. Run it before spawnMonsters and initCoins, which place things by order.
     */
    public void buildGrid() {
        gridCells.clear();
        cellWidth = (int) (screenWidth / 10.0f);
        cellHeight = (int) (screenWidth / 10.0f);
        // Cell 0 is centred on the screen, so the hero's starting world point from resetHero lies
        // in it.
        gridCells.add(new RankEntry(0, (screenWidth / 2.0f) - (cellWidth / 2.0f), (screenHeight / 2.0f) - (cellHeight / 2.0f), random.nextInt(4)));

        for (int i = 0; i < maxGridCells; i++) {
            if (i == gridCells.size())
                break;

            if(!bonusStage) {
                // r picks one of the 15 non-empty subsets of {left, up, right, down}: 0..3 a
                // single side, 4..9 the six pairs, 10..13 the four triples, 14 all four. r = 7
                // grows up and right. A side is added only if that spot is free, so a cell whose
                // chosen sides are taken adds nothing.
                int r = random.nextInt(15);
                if (!hasGridCell(gridCells.get(i).left - cellWidth, gridCells.get(i).top)) {
                    if (r == 0 || r == 4 || r == 5 || r == 6 || r == 10 || r == 11 || r == 12 || r == 14) {
                        gridCells.add(new RankEntry(gridCells.size(), gridCells.get(i).left - cellWidth, gridCells.get(i).top, random.nextInt(4)));
                    }
                }
                if (!hasGridCell(gridCells.get(i).left, gridCells.get(i).top - cellHeight)) {
                    if (r == 1 || r == 4 || r == 7 || r == 8 || r == 10 || r == 11 || r == 13 || r == 14) {
                        gridCells.add(new RankEntry(gridCells.size(), gridCells.get(i).left, gridCells.get(i).top - cellHeight, random.nextInt(4)));
                    }
                }
                if (!hasGridCell(gridCells.get(i).left + cellWidth, gridCells.get(i).top)) {
                    if (r == 2 || r == 5 || r == 7 || r == 9 || r == 10 || r == 12 || r == 13 || r == 14) {
                        gridCells.add(new RankEntry(gridCells.size(), gridCells.get(i).left + cellWidth, gridCells.get(i).top, random.nextInt(4)));
                    }
                }
                if (!hasGridCell(gridCells.get(i).left, gridCells.get(i).top + cellHeight)) {
                    if (r == 3 || r == 6 || r == 8 || r == 9 || r == 11 || r == 12 || r == 13 || r == 14) {
                        gridCells.add(new RankEntry(gridCells.size(), gridCells.get(i).left, gridCells.get(i).top + cellHeight, random.nextInt(4)));
                    }
                }
            }

            // Cells 0 and 1 expand to every free side whatever r was. On a bonus stage every pass
            // does this, so the floor fills a diamond around the centre.
            if (bonusStage || i < 2) {
                if (!hasGridCell(gridCells.get(i).left - cellWidth, gridCells.get(i).top)) {
                    gridCells.add(new RankEntry(gridCells.size(), gridCells.get(i).left - cellWidth, gridCells.get(i).top, random.nextInt(4)));
                }
                if (!hasGridCell(gridCells.get(i).left, gridCells.get(i).top - cellHeight)) {
                    gridCells.add(new RankEntry(gridCells.size(), gridCells.get(i).left, gridCells.get(i).top - cellHeight, random.nextInt(4)));
                }
                if (!hasGridCell(gridCells.get(i).left + cellWidth, gridCells.get(i).top)) {
                    gridCells.add(new RankEntry(gridCells.size(), gridCells.get(i).left + cellWidth, gridCells.get(i).top, random.nextInt(4)));
                }
                if (!hasGridCell(gridCells.get(i).left, gridCells.get(i).top + cellHeight)) {
                    gridCells.add(new RankEntry(gridCells.size(), gridCells.get(i).left, gridCells.get(i).top + cellHeight, random.nextInt(4)));
                }
            }
        }
        // Sorts by RankEntry's own ordering. The order values still hold the growth index, so
        // order-based picks work after the sort.
        Collections.sort(gridCells);

    }

    /**
     * Worker that, every 700 ms while a bonus round runs unpaused, has each living monster fire
     * one bullet. It loops until MainActivity.isRunning is false and does not take the holder
     * lock.
     */
    void startAutoAttackThread() {
        new Thread(new Runnable() {
            public void run() {
                while(MainActivity.isRunning) {
                    if(!isPaused && gameActive && bonusStage) {
                        fireSpiritBullets();
                    }
                    try {
                        Thread.sleep(700);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * One worker per spirit type 1..3, firing one spirit per period while a round runs unpaused
     * and before victory. Every type keeps firing even when not selected. Type 2 at 200 ms fires 5
     * shots a second and cycles its 20 slots every 4 s.
     */
    void startSpiritThread(final int spiritIndex, final long pauseTime) {
        new Thread(new Runnable() {
            public void run() {
                while(MainActivity.isRunning) {
                    if(!isPaused && gameActive && victoryTimer==0) {
                        fireSpirit(spiritIndex);
                    }
                    try {
                        Thread.sleep(pauseTime);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Creates the shared paints once the view has a size. Later draw code keeps changing size,
     * colour and alignment on whitePaint and outlinePaint, so each text draw sets what it needs
     * first. The background gradient spans getHeight(), so the view must be laid out.
     */
    void initPaints() {
        Typeface typeface = IntroActivity.typeface;

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(getResources().getColor(R.color.white));
        whitePaint.setTypeface(typeface);
        whitePaint.setTextAlign(Paint.Align.CENTER);
        whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(getResources().getColor(R.color.black));
        outlinePaint.setTypeface(typeface);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
        outlinePaint.setStyle(Paint.Style.STROKE);
        // Labels are drawn twice, stroke then fill; this 0.3-percent-of-width stroke gives them a
        // border.
        outlinePaint.setStrokeWidth(screenWidth * 0.003f);


        goldBarPaint = new Paint();
        goldBarPaint.setAntiAlias(true);
        goldBarPaint.setColor(getResources().getColor(R.color.gold));

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setColor(getResources().getColor(R.color.pomeGranate));

        // hud  paint
        goldFillPaint = new Paint();
        goldFillPaint.setAntiAlias(true);
        goldFillPaint.setColor(getResources().getColor(R.color.gold));
        goldFillPaint.setAlpha(200);

        // panel
        hudPanelPaint = new Paint();
        hudPanelPaint.setAntiAlias(true);

        // aiming
        aimPaint = new Paint();
        aimPaint.setAntiAlias(true);

        // background gradient
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        // Colour for the current save version at the top, white at the bottom. The victory path
        // rebuilds this shader for the next stage.
        backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.parseColor(gradientColors[(MainActivity.savedData.saveVersion - 1) % gradientColors.length]), Color.WHITE, Shader.TileMode.CLAMP));

        monsterPaint = new Paint();
        monsterPaint.setAntiAlias(true);
        monsterPaint.setAlpha(200);

        particlePaint = new Paint();
        particlePaint.setAntiAlias(true);

        shapePaint = new Paint();
        shapePaint.setAntiAlias(true);

        heroPaint = new Paint();
        heroPaint.setAntiAlias(true);

        // flash
        hitFlashPaint = new Paint();
        // Translucent reddish wash that drawHero paints over the view while the hero takes an
        // undodged hit.
        hitFlashPaint.setARGB(100, 255, 100, 100);

    }

    /**
     * Four orbits spaced 90° apart (0, 90, 180, 270 degrees), starting at the screen centre.
     * updateOrbits places them around the hero from the next frame. hitPoints and speed start at
     * 5.
     */
    public void initOrbits() {
        int oldCnt = orbits.length;
        for(int i = 0; i < oldCnt; ++i){
            orbits[i] = new Vehicle();
            orbits[i].x = (screenWidth / 2.0f);
            orbits[i].y = (screenHeight / 2.0f);
            orbits[i].time = Math.toRadians((i * 90));
            orbits[i].hitPoints = 5;
            orbits[i].speed = orbits[i].hitPoints;
        }
    }

    /**
     * Moves each flying particle 0.015·width per frame (28.8 px at 1920) along its fixed heading.
     * It frees the particle once it is more than half a screen plus a sprite size from the hero on
     * either axis, just past the visible edge.
     */
    public void updateParticles() {
        int cnt = particles.length;
        for(int i = 0; i < cnt; ++i){
            if(!particles[i].free){
                float speed = (screenWidth * 0.015f);
                particles[i].x += (speed * Math.cos(particles[i].heading));
                particles[i].y += (speed * Math.sin(particles[i].heading));
                if(particles[i].x < (hero.x - (screenWidth * 0.5f) - particleBitmaps[particleFrame].getWidth()) || particles[i].x > (hero.x + (screenWidth * 0.5f) + particleBitmaps[particleFrame].getWidth())
                  || particles[i].y < (hero.y - (screenHeight * 0.5f) - particleBitmaps[particleFrame].getHeight()) || particles[i].y > (hero.y + (screenHeight * 0.5f) + particleBitmaps[particleFrame].getHeight())) {
                    particles[i].free = true;
                }
            }
        }
    }

    /**
     * Pulls a coin whose age is 0 or below toward the hero at 0.005·width per frame once it is
     * within the hero's width plus a coin's width; coins farther away stay put. Collected coins
     * start at age 100 and count down in drawCoins.
     */
    public void updateCoins() {
        int oldCnt = coins.length;
        for(int i = 0; i < oldCnt; ++i) {
            if (coins[i].age <= 0) {

                double degree = Math.atan2(hero.y - coins[i].y, hero.x - coins[i].x);
                // The pull range is measured centre to centre, so a larger hero sprite draws coins
                // in from farther away.
                if (distance(hero.x, hero.y, coins[i].x, coins[i].y) < (heroBitmaps[0].getWidth() + coinBitmap.getWidth())) {
                    coins[i].x += ((screenWidth * 0.005f) * Math.cos(degree));
                    coins[i].y += ((screenWidth * 0.005f) * Math.sin(degree));
                }
            }
        }
    }

    /**
     * Retargets, then moves the hero along the joystick bearing at 0.004·width per frame while a
     * finger is down, 7.68 px at width 1920.
     */
    public void updateHeroTarget(){
        // Starts huge so the first living monster always wins.
        float dist = 1000000000.0f;
        int cnt = monsters.length;
        // Picks the closest living monster. If all are dead, nearestMonster keeps its last
        // value, so it always indexes into the array.
        for(int i = 0; i < cnt; ++i){
            if(!monsters[i].dead) {
                float d = distance(monsters[i].x, monsters[i].y, hero.x, hero.y);
                if(d < dist){
                    dist = d;
                    nearestMonster = i;
                }
            }
        }
        // hero.aimAngle is the angle to that monster; drawHero uses it for facing and gun rotation.
        hero.aimAngle = Math.atan2(monsters[nearestMonster].y - hero.y, monsters[nearestMonster].x - hero.x);

        float d = distance(getHeroX(), getHeroY(), aimX, aimY);

        // When the thumb is within 1 percent of the width of the centre, nothing moves and
        // moveAngle keeps its last value.
        if(d >= (screenWidth * 0.01f)){

            float speed = (aiming) ? (screenWidth * 0.004f) : 0.0f;
            hero.moveAngle = Math.atan2(aimY - getHeroY(), aimX - getHeroX());
            float tx = (float) (hero.x + (speed * Math.cos(hero.moveAngle)));
            // x and y are tried one at a time. Each is kept only if the point lies in some cell's
            // rectangle shifted up by a third of the hero's height, so at an edge the hero slides
            // along it instead of stopping.
            for(int r=0; r < gridCells.size(); ++r) {
                if (pointInRect(gridCells.get(r).left, gridCells.get(r).top - heroBitmaps[0].getHeight()/3.0f, gridCells.get(r).left + cellWidth, gridCells.get(r).top + cellHeight - heroBitmaps[0].getHeight()/3.0f, tx, hero.y)) {
                    hero.x = tx;
                    break;
                }
            }

            float ty = (float) (hero.y + (speed * Math.sin(hero.moveAngle)));
            for(int r=0; r < gridCells.size(); ++r) {
                if (pointInRect(gridCells.get(r).left, gridCells.get(r).top - heroBitmaps[0].getHeight()/3.0f, gridCells.get(r).left + cellWidth, gridCells.get(r).top + cellHeight - heroBitmaps[0].getHeight()/3.0f, hero.x, ty)) {
                    hero.y = ty;
                    break;
                }

            }

        }
    }

    /**
     * Per frame, for each living monster: knockback while combo > 0 on regular stages, otherwise
     * chase or wander; then the kill check and the combo countdown.
     */
    public void updateMonsters() {
        int oldCnt = monsters.length;
        for(int i = 0; i < oldCnt; ++i) {
            // A dead monster is only marked dead and stays in the array, so stored indices
            // (nearestMonster, targets, bullet rows) stay valid.
            if(!monsters[i].dead) {
                // a freshly hit monster is knocked back away from the hero
                if(!bonusStage && monsters[i].combo > 0){
                    // A hit sets combo to 10, and each of the next frames pushes
                    // 0.0006·width·combo per axis while combo falls to 1. That is 55 ×
                    // 0.0006·width in all, about 63 px at width 1920, and each axis is kept only
                    // where it stays on a cell.
                    float x = (hero.x < monsters[i].x) ? monsters[i].x + (screenWidth * 0.0006f * monsters[i].combo) : monsters[i].x - (screenWidth * 0.0006f * monsters[i].combo);
                    for(int r=0; r < gridCells.size(); ++r) {
                        if (pointInRect(gridCells.get(r).left, (gridCells.get(r).top - (monsterBitmaps[0].getHeight()/3.0f)), gridCells.get(r).left + cellWidth, gridCells.get(r).top + cellHeight - (monsterBitmaps[0].getHeight()/3.0f), x, monsters[i].y)) {
                            monsters[i].x = x;
                            break;
                        }
                    }


                    float y = (hero.y < monsters[i].y) ? monsters[i].y + (screenWidth * 0.0006f * monsters[i].combo) : monsters[i].y - (screenWidth * 0.0006f * monsters[i].combo);
                    for(int r=0; r < gridCells.size(); ++r) {
                        if (pointInRect(gridCells.get(r).left, (gridCells.get(r).top - (monsterBitmaps[0].getHeight()/3.0f)), gridCells.get(r).left + cellWidth, gridCells.get(r).top + cellHeight - (monsterBitmaps[0].getHeight()/3.0f), monsters[i].x, y)) {
                            monsters[i].y = y;
                            break;
                        }
                    }
                }
                else {
                    float oldX = monsters[i].x;
                    float oldY = monsters[i].y;
                    // The chase closes in by speedX per frame on both axes and stops within 10 px
                    // of the hero. Unlike wandering, it is not held to grid cells.
                    if(monsters[i].moveMode == 0) {
                        if (distance(monsters[i].x, monsters[i].y, hero.x, hero.y) > 10.0f) {
                            double angle = Math.atan2(hero.y - monsters[i].y, hero.x - monsters[i].x);

                            monsters[i].x += (monsters[i].speedX * Math.cos(angle));
                            monsters[i].y += (monsters[i].speedX * Math.sin(angle));

                            monsters[i].turnTimerX++;
                            if (monsters[i].turnTimerX >= 100) {
                                monsters[i].speedX = (random.nextInt(5)+1) * 0.0003f * screenWidth;
                                monsters[i].turnTimerX = 0;
                            }
                            monsters[i].turnTimerY++;
                            if (monsters[i].turnTimerY >= 100) {
                                monsters[i].speedY = (random.nextInt(5)+1) * 0.0003f * screenWidth;
                                monsters[i].turnTimerY = 0;
                            }
                        }
                    }

                    else if(monsters[i].moveMode == 1) {
                        // movingLeft picks left (true) or right, and movingUp up (true) or down.
                        // Each axis moves at its own speed and is kept only if it stays on a cell,
                        // so wanderers slide along the floor's edge.
                        float x = (monsters[i].movingLeft) ? monsters[i].x - monsters[i].speedX : monsters[i].x + monsters[i].speedX;
                        for(int r=0; r < gridCells.size(); ++r) {
                            if (pointInRect(gridCells.get(r).left, (gridCells.get(r).top - (monsterBitmaps[0].getHeight()/3.0f)), gridCells.get(r).left + cellWidth, gridCells.get(r).top + cellHeight - (monsterBitmaps[0].getHeight()/3.0f), x, monsters[i].y)) {
                                monsters[i].x = x;
                                break;
                            }
                        }

                        // Every 100 frames (about 1.6 s) the horizontal speed and direction are
                        // rerolled. turnTimerY does the same for the vertical pair, so the two axes
                        // change independently.
                        monsters[i].turnTimerX++;
                        if (monsters[i].turnTimerX >= 100) {
                            monsters[i].speedX = (random.nextInt(5)+1) * 0.0003f * screenWidth;
                            monsters[i].movingLeft = random.nextBoolean();
                            monsters[i].turnTimerX = 0;
                        }

                        float y = (monsters[i].movingUp) ? monsters[i].y - monsters[i].speedY : monsters[i].y + monsters[i].speedY;
                        for(int r=0; r < gridCells.size(); ++r) {
                            if (pointInRect(gridCells.get(r).left, (gridCells.get(r).top - (monsterBitmaps[0].getHeight()/3.0f)), gridCells.get(r).left + cellWidth, gridCells.get(r).top + cellHeight - (monsterBitmaps[0].getHeight()/3.0f), monsters[i].x, y)) {
                                monsters[i].y = y;
                                break;
                            }
                        }

                        monsters[i].turnTimerY++;
                        if (monsters[i].turnTimerY >= 100) {
                            monsters[i].speedY = (random.nextInt(5)+1) * 0.0003f * screenWidth;
                            monsters[i].movingUp = random.nextBoolean();
                            monsters[i].turnTimerY = 0;
                        }
                    }

                    // heading is the direction actually moved this frame. It sets facing in
                    // drawMonsters and the boss's bullet direction. A monster that did not move
                    // gets atan2(0, 0) = 0 and faces right.
                    monsters[i].heading = Math.atan2(monsters[i].y - oldY, monsters[i].x - oldX);
                }

                // deathTimer = 120 starts the death burst in drawMonsters (minus 4 per frame, so 30
                // frames). The reward is saveVersion·3, or saveVersion·150 on a bonus stage:
                // saveVersion 7 pays 21 coins, and bonus stage 5 pays 750. drawMonsters shows the
                // same figure.
                if(monsters[i].hp <= 0) {
                    shake = 10.0f;
                    soundPool.play(monsterDeadSound, 0.5f, 0.5f, 0, 0, 1.0f);
                    monsters[i].deathTimer = 120;
                    MainActivity.savedData.coins += (bonusStage ? 150 * (MainActivity.savedData.saveVersion) : (3 * (MainActivity.savedData.saveVersion)));
                    monsters[i].dead = true;
                    killCount++;
                    // Runs right after each kill, so the victory countdown starts in the frame the
                    // last monster dies.
                    checkStageClear();
                }

                // combo counts down once per frame here. checkSpiritHits deals spirit damage only
                // while combo is 10, so a monster in constant contact takes spirit damage every 10
                // frames, or sooner when a particle hit resets combo to 10.
                if(monsters[i].combo>0) monsters[i].combo--;
            }
        }
    }


    /**
     * Moves boss bullets along the heading set at firing, by a speed rerolled each frame between
     * 0.001 and 0.005 of the width. It frees bullets more than half a screen plus a particle
     * sprite from the hero.
     */
    public void updateSpiritBullets() {

        for(int row=0; row < spiritBulletsUnused.length; ++row) {
            for(int col=0; col < spiritBulletsUnused[row].length; ++col) {
                float speed = (random.nextInt(5)+1) * screenWidth * 0.001f;
                spiritBulletsUnused[row][col].x += (speed * Math.cos(spiritBulletsUnused[row][col].heading));
                spiritBulletsUnused[row][col].y += (speed * Math.sin(spiritBulletsUnused[row][col].heading));

                if(spiritBulletsUnused[row][col].x < (hero.x - (screenWidth * 0.5f) - particleBitmaps[particleFrame].getWidth())
                        || spiritBulletsUnused[row][col].x > (hero.x + (screenWidth * 0.5f) + particleBitmaps[particleFrame].getWidth())
                        || spiritBulletsUnused[row][col].y < (hero.y - (screenHeight * 0.5f) - particleBitmaps[particleFrame].getHeight())
                        || spiritBulletsUnused[row][col].y > (hero.y + (screenHeight * 0.5f) + particleBitmaps[particleFrame].getHeight())) {
                    spiritBulletsUnused[row][col].free = true;
                }
            }
        }
    }

    /**
     * Puts orbit 0 on a circle of 1.5 hero heights around the hero and the others at 1 hero
     * height. Each angle advances 2° per frame and wraps at 360°, one lap per 180 frames, about 3
     * s at 60 frames per second.
     */
    public void updateOrbits() {
        int oldCnt = orbits.length;
        for(int i = 0; i < oldCnt; ++i){

            if(i==0) {
                orbits[i].x = (float) (hero.x + ((heroBitmaps[0].getHeight() * 1.5f) * Math.cos(orbits[i].time)));
                orbits[i].y = (float) (hero.y + ((heroBitmaps[0].getHeight() * 1.5f) * Math.sin(orbits[i].time)));
            }
            else {
                orbits[i].x = (float) (hero.x + ((heroBitmaps[0].getHeight() * 1.0f) * Math.cos(orbits[i].time)));
                orbits[i].y = (float) (hero.y + ((heroBitmaps[0].getHeight() * 1.0f) * Math.sin(orbits[i].time)));
            }
            orbits[i].time += Math.toRadians(2);
            orbits[i].time %= Math.toRadians(360);
        }
    }

    /**
     * Moves each slot of every type, up to spiritSlotCount: type 0 is re-placed along a ray, type
     * 1 homes, type 2 flies straight, type 3 falls. Slots are freed by position only.
     */
    public void updateSpirits() {
        int alphaCnt = spirits.length,
            betaCnt;

        for(int alpha = 0; alpha < alphaCnt; ++alpha) {
            betaCnt = spiritSlotCount(alpha);

            for(int beta = 0; beta < betaCnt; ++beta) {

                // Type 0 is re-placed each frame rather than moved. Slot beta sits (beta + 1)
                // steps out from orbit 0 on the line from the hero through the orbit.
                if(spirits[alpha][beta].type == 0){
                    spirits[alpha][beta].heading = Math.atan2(orbits[alpha].y - hero.y, orbits[alpha].x - hero.x);

                    // The step is 0.012 or 0.015 of the width, chosen at random per slot per
                    // frame. At width 1920 the five slots reach from 23 px to 144 px out, and the
                    // ray flickers between its two lengths.
                    float speed = (screenWidth * (4 + random.nextInt(2)) * 0.003f);
                    spirits[alpha][beta].x = (float) (orbits[alpha].x + (speed * (beta + 1) * Math.cos(spirits[alpha][beta].heading)));
                    spirits[alpha][beta].y = (float) (orbits[alpha].y + (speed * (beta + 1) * Math.sin(spirits[alpha][beta].heading)));

                }
                else if(spirits[alpha][beta].type == 1){
                    // Re-aims at nearestMonster every frame and moves 0.004·width, so it follows a
                    // new target as soon as nearestMonster changes.
                    double d = Math.atan2(monsters[nearestMonster].y - spirits[alpha][beta].y, monsters[nearestMonster].x - spirits[alpha][beta].x);
                    spirits[alpha][beta].heading = d;

                    float speed = (screenWidth * 0.004f);
                    spirits[alpha][beta].x += (speed * Math.cos(d));
                    spirits[alpha][beta].y += (speed * Math.sin(d));
                }
                else if(spirits[alpha][beta].type == 2){
                    // Keeps the heading from fireSpirit, outward from the hero through orbit 2. At
                    // 200 ms between shots, about 12 frames, the orbit turns about 24°, so
                    // successive shots fan out roughly 24 degrees apart.
                    float speed = (screenWidth * 0.005f);
                    spirits[alpha][beta].x += (speed * Math.cos(spirits[alpha][beta].heading));
                    spirits[alpha][beta].y += (speed * Math.sin(spirits[alpha][beta].heading));

                }
                else if(spirits[alpha][beta].type == 3){
                    // Speed grows by 0.00005·width per frame and the fall per frame is speed
                    // cubed. At width 1920 the step is about 0.9 px after 10 frames and 7.1 px
                    // after 20, so the drop accelerates sharply.
                    spirits[alpha][beta].speed += (screenWidth * 0.00005f);
                    spirits[alpha][beta].y += (spirits[alpha][beta].speed * spirits[alpha][beta].speed * spirits[alpha][beta].speed);
                }


                if(alpha == 3) {
                    if(spirits[alpha][beta].y > monsters[spirits[alpha][beta].target].y){
                        spirits[alpha][beta].free = true;
                    }
                }

                // General cull for all four types: anything more than a full screen from the hero
                // on either axis is freed.
                if(spirits[alpha][beta].x < (hero.x - screenWidth) || spirits[alpha][beta].x > (hero.x + screenWidth)
                        || spirits[alpha][beta].y < (hero.y - screenHeight) || spirits[alpha][beta].y > (hero.y + screenHeight)){
                    spirits[alpha][beta].free = true;
                }

            }

        }
    }


    /**
     * Drawing also advances game state: hero.combo here, and in the draw methods hero.animFrame,
     * monster animation, death bursts, damage popups, coin text, auraTimer and the start-screen
     * flashes. These counters run once per drawn frame.
     */
    public void drawFrame(Canvas canvas) {
        // The save is paired with the restore below, so shake and clip apply to the world layer
        // only.
        canvas.save();
        // shake the view while the hero is hit or a monster has just died
        if(hero.combo > 0) {
            // While hero.combo counts down from 30, the canvas jitters by up to
            // ±0.0004·width·combo per axis, fading as combo falls. This line is also where
            // hero.combo decreases.
            canvas.translate((random.nextFloat() - 0.5f) * screenWidth * 0.0008f * hero.combo, (random.nextFloat() - 0.5f) * screenWidth * 0.0008f * hero.combo);
            hero.combo--;
        }
        if(shake > 0.0f) {
            canvas.translate((random.nextFloat() - 0.5f) * screenWidth * 0.0025f * shake, (random.nextFloat() - 0.5f) * screenWidth * 0.0025f * shake);
            shake -= 1.0f;
        }
        // Keeps the shaken drawing inside the screen bounds.
        canvas.clipRect(0.0f, 0.0f, screenWidth, screenHeight, Region.Op.INTERSECT);
        // The camera puts the hero's world point at the screen centre; every world draw subtracts
        // cameraX and cameraY.
        float cameraX = hero.x - screenWidth / 2.0f;
        float cameraY = hero.y - screenHeight / 2.0f;
        drawBackground(canvas);
        drawGrid(canvas, cameraX, cameraY);
        // Between rounds only the background and floor are drawn under the start screen; boss
        // bullets appear only on bonus stages.
        if(gameActive) {
            drawMonsters(canvas, cameraX, cameraY);
            if(bonusStage) {
                drawSpiritBullets(canvas, cameraX, cameraY);
            }
            drawHero(canvas, cameraX, cameraY);
            drawParticles(canvas, cameraX, cameraY);
            drawCoins(canvas, cameraX, cameraY);
            drawOrbits(canvas, cameraX, cameraY);
            drawSpirits(canvas, cameraX, cameraY);
            drawAimCircle(canvas);
        }
        // Restoring before the HUD and start screen leaves them unshaken.
        canvas.restore();
        drawHud(canvas);
        drawStartScreen(canvas);
    }

    void drawBackground(Canvas canvas) {
        canvas.drawPaint(backgroundPaint);
    }

    /**
     * Draws every cell's tile at its top-left corner.
     */
    void drawGrid(Canvas canvas, float cameraX, float cameraY) {
        barPaint.setColor(getResources().getColor(R.color.white));
        barPaint.setStyle(Paint.Style.STROKE);
        for(int r=0; r < gridCells.size(); ++r) {

            float tx = gridCells.get(r).left - cameraX;
            float ty = gridCells.get(r).top - cameraY;

            // Tiles start at the cell's top and reach about 0.35 of a cell below it. Where that
            // overhang meets the next cell down, list order decides which tile shows on top.
            canvas.drawBitmap(tileBitmaps[gridCells.get(r).tile], tx, ty, null);
        }
    }

    /**
     * Draws the hero, its gun, health bar and lives count, plus the dodge label or red wash while
     * hero.combo runs. It also advances hero.animFrame.
     */
    void drawHero(Canvas canvas, float cameraX, float cameraY) {

        float heroCX = hero.x - cameraX;
        float heroCY = hero.y - cameraY;

        double degree = hero.aimAngle;
        double angleDegrees = Math.toDegrees(degree);

        // angleDegrees is the target angle, 0..360. Flipped bitmaps are used when the target
        // lies to the right (0–90° or 270–360°).
        if(degree < 0){
            angleDegrees += 360;
        }

        int animationFrame;
        // Ping-pong index: hero.animFrame runs 0..7 in steps of 0.3, giving frames 0, 1, 2, 3,
        // 2, 1, 0. Above 6, 6 − animFrame is negative and truncates to 0; the index stays in 0..3.
        animationFrame = (hero.animFrame<=3.0f) ? (int)hero.animFrame : (int)(6.0f - hero.animFrame);

        // Offset is frame 0's height minus this frame's height, zero or negative. It shifts each
        // taller frame up by its extra height on top of the centring.
        int offset = heroBitmaps[0].getHeight() - heroBitmaps[animationFrame].getHeight();

        // Half transparent for the 30 frames after checkHeroDodge or checkSpiritBulletHits sets
        // hero.combo, whether the hit was dodged or not.
        heroPaint.setAlpha((hero.combo>0) ? 128 : 255);
        // An aimAngle of −45° becomes 315°, which lies in the right-hand range, so the mirrored
        // frame is drawn; 180° keeps the plain frame.
        canvas.drawBitmap((((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? heroFlippedBitmaps[animationFrame] : heroBitmaps[animationFrame]), (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? heroCX - heroFlippedBitmaps[animationFrame].getWidth()/2.0f : heroCX - heroBitmaps[animationFrame].getWidth()/2.0f), heroCY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? heroFlippedBitmaps[animationFrame].getHeight()/2.0f : heroBitmaps[animationFrame].getHeight()/2.0f) + offset, heroPaint);

        // Advances 0.3 per drawn frame and wraps at 7, one walk cycle about every 23 frames.
        hero.animFrame = (hero.animFrame + 0.3f) % 7.0f;


        degree = hero.aimAngle;
        double gunDegree = Math.toDegrees(degree);

        if(degree < 0){
            gunDegree += 360;
        }


        canvas.save();
        // On the right, the mirrored gun turns by the full angle; on the left, the plain gun turns
        // by angle − 180°, so a target at 200° tilts it by 20°. The pivot is the hero centre,
        // lowered by 10 percent of the gun's height.
        canvas.rotate((float) (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? gunDegree : (gunDegree - 180)), heroCX, heroCY + (flippedGunBitmaps[0].getHeight() * 0.1f));
        canvas.drawBitmap((((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedGunBitmaps[0] : gunBitmaps[0]), (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? heroCX-flippedGunBitmaps[0].getWidth()/2.0f : heroCX-gunBitmaps[0].getWidth()/2.0f), heroCY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedGunBitmaps[0].getHeight()*0.4f : gunBitmaps[0].getHeight()*0.4f), null);
        canvas.restore();


        barPaint.setColor(getResources().getColor(R.color.pomeGranate));
        barPaint.setStyle(Paint.Style.FILL);
        // Health bar under the sprite: red at full width, gold at width times lives /
        // savedData.stage, then a grey outline. With stage 4 and 3 lives, gold covers 75 percent.
        // The 3 and 13 are pixel offsets below the sprite.
        canvas.drawRect(heroCX - (heroBitmaps[0].getWidth()/2.0f), heroCY + (heroBitmaps[0].getHeight()/2.0f) + 3, heroCX + (heroBitmaps[0].getWidth()/2.0f), heroCY + (heroBitmaps[0].getHeight()/2.0f) + 13, barPaint);
        canvas.drawRect(heroCX - (heroBitmaps[0].getWidth()/2.0f), heroCY + (heroBitmaps[0].getHeight()/2.0f) + 3, heroCX - (heroBitmaps[0].getWidth()/2.0f) + (heroBitmaps[0].getWidth() * ((float) hero.lives / MainActivity.savedData.stage)), heroCY + (heroBitmaps[0].getHeight()/2.0f) + 13, goldBarPaint);
        barPaint.setColor(getResources().getColor(R.color.darkGray));
        barPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(heroCX - (heroBitmaps[0].getWidth()/2.0f), 3 + (heroCY + (heroBitmaps[0].getHeight()/2.0f)), heroCX + (heroBitmaps[0].getWidth()/2.0f), heroCY + (heroBitmaps[0].getHeight()/2.0f) + 13, barPaint);


        whitePaint.setColor(getResources().getColor(R.color.white));
        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
        whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        whitePaint.setTextAlign(Paint.Align.CENTER);
        textBuilder.setLength(0);
        textBuilder.append(hero.lives);
        // The lives number sits at the gold bar's right end, so it moves left as lives drop.
        canvas.drawText(textBuilder.toString(), heroCX - (heroBitmaps[0].getWidth()/2.0f) + (heroBitmaps[0].getWidth() * ((float)hero.lives/MainActivity.savedData.stage)), heroCY + (heroBitmaps[0].getHeight()/2.0f) + 13, outlinePaint);
        canvas.drawText(textBuilder.toString(), heroCX - (heroBitmaps[0].getWidth()/2.0f) + (heroBitmaps[0].getWidth() * ((float)hero.lives/MainActivity.savedData.stage)), heroCY + (heroBitmaps[0].getHeight()/2.0f) + 13, whitePaint);


        // Both effects last the 30-frame hero.combo. With invulnerable set, the dodge label shows;
        // without it, the screen is washed red.
        if(hero.combo>0 && hero.invulnerable) {
            whitePaint.setColor(getResources().getColor(R.color.blueLight));
            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.9f);
            whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.9f);
            outlinePaint.setTextAlign(Paint.Align.CENTER);
            whitePaint.setTextAlign(Paint.Align.CENTER);
            textBuilder.setLength(0);
            textBuilder.append(appContext.getString(R.string.dodge));
            canvas.drawText(textBuilder.toString(), heroCX, heroCY - (heroBitmaps[0].getHeight()/2.0f), outlinePaint);
            canvas.drawText(textBuilder.toString(), heroCX, heroCY - (heroBitmaps[0].getHeight()/2.0f), whitePaint);
        }

        if(hero.combo > 0 && !hero.invulnerable) {
            canvas.drawPaint(hitFlashPaint);
        }


    }

    /**
     * Draws the controls in screen coordinates without the camera offset, though still inside the
     * shaken canvas. It draws the joystick ring, disc and thumb dot, then the fire circle, its
     * outer ring and the four spirit selector buttons.
     */
    void drawAimCircle(Canvas canvas) {
        aimPaint.setColor(getResources().getColor(R.color.blueLight));
        aimPaint.setStrokeWidth(screenWidth * 0.005f);
        aimPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(getHeroX(), getHeroY(), getAimRadius(), aimPaint);

        aimPaint.setARGB(50, 50, 50, 255);
        aimPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getHeroX(), getHeroY(), getAimRadius(), aimPaint);


        aimPaint.setColor(getResources().getColor(R.color.blueLight));
        canvas.drawCircle(aimX, aimY, screenWidth * 0.03f, aimPaint);



        aimPaint.setColor(getResources().getColor(R.color.pomeGranate));
        aimPaint.setStrokeWidth(screenWidth * 0.005f);
        aimPaint.setStyle(Paint.Style.STROKE);
        // After a fire tap auraTimer is 15, so the ring is 0.75 and the disc 0.9 of the aim
        // radius; both shrink back to 0.6 over 15 frames.
        canvas.drawCircle(getSpiritCenterX(), getSpiritCenterY(), getAimRadius() * (0.6f + (auraTimer * 0.01f)), aimPaint);

        aimPaint.setARGB(50, 255, 50, 50);
        aimPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getSpiritCenterX(), getSpiritCenterY(), getAimRadius() * (0.6f + (auraTimer * 0.02f)), aimPaint);

        auraTimer = (auraTimer > 0) ? --auraTimer : auraTimer;


        aimPaint.setARGB(120, 255, 255, 255);
        aimPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(getSpiritCenterX(), getSpiritCenterY(), getAimRadius() * 1.3f, aimPaint);

        int cnt = orbits.length;
        for(int i = 0; i < cnt; ++i) {
            // Selector buttons sit at 140°, 195°, 250° and 305° on a circle of 1.3 aim radii, with
            // screen y pointing down, so they sweep from lower left round the top to upper right.
            // onTouchEvent recomputes the same points for its hit tests.
            float cx = (float) (getSpiritCenterX() + ((getAimRadius() * 1.3f) * Math.cos(Math.toRadians(i * 55 + 140))));
            float cy = (float) (getSpiritCenterY() + ((getAimRadius() * 1.3f) * Math.sin(Math.toRadians(i * 55 + 140))));
            shapePaint.setStyle(Paint.Style.FILL);

            if(i == selectedSpirit) {
                shapePaint.setARGB(150, 0, 119, 255);
                canvas.drawCircle(cx, cy, monsterLevelBitmaps[i].getHeight() * 0.8f, shapePaint);

            }
            else {
                shapePaint.setARGB(150, 150, 150, 150);
                canvas.drawCircle(cx, cy, monsterLevelBitmaps[i].getHeight() * 0.7f, shapePaint);

            }

            shapePaint.setStyle(Paint.Style.STROKE);
            if(i == selectedSpirit) {
                shapePaint.setARGB(255, 255, 255, 255);
                shapePaint.setStrokeWidth(screenWidth * 0.006f);
                canvas.drawCircle(cx, cy, monsterLevelBitmaps[i].getHeight() * 0.8f, shapePaint);
            }
            else {
                shapePaint.setARGB(255, 255, 255, 255);
                shapePaint.setStrokeWidth(screenWidth * 0.002f);
                canvas.drawCircle(cx, cy, monsterLevelBitmaps[i].getHeight() * 0.7f, shapePaint);

            }

            canvas.drawBitmap(monsterLevelBitmaps[i], cx - (monsterLevelBitmaps[i].getWidth() / 2.0f), cy - (monsterLevelBitmaps[i].getHeight() / 2.0f), null);

        }


    }

    /**
     * Handles at most two pointers. During a round, the left half is the joystick and the right
     * half holds the fire circle and spirit selectors; between rounds, a tap hits the start button
     * or buys an upgrade. Returns true for every event so the view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int cnt = event.getPointerCount();
        // Pointers past the second are ignored.
        if(cnt > 2) {
            cnt = 2;
        }

        int actionindex = event.getAction() & MotionEvent.ACTION_MASK;

        switch(actionindex) {
            case MotionEvent.ACTION_MOVE:
                for(int i = 0; i < cnt; ++i) {
                    if(gameActive && touchPointerId == event.getPointerId(i)) {
                        aiming = true;
                        // Inside the aim radius the thumb follows the finger; outside it, the
                        // thumb is pinned to the ring on the same bearing. With centre (200, 700),
                        // radius 134.4 and a finger at (500, 700), the thumb lands at (334.4,
                        // 700).
                        if(distance(getHeroX(), getHeroY(), event.getX(i), event.getY(i)) <= getAimRadius()) {
                            aimX = event.getX(i);
                            aimY = event.getY(i);
                        }
                        else {
                            double degree = Math.atan2(event.getY(i) - getHeroY(), event.getX(i) - getHeroX());
                            aimX = (float) (getHeroX() + (getAimRadius() * Math.cos(degree)));
                            aimY = (float) (getHeroY() + (getAimRadius() * Math.sin(degree)));
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                if (gameActive) {
                    // A left-half press moves the joystick under the finger and claims pointer 0.
                    // The thumb starts on the centre, so the hero does not move until the finger
                    // drags past 1 percent of the width.
                    if (event.getX() <= (screenWidth / 2.0f)) {
                        touchPointerId = event.getPointerId(0);
                        heroX = event.getX();
                        heroY = event.getY();
                        aimX = heroX;
                        aimY = heroY;
                        aiming = true;

                    }
                    else {

                        // Selector taps are tested first and end the event. Picking a different
                        // type clears every spirit slot through resetSpiritCooldowns.
                        for(int i = 0; i < orbits.length; ++i) {
                            float cx = (float) (getSpiritCenterX() + ((getAimRadius() * 1.3f) * Math.cos(Math.toRadians(i * 55 + 140))));
                            float cy = (float) (getSpiritCenterY() + ((getAimRadius() * 1.3f) * Math.sin(Math.toRadians(i * 55 + 140))));

                            if(distance(cx, cy, event.getX(), event.getY()) <= (selectedOrbitBitmaps[i].getHeight() * 0.8f)) {
                                if(selectedSpirit != i) {
                                    resetSpiritCooldowns();
                                }
                                selectedSpirit = i;
                                return true;
                            }
                        }

                        // Within two aim radii of the fire centre, and not on a selector, a tap
                        // fires one particle at nearestMonster and pulses the ring.
                        if(distance(getSpiritCenterX(), getSpiritCenterY(), event.getX(), event.getY()) <= getAimRadius() * 2.0f) {
                            auraTimer = 15;
                            fireParticle();

                        }
                    }
                }
                else if(victoryTimer <= 0 && defeatTimer <= 0) {
                    // Start button: rebuilds the round in dependency order. resetHero and
                    // initOrbits come first, since resetSpiritCooldowns fires type 0 from orbit 0.
                    // initCoins and spawnMonsters read gridCells, and createSpiritGrid sizes its
                    // rows from the new monsters. gameActive goes true last, since the game loop
                    // and timer threads act only once it is.
                    if (pointInRect((screenWidth - startButtonBitmap.getWidth())/2.0f, screenHeight * 0.70f, (screenWidth + startButtonBitmap.getWidth())/2.0f, screenHeight * 0.70f + startButtonBitmap.getHeight(), event.getX(), event.getY())) {
                        aiming = false;
                        killCount = 0;
                        resetHero();
                        initOrbits();
                        initCoins();
                        spawnMonsters();
                        createParticles();
                        resetSpiritCooldowns();
                        createSpiritGrid();


                        gameActive = true;
                    }
                    else if(pointInRect(screenWidth * 0.10f, screenHeight * 0.14f, screenWidth * 0.30f, screenHeight * 0.42f, touchDownX, touchDownY)) {
                        // The price is the current level squared, so level 5 to 6 costs 25 coins;
                        // too few coins or a level at MAX_LEVEL makes the tap do nothing. The four
                        // columns across 0.14–0.42 of the height are gems, highScore, lives and
                        // stage, labelled power, critical hit, dodge and hp.
                        if(MainActivity.savedData.coins < MainActivity.savedData.gems * MainActivity.savedData.gems || MainActivity.savedData.gems >= MAX_LEVEL) {
                            return true;
                        }
                        // Starts the 30-frame sparkle over the bought icon in drawStartScreen.
                        powerFlash = 30;
                        MainActivity.savedData.coins -= (MainActivity.savedData.gems * MainActivity.savedData.gems);
                        MainActivity.savedData.gems++;
                        soundPool.play(upgradeSound, 1, 1, 0, 0, 1.0f);
                    }
                    else if(pointInRect(screenWidth * 0.30f, screenHeight * 0.14f, screenWidth * 0.50f, screenHeight * 0.42f, touchDownX, touchDownY)) {
                        if(MainActivity.savedData.coins < MainActivity.savedData.highScore * MainActivity.savedData.highScore || MainActivity.savedData.highScore >= MAX_LEVEL) {
                            return true;
                        }
                        critFlash = 30;
                        MainActivity.savedData.coins -= (MainActivity.savedData.highScore * MainActivity.savedData.highScore);
                        MainActivity.savedData.highScore++;
                        soundPool.play(upgradeSound, 1, 1, 0, 0, 1.0f);
                    }
                    else if(pointInRect(screenWidth * 0.50f, screenHeight * 0.14f, screenWidth * 0.70f, screenHeight * 0.42f, touchDownX, touchDownY)) {
                        if(MainActivity.savedData.coins < MainActivity.savedData.lives * MainActivity.savedData.lives || MainActivity.savedData.lives >= MAX_LEVEL) {
                            return true;
                        }
                        dodgeFlash = 30;
                        MainActivity.savedData.coins -= (MainActivity.savedData.lives * MainActivity.savedData.lives);
                        MainActivity.savedData.lives++;
                        soundPool.play(upgradeSound, 1, 1, 0, 0, 1.0f);
                    }
                    else if(pointInRect(screenWidth * 0.70f, screenHeight * 0.14f, screenWidth * 0.90f, screenHeight * 0.42f, touchDownX, touchDownY)) {
                        if(MainActivity.savedData.coins < MainActivity.savedData.stage * MainActivity.savedData.stage || MainActivity.savedData.stage >= MAX_LEVEL) {
                            return true;
                        }
                        lifeFlash = 30;
                        MainActivity.savedData.coins -= (MainActivity.savedData.stage * MainActivity.savedData.stage);
                        MainActivity.savedData.stage++;
                        soundPool.play(upgradeSound, 1, 1, 0, 0, 1.0f);
                    }
                    else {
                        // Spirit upgrades fill the lower band, one 0.2-width column per
                        // unlockedLevels entry starting at 0.10, at the same level-squared price.
                        // Any other start-screen tap is consumed with no effect.
                        for(int i=0; i < MainActivity.savedData.unlockedLevels.length; ++i) {
                            if (pointInRect(screenWidth * (0.10f + (0.2f * i)), screenHeight * 0.42f, screenWidth * (0.30f + (0.2f * i)), screenHeight * 0.70f, touchDownX, touchDownY)) {
                                if (MainActivity.savedData.coins < MainActivity.savedData.unlockedLevels[i] * MainActivity.savedData.unlockedLevels[i] || MainActivity.savedData.unlockedLevels[i] >= MAX_LEVEL) {
                                    return true;
                                }
                                spiritFlash[i] = 30;
                                MainActivity.savedData.coins -= (MainActivity.savedData.unlockedLevels[i] * MainActivity.savedData.unlockedLevels[i]);
                                MainActivity.savedData.unlockedLevels[i]++;
                                soundPool.play(upgradeSound, 1, 1, 0, 0, 1.0f);
                            }
                        }
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Another finger went down. Any pointer on the left half becomes the joystick
                // pointer, the last one scanned winning, without moving the centre. Only the
                // pointer that just went down is tested against the selectors and fire circle.
                if(gameActive){
                    for(int i = 0; i < cnt; ++i) {
                        if (event.getX(i) <= (screenWidth / 2.0f)) {
                            touchPointerId = event.getPointerId(i);
                        }
                        else {
                            if(event.getActionIndex() == i) {
                                for(int j = 0; j < orbits.length; ++j) {
                                    float cx = (float) (getSpiritCenterX() + ((getAimRadius() * 1.3f) * Math.cos(Math.toRadians(j * 55 + 140))));
                                    float cy = (float) (getSpiritCenterY() + ((getAimRadius() * 1.3f) * Math.sin(Math.toRadians(j * 55 + 140))));

                                    if(distance(cx, cy, event.getX(i), event.getY(i)) <= (selectedOrbitBitmaps[j].getHeight() * 0.8f)) {
                                        if(selectedSpirit != j) {
                                            resetSpiritCooldowns();
                                        }
                                        selectedSpirit = j;
                                        return true;
                                    }
                                }

                                if(distance(getSpiritCenterX(), getSpiritCenterY(), event.getX(i), event.getY(i)) <= getAimRadius() * 2.0f) {
                                    auraTimer = 15;
                                    fireParticle();

                                }
                            }
                        }
                    }
                }
                break;

            // Lifting the joystick finger while another stays down stops movement. The thumb is
            // set 0.1 px from the centre, under updateHeroTarget's 1-percent threshold, and the
            // centre stays where it was.
            case MotionEvent.ACTION_POINTER_UP:
                if(gameActive){
                    int actionIndex = event.getActionIndex();
                    for(int i = 0; i < cnt; ++i) {
                        if(touchPointerId == event.getPointerId(actionIndex)) {
                            aiming = false;
                            touchPointerId = -1;
                            double degree = Math.atan2(event.getY(actionIndex) - getHeroY(), event.getX(actionIndex) - getHeroX());
                            aimX = (float) (getHeroX() + (0.1f * Math.cos(degree)));
                            aimY = (float) (getHeroY() + (0.1f * Math.sin(degree)));
                        }
                    }
                }
                break;

            // Last finger up: if it was the joystick finger, movement stops, the centre returns to
            // its rest point at (0.15·width, 0.7·height), and the thumb is set 0.1 px off centre.
            case MotionEvent.ACTION_UP:
                if(gameActive && touchPointerId == event.getPointerId(0)) {
                    aiming = false;
                    touchPointerId = -1;
                    double degree = Math.atan2(event.getY() - getHeroY(), event.getX() - getHeroX());
                    heroX = screenWidth * 0.15f;
                    heroY = screenHeight * 0.70f;
                    aimX = (float) (getHeroX() + (0.1f * Math.cos(degree)));
                    aimY = (float) (getHeroY() + (0.1f * Math.sin(degree)));
                }
                break;
        }

        return true;
    }

    /**
     * Re-reads the view size and returns the joystick to its rest point, as the surface callbacks
     * do.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        screenWidth = getWidth();
        screenHeight = getHeight();
        heroX = screenWidth * 0.15f;
        heroY = screenHeight * 0.70f;
        aimX = getHeroX();
        aimY = getHeroY();
    }


    /**
     * Draws living monsters with health bar, hp text and, on regular stages, brackets around
     * nearestMonster; then death bursts and damage popups for all monsters. It also advances
     * animFrame, deathTimer and popup motion, so those only progress while frames are drawn.
     */
    void drawMonsters(Canvas canvas, float cameraX, float cameraY) {
        int  oldCnt = monsters.length;
        double angleDegrees;
        int animationFrame;

        for(int i = 0; i < oldCnt; ++i) {
            if(!monsters[i].dead) {

                double degree = monsters[i].heading;
                angleDegrees = Math.toDegrees(degree);

                if(degree < 0) {
                    angleDegrees += 360;
                }

                // Same ping-pong index as the hero. The boss (moveMode 0) animates twice as fast, and
                // animation holds while combo > 0.
                animationFrame = (int) ((monsters[i].animFrame <= 3.0f) ? monsters[i].animFrame : 6.0f - monsters[i].animFrame);

                // While combo > 0 the sprite flashes. SRC_IN with white paints it solid white, and
                // on every fifth value MULTIPLY by white leaves it unchanged. Counting down from
                // 10: normal at 10, white from 9 to 6, normal at 5, white from 4 to 1.
                monsterPaint.setColorFilter(monsters[i].combo>0 ? ((monsters[i].combo % 5 == 0) ? new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY) :  new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN)) : null);
                canvas.drawBitmap(((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[animationFrame] : monsterBitmaps[animationFrame], monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[animationFrame].getWidth() / 2.0f : monsterBitmaps[animationFrame].getWidth() / 2.0f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[animationFrame].getHeight() / 2.0f : monsterBitmaps[animationFrame].getHeight() / 2.0f), monsterPaint);

                if(monsters[i].combo==0) {
                    // Animation advances only while combo is 0, so the frame holds during
                    // knockback.
                    monsters[i].animFrame = (monsters[i].moveMode==0) ? (monsters[i].animFrame + 0.4f) % 7 : (monsters[i].animFrame + 0.2f) % 7;
                }

                if(monsters[i].hp > 0) {
                    barPaint.setColor(getResources().getColor(R.color.pomeGranate));
                    barPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() / 2.0f : monsterBitmaps[0].getWidth() / 2.0f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() / 2.0f : monsterBitmaps[0].getHeight() / 2.0f) + 3, monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() / 2.0f : monsterBitmaps[0].getWidth() / 2.0f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() / 2.0f : monsterBitmaps[0].getHeight() / 2.0f) + 13, barPaint);
                    // The gold bar's width is the sprite width times hp / maxHp, and the hp number
                    // is drawn at its right end.
                    canvas.drawRect(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() / 2.0f : monsterBitmaps[0].getWidth() / 2.0f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() / 2.0f : monsterBitmaps[0].getHeight() / 2.0f) + 3, monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() / 2.0f : monsterBitmaps[0].getWidth() / 2.0f) + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() : monsterBitmaps[0].getWidth()) * (monsters[i].hp / monsters[i].maxHp), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() / 2.0f : monsterBitmaps[0].getHeight() / 2.0f) + 13, goldBarPaint);
                    barPaint.setColor(getResources().getColor(R.color.darkGray));
                    barPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() / 2.0f : monsterBitmaps[0].getWidth() / 2.0f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() / 2.0f : monsterBitmaps[0].getHeight() / 2.0f) + 3, monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() / 2.0f : monsterBitmaps[0].getWidth() / 2.0f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() / 2.0f : monsterBitmaps[0].getHeight() / 2.0f) + 13, barPaint);


                    whitePaint.setColor(getResources().getColor(R.color.white));
                    outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                    whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                    outlinePaint.setTextAlign(Paint.Align.CENTER);
                    whitePaint.setTextAlign(Paint.Align.CENTER);
                    textBuilder.setLength(0);
                    textBuilder.append(monsters[i].hp);
                    canvas.drawText(textBuilder.toString(), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() / 2.0f : monsterBitmaps[0].getWidth() / 2.0f) + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() : monsterBitmaps[0].getWidth()) * (monsters[i].hp / monsters[i].maxHp), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() / 2.0f : monsterBitmaps[0].getHeight() / 2.0f) + 13, outlinePaint);
                    canvas.drawText(textBuilder.toString(), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() / 2.0f : monsterBitmaps[0].getWidth() / 2.0f) + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() : monsterBitmaps[0].getWidth()) * (monsters[i].hp / monsters[i].maxHp), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() / 2.0f : monsterBitmaps[0].getHeight() / 2.0f) + 13, whitePaint);
                }


                // target brackets around the monster the hero aims at
                if (!bonusStage && i == nearestMonster) {
                    // Each corner is an L of two 0.3-long arms: the top corners sit at ±0.7 of the
                    // sprite width and −0.7 of its height, the bottom ones at +0.9 of the height.
                    // They are drawn thick and black, then again thinner and white, for a bordered
                    // bracket.
                    monsterPaint.setColor(getResources().getColor(R.color.black));
                    monsterPaint.setStrokeWidth(screenWidth * 0.008f);
                    canvas.drawLine(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.4f : monsterBitmaps[0].getHeight() * 0.4f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.4f : monsterBitmaps[0].getWidth() * 0.4f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.4f : monsterBitmaps[0].getWidth() * 0.4f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.4f : monsterBitmaps[0].getHeight() * 0.4f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.6f : monsterBitmaps[0].getHeight() * 0.6f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.4f : monsterBitmaps[0].getWidth() * 0.4f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.4f : monsterBitmaps[0].getWidth() * 0.4f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.6f : monsterBitmaps[0].getHeight() * 0.6f), monsterPaint);
                    monsterPaint.setColor(getResources().getColor(R.color.white));
                    monsterPaint.setStrokeWidth(screenWidth * 0.005f);
                    canvas.drawLine(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.4f : monsterBitmaps[0].getHeight() * 0.4f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.4f : monsterBitmaps[0].getWidth() * 0.4f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.4f : monsterBitmaps[0].getWidth() * 0.4f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.7f : monsterBitmaps[0].getHeight() * 0.7f), monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.4f : monsterBitmaps[0].getHeight() * 0.4f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.6f : monsterBitmaps[0].getHeight() * 0.6f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsters[i].x - cameraX + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.4f : monsterBitmaps[0].getWidth() * 0.4f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.4f : monsterBitmaps[0].getWidth() * 0.4f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsterPaint);
                    canvas.drawLine(monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.9f : monsterBitmaps[0].getHeight() * 0.9f), monsters[i].x - cameraX - (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getWidth() * 0.7f : monsterBitmaps[0].getWidth() * 0.7f), monsters[i].y - cameraY + (((angleDegrees >= 0 && angleDegrees < 90) || (angleDegrees >= 270 && angleDegrees < 360)) ? flippedMonsterBitmaps[0].getHeight() * 0.6f : monsterBitmaps[0].getHeight() * 0.6f), monsterPaint);
                }

            }
        }

        for(int i = 0; i < oldCnt; ++i) {
            // Death burst: ten dots spread (120 − deathTimer)·0.001·width from the centre and fade once
            // deathTimer drops below 60.
            if (monsters[i].dead && monsters[i].deathTimer > 0) {

                for (int j = 0; j < 10; ++j) {
                    particlePaint.setColor(j % 2 == 0 ? getResources().getColor(R.color.gold) : getResources().getColor(R.color.white));
                    // Alpha follows deathTimer below 60, so the dots fade from 56 down to 4 over
                    // the last frames.
                    if (monsters[i].deathTimer < 60) {
                       particlePaint.setAlpha(monsters[i].deathTimer);
                    }
                    double degree = Math.toRadians(j * 36);
                    float x = (float) (monsters[i].x + (screenWidth * 0.001f * (120 - monsters[i].deathTimer) * Math.cos(degree)));
                    float y = (float) (monsters[i].y + (screenWidth * 0.001f * (120 - monsters[i].deathTimer) * Math.sin(degree)));
                    canvas.drawCircle(x - cameraX, y - cameraY, screenWidth * 0.008f, particlePaint);
                }

                whitePaint.setColor(getResources().getColor(R.color.gold));
                outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                outlinePaint.setTextAlign(Paint.Align.CENTER);
                whitePaint.setTextAlign(Paint.Align.CENTER);
                textBuilder.setLength(0);
                textBuilder.append(appContext.getString(R.string.gold)).append(" +").append(bonusStage ? 150 * (MainActivity.savedData.saveVersion) : 3 * (MainActivity.savedData.saveVersion));
                // The gold text starts 0.01·width below the centre at deathTimer 120 and rises
                // 0.002·width per frame.
                canvas.drawText(textBuilder.toString(), monsters[i].x - cameraX, monsters[i].y - cameraY - (screenWidth * 0.0005f * (100 - monsters[i].deathTimer)), outlinePaint);
                canvas.drawText(textBuilder.toString(), monsters[i].x - cameraX, monsters[i].y - cameraY - (screenWidth * 0.0005f * (100 - monsters[i].deathTimer)), whitePaint);

                // Four per frame from 120 gives 30 frames, after which the burst and text stop.
                monsters[i].deathTimer -= 4;

            }

            for(int j = 0; j < monsters[i].popups.length; ++j) {
                // Popups are drawn for living and dead monsters alike, so a killing blow's number
                // still plays out.
                if(monsters[i].popups[j].timer > 0) {

                    // critical marks a critical-hit popup, drawn larger with the critical_hit
                    // label.
                    if(monsters[i].popups[j].critical) {
                        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8f);
                        whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8f);
                        whitePaint.setColor(getResources().getColor(R.color.pomeGranate));
                        textBuilder.setLength(0);
                        textBuilder.append(appContext.getString(R.string.critical_hit)).append(" -").append(monsters[i].popups[j].value);
                    }
                    else {
                        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                        whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                        whitePaint.setColor(getResources().getColor(R.color.carrot));
                        textBuilder.setLength(0);
                        textBuilder.append("-").append(monsters[i].popups[j].value);
                    }
                    // velocityY gains 0.0005·width each frame. A start of −5 to −10 such units
                    // rises for 5 to 10 frames, then falls until the 20-frame timer ends.
                    monsters[i].popups[j].x += monsters[i].popups[j].velocityX;
                    monsters[i].popups[j].y += monsters[i].popups[j].velocityY;
                    monsters[i].popups[j].velocityY += screenWidth * 0.0005f;
                    canvas.drawText(textBuilder.toString(), monsters[i].popups[j].x - cameraX, monsters[i].popups[j].y - cameraY, outlinePaint);
                    canvas.drawText(textBuilder.toString(), monsters[i].popups[j].x - cameraX, monsters[i].popups[j].y - cameraY, whitePaint);

                    monsters[i].popups[j].timer--;
                }
            }


        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
        // Zero sizes are ignored, so a 0×0 callback keeps the last good size.
        if (w > 0 && h > 0) {
            screenWidth = w;
            screenHeight = h;
            heroX = screenWidth * 0.15f;
            heroY = screenHeight * 0.70f;
            aimX = getHeroX();
            aimY = getHeroY();
        }
    }

    /**
     * Sets the size and joystick rest point, then starts the loader and the game thread on the
     * first surface only. A later surface reuses the running loop, which waits for a valid surface
     * before locking a canvas.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        screenWidth = getWidth();
        screenHeight = getHeight();
        heroX = screenWidth * 0.15f;
        heroY = screenHeight * 0.70f;
        aimX = getHeroX();
        aimY = getHeroY();

        if(needsStart) {
            new LoadAssetsTask().execute();
            gameThread = new Thread(this);
            gameThread.start();
            needsStart = false;
        }

    }

    /**
     * Nothing is stopped here: run() checks getSurface().isValid() before locking and before
     * posting, and skips drawing while the surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Shown only between rounds with both end timers at 0. It draws the panel, the four upgrade
     * columns and the spirit columns with current level, effect and level-squared price, and the
     * start button. The panel's rectangles match the tap areas in onTouchEvent.
     */
    void drawStartScreen(Canvas canvas) {
        if(!gameActive && (victoryTimer == 0 && defeatTimer == 0))  {

            canvas.drawBitmap(startButtonBitmap, (screenWidth-startButtonBitmap.getWidth())/2.0f, screenHeight * 0.71f, null);

            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setARGB(128, 70, 70, 70);
            canvas.drawRect(screenWidth * 0.10f, screenHeight * 0.14f, screenWidth * 0.90f, screenHeight * 0.70f, shapePaint);

            shapePaint.setARGB(128, 255, 255, 255);
            canvas.drawRect(screenWidth * 0.10f, screenHeight * 0.42f, screenWidth * 0.90f, screenHeight * 0.425f, shapePaint);

            canvas.drawRect(screenWidth * 0.30f, screenHeight * 0.20f, screenWidth * 0.303f, screenHeight * 0.65f, shapePaint);
            canvas.drawRect(screenWidth * 0.50f, screenHeight * 0.20f, screenWidth * 0.503f, screenHeight * 0.65f, shapePaint);
            canvas.drawRect(screenWidth * 0.70f, screenHeight * 0.20f, screenWidth * 0.703f, screenHeight * 0.65f, shapePaint);


            // A purchase sets its flash to 30. The sparkle's stroke is 0.02·font·flash, thinning
            // each frame, and a random blue channel makes it flicker.
            if(powerFlash > 0) {
                whitePaint.setARGB(128, 253, 231, random.nextInt(256));
                whitePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.02f * powerFlash);
                drawSparkle(screenWidth * 0.20f, screenHeight * 0.25f, canvas, whitePaint);
                powerFlash--;
            }
            canvas.drawBitmap(upgradePowerBitmap, screenWidth * 0.20f - upgradePowerBitmap.getWidth()/2.0f, screenHeight * 0.26f - upgradePowerBitmap.getHeight()/2.0f, null);

            if(critFlash > 0) {
                whitePaint.setARGB(128, 253, 231, random.nextInt(256));
                whitePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.02f * critFlash);
                drawSparkle(screenWidth * 0.40f, screenHeight * 0.25f, canvas, whitePaint);
                critFlash--;
            }
            canvas.drawBitmap(upgradeCritBitmap, screenWidth * 0.40f - upgradeCritBitmap.getWidth()/2.0f, screenHeight * 0.26f - upgradeCritBitmap.getHeight()/2.0f, null);

            if(dodgeFlash > 0) {
                whitePaint.setARGB(128, 253, 231, random.nextInt(256));
                whitePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.02f * dodgeFlash);
                drawSparkle(screenWidth * 0.60f, screenHeight * 0.25f, canvas, whitePaint);
                dodgeFlash--;
            }
            canvas.drawBitmap(upgradeDodgeBitmap, screenWidth * 0.60f - upgradeDodgeBitmap.getWidth()/2.0f, screenHeight * 0.26f - upgradeDodgeBitmap.getHeight()/2.0f, null);

            if(lifeFlash > 0) {
                whitePaint.setARGB(128, 253, 231, random.nextInt(256));
                whitePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.02f * lifeFlash);
                drawSparkle(screenWidth * 0.80f, screenHeight * 0.25f, canvas, whitePaint);
                lifeFlash--;
            }
            canvas.drawBitmap(upgradeLifeBitmap, screenWidth * 0.80f - upgradeLifeBitmap.getWidth()/2.0f, screenHeight * 0.26f - upgradeLifeBitmap.getHeight()/2.0f, null);


            whitePaint.setColor(getResources().getColor(R.color.white));
            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
            whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
            outlinePaint.setTextAlign(Paint.Align.CENTER);
            whitePaint.setTextAlign(Paint.Align.CENTER);
            textBuilder.setLength(0);
            textBuilder.append("LV.").append(MainActivity.savedData.gems).append("  ").append(appContext.getString(R.string.power));
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.20f), screenHeight * 0.26f - upgradePowerBitmap.getHeight()/2.0f - 10, outlinePaint);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.20f), screenHeight * 0.26f - upgradePowerBitmap.getHeight()/2.0f - 10, whitePaint);

            textBuilder.setLength(0);
            textBuilder.append("LV.").append(MainActivity.savedData.highScore).append("  ").append(appContext.getString(R.string.critical_hit));
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.40f), screenHeight * 0.26f - upgradeCritBitmap.getHeight()/2.0f - 10, outlinePaint);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.40f), screenHeight * 0.26f - upgradeCritBitmap.getHeight()/2.0f - 10, whitePaint);

            textBuilder.setLength(0);
            textBuilder.append("LV.").append(MainActivity.savedData.lives).append("  ").append(appContext.getString(R.string.dodge));
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.60f), screenHeight * 0.26f - upgradeCritBitmap.getHeight()/2.0f - 10, outlinePaint);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.60f), screenHeight * 0.26f - upgradeCritBitmap.getHeight()/2.0f - 10, whitePaint);

            textBuilder.setLength(0);
            textBuilder.append("LV.").append(MainActivity.savedData.stage).append("  ").append(appContext.getString(R.string.hp));
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.80f), screenHeight * 0.26f - upgradeLifeBitmap.getHeight()/2.0f - 10, outlinePaint);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.80f), screenHeight * 0.26f - upgradeLifeBitmap.getHeight()/2.0f - 10, whitePaint);


            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.4f);
            whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.4f);

            textBuilder.setLength(0);
            // Reads "level → level + 1" below MAX_LEVEL, then just the level.
            textBuilder.append((MainActivity.savedData.gems < MAX_LEVEL) ? appContext.getString(R.string.power) +"  "+MainActivity.savedData.gems +"  "+"\u2192"+"  " + (MainActivity.savedData.gems +1)  : appContext.getString(R.string.power) +"  "+MainActivity.savedData.gems);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.20f), screenHeight * 0.26f + (upgradePowerBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) / 2.0f, whitePaint);

            textBuilder.setLength(0);
            // Critical chance is highScore/3 percent, rounded to two places: highScore 10 shows
            // 3.33% → 3.67%. checkParticleHits rolls against highScore/3.
            textBuilder.append((MainActivity.savedData.highScore < MAX_LEVEL) ? Math.round((MainActivity.savedData.highScore / 3.0f) * 100)/100.0f +"%"+"  \u2192  " + Math.round(((MainActivity.savedData.highScore +1) / 3.0f) * 100)/100.0f  +"%" : Math.round((MainActivity.savedData.highScore/3.0f) * 100)/100.0f +"%");
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.40f), screenHeight * 0.26f + (upgradeCritBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) / 2.0f, whitePaint);

            textBuilder.setLength(0);
            // Dodge is lives/2 percent: lives 7 shows 3.5% → 4.0%. checkHeroDodge and
            // checkSpiritBulletHits roll against lives/2.
            textBuilder.append((MainActivity.savedData.lives < MAX_LEVEL)  ? Math.round((MainActivity.savedData.lives/2.0f) * 100)/100.0f +"%"+"  \u2192  " + Math.round(((MainActivity.savedData.lives +1)/2.0f) * 100)/100.0f  +"%" : Math.round((MainActivity.savedData.lives/2.0f) * 100)/100.0f +"%");
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.60f), screenHeight * 0.26f + (upgradeDodgeBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) / 2.0f, whitePaint);

            textBuilder.setLength(0);
            textBuilder.append((MainActivity.savedData.stage < MAX_LEVEL) ? appContext.getString(R.string.hp) +"  "+MainActivity.savedData.stage +"  "+"\u2192"+"  " + (MainActivity.savedData.stage +1) : appContext.getString(R.string.hp) +"  "+MainActivity.savedData.stage);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.80f), screenHeight * 0.26f + (upgradeLifeBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) / 2.0f, whitePaint);


            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
            whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
            whitePaint.setColor(getResources().getColor(R.color.gold));
            textBuilder.setLength(0);
            // The price line shows level squared with the gold string, or max_level at the cap:
            // gems 6 shows 36.
            textBuilder.append(MainActivity.savedData.gems < MAX_LEVEL ? MainActivity.savedData.gems*MainActivity.savedData.gems + appContext.getString(R.string.gold) : appContext.getString(R.string.max_level));
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.20f), screenHeight * 0.26f + (upgradePowerBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, outlinePaint);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.20f), screenHeight * 0.26f + (upgradePowerBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, whitePaint);

            textBuilder.setLength(0);
            textBuilder.append(MainActivity.savedData.highScore < MAX_LEVEL ? MainActivity.savedData.highScore*MainActivity.savedData.highScore + appContext.getString(R.string.gold) : appContext.getString(R.string.max_level));
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.40f), screenHeight * 0.26f + (upgradeCritBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, outlinePaint);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.40f), screenHeight * 0.26f + (upgradeCritBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, whitePaint);

            textBuilder.setLength(0);
            textBuilder.append(MainActivity.savedData.lives < MAX_LEVEL ? MainActivity.savedData.lives*MainActivity.savedData.lives + appContext.getString(R.string.gold) : appContext.getString(R.string.max_level));
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.60f), screenHeight * 0.26f + (upgradeDodgeBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, outlinePaint);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.60f), screenHeight * 0.26f + (upgradeDodgeBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, whitePaint);

            textBuilder.setLength(0);
            textBuilder.append(MainActivity.savedData.stage < MAX_LEVEL ? MainActivity.savedData.stage*MainActivity.savedData.stage + appContext.getString(R.string.gold) : appContext.getString(R.string.max_level));
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.80f), screenHeight * 0.26f + (upgradeLifeBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, outlinePaint);
            canvas.drawText(textBuilder.toString(), (screenWidth * 0.80f), screenHeight * 0.26f + (upgradeLifeBitmap.getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, whitePaint);




            whitePaint.setColor(getResources().getColor(R.color.white));
            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
            whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);

            for(int i=0; i < MainActivity.savedData.unlockedLevels.length; ++i) {
                textBuilder.setLength(0);
                // Names come from the spirit string array, one per unlockedLevels entry, so that
                // array needs at least as many entries.
                String[] spiritNames = getResources().getStringArray(R.array.spirit);
                textBuilder.append("LV.").append(MainActivity.savedData.unlockedLevels[i]).append("  ").append(spiritNames[i]);
                canvas.drawText(textBuilder.toString(), (screenWidth * (0.20f + (0.2f * i))), screenHeight * 0.54f - (monsterLevelBitmaps[0].getHeight()/2.0f) - 10, outlinePaint);
                canvas.drawText(textBuilder.toString(), (screenWidth * (0.20f + (0.2f * i))), screenHeight * 0.54f - (monsterLevelBitmaps[0].getHeight()/2.0f) - 10, whitePaint);
            }

            for(int i=0; i < MainActivity.savedData.unlockedLevels.length; ++i) {
                if(spiritFlash[i] > 0) {
                    whitePaint.setARGB(128, 253, 231, random.nextInt(256));
                    whitePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.02f * spiritFlash[i]);
                    drawSparkle(screenWidth * (0.20f + (0.2f * i)), screenHeight * 0.54f, canvas, whitePaint);
                    spiritFlash[i]--;
                }

                canvas.drawBitmap(monsterLevelBitmaps[i], screenWidth * (0.20f + (0.2f * i)) - monsterLevelBitmaps[i].getWidth()/2.0f, screenHeight * 0.54f - monsterLevelBitmaps[i].getHeight()/2.0f, null);
            }

            for(int i=0; i < MainActivity.savedData.unlockedLevels.length; ++i) {
                outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.4f);
                whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.4f);

                whitePaint.setColor(getResources().getColor(R.color.white));

                textBuilder.setLength(0);
                // Type 2 at level 4 reads "power 8 → 10", and type 3 at level 4 reads "power 12 →
                // 15".
                if(i==2) {
                    textBuilder.append((MainActivity.savedData.unlockedLevels[i] < MAX_LEVEL) ? appContext.getString(R.string.power) +"  "+(MainActivity.savedData.unlockedLevels[i]*2) +"  "+"\u2192"+"  " + ((MainActivity.savedData.unlockedLevels[i]+1)*2) : appContext.getString(R.string.power) +"  "+(MainActivity.savedData.unlockedLevels[i]*2));
                }
                else if(i==3){
                    textBuilder.append((MainActivity.savedData.unlockedLevels[i] < MAX_LEVEL) ? appContext.getString(R.string.power) +"  "+(MainActivity.savedData.unlockedLevels[i]*3) +"  "+"\u2192"+"  " + ((MainActivity.savedData.unlockedLevels[i]+1)*3) : appContext.getString(R.string.power) +"  "+(MainActivity.savedData.unlockedLevels[i]*3));
                }
                else {
                    textBuilder.append((MainActivity.savedData.unlockedLevels[i] < MAX_LEVEL) ? appContext.getString(R.string.power) +"  "+MainActivity.savedData.unlockedLevels[i] +"  "+"\u2192"+"  " + (MainActivity.savedData.unlockedLevels[i]+1) : appContext.getString(R.string.power) +"  "+MainActivity.savedData.unlockedLevels[i]);
                }
                canvas.drawText(textBuilder.toString(), (screenWidth * (0.20f + (0.2f * i))), screenHeight * 0.54f + (monsterLevelBitmaps[0].getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) / 2.0f, whitePaint);

                outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                whitePaint.setColor(getResources().getColor(R.color.gold));
                textBuilder.setLength(0);
                textBuilder.append(MainActivity.savedData.unlockedLevels[i] < MAX_LEVEL ? MainActivity.savedData.unlockedLevels[i]*MainActivity.savedData.unlockedLevels[i] + appContext.getString(R.string.gold) : appContext.getString(R.string.max_level));
                canvas.drawText(textBuilder.toString(), (screenWidth * (0.20f + (0.2f * i))), screenHeight * 0.54f + (monsterLevelBitmaps[0].getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, outlinePaint);
                canvas.drawText(textBuilder.toString(), (screenWidth * (0.20f + (0.2f * i))), screenHeight * 0.54f + (monsterLevelBitmaps[0].getHeight()/2.0f) + getResources().getDimensionPixelSize(R.dimen.myFontSize) + 10, whitePaint);

            }


        }
    }

    /**
     * Twelve rays from (cx, cy): to the four screen corners, the four edge midpoints, and the
     * points straight above, below, left and right on the edges.
     */
    void drawSparkle(float cx, float cy, Canvas canvas, Paint paint) {
        canvas.drawLine(cx, cy, 0, 0, paint);
        canvas.drawLine(cx, cy, cx, 0, paint);
        canvas.drawLine(cx, cy, screenWidth/2f, 0, paint);
        canvas.drawLine(cx, cy, screenWidth, 0, paint);

        canvas.drawLine(cx, cy, 0, cy, paint);
        canvas.drawLine(cx, cy, screenWidth, cy, paint);

        canvas.drawLine(cx, cy, 0, screenHeight/2f, paint);
        canvas.drawLine(cx, cy, screenWidth, screenHeight/2f, paint);

        canvas.drawLine(cx, cy, 0, screenHeight, paint);
        canvas.drawLine(cx, cy, cx, screenHeight, paint);
        canvas.drawLine(cx, cy, screenWidth/2f, screenHeight, paint);
        canvas.drawLine(cx, cy, screenWidth, screenHeight, paint);
    }

    /**
     * Draws each flying particle turned to its heading plus 180°, pivoting 10 percent of the
     * sprite height below its point.
     */
    void drawParticles(Canvas canvas, float cameraX, float cameraY) {
        int cnt = particles.length;
        for(int i = 0; i < cnt; ++i) {
            if(!particles[i].free){
                double degree = particles[i].heading < 0.0 ? Math.toDegrees(particles[i].heading) + 360.0 : Math.toDegrees(particles[i].heading);
                float x = particles[i].x - cameraX;
                float y = particles[i].y - cameraY;
                canvas.save();
                canvas.rotate((float) (degree + 180.0), x, y + (particleBitmaps[particleFrame].getHeight()*0.1f));
                canvas.drawBitmap(particleBitmaps[particleFrame], x - particleBitmaps[particleFrame].getWidth()/2.0f, y - (particleBitmaps[particleFrame].getHeight()*0.4f), null);
                canvas.restore();
            }
        }

    }

    /**
     * Starts a fresh looping menu track. Callers reach it after the stage track was released and
     * the field nulled, by checkStageClear or the defeat branch in run().
     */
    void playForestMusic() {
        music = MediaPlayer.create(appContext, R.raw.forest_frolic_loop);
        music.setVolume(1.0f,1.0f);
        music.setLooping(true);
        music.start();
    }

    /**
     * Uncollected coins (alive false) are drawn at their world spot. A collected coin shows "gold
     * +5·saveVersion" rising for 20 frames as age drops by 5 from 100; saveVersion 3 shows +15,
     * the amount checkCoinPickup added.
     */
    void drawCoins(Canvas canvas, float cameraX, float cameraY) {
        int cnt = coins.length;
        for(int i = 0; i < cnt; ++i){
            if(!coins[i].alive){
                canvas.drawBitmap(coinBitmap, (coins[i].x - cameraX) - coinBitmap.getWidth()/2.0f, (coins[i].y - cameraY) - coinBitmap.getHeight()/2.0f, null);
            }
        }
        for(int i = 0; i < cnt; ++i){
            if(coins[i].alive && coins[i].age > 0){

                whitePaint.setColor(getResources().getColor(R.color.gold));
                outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.5f);
                outlinePaint.setTextAlign(Paint.Align.CENTER);
                whitePaint.setTextAlign(Paint.Align.CENTER);
                textBuilder.setLength(0);
                textBuilder.append(appContext.getString(R.string.gold)).append(" +").append(MainActivity.savedData.saveVersion * 5);
                canvas.drawText(textBuilder.toString(), (coins[i].x - cameraX), (coins[i].y - cameraY) - (screenWidth * 0.0005f * (100 - coins[i].age)), outlinePaint);
                canvas.drawText(textBuilder.toString(), (coins[i].x - cameraX), (coins[i].y - cameraY) - (screenWidth * 0.0005f * (100 - coins[i].age)), whitePaint);

                coins[i].age -= 5;

            }
        }


    }

    /**
     * Only the selected type's orbit marker is drawn, though all four orbits move.
     */
    void drawOrbits(Canvas canvas, float cameraX, float cameraY) {
        for(int i = 0; i < orbits.length; ++i) {
            if(i == selectedSpirit) {
                canvas.drawBitmap(selectedOrbitBitmaps[i], orbits[i].x - cameraX - selectedOrbitBitmaps[i].getWidth()/2.0f, orbits[i].y - cameraY - selectedOrbitBitmaps[i].getHeight()/2.0f, null);
            }
        }
    }

    /**
     * Only selectedSpirit's slots are drawn, each with orbitIconBitmaps[type] as its sprite.
     */
    void drawSpirits(Canvas canvas, float cameraX, float cameraY) {
        int cnt = spirits.length;
        for(int i = 0; i < cnt; ++i) {
            if(i == selectedSpirit) {
                for(int j = 0; j < spiritSlotCount(i); ++j) {
                    if(!spirits[i][j].free) {
                        Bitmap bitmap = orbitIconBitmaps[spirits[i][j].type];
                        canvas.drawBitmap(bitmap, spirits[i][j].x - cameraX - bitmap.getWidth()/2.0f, spirits[i][j].y - cameraY - bitmap.getHeight()/2.0f, null);
                    }
                }
            }
        }
    }

    /**
     * Launches the next ring slot from the hero toward nearestMonster, reusing the oldest slot
     * after ten shots. The heading is fixed at launch, so the particle does not follow its target.
     */
    public void fireParticle() {
        soundPool.play(bulletSound, 1, 1, 0, 0, 1.0f);

        particles[particleIndex].x = hero.x;
        particles[particleIndex].y = hero.y;

        particles[particleIndex].heading = Math.atan2(monsters[nearestMonster].y - particles[particleIndex].y, monsters[nearestMonster].x - particles[particleIndex].x);
        particles[particleIndex].free = false;
        particleIndex = (particleIndex + 1) % particles.length;
    }

    /**
     * Each living monster puts one bullet at its position into its next ring slot, heading the way
     * the monster last moved. The 30 slots per monster wrap, reusing the oldest.
     */
    public void fireSpiritBullets() {

        int cnt = monsters.length;
        for(int i= 0; i < cnt; ++i) {

            if(!monsters[i].dead) {
                spiritBulletsUnused[i][spiritBulletIndex[i]].x = monsters[i].x;
                spiritBulletsUnused[i][spiritBulletIndex[i]].y = monsters[i].y;
                spiritBulletsUnused[i][spiritBulletIndex[i]].heading = monsters[i].heading;
                spiritBulletsUnused[i][spiritBulletIndex[i]].free = false;


                spiritBulletIndex[i] = (spiritBulletIndex[i] + 1) % spiritBulletsUnused[i].length;
            }
        }
    }

    /**
     * Draws each flying boss bullet centred on its world point.
     */
    void drawSpiritBullets(Canvas canvas, float cameraX, float cameraY) {
        for(int o = 0; o < spiritBulletsUnused.length; ++o) {
            for(int j = 0; j < spiritBulletsUnused[o].length; ++j) {
                if(!spiritBulletsUnused[o][j].free){
                    canvas.drawBitmap(spiritBulletBitmap, (spiritBulletsUnused[o][j].x - cameraX) - spiritBulletBitmap.getWidth()/2.0f, (spiritBulletsUnused[o][j].y - cameraY) - spiritBulletBitmap.getHeight()/2.0f, null);
                }
            }
        }


    }

    /**
     * The parameter shadows the field. spiritIndex is the type (0..3), and this.spiritIndex[type]
     * is that type's ring position, wrapping at spiritSlotCount. the slot's type records it;
     * updateSpirits switches on it and drawSpirits picks the icon with it. Callers are the timer
     * threads and the touch path, neither of which holds the holder lock the game loop takes.
     */
    public void fireSpirit(int spiritIndex) {
        spirits[spiritIndex][this.spiritIndex[spiritIndex]].type = spiritIndex;

        // Types 0 to 2 start at their own orbit; type 3 starts straight above its target, 0.7
        // screen heights above the hero.
        if(spiritIndex != 3) {
            spirits[spiritIndex][this.spiritIndex[spiritIndex]].x = orbits[spiritIndex].x;
            spirits[spiritIndex][this.spiritIndex[spiritIndex]].y = orbits[spiritIndex].y;
        }
        else if(spiritIndex == 3){
            // A falling spirit keeps its target monster's index. updateSpirits retires it once it
            // drops below that monster's y, hit or not.
            spirits[spiritIndex][this.spiritIndex[spiritIndex]].target = nearestMonster;
            spirits[spiritIndex][this.spiritIndex[spiritIndex]].x = monsters[nearestMonster].x;
            spirits[spiritIndex][this.spiritIndex[spiritIndex]].y = hero.y - (screenHeight * 0.7f);
            spirits[spiritIndex][this.spiritIndex[spiritIndex]].speed = 0;
        }



        // Type 2's heading points from the hero through orbit 2, so it flies outward. Type 1
        // re-aims each frame and type 0 is re-placed each frame, so neither needs a heading here.
        if(spiritIndex == 2){
            spirits[spiritIndex][this.spiritIndex[spiritIndex]].heading = Math.atan2(orbits[spiritIndex].y - hero.y, orbits[spiritIndex].x - hero.x);
        }
        spirits[spiritIndex][this.spiritIndex[spiritIndex]].free = false;

        this.spiritIndex[spiritIndex] = (this.spiritIndex[spiritIndex] + 1) % spiritSlotCount(spiritIndex);
    }

    /**
     * Tests each flying particle against every living monster's frame-0 box around its centre. The
     * first hit frees the particle, sets combo to 10, rolls for a critical, deals damage and fills
     * the next shared popup slot. The free check means one particle hits at most one monster.
     */
    void checkParticleHits() {

        int cnt = particles.length;
        for(int i = 0; i < cnt; ++i) {
            int oldCnt = monsters.length;
            for(int j = 0; j < oldCnt; ++j) {
                float monsterWidth = monsterBitmaps[0].getWidth() / 2.0f;
                float monsterHeight = monsterBitmaps[0].getHeight() / 2.0f;
                if(pointInRect(
                        monsters[j].x - monsterWidth,
                        monsters[j].y - monsterHeight,
                        monsters[j].x + monsterWidth,
                        monsters[j].y + monsterHeight,
                        particles[i].x,
                        particles[i].y
                )) {
                    if(!monsters[j].dead) {
                        if (!particles[i].free) {


                            particles[i].free = true;

                            if(monsters[j].hp > 0)      {
                                monsters[j].combo = 10;
                                // r is a whole number 0..99 compared with highScore/3, so
                                // highScore 9 crits for r = 0, 1 or 2, 3 percent of the time.
                                float r = random.nextInt(100);
                                if(r < (MainActivity.savedData.highScore/3.0f)) {
                                    // A critical hit removes gems·30 and a normal one gems·3, so
                                    // gems 5 removes 150 or 15. If that would go below zero, hp
                                    // becomes 0 and the kill is resolved by updateMonsters on the
                                    // next frame.
                                    if(monsters[j].hp - (MainActivity.savedData.gems * 3 * 10) >= 0) {
                                        monsters[j].hp -= (MainActivity.savedData.gems * 3 * 10);
                                        monsters[j].popups[Monster.nextPopup].critical = true;
                                    }
                                    else {
                                        monsters[j].hp = 0;
                                        monsters[j].popups[Monster.nextPopup].critical = true;
                                    }
                                }
                                else {
                                    if(monsters[j].hp - (MainActivity.savedData.gems * 3) >= 0) {
                                        monsters[j].hp -= (MainActivity.savedData.gems * 3);
                                        monsters[j].popups[Monster.nextPopup].critical = false;
                                    }
                                    else {
                                        monsters[j].hp = 0;
                                        monsters[j].popups[Monster.nextPopup].critical = false;
                                    }
                                }

                            }

                            // The popup lives 20 frames and shows value: gems·10 on a critical hit,
                            // otherwise gems. It starts with a sideways push of −3..3 and an
                            // upward push of −10..−5, both times 0.0005·screenWidth.
                            monsters[j].popups[Monster.nextPopup].timer = 20;
                            monsters[j].popups[Monster.nextPopup].x = particles[i].x;
                            monsters[j].popups[Monster.nextPopup].y = particles[i].y;
                            monsters[j].popups[Monster.nextPopup].value = monsters[j].popups[Monster.nextPopup].critical ? MainActivity.savedData.gems * 10 : MainActivity.savedData.gems;
                            monsters[j].popups[Monster.nextPopup].velocityX = random.nextInt(7)-3;
                            monsters[j].popups[Monster.nextPopup].velocityX *= screenWidth * 0.0005f;
                            monsters[j].popups[Monster.nextPopup].velocityY = random.nextInt(6)-10;
                            monsters[j].popups[Monster.nextPopup].velocityY *= screenWidth * 0.0005f;
                            Monster.nextPopup = (Monster.nextPopup+1) % monsters[j].popups.length;

                            soundPool.play(monsterHitSound, 1, 1, 0, 0, 1.0f);

                        }
                    }
                }
            }

        }
    }

    /**
     * Collects the first uncollected coin whose square, three coin widths across, contains the
     * hero's point, adding saveVersion·5 coins. The return limits pickups to one coin per frame.
     */
    void checkCoinPickup() {
        float point = coinBitmap.getWidth() * 1.5f;
        int cnt = coins.length;
        for(int i = 0; i < cnt; ++i) {
            // alive true keeps a collected coin from being drawn or collected again.
            if(pointInRect(coins[i].x - point, coins[i].y - point, coins[i].x + point, coins[i].y + point, hero.x ,hero.y ) && !coins[i].alive){

                MainActivity.savedData.coins += MainActivity.savedData.saveVersion * 5;
                coins[i].age = 100;
                coins[i].alive = true;
                soundPool.play(coinSound, 0.5f, 0.5f, 0, 0, 1.0f);
                return;
            }
        }
    }

    /**
     * Called after each kill. A bonus stage ends on its single kill; a regular stage ends once
     * killCount reaches the goal. Releasing and nulling music here is why the victory path
     * recreates it through playForestMusic.
     */
    public void checkStageClear() {
        if(bonusStage ? killCount == 1 : killCount >= (5-stageInWorld) * killsPerStep) {
            music.release();
            music = null;
            victoryTimer = 100;
            soundPool.play(completeSound, 1, 1, 0, 0, 1.0f);
        }
    }

    /**
     * Tests only the selected type against living monsters that are at least partly on screen, so
     * spirits cannot hit monsters out of view. Damage lands only when combo is 10 after the check,
     * which makes combo the spirit-hit cooldown.
     */
    void checkSpiritHits() {
        int alphaCnt = spirits.length,
            betaCnt, gammaCnt;

        for(int i = 0; i < alphaCnt; ++i) {
            if(i != selectedSpirit)
                continue;
            betaCnt = spiritSlotCount(i);

            for(int j = 0; j < betaCnt; ++j) {

                if(spirits[i][j].free) {
                    continue;
                }

                gammaCnt = monsters.length;
                for(int g = 0; g < gammaCnt; ++g) {
                    if(monsters[g].dead) {
                        continue;
                    }

                    float monsterWidth = monsterBitmaps[0].getWidth() / 2.0f;
                    float monsterHeight = monsterBitmaps[0].getHeight() / 2.0f;
                    float monsterLeft = monsters[g].x - monsterWidth;
                    float monsterTop = monsters[g].y - monsterHeight;

                    float spiritWidth = orbitIconBitmaps[spirits[i][j].type].getWidth() / 2.0f;
                    float spiritHeight = orbitIconBitmaps[spirits[i][j].type].getHeight() / 2.0f;
                    float spiritLeft = spirits[i][j].x - spiritWidth;
                    float spiritTop = spirits[i][j].y - spiritHeight;

                    float visLeft = hero.x - (screenWidth / 2.0f);
                    float visTop = hero.y - (screenHeight / 2.0f);

                    // The monster counts as visible when its box meets the screen-sized view
                    // centred on the hero.
                    boolean visible = ((monsters[g].x - visLeft + monsterWidth) >= 0 && (monsters[g].y - visTop + monsterHeight) >= 0 && (monsters[g].x - visLeft - monsterWidth) <= screenWidth && (monsters[g].y - visTop - monsterHeight) <= screenHeight);

                    if (!visible) {
                        continue;
                    }

                    if(rectsOverlap(
                            monsterLeft,
                            monsterTop,
                            monsterWidth * 2.0f,
                            monsterHeight * 2.0f,
                            spiritLeft,
                            spiritTop,
                            spiritWidth * 2.0f,
                            spiritHeight * 2.0f
                    )) {
                        // a falling spirit stops checking once it touches a monster it was not aimed at
                        if(i==3) {
                            if(spirits[i][j].target != g) {
                                break;
                            }
                        }
                        // A homing type-1 spirit is spent on contact. Types 0, 2 and 3 stay in
                        // flight and can strike again once the monster's combo cycles back to 0.
                        if (i == 1) {
                            spirits[i][j].free = true;
                        }

                        if(monsters[g].hp > 0) {
                            // A combo of 0 becomes 10 here, so the damage branch runs in the same
                            // frame; a monster still counting down from 9 to 1 takes no spirit
                            // damage.
                            if(monsters[g].combo == 0) {
                                monsters[g].combo = 10;
                            }

                            if(monsters[g].combo == 10) {
                                if(i==0) {
                                    // Damage per type: 0 and 1 take unlockedLevels[i], 2 takes
                                    // twice that and 3 three times, never pushing hp below 0.
                                    // The start screen shows the same multipliers.
                                    monsters[g].hp = monsters[g].hp - MainActivity.savedData.unlockedLevels[i] < 0 ? 0 : monsters[g].hp - MainActivity.savedData.unlockedLevels[i];
                                }
                                else if(i==1) {
                                    monsters[g].hp = monsters[g].hp - MainActivity.savedData.unlockedLevels[i] < 0 ? 0 : monsters[g].hp - MainActivity.savedData.unlockedLevels[i];
                                }
                                else if(i==2) {
                                    monsters[g].hp = monsters[g].hp - (MainActivity.savedData.unlockedLevels[i] * 2) < 0 ? 0 : monsters[g].hp - (MainActivity.savedData.unlockedLevels[i] * 2);
                                }
                                else if(i==3) {
                                    monsters[g].hp = monsters[g].hp - (MainActivity.savedData.unlockedLevels[i] * 3) < 0 ? 0 : monsters[g].hp - (MainActivity.savedData.unlockedLevels[i] * 3);
                                }
                                monsters[g].popups[Monster.nextPopup].timer = 20;
                                monsters[g].popups[Monster.nextPopup].x = spirits[i][j].x;
                                monsters[g].popups[Monster.nextPopup].y = spirits[i][j].y;

                                if(i == 2) {
                                    monsters[g].popups[Monster.nextPopup].value = MainActivity.savedData.unlockedLevels[i] * 2;
                                }
                                else if(i == 3) {
                                    monsters[g].popups[Monster.nextPopup].value = MainActivity.savedData.unlockedLevels[i] * 3;
                                }
                                else {
                                    monsters[g].popups[Monster.nextPopup].value = MainActivity.savedData.unlockedLevels[i];
                                }

                                monsters[g].popups[Monster.nextPopup].critical = false;
                                monsters[g].popups[Monster.nextPopup].velocityX = random.nextInt(7)-3;
                                monsters[g].popups[Monster.nextPopup].velocityX *= screenWidth * 0.0005f;
                                monsters[g].popups[Monster.nextPopup].velocityY = random.nextInt(6)-10;
                                monsters[g].popups[Monster.nextPopup].velocityY *= screenWidth * 0.0005f;
                                // Monster.nextPopup is one static cursor shared by every
                                // monster. It wraps by the length of the struck monster's popup
                                // array.
                                Monster.nextPopup = (Monster.nextPopup+1) % monsters[g].popups.length;

                                // Type-0 strikes are silent; the other types play the hit sound.
                                if(i != 0) {
                                    soundPool.play(monsterHitSound, 1, 1, 0, 0, 1.0f);
                                }
                            }
                        }
                    }
                }

            }

        }
    }



    /**
     * Contact damage, checked only while hero.combo is 0. Every living monster whose frame-0 box
     * contains the hero's point sets a 30-frame combo and rolls the dodge; a failed roll costs a
     * life. Several monsters overlapping in the same frame each roll, so each can cost a life.
     */
    void checkHeroDodge() {
        if(hero.combo == 0) {
            int cnt = monsters.length;
            for(int i = 0; i < cnt; ++i) {
                float monsterWidth = monsterBitmaps[0].getWidth() / 2.0f;
                float monsterHeight = monsterBitmaps[0].getHeight() / 2.0f;
                if(pointInRect(
                        monsters[i].x - monsterWidth,
                        monsters[i].y - monsterHeight,
                        monsters[i].x + monsterWidth,
                        monsters[i].y + monsterHeight,
                        hero.x,
                        hero.y
                )) {
                    if(!monsters[i].dead) {
                        if(hero.lives > 0) {
                            hero.combo = 30;
                            // The roll is a whole number 0..99 below lives/2: lives 10 dodges for
                            // 0..4, 5 percent of the time.
                            hero.invulnerable = ((random.nextInt(100)) < (MainActivity.savedData.lives/2.0f));
                            if (!hero.invulnerable) {
                                hero.lives--;
                                soundPool.play(heroHitSound, 1, 1, 0, 0, 1.0f);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A flying boss bullet whose point lies in the hero's frame-0 box is freed and rolls the same
     * dodge. This check does not wait for hero.combo to reach 0.
     */
    void checkSpiritBulletHits() {
        for(int row=0; row < spiritBulletsUnused.length; ++row) {
            for(int col=0; col < spiritBulletsUnused[row].length; ++col) {
                float monsterWidth = heroBitmaps[0].getWidth() / 2.0f;
                float monsterHeight = heroBitmaps[0].getHeight() / 2.0f;
                if(pointInRect(
                        hero.x - monsterWidth,
                        hero.y - monsterHeight,
                        hero.x + monsterWidth,
                        hero.y + monsterHeight,
                        spiritBulletsUnused[row][col].x,
                        spiritBulletsUnused[row][col].y
                )) {
                    if (!spiritBulletsUnused[row][col].free) {
                        spiritBulletsUnused[row][col].free = true;


                        if(hero.lives > 0) {
                            hero.combo = 30;
                            hero.invulnerable = ((random.nextInt(100)) < (MainActivity.savedData.lives/2.0f));
                            if (!hero.invulnerable) {
                                hero.lives--;
                                soundPool.play(heroHitSound, 1, 1, 0, 0, 1.0f);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Screen-fixed overlay: stage label, coin total, the kill-progress bar on regular stages, and
     * the victory and defeat countdowns, whose last frames run the round transitions.
     */
    void drawHud(Canvas canvas) {
        whitePaint.setColor(getResources().getColor(R.color.white));
        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.7f);
        whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.7f);
        outlinePaint.setTextAlign(Paint.Align.LEFT);
        whitePaint.setTextAlign(Paint.Align.LEFT);
        textBuilder.setLength(0);
        textBuilder.append(appContext.getString(R.string.stage)).append(" ").append(world).append("-").append(stageInWorld);
        canvas.drawText(textBuilder.toString(), (screenWidth * 0.05f), getResources().getDimensionPixelSize(R.dimen.myFontSize)*1.0f, outlinePaint);
        canvas.drawText(textBuilder.toString(), (screenWidth * 0.05f), getResources().getDimensionPixelSize(R.dimen.myFontSize)*1.0f, whitePaint);


        whitePaint.setColor(getResources().getColor(R.color.gold));
        outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8f);
        whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8f);
        outlinePaint.setTextAlign(Paint.Align.CENTER);
        whitePaint.setTextAlign(Paint.Align.CENTER);
        textBuilder.setLength(0);
        // DecimalFormat groups thousands with the default locale's separator, so 1234567 shows as
        // 1,234,567 in an English locale.
        textBuilder.append(new DecimalFormat("###,###").format(MainActivity.savedData.coins));
        canvas.drawText(textBuilder.toString(), (screenWidth * 0.5f), getResources().getDimensionPixelSize(R.dimen.myFontSize)*1.0f, outlinePaint);
        canvas.drawText(textBuilder.toString(), (screenWidth * 0.5f), getResources().getDimensionPixelSize(R.dimen.myFontSize)*1.0f, whitePaint);




        // Skipped on the bonus stage, where (5 − stageInWorld)·killsPerStep is 0 and the bar would
        // divide by it.
        if(gameActive && !bonusStage) {
            hudPanelPaint.setColor(getResources().getColor(R.color.cloud));
            hudPanelPaint.setStyle(Paint.Style.FILL);
            hudPanelPaint.setAlpha(200);
            canvas.drawRect(0, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize)*1.0f , screenWidth, screenHeight, hudPanelPaint);

            // The gold fill is killCount over the goal of the screen width: 15 kills of 30 fill
            // half.
            canvas.drawRect(0, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize)*1.0f, (killCount/(float) ((5 - stageInWorld) * killsPerStep)) * screenWidth, screenHeight, goldFillPaint);


            whitePaint.setColor(getResources().getColor(R.color.black));
            // outlinePaint turns white for this one label and is set back to black below, since
            // the other labels expect a black outline.
            outlinePaint.setColor(getResources().getColor(R.color.white));
            whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.7f);
            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.7f);
            whitePaint.setTextAlign(Paint.Align.CENTER);
            outlinePaint.setTextAlign(Paint.Align.CENTER);
            textBuilder.setLength(0);
            textBuilder.append(killCount).append(" / ").append((5-stageInWorld) * killsPerStep);
            canvas.drawText(textBuilder.toString(), screenWidth/2f, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize)*0.3f, outlinePaint);
            canvas.drawText(textBuilder.toString(), screenWidth/2f, screenHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize)*0.3f, whitePaint);
            outlinePaint.setColor(getResources().getColor(R.color.black));
        }


        if(victoryTimer > 0) {
            whitePaint.setColor(getResources().getColor(R.color.sunflower));
            // The victory text grows from 2 to about 5 font sizes as victoryTimer runs from 100
            // down to 1.
            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * (2.0f + ((100-victoryTimer)*0.03f)));
            whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * (2.0f + ((100-victoryTimer)*0.03f)));
            outlinePaint.setTextAlign(Paint.Align.CENTER);
            whitePaint.setTextAlign(Paint.Align.CENTER);
            textBuilder.setLength(0);
            textBuilder.append(appContext.getString(R.string.victory));
            canvas.drawText(textBuilder.toString(), screenWidth/2f, screenHeight/2f, outlinePaint);
            canvas.drawText(textBuilder.toString(), screenWidth/2f, screenHeight/2f, whitePaint);
            victoryTimer--;

            // victoryTimer reaches 1 on the 99th frame. That frame advances saveVersion,
            // recomputes world, stage, bonusStage and the background, ends the round, and rebuilds
            // floor and hero. The next frame takes the timer to 0, which brings back the start
            // screen and the start button.
            if(victoryTimer==1) {

                playForestMusic();

                // This runs on the game-loop thread, so showInterstitial is posted with
                // runOnUiThread; appContext must be an Activity for the cast.
                if(bonusStage && IntroActivity.interstitialAds!=null) {
                    ((Activity) appContext).runOnUiThread(new Runnable() {
                        public void run() {
                            IntroActivity.interstitialAds.showInterstitial();
                        }
                    });
                }

                // saveVersion 5 becomes 6: world 2, stage 1, no longer a bonus stage.
                MainActivity.savedData.saveVersion += 1;
                killCount = 0;
                world = (MainActivity.savedData.saveVersion-1) / 5 + 1;
                stageInWorld = (((MainActivity.savedData.saveVersion - 1) % 5) + 1);
                bonusStage = stageInWorld == 5;
                backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.parseColor(gradientColors[(MainActivity.savedData.saveVersion-1) % gradientColors.length]), Color.WHITE, Shader.TileMode.CLAMP));
                gameActive = false;
                // reload the tiles and monster sprites of the next stage
                new Thread(new Runnable() {
                    // Decoding runs on its own thread. tileBitmaps and the monster arrays are
                    // replaced entry by entry as each bitmap finishes, while the start screen is
                    // shown.
                    public void run() {

                        Bitmap bitmap;
                        Bitmap scaled;

                        BitmapFactory.Options options = new BitmapFactory.Options();

                        options.inSampleSize = 1;

                        // Same tile choice as LoadAssetsTask, now for the new world: world 2
                        // starts at entry 4.
                        for(int i=0; i < slimeFrameIds.length/10; i++) {
                            bitmap = BitmapFactory.decodeResource(appContext.getResources(), slimeFrameIds[(((world-1) * 4) + i)%slimeFrameIds.length], options);
                            if(bitmap != null) {
                                scaled = Bitmap.createScaledBitmap(bitmap, (int)(screenWidth / 10.0f) + 1, (int)((screenWidth / 10.0f) * 1.35f) + 1, true);

                                if(!bitmap.isRecycled() && bitmap != scaled) {
                                    bitmap.recycle();
                                }
                                tileBitmaps[i] = scaled.copy(Bitmap.Config.RGB_565, true);
                                if(!scaled.isRecycled() && scaled != tileBitmaps[i]) {
                                    scaled.recycle();
                                }
                                System.gc();
                            }
                        }

                        // The monster sprite for the new world, (world − 1) % table length, sized
                        // by the new stageInWorld and bonusStage set just before this thread
                        // starts.
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), monsterFrameIds[(world-1)%monsterFrameIds.length], options);
                        if(bitmap != null) {
                            for (int j = 0; j < 4; j++) {
                                int width;
                                int height;
                                if(!bonusStage) {
                                    // Uses the screenWidth/30 base of LoadAssetsTask: at width
                                    // 1920, stage 2 gives 64 + 38, or 102 px.
                                    float size = screenWidth / 30.0f + (int) (screenWidth * 0.005f * stageInWorld * stageInWorld);
                                    width = (int) size;
                                    height = (int) (bitmap.getHeight() / (bitmap.getWidth() / size));
                                }
                                else {
                                    float size = screenWidth / 30.0f + (int) (screenWidth * 0.2f);
                                    width = (int) size;
                                    height = (int) (bitmap.getHeight() / (bitmap.getWidth() / size));
                                }
                                scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);

                                Matrix matrix = new Matrix();
                                matrix.preRotate((j * 6), scaled.getWidth() / 2.0f, scaled.getHeight() / 2.0f);
                                monsterBitmaps[j] = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);

                                Matrix matrix1 = new Matrix();
                                matrix1.setScale(-1.0f, 1.0f);
                                flippedMonsterBitmaps[j] = Bitmap.createBitmap(monsterBitmaps[j], 0, 0, monsterBitmaps[j].getWidth(), monsterBitmaps[j].getHeight(), matrix1, false);

                            }
                            bitmap.recycle();
                            System.gc();
                        }

                    }
                }).start();

                // buildGrid reads the new bonusStage, so a bonus stage gets its full diamond
                // floor.
                buildGrid();
                resetHero();

            }
        }

        // Defeat countdown, started by run() when hero.lives reaches 0.
        if(defeatTimer > 0) {
            whitePaint.setColor(getResources().getColor(R.color.carrot));
            outlinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * (3.0f));
            whitePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * (3.0f));
            outlinePaint.setTextAlign(Paint.Align.CENTER);
            whitePaint.setTextAlign(Paint.Align.CENTER);
            textBuilder.setLength(0);
            textBuilder.append(appContext.getString(R.string.defeat));
            canvas.drawText(textBuilder.toString(), screenWidth/2f, screenHeight/2f, outlinePaint);
            canvas.drawText(textBuilder.toString(), screenWidth/2f, screenHeight/2f, whitePaint);


            // The pre-decrement runs the reset on the 99th frame from 100, and the text shows for
            // 100 frames in all. saveVersion is unchanged, so the same stage is offered again, and
            // coins earned in the lost round stay.
            if(--defeatTimer==1) {
                gameActive = false;
                playForestMusic();
                buildGrid();
                resetHero();
            }
        }

    }


    /**
     * Game loop on its own thread until MainActivity.isRunning is false. It waits for loaded
     * assets, no pause and a valid surface, then locks a canvas and both updates and draws inside
     * synchronized(holder). The finally block posts the canvas even when an update throws.
     */
    @Override
    public void run() {
        while (MainActivity.isRunning) {
            long start = System.currentTimeMillis();
            Canvas canvas = null;
            try {
                if (assetsLoaded && !isPaused && holder.getSurface().isValid()) {
                    // lockHardwareCanvas exists from API level 26; older systems use lockCanvas.
                    canvas = Build.VERSION.SDK_INT >= 26 ? holder.lockHardwareCanvas() : holder.lockCanvas();
                    synchronized (holder) {
                        if (gameActive) {
                            // Update order: move the hero and pick its target first, then
                            // everything that aims at that target, then monsters, then the hit
                            // checks. Hits only lower hp here. updateMonsters turns a zero
                            // hp into a kill on the next frame.
                            updateHeroTarget();
                            updateOrbits();
                            updateParticles();
                            updateSpirits();
                            if (bonusStage) {
                                updateSpiritBullets();
                            }
                            updateCoins();
                            updateMonsters();
                            checkCoinPickup();
                            checkHeroDodge();
                            checkParticleHits();
                            checkSpiritHits();
                            if (bonusStage && victoryTimer == 0) {
                                checkSpiritBulletHits();
                            }
                            // Defeat: music is released and nulled, defeatTimer starts its 100
                            // frames, and gameActive turns false, so the update block stops from
                            // the next frame.
                            if (hero.lives <= 0) {
                                music.release();
                                music = null;
                                defeatTimer = 100;
                                soundPool.play(gameOverSound, 1.0f, 1.0f, 0, 0, 1.0f);
                                gameActive = false;
                            }
                        }
                        if (canvas != null) {
                            drawFrame(canvas);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null && holder.getSurface().isValid()) {
                    holder.unlockCanvasAndPost(canvas);
                }
                // Sleeps out the rest of the 16 ms frame, or 1 ms after an overrun, so the loop
                // always yields between frames.
                long timeDiff = System.currentTimeMillis() - start;
                try {
                    if (timeDiff >= frameMillis) {
                        Thread.sleep(1);
                    } else {
                        Thread.sleep(frameMillis - timeDiff);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
