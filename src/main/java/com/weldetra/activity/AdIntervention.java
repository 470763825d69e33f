/*
 * Shows a full-screen ad described by the intent extras "imageUrl", "url", "title" and "time",
 * then closes itself. The close timer starts inside the bitmap callback, so the display time
 * counts from the moment the image is set. Tapping the image opens the ad link in a browser and
 * logs a click; the close button finishes the activity at once.
 */
package com.weldetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.util.UrlUtil;

public class AdIntervention extends Activity {
	
	private AQuery aq;
	private String adTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_intervention);
		
		aq = new AQuery(this);
		final BitmapAjaxCallback cb = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				// The delay is the "time" extra in seconds times 1000: a value of 5 gives 5000 ms,
				// and a missing extra gives 1000 ms.
				iv.setImageBitmap(bm);
				// close the ad after the configured number of seconds
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						finish();
					}
				}.sendEmptyMessageDelayed(0,
						(getIntent().getIntExtra("time", 1)*1000));
			}
		};
		cb.url(UrlUtil.getAbsoluteMediaUrl(getIntent().getStringExtra("imageUrl")));
		adTitle = getIntent().getStringExtra("title");
		aq.id(R.id.ad_intervention_image).image(cb);
		aq.id(R.id.ad_intervention_image).clicked(this, "click");
		aq.id(R.id.ad_close).clicked(this, "close");
		
		// If the "title" extra is absent, string concatenation makes the event label end in
		// "null".
		SwitchApplication.GATracker.sendEvent("add_interaction", "view", "ad_view_checkin_"+adTitle, 0l);
		
	}
	
	
	
	
	/**
	 * Bound by method name to the image click; opens the "url" extra with ACTION_VIEW.
	 */
	public void click(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url")));
		startActivity(browserIntent);
		SwitchApplication.GATracker.sendEvent("add_interaction", "view", "ad_click_checkin_"+adTitle, 0l);
	}
	
	public void close(View v) {
		finish();
	}

}
