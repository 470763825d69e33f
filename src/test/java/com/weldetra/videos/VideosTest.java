/*
 * Drives the Videos section end to end under Robolectric and checks what the screens show, which
 * activities they start and what the backend then holds. Most tests work through the shared
 * activity field: openVideos launches the main screen once, then area, tab and rows wait until the
 * container and its list are filled before returning a view. next() takes started intents off the
 * shadow application's queue in order, and the capture, player, share and spot-list screens are
 * then built from them with Robolectric. http() and upload() act as a second client on the same
 * account to read or change the backend outside the UI. Several tests stop `backend` and later
 * replace it to imitate a lost network.
 */
package com.weldetra.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.weldetra.AppRun;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.CommentsActivity;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.ProfileActivity;
import com.weldetra.activity.SpotListActivity;
import com.weldetra.activity.VideoCaptureActivity;
import com.weldetra.activity.VideoPlayerActivity;
import com.weldetra.activity.videoshare.VideoShareActivity;
import com.weldetra.core.data.model.SpotVideo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Scanner;

import nu.gardevan.util.MultipartUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;

import device.Device;
import device.FakeMediaRecorder;

/** The Videos section, from the home menu's Videos tile, as Ana (id 1). */
public class VideosTest extends AppRun {

	/**
	 * Stays null until openVideos launches the main screen or a test assigns launchAsAna() itself;
	 * tests that upload before opening Videos assign it first, so openVideos does not launch a
	 * second screen.
	 */
	private MainActivity activity;

	// ---- what the user does ----

	private View openVideos() {
		// Launches only on the first call; later calls, as in the leave-and-return test, reuse the
		// same main screen and just tap the tile again.
		if (activity == null) activity = launchAsAna();
		activity.findViewById(R.id.home_video).performClick();
		return area();
	}

	private View area() {
		// The container is filled after the click returns, not during it, so this waits for a
		// first child; that child is the current tab's view and is what every caller gets back.
		waitFor("videos area", () -> activity.findViewById(R.id.photos_container) != null
				&& ((ViewGroup) activity.findViewById(R.id.photos_container)).getChildCount() > 0);
		return ((ViewGroup) activity.findViewById(R.id.photos_container)).getChildAt(0);
	}

	private View tab(int id) {
		activity.findViewById(id).performClick();
		return area();
	}

