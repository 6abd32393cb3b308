package com.google.android.gms.ads.e0;

/** Stand-in for the ads service: the initialization status handed to c_2. */
public class b_2 {
}
