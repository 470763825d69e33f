/*
 * Shows one page of a spot's photos. The constructor inflates the page layout and starts an
 * authenticated asynchronous request, and the response arrives in jsonCallback. The callback maps
 * the JSON and passes the server's page count to the owning Pictures view so its pager can grow.
 * It then refreshes the paginator and fills a four-column grid with one thumbnail per photo.
 */
package com.weldetra.fragments.spots.area.detail.picture;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.SpotPicturesMapper;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.SpotPictures;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends RelativeLayout {

    private final AQuery aq;
    private final Spot spot;
    private final Pictures pictures;
    private boolean built;
    private SpotPictures pageData;
    public boolean active;

    public Page(Pictures pictures, Context context, Spot spot, int page, int perPage) {
	super(context);

	this.pictures = pictures;
	this.spot = spot;
	inflate(getContext(), R.layout.spots_pictures_page, this);
	aq = new AQuery(this);
	// Pager positions are zero-based but the query is one-based, so position 0 asks for pg=1. The
	// callback is named by a string, so renaming jsonCallback stops delivery.
	aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("spot/" + spot.getId() + "/photos?pg=" + (page + 1) + "&h=" + perPage), JSONObject.class, this, "jsonCallback");
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {

	if (json != null) {
	    pageData = SpotPicturesMapper.mapResult(json);
	    pictures.setTotalPages(pageData.getPagination().getTotalPages());
	    aq.id(R.id.spot_pictures_paginator_page).visible();
	    pictures.updatePaginator();

	    // now build the page
	    buildPage();
	}
    }

    private void buildPage() {
	GridLayout grid = (GridLayout) findViewById(R.id.pictures_grid);
	grid.setColumnCount(4);

	for (int i = 0; i < pageData.getPhotos().length; i++) {
	    grid.addView(new PictureThumb(pictures, getContext(), pageData.getPhotos()[i]));
	}
	built = true;
    }
}
