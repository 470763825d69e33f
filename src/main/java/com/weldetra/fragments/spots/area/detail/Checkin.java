/*
 * Inline check-in panel for one spot. It posts a comment with optional social-share data, then
 * uploads any captured photo and video, then fetches an ad to show. Each step is started from the
 * previous step's AQuery callback, so the progress dialog field is shared across the whole chain.
 * The photo and video paths are set from outside through the two setters and read only when the
 * chain reaches the upload steps. The Twitter toggle opens a tweet composer in the last step.
 */
package com.weldetra.fragments.spots.area.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.AdIntervention;
import com.weldetra.activity.photocapture.PhotoCaptureActivity;
import com.weldetra.core.data.model.Spot;
import com.weldetra.fragments.spots.SpotsFragment;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Checkin extends RelativeLayout {

	private TextView fieldComments;
	private Button btSharePhoto;
	private Button btShareVideo;
	private Button btnCheckin;
	private final SpotsFragment spotsFragment;
	private ProgressDialog progressBar;
	private final Spot spot;
	/**
	 * Null means no photo was captured, and postPhoto then skips straight to the video step.
	 */
	private String photoPath;
	private String videoPath;
	private final AQuery aq;

	public Checkin(Spot spot, SpotsFragment spotsFragment, Context context) {
		super(context);
		this.spot = spot;
		this.spotsFragment = spotsFragment;
		inflate(context, R.layout.spots_checkin, this);
		FontManager.overrideFonts(context, this);
		aq = new AQuery(this);
		// The tracked screen name carries the spot's name.
		SwitchApplication.GATracker.sendView("screen_spot_checkin_" + spot.getName());
		init();
	}

	private void init() {
		fieldComments = (TextView) findViewById(R.id.spot_detail_checkin_comment);
		btSharePhoto = (Button) findViewById(R.id.spot_detail_share_pic);
		btShareVideo = (Button) findViewById(R.id.spot_detail_share_video);
		btnCheckin = (Button) findViewById(R.id.spot_detail_share_submit);

		btSharePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The capture is started from the fragment's activity with request code 1, so the
				// result is delivered to that activity rather than to this view.
				Intent i = new Intent(getContext(),
						PhotoCaptureActivity.class);
				i.putExtra("toolMode", true);
				i.putExtra("width", 200);
				i.putExtra("height", 200);
				spotsFragment.getActivity().startActivityForResult(i, 1);
			}
		});

		btnCheckin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					checkin();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		
		aq.id(R.id.spot_detail_share_facebook).clicked(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Checking the Facebook toggle without a stored token shows a toast and unchecks
                // it again, so a share can only be sent with a token.
                if(SwitchApplication.getFacebookToken() == null) {
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_fb_offline), 1000).show();
                    aq.id(R.id.spot_detail_share_facebook).checked(false);
                }
            }
        });

	}

	/**
	 * Steps are chained through callbacks: the check-in succeeds, then the photo is uploaded, then
	 * the video, then the ad is fetched. The progress dialog is dismissed in the ad callback, or
	 * with an error toast if the check-in request fails.
	 */
	private void checkin() throws JSONException, UnsupportedEncodingException {
		// Not cancellable; it is dismissed either in the check-in error branch or in showAd's
		// callback.
		progressBar = new ProgressDialog(getContext());
		progressBar.setCancelable(false);
		progressBar.setMessage(getContext().getString(R.string.progress_please_wait));
		progressBar.show();

		JSONObject json = new JSONObject();
		json.put("spotId", spot.getId());
		json.put("comment", fieldComments.getText().toString());
		// The share block is added only if at least one share toggle is on.
		boolean share = (aq.id(R.id.spot_detail_share_facebook).isChecked() || aq.id(R.id.spot_detail_share_twitter).isChecked());
		if(share) {
			JSONObject objectShare = new JSONObject();
			// "language" sits at the top level of the body, not inside "socialShare".
			json.put("language", getContext().getString(R.string.shareLanguage));
			if(aq.id(R.id.spot_detail_share_facebook).isChecked()) {
				JSONObject o = new JSONObject();
				o.put("accessToken", SwitchApplication.getFacebookToken());
				objectShare.put("facebook", o);
			}
			if(aq.id(R.id.spot_detail_share_twitter).isChecked()) {

			}
			json.put("socialShare", objectShare);
		}
		
		// Sent as the raw body through AQuery's "%entity" key, matching the JSON Content-Type
		// header.
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("%entity", entity);

		// An anonymous subclass overrides callback directly, so no handler method is looked up by
		// name.
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json,
					AjaxStatus status) {
				// 200 and 201 count as success. Any other code, AQuery's negative error codes
				// included, stops the chain with an error toast.
				if(status.getCode() == 200 || status.getCode() == 201) {
					postPhoto();
				} else {
					progressBar.dismiss();
					Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
				}
			}
		};
		cb.url(UrlUtil.getAbsoluteUrl("checkin")).type(String.class);
		cb.auth(SwitchApplication.getBasicAuth());
		cb.encoding("utf-8");
		cb.params(params);
		cb.header("Content-Type",
				"application/json; charset=utf-8");
		aq.ajax(cb);

	}

	private void postPhoto() {
		if(photoPath != null) {
			File file = new File(photoPath);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("geoLocation",
					spot.getLat() + "," + spot.getLon());
			// The same file is sent as both "photo" and "thumb"; because the params contain File
			// values, AQuery sends a multipart upload.
			params.put("photo", file);
			params.put("thumb", file);

			aq.auth(SwitchApplication.getBasicAuth()).ajax(
					UrlUtil.getAbsoluteUrl("photo"), params,
					JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							// The status is not checked, so the chain moves on to the video step
							// whether or not the upload worked.
							super.callback(url, object, status);
							postVideo();
						}
					});
		} else {
			postVideo();
		}
	}
	
	private void postVideo() {
		// Mirrors postPhoto but posts to "video", still sending the file under the "photo" and
		// "thumb" keys.
		if(videoPath != null) {
			File file = new File(videoPath);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("geoLocation",
					spot.getLat() + "," + spot.getLon());
			params.put("photo", file);
			params.put("thumb", file);
			
			aq.auth(SwitchApplication.getBasicAuth()).ajax(
					UrlUtil.getAbsoluteUrl("video"), params,
					JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							// As with the photo, the chain continues to showAd regardless of the
							// upload result.
							super.callback(url, object, status);
							showAd();
						}
					});
		} else {
			showAd();
		}
	}

	private void showAd() {
		// Final step: the ad request is queued here, and the Twitter composer below opens without
		// waiting for its response.
		aq.auth(SwitchApplication.getBasicAuth()).ajax(
				UrlUtil.getAbsoluteUrl("adsense?type=checkin"), JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url,
							JSONObject object, AjaxStatus status) {
						// The dialog is dismissed and the check-in panel closed before the status
						// is looked at.
						progressBar.dismiss();
						spotsFragment.closeCheckin();
						// Proceeds on 200 or on AQuery's negative error codes; other HTTP codes
						// show no ad.
						if (status.getCode() == 200 || status.getCode() < 0) {
							// Any failure while reading the ad, such as a missing or empty "ad"
							// array, is swallowed and no ad is shown.
							try {
								Intent intent = new Intent(getContext(),
										AdIntervention.class);
								// Picks a random entry, for example length 3 gives Math.random()*3
								// in [0, 3), truncated to 0, 1 or 2.
								int idx = (int) (Math.random() * object
										.getJSONArray("ad").length());
								intent.putExtra("imageUrl",
										((JSONObject) object.getJSONArray("ad")
												.get(idx)).getString("img"));
								intent.putExtra("url",
										((JSONObject) object.getJSONArray("ad")
												.get(idx)).getString("link"));
								intent.putExtra("title",
										((JSONObject) object.getJSONArray("ad")
												.get(idx)).getString("title"));
								intent.putExtra("time",
										((JSONObject) object.getJSONArray("ad")
												.get(idx)).getInt("time"));
								// Needed because getContext() is not guaranteed to be an Activity,
								// and starting an activity from a plain context needs a new task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getContext().startActivity(intent);
							} catch (Exception e) {
							}
						}
					}
				});
		
		if(aq.id(R.id.spot_detail_share_twitter).isChecked()) {
			String message = getContext().getString(R.string.twitter_message_checkin);
			try {
				Intent i = new Intent(Intent.ACTION_SEND);
				// Targets the Twitter app's component explicitly; if it is not installed,
				// startActivity throws and the catch opens the web composer instead.
				i.setClassName("com.twitter.android",
						"com.twitter.android.PostActivity");
				i.putExtra(Intent.EXTRA_TEXT, message);
				getContext().startActivity(i);
			} catch (Exception e) {
				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("https://mobile.twitter.com/compose/tweet"));
				getContext().startActivity(intent);
			}
		}
	}

	public void photoCallback(String url, JSONObject json, AjaxStatus status) {
	}

	/**
	 * Only stored here; it is read when the check-in chain reaches postPhoto.
	 */
	public void setImageResult(String path) {
		photoPath = path;
	}
	
	public void setVideoResult(String path) {
		videoPath = path;
	}

}
