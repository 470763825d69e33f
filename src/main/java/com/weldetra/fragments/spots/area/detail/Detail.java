/*
 * Shows one spot, taken by index from a Spots array, as a fragment: its name, address and
 * location, a rank widget, a check-in button, and four radio tabs. The tabs swap comments,
 * pictures, videos or info into the lower holder. The check-in form goes into the upper holder.
 * goPrev and goNext step through the array with wrap-around, skip entries that are not Spot, and
 * focus the map on the same index. Each change of content tells the AreaManager how tall the area
 * should be. onCreateView must run before any other method, because it binds the views and the
 * AQuery these methods use.
 */
package com.weldetra.fragments.spots.area.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.spots.SpotsFragment;
import com.weldetra.fragments.spots.area.AreaManager;
import com.weldetra.fragments.spots.area.detail.picture.Pictures;
import com.weldetra.fragments.spots.area.detail.video.Videos;
import com.weldetra.ui.Map;
import com.weldetra.ui.RankThis;
import com.weldetra.util.FontManager;

public class Detail extends Fragment implements RadioGroup.OnCheckedChangeListener {

	private View viewFragment;

	private Button checkinButton;
	private RelativeLayout upperHolder;
	private RelativeLayout lowerHolder;
	
	private LinearLayout contentHolder;
	
	private RadioGroup radioGroup;
	private RadioButton radioComments;
	private RadioButton radioPictures;
	private RadioButton radioVideos;
	private RadioButton radioInfo;
	private RankThis rank;

	private Spot spot;

	private final AreaManager areaManager;
	private final Spots spots;
	private final SpotsFragment spotsFragment;

	private int selectedSpot = 0;
	
	private AQuery aq;

	private Pictures pictures;
	private Videos videos;

	private Checkin checkinForm;

	/**
	 * defaultSpot is an index into spots.getSpots(); init shows that entry first, so it must be in
	 * range.
	 */
	public Detail(AreaManager areaManager, Spots spots, SpotsFragment spotsFragment, int defaultSpot) {
		this.areaManager = areaManager;
		this.spots = spots;
		this.spotsFragment = spotsFragment;
		selectedSpot = defaultSpot;

	}

