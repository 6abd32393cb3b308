/*
 * Splash screen that runs a consent step, sets up ads and then moves to MainActivity. onCreate
 * gets consentInfo and passes it two method references, and both paths end in loadAds: one calls
 * it directly, the other goes through loadConsentForm and onConsentFormDismissed. loadAds fills
 * static fields, of which MainActivity reads typeface and bannerAd. It then schedules
 * navigateRunnable one second later, and that runnable starts MainActivity and finishes this
 * activity.
 */
package com.alrotra.slimehunter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import e.a.a.b.c_2;
import e.a.a.b.d_2;

public class IntroActivity extends Activity
{
	Handler handler = new Handler();
	static Typeface typeface;

	static InterstitialAdManager interstitialAds;

    static com.google.android.gms.ads.i bannerAd;
    static com.google.android.gms.ads.i secondBannerAd;
    /**
     * Incremented by the load callbacks of both banners and of InterstitialAdManager; because it
     * is static, the count carries across activities.
     */
    static int adEventCount = 0;

    static c_2 consentInfo;

    private com.google.android.gms.ads.g_2 createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        android.util.DisplayMetrics outMetrics = new android.util.DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the screen width from pixels to density-independent units, truncating; for
        // example, 1080 px at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        return com.google.android.gms.ads.g_2
                .a(this, adWidth);
    }

    /**
     * Must run only after onCreate has assigned consentInfo.
     */
    public static boolean isConsentRequired() {
        c_2.c_3 consent = consentInfo.a();
        return consent == c_2.c_3.REQUIRED;
    }

    private void onConsentFormDismissed(e.a.a.b.e_2 formError) {
        // loadAds, and with it the move to MainActivity, happens on this path only when
        // consentInfo.c() returns true.
        if (consentInfo.c()) {
            loadAds();
        }
    }

    private void loadConsentForm() {
        e.a.a.b.f_2.b(this, this::onConsentFormDismissed);
    }

    private void onConsentInfoFailed(e.a.a.b.e_2 formError) {
        // A failure still leads to loadAds, so the app goes on without the consent step.
        loadAds();
    }

    public void loadAds()
    {
        typeface = Typeface.createFromAsset(getAssets(), "NanumBarunGothicBold.ttf");

        interstitialAds = new InterstitialAdManager(this);

        bannerAd = new com.google.android.gms.ads.i(this);
        bannerAd.setAdUnitId(getString(R.string.banner_id));
        bannerAd.setAdSize(createAdSize());
        bannerAd.b(new com.google.android.gms.ads.f_2.a()
                .c());
        bannerAd.setAdListener(new com.google.android.gms.ads.c_2() {
            @Override
            public void e(com.google.android.gms.ads.m loadAdError) {
                IntroActivity.adEventCount++;
            }
            @Override
            public void h() {
                IntroActivity.adEventCount++;
            }
        });

        secondBannerAd = new com.google.android.gms.ads.i(this);
        secondBannerAd.setAdUnitId(getString(R.string.banner_id));
        secondBannerAd.setAdSize(com.google.android.gms.ads.g_2.e);
        secondBannerAd.b(new com.google.android.gms.ads.f_2.a()
                .c());
        secondBannerAd.setAdListener(new com.google.android.gms.ads.c_2() {
            @Override
            public void e(com.google.android.gms.ads.m loadAdError) {
                IntroActivity.adEventCount++;
            }
            @Override
            public void h() {
                IntroActivity.adEventCount++;
            }
        });

        handler = new Handler();
        // Navigation waits a fixed 1000 ms after ad setup begins; it does not wait for any ad load
        // to finish.
        handler.postDelayed(navigateRunnable, 1000);
    }

    @Override public void onBackPressed()
    {
	    super.onBackPressed();
	    // Removing the pending runnable stops MainActivity from starting after the user has backed
	    // out of this screen.
	    handler.removeCallbacks(navigateRunnable);
    }
    
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.intro_activity);

        d_2 params = new d_2.a()
                .b(false)
                .a();

        consentInfo = e.a.a.b.f_2.a(this);
        consentInfo.b(this, params,
                this::loadConsentForm,
                this::onConsentInfoFailed);
    }
    
    Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };
}
