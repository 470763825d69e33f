/*
 * Wraps an already-inflated share panel of the photo capture screen. The panel is hidden when this
 * object is built, its controls are wired once, and show() later slides it up from below. The
 * location switch toggles the spot-picker row and, when turned off, clears the activity's chosen
 * spot. Tapping the row opens the spot list for a result that PhotoCaptureActivity receives. The
 * Facebook and Twitter checkboxes are forced unchecked with a toast while the app holds no token
 * for that network, and submit hands both checked states to the activity's submit.
 */
package com.weldetra.activity.photocapture;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.SpotListActivity;
import com.weldetra.util.Utils;

public class ShareForm {

    /**
     * Owning activity, which receives clearSpotLocation, the SPOT_REQUEST result and the final
     * submit call.
     */
    private final PhotoCaptureActivity photoCaptureActivity;
    private final View view;
    private LinearLayout locationSwitchForm;
    private ImageView locationSwitch;
    private AQuery aq;
    private Button submit;
    private RelativeLayout locationHolder;
    private View locationLabel;
    private int height;
    private RelativeLayout.LayoutParams params;

    public ShareForm(PhotoCaptureActivity photoCaptureActivity, View view) {
        this.photoCaptureActivity = photoCaptureActivity;
        this.view = view;
        init();
    }

    /**
     * Runs once from the constructor; every id looked up here must exist inside the view passed
     * in, or the listener setup below fails on a null view.
     */
    private void init() {
        // hide
        view.setVisibility(View.GONE);

        // form
        locationSwitchForm = (LinearLayout) view.findViewById(R.id.photocapture_share_switch_form);

        // switch
        locationSwitch = (ImageView) view.findViewById(R.id.photocapture_share_switch);

        // submit
        submit = (Button) view.findViewById(R.id.photocapture_share_submit);

        // location holder
        locationHolder = (RelativeLayout) view.findViewById(R.id.photocapture_share_location_holder);

        // toggle location sharing on/off
        locationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder's visibility is the only record of whether location sharing is on; no
                // separate flag is kept.
                if (locationHolder.getVisibility() == View.VISIBLE) {
                    locationSwitch.setImageDrawable(view.getResources().getDrawable(R.drawable.photocapture_share_off));
                    locationHolder.setVisibility(View.GONE);
                    // Turning sharing off also drops the chosen spot, so a later submit cannot
                    // carry a location the user switched off.
                    photoCaptureActivity.clearSpotLocation();
                } else {
                    locationSwitch.setImageDrawable(view.getResources().getDrawable(R.drawable.photocapture_share_on));
                    locationHolder.setVisibility(View.VISIBLE);
                }
            }
        });

        // location label
        locationLabel = view.findViewById(R.id.photocapture_share_location_label);

        // pick a spot from the list
        locationHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(photoCaptureActivity, SpotListActivity.class);
                // The picked spot comes back to PhotoCaptureActivity's onActivityResult under
                // SPOT_REQUEST, not to this class.
                photoCaptureActivity.startActivityForResult(intent, PhotoCaptureActivity.SPOT_REQUEST);
            }
        });

        // aquery for facebook and twitter actions
        aq = new AQuery(view);
        // For a checkbox the click listener fires after the box has toggled, so with no token any
        // click leaves it unchecked and shows the offline toast.
        aq.id(R.id.photocapture_share_facebook).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (SwitchApplication.getFacebookToken() == null) {
                    Toast.makeText(view.getContext(), photoCaptureActivity.getString(R.string.toast_fb_offline), 1000).show();
                    aq.id(R.id.photocapture_share_facebook).checked(false);
                }
            }
        });
        aq.id(R.id.photocapture_share_twitter).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (SwitchApplication.getTwitterTokens() == null) {
                    Toast.makeText(view.getContext(), photoCaptureActivity.getString(R.string.toast_twitter_offline), 1000).show();
                    aq.id(R.id.photocapture_share_twitter).checked(false);
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked states are read at submit time; a box can only still be checked if a
                // token existed when it was clicked.
                photoCaptureActivity.submit(aq.id(R.id.photocapture_share_facebook).isChecked(), aq.id(R.id.photocapture_share_twitter).isChecked());
            }
        });
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
        // The panel was just made visible, so its height is not known until the next layout pass;
        // the animation waits for that pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Removes itself first so later layout passes do not replay the slide-in.
                Utils.removeLayoutListener(view, this);
                // Starts one full height below its resting place and slides to 0, e.g. a 300 px
                // tall panel animates translationY from 300 to 0.
                ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0).start();

            }
        });
    }

    public void hide() {
        // There is no exit animation; translationY stays at 0, and the next show() runs the slide
        // from full height again.
        this.view.setVisibility(View.GONE);
    }
}
