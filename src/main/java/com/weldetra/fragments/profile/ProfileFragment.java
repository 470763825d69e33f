/*
 * Shows the profile returned by the user/profile request, with a pager of friends, photos and
 * videos under it. onCreateView inflates the layout, wires the back and edit buttons, and defers
 * init to the first global layout; init looks up the views, sends the authenticated request, shows
 * a blocking progress dialog and hides the whole view. jsonCallback fills the name, location and
 * avatar on a 200 answer, and only then attaches the three-page adapter, so every page is built
 * from the loaded profile. The pager and the radio group mirror each other: swiping a page checks
 * its button, and checking a button moves the pager.
 */
package com.weldetra.fragments.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.settings.SettingsActivity;
import com.weldetra.core.data.mapper.ProfileMapper;
import com.weldetra.core.data.model.Profile;
import com.weldetra.fragments.profile.area.Friends;
import com.weldetra.fragments.profile.area.Photos;
import com.weldetra.fragments.profile.area.Videos;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;
import com.weldetra.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Created in init over viewFragment; it sends the profile request and later loads the avatar
     * into imageThumb from jsonCallback.
     */
    private AQuery aq;
    private View viewFragment;
    private final MainActivity mainActivity;
    private final Fragment mapFragment;
    private ViewPager pager;
    /**
     * Index i is pager page i (0 friends, 1 photos, 2 videos); onPageSelected and onCheckedChanged
     * both rely on this order matching the adapter's switch.
     */
    private RadioButton radioButtons[];
    private RadioGroup radioGroup;
    private TextView labelName;
    private TextView labelLocation;
    /**
     * Stays null until a 200 answer is mapped; the Adapter pages read it, so they must not be
     * created before jsonCallback sets it.
     */
    private Profile userProfile;
    private ImageView imageThumb;
    private int oldPage;
    private int newPage;
    /**
     * Shown by init and dismissed first thing in jsonCallback, whatever the status.
     */
    private ProgressDialog progressBar;

    /**
     * Takes its collaborators as constructor arguments, so this fragment has to be created in code
     * with both of them supplied; the no-argument one is for the system's re-creation, which
     * leaves both null.
     */
    public ProfileFragment(MainActivity mainActivity, Fragment mapFragment) {
        this.mainActivity = mainActivity;
        this.mapFragment = mapFragment;
    }

    public ProfileFragment() {
        this(null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_profile, null);

        // The listener removes itself before running init, so init, and with it the profile
        // request, runs once; left registered it would fire again on every later layout pass.
        viewFragment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Utils.removeLayoutListener(viewFragment, this);
                FontManager.overrideFonts(getActivity(), viewFragment);
                init();
            }
        });

        ImageButton backButton = (ImageButton) viewFragment.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity handed to the constructor rather than getActivity(), so this
                // needs the two-argument constructor.
                mainActivity.back();
            }
        });

        Button editButton = (Button) viewFragment.findViewById(R.id.profile_edit_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainActivity, SettingsActivity.class));
            }
        });

        return viewFragment;
    }

    private void init() {
        radioGroup = (RadioGroup) viewFragment.findViewById(R.id.radiogroupSources);
        labelName = (TextView) viewFragment.findViewById(R.id.profile_label_name);
        labelLocation = (TextView) viewFragment.findViewById(R.id.profile_label_location);
        imageThumb = (ImageView) viewFragment.findViewById(R.id.profile_avatar);

        pager = (ViewPager) viewFragment.findViewById(R.id.profile_pager);
        pager.setOnPageChangeListener(this);
        pager.setOffscreenPageLimit(0);
        radioGroup.setOnCheckedChangeListener(this);

        radioButtons = new RadioButton[]{
                (RadioButton) viewFragment.findViewById(R.id.profile_tab_friends),
                (RadioButton) viewFragment.findViewById(R.id.profile_tab_photos),
                (RadioButton) viewFragment.findViewById(R.id.profile_tab_videos)};

        aq = new AQuery(viewFragment);
        // AQuery finds the callback by the name "jsonCallback" on this object, so renaming that
        // method or changing its (String, JSONObject, AjaxStatus) signature breaks the answer
        // silently rather than at compile time.
        aq.auth(SwitchApplication.getBasicAuth())
                .ajax(UrlUtil.getAbsoluteUrl("user/profile"), JSONObject.class, this, "jsonCallback");

        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(false);
        progressBar.setMessage(getString(R.string.progress_loading));
        progressBar.show();

        // The view stays invisible, showing no empty labels, until a 200 answer; on any other code
        // it is never shown, because the user is sent home instead.
        viewFragment.setVisibility(View.INVISIBLE);
    }

    //==========================================================================================
    // Callback
    //==========================================================================================
    public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
        progressBar.dismiss();
        // Only code 200 is handled as success; every other code, a negative (network) one included,
        // shows the error toast and returns to home.
        if (status.getCode() == 200) {
            userProfile = ProfileMapper.mapProfile(json);
            viewFragment.setVisibility(View.VISIBLE);

            labelName.setText(userProfile.getName());
            // The three parts are joined with ", ": city "Lyon", state "ARA", country "France"
            // gives "Lyon, ARA, France".
            labelLocation.setText(userProfile.getCity() + ", "
                    + userProfile.getState() + ", "
                    + userProfile.getCountry());
            aq.id(imageThumb).image(UrlUtil.getAbsoluteMediaUrl(userProfile.getThumb()));

            // The adapter is attached only here, after userProfile is set, because each page's
            // constructor reads the profile and starts its own request.
            pager.setAdapter(new Adapter());
            pager.setCurrentItem(0);

        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_error_try_again), Toast.LENGTH_SHORT).show();
            mainActivity.showHome();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    //==========================================================================================
    // Observers
    //==========================================================================================
    @Override
    public void onPageSelected(int position) {
        // Checking the button calls onCheckedChanged, which asks the pager for the page it is
        // already on, so the two listeners settle instead of bouncing.
        radioGroup.check(radioButtons[position].getId());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Linear search for the checked button's index; an id matching no button leaves the pager
        // where it is.
        for (int i = 0; i < radioButtons.length; i++)
            if (radioButtons[i].getId() == checkedId)
                pager.setCurrentItem(i, true);
    }


    //=====================================================================
    // Adapter
    //=====================================================================
    class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at three pages, matching the three radio buttons and the three cases below.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup parentView, int position) {
            View view = null;
            switch (position) {
                case 0:
                    view = new Friends(userProfile, getActivity());
                    break;
                case 1:
                    view = new Photos(userProfile, getActivity());
                    break;
                case 2:
                    view = new Videos(userProfile, getActivity());
                default:
                    break;
            }

            // The page view is both added to the pager and returned as its key object, which is
            // why isViewFromObject only compares identity.
            parentView.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the page view that instantiateItem added; the pager creates a new one, with
            // a new request, if the page is needed again.
            container.removeView(view);
        }
    }
}
