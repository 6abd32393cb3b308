/*
 * Keeps at most one loaded interstitial in interstitialAd and reloads it as needed. The
 * constructor calls MobileAds.a with an empty callback and then starts the first load. In the load
 * callback, a() counts the event and clears the field. Its b() counts the event, stores the ad and
 * registers a listener whose b() starts the next load and whose c() clears the field.
 * showInterstitial uses the stored ad if there is one, and otherwise starts a load for a later
 * call.
 */
package com.alrotra.slimehunter;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.e0.b_2;
import com.google.android.gms.ads.e0.c_2;
import com.google.android.gms.ads.f0.a;

public class InterstitialAdManager {
    Context context;

    a interstitialAd;

    public InterstitialAdManager(Context context) {
        this.context = context;

        MobileAds.a(context, new c_2() {
            @Override
            public void a(b_2 initializationStatus) {

            }
        });
        loadInterstitial();
    }

    private void loadInterstitial() {
        com.google.android.gms.ads.f_2 adRequest = new com.google.android.gms.ads.f_2.a().c();
        String interstitialAdUnitId = context.getString(R.string.interstitial_id);
        a.b(context, interstitialAdUnitId, adRequest,
                new com.google.android.gms.ads.f0.b_2() {
                    @Override
                    public void a(com.google.android.gms.ads.m loadAdError) {
                        IntroActivity.adEventCount++;
                        interstitialAd = null;
                    }

                    @Override
                    public void b(a ad) {
                        IntroActivity.adEventCount++;
                        interstitialAd = ad;
                        interstitialAd.c(new com.google.android.gms.ads.l() {
                                    @Override
                                    public void b() {
                                        loadInterstitial();
                                    }

                                    @Override
                                    public void c(com.google.android.gms.ads.a adError) {
                                        interstitialAd = null;
                                    }
                                });
                    }
                });
    }

    public void showInterstitial() {
        if (interstitialAd != null) {
            // The context is cast to Activity, so the manager must be built with an Activity, as
            // IntroActivity does.
            interstitialAd.e((Activity) context);
        } else {
            loadInterstitial();
        }
    }
}
