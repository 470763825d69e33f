/*
 * Applies the font file fonts/bebasneue.ttf to a view through the inherited three-argument
 * overrideFonts.
 */
package com.weldetra.util;

import android.content.Context;
import android.view.View;

public class FontManager extends nu.gardevan.util.FontManager {
	
    public static void overrideFonts(final Context context, final View v) {
    	overrideFonts(context, v, "fonts/bebasneue.ttf"); 
    }	
}
