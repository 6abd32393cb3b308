package com.google.android.gms.ads;

/** Stand-in for the ads service: an ad error. */
public class a {
}
