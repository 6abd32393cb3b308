package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.e0.b_2;
import com.google.android.gms.ads.e0.c_2;

/**
 * Stand-in for the ads service, which is not rebuilt here: it shows no ads and uses no network.
 * Every answer comes later on the main thread, as the real service's do.
 */
public class MobileAds {
    static final Handler mainThread = new Handler(Looper.getMainLooper());

    /** Initializes; the listener hears that it is done. */
    public static void a(Context context, final c_2 listener) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new b_2());
            }
        });
    }
}
