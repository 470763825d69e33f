/*
 * Filter control that inflates its own layout and holds a toggle button and a radio group with
 * three options. The toggle shows or hides the group and swaps the button image. Each change of
 * the checked option is mapped to a number, 0 for all, 1 for spots and 2 for skateshops, and
 * passed to Browser.setFilter. SpotList.selectFilter turns that number into a request.
 */
package com.weldetra.fragments.spots.area.browser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.weldetra.R;
import com.weldetra.util.FontManager;

public class Filter extends RelativeLayout implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private final Drawable drawableToggleOn, drawableToggleOff;
	private final ImageButton filterToggle;
	private final Browser browser;
	private final RadioGroup radioGroup;
	private final RadioButton filterAll, filterSpots, filterSkateshops;

	public Filter(Context context, Browser browser) {
		super(context);
		this.browser = browser;

		inflate(getContext(), R.layout.spots_filter, this);

		FontManager.overrideFonts(getContext(), this);

		filterToggle = (ImageButton)findViewById(R.id.filter_toggle);
		filterToggle.setOnClickListener(this);
		drawableToggleOn = context.getResources().getDrawable(R.drawable.spots_filter_show_on);
		drawableToggleOff = context.getResources().getDrawable(R.drawable.spots_filter_show_off);

		radioGroup = (RadioGroup)findViewById(R.id.filter_radiogroup);
		// The listener is set before the default option is checked, so checking filterAll already
		// sends setFilter(0); Browser ignores it while its list does not exist yet.
		radioGroup.setOnCheckedChangeListener(this);

		filterAll = (RadioButton)radioGroup.findViewById(R.id.filter_all);
		filterSpots = (RadioButton)radioGroup.findViewById(R.id.filter_spots);
		filterSkateshops = (RadioButton)radioGroup.findViewById(R.id.filter_skateshops);

		// select default.
		filterAll.setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int i) {
		changeFilter(i);
	}

	/**
	 * Matches the checked id against the three buttons; any other id, such as the -1 a RadioGroup
	 * reports when its check is cleared, sends nothing.
	 */
	private void changeFilter(int i) {
		if (i == filterAll.getId()) browser.setFilter(0);
		else if (i == filterSpots.getId()) browser.setFilter(1);
		else if (i == filterSkateshops.getId()) browser.setFilter(2);
	}

	@Override
	public void onClick(View view) {
		// Only GONE counts as hidden: from GONE the group becomes VISIBLE with the "on" image, and
		// from any other state it becomes GONE with the "off" image.
		if (radioGroup.getVisibility() == View.GONE) {
			radioGroup.setVisibility(View.VISIBLE);
			filterToggle.setImageDrawable(drawableToggleOn);
		}
		else {
			radioGroup.setVisibility(View.GONE);
			filterToggle.setImageDrawable(drawableToggleOff);
		}
	}
}
