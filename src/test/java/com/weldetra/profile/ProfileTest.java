/*
 * Covers the profile screen in two hosts: the user's own profile opened from MainActivity's
 * Profile tile, and another user's ProfileActivity built with a userId extra. The helpers find
 * pages inside profile_pager by their class, wait for adapter views to lay out child rows, and
 * drain the recorded started intents while skipping AdIntervention. Tests choose the signed-in
 * user with SwitchApplication.setAuth before building a screen, stop the backend for failure
 * paths, and in one case replay a late followers answer through the page's FriendsBrowser to check
 * it does not overwrite a newer tab.
 */
package com.weldetra.profile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.AppRun;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.AdIntervention;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.ProfileActivity;
import com.weldetra.activity.VideoPlayerActivity;
import com.weldetra.activity.settings.SettingsActivity;
import com.weldetra.fragments.profile.area.Friends;
import com.weldetra.fragments.profile.area.FriendsBrowser;
import com.weldetra.fragments.profile.area.Photos;
import com.weldetra.fragments.profile.area.Videos;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import start.Host;

/** My profile (home menu's Profile tile) and another user's ProfileActivity, with their tabs and the follow toggle. */
public class ProfileTest extends AppRun {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean hasImage(View root, int id) {
		// A drawable set on the view is taken as the image having loaded.
		return ((ImageView) root.findViewById(id)).getDrawable() != null;
	}

	private static <T extends View> T page(View root, Class<T> type) {
		// Only the pager's direct children are searched, so a page is found once the pager has
		// created it; null lets waits keep polling.
		ViewGroup pager = (ViewGroup) root.findViewById(R.id.profile_pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (type.isInstance(pager.getChildAt(i))) return type.cast(pager.getChildAt(i));
		return null;
	}

	/** Waits for the list or grid with the given id under the page to show rows. */
	private static AdapterView<?> rows(View page, int id) {
		// Laid-out children are counted, not adapter items, so rows exist as views before callers
		// read positions.
		waitFor("rows", () -> page.findViewById(id) != null && ((ViewGroup) page.findViewById(id)).getChildCount() > 0);
		return (AdapterView<?>) page.findViewById(id);
	}

	private static void tap(AdapterView<?> list, int position) {
		// The row's view, position and adapter id are passed together, as a real tap on that row
		// would pass them.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Host.waitFor(() -> true);
	}

	/** The activity started last, leaving out the launch's interstitial ad, which arrives when it will. */
	private static Intent lastStarted(Activity activity) {
		// Drains every recorded intent and keeps the last one that is not the ad; the queue is
		// empty afterwards, and null comes back when only ads or nothing were started.
		Intent last = null;
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
			if (!next.getComponent().getClassName().equals(AdIntervention.class.getName())) last = next;
		return last;
	}

	/** The names in a friends list, one a row. */
	private static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		// Reads adapter items, not views, so rows scrolled off screen are counted too; each item
		// must be a Friend.
		for (int i = 0; i < list.getCount(); i++)
			names.add(((com.weldetra.core.data.model.Friend) list.getItemAtPosition(i)).getName());
		return names;
	}

	private static GridOpen grid(View root, int tab, Class<? extends View> type) {
		// Clicks the tab, waits for the page of that class, then for the grid inside the holder to
		// have cells.
		root.findViewById(tab).performClick();
		waitFor("page", () -> page(root, type) != null);
		View page = page(root, type);
		ViewGroup holder = (ViewGroup) page.findViewById(R.id.photos_people_grid);
		waitFor("grid", () -> holder.getChildCount() > 0 && ((ViewGroup) holder.getChildAt(0)).getChildCount() > 0);
		return new GridOpen(page, holder);
	}

	private static class GridOpen {
		/**
		 * Pairs the page with its grid, which is the holder's first child.
		 */
		final View page;
		final AdapterView<?> grid;

		GridOpen(View page, View holder) {
			this.page = page;
			this.grid = (AdapterView<?>) ((ViewGroup) holder).getChildAt(0);
		}
	}

