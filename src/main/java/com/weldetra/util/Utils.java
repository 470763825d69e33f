package com.weldetra.util;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class Utils {

    /**
     * Removes a global layout listener from the view's tree observer; the method was renamed in
     * API 16.
     */
    @SuppressWarnings("deprecation")
    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
