package com.google.android.gms.ads;

/** Stand-in for the ads service: an ad request, built by f_2.a. */
public class f_2 {
    public static class a {
        public f_2 c() {
            return new f_2();
        }
    }
}
