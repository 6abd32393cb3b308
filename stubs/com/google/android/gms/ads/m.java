package com.google.android.gms.ads;

/** Stand-in for the ads service: an ad load error. */
public class m extends a {
}
