/*
 * Shows one page of a spot's videos. The constructor inflates the shared picture page layout and
 * starts an authenticated asynchronous request, and jsonCallback receives the JSON. The callback
 * maps it and hands the server's page count to the owning Videos view. It then refreshes the
 * paginator and fills a four-column grid with one thumbnail per video.
 */
package com.weldetra.fragments.spots.area.detail.video;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.SpotVideosMapper;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.SpotVideos;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends RelativeLayout {

    private final AQuery aq;
    private final Spot spot;
    private final Videos videos;
    private boolean built;
    private SpotVideos pageData;
    public boolean active;

    public Page(Videos videos, Context context, Spot spot, int page, int perPage) {
	super(context);

	this.videos = videos;
	this.spot = spot;
	inflate(getContext(), R.layout.spots_pictures_page, this);
	aq = new AQuery(this);

	// The pager position is zero-based and pg is one-based, so position 2 requests pg=3. The
	// callback is found through its name string, so that string must match jsonCallback.
	aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("spot/" + spot.getId() + "/videos?pg=" + (page + 1) + "&h=" + perPage), JSONObject.class, this, "jsonCallback");
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {

	if (json != null) {
	    pageData = SpotVideosMapper.mapResult(json);
	    videos.setTotalPages(pageData.getPagination().getTotalPages());
	    aq.id(R.id.spot_pictures_paginator_page).visible();
	    videos.updatePaginator();

	    // now build the page
	    buildPage();
	}
    }

    private void buildPage() {
	GridLayout grid = (GridLayout) findViewById(R.id.pictures_grid);
	grid.setColumnCount(4);

	for (int i = 0; i < pageData.getVideos().length; i++) {
	    grid.addView(new VideoThumb(videos, getContext(), pageData.getVideos()[i]));
	}
	built = true;
    }
}
