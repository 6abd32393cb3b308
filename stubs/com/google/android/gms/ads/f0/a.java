package com.google.android.gms.ads.f0;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.l;

/**
 * Stand-in for the ads service: an interstitial that shows nothing. Every load succeeds and every
 * show is dismissed at once; the callbacks come later on the main thread.
 */
public class a {
    l callback;

    /** Loads an interstitial; the callback gets it. */
    public static void b(Context context, String adUnitId, f_2 request, final b_2 loadCallback) {
        post(new Runnable() {
            @Override
            public void run() {
                loadCallback.b(new a());
            }
        });
    }

    public void c(l callback) {
        this.callback = callback;
    }

    /** Shows the ad over the activity. */
    public void e(Activity activity) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.b();
            }
        });
    }

    static void post(Runnable runnable) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
    }
}
