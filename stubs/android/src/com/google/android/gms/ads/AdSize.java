// Stand-in for the ads library: banner sizes (only the screen-wide one).
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
