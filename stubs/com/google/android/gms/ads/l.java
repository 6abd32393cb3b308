package com.google.android.gms.ads;

/** Stand-in for the ads service: hears how showing an interstitial ended. */
public abstract class l {
    /** The ad was dismissed. */
    public void b() {
    }

    /** The ad failed to show. */
    public void c(a adError) {
    }
}
