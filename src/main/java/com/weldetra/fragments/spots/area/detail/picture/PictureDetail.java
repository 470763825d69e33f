/*
 * Controls the panel that shows a single photo in full, reusing the photo list's item view;
 * Pictures toggles it against the grid.
 */
package com.weldetra.fragments.spots.area.detail.picture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.core.data.model.SpotPicture;
import com.weldetra.fragments.photos.area.photoList.Item;

public class PictureDetail {

    private final Context context;
    private final Pictures pictures;
    private final AQuery aq;
    private final ViewGroup container;
    private final RelativeLayout detail;

    public PictureDetail(Pictures pictures, Context context, RelativeLayout layout) {
	this.pictures = pictures;
	this.context = context;
	this.detail = layout;
	aq = new AQuery(detail);
	container = (ViewGroup) detail.findViewById(R.id.container);
    }

    public void hide() {
	// GONE rather than INVISIBLE, so the hidden panel takes no layout space.
	detail.setVisibility(View.GONE);
    }

    public void show(SpotPicture spotPicture) {
	detail.setVisibility(View.VISIBLE);

	// Clearing first keeps a single item in the container, so each thumb click replaces the shown
	// photo instead of stacking it.
	container.removeAllViews();
	Item item = new Item(context);
	item.setData(spotPicture);
	container.addView(item);
    }

}
