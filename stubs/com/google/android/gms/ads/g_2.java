package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ads service: a banner size in dp. */
public class g_2 {
    /** The fixed 300 x 250 size. */
    public static final g_2 e = new g_2(300, 250);

    final int width;
    final int height;

    g_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An adaptive banner size for the given width in dp. */
    public static g_2 a(Context context, int width) {
        return new g_2(width, 50);
    }
}
