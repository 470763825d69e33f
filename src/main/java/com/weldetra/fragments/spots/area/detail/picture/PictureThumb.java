/*
 * One clickable photo thumbnail in a page grid: it inflates its layout, loads its image from the
 * media base URL, and forwards clicks to Pictures, which opens the detail panel.
 */
package com.weldetra.fragments.spots.area.detail.picture;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.model.SpotPicture;

import nu.gardevan.util.Logger;

public class PictureThumb extends FrameLayout implements View.OnClickListener {

    private AQuery aq;
    private final SpotPicture spotPicture;
    private final Pictures pictures;
    private PictureThumb next;

    public PictureThumb(Pictures pictures, Context context, SpotPicture spotPicture) {
	super(context);
	this.pictures = pictures;
	this.spotPicture = spotPicture;
	inflate(getContext(), R.layout.spots_pictures_thumb, this);
	aq = new AQuery(this);
	this.setOnClickListener(this);
	// The URL is the media base URL with the thumb path appended. The two true flags ask AQuery to
	// use its memory and file caches, and a target width of 0 loads the image without
	// downsampling.
	aq.id(R.id.picture_thumb_holder).image(SwitchApplication.BASE_MEDIA_URL + spotPicture.getThumb(), true, true, 0, 0, null, 0, Float.MAX_VALUE);
	Logger.debug(SwitchApplication.BASE_MEDIA_URL + spotPicture.getThumb());
    }

    @Override
    public void onClick(View v) {
	pictures.onThumbClick(spotPicture);
    }

}
