/*
 * Robolectric tests for the intro screen's three panels (e-mail login, social sign-in and
 * registration), driven by real view clicks against a running backend. Each test launches
 * MainActivity through Host, opens a panel by its index, types into its fields and then checks
 * toasts, the progress dialog, the session state SwitchApplication holds and whether the home menu
 * appeared. The static helpers get, profile and media read the backend directly over HTTP, so a
 * test can confirm what the app stored on the server and not only what the screen shows. The
 * weldetra.api and weldetra.media system properties are used as base URLs that a relative path is
 * appended to.
 */
package com.weldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.auth.FacebookHandle;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.photocapture.PhotoCaptureActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import device.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;

public class IntroTest extends AppRun {

	/** The intro panel at the index (0 Login, 1 social network, 2 Register), opened by its header. */
	private static View open(MainActivity activity, int index) {
		// Only the header click expands the panel's body and shows its fields. Opening one panel
		// collapses the one opened before it, as StartTest checks.
		View panel = child(activity.findViewById(R.id.intro_menu), R.id.intro_menu, index);
		panel.findViewById(R.id.slider_head).performClick();
		return panel;
	}

	private static String text(int id) {
		// Resolving through the app instance makes assertions compare against the same resource
		// text that the app puts in its toasts.
		return SwitchApplication.getInstance().getString(id);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so anything a click posted, such as a progress
		// dialog, exists before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the backend serves at the URL, read as the given user. */
	private static byte[] get(String url, String email, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Builds an HTTP Basic credential: the UTF-8 bytes of email, a colon and password,
		// Base64-encoded, sent after the word "Basic".
		String cred = Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8));
		c.setRequestProperty("Authorization", "Basic " + cred);
		// HttpURLConnection throws from getInputStream on an error status such as 401, so a
		// rejected read fails the test instead of returning an error body.
		InputStream in = c.getInputStream();
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	private static JSONObject profile(String email, String password) throws Exception {
		// Fetches user/profile as the given account and parses the body as JSON, so the property
		// must end where a path can be appended directly, for example with a trailing slash.
		return new JSONObject(new String(get(System.getProperty("weldetra.api") + "user/profile", email, password), StandardCharsets.UTF_8));
	}

	private static byte[] media(JSONObject profile) throws Exception {
		// Reads the file named by the profile's thumb field from the media base. Credentials are
		// passed empty here, so it is the thumb path that selects the file.
		return get(System.getProperty("weldetra.media") + profile.getString("thumb"), "", "");
	}

	@Test
	public void loginRefusesAWrongPasswordAndSendsNothingWithAnEmptyField() {
		MainActivity activity = Host.launch();
		View login = open(activity, 0);
		View submit = login.findViewById(R.id.intro_login_btn_submit);
		// First click: the email is empty and the password is filled.
		type(login, R.id.intro_login_input_password, "ana12345");
		submit.performClick();
		// Second click: the email is filled and the password is emptied. Neither click may start a
		// request.
		type(login, R.id.intro_login_input_email, "ana@spots.example");
		type(login, R.id.intro_login_input_password, "");
		submit.performClick();
		// Idling first lets a dialog posted by either click show up before getLatestDialog is
		// checked.
		idle();
		assertNull("no request, so no progress", ShadowDialog.getLatestDialog());

		// Both fields are now filled but the password is wrong, so a request goes out and the
		// backend refuses it. The toast, the logged-out state and the missing home menu together
		// confirm the refusal.
		type(login, R.id.intro_login_input_password, "ana54321");
		submit.performClick();
		waitForToast(text(R.string.toast_invalid_username_password));
		assertFalse(SwitchApplication.isLogged());
		assertNull(activity.findViewById(R.id.home_spot));
	}

	@Test
	public void forgottenPasswordAsksTheRescueOrTheEmailFirst() {
		View login = open(Host.launch(), 0);
		login.findViewById(R.id.intro_login_forgot).performClick();
		// With no email the toast appears at once, and the empty rescues list shows the backend
		// was not called.
		assertEquals(text(R.string.toast_please_type_email), ShadowToast.getTextOfLatestToast());
		assertTrue(backend.rescues().isEmpty());

		type(login, R.id.intro_login_input_email, "carla@spots.example");
		login.findViewById(R.id.intro_login_forgot).performClick();
		// The success toast appears only after the rescue request returns, hence the wait.
		waitForToast(text(R.string.toast_password_sent));
		// Exactly one rescue, for the typed address, must reach the backend.
		assertEquals(Collections.singletonList("carla@spots.example"), backend.rescues());
	}