	public Detail() {
		this(null, null, null, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Re-created by the framework, it has no manager and shows nothing; MainActivity opens its own screen.
		if (areaManager == null) return null;
		viewFragment = inflater.inflate(R.layout.spots_detail, null);
		FontManager.overrideFonts(getActivity(), viewFragment);

		// aq is bound to this inflated view, so updateSpot can only write texts once this line has
		// run.
		aq = new AQuery(viewFragment);
		
		init();
		return viewFragment;
	}

	/**
	 * Every view lookup comes before the first updateSpot, because updateSpot needs rank, both
	 * holders and the radio group.
	 */
	private void init() {
		
		checkinButton = (Button) viewFragment.findViewById(R.id.checkin_button);
		upperHolder = (RelativeLayout) viewFragment.findViewById(R.id.detail_upper_holder);
		lowerHolder = (RelativeLayout) viewFragment.findViewById(R.id.detail_lower_holder);
		contentHolder = (LinearLayout) viewFragment.findViewById(R.id.content_holder);
		
		radioGroup = (RadioGroup) viewFragment.findViewById(R.id.radio_group);

		radioComments = (RadioButton) viewFragment.findViewById(R.id.radio_comments);
		radioPictures = (RadioButton) viewFragment.findViewById(R.id.radio_pictures);
		radioVideos = (RadioButton) viewFragment.findViewById(R.id.radio_videos);
		radioInfo = (RadioButton) viewFragment.findViewById(R.id.radio_info);

		rank = (RankThis) viewFragment.findViewById(R.id.rankthis);

		checkinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCheckinForm();				
			}
		});
		
		// With this listener registered, clearCheck in updateSpot and showCheckinForm also reaches
		// onCheckedChanged, with id -1.
		radioGroup.setOnCheckedChangeListener(this);
		
		updateSpot((spots.getSpots()[selectedSpot]));
	}
	
	/**
	 * Clears both holders and the tab selection, so nothing from the previous spot is left on
	 * screen.
	 */
	private void updateSpot(Spot nSpot){
		spot = nSpot;
		aq.id(R.id.spot_title).text(spot.getName());
		aq.id(R.id.spot_address).text(spot.getAddress());
		aq.id(R.id.spot_location).text(spot.getLocation());
		lowerHolder.removeAllViews();
		upperHolder.removeAllViews();
		radioGroup.clearCheck();
		
		rank.setSpot(spot);
		
		// This runs last, after clearCheck's callback has set -1, so the area ends collapsed at 0
		// when the spot changes.
		areaManager.setAreaHeight(0);

	}
		
	private void showCheckinForm(){
		lowerHolder.removeAllViews();
		// clearCheck must come before addView: its callback empties upperHolder, which would
		// remove the new form if the order were reversed.
		radioGroup.clearCheck();
		
		// A new form is built on each press, and the field keeps the latest one so setImageResult
		// can reach it.
		checkinForm = new Checkin(spot, spotsFragment, getActivity());
		upperHolder.addView(checkinForm);
		
		areaManager.setAreaHeight(-1);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		
		upperHolder.removeAllViews();
		
		// Checking isChecked as well as the id means only the newly selected tab builds its view,
		// and each tab replaces the lower content.
		if (checkedId == radioComments.getId() && radioComments.isChecked()) {
			lowerHolder.removeAllViews();
			lowerHolder.addView(new Comments(getActivity(), spot, areaManager));
		} else if (checkedId == radioPictures.getId() && radioPictures.isChecked()) {
			lowerHolder.removeAllViews();
			pictures = new Pictures(getActivity(), spot, areaManager);
			lowerHolder.addView(pictures);
		} else if (checkedId == radioVideos.getId() && radioVideos.isChecked()) {
			lowerHolder.removeAllViews();
			videos = new Videos(getActivity(), spot, areaManager);
			lowerHolder.addView(videos);
		} else if (checkedId == radioInfo.getId() && radioInfo.isChecked()) {
			lowerHolder.removeAllViews();
			lowerHolder.addView(new Info(getActivity(), spot));
		}
		
		areaManager.setAreaHeight(-1);
	}

	/* NAVIGATION */

	public void goPrev() {
		// Wraps backward: with 5 entries, stepping back from index 0 gives 4.
		selectedSpot--;
		if (selectedSpot < 0) {
			selectedSpot = spots.getSpots().length - 1;
		}
		// Entries that are not Spot are passed over by calling again, so the index keeps moving in
		// the same direction.
		if (!(spots.getSpots()[selectedSpot] instanceof Spot)) {
			goPrev();
		} else {
			updateSpot(spots.getSpots()[selectedSpot]);
			Map.getInstance().focus(selectedSpot);
		}
	}

	public void goBack() {
		areaManager.showSpotBrowser();
	}

	/**
	 * Wraps forward: with 5 entries, stepping on from index 4 gives 0.
	 */
	public void goNext() {
		selectedSpot++;
		if (selectedSpot >= spots.getSpots().length) {
			selectedSpot = 0;
		}
		if (!(spots.getSpots()[selectedSpot] instanceof Spot)) {
			goNext();
		} else {
			updateSpot((spots.getSpots()[selectedSpot]));
			Map.getInstance().focus(selectedSpot);
		}
	}
	
	/**
	 * A result that arrives before any check-in form exists is dropped.
	 */
	public void setImageResult(String filePath){
		if(checkinForm != null){
			checkinForm.setImageResult(filePath);
		}
	}

	/**
	 * Uses the lat and lon of the spot at selectedSpot as the destination of a map directions URL,
	 * opened with ACTION_VIEW.
	 */
	public void getRoute() {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?daddr=" + spots.getSpots()[selectedSpot].getLat() + ","
						+ spots.getSpots()[selectedSpot].getLon()));

		startActivity(intent);
	}

}
