/*
 * Tests the settings screens reached from My profile: the menu, account editing with an avatar and
 * a password change, and connecting and disconnecting the two social services. openSettings logs
 * in the seed user through the home screen and presses the profile's edit button. next takes the
 * intent that the previous activity started, checks its target class and builds that activity with
 * Robolectric, because started activities are never launched automatically; results go back by
 * hand with receiveResult. tap finds buttons by their visible text anywhere in the window, so the
 * tests never depend on view ids for buttons.
 */
package com.weldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.photocapture.PhotoCaptureActivity;
import com.weldetra.activity.settings.SettingsAccountActivity;
import com.weldetra.activity.settings.SettingsActivity;
import com.weldetra.activity.settings.SettingsSocialActivity;
import com.weldetra.activity.videoshare.VideoShareActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import device.Device;

public class SettingsTest extends AppRun {
	/**
	 * Set by openSettings. Tests that return to the home screen and My profile use it.
	 */
	private MainActivity main;

	/** As Ana: My profile, then its edit button. */
	private ActivityController<SettingsActivity> openSettings() {
		main = launchAsAna();
		main.findViewById(R.id.home_profile).performClick();
		// The wait requires the edit button to be shown, not only present in the layout, before it
		// is clicked.
		waitFor("my profile", () -> main.findViewById(R.id.profile_edit_btn) != null && main.findViewById(R.id.profile_edit_btn).isShown());
		main.findViewById(R.id.profile_edit_btn).performClick();
		return next(main, SettingsActivity.class);
	}

	private SettingsAccountActivity openAccount() {
		SettingsActivity settings = openSettings().get();
		tap(settings, "Account", 0);
		SettingsAccountActivity account = next(settings, SettingsAccountActivity.class).get();
		// The fields come from the backend's user/profile response, so editing waits until the
		// email field shows the signed-in address. Otherwise the load could overwrite typed text.
		waitFor("fields from user/profile", () -> text(account, R.id.settings_account_input_email).equals("ana@spots.example"));
		return account;
	}

	private ActivityController<SettingsSocialActivity> openSocial() {
		SettingsActivity settings = openSettings().get();
		tap(settings, "Social networks", 0);
		return next(settings, SettingsSocialActivity.class);
	}

	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if the previous step started a different activity, and throws if it started none.
		// getNextStartedActivity removes the intent from the queue, so each intent can be taken
		// only once.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Taps the index-th visible button with this text. */
	private static void tap(Activity activity, String text, int index) {
		List<View> found = new ArrayList<View>();
		find(activity.getWindow().getDecorView(), text, found);
		// Matches are in depth-first layout order. For example, the second "Connect / disconnect"
		// button is index 1, and a missing match throws IndexOutOfBoundsException.
		found.get(index).performClick();
	}

	private static void find(View view, String text, List<View> found) {
		// The match is exact text on Button or any subclass, and the search then recurses into
		// every child of a ViewGroup.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), text, found);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		// Starts from the decor view so the shared type helper can find the field anywhere in the
		// window.
		type(activity.getWindow().getDecorView(), id, text);
	}

	/** The photo and the video share forms keep this switch on when it is tapped. */
	private static boolean shareFormsAccept(int id) {
		// Fresh photo and video share activities are built and the switch is tapped in each. The
		// result is true only if both stay checked, so a form that turns the switch back off makes
		// it false.
		PhotoCaptureActivity photo = Robolectric.buildActivity(PhotoCaptureActivity.class).setup().get();
		VideoShareActivity video = Robolectric.buildActivity(VideoShareActivity.class).setup().get();
		photo.findViewById(id).performClick();
		video.findViewById(id).performClick();
		return ((CompoundButton) photo.findViewById(id)).isChecked() && ((CompoundButton) video.findViewById(id)).isChecked();
	}

