/*
 * Displays a banner that rotates through the entries of the given object's ad array, or a Google
 * Mobile Ads banner when that array is missing or empty. A Handler runs the rotation: each message
 * calls loadNextBanner, which adds a new image view, fades it in over the previous one and
 * schedules the next message after that banner's time in seconds. pause stops new banners from
 * being shown while the message loop keeps ticking. dispose drops the handler, so the loop ends
 * once any message already queued has run.
 */
package com.weldetra.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.util.UrlUtil;

import nu.gardevan.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBanner extends LinearLayout {

	private FrameLayout bannerHolder;
	private Handler handler;
	/**
	 * Starts at -1; the constructor picks a random start in 0..length inclusive, and
	 * loadNextBanner increments before use and wraps past the end to 0.
	 */
	private int idx = -1;
	private AQuery aq;
	/**
	 * Source JSON; its ad array is re-read from here on each rotation.
	 */
	private JSONObject object;
	/**
	 * Link of the current banner, opened by the click listener of any banner image.
	 */
	private Uri uri;
	/**
	 * Banner chosen most recently; the view-tracking and click callbacks read this field when they
	 * run, so they report whichever banner is current at that moment.
	 */
	private JSONObject currentBanner;
	private AdView adMobView;
	private boolean paused;
	private JSONArray ads;

	public AutoBanner(Context context, JSONObject object) {
		super(context);
		this.object = object;
		inflate(getContext(), R.layout.spot_banner_holder, this);
		bannerHolder = (FrameLayout) findViewById(R.id.banner_holder);

		aq = new AQuery(this);

		try {
			ads = object.getJSONArray("ad");
			idx = (int) Math.round(Math.random() * ads.length());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any exception from loadNextBanner is swallowed here; the next message is scheduled only
		// at the end of that method, so such an exception stops the rotation.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadNextBanner();
				} catch (Exception e) {
				}

			}
		};
		// A missing ad array leaves ads null, which falls back to the ad view just as an empty
		// array does.
		if (ads == null || ads.length() == 0) {
			loadAdmob();
		} else
			handler.sendEmptyMessage(0);
		

		// The shadow starts hidden until showShadow is called.
		findViewById(R.id.shadow).setVisibility(GONE);
	}

	private void loadAdmob() {
		adMobView = new AdView(getContext());
		adMobView.setAdSize(AdSize.SMART_BANNER);
		adMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		bannerHolder.addView(adMobView);
		bannerHolder.setBackgroundColor(Color.BLACK);
		// Emulators are registered as test devices for this request.
		AdRequest.Builder builder = new AdRequest.Builder();
		AdRequest adRequest = builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			        .addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")
			        .build();

		adMobView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Once an ad arrives, the holder's height becomes wrap_content so it sizes to the
				// ad, and its parent is given the same layout params and laid out again.
				ViewGroup.LayoutParams p = bannerHolder.getLayoutParams();
				p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				bannerHolder.setLayoutParams(p);
				bannerHolder.requestLayout();
				((ViewGroup)bannerHolder.getParent()).setLayoutParams(p);
				((ViewGroup)bannerHolder.getParent()).requestLayout();

			}
		});
		adMobView.loadAd(adRequest);

	}

	private void loadNextBanner() throws JSONException {
		// While paused no banner is added, but the method still reschedules itself using the last
		// banner's time, so rotation picks up on the first tick after resume.
		if (!paused) {
			idx++;
			if (idx >= object.getJSONArray("ad").length())
				idx = 0;
			currentBanner = (JSONObject) object.getJSONArray("ad").get(idx);
			String uriString = currentBanner.getString("link");

			uri = Uri.parse(uriString);

			ImageView banner = new ImageView(getContext());
			banner.setScaleType(ImageView.ScaleType.FIT_CENTER);

			banner.setAdjustViewBounds(true);

			// New images are added after the previous one, so the newest sits on top inside the
			// frame until the old one is removed.
			bannerHolder.addView(banner);

			bannerHolder.setBackgroundColor(Color.BLACK);

			new BitmapAjaxCallback();

			Logger.debug(this);

			aq.id(banner)
					.image(UrlUtil.getAbsoluteMediaUrl(currentBanner
							.getString("img")), true, true, 0, 0,
							new BitmapAjaxCallback() {
								@Override
								public void callback(String url, ImageView iv,
										Bitmap bm, AjaxStatus status) {
									// The fade and the removal wait for the bitmap, so the
									// previous banner stays visible while the image loads.
									iv.setImageBitmap(bm);
									try {
										SwitchApplication.GATracker
												.sendEvent("add_interaction",
														"view", "ad_view_"
																+ currentBanner
																		.getString("type")
																+ "_"
																+ currentBanner
																		.getString("title"),
														0L);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The first banner has no predecessor and is shown without
									// fading.
									if (bannerHolder.getChildCount() > 1) {
										// Fade the new banner in, then drop the previous one
										ObjectAnimator animation = ObjectAnimator
												.ofInt(iv, "alpha", 0, 255);
										animation.setDuration(100);
										animation
												.addListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(
															Animator animation) {

													}

													@Override
													public void onAnimationRepeat(
															Animator animation) {

													}

													@Override
													public void onAnimationEnd(
															Animator animation) {
														// Removes the oldest child, leaving only the banner
														// just faded in.
														if (bannerHolder
																.getChildCount() > 1)
															bannerHolder
																	.removeViewAt(0);
													}

													@Override
													public void onAnimationCancel(
															Animator animation) {

													}
												});
										animation.start();

									}
								}
							}).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A click opens the current uri through a view intent and then logs an
							// ad click event.
							Intent launchBrowser = new Intent(
									Intent.ACTION_VIEW);
							launchBrowser.setData(uri);
							getContext().startActivity(launchBrowser);
							try {

								SwitchApplication.GATracker
										.sendEvent("add_interaction", "view",
												"ad_click_"
														+ currentBanner
																.getString("type")
														+ "_"
														+ currentBanner
																.getString("title"),
												0L);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

		}

		// Reschedules after the banner's time in seconds, e.g. a time of 5 gives 5000 ms; a null
		// handler after dispose ends the loop.
		if (handler != null)
			handler.sendEmptyMessageDelayed(0, currentBanner.getInt("time")
					* 1000);

	}

	public void showShadow() {
		findViewById(R.id.shadow).setVisibility(VISIBLE);
	}

	/**
	 * Also pauses the ad view when that fallback is in use.
	 */
	public void pause() {
		paused = true;
		if (adMobView != null)
			adMobView.pause();
	}

	public void resume() {
		paused = false;
		if (adMobView != null)
			adMobView.resume();
	}

	/**
	 * Ends the rotation loop and destroys the ad view if one was created.
	 */
	public void dispose() {
		handler = null;
		if (adMobView != null)
			adMobView.destroy();

	}
}