	@Test
	public void registerWithACameraAvatarCreatesTheAccountAndReachesTheHomeMenu() throws Exception {
		MainActivity activity = Host.launch();
		View register = open(activity, 2);
		register.findViewById(R.id.intro_register_bt_picture).performClick();
		// getNextStartedActivity removes the capture intent from the queue. Building
		// PhotoCaptureActivity from it passes along whatever extras the register panel set.
		Intent started = shadowOf(activity).getNextStartedActivity();
		PhotoCaptureActivity capture = Robolectric.buildActivity(PhotoCaptureActivity.class, started).setup().get();
		capture.findViewById(R.id.photocapture_button_capture).performClick();
		// The capture click posts work to the main looper, and idling lets it finish before Accept
		// is pressed.
		idle();
		capture.findViewById(R.id.photocapture_button_accept).performClick();
		// Accept must finish the capture activity so that its result is final.
		assertTrue(capture.isFinishing());
		ShadowActivity result = shadowOf(capture);
		// The result is handed back to MainActivity by hand, keyed to the original request intent,
		// the same way the framework returns an activity result.
		shadowOf(activity).receiveResult(started, result.getResultCode(), result.getResultIntent());
		ImageView preview = (ImageView) register.findViewById(R.id.intro_register_picture_preview);
		// The preview is filled in asynchronously after the result arrives.
		waitFor("avatar preview", () -> preview.getDrawable() != null);

		type(register, R.id.intro_register_input_username, "Fabio");
		type(register, R.id.intro_register_input_email, "fabio@spots.example");
		type(register, R.id.intro_register_input_password, "fabio123");
		type(register, R.id.intro_register_input_passwordconfirm, "fabio123");
		register.findViewById(R.id.intro_register_submit).performClick();
		// Registration counts as successful only once the home menu appears.
		waitFor("home menu", () -> activity.findViewById(R.id.home_spot) != null);
		// The test expects the backend to assign id 5 to the new account.
		assertEquals(5, SwitchApplication.getUserId());

		JSONObject profile = profile("fabio@spots.example", "fabio123");
		assertEquals("Fabio", profile.getString("name"));
		// The uploaded avatar is read back from the media store and must decode as a 200 by 200
		// image.
		BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(media(profile)));
		assertEquals(200, avatar.getWidth());
		assertEquals(200, avatar.getHeight());
	}

	@Test
	public void anAvatarPickedFromTheGalleryComesBackToTheRegisterPreview() {
		MainActivity activity = Host.launch();
		View register = open(activity, 2);
		register.findViewById(R.id.intro_register_bt_picture).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		PhotoCaptureActivity capture = Robolectric.buildActivity(PhotoCaptureActivity.class, started).setup().get();
		capture.findViewById(R.id.photocapture_button_gallery).performClick();
		Intent pick = shadowOf(capture).getNextStartedActivity();
		// The gallery button must start a content-picking intent, which the test answers with
		// Device's picked image as an OK result.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, Device.pickedImage());
		capture.findViewById(R.id.photocapture_button_accept).performClick();
		ShadowActivity result = shadowOf(capture);
		// Accepting a gallery pick must also return RESULT_OK.
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		shadowOf(activity).receiveResult(started, result.getResultCode(), result.getResultIntent());
		ImageView preview = (ImageView) register.findViewById(R.id.intro_register_picture_preview);
		waitFor("avatar preview", () -> preview.getDrawable() != null);
		// The preview's intrinsic width of 200 matches the size of the camera avatar in the
		// previous test.
		assertEquals(200, preview.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void registerRefusesEachBadFieldWithItsToast() {
		MainActivity activity = Host.launch();
		View register = open(activity, 2);
		// Each row holds the username, email, password, confirmation and expected toast, and
		// breaks one rule: a one-character name, a domain with no dot, the four-character password
		// "fab1", and a confirmation that differs by one digit.
		String[][] cases = {
				{"F", "fabio@spots.example", "fabio123", "fabio123", text(R.string.toast_type_username)},
				{"Fabio", "fabio@spots", "fabio123", "fabio123", text(R.string.toast_type_email)},
				{"Fabio", "fabio@spots.example", "fab1", "fab1", text(R.string.toast_type_password)},
				{"Fabio", "fabio@spots.example", "fabio123", "fabio124", text(R.string.toast_confirm_password)}};
		for (String[] c : cases) {
			type(register, R.id.intro_register_input_username, c[0]);
			type(register, R.id.intro_register_input_email, c[1]);
			type(register, R.id.intro_register_input_password, c[2]);
			type(register, R.id.intro_register_input_passwordconfirm, c[3]);
			register.findViewById(R.id.intro_register_submit).performClick();
			// The row is printed in the failure message, so a failing case can be identified.
			assertEquals(Arrays.toString(c), c[4], ShadowToast.getTextOfLatestToast());
		}
		// After all four rows, idling and then finding no dialog shows that no row sent a request.
		idle();
		assertNull("nothing sent", ShadowDialog.getLatestDialog());
		assertFalse(SwitchApplication.isLogged());
	}

	@Test
	public void aNewSocialUserIsRegisteredWithTheStandInIdentityAndPicture() throws Exception {
		MainActivity activity = Host.launch();
		// Index 1 is the social panel. Clicking the panel itself, not its header, starts the
		// sign-in.
		child(activity.findViewById(R.id.intro_menu), R.id.intro_menu, 1).performClick();
		waitFor("home menu", () -> activity.findViewById(R.id.home_spot) != null);
		// The new social account is expected to get id 5 and to be marked as connected through the
		// social network.
		assertEquals(5, SwitchApplication.getUserId());
		assertTrue(SwitchApplication.isFacebookConnect());

		// The profile is read with the credentials the app stored, so this passes only if those
		// stored credentials work on the backend.
		JSONObject profile = profile(SwitchApplication.getUserEmail(), SwitchApplication.getUserPassword());
		assertEquals("Eva Nunes", profile.getString("name"));
		assertEquals("eva@social.example", profile.getString("email"));
		// The avatar served must match, byte for byte, the file in the backend's data directory.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/media/avatars/social-new.jpg")), media(profile));
	}

	@Test
	public void aSocialSignInWhoseEmailAnotherAccountHoldsIsRefused() throws Exception {
		// Before the app starts, a form-encoded POST creates an account with the same address that
		// the social sign-in yields in the previous test (%40 is the URL-encoded @). setDoOutput
		// turns the request into a POST, and 201 confirms the account was created.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("weldetra.api") + "account").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("name=Eva&email=eva%40social.example&password=eva12345".getBytes(StandardCharsets.UTF_8));
		assertEquals(201, c.getResponseCode());
		MainActivity activity = Host.launch();
		child(activity.findViewById(R.id.intro_menu), R.id.intro_menu, 1).performClick();
		// Registering the social user then clashes on email, and the app must show the register
		// error and stay logged out.
		waitForToast(text(R.string.toast_error_register));
		assertFalse(SwitchApplication.isLogged());
	}

	@Test
	public void aKnownSocialUserIsLoggedInWithTheProfilesId() {
		// This token makes the social sign-in return a profile that already has an account, so the
		// app logs in with that account's id (4) instead of registering.
		System.setProperty(FacebookHandle.TOKEN_PROPERTY, "diego-token");
		try {
			MainActivity activity = Host.launch();
			child(activity.findViewById(R.id.intro_menu), R.id.intro_menu, 1).performClick();
			waitFor("home menu", () -> activity.findViewById(R.id.home_spot) != null);
			assertEquals(4, SwitchApplication.getUserId());
			assertEquals("diego@social.example", SwitchApplication.getUserEmail());
		} finally {
			// Cleared in finally so a failure cannot carry the token into later tests in the same
			// JVM.
			System.clearProperty(FacebookHandle.TOKEN_PROPERTY);
		}
	}
}
