/*
 * A photos screen with four tabs, selected through a radio group, that swaps one freshly built
 * content view into a container for each tab. onCreateView inflates the layout and wires the
 * buttons. The first layout pass calls init, which checks the first radio button, and that fires
 * onCheckedChanged and loads page 0. The refresh button only acts when the current area is a
 * PhotoList, and it is hidden for the other tabs.
 */
package com.weldetra.fragments.photos;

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
import com.weldetra.activity.photocapture.PhotoCaptureActivity;
import com.weldetra.fragments.photos.area.map.PhotosMap;
import com.weldetra.fragments.photos.area.people.People;
import com.weldetra.fragments.photos.area.photoList.PhotoList;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;
import com.weldetra.util.Utils;

import nu.gardevan.util.Logger;

public class PhotosFragment extends Fragment implements RadioGroup.OnCheckedChangeListener{
	
	private View viewFragment;
	private RelativeLayout areaHolder;
	private View currentArea;
	private ImageButton btnRefresh,cameraButton;
	private boolean captured;
	private MainActivity mainActivity;
	private final Fragment map;
	
	private RadioGroup radioGroup;
	private RadioButton[] radioButtons;
    public static final int CAMERA_REQUEST = 1;
    public static final int GALLERY_REQUEST = 2;
	
	/**
	 * mainActivity is used only by the back button. The no-argument constructor leaves both fields
	 * null.
	 */
	public PhotosFragment(MainActivity mainActivity, Fragment map) {
		this.mainActivity = mainActivity;
		this.map = map;
	}

	/** Used by the system when it recreates this fragment. */
	public PhotosFragment() {
		this(null, null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// The view is inflated again each time, and the previous one is detached from its old
		// parent first, if it still has one.
		if(viewFragment!=null && viewFragment.getParent()!=null){
			 ((ViewGroup)viewFragment.getParent()).removeView(viewFragment);
		}
		// Inflates with no parent, so the container argument is not used for layout parameters.
		viewFragment = inflater.inflate(R.layout.fragment_photos, null);
		
		// The listener removes itself on its first call, so fonts and the initial tab are applied
		// once per inflation, after layout.
		viewFragment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Utils.removeLayoutListener(viewFragment, this);
                FontManager.overrideFonts(getActivity(),viewFragment);
                init();
            }
        });

		areaHolder = (RelativeLayout)viewFragment.findViewById(R.id.photos_container);
		radioGroup = (RadioGroup)viewFragment.findViewById(R.id.radiogroupSources);
		// The listener is set before init checks a button, so the initial selection also goes
		// through onCheckedChanged.
		radioGroup.setOnCheckedChangeListener(this);
        // Array order defines the page index used by updatePage: pictures is 0, like is 1,
        // followers is 2 and map is 3.
        radioButtons = new RadioButton[]{
        		(RadioButton)viewFragment.findViewById(R.id.radio_pictures),
        		(RadioButton)viewFragment.findViewById(R.id.radio_like),
        		(RadioButton)viewFragment.findViewById(R.id.radio_followers),
        		(RadioButton)viewFragment.findViewById(R.id.radio_map)
        		};
        
        cameraButton = (ImageButton) viewFragment.findViewById(R.id.button_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // The activity is started without a request code, so no result comes back to this
                // fragment.
                Intent intent=new Intent(getActivity(), PhotoCaptureActivity.class);
                getActivity().startActivity(intent);
            }
        });
        
        ImageButton btn = (ImageButton) viewFragment.findViewById(R.id.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.back();
			}
		}) ;
		
		btnRefresh = (ImageButton) viewFragment.findViewById(R.id.btn_refresh); 
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});

		return viewFragment;
	}
	
	private void reload(){
		// Only photo lists can reload. People and the map ignore the refresh button, which is also
		// hidden for them.
		if(currentArea instanceof PhotoList){
			((PhotoList) currentArea).reload();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled, and it just logs when the result is not OK. Any other
        // code falls through without action.
        switch(requestCode) {

            case 0:
                if (resultCode != MainActivity.RESULT_OK){
                    Logger.debug("cancelled");
                }
                break;
        }
    }
	
	private void init(){
		radioGroup.check(radioButtons[0].getId());
	}
	
	/**
	 * Each call builds a new area view and drops the previous one, so a tab switch reloads its
	 * content from scratch. An index outside 0 to 3 leaves the current area in place.
	 */
	private void updatePage(int page){
		View area = null;
		switch (page) {
			case 0:
				btnRefresh.setVisibility(View.VISIBLE);
				area = new PhotoList(R.layout.photos_mine,getActivity(),UrlUtil.getAbsoluteUrl("photo"));
				SwitchApplication.GATracker.sendView("screen_photos");
				break;
			case 1:
				btnRefresh.setVisibility(View.VISIBLE);
				area = new PhotoList(R.layout.photos_liked,getActivity(),UrlUtil.getAbsoluteUrl("following/photos"));
				SwitchApplication.GATracker.sendView("screen_photos_friends");
				break;
			case 2:
				btnRefresh.setVisibility(View.INVISIBLE);
				area = new People(getActivity());
				break;
			case 3:
				btnRefresh.setVisibility(View.INVISIBLE);
				area = new PhotosMap(getActivity());
				SwitchApplication.GATracker.sendView("screen_photos_map");
				break;
		}
		if(area!=null){
			areaHolder.removeAllViews();
			areaHolder.addView(area);
			currentArea = area;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked id to its index in radioButtons. When the group is cleared, the id is
		// -1, no button matches and nothing changes.
		for (int i=0;i<radioButtons.length;i++) {
            if(radioButtons[i].getId()==checkedId){
            	updatePage(i);
            }
        }
	}

}
