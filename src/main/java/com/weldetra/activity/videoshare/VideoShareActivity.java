/*
 * Shows the thumbnail of a captured video and lets the user add a text and an optional spot before
 * uploading. submit() posts the files as a multipart request on a background thread; on success it
 * hands off to share() on the main thread. If Facebook is checked, share() posts a JSON request to
 * the share endpoint and calls doneSubmit() from its callback; otherwise it calls doneSubmit()
 * directly. doneSubmit() finishes the screen and may open a Twitter compose screen. spotLocation
 * and spotName are set by onActivityResult, cleared by clearSpotLocation() and read by the upload,
 * and progressBar is shared by all three steps.
 */
package com.weldetra.activity.videoshare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.VideoCaptureActivity;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import nu.gardevan.util.MultipartUtility;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoShareActivity extends Activity {

	private TextView inputInfo;
	private ShareForm shareForm;
	private ImageView image;
	private ProgressDialog progressBar;
	private AQuery aq;
	private String spotLocation;
	private String spotName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoshare);

		FontManager.overrideFonts(this, this.findViewById(R.id.main));

		inputInfo = (TextView) findViewById(R.id.input_info);
		image = (ImageView) findViewById(R.id.image_holder);
		ImageView imageHolderSize = (ImageView) findViewById(R.id.image_holder_size);

		// decodeFile yields null when the path cannot be decoded, and the holder then shows no
		// image.
		Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("thumbPath"));

		image.setImageBitmap(bitmap);

		shareForm = new ShareForm(this, findViewById(R.id.photocapture_share_form));
		shareForm.show();

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		aq = new AQuery(this);

		aq.id(R.id.photocapture_share_facebook).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A box ticked while no token is stored is unticked at once, so share() does not
				// see it checked at that moment.
				if (SwitchApplication.getFacebookToken() == null) {
					Toast.makeText(v.getContext(), getString(R.string.toast_fb_offline), 1000).show();
					aq.id(R.id.photocapture_share_facebook).checked(false);
				}
			}
		});

		aq.id(R.id.photocapture_share_twitter).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SwitchApplication.getTwitterTokens() == null) {
					Toast.makeText(v.getContext(), getString(R.string.toast_twitter_offline), 1000).show();
					aq.id(R.id.photocapture_share_twitter).checked(false);
				}
			}
		});

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the capture screen without calling finish(), so this screen remains on the
				// back stack below it.
				startActivity(new Intent(VideoShareActivity.this, VideoCaptureActivity.class));
			}
		});

		SwitchApplication.GATracker.sendView("screen_video_camera");
	}

	/**
	 * Called from ShareForm when the location switch is turned off; puts the label back to its
	 * prompt text.
	 */
	public void clearSpotLocation() {
		spotLocation = null;
		spotName = null;

		((TextView) findViewById(R.id.photocapture_share_location_label)).setText(getString(R.string.photo_where_is_this_place));
	}

	public void submit() {
		progressBar = new ProgressDialog(this);
		progressBar.setCancelable(true);
		progressBar.setMessage("Sending...");
		progressBar.show();

		// The upload runs off the main thread because MultipartUtility does network I/O; the file
		// paths are read again from the intent extras inside the task.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				File thumbFile = new File(getIntent().getStringExtra("thumbPath"));
				File videoFile = new File(getIntent().getStringExtra("videoPath"));

				String charset = "UTF-8";
				String requestURL = UrlUtil.getAbsoluteUrl("video");

				try {
					MultipartUtility multipart = new MultipartUtility(requestURL, charset);

					String label = inputInfo.getText().toString();
					// An empty text is left out of the request rather than sent as an empty field.
					if (label.length() > 0) {
						multipart.addFormField("label", label);
					}

					// Sent only when a spot was picked through onActivityResult and has not been
					// cleared since.
					if (spotLocation != null && spotLocation.length() > 0) {
						multipart.addFormField("geoLocation", spotLocation);
					}

					// The thumbnail file is attached under both the "thumb" and the "screen" part
					// names.
					multipart.addFilePart("thumb", thumbFile);
					multipart.addFilePart("screen", thumbFile);

					multipart.addFilePart("video", videoFile);

					multipart.finish();

					// Post upload logic
					progressBar.dismiss();

					// The Handler is bound to the main looper so that share(), which reads
					// checkboxes and shows dialogs, runs on the UI thread; share() is reached only
					// if no IOException was thrown above.
					new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							share();
						}
					}.sendEmptyMessage(0);

				} catch (IOException ex) {
					// After an IOException no sharing happens; the user sees a toast and stays on
					// this screen, so submit can be tapped again.
					System.out.println("ERROR: " + ex.getMessage());
					ex.printStackTrace();
					progressBar.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.toast_error_try_again), 1000).show();
						}
					});
				}

				return null;
			}
		};
		task.execute();
	}

	/**
	 * Only a checked Facebook box leads to a network call; the body built here has the shape
	 * {"socialShare":{"language":...,"facebook":{"accessToken":...}}}.
	 */
	private void share() {
		if (aq.id(R.id.photocapture_share_facebook).isChecked()) {
			progressBar = new ProgressDialog(this);

			progressBar.setCancelable(true);
			progressBar.setMessage(getString(R.string.progress_sharing));
			progressBar.show();

			JSONObject socialShare = new JSONObject();

			try {
				socialShare.put("language", getString(R.string.shareLanguage));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (aq.id(R.id.photocapture_share_facebook).isChecked()) {
				try {
					JSONObject fb = new JSONObject();
					fb.put("accessToken", SwitchApplication.getFacebookToken());

					socialShare.put("facebook", fb);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			StringEntity entity = null;
			JSONObject json = new JSONObject();

			try {
				json.put("socialShare", socialShare);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				entity = new StringEntity(json.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The share request is sent only when the entity could be built.
			if (entity != null) {
				Map<String, Object> params = new HashMap<String, Object>();

				// AQuery takes a parameter under the "%entity" key as the raw request body, so the
				// JSON is posted as it stands.
				params.put("%entity", entity);

				AjaxCallback<String> cb = new AjaxCallback<String>() {

					@Override
					public void callback(String url, String result, AjaxStatus status) {
						// Any code other than 200, a negative one for a network error included,
						// shows the error toast.
						if (status.getCode() != 200) {
							Toast.makeText(getApplicationContext(), getString(R.string.toast_error_try_again), 1000).show();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.toast_photo_shared), 1000).show();
						}
						// Success and failure both end in doneSubmit(), so the screen closes
						// either way.
						doneSubmit();
					}
				};

				cb.url(UrlUtil.getAbsoluteUrl("video/share")).type(String.class);
				cb.auth(SwitchApplication.getBasicAuth());
				cb.params(params);
				cb.header("Content-Type", "application/json");

				aq.ajax(cb);

				// This dismisses the dialog as soon as the request is queued, before the callback
				// runs; doneSubmit() dismisses it again later.
				progressBar.dismiss();
			}
		} else {
			doneSubmit();
		}
	}

	/**
	 * Ends the flow: the dialog is closed and the activity finishes, and the Twitter step may
	 * still start a new activity after finish() has been requested.
	 */
	private void doneSubmit() {
		progressBar.dismiss();

		finish();

		if (aq.id(R.id.photocapture_share_twitter).isChecked()) {
			String message = getString(R.string.twitter_message_video);

			try {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				// Targets the Twitter app's compose screen by explicit component; if that cannot
				// be started, the exception falls through to the web compose page below.
				sharingIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sharingIntent);
			} catch (Exception e) {
				Intent i = new Intent();
				i.putExtra(Intent.EXTRA_TEXT, message);
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));
				startActivity(i);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is applied, so a cancelled pick keeps any spot chosen earlier; the
		// request code is not checked.
		if (resultCode == RESULT_OK) {
			spotLocation = data.getStringExtra("spotLocation");
			spotName = data.getStringExtra("spotName");

			((TextView) findViewById(R.id.photocapture_share_location_label)).setText(spotName);
		}
	}
}
