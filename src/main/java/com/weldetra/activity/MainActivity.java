/*
 * A single host activity that swaps one fragment at a time into main_fragment_holder and shows or
 * hides a shared map. onCreate wraps the map fragment, then shows the intro when no user is logged
 * in and home otherwise. Every show method except showIntro first calls checkSession, which
 * finishes the activity when the session is gone. Fragments are created on first use and reused
 * afterwards. currentFragment records which fragment is showing, so back presses and activity
 * results are routed by it. Back returns to home from any other fragment and exits the process
 * from home.
 */
package com.weldetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.fragments.feed.FeedFragment;
import com.weldetra.fragments.home.HomeFragment;
import com.weldetra.fragments.intro.IntroFragment;
import com.weldetra.fragments.intro.menu.FacebookConnect;
import com.weldetra.fragments.photos.PhotosFragment;
import com.weldetra.fragments.profile.ProfileFragment;
import com.weldetra.fragments.spots.SpotsFragment;
import com.weldetra.fragments.videos.VideosFragment;
import com.weldetra.ui.Map;
import com.weldetra.util.UrlUtil;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	private Map map;
	private FragmentTransaction transaction;
	private SpotsFragment spotsFragment;
	private FeedFragment feedsFragment;
	private HomeFragment homeFragment;
	private PhotosFragment photosFragment;
	private VideosFragment videosFragment;
	private ProfileFragment profileFragment;
	private IntroFragment introFragment;
	/**
	 * Set once the ad request's callback has run; because it is static, it stays set for the life
	 * of the process, even across new instances of this activity.
	 */
	private static boolean adShown;
	private Fragment mapFragment;
	private Fragment currentFragment;

	private RelativeLayout.LayoutParams mapParams;

	private AQuery aq;
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception from the superclass's creation, including restoring saved state, ends the
		// process instead of continuing.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			System.exit(0);
		}
		setContentView(R.layout.activity_main);
		mapFragment = getSupportFragmentManager()
				.findFragmentById(R.id.mapfragment);
		// Created before showHome or showIntro run, since both call Map.getInstance().
		map = new Map(this, mapFragment);
		
		aq = new AQuery(this);
		
		if(SwitchApplication.isLogged()) {
			showHome();
		} else {
			showIntro();
		}

	}
	

	/**
	 * Returns true when it has finished the activity, so callers continue only when it returns
	 * false.
	 */
	private boolean checkSession() {
		if (!SwitchApplication.isLogged()) {
			this.finish();
			return true;
		}
		return false;
	}

	/**
	 * No session check is made here because the intro is the logged-out screen; the map is hidden.
	 */
	public void showIntro() {
		Map.getInstance().hide();
		if(introFragment == null) {
			introFragment = new IntroFragment(this);
		}
		currentFragment = introFragment;
		transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_fragment_holder, introFragment,
				"intro");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}
	
	public void showHome() {
		if (!checkSession()) {
			// show the interstitial ad once per process
			if(!adShown) {
				aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("adsense?type=intervention"), JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						// Codes below zero also enter this branch; if object is null there, the
						// resulting exception is caught and no ad is started.
						if (status.getCode() == 200 || status.getCode() < 0) {
							 try {
								Intent intent = new Intent(MainActivity.this, AdIntervention.class);
								// Only the first entry of the "ad" array is used; its "img",
								// "link" and "time" become the extras that AdIntervention reads.
								intent.putExtra("imageUrl", ((JSONObject) object.getJSONArray("ad").get(0)).getString("img"));
								intent.putExtra("url", ((JSONObject) object.getJSONArray("ad").get(0)).getString("link"));
								intent.putExtra("time", ((JSONObject) object.getJSONArray("ad").get(0)).getInt("time"));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} catch (Exception e) {
								
							}
						}
						// Set whether or not an ad was started, so a failed request is not retried
						// within this process.
						adShown = true;
					}
				});
			}
			Map.getInstance().hide();
			if(homeFragment == null) {
			homeFragment = new HomeFragment(this);
			}
			currentFragment = homeFragment;
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_fragment_holder, homeFragment,
					"home");
			transaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	public void showSpots() {
		if (!checkSession()) {
			Map.getInstance().show();
			
			if(spotsFragment == null) {
				// Only the spots fragment is also handed the back button view.
				spotsFragment = new SpotsFragment(this, mapFragment, (Button) findViewById(R.id.btnBack));
			}
			currentFragment = spotsFragment;
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_fragment_holder, currentFragment,
					"spots");
			transaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();

		}
	}

	public void showPhotos() {

		if (!checkSession()) {
			
			Map.getInstance().show();
			
			if(photosFragment == null) {
				photosFragment = new PhotosFragment(this, mapFragment);
			}
			currentFragment = photosFragment;
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_fragment_holder, currentFragment,
					"photos");
			transaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	public void showVideos() {

		if (!checkSession()) {
			Map.getInstance().show();
			
			if(videosFragment == null) {
				videosFragment = new VideosFragment(this, mapFragment);
			}
			currentFragment = videosFragment;
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_fragment_holder, currentFragment,
					"videos");
			transaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	public void showFeed() {

		if (!checkSession()) {
			
			Map.getInstance().hide();
			if(feedsFragment == null) {
				feedsFragment = new FeedFragment(this, mapFragment);
			}
			currentFragment = feedsFragment;
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_fragment_holder, currentFragment,
					"feed");
			transaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	public void back() {
		showHome();
	}

	@Override
	public void onBackPressed() {
		// From any fragment other than home, back goes to home; with no current fragment, or from
		// home, it finishes and exits. From the intro while logged out, back calls showHome, whose
		// session check finishes the activity.
		if (currentFragment != null
				&& (homeFragment == null || !currentFragment
						.equals(homeFragment)))
			back();
		else {
			finish();
			System.exit(0);
		}
	}

	public void showProfile() {
		if (!checkSession()) {
			Map.getInstance().hide();
			if(profileFragment == null) {
				profileFragment = new ProfileFragment(this, mapFragment);
			}
			currentFragment = profileFragment;
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_fragment_holder, currentFragment,
					"photos");
			transaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than RESULT_OK are ignored.
		if (resultCode == Activity.RESULT_OK) {

			if (currentFragment.equals(introFragment)) {
				// Request code 1 carries a chosen image path in the "file" extra; it goes to the
				// intro, or to spots when spots is showing, and is dropped for other fragments.
				// FacebookConnect.ACTIVITY_SSO results are handled only while the intro is
				// showing.
				if (requestCode == 1) {
					introFragment
							.setImageResult(data.getStringExtra("file"));
				} else if(requestCode == FacebookConnect.ACTIVITY_SSO) {
					introFragment.facebookConnect(requestCode, resultCode, data);
				}
				} else {
					if (requestCode == 1) {
						if(currentFragment.equals(spotsFragment))
						spotsFragment.setImageResult(data.getStringExtra("file"));
				}
			}
		}

	}
}
