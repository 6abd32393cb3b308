/*
 * Runs IntroActivity alone on the main looper's clock. Its static ad counter, font and
 * interstitial manager are reset before each test, because statics outlive an activity. The tests
 * check the one-second hand-over to MainActivity, that Back cancels it, and that a shown
 * interstitial is replaced by a fresh load.
 */
package com.alrotra.slimehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land")
public class IntroActivityTest {
    private IntroActivity intro;

    @Before
    public void openIntro() {
        IntroActivity.adEventCount = 0;
        IntroActivity.typeface = null;
        IntroActivity.interstitialAds = null;
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    private void runClock(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadsAdsAndFontThenOpensGameAfterOneSecond() {
        // After one second the intro should have opened MainActivity, be finishing, and have
        // loaded the font, an interstitial and three ad events.
        runClock(1000);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertNotNull(IntroActivity.typeface);
        assertEquals(3, IntroActivity.adEventCount);
        assertNotNull(IntroActivity.interstitialAds.interstitialAd);
    }

    @Test
    public void backBeforeHandOverCancelsIt() {
        // Back at 500 ms, before the hand-over, and another second later nothing has started.
        runClock(500);
        intro.onBackPressed();
        runClock(1000);
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void shownInterstitialIsReplacedByNextLoad() {
        // Zero time still runs the tasks already due, so the first interstitial load arrives
        // without moving the clock.
        runClock(0);
        InterstitialAdManager ads = IntroActivity.interstitialAds;
        Object shown = ads.interstitialAd;
        assertNotNull(shown);
        ads.showInterstitial();
        // Running the due tasks again delivers the reload, which must be a different object from
        // the ad just shown.
        runClock(0);
        assertNotNull(ads.interstitialAd);
        assertNotSame(shown, ads.interstitialAd);
    }
}
