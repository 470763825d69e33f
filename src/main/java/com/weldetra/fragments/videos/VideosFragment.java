/*
 * Shows a four-tab screen in which each radio button swaps a different content view into one
 * container. onCreateView inflates the layout and wires the radio group and the camera, back and
 * refresh buttons. After the first layout pass, fonts are applied and init checks the first
 * button, which fires onCheckedChanged. That callback turns the checked id into its index in
 * radioButtons, and updatePage builds the matching view, replaces whatever the container held and
 * stores it in currentArea, which the refresh button later reads.
 */
package com.weldetra.fragments.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.VideoCaptureActivity;
import com.weldetra.fragments.videos.area.map.VideosMap;
import com.weldetra.fragments.videos.area.people.People;
import com.weldetra.fragments.videos.area.videoList.VideoList;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;
import com.weldetra.util.Utils;

import nu.gardevan.util.Logger;

public class VideosFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup radioGroup;
    /**
     * The view last put into areaHolder. Refresh acts on it only when it is a VideoList, so on the
     * people or map tab the refresh button does nothing.
     */
    private View currentArea;
    /**
     * The array order sets the page numbers: each button's index is the value passed to
     * updatePage, so index 0 is the own-videos list and index 3 is the map.
     */
    private RadioButton[] radioButtons;
    private View viewFragment;
    private MainActivity mainActivity;
    private Fragment map;
    private ImageButton btnRefresh;
    private ImageButton cameraButton;
    private boolean captured;
    private RelativeLayout areaHolder;

    public static final int CAMERA_REQUEST = 1;
    public static final int GALLERY_REQUEST = 2;

    /**
     * The activity and map fragment are held only here; the no-argument constructor leaves
     * mainActivity null, so the back button asks getActivity() instead, for a fragment the system
     * recreated through that constructor.
     */
    public VideosFragment(MainActivity mainActivity, Fragment map) {
        this.mainActivity = mainActivity;
        this.map = map;

    }

    public VideosFragment() {
        if (null != mainActivity)
            mainActivity.finish();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // If onCreateView runs again while the earlier view is still attached, that view is taken
        // out of its parent before a fresh layout replaces it.
        if (null != viewFragment && null != viewFragment.getParent())
            ((ViewGroup) viewFragment.getParent()).removeView(viewFragment);
        // No parent is passed, so the root's layout parameters are not resolved against container;
        // the caller attaches the returned view.
        viewFragment = inflater.inflate(R.layout.fragment_videos, null);
        viewFragment.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first, so fonts and the starting tab
                                // are set up once and not on every later layout pass.
                                Utils.removeLayoutListener(viewFragment, this);
                                FontManager.overrideFonts(getActivity(), viewFragment);
                                init();

                            }
                        });


        areaHolder = (RelativeLayout) viewFragment.findViewById(R.id.photos_container);

        radioGroup = (RadioGroup) viewFragment
                .findViewById(R.id.radiogroupSources);
        radioGroup.setOnCheckedChangeListener(this);

        radioButtons = new RadioButton[]{
                (RadioButton) viewFragment.findViewById(R.id.radio_pictures),
                (RadioButton) viewFragment.findViewById(R.id.radio_like),
                (RadioButton) viewFragment.findViewById(R.id.radio_followers),
                (RadioButton) viewFragment.findViewById(R.id.radio_map)};

        cameraButton = (ImageButton) viewFragment
                .findViewById(R.id.button_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Started with startActivity rather than for a result, so the capture outcome
                // never comes back through onActivityResult.
                getActivity().startActivity(new Intent(getActivity(), VideoCaptureActivity.class));

            }
        });

        (viewFragment.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).back();
            }
        });

        btnRefresh = (ImageButton) viewFragment.findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Delegates to reload, which only the two list tabs respond to.
            reload();
            }
        });

        return viewFragment;

    }

    private void reload()  {
        if(currentArea instanceof VideoList)
            ((VideoList) currentArea).reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs only a non-OK result that carries request code 0; any other request code or result
        // passes through with no further action.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 0) {
                Logger.debug("cancelled");
            }
        }
    }

    private void init() {
        // Checking the first button fires onCheckedChanged, which loads page 0. RadioGroup does
        // not fire the listener again if that id is already checked.
        radioGroup.check(radioButtons[0].getId());


    }

    private void updatePage(int page) {
        View area = null;
        switch (page) {
            case 0:
                // Pages 0 and 1 differ only in layout and endpoint path. Both are reloadable
                // lists, so the refresh button is shown.
                area = new VideoList(R.layout.videos_mine, getActivity(), UrlUtil.getAbsoluteUrl("video"));
                SwitchApplication.GATracker.sendView("screen_videos");
                btnRefresh.setVisibility(View.VISIBLE);
                break;
            case 1:
                area = new VideoList(R.layout.videos_liked, getActivity(), UrlUtil.getAbsoluteUrl("following/videos"));
                SwitchApplication.GATracker.sendView("screen_videos_friends");
                btnRefresh.setVisibility(View.VISIBLE);
                break;
            case 2:
                // The people and map pages are not reloadable, so refresh is hidden. INVISIBLE
                // still keeps the button's space in the layout.
                btnRefresh.setVisibility(View.INVISIBLE);
                area = new People(getActivity());
                break;
            case 3:
                btnRefresh.setVisibility(View.INVISIBLE);
                area = new VideosMap(getActivity());
                SwitchApplication.GATracker.sendView("screen_videos_map");

                break;
        }
        // A page outside 0–3 leaves area null, so the view already shown stays in place.
        if (null != area) {
            areaHolder.removeAllViews();
            areaHolder.addView(area);
            currentArea = area;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // There is no break, but button ids are distinct, so at most one page loads per change. An
        // id not in the array, such as -1 after the check is cleared, loads nothing.
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i].getId() == checkedId) {
                updatePage(i);
            }
        }

    }
}