	@Test
	public void settingsOpensAccountAndSocialAndClosesWhenSocialIsDone() {
		ActivityController<SettingsActivity> settings = openSettings();
		tap(settings.get(), "Account", 0);
		// This consumes the Account intent without building it, leaving the queue ready for the
		// Social networks intent.
		assertEquals(SettingsAccountActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
		tap(settings.get(), "Social networks", 0);
		SettingsSocialActivity social = next(settings.get(), SettingsSocialActivity.class).get();
		// Settings is paused and stopped as if Social covered it. After Done finishes Social,
		// settings must finish itself when it resumes.
		settings.pause().stop();
		tap(social, "Done", 0);
		assertTrue(social.isFinishing());
		settings.restart().resume();
		assertTrue(settings.get().isFinishing());
	}

	@Test
	public void accountSavesNamePlaceAndAvatarAndMyProfileShowsThem() {
		SettingsAccountActivity account = openAccount();
		assertEquals("Ana Souza", text(account, R.id.settings_account_input_name));
		assertEquals("São Paulo", text(account, R.id.settings_account_input_city));
		type(account, R.id.settings_account_input_name, "Ana Lima");
		type(account, R.id.settings_account_input_city, "Porto");

		account.findViewById(R.id.avatar_image).performClick();
		// peek leaves the intent in the queue for next() to consume, and the kept reference is
		// what the photo result is matched to later.
		Intent toPhoto = shadowOf(account).peekNextStartedActivity();
		PhotoCaptureActivity photo = next(account, PhotoCaptureActivity.class).get();
		photo.findViewById(R.id.photocapture_button_gallery).performClick();
		// The gallery pick the photo screen started is answered with Device's image.
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK, Device.pickedImage());
		photo.findViewById(R.id.photocapture_button_accept).performClick();
		assertTrue(photo.isFinishing());
		// The photo screen's result is returned to the account screen before saving, so the save
		// includes the new avatar.
		shadowOf(account).receiveResult(toPhoto, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		tap(account, "Save account", 0);
		waitForToast("Saved");

		// Going back from My profile to home and opening it again forces it to reload the saved
		// values.
		main.onBackPressed();
		waitFor("home", () -> main.findViewById(R.id.home_profile) != null);
		main.findViewById(R.id.home_profile).performClick();
		waitFor("my profile with the changes", () -> main.findViewById(R.id.profile_label_name) != null
				&& text(main, R.id.profile_label_name).equals("Ana Lima"));
		// The location label adds region and country to the saved city: "Porto" is shown as
		// "Porto, SP, BR".
		assertEquals("Porto, SP, BR", text(main, R.id.profile_label_location));
		// The URL tag that the image loader keeps on the avatar view shows that the avatar now
		// comes from the uploads path.
		assertTrue(((String) main.findViewById(R.id.profile_avatar).getTag(Constants.TAG_URL)).contains("/uploads/avatars/1-"));
	}

	@Test
	public void aChangedPasswordIsSavedOnTheBackendAndTheNextCallsUseIt() {
		SettingsAccountActivity account = openAccount();
		type(account, R.id.settings_account_input_current_password, "ana12345");
		type(account, R.id.settings_account_input_new_password, "kickflip");
		type(account, R.id.settings_account_input_confirm_password, "kickflip");
		tap(account, "Change password", 0);
		waitForToast("Saved");
		// After the backend confirms, the app's stored password is updated to the new one.
		assertEquals("kickflip", SwitchApplication.getUserPassword());
		// the old password no longer passes the backend, so the fields fill only with the new one
		SettingsAccountActivity again = Robolectric.buildActivity(SettingsAccountActivity.class).setup().get();
		waitFor("fields with the new password", () -> text(again, R.id.settings_account_input_name).equals("Ana Souza"));
	}

	@Test
	public void aWrongCurrentPasswordAndAShortOrMismatchedNewOneAreRefusedWithTheirToast() {
		SettingsAccountActivity account = openAccount();
		// Each row holds the current password, the new password, the confirmation and the expected
		// toast: a wrong current password, a mismatch, and a three-character new password.
		String[][] cases = {
				{"ana1234", "kickflip", "kickflip", "Current password is wrong"},
				{"ana12345", "kickflip", "kickflop", "New passwords must match (4+ characters)"},
				{"ana12345", "abc", "abc", "New passwords must match (4+ characters)"}};
		for (String[] c : cases) {
			// Resetting keeps each row from reading the toast left by the row before it.
			ShadowToast.reset();
			type(account, R.id.settings_account_input_current_password, c[0]);
			type(account, R.id.settings_account_input_new_password, c[1]);
			type(account, R.id.settings_account_input_confirm_password, c[2]);
			tap(account, "Change password", 0);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// No refused row may change the stored password.
		assertEquals("ana12345", SwitchApplication.getUserPassword());
	}

	@Test
	public void theSocialNetworkConnectsThroughItsSignInAndDisconnects() {
		SettingsSocialActivity social = openSocial().get();
		assertEquals("Not connected", text(social, R.id.settings_social_label_facebook));
		// Index 0 is the social network's button, and the microblog's button is index 1.
		tap(social, "Connect / disconnect", 0);
		waitFor("connected", () -> text(social, R.id.settings_social_label_facebook).equals("Connected"));
		assertNotNull(SwitchApplication.getFacebookToken());
		// Once connected, both share forms must accept the social network switch.
		assertTrue(shareFormsAccept(R.id.photocapture_share_facebook));

		// Ana signed up with e-mail: disconnecting keeps her logged in
		tap(social, "Connect / disconnect", 0);
		assertEquals("Not connected", text(social, R.id.settings_social_label_facebook));
		assertNull(SwitchApplication.getFacebookToken());
		assertTrue(SwitchApplication.isLogged());
	}

	@Test
	public void theMicroblogConnectsThroughItsOAuthInTheBrowserAndDisconnects() throws Exception {
		ActivityController<SettingsSocialActivity> controller = openSocial();
		SettingsSocialActivity social = controller.get();
		assertEquals("Not connected", text(social, R.id.settings_social_label_twitter));
		tap(social, "Connect / disconnect", 1);
		// The click does not start the browser synchronously, so the test waits for the intent.
		waitFor("the browser", () -> shadowOf(social).peekNextStartedActivity() != null);
		Intent browser = shadowOf(social).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// the user signs in on the page, which sends the browser to the app's callback
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302's Location header, which is the app's callback
		// URI, can be read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// The callback is rebuilt as a browsable VIEW intent, and the package manager must resolve
		// it to SettingsSocialActivity through the manifest's intent filter.
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(SettingsSocialActivity.class.getName(), social.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// The callback goes to the running instance as a new intent, not to a fresh activity.
		controller.newIntent(callback);
		waitFor("connected", () -> text(social, R.id.settings_social_label_twitter).equals("Connected"));
		assertTrue(shareFormsAccept(R.id.photocapture_share_twitter));

		tap(social, "Connect / disconnect", 1);
		assertEquals("Not connected", text(social, R.id.settings_social_label_twitter));
		assertNull(SwitchApplication.getTwitterTokens());
		// After disconnecting, the share forms must no longer keep the microblog switch on.
		assertFalse(shareFormsAccept(R.id.photocapture_share_twitter));
	}

	@Test
	public void withTheBackendDownNeitherTheAccountNorANewPasswordIsTakenAsSaved() {
		SettingsAccountActivity account = openAccount();
		// The backend is stopped only after the fields have loaded, so only the two save calls
		// fail.
		backend.stop();
		tap(account, "Save account", 0);
		waitForToast("Could not save. Try again.");
		// Without this reset, the second wait would match the first save's toast.
		ShadowToast.reset();
		type(account, R.id.settings_account_input_current_password, "ana12345");
		type(account, R.id.settings_account_input_new_password, "kickflip");
		type(account, R.id.settings_account_input_confirm_password, "kickflip");
		tap(account, "Change password", 0);
		waitForToast("Could not save. Try again.");
		// A failed password change must leave the stored password as it was.
		assertEquals("ana12345", SwitchApplication.getUserPassword());
	}
}
