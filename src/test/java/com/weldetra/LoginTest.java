/*
 * Tests e-mail login against the backend: a good login, a login with the backend stopped, and
 * logout clearing the stored session. openLogin repeats the intro step of opening panel 0 by its
 * header, which is what makes the login fields reachable.
 */
package com.weldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.weldetra.activity.MainActivity;

import org.junit.Test;

import start.Host;

public class LoginTest extends AppRun {

	private View openLogin(MainActivity activity) {
		View login = child(activity.findViewById(R.id.intro_menu), R.id.intro_menu, 0);
		login.findViewById(R.id.slider_head).performClick();
		return login;
	}

	@Test
	public void aSeedUserLogsInWithEmailAndPasswordAndReachesTheHomeMenuWithItsBanner() {
		MainActivity activity = Host.launch();
		View login = openLogin(activity);
		type(login, R.id.intro_login_input_email, "bruno@spots.example");
		type(login, R.id.intro_login_input_password, "bruno123");
		login.findViewById(R.id.intro_login_btn_submit).performClick();

		waitFor("home menu", () -> activity.findViewById(R.id.home_spot) != null);
		// The seed user logs in as id 2.
		assertEquals(2, SwitchApplication.getUserId());
		assertTrue(SwitchApplication.isLogged());
		// The banner is waited for on its own because it fills its holder only after the home menu
		// appears.
		waitFor("banner from the backend", () -> ((FrameLayout) activity.findViewById(R.id.banner_holder)).getChildCount() > 0);
	}

	@Test
	public void aLoginThatCannotReachTheServerIsRefused() {
		View login = openLogin(Host.launch());
		type(login, R.id.intro_login_input_email, "bruno@spots.example");
		type(login, R.id.intro_login_input_password, "bruno123");
		// Stopping after typing but before submitting makes the network call itself fail, and the
		// app reports this with the same toast as wrong credentials.
		backend.stop();
		login.findViewById(R.id.intro_login_btn_submit).performClick();
		waitForToast(SwitchApplication.getInstance().getString(R.string.toast_invalid_username_password));
		assertFalse(SwitchApplication.isLogged());
	}

	@Test
	public void afterLogoutTheAppStartsAtTheIntroAndKeepsNoCredentials() {
		// The session is set directly in SwitchApplication, with no UI, so the test only checks
		// what logout clears: the login state, the email and the social flag.
		SwitchApplication.setAuth("diego@social.example", "diego-pass", 4);
		SwitchApplication.setFacebookConnect(true);
		SwitchApplication.logout();
		assertFalse(SwitchApplication.isLogged());
		assertNull(SwitchApplication.getUserEmail());
		assertFalse(SwitchApplication.isFacebookConnect());
		MainActivity activity = Host.launch();
		// With no stored session the launch lands on the intro panels.
		waitFor("intro", () -> activity.findViewById(R.id.intro_menu) != null);
	}
}