	/** The list once its rows are drawn (or "not found" shows). */
	private static ListView rows(View area) {
		ListView list = (ListView) area.findViewById(R.id.list);
		View notFound = area.findViewById(R.id.not_found);
		// `&&` binds tighter than `||`, so this ends on drawn rows, or on a not-found view that
		// exists and shows; callers must check which one happened, because an empty list comes
		// back with no children.
		waitFor("rows", () -> list.getChildCount() > 0 || notFound != null && notFound.isShown());
		return list;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searching from the decor view covers the whole window, not just one fragment.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static void idle(long millis) {
		// Moves the main looper's clock forward and runs the tasks that fall due in that span, so
		// no wall time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static Intent next(Class<?> expected) {
		// Each call removes one intent from the queue, so a test expecting two launches must call
		// this twice, in launch order.
		Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("an activity started", intent);
		// A null class skips the check, for the one intent where only the extras matter.
		if (expected != null) assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void assertSeal(View row) {
		assertTrue("the row's seal shows", row.findViewById(R.id.video_seal).isShown());
	}

	/** Records a clip of just over the 1500 ms minimum on the capture screen. */
	private static void record(Activity capture) throws InterruptedException {
		capture.findViewById(R.id.videorecorder_rec_button).performClick();
		// A real sleep, not idle(): 1600 ms clears the 1500 ms minimum by 100 ms of wall time,
		// because this class does not instrument the capture screen, so its timing does not follow
		// the looper's clock.
		Thread.sleep(1600);
		capture.findViewById(R.id.videorecorder_rec_button).performClick();
	}

	// ---- the backend as another client sees it (Ana's credentials) ----

	private String http(String method, String path, String body) throws Exception {
		// The path is appended after "/api/", so callers pass it without a leading slash.
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/api/" + path).openConnection();
		c.setRequestMethod(method);
		// Basic credentials for the same account the app is logged in as, so the backend sees
		// these requests as that user.
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString("ana@spots.example:ana12345".getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			// Only requests with a body open the output stream; GET calls pass null and send
			// nothing.
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The "\A" delimiter matches only at the start of input, so next() returns the whole
		// response as one token. An error status makes getInputStream throw, which fails the
		// calling test.
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** Uploads a video for the logged-in user, as the share screen does. */
	static void upload(String label) throws Exception {
		// The clip is a temp file holding a few fixed bytes; no test reads its content back.
		File clip = File.createTempFile("clip", ".mp4");
		java.nio.file.Files.write(clip.toPath(), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		// Posts to the same "video" endpoint the app uses. The method is static and touches no
		// fields, so the static helpers and tests that have not opened any screen can call it as
		// well.
		MultipartUtility multipart = new MultipartUtility(com.weldetra.util.UrlUtil.getAbsoluteUrl("video"), "UTF-8");
		multipart.addFormField("label", label);
		multipart.addFilePart("video", clip);
		multipart.finish();
	}

	// ---- the jobs ----

	@Test
	public void myVideosAndFollowedVideosListWithTheirSealsAndRefresh() throws Exception {
		ListView mine = rows(openVideos());
		// The seed gives this user exactly one video.
		assertEquals(1, mine.getAdapter().getCount());
		assertEquals("Plaza line", text(mine.getChildAt(0), R.id.video_item_label));
		assertEquals("São Paulo, BR", text(mine.getChildAt(0), R.id.picture_detail_location));
		assertFalse("no follow button on my own video", mine.getChildAt(0).findViewById(R.id.btn_follow).isShown());
		assertSeal(mine.getChildAt(0));

		// After a second upload, the refreshed list has two rows with the new one on top, which
		// shows the list runs newest first.
		upload("Fresh line");
		activity.findViewById(R.id.btn_refresh).performClick();
		// The adapter's count changes before the rows are laid out, so this waits for both before
		// reading a row.
		waitFor("refreshed list", () -> mine.getAdapter().getCount() == 2 && mine.getChildCount() > 0);
		assertEquals("Fresh line", text(mine.getChildAt(0), R.id.video_item_label));

		ListView followed = rows(tab(R.id.radio_like));
		assertEquals(4, followed.getAdapter().getCount());
		assertEquals("Downhill", text(followed.getChildAt(0), R.id.video_item_label));
		assertEquals("UNFOLLOW", text(followed.getChildAt(0), R.id.btn_follow));
		// Only drawn children are checked here, not every adapter item.
		for (int i = 0; i < followed.getChildCount(); i++) assertSeal(followed.getChildAt(i));
	}

	@Test
	public void anEmptyListSaysNotFound() throws Exception {
		// Three calls unfollow users 2, 3 and 4 through the second client, so the followed tab has
		// nothing left to list.
		for (int id = 2; id <= 4; id++) http("POST", "unfollow", "{\"userId\":" + id + "}");
		openVideos();
		View area = tab(R.id.radio_like);
		// rows() returns on the not-found view as well, so the two assertions below decide which
		// case happened.
		rows(area);
		assertTrue(area.findViewById(R.id.not_found).isShown());
		assertEquals(0, ((ListView) area.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void theVideoCardPlaysLikesFollowsOpensCommentsAndTheAuthor() throws Exception {
		openVideos();
		View card = rows(tab(R.id.radio_like)).getChildAt(0); // "Downhill", Bruno's, 0 likes, followed

		card.findViewById(R.id.video_detail_image).performClick();
		Intent play = next(VideoPlayerActivity.class);
		// The player gets an absolute URL built from the backend's own base URL.
		assertEquals(backend.baseUrl() + "/media/videos/205.mp4", play.getStringExtra("videoUrl"));
		Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		assertFalse(player.isFinishing());
		// The player has to finish by itself within 5 simulated seconds; idle() spends no wall
		// time.
		idle(5000);
		assertTrue("the player closes at the end", player.isFinishing());

		card.findViewById(R.id.picture_detail_like_area).performClick();
		waitFor("liked", () -> text(card, R.id.picture_detail_like_label).equals("1"));
		// Reads the server's state for the first followed video, which is the card tapped above,
		// so a like that only changed the label would fail here.
		assertTrue(new JSONObject(http("GET", "following/videos", null)).getJSONArray("videos").getJSONObject(0).getBoolean("liked"));
		card.findViewById(R.id.picture_detail_like_area).performClick();
		waitFor("unliked", () -> text(card, R.id.picture_detail_like_label).equals("0"));

		card.findViewById(R.id.btn_follow).performClick();
		waitFor("unfollowed", () -> text(card, R.id.btn_follow).equals("FOLLOW"));
		// The follow button changes the server's record for user 2, not just the button's text.
		assertFalse(new JSONObject(http("GET", "user/2", null)).getBoolean("following"));
		card.findViewById(R.id.btn_follow).performClick();
		waitFor("followed", () -> text(card, R.id.btn_follow).equals("UNFOLLOW"));
		assertTrue(new JSONObject(http("GET", "user/2", null)).getBoolean("following"));

		card.findViewById(R.id.picture_detail_comments_icon).performClick();
		Intent comments = next(CommentsActivity.class);
		assertEquals("video", comments.getStringExtra("type"));
		assertEquals(205, comments.getIntExtra("id", 0));

		card.findViewById(R.id.avatar_image).performClick();
		assertEquals(2, next(ProfileActivity.class).getIntExtra("userId", 0));
	}

	@Test
	public void peopleListsFollowersAndFollowingAndARowOpensThatProfile() throws Exception {
		// Unfollowing user 4 first makes the two lists differ: user 4 still follows back, so the
		// followers list keeps 3 rows while the following list drops to 2.
		http("POST", "unfollow", "{\"userId\":4}");
		openVideos();
		View people = tab(R.id.radio_followers);
		ListView list = rows(people.findViewById(R.id.photos_people_browser));
		assertEquals(3, list.getAdapter().getCount()); // Bruno, Carla and Diego follow Ana
		assertTrue(shows(list, "Diego Mendes"));
		// Position 2 is the third row, which is expected to open user 4's profile.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		assertEquals(4, next(ProfileActivity.class).getIntExtra("userId", 0));

		people.findViewById(R.id.people_tab_following).performClick();
		// The same ListView is reused for the other tab, so this waits until it holds exactly the
		// 2 following rows.
		waitFor("following rows", () -> list.getAdapter() != null && list.getChildCount() == 2);
		assertFalse(shows(list, "Diego Mendes"));
		// In the following list, the second row is user 3.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertEquals(3, next(ProfileActivity.class).getIntExtra("userId", 0));
	}

	@Test
	public void theMapShowsSpotsWithVideosAndOpensASpotsGridAndAVideoCard() {
		openVideos();
		View map = tab(R.id.radio_map);
		GoogleMap google = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapfragment)).getMap();
		// Waits until exactly three markers are placed, one for each spot that has videos.
		waitFor("markers", () -> google.getMarkers().size() == 3); // spots 1, 2, 3 have videos
		Marker equator = null;
		for (Marker m : google.getMarkers()) if (m.getTitle().equals("Equator Skatepark")) equator = m;
		assertEquals("2 videos", equator.getSnippet());

		// The info-window click loads the spot's grid; idle(1000) gives the main looper time to
		// attach it to the holder.
		google.clickInfoWindow(equator);
		idle(1000);
		ViewGroup holder = (ViewGroup) map.findViewById(R.id.holder);
		// The holder must contain a single AdapterView whose 2 items match the marker's "2 videos"
		// snippet.
		waitFor("the spot's grid", () -> holder.getChildCount() == 1 && ((AdapterView<?>) holder.getChildAt(0)).getCount() == 2);
		AdapterView<?> grid = (AdapterView<?>) holder.getChildAt(0);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertTrue(map.findViewById(R.id.spot_pictures_detail).isShown());
		// The first grid item opens the card, which shows that video's label.
		assertEquals("Bowl carve", text(map.findViewById(R.id.container), R.id.video_item_label));

		idle(100);
		float x = map.getWidth() - 5; // a tap on the card beside its Back button, over the map's viewport
		// A down at time 0 and an up at 50 ms at the same point make a tap 5 px from the top edge.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 5, 0));
		idle(500);
		// Checks that the tap on the card does not also reach the map below it and clear the
		// spot's grid.
		assertEquals("the spot's grid stays under the card", 1, holder.getChildCount());
	}

	@Test
	public void recordStopDeletePlaySaveWithTheCountdown() throws Exception {
		openVideos();
		activity.findViewById(R.id.button_camera).performClick();
		Intent intent = next(VideoCaptureActivity.class);
		Activity capture = Robolectric.buildActivity(VideoCaptureActivity.class, intent).setup().get();
		TextView time = (TextView) capture.findViewById(R.id.videorecorder_time_label);
		// Before recording, the label reads minutes, seconds and milliseconds, all zero.
		assertEquals("00'00\" 000", time.getText().toString());

		capture.findViewById(R.id.videorecorder_rec_button).performClick();
		Thread.sleep(1600);
		// The label counts down from a minute, so after about 1.6 s it reads 58 seconds and some
		// milliseconds; the pattern accepts any value from 50 to 59 seconds.
		waitFor("the countdown", () -> time.getText().toString().matches("00'5\\d\" \\d{3}"));
		capture.findViewById(R.id.videorecorder_rec_button).performClick();
		assertTrue(capture.findViewById(R.id.videorecorder_post_record).isShown());
		// The duration label shows time recorded rather than time left; 0[1-9] rejects a
		// zero-second clip.
		assertTrue(text(capture, R.id.videorecorder_duration_label).matches("00'0[1-9]\" \\d{3}"));

		// Delete discards the clip and returns to the record view, as the next two checks show.
		capture.findViewById(R.id.videorecorder_delete_button).performClick();
		assertTrue(capture.findViewById(R.id.videorecorder_record_view).isShown());
		assertFalse(capture.findViewById(R.id.videorecorder_post_record).isShown());

		record(capture);
		capture.findViewById(R.id.videorecorder_play_button).performClick();
		Intent play = next(VideoPlayerActivity.class);
		// The player gets a local file path rather than a URL, and the recorded file must not be
		// empty.
		File clip = new File(play.getStringExtra("videoPath"));
		assertTrue(clip.length() > 0);
		Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		idle(5000);
		assertTrue(player.isFinishing());

		capture.findViewById(R.id.videorecorder_share_button).performClick();
		Intent share = next(VideoShareActivity.class);
		// The share screen gets the same clip the player played, plus a thumbnail file that must
		// not be empty.
		assertEquals(clip.getPath(), share.getStringExtra("videoPath"));
		assertTrue(new File(share.getStringExtra("thumbPath")).length() > 0);

		// Complete closes the capture screen and keeps the clip on disk.
		capture.findViewById(R.id.videorecorder_complete_button).performClick();
		assertTrue(capture.isFinishing());
		assertTrue("the saved clip stays", clip.exists());
	}

	@Test
	public void shareUploadsTheClipWithLabelAndPlaceThenSharesAndShowsInMyVideos() throws Exception {
		ListView mine = rows(openVideos());
		activity.findViewById(R.id.button_camera).performClick();
		Activity capture = Robolectric.buildActivity(VideoCaptureActivity.class, next(VideoCaptureActivity.class)).setup().get();
		record(capture);
		capture.findViewById(R.id.videorecorder_share_button).performClick();
		Activity share = Robolectric.buildActivity(VideoShareActivity.class, next(VideoShareActivity.class)).setup().get();

		type(share.getWindow().getDecorView(), R.id.input_info, "Shared line");
		share.findViewById(R.id.photocapture_share_location_holder).performClick();
		Intent pick = next(SpotListActivity.class);
		Activity spots = Robolectric.buildActivity(SpotListActivity.class, pick).setup().get();
		ListView spotList = (ListView) spots.findViewById(R.id.list_spots);
		waitFor("spots", () -> spotList.getChildCount() > 0);
		spotList.performItemClick(spotList.getChildAt(0), 0, spotList.getItemIdAtPosition(0));
		assertTrue(spots.isFinishing());
		// Activities built one by one do not pass results to each other, so the spot list's result
		// code and intent are handed to the share screen by hand.
		shadowOf(share).receiveResult(pick, shadowOf(spots).getResultCode(), shadowOf(spots).getResultIntent());
		// The first spot in the list is the one whose name is expected on the share screen.
		assertEquals("Praça Zero", text(share, R.id.photocapture_share_location_label));

		CheckBox social = (CheckBox) share.findViewById(R.id.photocapture_share_facebook);
		CheckBox microblog = (CheckBox) share.findViewById(R.id.photocapture_share_twitter);
		// With no tokens stored, each box shows a toast and stays unchecked.
		social.performClick();
		assertEquals("Social account not connected (see Settings)", ShadowToast.getTextOfLatestToast());
		assertFalse(social.isChecked());
		microblog.performClick();
		assertEquals("Microblog account not connected (see Settings)", ShadowToast.getTextOfLatestToast());
		assertFalse(microblog.isChecked());

		// Once tokens are stored, the same clicks check both boxes.
		SwitchApplication.setFacebookToken("diego-token");
		SwitchApplication.setTwitterTokens("token", "secret");
		social.performClick();
		microblog.performClick();
		assertTrue(social.isChecked() && microblog.isChecked());
		share.findViewById(R.id.photocapture_share_submit).performClick();

		// Waits until the backend has logged a share and the share screen has closed.
		waitFor("the social share", () -> !backend.shares().isEmpty() && share.isFinishing());
		JSONObject shared = backend.shares().get(0);
		assertEquals("video", shared.getString("type"));
		assertEquals("diego-token", shared.getJSONObject("body").getJSONObject("socialShare")
				.getJSONObject("facebook").getString("accessToken"));
		// The second social option starts a compose intent, and only its text is checked.
		Intent compose = next(null);
		assertEquals("I just posted a video!", compose.getStringExtra(Intent.EXTRA_TEXT));

		// The spot picked above is spot 1, so the new video is first in that spot's list.
		JSONObject uploaded = new JSONObject(http("GET", "spot/1/videos", null)).getJSONArray("videos").getJSONObject(0);
		assertEquals("Shared line", uploaded.getString("label"));
		assertTrue(uploaded.getString("url").endsWith(".mp4"));
		// The backend derives the thumbnail and screen image names from the upload.
		assertTrue(uploaded.getString("thumb").endsWith("_thumb.jpg") && uploaded.getString("screen").endsWith("_screen.jpg"));
		activity.findViewById(R.id.btn_refresh).performClick();
		waitFor("my new video", () -> mine.getAdapter().getCount() == 2 && mine.getChildCount() > 0);
		assertEquals("Shared line", text(mine.getChildAt(0), R.id.video_item_label));
	}

	@Test
	public void leavingVideosAndComingBackOpensItAgain() {
		rows(openVideos());
		activity.findViewById(R.id.btn_back).performClick();
		waitFor("home", () -> activity.findViewById(R.id.home_video) != null && activity.findViewById(R.id.home_video).isShown());
		ListView mine = rows(openVideos());
		assertEquals("Plaza line", text(mine.getChildAt(0), R.id.video_item_label));
	}

	// ---- the rules the jobs rest on ----

	private static String label(ListView list, int position) {
		// Reads the adapter's item rather than a drawn row, so positions scrolled off screen can
		// still be checked.
		return ((SpotVideo) list.getAdapter().getItem(position)).getLabel();
	}

	private static void scrollToEnd(ListView list) {
		// Selecting the last item and idling 100 ms lets the list lay out its end, which is when
		// the next page is requested.
		list.setSelection(list.getAdapter().getCount() - 1);
		idle(100);
	}

	@Test
	public void theListPagesTenAtATimeAsItsEndComesIntoViewEveryRowWithASealAndRefreshStartsOver() throws Exception {
		activity = launchAsAna();
		for (int i = 1; i <= 14; i++) upload("Clip " + i); // with "Plaza line", 15 videos: pages of 10 and 5
		ListView mine = rows(openVideos());
		assertEquals(10, mine.getAdapter().getCount());
		// Newest first: position i holds "Clip (14 - i)" for i up to 13, so position 9 is "Clip
		// 5", position 10 is "Clip 4" and position 14 is the seeded video.
		assertEquals("Clip 5", label(mine, 9));

		scrollToEnd(mine);
		waitFor("page 2", () -> mine.getAdapter().getCount() == 15);
		assertEquals("Clip 4", label(mine, 10));
		assertEquals("Plaza line", label(mine, 14));
		scrollToEnd(mine);
		waitFor("the last rows drawn", () -> mine.getLastVisiblePosition() == 14);
		// The condition never holds, so this is simply a fixed 500 ms wait.
		Host.waitFor(() -> false, 500); // time for a request past the last page to come back
		// With 15 videos in all, a third request would return nothing, and the count must stay at
		// 15.
		assertEquals("no page past the total", 15, mine.getAdapter().getCount());
		for (int i = 0; i < mine.getChildCount(); i++) assertSeal(mine.getChildAt(i));

		activity.findViewById(R.id.btn_refresh).performClick();
		// Refresh drops back to the first page of 10, and page 2 has to load again on the next
		// scroll.
		waitFor("page 1 again", () -> mine.getAdapter().getCount() == 10);
		scrollToEnd(mine);
		waitFor("page 2 again", () -> mine.getAdapter().getCount() == 15);
		assertEquals("Plaza line", label(mine, 14));
	}

	@Test
	public void aListLostToTheNetworkSaysNotFoundAndRefreshLoadsItOnceTheNetworkIsBack() {
		activity = launchAsAna();
		backend.stop(); // the seals and the list are both lost
		View area = openVideos();
		View notFound = area.findViewById(R.id.not_found);
		// With the backend stopped, the area ends on the not-found view rather than on rows.
		waitFor("not found", notFound::isShown);
		// The fresh backend holds only the seed, so the refreshed list has exactly one row.
		backend = Host.freshBackend();
		activity.findViewById(R.id.btn_refresh).performClick();
		ListView mine = (ListView) area.findViewById(R.id.list);
		waitFor("my video", () -> mine.getChildCount() == 1);
		assertEquals("Plaza line", text(mine.getChildAt(0), R.id.video_item_label));
		assertFalse(notFound.isShown());
	}

	@Test
	public void aNextPageLostToTheNetworkIsAskedForOnTheNextScroll() throws Exception {
		activity = launchAsAna();
		// 11 videos make a first page of 10 and a second page of 1.
		for (int i = 1; i <= 10; i++) upload("Clip " + i); // with "Plaza line", 11 videos
		ListView mine = rows(openVideos());
		backend.stop();
		scrollToEnd(mine);
		Host.waitFor(() -> false, 500); // time for the refused page to come back
		// The replacement backend starts from the seed again, so the same 10 uploads are repeated
		// to bring the total back to 11.
		backend = Host.freshBackend();
		for (int i = 1; i <= 10; i++) upload("Clip " + i);
		// The page refused earlier must be requested again on this scroll, which brings the count
		// to 11.
		scrollToEnd(mine);
		waitFor("page 2", () -> mine.getAdapter().getCount() == 11);
	}

	@Test
	public void likeAndFollowToggleOnTheServerAndARefusedToggleLeavesTheCardAsItWas() throws Exception {
		openVideos();
		ListView followed = rows(tab(R.id.radio_like));
		View card = followed.getChildAt(0); // "Downhill", Bruno's, 0 likes, followed
		card.findViewById(R.id.picture_detail_like_area).performClick();
		waitFor("liked", () -> text(card, R.id.picture_detail_like_label).equals("1"));
		// A liked label is red and an unliked one is white, as the checks below show.
		assertEquals(Color.RED, ((TextView) card.findViewById(R.id.picture_detail_like_label)).getCurrentTextColor());
		card.findViewById(R.id.btn_follow).performClick();
		waitFor("unfollowed", () -> text(card, R.id.btn_follow).equals("FOLLOW"));

		activity.findViewById(R.id.btn_refresh).performClick();
		// After unfollowing, the refreshed tab loses that user's videos, leaving 2.
		waitFor("Bruno's videos gone", () -> followed.getAdapter().getCount() == 2 && followed.getChildCount() > 0);
		assertEquals("Bowl carve", label(followed, 0));
		View diego = followed.getChildAt(0); // liked by Ana in the seed: unlike
		assertEquals(Color.RED, ((TextView) diego.findViewById(R.id.picture_detail_like_label)).getCurrentTextColor());
		diego.findViewById(R.id.picture_detail_like_area).performClick();
		waitFor("unliked", () -> text(diego, R.id.picture_detail_like_label).equals("0"));
		assertEquals(Color.WHITE, ((TextView) diego.findViewById(R.id.picture_detail_like_label)).getCurrentTextColor());
		// The unlike also reaches the server, where that video's like count is back to 0.
		assertEquals(0, new JSONObject(http("GET", "following/videos", null)).getJSONArray("videos").getJSONObject(0).getInt("likes"));

		// Changes the password through the profile endpoint, so the credentials the app has stored
		// stop working.
		MultipartUtility elsewhere = new MultipartUtility(com.weldetra.util.UrlUtil.getAbsoluteUrl("user/profile"), "UTF-8");
		elsewhere.addFormField("password", "changed-elsewhere");
		elsewhere.finish(); // the app's credentials are refused from now on
		likeAndFollowAreRefused(diego);

		backend.stop(); // and toggles lost to the network
		// The same check runs a second time with the backend stopped, so toggles lost to the
		// network are covered as well as refused ones.
		likeAndFollowAreRefused(diego);
	}

	// ---- failures on the capture and share screens ----

	private static ActivityController<VideoCaptureActivity> capture() {
		// Builds the capture screen on its own, without the main screen or an intent; the login
		// and device setup come before setup(), which runs the activity's lifecycle.
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		Device.install(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(VideoCaptureActivity.class).setup();
	}

	@Test
	public void leavingTheScreenWhileRecordingEndsThatRecordingAndTheNextTapRecordsAnew() throws Exception {
		ActivityController<VideoCaptureActivity> capture = capture();
		capture.get().findViewById(R.id.videorecorder_rec_button).performClick();
		// Pausing mid-recording has to end that recording, so record() below starts a fresh clip
		// instead of its first tap stopping the old one.
		capture.pause().resume();
		record(capture.get());
		assertTrue(capture.get().findViewById(R.id.videorecorder_post_record).isShown());
	}

	/** A device whose recorder refuses the chosen size or profile. */
	@Implements(MediaRecorder.class)
	public static class RefusingRecorder extends FakeMediaRecorder {
		/**
		 * With this shadow, prepare() throws in the annotated test, so the screen's recorder fails
		 * before it can start.
		 */
		@Implementation
		protected void prepare() {
			throw new IllegalStateException("unsupported video size");
		}
	}

	@Test
	@Config(shadows = RefusingRecorder.class)
	public void aRecorderThatCannotPrepareShowsTheErrorAndStartsNoCountdown() {
		Activity capture = capture().get();
		capture.findViewById(R.id.videorecorder_rec_button).performClick();
		assertEquals("Error. Try again.", ShadowToast.getTextOfLatestToast());
		// A fixed 200 ms wait, after which the label must still read all zeros, so no countdown
		// has started.
		Host.waitFor(() -> false, 200);
		assertEquals("00'00\" 000", text(capture, R.id.videorecorder_time_label));
	}

	/** The share screen for a clip, as Ana. */
	private static Activity shareScreen() throws Exception {
		// Opens the share screen directly with the same temp file as both thumbnail and clip,
		// skipping the capture screen.
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		File clip = File.createTempFile("clip", ".mp4");
		java.nio.file.Files.write(clip.toPath(), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		return Robolectric.buildActivity(VideoShareActivity.class, new Intent()
				.putExtra("thumbPath", clip.getPath()).putExtra("videoPath", clip.getPath())).setup().get();
	}

	@Test
	public void aFailedUploadShowsTheErrorAndKeepsTheForm() throws Exception {
		Activity share = shareScreen();
		backend.stop();
		share.findViewById(R.id.photocapture_share_submit).performClick();
		waitForToast("Error. Try again.");
		assertFalse(share.isFinishing());
		// After the failure, the progress dialog must be closed while the form stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aShareThatFailsAfterTheUploadShowsTheError() throws Exception {
		Activity share = shareScreen();
		SwitchApplication.setFacebookToken("ana-token");
		share.findViewById(R.id.photocapture_share_facebook).performClick();
		share.findViewById(R.id.photocapture_share_submit).performClick();
		// the upload reaches the backend, then the network goes before the share is sent
		for (int i = 0; i < 200 && new JSONObject(http("GET", "video", null)).getInt("totalVideos") < 2; i++) Thread.sleep(50);
		// The loop polls up to 200 times at 50 ms, about 10 s, until the total reaches 2 (the seed
		// plus this upload); it then stops the backend even if that count never came.
		backend.stop();
		waitForToast("Error. Try again.");
	}
}
