/*
 * Checks the first screen MainActivity shows for each session state. When logged out it shows the
 * three intro panels, whose headers expand one body at a time. When logged in as the seed user it
 * shows the home menu.
 */
package com.weldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.weldetra.activity.MainActivity;

import org.junit.Test;

import start.Host;

public class StartTest extends AppRun {

	@Test
	public void loggedOutShowsTheIntroPanelsAndAHeaderOpensItsPanelOnly() {
		MainActivity activity = Host.launch();
		View menu = activity.findViewById(R.id.intro_menu);
		assertTrue(shows(menu, "Log in with e-mail"));
		assertTrue(shows(menu, "Connect with a social account"));
		assertTrue(shows(menu, "Create an account"));

		// Opening login after register must collapse register, leaving only one panel body
		// visible.
		View login = child(menu, R.id.intro_menu, 0), register = child(menu, R.id.intro_menu, 2);
		register.findViewById(R.id.slider_head).performClick();
		assertEquals(View.VISIBLE, register.findViewById(R.id.slider_body).getVisibility());
		login.findViewById(R.id.slider_head).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.slider_body).getVisibility());
		assertEquals(View.GONE, register.findViewById(R.id.slider_body).getVisibility());
	}

	@Test
	public void loggedInShowsTheHomeMenu() {
		MainActivity activity = launchAsAna();
		assertTrue(activity.findViewById(R.id.home_spot).isShown());
		assertTrue(activity.findViewById(R.id.home_profile).isShown());
	}
}
