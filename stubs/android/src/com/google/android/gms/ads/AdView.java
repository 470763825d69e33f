// Stand-in for the ads library: a banner area showing the word "Ad"; loading succeeds at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.DKGRAY);
        label.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports success at once, on the caller's thread, ignoring the request; the library loads
     * asynchronously and may fail.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
