/*
 * Exercises the Photos section of MainActivity: the user's own photos, followed users' photos,
 * people lists, the spots map, and the photo card's like, follow, comment and profile actions. The
 * helpers read the section's current content as the first child of photos_container and look up
 * its list anew each time, so they see whatever view the latest tab put there. Tests change
 * backend data through Api before or during the run, stop the backend to force failures and
 * replace it with Host.freshBackend() to recover. Assertions read both the screen and the backend.
 */
package com.weldetra.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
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

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import start.Host;

public class PhotosTest extends AppRun {

	/**
	 * Set by openPhotos, or directly by a test that opens the section itself.
	 */
	private MainActivity main;

	/**
	 * The wait ends once the section's content exists and its list holds at least one item.
	 */
	private void openPhotos() {
		main = launchAsAna();
		main.findViewById(R.id.home_photo).performClick();
		waitFor("my photos", () -> area() != null && rows() > 0);
	}

	/**
	 * Returns null while the container is not in the layout, so waits can probe before the section
	 * shows; getChildAt(0) also gives null while the container is empty.
	 */
	private View area() {
		View holder = main.findViewById(R.id.photos_container);
		return holder == null ? null : ((android.view.ViewGroup) holder).getChildAt(0);
	}

	private ListView list() {
		// Looked up under the current area each call, so after a tab switch it finds the new list,
		// not the one shown before.
		return (ListView) area().findViewById(R.id.list);
	}

