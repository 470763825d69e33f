// Stand-in for the ads library: hears about ad loading.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
