package com.google.android.gms.ads;

/** Stand-in for the ads service: hears how a banner load ended. */
public abstract class c_2 {
    /** The load failed. */
    public void e(m loadAdError) {
    }

    /** The ad loaded. */
    public void h() {
    }
}
