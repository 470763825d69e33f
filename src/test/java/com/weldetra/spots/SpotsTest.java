/*
 * Drives the Spots section through its real views under Robolectric, the way a signed-in user
 * would, and checks what it shows, which activities it starts, and what the HTTP backend ends up
 * storing. Each test sets the shared field a, either through openSpots or by launching directly.
 * The view helpers below all read that activity, so a must be set before any of them is called.
 * Taps that post work are followed by an idle of the main looper so that queued UI updates run
 * before the next assertion. Some tests stop the backend partway through to exercise the offline
 * and error paths.
 */
package com.weldetra.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.weldetra.AppRun;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.CommentsActivity;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.ProfileActivity;
import com.weldetra.activity.VideoPlayerActivity;
import com.weldetra.activity.photocapture.PhotoCaptureActivity;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.spots.area.browser.list.SpotListItem;
import com.weldetra.ui.AutoBanner;
import com.weldetra.ui.RankThis;
import com.weldetra.ui.obstacle.ObstacleButton;
import com.weldetra.ui.obstacle.ObstacleEditor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Spots section's jobs, from the home menu's Spots tile, as Ana. */
public class SpotsTest extends AppRun {
	/**
	 * The names the seeded backend returns for the default list, nearest first, one per spot row;
	 * banner rows are not counted. Its size is the row count that openSpots and several tests wait
	 * for.
	 */
	static final List<String> NEAREST = Arrays.asList("Praça Zero", "Zero Skate Shop", "Equator Skatepark", "Meridian Bowl",
			"Hidden Ledges", "Gulf Plaza", "Far Ramp");

	/**
	 * The activity under test, shared by every helper; a test must assign it before using list,
	 * text, root, map or nextStarted.
	 */
	MainActivity a;

	// ---- helpers: what the user sees and taps ----

	MainActivity openSpots() {
		// Signs in and launches the main screen through the base class; the Spots tile must be
		// tapped before any list exists.
		a = launchAsAna();
		a.findViewById(R.id.home_spot).performClick();
		// Returns only once all seven spot rows are shown, so callers can index rows straight
		// away.
		waitForList(NEAREST.size());
		return a;
	}

	ListView list() {
		return (ListView) a.findViewById(R.id.list);
	}

	void waitForList(int spots) {
		// Polls rather than asserting at once because the list fills after an asynchronous fetch;
		// a null or hidden list counts as not ready yet.
		waitFor(spots + " spots listed", () -> list() != null && list().isShown() && rows().size() == spots);
		// The first child must be a spot row, not a banner or placeholder, which confirms that
		// real data arrived.
		assertTrue(list().getChildAt(0) instanceof SpotListItem);
	}

