package com.google.android.gms.ads.f0;

import com.google.android.gms.ads.m;

/** Stand-in for the ads service: hears how an interstitial load ended. */
public abstract class b_2 {
    /** The load failed. */
    public void a(m loadAdError) {
    }

    /** The ad loaded. */
    public void b(a ad) {
    }
}
