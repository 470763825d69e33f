/*
 * Tests the home menu's Feed: the list, an entry's detail with its media pager and paginator dots,
 * previous and next navigation, likes, shares and recreation on rotation. It also tests the date
 * and tag formatting of FeedDetail and FeedItem on hand-built data. openFeed logs in the seed user
 * and waits for rows, and openEntry taps a row and returns the detail's root view. lastStarted
 * empties the queue of started activities, so each check takes only what was started since the
 * last call.
 */
package com.weldetra.feed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldetra.AppRun;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.AdIntervention;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.VideoPlayerActivity;
import com.weldetra.core.data.model.Feed;
import com.weldetra.core.data.model.FeedMedia;
import com.weldetra.core.data.model.Feeds;
import com.weldetra.fragments.feed.FeedDetail;
import com.weldetra.fragments.feed.FeedItem;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/** The home menu's Feed: list, entry, media pager, like and shares. */
public class FeedTest extends AppRun {

	/**
	 * Set by openFeed. openEntry, waitForList and lastStarted all read it.
	 */
	private MainActivity activity;

	private ListView openFeed() {
		activity = launchAsAna();
		activity.findViewById(R.id.home_feed).performClick();
		return waitForList();
	}

	private ListView waitForList() {
		waitFor("feed list", () -> {
			ListView list = (ListView) activity.findViewById(R.id.feed_list);
			return list != null && list.getChildCount() > 0;
		});
		return (ListView) activity.findViewById(R.id.feed_list);
	}

	private View openEntry(ListView list, int position) {
		// Passes the row view, its position and its id, as a real tap would.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		waitFor("feed detail", () -> activity.findViewById(R.id.feed_detail_title) != null);
		return activity.findViewById(R.id.feed_main);
	}

