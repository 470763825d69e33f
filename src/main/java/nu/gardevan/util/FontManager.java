package nu.gardevan.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Sets the font from an asset on every TextView in a view tree (buttons and edit texts included).
 * Each asset is loaded once and kept.
 */
public class FontManager {
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public static void overrideFonts(Context context, View v, String assetPath) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				overrideFonts(context, group.getChildAt(i), assetPath);
			}
		} else if (v instanceof TextView) {
			((TextView) v).setTypeface(getTypeface(context, assetPath));
		}
	}

	private static Typeface getTypeface(Context context, String assetPath) {
		synchronized (typefaces) {
			Typeface typeface = typefaces.get(assetPath);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				typefaces.put(assetPath, typeface);
			}
			return typeface;
		}
	}
}
