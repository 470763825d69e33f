/*
 * Drives the home screen under Robolectric as the seed user Ana: the one-time interstitial ad with
 * its link, close button and timeout, the five home tiles and their sections, the menu banner's
 * turn between its two ads, and the fallback to the ads library's view when no ad is given. Time
 * is moved by hand on the main looper, and started activities are read from the activity's shadow,
 * each read taking the next one off the queue.
 */
package com.weldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.weldetra.activity.AdIntervention;
import com.weldetra.activity.MainActivity;
import com.weldetra.fragments.feed.FeedFragment;
import com.weldetra.fragments.photos.PhotosFragment;
import com.weldetra.fragments.profile.ProfileFragment;
import com.weldetra.fragments.spots.SpotsFragment;
import com.weldetra.fragments.videos.VideosFragment;
import com.weldetra.ui.AutoBanner;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppRun {

	private static void idleFor(long millis) {
		// Advances the paused main looper's clock by that many milliseconds, running whatever
		// falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static boolean hasImage(View view) {
		return ((ImageView) view).getDrawable() != null;
	}

	/** Taps the view and answers the link the activity was asked to open. */
	private static String opened(MainActivity activity, View tapped) {
		tapped.performClick();
		// Consumes that started intent, so a later read sees the next one.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void afterLoginTheInterstitialShowsOnceOpensItsLinkAndClosesByButtonOrAfterItsTime() throws Exception {
		java.lang.reflect.Field adShown = MainActivity.class.getDeclaredField("adShown");
		adShown.setAccessible(true);
		// adShown is static, so it is cleared here to let the interstitial show in this test
		// whatever earlier tests did.
		adShown.set(null, false);
		MainActivity activity = launchAsAna();
		// peek leaves the intent queued for the read on the next line.
		waitFor("interstitial", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdIntervention.class.getName(), intent.getComponent().getClassName());

		AdIntervention ad = Robolectric.buildActivity(AdIntervention.class, intent).setup().get();
		View image = ad.findViewById(R.id.ad_intervention_image);
		waitFor("ad image", () -> hasImage(image));
		image.performClick();
		assertEquals("https://ads.example/intervention", shadowOf(ad).getNextStartedActivity().getDataString());
		ad.findViewById(R.id.ad_close).performClick();
		assertTrue(ad.isFinishing());

		AdIntervention timed = Robolectric.buildActivity(AdIntervention.class, intent).setup().get();
		waitFor("ad image", () -> hasImage(timed.findViewById(R.id.ad_intervention_image)));
		// At 2900 ms the ad is still open and by 3100 ms it has closed, so it closes itself
		// somewhere between the two.
		idleFor(2900);
		assertFalse(timed.isFinishing());
		idleFor(200);
		assertTrue(timed.isFinishing());

		activity.showFeed();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onBackPressed();
		waitFor("home again", () -> activity.findViewById(R.id.home_spot) != null);
		// The interstitial's intent was already taken, so any new start here would mean it was
		// shown twice.
		assertNull("the interstitial shows once", shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theHomeTilesOpenTheirSections() {
		MainActivity activity = launchAsAna();
		// tiles and sections are parallel: the tile at index i must open the fragment class at
		// index i.
		int[] tiles = {R.id.home_spot, R.id.home_feed, R.id.home_photo, R.id.home_video, R.id.home_profile};
		Class<?>[] sections = {SpotsFragment.class, FeedFragment.class, PhotosFragment.class, VideosFragment.class, ProfileFragment.class};
		for (int i = 0; i < tiles.length; i++) {
			activity.findViewById(tiles[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder);
			assertEquals(sections[i], shown.getClass());
			waitFor("section shown", () -> shown.getView() != null && shown.getView().isShown());
			// Back returns to the home screen, so the next tile can be tapped.
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theMenuBannerShowsItsAdsInTurnAndATapOpensTheShownAdsLink() {
		MainActivity activity = launchAsAna();
		ViewGroup holder = (ViewGroup) activity.findViewById(R.id.banner_holder);
		waitFor("banner", () -> holder.getChildCount() > 0);
		// The banner is a view inside the holder with its own banner_holder child, where the ads
		// themselves sit one at a time.
		ViewGroup ads = (ViewGroup) holder.getChildAt(0).findViewById(R.id.banner_holder);
		waitFor("first ad", () -> ads.getChildCount() == 1 && hasImage(ads.getChildAt(0)));
		String first = opened(activity, ads.getChildAt(0));

		// Moves the clock 5000 ms; the poll below then steps 50 ms at a time until one ad with an
		// image is shown again.
		idleFor(5000);
		waitFor("next ad", () -> {
			idleFor(50); // the change of ads is animated
			return ads.getChildCount() == 1 && hasImage(ads.getChildAt(0));
		});
		String second = opened(activity, ads.getChildAt(0));
		assertNotEquals(first, second);
		assertTrue(Arrays.asList("https://ads.example/menu-1", "https://ads.example/menu-2").containsAll(Arrays.asList(first, second)));
	}

	@Test
	public void withNoAdTheBannerFallsBackToTheAdsLibrary() throws Exception {
		// An object with an empty "ad" array gives the banner no ad of its own to show.
		AutoBanner banner = new AutoBanner(launchAsAna(), new JSONObject().put("ad", new JSONArray()));
		ViewGroup ads = (ViewGroup) banner.findViewById(R.id.banner_holder);
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}
}