	private ProfileActivity openProfile(int userId) {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
				new Intent().putExtra("userId", userId)).setup().get();
		// A non-empty name label is taken as the header having loaded.
		waitFor("profile", () -> text(profile, R.id.profile_label_name).length() > 0);
		return profile;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void myProfileShowsItsHeaderFriendsPhotosAndVideosAndItsEditButtonOpensSettings() {
		MainActivity activity = launchAsAna();
		activity.findViewById(R.id.home_profile).performClick();
		waitFor("my profile", () -> activity.findViewById(R.id.profile_label_name) != null
				&& text(activity, R.id.profile_label_name).length() > 0);
		// The root view is used so lookups reach views outside the pager, such as the header and
		// edit button.
		View root = activity.findViewById(R.id.profile_pager).getRootView();
		assertEquals("Ana Souza", text(root, R.id.profile_label_name));
		assertEquals("São Paulo, SP, BR", text(root, R.id.profile_label_location));
		waitFor("avatar", () -> hasImage(root, R.id.profile_avatar));

		waitFor("friends page", () -> page(root, Friends.class) != null);
		AdapterView<?> followers = rows(page(root, Friends.class), R.id.list);
		// The followers list shows three names; tapping the second, index 1, opens user 3.
		assertEquals(asList("Bruno Lima", "Carla Dias", "Diego Mendes"), names(followers));
		tap(followers, 1);
		Intent friend = lastStarted(activity);
		assertEquals(ProfileActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals(3, friend.getIntExtra("userId", 0));

		GridOpen photos = grid(root, R.id.profile_tab_photos, Photos.class);
		// Two photos; opening the second shows the detail card with 2 comments and its image.
		assertEquals(2, photos.grid.getCount());
		tap(photos.grid, 1);
		assertTrue(photos.page.findViewById(R.id.spot_pictures_detail).isShown());
		assertEquals("2", text(photos.page, R.id.picture_detail_comments));
		waitFor("photo", () -> hasImage(photos.page, R.id.picture_detail_image));

		GridOpen videos = grid(root, R.id.profile_tab_videos, Videos.class);
		// One video; tapping it loads the preview, and clicking that starts the player with the
		// video's media URL.
		assertEquals(1, videos.grid.getCount());
		tap(videos.grid, 0);
		waitFor("video image", () -> hasImage(videos.page, R.id.video_detail_image));
		videos.page.findViewById(R.id.video_detail_image).performClick();
		Intent play = lastStarted(activity);
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getStringExtra("videoUrl").endsWith("/media/videos/202.mp4"));

		// The edit button on the user's own profile opens settings.
		root.findViewById(R.id.profile_edit_btn).performClick();
		assertEquals(SettingsActivity.class.getName(), lastStarted(activity).getComponent().getClassName());
	}

	@Test
	public void anotherUsersProfileShowsTheirHeaderAndTabsAndFollowsAndUnfollows() {
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		// User 2's profile, seen by user 1, shows its location and hides the edit button.
		ProfileActivity profile = openProfile(2);
		assertEquals("Rio de Janeiro, RJ, BR", text(profile, R.id.profile_label_location));
		waitFor("avatar", () -> hasImage(profile.findViewById(R.id.main), R.id.profile_avatar));
		View root = profile.findViewById(R.id.main);
		assertEquals(View.GONE, root.findViewById(R.id.profile_edit_btn).getVisibility());

		waitFor("friends page", () -> page(root, Friends.class) != null);
		View friends = page(root, Friends.class);
		// User 2's followers are two names; the following tab must show two other names.
		assertEquals(asList("Ana Souza", "Diego Mendes"), names(rows(friends, R.id.list)));
		// The page asks for the followers twice; the later answer must not land after the following list.
		waitFor("the followers answered", () -> AjaxCallback.getActiveCount() == 0);
		friends.findViewById(R.id.profile_friends_tab_following).performClick();
		waitFor("following", () -> names((AdapterView<?>) friends.findViewById(R.id.list)).equals(asList("Ana Souza", "Carla Dias")));
		// Tapping the second following row opens user 3.
		tap(rows(friends, R.id.list), 1);
		assertEquals(3, lastStarted(profile).getIntExtra("userId", 0));

		// User 2 has three photos and two videos.
		assertEquals(3, grid(root, R.id.profile_tab_photos, Photos.class).grid.getCount());
		assertEquals(2, grid(root, R.id.profile_tab_videos, Videos.class).grid.getCount());

		Button follow = (Button) profile.findViewById(R.id.btn_follow);
		assertEquals("UNFOLLOW", follow.getText().toString());
		// The button's left edge must sit at or right of Back's right edge, so the two do not
		// overlap.
		assertTrue("Follow stands clear of Back", follow.getLeft() >= root.findViewById(R.id.btn_back).getRight());
		follow.performClick();
		waitFor("unfollowed", () -> "FOLLOW".equals(follow.getText().toString()));
		follow.performClick();
		// Right after following, the button reads FOLLOWING; a profile loaded later shows UNFOLLOW
		// for the same state.
		waitFor("followed", () -> "FOLLOWING".equals(follow.getText().toString()));
	}

	@Test
	public void myProfileThatCannotBeFetchedShowsTheErrorAndGoesBackHome() {
		MainActivity activity = launchAsAna();
		// With the backend stopped the profile fetch fails, the error toast shows and the home
		// menu comes back.
		backend.stop();
		activity.findViewById(R.id.home_profile).performClick();
		waitForToast("Error. Try again.");
		waitFor("home menu", () -> activity.findViewById(R.id.home_spot) != null);
	}

