/*
 * Wraps the share panel of the video share screen and reports every user action back to the owning
 * VideoShareActivity. The panel starts hidden and appears only when show() is called, which slides
 * it up from below once it has been laid out. The location switch uses the visibility of the
 * location holder as its only state: turning it off also clears the chosen spot in the activity.
 * Tapping the holder opens the spot list for a result, and the submit button hands off to the
 * activity's upload.
 */
package com.weldetra.activity.videoshare;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.SpotListActivity;

public class ShareForm {

	private final AQuery aq;
	private final View view;
	private LinearLayout locationSwitchForm;
	private ImageView locationSwitch;
	private RelativeLayout.LayoutParams params;
	private RelativeLayout locationHolder;
	private Button submit;
	private View locationLabel;
	private final VideoShareActivity videoShareActivity;
	private int height;

	public ShareForm(VideoShareActivity videoShareActivity, View view) {
		this.videoShareActivity = videoShareActivity;
		this.view = view;
		this.aq = new AQuery(view);
		init();
	}

	private void init() {
		// Hidden from the start so that show() alone decides when the panel appears and animates
		// in.
		view.setVisibility(View.GONE);
		locationSwitchForm = (LinearLayout) view.findViewById(R.id.photocapture_share_switch_form);
		locationSwitch = (ImageView) view.findViewById(R.id.photocapture_share_switch);
		submit = (Button) view.findViewById(R.id.photocapture_share_submit);
		locationHolder = (RelativeLayout) view.findViewById(R.id.photocapture_share_location_holder);

		locationSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No separate flag is kept, so the holder's visibility is the switch state and
				// must stay in step with the drawable set here.
				if (locationHolder.getVisibility() == View.VISIBLE) {
					locationSwitch.setImageDrawable(v.getResources().getDrawable(R.drawable.photocapture_share_off));

					locationHolder.setVisibility(View.GONE);

					// Resets the activity's spot fields and label so that a later submit sends no
					// geoLocation field.
					videoShareActivity.clearSpotLocation();
				} else {
					locationSwitch.setImageDrawable(v.getResources().getDrawable(R.drawable.photocapture_share_on));
					locationHolder.setVisibility(View.VISIBLE);
				}
			}
		});

		locationLabel = view.findViewById(R.id.photocapture_share_location_label);

		locationHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(videoShareActivity, SpotListActivity.class);
				// The picked spot comes back through VideoShareActivity.onActivityResult, which
				// does not check this request code.
				videoShareActivity.startActivityForResult(intent, 3);
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				videoShareActivity.submit();
			}
		});

	}

	public void show() {
		view.setVisibility(View.VISIBLE);
		ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the slide run once, on the first layout; left
				// in place, every later layout pass would restart the animation.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// The height is only known after layout: a 300 px panel starts 300 px below its
				// place and moves up to 0.
				ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0).start();
			}
		});

		SwitchApplication.GATracker.sendView("screen_video_share");
	}

	public void hide() {
		// Only hides the panel, with no animation and no change to the location state.
		view.setVisibility(View.GONE);
	}

}
