/*
 * Fragment that shows nearby or searched spots in a list and links that list to the shared map.
 * When it has a manager, onCreateView inflates the layout, sets the area weight and calls init.
 * init builds the SpotList that loads and shows the data, and wires the search button and map
 * marker taps. SpotList calls back into updateMap and setSpotClicked, and setSpotClicked hands the
 * chosen index to the AreaManager for the detail view. The list's banner is paused and resumed
 * with the fragment.
 */
package com.weldetra.fragments.spots.area.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldetra.R;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.spots.area.AreaManager;
import com.weldetra.fragments.spots.area.browser.list.SpotList;
import com.weldetra.ui.Map;
import com.weldetra.util.FontManager;

public class Browser extends Fragment {
	/**
	 * Null when the fragment is re-created through the no-argument constructor; init then never
	 * runs and spotList stays null, which is why setFilter, onPause and onResume check it first.
	 */
	private final AreaManager areaManager;
	private View viewFragment;

	/** Top views **/
	private TextView searchField;
	private ImageButton searchBtn;
	private Filter filter;

	/** main ListView **/
	private SpotList spotList;

	/**
	 * Takes its manager through the constructor; the framework re-creates the fragment through the
	 * no-argument one, without a manager.
	 */
	public Browser(AreaManager areaManager) {
		super();
		this.areaManager = areaManager;
	}

	public Browser() {
		this(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Re-created by the framework, it has no manager and shows nothing; MainActivity opens its own screen.
		if (areaManager == null) return null;
		viewFragment = inflater.inflate(R.layout.spots_browser, null);
		areaManager.setAreaWeight(0.5f);

		FontManager.overrideFonts(getActivity(), viewFragment);
		// viewFragment must be assigned before this, because SpotList and the findViewById calls
		// read from it.
		init();

		return viewFragment;
	}

	private void init() {
		spotList = new SpotList(getActivity(), this, viewFragment);

		searchField = (TextView)viewFragment.findViewById(R.id.search_field);
		searchBtn = (ImageButton)viewFragment.findViewById(R.id.search_btn);

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty field starts no request; focus is cleared only after a search has been
				// sent.
				if (searchField.getText().toString().length() > 0) {
					spotList.search(searchField.getText().toString());
					searchField.clearFocus();
				}
			}
		});

		// Map is a singleton, so this replaces any marker handler set before; each message's obj
		// must be a Spot.
		Map.getInstance().setMarkerHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showSpot((Spot)msg.obj);
			}
		});
	}

	/**
	 * Looks the tapped marker's spot up by id in the current list and opens the first match by its
	 * index; a spot not in the list does nothing.
	 */
	private void showSpot(Spot spot) {
		for (int i = 0; i < spotList.getSpots().getSpots().length; i++) {
			if (spot.getId() == spotList.getSpots().getSpots()[i].getId()) {
				setSpotClicked(spotList.getSpots(), i);
				break;
			}
		}
	}

	public void setFilter(int filter) {
		if (spotList != null) {
			spotList.selectFilter(filter);
		}
	}

	public void updateMap(Spots spots) {
		Map.getInstance().setList(spots, Map.SPOTS);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (spotList != null && spotList.banner != null) spotList.banner.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (spotList != null && spotList.banner != null) spotList.banner.resume();
	}

	/**
	 * The detail opens only when the element at idx is a Spot, but checkFocus runs in every case.
	 */
	public void setSpotClicked(Spots spots, int idx) {
		if (spots.getSpots()[idx] instanceof Spot) {
			areaManager.showSpotDetail(spots, idx);
		}

		areaManager.checkFocus();
	}
}