	/** The spots the list's rows show, in order. */
	List<Spot> rows() {
		// Walks the adapter rather than the child views, so rows scrolled off screen are included
		// and banner items are skipped. For the default list that gives 7 spots out of 8 adapter
		// items.
		List<Spot> rows = new ArrayList<Spot>();
		for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++)
			if (list().getAdapter().getItem(i) instanceof Spot) rows.add((Spot) list().getAdapter().getItem(i));
		return rows;
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Spot spot : rows()) names.add(spot.getName());
		return names;
	}

	/** The row's view as the list makes it. */
	View row(int position) {
		// Converts an adapter position into a child index. When the row is not currently attached,
		// the adapter is asked to build a fresh view for that position.
		int shown = position - list().getFirstVisiblePosition();
		return shown < list().getChildCount() ? list().getChildAt(shown) : list().getAdapter().getView(position, null, list());
	}

	void tapRow(int position) {
		// The click goes through the ListView's item-click path with the adapter's id, exactly as
		// a touch would, and idling afterwards lets the detail screen start opening.
		list().performItemClick(row(position), position, list().getItemIdAtPosition(position));
		idle();
	}

	View root() {
		return a.getWindow().getDecorView();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void idle() {
		// Runs everything queued on the main looper; without this, posted UI work would still be
		// pending when an assertion reads the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	GoogleMap map() {
		// Reads the map from the fragment each time it is called, so the result stays valid after
		// the fragment is replaced.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapfragment)).getMap();
	}

	/** Opens the detail of the spot in the given list row and waits for its title. */
	void openDetail(int position) {
		// Reads the name before tapping, because once the detail opens the row view may no longer
		// be on screen.
		String name = ((SpotListItem) row(position)).getSpot().getName();
		tapRow(position);
		// The detail loads asynchronously, so the helper waits until the title view exists and
		// matches the tapped spot.
		waitFor("detail of " + name, () -> a.findViewById(R.id.spot_title) != null && text(R.id.spot_title).equals(name));
	}

	void tab(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static int litStars(RankThis rank) {
		// Decodes the lit-star drawable once; each star then counts as lit only if its bitmap is
		// pixel-equal to this one.
		android.graphics.Bitmap on = BitmapFactory.decodeResource(rank.getResources(), R.drawable.ui_spot_rankthis_star_on);
		int lit = 0;
		for (int id : new int[] {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
			ImageView star = (ImageView) rank.findViewById(id);
			// Stars whose drawable is not a bitmap, or whose bitmap differs, count as unlit, so
			// the result runs from 0 to 5.
			if (star.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) star.getDrawable()).getBitmap().sameAs(on)) lit++;
		}
		return lit;
	}

	Intent nextStarted() {
		// Each call consumes one queued intent from the shadow activity; a second call returns the
		// next intent, or null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Asks the backend replacement over HTTP, as Ana. */
	JSONObject api(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/api/" + path).openConnection();
		// Sends HTTP Basic credentials for the test user, so the backend answers with that user's
		// view of the data.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ana@spots.example:ana12345".getBytes("UTF-8")));
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	JSONObject spotNamed(String name) throws Exception {
		// Takes the first hit of a name search. Callers pass unique names, so the first hit is the
		// intended spot.
		return api("spot?q=" + java.net.URLEncoder.encode(name, "UTF-8")).getJSONArray("spots").getJSONObject(0);
	}

	// ---- jobs ----

	@Test
	public void browseListsNearestFirstWithBannersAndMarkersAndARowOrAMarkerOpensTheDetail() {
		openSpots();
		// The seeded spots arrive in exactly nearest-first order.
		assertEquals(NEAREST, names());
		assertEquals(Arrays.asList("Praça Zero (248m)", "Praça do Meridiano, 1", "Ilha Zero - Equador/ZZ"),
				texts(row(0)));
		assertEquals("Zero Skate Shop (2km)", ((TextView) row(1).findViewById(R.id.spots_list_item_title)).getText().toString());
		assertEquals("Porto Meridiano - ZZ", ((TextView) row(3).findViewById(R.id.spots_list_item_location)).getText().toString());
		// The adapter places a banner after the fourth spot, so spot rows after it sit one
		// position later than their index in NEAREST.
		assertTrue("list banner after the fourth spot", row(4) instanceof AutoBanner);
		waitFor("top banner", () -> hasChild(a.findViewById(R.id.map_overlay), AutoBanner.class));
		// Markers are added asynchronously after the list loads; the test expects exactly one
		// marker per listed spot.
		waitFor("a marker per spot", () -> map().getMarkers().size() == NEAREST.size());

		// Position 2 is the third spot, which comes before the banner, so the position matches its
		// index in NEAREST.
		openDetail(2);
		assertEquals("Avenida Equatorial, 200", text(R.id.spot_address));

		a.findViewById(R.id.nav_backtothelist).performClick();
		waitForList(NEAREST.size());
		Marker marker = null;
		// Finds the marker by its title. If none matched, marker would stay null and the click
		// below would fail.
		for (Marker m : map().getMarkers()) if (m.getTitle().equals("Meridian Bowl")) marker = m;
		// An info-window click is the marker route into the same detail screen that a list row
		// opens.
		map().clickInfoWindow(marker);
		idle();
		waitFor("detail from the marker", () -> a.findViewById(R.id.spot_title) != null && text(R.id.spot_title).equals("Meridian Bowl"));
		assertEquals("Porto Meridiano - ZZ", text(R.id.spot_location));
	}

	@Test
	public void pinsStillLoadingForAnEarlierListAddNoMarkersToTheNextOne() throws Exception {
		openSpots();
		// Builds a spot list from the rows on screen, so the markers would be real pins if they
		// were allowed to load.
		Spots spots = new Spots();
		spots.setSpots(rows().toArray(new Spot[0]));
		spots.setTotalSpots(spots.getSpots().length);
		BitmapAjaxCallback.clearCache(); // the pins load again, as on a first visit
		// Starting a spots list begins loading its pin bitmaps. Because the cache was cleared
		// above, those loads are still pending when the next list replaces this one.
		com.weldetra.ui.Map.getInstance().setList(spots, com.weldetra.ui.Map.SPOTS);
		// Replacing the list with an empty photo list must cancel or ignore the pins still loading
		// for the spots list.
		com.weldetra.ui.Map.getInstance().setList(new Spots(), com.weldetra.ui.Map.PHOTOS);
		// The sleep gives background pin loads time to finish, and idling then delivers their
		// callbacks; zero markers shows that the late pins were dropped.
		Thread.sleep(500);
		idle();
		assertEquals(0, map().getMarkers().size());
	}

	@Test
	public void withNoConnectionTheListSaysNoSpotsFound() {
		a = launchAsAna();
		// Stopping the backend before the tile is tapped makes the first list fetch fail.
		backend.stop();
		a.findViewById(R.id.home_spot).performClick();
		waitFor("no spots", () -> a.findViewById(R.id.not_found) != null && a.findViewById(R.id.not_found).isShown());
		assertFalse(a.findViewById(R.id.list_progress).isShown());
	}

	@Test
	public void withNoConnectionTheDetailShowsNoCommentsAndStillStepsToTheNextSpot() {
		openSpots();
		// The list is already loaded, but the detail's tab data now cannot be fetched.
		backend.stop();
		openDetail(0);
		tab(R.id.radio_comments);
		waitFor("no comments", () -> a.findViewById(R.id.not_found).isShown());
		// Next-spot navigation works from the list the screen already holds, so it still works
		// offline.
		a.findViewById(R.id.nav_next).performClick();
		assertEquals("Zero Skate Shop", text(R.id.spot_title));
	}

	@Test
	public void filterByTypeAndSearchByName() {
		openSpots();
		a.findViewById(R.id.filter_toggle).performClick();
		// Shop filter: of the seven spots, only one is a skate shop.
		a.findViewById(R.id.filter_skateshops).performClick();
		waitForList(1);
		assertEquals(Arrays.asList("Zero Skate Shop"), names());
		a.findViewById(R.id.filter_spots).performClick();
		// The spots-only filter gives the other six, with the shop removed: 7 minus 1 gives 6.
		waitForList(6);
		assertFalse(names().contains("Zero Skate Shop"));
		a.findViewById(R.id.filter_all).performClick();
		// The "all" filter restores the full list of seven.
		waitForList(7);

		// The search runs with the "all" filter still active, so only the name filter narrows the
		// list.
		type(a.findViewById(R.id.fragment_holder), R.id.search_field, "ledge");
		a.findViewById(R.id.search_btn).performClick();
		waitForList(1);
		assertEquals(Arrays.asList("Hidden Ledges"), names());
	}

	@Test
	public void detailShowsTheSpotAndItsNavigatorRouteAndTag() {
		openSpots();
		openDetail(0);
		assertEquals("Praça do Meridiano, 1", text(R.id.spot_address));
		assertEquals("Ilha Zero - Equador/ZZ", text(R.id.spot_location));
		assertEquals(5, litStars((RankThis) a.findViewById(R.id.rankthis)));

		View tagImage = a.findViewById(R.id.tag_image);
		waitFor("tag ad", () -> tagImage.hasOnClickListeners());
		tagImage.performClick();
		assertEquals("https://ads.example/tag", nextStarted().getDataString());

		// Next after the first spot gives the second in list order.
		a.findViewById(R.id.nav_next).performClick();
		assertEquals("Zero Skate Shop", text(R.id.spot_title));
		a.findViewById(R.id.nav_getroute).performClick();
		Intent route = nextStarted();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertTrue(route.getDataString(), route.getDataString().endsWith("daddr=0.01,0.012"));
		// Back twice from the second spot passes the first and wraps around to the last spot in
		// the list.
		a.findViewById(R.id.nav_back).performClick();
		a.findViewById(R.id.nav_back).performClick();
		assertEquals("Far Ramp", text(R.id.spot_title));

		a.findViewById(R.id.nav_backtothelist).performClick();
		waitForList(NEAREST.size());
	}

	@Test
	public void rateASpotFromTheDetailStars() throws Exception {
		openSpots();
		openDetail(3); // Meridian Bowl, rated 3 by Carla
		RankThis rank = (RankThis) a.findViewById(R.id.rankthis);
		rank.findViewById(R.id.star5).performClick();
		waitForToast("Rating saved");
		assertEquals(5, litStars(rank));
		// The backend stores the average of the earlier rate and the new one.
		assertEquals(4, spotNamed("Meridian Bowl").getInt("rate")); // (3 + 5) / 2
	}

	@Test
	public void commentsTabPagesThroughTheSpotComments() {
		openSpots();
		openDetail(2); // Equator Skatepark, 5 comments, 4 a page
		tab(R.id.radio_comments);
		// Five comments at four per page gives a total of two pages.
		waitFor("page count", () -> text(R.id.spot_comments_paginator_total).equals("2"));
		ViewPager pager = (ViewPager) a.findViewById(R.id.comments_viewpager);
		waitFor("first page", () -> texts(pager).contains("Ana Souza: New rail installed!"));
		pager.setCurrentItem(1);
		assertEquals("2", text(R.id.spot_comments_paginator_page));
		waitFor("second page", () -> texts(pager).contains("Ana Souza: Bowl is smooth."));
		// Each page view under the pager holds one row per comment on that page.
		List<Integer> sizes = new ArrayList<Integer>();
		for (int i = 0; i < pager.getChildCount(); i++) sizes.add(((ViewGroup) pager.getChildAt(i)).getChildCount());
		// The sort keeps the check independent of the order in which the pager keeps its page
		// views; the pages should hold 4 and 1 comments.
		sizes.sort(null);
		assertEquals(Arrays.asList(1, 4), sizes);
	}

	@Test
	public void photosTabGridOpensThePhotoCardAndBackReturns() {
		openSpots();
		openDetail(2);
		tab(R.id.radio_pictures);
		View pictures = a.findViewById(R.id.spot_pictures_grid);
		// Thumbnails arrive asynchronously; this spot has two photos.
		waitFor("two thumbs", () -> thumbs(pictures).size() == 2);
		thumbs(pictures).get(0).performClick();
		View card = a.findViewById(R.id.spot_pictures_detail);
		assertTrue(card.isShown());
		assertTrue(texts(card).contains("Rail"));
		a.findViewById(R.id.picture_detail_back).performClick();
		assertFalse(card.isShown());
		assertTrue(pictures.isShown());
	}

	@Test
	public void videosTabGridOpensTheVideoCardWhichPlays() {
		openSpots();
		openDetail(2);
		tab(R.id.radio_videos);
		View videos = a.findViewById(R.id.spot_videos_grid);
		waitFor("two thumbs", () -> thumbs(videos).size() == 2);
		thumbs(videos).get(0).performClick();
		View card = a.findViewById(R.id.spot_videos_detail);
		assertTrue(card.isShown());
		assertTrue(texts(card).contains("Bowl carve"));
		card.findViewById(R.id.video_detail_image).performClick();
		Intent play = nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
		android.widget.VideoView view = (android.widget.VideoView) player.get().findViewById(R.id.video_player);
		assertEquals(backend.baseUrl() + "/media/videos/204.mp4", shadowOf(view).getVideoURIString());
		assertTrue(view.isPlaying());
		// Advancing the looper clock by five seconds lets the shadow video reach its end, and the
		// player then finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue("played to its end", player.get().isFinishing());
	}

	@Test
	public void infoTabShowsTipUsersAndObstaclesWhichCanBeEdited() {
		openSpots();
		openDetail(0); // Praça Zero: obstacles 6, 9, 13; checked in by Carla, then Bruno
		tab(R.id.radio_info);
		assertEquals("Diego Mendes says:", text(R.id.spot_info_intro));
		assertEquals("Stairs are 7 steps.", text(R.id.spot_info_text));
		assertEquals("Smooth granite plaza with ledges and a set of stairs.", text(R.id.spot_more_info_text));
		ViewGroup users = (ViewGroup) a.findViewById(R.id.friends_holder);
		waitFor("users who checked in", () -> users.getChildCount() == 2);
		assertEquals("Checked in here", text(R.id.spot_info_friends_title));
		users.getChildAt(0).performClick();
		Intent profile = nextStarted();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(3, profile.getIntExtra("userId", 0));

		ViewGroup holder = (ViewGroup) a.findViewById(R.id.spot_info_obstacles_editor_holder);
		// Read-only mode shows one view per obstacle the spot has, which is three here.
		assertEquals(3, ((ViewGroup) holder.getChildAt(0)).getChildCount());
		click(root(), R.id.spot_info_update);
		ObstacleEditor editor = (ObstacleEditor) holder.getChildAt(0);
		// Edit mode swaps in an editor with one toggle per obstacle type, twenty in all.
		assertEquals(20, editor.getChildCount());
		// Editor values are 1-based: values 6, 9 and 13 are toggles 5, 8 and 12.
		assertEquals(Arrays.asList(6, 9, 13), Arrays.asList(editor.getValue()));
		editor.getChildAt(0).performClick(); // spine on
		editor.getChildAt(5).performClick(); // ledge off
		// Saving returns to read-only mode with the edited set: toggle 0 on and toggle 5 off gives
		// values 1, 9 and 13.
		click(root(), R.id.spot_info_update);
		assertEquals(3, ((ViewGroup) holder.getChildAt(0)).getChildCount());
		// Obstacle names are read from the resource array using the 0-based toggle index.
		assertTrue(texts(holder).containsAll(Arrays.asList(name(0), name(8), name(12))));
		assertFalse(texts(holder).contains(name(5)));

		click(root(), R.id.spot_info_comments);
		Intent comments = nextStarted();
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("spot", comments.getStringExtra("type"));
		assertEquals(1, comments.getIntExtra("id", 0));
	}

	@Test
	public void checkInWithCommentPhotoAndSharesPostsCheckinThenPhotoAndShowsTheAd() throws Exception {
		// Sets the social login token before opening the screen; the test later finds it in the
		// recorded share body.
		com.weldetra.SwitchApplication.setFacebookToken("eva-token");
		openSpots();
		openDetail(3); // Meridian Bowl
		click(root(), R.id.checkin_button);
		type(root(), R.id.spot_detail_checkin_comment, "Bowl is dry today");
		a.findViewById(R.id.spot_detail_share_facebook).performClick();
		a.findViewById(R.id.spot_detail_share_twitter).performClick();

		click(root(), R.id.spot_detail_share_pic);
		Intent capture = nextStarted();
		assertEquals(PhotoCaptureActivity.class.getName(), capture.getComponent().getClassName());
		assertTrue(capture.getBooleanExtra("toolMode", false));
		ActivityController<PhotoCaptureActivity> camera = Robolectric.buildActivity(PhotoCaptureActivity.class, capture).setup();
		click(camera.get().getWindow().getDecorView(), R.id.photocapture_button_capture);
		click(camera.get().getWindow().getDecorView(), R.id.photocapture_button_accept);
		assertTrue(camera.get().isFinishing());
		// Returns the camera's result to the spot detail by hand, as the system would when the
		// capture screen finishes.
		shadowOf(a).receiveResult(capture, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());

		// Records the photo count before submitting, so the test can check that exactly one photo
		// was added.
		int photos = api("spot/3/photos").getInt("totalPhotos");
		click(root(), R.id.spot_detail_share_submit);
		List<Intent> started = new ArrayList<Intent>();
		waitFor("check-in ad", () -> {
			// Drains every started intent on each poll, because nextStarted removes what it
			// returns. The share intent and the ad intent are kept in started for the checks
			// below.
			for (Intent next; (next = nextStarted()) != null; ) started.add(next);
			return started.stream().anyMatch(i -> String.valueOf(i.getStringExtra("imageUrl")).startsWith("/ads/checkin_"));
		});
		Intent tweet = started.stream().filter(i -> Intent.ACTION_SEND.equals(i.getAction())).findFirst().get();
		assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
		assertEquals("Just checked in at a spot!", tweet.getStringExtra(Intent.EXTRA_TEXT));

		JSONObject checkins = api("spot/3/checkins");
		assertEquals(1, checkins.getJSONArray("comments").getJSONObject(0).getInt("userId"));
		// Takes the most recent share the backend recorded, which is the one from this check-in.
		JSONObject share = backend.shares().get(backend.shares().size() - 1);
		assertEquals("checkin", share.getString("type"));
		assertEquals("eva-token", share.getJSONObject("body").getJSONObject("socialShare").getJSONObject("facebook").getString("accessToken"));
		assertEquals("en", share.getJSONObject("body").getString("language"));
		// The attached photo is posted after the check-in and increases the spot's photo count by
		// exactly one.
		assertEquals(photos + 1, api("spot/3/photos").getInt("totalPhotos"));
		// After a check-in the screen goes back to the full list.
		waitForList(NEAREST.size());
	}

	@Test
	public void aCheckInThatCannotBeSentSaysSoAndClosesItsProgress() {
		openSpots();
		openDetail(3);
		click(root(), R.id.checkin_button);
		type(root(), R.id.spot_detail_checkin_comment, "Bowl is dry today");
		backend.stop();
		click(root(), R.id.spot_detail_share_submit);
		waitForToast("Error. Try again.");
		// The progress dialog must close on failure, not only on success.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void createASpotFromALookedUpAddress() throws Exception {
		openSpots();
		waitFor("top banner", () -> hasChild(a.findViewById(R.id.map_overlay), AutoBanner.class));
		a.findViewById(R.id.btn_add).performClick();
		waitFor("create form", () -> a.findViewById(R.id.create_address_field) != null);
		assertFalse(a.findViewById(R.id.create_fields).isShown());
		type(root(), R.id.create_address_field, "rua das pedras 77");
		click(root(), R.id.create_address_button);
		// A successful lookup reveals the remaining fields and rewrites the address in its
		// normalized form.
		assertTrue(a.findViewById(R.id.create_fields).isShown());
		assertEquals("Rua das Pedras, 77", text(R.id.create_address_field));

		// Validation runs before any request is sent: a blank title is reported at once.
		click(root(), R.id.spot_create_btn_submit);
		assertEquals("Title cannot be blank", ShadowToast.getTextOfLatestToast());

		type(root(), R.id.create_title_field, "New Ledge");
		click(root(), R.id.spot_create_radio4);
		((RankThis) a.findViewById(R.id.rankthis)).findViewById(R.id.star4).performClick();
		ObstacleEditor obstacles = (ObstacleEditor) a.findViewById(R.id.obstacles_editor);
		// Toggle 5 stores obstacle value 6, which the backend returns as [6].
		obstacles.getChildAt(5).performClick();
		click(root(), R.id.spot_create_btn_submit);
		waitForToast("Spot created");
		waitForList(NEAREST.size() + 1);
		assertTrue(names().contains("New Ledge"));

		JSONObject spot = spotNamed("New Ledge");
		assertEquals("HIDDEN_SPOT", spot.getString("type"));
		assertEquals(4, spot.getInt("rate"));
		// Only the one toggled obstacle is saved.
		assertEquals("[6]", spot.getJSONArray("obstacles").toString());
		assertEquals(0.006, spot.getDouble("lat"), 1e-9);
		assertEquals(-0.004, spot.getDouble("lon"), 1e-9);
		assertEquals("Ilha Zero", spot.getString("city"));
	}

	@Test
	public void theCreateFormOpensAtTheNearestAddressToTheUsersLocation() throws Exception {
		openSpots();
		// A position near the known address; the form fills in the nearest address to it.
		Location here = new Location("gps");
		here.setLatitude(0.0055);
		here.setLongitude(-0.0035);
		// Sets the map's own location, which the create form reads when it opens.
		map().setMyLocation(here);
		a.findViewById(R.id.btn_add).performClick();
		waitFor("create form", () -> a.findViewById(R.id.create_address_field) != null);
		assertTrue(a.findViewById(R.id.create_fields).isShown());
		assertEquals("Rua das Pedras, 77", text(R.id.create_address_field));

		type(root(), R.id.create_title_field, "Stone Steps");
		click(root(), R.id.spot_create_btn_submit);
		waitForToast("Spot created");
		JSONObject spot = spotNamed("Stone Steps");
		assertEquals(0.006, spot.getDouble("lat"), 1e-9);
		assertEquals("Ilha Zero", spot.getString("city"));
		assertEquals("ZZ", spot.getString("country"));
	}

	@Test
	public void createAsksWhereTheSpotIsAfterAFailedLookupAndSaysWhenTheSpotCannotBeSent() {
		openSpots();
		waitFor("top banner", () -> hasChild(a.findViewById(R.id.map_overlay), AutoBanner.class));
		a.findViewById(R.id.btn_add).performClick();
		waitFor("create form", () -> a.findViewById(R.id.create_address_field) != null);
		type(root(), R.id.create_address_field, "rua das pedras 77");
		click(root(), R.id.create_address_button);
		type(root(), R.id.create_title_field, "Lost Ledge");
		// A second lookup that fails replaces the earlier good one, so the form no longer has a
		// place.
		type(root(), R.id.create_address_field, "rua que nao existe");
		click(root(), R.id.create_address_button);
		// Without a resolved place the submit is refused locally, even though a title is set.
		click(root(), R.id.spot_create_btn_submit);
		assertEquals("Where is this place?", ShadowToast.getTextOfLatestToast());

		type(root(), R.id.create_address_field, "rua das pedras 77");
		click(root(), R.id.create_address_button);
		// With a place resolved again, the failure now comes from sending, not from validation.
		backend.stop();
		click(root(), R.id.spot_create_btn_submit);
		waitForToast("Error. Try again.");
	}

	@Test
	public void leavingSpotsAndComingBackOpensTheScreenAgain() {
		openSpots();
		click(root(), R.id.btn_back);
		assertTrue(a.findViewById(R.id.home_spot).isShown());
		a.findViewById(R.id.home_spot).performClick();
		idle();
		waitForList(NEAREST.size());
	}

	@Test
	public void recreatedInTheListTheDetailOrTheCreateFormTheAppReopensAtHome() {
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Area 0 recreates from the list, area 1 from a spot detail, and area 2 from the create
		// form.
		for (int area = 0; area < 3; area++) {
			a = c.get();
			a.findViewById(R.id.home_spot).performClick();
			waitForList(NEAREST.size());
			if (area == 1) openDetail(0);
			if (area == 2) {
				waitFor("top banner", () -> hasChild(a.findViewById(R.id.map_overlay), AutoBanner.class));
				click(root(), R.id.btn_add);
			}
			// Each area's recreation must land on the home menu, so every pass taps the tile again
			// from there.
			c.recreate(); // as on a rotation
			idle();
			assertTrue(c.get().findViewById(R.id.home_spot).isShown());
		}
	}

	// ---- rules ----

	@Test
	public void theListIsNearestFirstWhateverTheServerOrderAndDistancesReadInMetresOrKilometres() {
		openSpots();
		// The search results come back in name order, so nearest-first order here must come from
		// the app's own sorting.
		type(root(), R.id.search_field, "a"); // the server answers by name
		a.findViewById(R.id.search_btn).performClick();
		waitForList(6);
		// Distances must not decrease down the list.
		for (int i = 1; i < rows().size(); i++)
			assertTrue(names().toString(), rows().get(i - 1).getDistance() <= rows().get(i).getDistance());

		String[] shown = new String[4];
		// Each value is shown both as a row title and as its expected text: 1000 gives "1,000m",
		// 1500 gives "2km", 12345.6 gives "12km" and 250000 gives "250km".
		float[] metres = {1000, 1500, 12345.6f, 250000};
		for (int i = 0; i < metres.length; i++) {
			Spot spot = rows().get(0);
			spot.setDistance(metres[i]);
			// Reuses the first row's Spot with a changed distance and builds a fresh row view, so
			// only the distance text differs.
			shown[i] = ((TextView) new SpotListItem(a, spot).findViewById(R.id.spots_list_item_title)).getText().toString();
		}
		String name = rows().get(0).getName();
		assertEquals(Arrays.asList(name + " (1,000m)", name + " (2km)", name + " (12km)", name + " (250km)"), Arrays.asList(shown));
	}

	@Test
	public void aSpotWithNothingPostedShowsOnePageAndItsNotFoundMessageInEachTab() {
		openSpots();
		// Gulf Plaza is index 5 in NEAREST, but the banner after the fourth spot shifts it to list
		// position 6.
		openDetail(6); // Gulf Plaza, after the banner row
		tab(R.id.radio_comments);
		waitFor("no comments", () -> a.findViewById(R.id.not_found).isShown());
		assertEquals("1", text(R.id.spot_comments_paginator_total));
		tab(R.id.radio_pictures);
		assertTrue(a.findViewById(R.id.not_found).isShown());
		tab(R.id.radio_videos);
		assertTrue(a.findViewById(R.id.not_found).isShown());
	}

	@Test
	public void theStarsLightUpToTheRateAndOnlyARatingOutsideCreateModeIsPosted() throws Exception {
		a = launchAsAna();
		RankThis rank = new RankThis(a);
		Spot spot = new Spot();
		// Holds the lit-star count for each rate from 0 to 5; each entry should equal its rate.
		int[] lit = new int[6];
		for (int rate = 0; rate <= 5; rate++) {
			spot.setRate(String.valueOf(rate));
			rank.setSpot(spot);
			lit[rate] = litStars(rank);
		}
		assertEquals("[0, 1, 2, 3, 4, 5]", Arrays.toString(lit));

		spot.setId(999); // no such spot: the backend refuses
		rank.findViewById(R.id.star2).performClick();
		waitForToast("Rating failed");
		assertEquals(2, litStars(rank));

		ShadowToast.reset();
		spot.setId(6);
		rank.setCreateMode(true);
		rank.findViewById(R.id.star1).performClick();
		// Gives any request that create mode might wrongly send time to come back, before checking
		// that no toast appeared.
		Thread.sleep(300);
		idle();
		assertEquals(1, litStars(rank));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(3, spotNamed("Gulf Plaza").getInt("rate")); // (2 + 3) / 2, unchanged

		backend.stop();
		rank.setCreateMode(false);
		rank.findViewById(R.id.star4).performClick();
		waitForToast("Rating failed");
		// A failed post leaves the spot's stored rate at 5, the last value set in the loop above.
		assertEquals(5, spot.getRate());
	}

	String name(int i) {
		// Returns the display name of the obstacle at a 0-based index in the resource array.
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.obstacle_names)[i];
	}

	static boolean hasChild(View parent, Class<?> type) {
		// Checks direct children only, not deeper descendants; the parent is assumed to be a
		// ViewGroup.
		for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
			if (type.isInstance(((ViewGroup) parent).getChildAt(i))) return true;
		return false;
	}

	static List<View> thumbs(View grid) {
		List<View> thumbs = new ArrayList<View>();
		collectThumbs(grid, thumbs);
		return thumbs;
	}

	static void collectThumbs(View v, List<View> out) {
		// Hidden subtrees are skipped, so only thumbnails in the visible grid are counted.
		if (!v.isShown()) return;
		// A thumbnail is a clickable view that contains the thumb holder without being the holder.
		// Once a view matches, its children are not searched, so each thumbnail is counted once.
		if (v.hasOnClickListeners() && v.findViewById(R.id.picture_thumb_holder) != null && v.getId() != R.id.picture_thumb_holder) out.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectThumbs(((ViewGroup) v).getChildAt(i), out);
	}

	static List<String> texts(View v) {
		// Delegates to the shared host helper, which gathers the texts shown under a view.
		return start.Host.texts(v);
	}
}
