/*
 * Shows one user's profile, picked by the "userId" intent extra, and closes at once if no one is
 * logged in or no id was given. onCreate binds the views, shows a progress dialog and requests
 * user/<id>. jsonCallback maps the reply into friend, fills the header and installs the three-page
 * pager, so every later action depends on friend being set. The radio tabs and the pager keep each
 * other in step through two listeners. The follow button posts the profile id to follow or
 * unfollow, depending on the current flag.
 */
package com.weldetra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.settings.SettingsActivity;
import com.weldetra.core.data.mapper.ProfileMapper;
import com.weldetra.core.data.model.Profile;
import com.weldetra.fragments.profile.area.Friends;
import com.weldetra.fragments.profile.area.Photos;
import com.weldetra.fragments.profile.area.Videos;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the various components of a user's profile: Friends, photos, videos.
 */
public class ProfileActivity extends Activity implements ViewPager.OnPageChangeListener,
		RadioGroup.OnCheckedChangeListener {

	private ViewPager pager;

	private ImageView imageThumb;

	private TextView labelName, labelLocation;

	/**
	 * Index i is pager page i (friends, photos, videos); onPageSelected and onCheckedChanged both
	 * rely on this order.
	 */
	private RadioButton[] radioButtons;

	private RadioGroup radioGroup;

	private Button follow;
	
	private Button edit;

	private ProgressDialog progressBar;

	private AQuery aq;

	/**
	 * Comes from the intent; 0 means the extra was absent, and the activity then finishes.
	 */
	private int id;

	/**
	 * Null until jsonCallback gets a 200 reply; followClick and the Adapter pages read it.
	 */
	private Profile friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!SwitchApplication.isLogged())
			finish();
		else {
			progressBar = new ProgressDialog(ProfileActivity.this);
			progressBar.setCancelable(true);
			progressBar.setMessage(getString(R.string.progress_loading));
			progressBar.show();

			setContentView(R.layout.activity_profile);
			radioGroup = (RadioGroup) findViewById(R.id.radiogroupSources);
			labelName = (TextView) findViewById(R.id.profile_label_name);
			labelLocation = (TextView) findViewById(R.id.profile_label_location);
			imageThumb = (ImageView) findViewById(R.id.profile_avatar);
			pager = (ViewPager) findViewById(R.id.profile_pager);
			pager.setOnPageChangeListener(this);
			pager.setOffscreenPageLimit(0);
			radioGroup.setOnCheckedChangeListener(this);
			radioButtons = new RadioButton[] { (RadioButton) findViewById(R.id.profile_tab_friends),
					(RadioButton) findViewById(R.id.profile_tab_photos),
					(RadioButton) findViewById(R.id.profile_tab_videos) };

			follow = (Button) findViewById(R.id.btn_follow);
			follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					followClick();
				}
			});
			
			edit = (Button) findViewById(R.id.profile_edit_btn);
			edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ProfileActivity.this, SettingsActivity.class));
					
				}
			});
			// A missing extra yields the default 0, which is treated as no user.
			id = getIntent().getIntExtra("userId", 0);

			if (id == 0)
				finish();
			else {
				// On the viewer's own profile, edit replaces follow; for anyone else, follow
				// replaces edit.
				if (id == SwitchApplication.getUserId()) {
					follow.setVisibility(View.GONE);
					edit.setVisibility(View.VISIBLE);
				}
				else{
					follow.setVisibility(View.VISIBLE);
					edit.setVisibility(View.GONE);
				}

				// Send the view to analytics
				SwitchApplication.GATracker.sendView("screen_profile");

				findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

				FontManager.overrideFonts(this, findViewById(R.id.main));

				aq = new AQuery(findViewById(R.id.main));

				// The reply is delivered by AQuery to the method named "jsonCallback" on this
				// object, so that method must stay public with the (String, JSONObject,
				// AjaxStatus) signature.
				aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("user/" + id), JSONObject.class,
						this, "jsonCallback");
			}
		}
	}

	/**
	 * Does nothing until jsonCallback has set friend, since the dialog can be cancelled before the
	 * profile loads.
	 */
	private void followClick() {
		if (friend == null)
			return;

		// Request body is {"userId": <profile id>}, sent as JSON through the "%entity" parameter
		// below.
		JSONObject json = new JSONObject();
		try {
			json.put("userId", friend.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity se = null;
		try {
			se = new StringEntity(json.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (se != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("%entity", se);

			AjaxCallback<String> cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String str, AjaxStatus status) {
					// The label and the local following flag are flipped only after the server
					// accepts the change; a failure (negative code) shows the error.
					if (status.getCode() == 200) {
						if (friend.isFollowing())
							follow.setText(getString(R.string.follow));
						else
							follow.setText(getString(R.string.following));

						friend.setFollowing(!friend.isFollowing());

						follow.invalidate();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.toast_error_try_again),
								1000).show();
					}
				}
			};

			// The endpoint is picked from the flag before sending, and the flag flips only in the
			// callback. Example: isFollowing is true, so the request goes to unfollow; on 200 the
			// label becomes follow and the flag becomes false.
			if (friend.isFollowing())
				cb.url(UrlUtil.getAbsoluteUrl("unfollow")).type(String.class);
			else
				cb.url(UrlUtil.getAbsoluteUrl("follow")).type(String.class);

			cb.auth(SwitchApplication.getBasicAuth());
			cb.params(params);
			cb.header("Content-Type", "application/json");

			aq.ajax(cb);
		}
	}

	/**
	 * Builds its three pages from friend; it is installed only in jsonCallback after friend is
	 * set.
	 */
	class Adapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View view = null;
			switch (position) {
			case 0:
				view = new Friends(friend, ProfileActivity.this);
				break;
			case 1:
				view = new Photos(friend, ProfileActivity.this);
				break;
			case 2:
				view = new Videos(friend, ProfileActivity.this);
				break;
			}
			// The page view is both added to the container and returned as its key, which is why
			// isViewFromObject compares identity.
			collection.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
		if (status.getCode() == 200) {
			// Replaces friend on each successful load; the header, pager and follow label below
			// all read this object.
			friend = ProfileMapper.mapProfile(json);

			// Populate UI
			labelName.setText(friend.getName());
			// Joins the three fields with ", ", e.g. city "Oslo", state "X", country "Norway"
			// gives "Oslo, X, Norway".
			labelLocation.setText(friend.getCity() + ", " + friend.getState() + ", " + friend.getCountry());

			aq.id(imageThumb).image(UrlUtil.getAbsoluteMediaUrl(friend.getThumb()));

			pager.setAdapter(new Adapter());
			pager.setCurrentItem(0);

			if (friend.isFollowing())
				follow.setText(getString(R.string.unfollow));
			else
				follow.setText(getString(R.string.follow));

			follow.invalidate();

			// Send the event to analytics
			if (id == SwitchApplication.getUserId())
				SwitchApplication.GATracker.sendEvent(
						"app_interaction", 
						"view", 
						"screen_profile_user", 
						0L
				);
			else {
				SwitchApplication.GATracker.sendEvent(
						"app_interaction", 
						"view",
						"screen_profile_" + friend.getName(), 
						0L
				);
			}
		} else {
			// Any non-200 reply closes the screen; the dialog is dismissed in both branches.
			finish();
		}
		progressBar.dismiss();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Page to tab. Checking the tab fires onCheckedChanged, which asks the pager for the page
		// it already shows.
		radioGroup.check(radioButtons[position].getId());

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int which) {
		// Tab to page: the matching button's index is the page number, animated by the true
		// argument.
		for (int i = 0; i < radioButtons.length; i++) {
			if (radioButtons[i].getId() == which) {
				pager.setCurrentItem(i, true);
			}
		}
	}
}