	@Test
	public void turningTheDeviceOnMyProfileRecreatesTheAppOnItsHomeMenu() {
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.home_profile).performClick();
		waitFor("my profile", () -> controller.get().findViewById(R.id.profile_label_name) != null
				&& text(controller.get(), R.id.profile_label_name).length() > 0);
		// recreate() runs a configuration change; the app is expected to land on its home menu
		// instead of the profile.
		controller.recreate();
		waitFor("home menu", () -> controller.get().findViewById(R.id.home_spot) != null);
	}

	@Test
	public void anAnswerForTheFriendsTabLeftSinceDoesNotReplaceItsList() throws Exception {
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		// Opens user 2's profile and, as in the earlier test, lets the followers request finish
		// before switching tabs.
		View root = openProfile(2).findViewById(R.id.main);
		waitFor("friends page", () -> page(root, Friends.class) != null);
		Friends friends = page(root, Friends.class);
		rows(friends, R.id.list);
		waitFor("the followers answered", () -> AjaxCallback.getActiveCount() == 0);
		friends.findViewById(R.id.profile_friends_tab_following).performClick();
		List<String> following = asList("Ana Souza", "Carla Dias");
		waitFor("following", () -> names((AdapterView<?>) friends.findViewById(R.id.list)).equals(following));

		// The followers tab's answer arrives only now, as a slow one would.
		Field field = Friends.class.getDeclaredField("browser");
		// The page's private browser is read by reflection so a late answer can be handed to it
		// directly.
		field.setAccessible(true);
		FriendsBrowser browser = (FriendsBrowser) field.get(friends);
		// An array lets the anonymous callback set the flag, since a captured local must stay
		// effectively final.
		boolean[] arrived = {false};
		new AQuery(friends).auth(SwitchApplication.getBasicAuth()).ajax(System.getProperty("weldetra.api") + "user/2/followers",
				JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						try {
							// The answer goes through the browser's own callback; its checked
							// JSONException is wrapped because callback cannot throw it.
							browser.jsonCallback(url, json, status);
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
						arrived[0] = true;
					}
				});
		waitFor("the followers answer", () -> arrived[0]);
		// The followers answer arrived after the tab switch, and the following list must be
		// unchanged.
		assertEquals(following, names((AdapterView<?>) friends.findViewById(R.id.list)));
	}

	@Test
	public void theFollowToggleKeepsTheBackendsStateIsUnchangedWhenRefusedAndMyOwnProfileHasEditInstead() {
		// User 2 views user 4, whom user 2 does not follow yet.
		SwitchApplication.setAuth("bruno@spots.example", "bruno123", 2);
		Button follow = (Button) openProfile(4).findViewById(R.id.btn_follow);
		assertEquals("FOLLOW", follow.getText().toString());
		follow.performClick();
		waitFor("followed", () -> "FOLLOWING".equals(follow.getText().toString()));
		// A fresh profile of user 4 reads UNFOLLOW, so the follow reached the backend.
		assertEquals("UNFOLLOW", ((Button) openProfile(4).findViewById(R.id.btn_follow)).getText().toString());

		// A wrong stored password makes the next toggle fail: the error toast shows and the label
		// stays FOLLOWING.
		SwitchApplication.setAuth("bruno@spots.example", "wrong", 2);
		follow.performClick();
		waitForToast("Error. Try again.");
		assertEquals("FOLLOWING", follow.getText().toString());
		SwitchApplication.setAuth("bruno@spots.example", "bruno123", 2);
		follow.performClick();
		waitFor("unfollowed", () -> "FOLLOW".equals(follow.getText().toString()));
		// With the right password restored, the unfollow goes through, and a fresh profile reads
		// FOLLOW.
		assertEquals("FOLLOW", ((Button) openProfile(4).findViewById(R.id.btn_follow)).getText().toString());

		ProfileActivity mine = openProfile(2);
		// On the signed-in user's own profile the follow button is hidden, and edit opens
		// settings.
		assertEquals(View.GONE, mine.findViewById(R.id.btn_follow).getVisibility());
		mine.findViewById(R.id.profile_edit_btn).performClick();
		assertEquals(SettingsActivity.class.getName(), lastStarted(mine).getComponent().getClassName());
	}

	@Test
	public void withTheBackendDownFollowShowsTheErrorAndAProfileThatCannotLoadCloses() {
		SwitchApplication.setAuth("bruno@spots.example", "bruno123", 2);
		Button follow = (Button) openProfile(4).findViewById(R.id.btn_follow);
		backend.stop();
		follow.performClick();
		waitForToast("Error. Try again.");
		// The failed follow leaves the label at FOLLOW.
		assertEquals("FOLLOW", follow.getText().toString());

		// Built after the stop, this profile cannot load its user; after a click on its follow
		// button the test waits for the activity to finish.
		ProfileActivity unloaded = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("userId", 3)).setup().get();
		unloaded.findViewById(R.id.btn_follow).performClick();
		waitFor("closed", unloaded::isFinishing);
	}
}
