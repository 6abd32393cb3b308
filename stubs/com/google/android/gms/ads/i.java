package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ads service: a banner view that shows nothing. Every load succeeds, and the
 * listener hears it later on the main thread.
 */
public class i extends FrameLayout {
    String adUnitId;
    g_2 adSize;
    c_2 listener;

    public i(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(g_2 adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad for the request. */
    public void b(f_2 request) {
        MobileAds.mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.h();
            }
        });
    }
}
