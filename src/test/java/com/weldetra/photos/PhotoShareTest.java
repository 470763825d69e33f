/*
 * Drives the photo capture screen under Robolectric, from the first click to what the backend
 * stores. Most tests reach PhotoCaptureActivity through the home menu's Photos tile and camera
 * button, which also sets the field main; the camera reuse test builds the activity directly.
 * Tests click its buttons and advance the main looper with idle() so work posted after a capture
 * can finish. Results are checked on screen, in recorded toasts and started intents, and on the
 * backend through Api, which reads uploads back as real images and lists the recorded shares.
 * Later steps that reuse main depend on openCapture having run first.
 */
package com.weldetra.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldetra.AppRun;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.SpotListActivity;
import com.weldetra.activity.photocapture.PhotoCaptureActivity;

import device.Device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PhotoShareTest extends AppRun {

	/**
	 * Set only by openCapture; later steps that click main's refresh or camera buttons need that
	 * call to have run in the same test.
	 */
	private MainActivity main;

	/** From the home menu's Photos tile, the camera button opens the capture screen, which is run. */
	private PhotoCaptureActivity openCapture() {
		// The Photos screen loads after the tile click, so the camera button is clicked only once
		// the wait finds it.
		main = launchAsAna();
		main.findViewById(R.id.home_photo).performClick();
		waitFor("photos screen", () -> main.findViewById(R.id.button_camera) != null);
		main.findViewById(R.id.button_camera).performClick();
		// Robolectric records the started intent instead of launching it; the capture activity is
		// then built from that same intent, so it gets whatever extras the Photos screen put in.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoCaptureActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PhotoCaptureActivity.class, intent).setup().get();
	}

	/**
	 * Moves the main looper's clock on by 1000 ms and runs messages that fall due in that span; it
	 * follows each capture click so posted work can finish before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** The size of the latest photo of Ana's the backend holds, and of its thumbnail: {w, h, thumbW, thumbH}. */
	private static int[] uploadedSizes() throws Exception {
		// The first entry of the user's photo list is taken as the latest one.
		JSONObject photo = Api.get("photo").getJSONArray("photos").getJSONObject(0);
		// Api.call turns a path that starts with "/" into the base URL without its "/api/" part
		// plus the path, so "/media" plus the photo's url is fetched from the host root; ImageIO
		// decodes the bytes so the real pixel size can be read.
		BufferedImage p = ImageIO.read(new ByteArrayInputStream(Api.call("GET", "/media" + photo.getString("url"), null, null)));
		BufferedImage t = ImageIO.read(new ByteArrayInputStream(Api.call("GET", "/media" + photo.getString("thumb"), null, null)));
		return new int[] {p.getWidth(), p.getHeight(), t.getWidth(), t.getHeight()};
	}

	/**
	 * Accepts the picture and submits the form without a label, location or network box; the wait
	 * ends when the capture activity finishes, which the failure test shows does not happen on an
	 * error.
	 */
	private static void submit(PhotoCaptureActivity capture) {
		capture.findViewById(R.id.photocapture_button_accept).performClick();
		capture.findViewById(R.id.photocapture_share_submit).performClick();
		waitFor("the upload", () -> capture.isFinishing());
	}

	@Test
	public void aPhotoTakenWithTheCameraIsLabelledPlacedAndSharedToBothNetworks() throws Exception {
		// The steps below check the grid and flash icons, a retake, and then a full share with a
		// label, a picked spot and both networks.
		PhotoCaptureActivity capture = openCapture();
		View grid = capture.findViewById(R.id.photocapture_grid);
		// The grid icon toggles the overlay: the first click shows it, the second hides it again.
		capture.findViewById(R.id.photocapture_icon_grid).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		capture.findViewById(R.id.photocapture_icon_grid).performClick();
		assertEquals(View.GONE, grid.getVisibility());
		ImageView flash = (ImageView) capture.findViewById(R.id.photocapture_icon_flash);
		flash.performClick();
		// The flash icon is checked through the resource id its bitmap was created from; one click
		// moves it to the auto icon.
		assertEquals(R.drawable.photocapture_icon_flash_auto, shadowOf(((BitmapDrawable) flash.getDrawable()).getBitmap()).getCreatedFromResId());
		// The camera is switched twice, so the picture is taken after both switches have run.
		capture.findViewById(R.id.photocapture_icon_camera).performClick();
		capture.findViewById(R.id.photocapture_icon_camera).performClick();
		capture.findViewById(R.id.photocapture_button_capture).performClick();
		idle();
		// After a capture the confirm group shows; Retake brings back the sources group, and a
		// second capture is then accepted.
		assertEquals(View.VISIBLE, capture.findViewById(R.id.radiogroupConfirm).getVisibility());
		capture.findViewById(R.id.photocapture_button_retake).performClick();
		assertEquals(View.VISIBLE, capture.findViewById(R.id.radiogroupSources).getVisibility());
		capture.findViewById(R.id.photocapture_button_capture).performClick();
		idle();
		capture.findViewById(R.id.photocapture_button_accept).performClick();
		idle();
		View form = capture.findViewById(R.id.photocapture_share_form);
		assertEquals(View.VISIBLE, form.getVisibility());
		type(capture.getWindow().getDecorView(), R.id.input_info, "Ollie at the square");

		form.findViewById(R.id.photocapture_share_location_holder).performClick();
		// The location holder starts the spot list for a result; the test builds that activity
		// from the recorded intent, picks its first row and hands the result back to the capture
		// screen with receiveResult.
		Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
		SpotListActivity spots = Robolectric.buildActivity(SpotListActivity.class, pick).setup().get();
		ListView list = (ListView) spots.findViewById(R.id.list_spots);
		waitFor("nearby spots", () -> list.getAdapter() != null && list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		assertTrue(spots.isFinishing());
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, shadowOf(spots).getResultIntent());
		assertEquals("Praça Zero", ((TextView) form.findViewById(R.id.photocapture_share_location_label)).getText().toString());

		CheckBox facebook = (CheckBox) form.findViewById(R.id.photocapture_share_facebook);
		CheckBox twitter = (CheckBox) form.findViewById(R.id.photocapture_share_twitter);
		// Without stored tokens each network box shows its offline toast and stays unchecked.
		facebook.performClick();
		assertEquals(capture.getString(R.string.toast_fb_offline), ShadowToast.getTextOfLatestToast());
		assertFalse(facebook.isChecked());
		twitter.performClick();
		assertEquals(capture.getString(R.string.toast_twitter_offline), ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isChecked());

		// With tokens set, the same two clicks are expected to check both boxes before the submit.
		SwitchApplication.setFacebookToken("ana-token");
		SwitchApplication.setTwitterTokens("tw-token", "tw-secret");
		facebook.performClick();
		twitter.performClick();
		form.findViewById(R.id.photocapture_share_submit).performClick();
		waitFor("the share", () -> capture.isFinishing());

		// The photo is read back under spot 1, and its id must match the one share the backend
		// recorded.
		JSONObject photo = Api.get("spot/1/photos").getJSONArray("photos").getJSONObject(0);
		assertEquals("Ollie at the square", photo.getString("label"));
		assertEquals(1, backend.shares().size());
		JSONObject share = backend.shares().get(0);
		assertEquals(photo.getInt("id"), share.getInt("photoId"));
		// The share body carries the language and the first network's access token; for the other
		// network the test looks for a send intent carrying the photo message text.
		JSONObject social = share.getJSONObject("body").getJSONObject("socialShare");
		assertEquals("en", social.getString("language"));
		assertEquals("ana-token", social.getJSONObject("facebook").getString("accessToken"));
		Intent compose = shadowOf(capture).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, compose.getAction());
		assertEquals(capture.getString(R.string.twitter_message_photo), compose.getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.btn_refresh).performClick();
		ListView mine = (ListView) main.findViewById(R.id.list);
		// After refresh the user's list reaches three entries, and the first row's time reads NOW.
		waitFor("my photos with the new one", () -> mine.getAdapter().getCount() == 3);
		assertEquals("NOW", ((TextView) mine.getChildAt(0).findViewById(R.id.post_time)).getText().toString());
	}

	@Test
	public void theUploadIsASquareCropOfTheShorterSideWithA200PixelThumbnail() throws Exception {
		PhotoCaptureActivity capture = openCapture();
		// The gallery button starts a get-content intent; the device's picked image is handed back
		// as its result.
		capture.findViewById(R.id.photocapture_button_gallery).performClick();
		Intent gallery = shadowOf(capture).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(capture).receiveResult(gallery, Activity.RESULT_OK, Device.pickedImage());
		submit(capture);
		// The picked image's upload is square at 768 pixels with a 200-pixel thumbnail, so the
		// crop follows the shorter side.
		assertArrayEquals(new int[] {768, 768, 200, 200}, uploadedSizes());
		// No network box was ticked, so no share is recorded and no send intent is started.
		assertTrue(backend.shares().isEmpty());
		assertNull(shadowOf(capture).getNextStartedActivity());

		// the camera delivers 1280x960 without orientation data, so it is turned upright first
		for (int camera = 0; camera < 2; camera++) {
			// Each round opens a new capture screen from main; round 1 also switches the camera,
			// and both rounds must give 960 by 960.
			main.findViewById(R.id.button_camera).performClick();
			capture = Robolectric.buildActivity(PhotoCaptureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			if (camera == 1) capture.findViewById(R.id.photocapture_icon_camera).performClick();
			capture.findViewById(R.id.photocapture_button_capture).performClick();
			idle();
			submit(capture);
			assertArrayEquals("camera " + camera, new int[] {960, 960, 200, 200}, uploadedSizes());
		}
	}

	private static Camera camera(PhotoCaptureActivity capture) throws Exception {
		// Reflection reads the private mCamera field each call, so a call after resume sees the
		// camera held at that moment.
		Field field = PhotoCaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		return (Camera) field.get(capture);
	}

	@Test
	public void theCameraPreviewRunsAgainOnRetakeAndTheCameraIsFreedWhileTheScreenIsAway() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
		// The controller is kept so the test can pause and resume the same activity later.
		ActivityController<PhotoCaptureActivity> controller = Robolectric.buildActivity(PhotoCaptureActivity.class).setup();
		PhotoCaptureActivity capture = controller.get();
		capture.findViewById(R.id.photocapture_button_capture).performClick();
		idle();
		capture.findViewById(R.id.photocapture_button_retake).performClick();
		// After a retake the preview must be running on the camera the activity holds.
		assertTrue("the preview runs for the next picture", shadowOf(camera(capture)).isPreviewing());

		// The camera from before the pause is kept, because after resume the activity may hold a
		// different one.
		Camera held = camera(capture);
		controller.pause();
		assertTrue("released while away", shadowOf(held).isReleased());
		controller.resume();
		assertFalse("opened again", shadowOf(camera(capture)).isReleased());
	}

	@Test
	public void aPickWithNoPathAndAFailedUploadShowTheErrorAndKeepTheScreen() {
		// A content URI the app cannot map to a path must give the error toast and leave the
		// sources group on screen.
		PhotoCaptureActivity capture = openCapture();
		capture.findViewById(R.id.photocapture_button_gallery).performClick();
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://cloud.example/document/7")));
		assertEquals("Error. Try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, capture.findViewById(R.id.radiogroupSources).getVisibility());

		capture.findViewById(R.id.photocapture_button_gallery).performClick();
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK, Device.pickedImage());
		// Reset so the earlier error toast cannot satisfy the wait below.
		ShadowToast.reset();
		// With the backend stopped the upload fails; the error toast shows and the screen stays
		// open.
		backend.stop();
		capture.findViewById(R.id.photocapture_button_accept).performClick();
		capture.findViewById(R.id.photocapture_share_submit).performClick();
		waitForToast("Error. Try again.");
		assertFalse(capture.isFinishing());
	}
}
