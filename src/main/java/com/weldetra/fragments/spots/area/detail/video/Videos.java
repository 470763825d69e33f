/*
 * Hosts a spot's video browser: a ViewPager whose pages each fetch a grid of video thumbnails,
 * plus a detail panel for one video with a back button to the grid. The adapter's count begins at
 * one and grows when a Page response calls setTotalPages. Both page selection and page responses
 * refresh the paginator text. Clicking a thumb hides the grid and shows that video's detail.
 */
package com.weldetra.fragments.spots.area.detail.video;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.fragments.spots.area.AreaManager;
import com.weldetra.ui.AutoBanner;
import com.weldetra.util.FontManager;

public class Videos extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    public AutoBanner banner;

    private final Spot spot;

    private final AreaManager areaManager;

    private final View notFound;

    private final AQuery aq;

    private final VideosPageAdapter adapter;

    private final VideoDetail videoDetail;

    private final VideoGrid videoGrid;

    /**
     * Last page created by the adapter, replaced on each instantiateItem.
     */
    private Page page;

    /**
     * X position of the last ACTION_DOWN, compared against later moves in onTouch.
     */
    private float oldX;

    private int totalPages = 1;

    private int currentPage;

    /**
     * Number of videos requested per page, passed to each Page as the h query value.
     */
    private int perPage = 20;

    public Videos(Context context, Spot spot, AreaManager areaManager) {
	super(context);
	this.spot = spot;
	this.areaManager = areaManager;
	inflate(context, R.layout.spots_videos, this);
	FontManager.overrideFonts(context, this);
	aq = new AQuery(this);
	final ViewPager pager = (ViewPager) findViewById(R.id.spot_videos_viewpager);
	adapter = new VideosPageAdapter();
	pager.setAdapter(adapter);
	pager.setOnPageChangeListener(this);
	pager.setOnTouchListener(this);
	pager.setOffscreenPageLimit(0);

	videoDetail = new VideoDetail(this, getContext(), (RelativeLayout) findViewById(R.id.spot_videos_detail));
	videoGrid = new VideoGrid(this, getContext(), (RelativeLayout) findViewById(R.id.spot_videos_grid));
	notFound = findViewById(R.id.not_found);
	Button back = (Button) findViewById(R.id.video_detail_back);

	back.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		showGrid();
	    }
	});

	// Show the grid, then select position 0 so the paginator reads 1 of 1 until the first response
	// reports the real total.
	showGrid();
	SwitchApplication.GATracker.sendEvent("app_interaction", "view", "screen_spot_videos_" + spot.getName(), 0L);
	onPageSelected(0);
	// Both branches set the visibility, so the message appears only when the spot reports zero
	// videos.
	if (spot.getVideos() == 0) {
	    notFound.setVisibility(View.VISIBLE);
	} else {
	    notFound.setVisibility(View.GONE);
	}

    }

    private void showGrid() {
	videoGrid.show();
	videoDetail.hide();
    }

    private void showDetail(SpotVideo spotVideo) {
	videoGrid.hide();
	videoDetail.show(spotVideo);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
	// Moves within 50 pixels horizontally of the down point are consumed and never reach the
	// pager. For example, down at x=200 and move to x=170 is 30 away and consumed, while a move to
	// x=120 is 80 away and lets the pager swipe.
	boolean result = false;
	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	    // we need the initial horizontal position of the touch
	    oldX = e.getX();
	} else if (e.getAction() == MotionEvent.ACTION_MOVE) {

	    if (Math.abs(e.getX() - oldX) < 50) {
		// we've moved by less than 50, the touch should be
		// treated as a vertical scroll
		result = true;
	    }
	}

	return result;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	// Any pager scroll calls enableScrollTouch on the area manager.
	areaManager.enableScrollTouch();
    }

    @Override
    public void onPageSelected(int position) {
	currentPage = position;
	updatePaginator();
    }

    protected void updatePaginator() {
	aq.id(R.id.spot_videos_paginator_page).text(String.valueOf(currentPage + 1));
	aq.id(R.id.spot_videos_paginator_total).text(String.valueOf(totalPages));
    }

    protected void onThumbClick(SpotVideo spotVideo) {
	showDetail(spotVideo);
    }

    class VideosPageAdapter extends PagerAdapter {

	@Override
	public boolean isViewFromObject(View view, Object object) {
	    return view == object;
	}

	@Override
	public int getCount() {
	    // One until the first page response reports a total, so the first page is built and requested.
	    return totalPages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
	    Videos.this.page = new Page(Videos.this, getContext(), spot, position, perPage);
	    container.addView(Videos.this.page);
	    return Videos.this.page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    container.removeView((View) object);
	}

    }

    /**
     * Page responses call this; notifying the adapter makes the pager re-read getCount, so a
     * reported total of 4 allows positions 0 to 3.
     */
    public void setTotalPages(int totalPages) {
	this.totalPages = totalPages;
	adapter.notifyDataSetChanged();
    }

}