	/** The activity started last, leaving out the launch's interstitial ad, which arrives when it will. */
	private Intent lastStarted() {
		Intent last = null;
		// Drains the whole queue and keeps the last intent that is not for AdIntervention. It
		// returns null if nothing else was started.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
			if (!next.getComponent().getClassName().equals(AdIntervention.class.getName())) last = next;
		return last;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The resource each paginator dot shows: true where it is on. */
	private static List<Boolean> dots(View detail) {
		ViewGroup holder = (ViewGroup) detail.findViewById(R.id.feed_detail_paginator);
		List<Boolean> on = new java.util.ArrayList<Boolean>();
		for (int i = 0; i < holder.getChildCount(); i++)
			on.add(shadowOf(((ImageView) holder.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.feed_detail_paginator_on);
		return on;
	}

	@Test
	public void theFeedListsEntriesAndAnEntryShowsItsTextMediaPagesAndNavigation() {
		ListView list = openFeed();
		assertEquals(3, list.getCount());
		View row = list.getChildAt(1);
		// Row 1 shows its date, title and tag text.
		assertEquals(asList("10.mar.2014", "Equator Skatepark reopens", "News"), Host.texts(row));
		waitFor("row thumb", () -> ((ImageView) row.findViewById(R.id.feed_item_thumb)).getDrawable() != null);

		View detail = openEntry(list, 1);
		// Each tag in the detail is followed by three spaces: "skatepark" and "news" read as
		// "skatepark   news   ".
		assertEquals(asList("Previous", "List", "Next", "10.mar.2014", "1", "Equator Skatepark reopens",
				"The park reopens with a new rail and longer opening hours.", "skatepark   news   ",
				"Share on social network", "Post to microblog"), Host.texts(detail));
		ViewPager pager = (ViewPager) ((ViewGroup) detail.findViewById(R.id.feed_detail_holder)).getChildAt(0);
		// This entry has two pages, a photo and a video, and the wait holds until the photo's
		// image has loaded.
		waitFor("photo page", () -> pager.getChildCount() == 2
				&& ((ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getDrawable() != null);
		assertEquals(asList(true, false), dots(detail));
		pager.setCurrentItem(1);
		// An always-true condition only lets pending work run, so the page change reaches the dots
		// before they are read.
		Host.waitFor(() -> true);
		assertEquals(asList(false, true), dots(detail));
		((ViewGroup) pager.getChildAt(1)).getChildAt(0).performClick();
		Intent play = lastStarted();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getStringExtra("videoUrl").endsWith("/media/feed/videos/302.mp4"));

		// Back and next replace the entry in place, so the same detail view shows each title in
		// turn.
		detail.findViewById(R.id.nav_back).performClick();
		assertEquals("Best lines of the month", text(detail, R.id.feed_detail_title));
		detail.findViewById(R.id.nav_back).performClick();
		assertEquals("Zero Skate Shop sale", text(detail, R.id.feed_detail_title));
		detail.findViewById(R.id.nav_next).performClick();
		assertEquals("Best lines of the month", text(detail, R.id.feed_detail_title));
		// An entry with one media item shows a single dot, and it is on.
		assertEquals(asList(true), dots(detail));

		detail.findViewById(R.id.nav_backtothelist).performClick();
		// Back to the list shows all three entries again.
		assertEquals(3, waitForList().getCount());
	}

	@Test
	public void likingAnEntryFollowsItsCountAndStateAndTheBackendKeepsIt() {
		View detail = openEntry(openFeed(), 0);
		// Entry 0 starts liked at 2, so the first tap unlikes it and brings the count to 1.
		assertEquals("2", text(detail, R.id.feed_detail_likes));
		detail.findViewById(R.id.feed_detail_likes).performClick();
		waitFor("unliked", () -> "1".equals(text(detail, R.id.feed_detail_likes)));

		detail.findViewById(R.id.nav_backtothelist).performClick();
		// Reopening the entry reloads it, so the 1 shows the backend kept the unlike. The next tap
		// likes it again.
		View again = openEntry(waitForList(), 0);
		assertEquals("1", text(again, R.id.feed_detail_likes));
		again.findViewById(R.id.feed_detail_likes).performClick();
		waitFor("liked again", () -> "2".equals(text(again, R.id.feed_detail_likes)));
	}

	@Test
	public void sharingGoesToTheSocialNetworkOnlyWhenConnectedAndToTheMicroblogsCompose() throws Exception {
		View detail = openEntry(openFeed(), 0);
		detail.findViewById(R.id.share_facebook).performClick();
		// With no social token the share is refused on the device, and the backend records
		// nothing.
		waitForToast("Social account not connected (see Settings)");
		assertTrue(backend.shares().isEmpty());

		// A token set directly counts as connected, and the backend must record a feed share
		// carrying that token and the language.
		SwitchApplication.setFacebookToken("diego-token");
		detail.findViewById(R.id.share_facebook).performClick();
		waitForToast("Shared");
		JSONObject share = backend.shares().get(0);
		assertEquals("feed", share.getString("type"));
		JSONObject body = share.getJSONObject("body").getJSONObject("socialShare");
		assertEquals("en", body.getString("language"));
		assertEquals("diego-token", body.getJSONObject("facebook").getString("accessToken"));

		detail.findViewById(R.id.share_twitter).performClick();
		// The microblog share starts a SEND intent aimed at that app's package, with fixed text.
		Intent compose = lastStarted();
		assertEquals(Intent.ACTION_SEND, compose.getAction());
		assertEquals("com.twitter.android", compose.getComponent().getPackageName());
		assertEquals("Check out this news!", compose.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aShareOrLikeThatCannotReachTheServerShowsTheErrorAndKeepsTheCount() {
		View detail = openEntry(openFeed(), 0);
		SwitchApplication.setFacebookToken("diego-token");
		backend.stop();
		detail.findViewById(R.id.share_facebook).performClick();
		waitForToast("Error. Try again.");
		// Reset so the like's error toast is not matched by the share's.
		ShadowToast.reset();
		detail.findViewById(R.id.feed_detail_likes).performClick();
		waitForToast("Error. Try again.");
		// A failed like leaves the count at 2.
		assertEquals("2", text(detail, R.id.feed_detail_likes));
	}

	@Test
	public void turningTheDeviceOnTheFeedRecreatesTheAppOnItsHomeMenu() {
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		// The controller is kept so recreate can simulate a configuration change. After recreation
		// the app shows the home menu, not the feed.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.home_feed).performClick();
		waitFor("feed", () -> controller.get().findViewById(R.id.feed_main) != null);
		controller.recreate();
		waitFor("home menu", () -> controller.get().findViewById(R.id.home_spot) != null);
	}

	/**
	 * The title is the date text, so each page identifies itself. An empty media array leaves the
	 * pager with no pages.
	 */
	private static Feed entry(String date, String... tags) {
		Feed feed = new Feed();
		feed.setDate(date);
		feed.setTitle(date);
		feed.setHighlight("h");
		feed.setThumb("/t.jpg");
		feed.setTags(tags);
		feed.setMedia(new FeedMedia[0]);
		return feed;
	}

	@Test
	public void datesReadDayMonthYearLowercasedAnUnreadableOneKeepsTheLastAndTagsAreJoinedBySpaces() {
		Feeds feeds = new Feeds();
		// Three entries: a full timestamp with one tag, a timestamp with no tags, and a date that
		// cannot be parsed, with two tags.
		feeds.setFeeds(new Feed[] {entry("2013-12-31 23:59:59", "bowl"), entry("2014-01-02 00:00:00"), entry("2 Jan 2014", "a", "b")});
		Context context = RuntimeEnvironment.getApplication();
		FeedDetail detail = new FeedDetail(context, null, feeds, 0, null);
		assertEquals(asList("31.dec.2013", "bowl   "), asList(text(detail, R.id.feed_detail_date), text(detail, R.id.feed_detail_tags)));
		detail.findViewById(R.id.nav_next).performClick();
		// With no tags the tags text is empty.
		assertEquals(asList("02.jan.2014", ""), asList(text(detail, R.id.feed_detail_date), text(detail, R.id.feed_detail_tags)));
		detail.findViewById(R.id.nav_next).performClick();
		// The unparseable "2 Jan 2014" keeps the date shown before it, "02.jan.2014", while its
		// tags read "a   b   ".
		assertEquals(asList("02.jan.2014", "a   b   "), asList(text(detail, R.id.feed_detail_date), text(detail, R.id.feed_detail_tags)));

		FeedItem row = new FeedItem(context);
		row.setData(feeds.getFeeds()[0]);
		assertEquals("31.dec.2013", text(row, R.id.feed_item_label_date));
		row.setData(feeds.getFeeds()[2]);
		// The row handles the same case the same way: it keeps its earlier "31.dec.2013", and the
		// raw "2 Jan 2014" still appears as the title.
		assertEquals(asList("31.dec.2013", "2 Jan 2014", "h"), Host.texts(row));
	}
}
