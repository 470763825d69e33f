package com.weldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import com.androidquery.callback.BitmapAjaxCallback;
import com.nineoldandroids.animation.ValueAnimator;

import com.weldetra.activity.MainActivity;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/** Runs the app under Robolectric against a fresh backend replacement; the seed's users log in as the app keeps them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	protected Backend backend;

	@BeforeClass
	public static void startBackend() {
		Host.backend();
	}

	/**
	 * A backend with the seed's state; AQuery's image cache and waiting image requests, and the animations of earlier
	 * tests (whose frames went with their looper, so that new ones would wait for them forever) dropped; no my-location
	 * address yet.
	 */
	@Before
	public void freshBackend() throws Exception {
		backend = Host.freshBackend();
		BitmapAjaxCallback.clearCache();
		Method clearTasks = BitmapAjaxCallback.class.getDeclaredMethod("clearTasks");
		clearTasks.setAccessible(true);
		clearTasks.invoke(null);
		ValueAnimator.clearAllAnimations();
		SwitchApplication.setUserAddress(null);
	}

	/** Starts the app as the seed user Ana (id 1), who logged in before. */
	protected MainActivity launchAsAna() {
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		return Host.launch();
	}

	protected static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		assertTrue("waited for " + what, Host.waitFor(condition));
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Taps Like, then Follow, on a photo or video card that the server cannot take them from: each shows the error
	 * toast and keeps its label (no likes, UNFOLLOW).
	 */
	protected static void likeAndFollowAreRefused(View card) {
		String error = SwitchApplication.getInstance().getString(R.string.toast_error_try_again);
		ShadowToast.reset();
		card.findViewById(R.id.picture_detail_like_area).performClick();
		waitForToast(error);
		assertEquals("0", ((TextView) card.findViewById(R.id.picture_detail_like_label)).getText().toString());
		ShadowToast.reset();
		card.findViewById(R.id.btn_follow).performClick();
		waitForToast(error);
		assertEquals("UNFOLLOW", ((TextView) card.findViewById(R.id.btn_follow)).getText().toString());
	}

	protected static boolean shows(View root, String text) {
		return Host.texts(root).contains(text);
	}

	protected static View child(View parent, int id, int index) {
		return ((ViewGroup) parent.findViewById(id)).getChildAt(index);
	}

	protected static void type(View parent, int id, String text) {
		((TextView) parent.findViewById(id)).setText(text);
	}
}
