package com.google.android.gms.ads.e0;

/** Stand-in for the ads service: hears that initialization is done. */
public interface c_2 {
    void a(b_2 initializationStatus);
}
