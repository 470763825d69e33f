/*
 * Shows the home menu: five tiles that each call a navigation method on the MainActivity passed to
 * the constructor, and an advertising banner loaded asynchronously into the banner_holder frame.
 * onCreateView wires the tile clicks, starts the banner request and hides the soft keyboard. The
 * banner exists only once that request's callback has built it, so onResume and onPause forward to
 * it only when it is non-null.
 */
package com.weldetra.fragments.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.MainActivity;
import com.weldetra.ui.AutoBanner;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private View viewFragment;
    private final MainActivity mainActivity;
    private ViewGroup.MarginLayoutParams params;
    private int menuHeight;
    private LinearLayout mainHolder;
    private Handler homeHandler;
    private AQuery aq;
    private AutoBanner banner;

    /**
     * The activity is held for the fragment's lifetime. It receives every tile click and is the
     * context for the banner request.
     */
    public HomeFragment (MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is null until the ad request's callback creates it, so resuming or pausing
        // before then does nothing.
        if (banner != null)
            banner.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (banner != null)
            banner.pause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_home, null);

        viewFragment.findViewById(R.id.home_spot).setOnClickListener(this);
        viewFragment.findViewById(R.id.home_feed).setOnClickListener(this);
        viewFragment.findViewById(R.id.home_photo).setOnClickListener(this);
        viewFragment.findViewById(R.id.home_video).setOnClickListener(this);
        viewFragment.findViewById(R.id.home_profile).setOnClickListener(this);

        aq = new AQuery(mainActivity);
        // The request carries the application's basic credentials from
        // SwitchApplication.getBasicAuth().
        aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("adsense?type=banner_menu"), JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // A 200 response or any negative (non-HTTP) status builds a new banner; any other
                // HTTP code keeps whatever banner is already shown.
                if (status.getCode() == 200 || status.getCode() < 0) {
                    // The previous banner is disposed before it is replaced, so only one is kept
                    // active.
                    if(banner != null)
                        banner.dispose();
                    banner = new AutoBanner(getActivity(), object);
                    ((FrameLayout) viewFragment.findViewById(R.id.banner_holder)).addView(banner);
                }
            }
        });

        SwitchApplication.GATracker.sendView("screen_menu_features");

        FontManager.overrideFonts(getActivity(), viewFragment);

        // The mode is set on the activity's window, so it stays in effect for later screens of the
        // activity unless they set another.
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return viewFragment;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.home_spot) {
            mainActivity.showSpots();
        } else if (view.getId() == R.id.home_photo) {
            mainActivity.showPhotos();
        } else if (view.getId() == R.id.home_video) {
            mainActivity.showVideos();
        } else if (view.getId() == R.id.home_feed) {
            mainActivity.showFeed();
        } else if (view.getId() == R.id.home_profile) {
            mainActivity.showProfile();
        }
    }
}
