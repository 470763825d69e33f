/*
 * Hosts a spot's photo browser: a ViewPager whose pages each fetch and show a grid of thumbnails,
 * plus a detail panel for one photo with a back button to the grid. The page count starts at one
 * and grows when a Page response calls setTotalPages, which notifies the adapter. Page selection
 * and page responses both call updatePaginator, which shows the one-based current page over the
 * total. A thumb click swaps the grid for the detail panel.
 */
package com.weldetra.fragments.spots.area.detail.picture;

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
import com.weldetra.core.data.model.SpotPicture;
import com.weldetra.fragments.spots.area.AreaManager;
import com.weldetra.ui.AutoBanner;
import com.weldetra.util.FontManager;

public class Pictures extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    public AutoBanner banner;

    private final Spot spot;

    private final AreaManager areaManager;

    private final View notFound;

    private final AQuery aq;

    private final PicturesPageAdapter adapter;

    private final PictureDetail pictureDetail;

    private final PictureGrid pictureGrid;

    /**
     * Holds the most recently instantiated page; each new adapter item overwrites it.
     */
    private Page page;

    /**
     * X position of the last ACTION_DOWN on the pager, which onTouch uses to tell swipes from
     * vertical drags.
     */
    private float oldX;

    private int totalPages = 1;

    private int currentPage;

    /**
     * Photos requested per page, sent as the h parameter.
     */
    private int perPage = 20;

    public Pictures(Context context, Spot spot, AreaManager areaManager) {
	super(context);
	this.spot = spot;
	this.areaManager = areaManager;
	inflate(context, R.layout.spots_pictures, this);
	FontManager.overrideFonts(context, this);
	aq = new AQuery(this);
	final ViewPager pager = (ViewPager) findViewById(R.id.spot_pictures_viewpager);
	adapter = new PicturesPageAdapter();
	pager.setAdapter(adapter);
	pager.setOnPageChangeListener(this);
	pager.setOnTouchListener(this);
	pager.setOffscreenPageLimit(0);

	pictureDetail = new PictureDetail(this, getContext(), (RelativeLayout) findViewById(R.id.spot_pictures_detail));
	pictureGrid = new PictureGrid(this, getContext(), (RelativeLayout) findViewById(R.id.spot_pictures_grid));
	notFound = findViewById(R.id.not_found);
	Button back = (Button) findViewById(R.id.picture_detail_back);

	back.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		showGrid();
	    }
	});

	SwitchApplication.GATracker.sendEvent("app_interaction", "view", "screen_spot_photos_" + spot.getName(), 0L);
	// Start on the grid with the detail hidden, then select position 0 so the paginator reads 1 of
	// 1 before any response arrives.
	showGrid();
	onPageSelected(0);
	// The not-found view is only switched on here; when the spot has photos its visibility is left
	// as the layout defines it.
	if (spot.getPhotos() == 0) {
	    notFound.setVisibility(View.VISIBLE);
	}
    }

    private void showGrid() {
	pictureGrid.show();
	pictureDetail.hide();
    }

    private void showDetail(SpotPicture spotPicture) {
	pictureGrid.hide();
	pictureDetail.show(spotPicture);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
	// Returning true consumes the event so the pager does not page. For example, a down at x=100
	// and a move to x=130 differ by 30, which is under 50, so the move is consumed. A move to
	// x=160 differs by 60 and goes to the pager as a swipe.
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
	areaManager.enableScrollTouch();
    }

    @Override
    public void onPageSelected(int position) {
	currentPage = position;
	updatePaginator();
    }

    protected void updatePaginator() {
	aq.id(R.id.spot_pictures_paginator_page).text(String.valueOf(currentPage + 1));
	aq.id(R.id.spot_pictures_paginator_total).text(String.valueOf(totalPages));
    }

    protected void onThumbClick(SpotPicture spotPicture) {
	showDetail(spotPicture);
    }

    class PicturesPageAdapter extends PagerAdapter {

	@Override
	public boolean isViewFromObject(View view, Object object) {
	    return view == object;
	}

	@Override
	public int getCount() {
	    // One until a Page response reports the total, so the first page is built and requested.
	    return totalPages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
	    Pictures.this.page = new Page(Pictures.this, getContext(), spot, position, perPage);

	    container.addView(Pictures.this.page);
	    return Pictures.this.page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    container.removeView((View) object);
	}

    }

    /**
     * Page responses call this; notifyDataSetChanged makes the pager re-read getCount, so a total
     * of 3 lets the user swipe to positions 1 and 2.
     */
    public void setTotalPages(int totalPages) {
	this.totalPages = totalPages;
	adapter.notifyDataSetChanged();
    }

}