	private int rows() {
		ListView list = list();
		// Counts adapter items, not laid-out child views; 0 covers both a missing list and a list
		// whose adapter is not set yet.
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private void tab(int id) {
		main.findViewById(id).performClick();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private Intent started() {
		// Pops the oldest intent Robolectric recorded for main, so each call uses up one.
		return shadowOf(main).getNextStartedActivity();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void myPhotosAndFollowedPhotosListAndRefresh() throws Exception {
		openPhotos();
		// The user starts with two photos, the newest labelled Street; one uploaded through Api
		// appears on top after refresh.
		assertEquals(2, rows());
		assertEquals("Street", text(list().getChildAt(0), R.id.photo_item_label));
		Api.upload("Fresh one");
		main.findViewById(R.id.btn_refresh).performClick();
		waitFor("the reloaded list", () -> rows() == 3);
		assertEquals("Fresh one", text(list().getChildAt(0), R.id.photo_item_label));
		tab(R.id.radio_like);
		// The followed tab holds six photos, the first one from Bruno Lima.
		waitFor("followed users' photos", () -> rows() == 6);
		assertEquals("Bruno Lima", text(list().getChildAt(0), R.id.picture_detail_username));
	}

	@Test
	public void aListThatFailedToLoadComesBackOnRefresh() throws Exception {
		main = launchAsAna();
		// The backend is stopped before the tile click, so the first load fails and the not-found
		// view shows.
		backend.stop();
		main.findViewById(R.id.home_photo).performClick();
		waitFor("not found", () -> area() != null && area().findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
		// A fresh backend and a refresh must load the two photos and hide the not-found view.
		backend = Host.freshBackend();
		main.findViewById(R.id.btn_refresh).performClick();
		waitFor("my photos", () -> rows() == 2);
		assertEquals(View.GONE, area().findViewById(R.id.not_found).getVisibility());
	}

	@Test
	public void theListsPageAtTheEndUntilAllAreHeldAndSayNotFoundWhenEmpty() throws Exception {
		// Eleven uploads plus the two seeded photos make 13; unfollowing users 2 to 4 leaves the
		// followed list empty.
		for (int i = 0; i < 11; i++) Api.upload("Extra " + i);
		for (int id = 2; id <= 4; id++) Api.post("unfollow", new JSONObject().put("userId", id));
		openPhotos();
		// The first page holds 10 rows.
		assertEquals(10, rows());
		assertEquals(View.GONE, area().findViewById(R.id.not_found).getVisibility());
		// Selecting row 9, the last of the first page, loads the rest, giving 13, with the oldest
		// seeded photo last at index 12.
		list().setSelection(9);
		waitFor("the second page", () -> rows() == 13);
		assertEquals("Kickflip na praça", ((com.weldetra.core.data.model.SpotPicture) list().getAdapter().getItem(12)).getLabel());
		list().setSelection(12);
		// The result of this wait is not checked: with all 13 held, no further page may arrive,
		// and the count must stay at 13.
		Host.waitFor(() -> rows() > 13, 1000);
		assertEquals(13, rows());
		tab(R.id.radio_like);
		// An empty followed list shows the not-found view and no rows.
		waitFor("not found", () -> area().findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
		assertEquals(0, rows());
	}

	@Test
	public void thePhotoCardLikesFollowsAndOpensCommentsAndProfile() throws Exception {
		openPhotos();
		View card = list().getChildAt(0);
		// The first card is the user's own photo: own name, no follow button, one like; INVISIBLE
		// keeps the button's space in the row.
		assertEquals("Ana Souza", text(card, R.id.picture_detail_username));
		assertEquals("São Paulo, BR", text(card, R.id.picture_detail_location));
		assertTrue(text(card, R.id.post_time).matches("\\d+D"));
		assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_follow).getVisibility());
		assertEquals("1", text(card, R.id.picture_detail_like_label));

		// A like raises the count to 2, turns the label red and is seen by the backend; a second
		// click undoes both.
		card.findViewById(R.id.picture_detail_like_area).performClick();
		waitFor("liked", () -> text(card, R.id.picture_detail_like_label).equals("2"));
		assertEquals(Color.RED, ((TextView) card.findViewById(R.id.picture_detail_like_label1)).getCurrentTextColor());
		assertTrue(Api.get("photo").getJSONArray("photos").getJSONObject(0).getBoolean("liked"));
		card.findViewById(R.id.picture_detail_like_area).performClick();
		waitFor("unliked", () -> text(card, R.id.picture_detail_like_label).equals("1"));
		assertFalse(Api.get("photo").getJSONArray("photos").getJSONObject(0).getBoolean("liked"));

		// The comments icon starts CommentsActivity with type photo and the photo's id, 106; the
		// avatar opens user 1.
		card.findViewById(R.id.picture_detail_comments_icon).performClick();
		Intent comments = started();
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("photo", comments.getStringExtra("type"));
		assertEquals(106, comments.getIntExtra("id", 0));
		card.findViewById(R.id.avatar_image).performClick();
		assertEquals(1, started().getIntExtra("userId", 0));

		tab(R.id.radio_like);
		waitFor("followed users' photos", () -> rows() == 6);
		View bruno = list().getChildAt(0);
		TextView follow = (TextView) bruno.findViewById(R.id.btn_follow);
		// A followed user's card offers UNFOLLOW; toggling it moves the backend's friend count
		// from 3 to 2 and back to 3.
		assertEquals("UNFOLLOW", follow.getText().toString());
		follow.performClick();
		waitFor("unfollowed", () -> follow.getText().toString().equals("FOLLOW"));
		assertEquals(2, Api.get("user/1/following").getInt("totalFriends"));
		follow.performClick();
		waitFor("followed", () -> follow.getText().toString().equals("UNFOLLOW"));
		assertEquals(3, Api.get("user/1/following").getInt("totalFriends"));
		// The avatar on the followed user's card opens ProfileActivity for user 2.
		bruno.findViewById(R.id.avatar_image).performClick();
		Intent profile = started();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(2, profile.getIntExtra("userId", 0));
	}

	@Test
	public void aReusedRowShowsNoOtherPhotosLocation() throws Exception {
		// Zoe signed up with a city and state but no country; her photo is the newest of those Ana follows.
		byte[] zoe = Api.call("POST", "account", "application/x-www-form-urlencoded", "email=zoe@spots.example&password=zoe12345&city=Recife&state=PE".getBytes());
		// Api.login is static and shared by every Api call, so it is switched only for the upload
		// and restored in finally, even if the upload throws.
		Api.login = "zoe@spots.example:zoe12345";
		try {
			Api.upload("No country");
		} finally {
			Api.login = "ana@spots.example:ana12345";
		}
		// The account call returns the new user's JSON; its id is what the default user then
		// follows.
		Api.post("follow", new JSONObject().put("userId", new JSONObject(new String(zoe)).getInt("id")));
		openPhotos();
		tab(R.id.radio_like);
		// Seven rows: the six followed photos plus the new user's photo.
		waitFor("followed users' photos", () -> rows() == 7);
		// Scrolling down and back up hands Zoe's photo a row that showed someone else's.
		for (int at : new int[] {1, 2, 0}) {
			// Each selection is followed by 100 ms of looper time, so the list lays out and reuses
			// rows before the next jump.
			list().setSelection(at);
			idle(100);
		}
		assertEquals("No country", text(list().getChildAt(0), R.id.photo_item_label));
		// The reused row must show an empty location, not one left from another photo.
		assertEquals("", text(list().getChildAt(0), R.id.picture_detail_location));
	}

	@Test
	public void aRefusedLikeOrFollowShowsTheToastAndKeepsTheState() throws Exception {
		openPhotos();
		tab(R.id.radio_like);
		waitFor("followed users' photos", () -> rows() == 6);
		View card = list().getChildAt(0);
		// Only the app's stored password changes; Api still signs in correctly, so the backend can
		// be read afterwards to confirm nothing changed.
		SwitchApplication.setAuth("ana@spots.example", "changed-elsewhere", 1);
		likeAndFollowAreRefused(card);
		// Three friends and no like on the first followed photo mean both refused actions left the
		// backend as it was.
		assertEquals(3, Api.get("user/1/following").getInt("totalFriends"));
		assertFalse(Api.get("following/photos").getJSONArray("photos").getJSONObject(0).getBoolean("liked"));
	}

	@Test
	public void anUnreachableServerShowsTheToastAndKeepsLikeAndFollow() throws Exception {
		openPhotos();
		tab(R.id.radio_like);
		waitFor("followed users' photos", () -> rows() == 6);
		View card = list().getChildAt(0);
		// Stopping the backend makes the same like and follow fail through a network error instead
		// of a refused login.
		backend.stop();
		likeAndFollowAreRefused(card);

		backend = Host.freshBackend();
		tab(R.id.radio_followers);
		// Both the adapter count and the laid-out children are waited for, because the button is
		// read from child 0.
		waitFor("followers", () -> rows() == 3 && list().getChildCount() == 3);
		TextView follow = (TextView) list().getChildAt(0).findViewById(R.id.btn_follow);
		String before = follow.getText().toString();
		backend.stop();
		// Reset so the error toast from the earlier failures cannot satisfy the wait below.
		ShadowToast.reset();
		follow.performClick();
		waitForToast(main.getString(R.string.toast_error_try_again));
		assertEquals(before, follow.getText().toString());
	}

	@Test
	public void peopleListsFollowersAndFollowingEachOpeningItsProfileAndFollowing() throws Exception {
		// Unfollowing user 3 first makes that follower's row offer FOLLOW.
		Api.post("unfollow", new JSONObject().put("userId", 3));
		openPhotos();
		tab(R.id.radio_followers);
		waitFor("followers", () -> rows() == 3);
		ListView list = list();
		Host.waitFor(() -> list.getChildCount() == 3);
		View carla = null;
		// The row is found by name, so the test does not depend on the order of the followers.
		for (int i = 0; i < 3; i++)
			if (text(list.getChildAt(i), R.id.picture_detail_username).equals("Carla Dias")) carla = list.getChildAt(i);
		TextView follow = (TextView) carla.findViewById(R.id.btn_follow);
		assertEquals("FOLLOW", follow.getText().toString());
		follow.performClick();
		waitFor("followed", () -> follow.getText().toString().equals("UNFOLLOW"));
		// Following back raises the friend count from 2 to 3.
		assertEquals(3, Api.get("user/1/following").getInt("totalFriends"));
		int at = list.indexOfChild(carla);
		// An item click on that row opens ProfileActivity for user 3.
		list.performItemClick(carla, at, list.getAdapter().getItemId(at));
		Intent profile = started();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(3, profile.getIntExtra("userId", 0));

		// The following tab loads three entries into the same list view.
		tab(R.id.people_tab_following);
		waitFor("following", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
	}

	@Test
	public void theMapShowsSpotsWithPhotosAndASpotsGridOpensThePhotoCard() {
		openPhotos();
		tab(R.id.radio_map);
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapfragment)).getMap();
		// The map shows five markers; the spot named Equator Skatepark reports two photos in its
		// snippet.
		waitFor("markers", () -> map.getMarkers().size() == 5);
		Marker equator = null;
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals("Equator Skatepark")) equator = m;
		assertEquals("2 photos", equator.getSnippet());
		map.clickInfoWindow(equator);
		View area = area();
		// Each check first runs 300 ms of looper time, so the grid gets time to load between
		// checks.
		waitFor("the spot's grid", () -> {
			idle(300);
			android.view.ViewGroup holder = (android.view.ViewGroup) area.findViewById(R.id.holder);
			return holder.getChildCount() == 1 && ((GridView) holder.getChildAt(0)).getChildCount() == 2;
		});
		GridView grid = (GridView) ((android.view.ViewGroup) area.findViewById(R.id.holder)).getChildAt(0);
		// The second grid cell opens the photo card, labelled Bowl session.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		View detail = area.findViewById(R.id.spot_pictures_detail);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals("Bowl session", text(detail.findViewById(R.id.container), R.id.photo_item_label));
		idle(50);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			area.dispatchTouchEvent(MotionEvent.obtain(now, now, action, area.getWidth() - 5, 5, 0));
		idle(300);
		// The holder still holds one child, so the tap did not close the spot's grid.
		assertEquals("a tap on the card beside Back stays there", 1, ((android.view.ViewGroup) area.findViewById(R.id.holder)).getChildCount());
		detail.findViewById(R.id.picture_detail_back).performClick();
		assertEquals(View.GONE, detail.getVisibility());
	}

	@Test
	public void theAppRestoredOnPhotosStartsAgain() {
		openPhotos();
		// The system keeps the screen's state and, after the process died, starts the app again from it.
		Bundle state = new Bundle();
		// Saving into a Bundle and building a new MainActivity from it stands in for a restart
		// after the process died.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
		main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		waitFor("home", () -> main.findViewById(R.id.home_photo) != null);
		main.findViewById(R.id.home_photo).performClick();
		// After the restart the home menu shows, and the Photos tile loads the two photos again.
		waitFor("my photos", () -> area() != null && rows() == 2);
	}

	@Test
	public void leavingPhotosAndComingBackOpensItAgain() {
		openPhotos();
		// Back returns to the home menu, and the tile must load the two photos a second time.
		main.findViewById(R.id.btn_back).performClick();
		waitFor("home", () -> main.findViewById(R.id.home_photo) != null);
		main.findViewById(R.id.home_photo).performClick();
		waitFor("my photos again", () -> area() != null && rows() == 2);
	}
}
