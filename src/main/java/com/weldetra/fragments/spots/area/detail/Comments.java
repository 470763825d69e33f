/*
 * Paged list of a spot's comments in a ViewPager. Each page fetches its own slice from the server
 * when the adapter creates it. The first response that reports a different total page count
 * resizes the adapter and refreshes the "page / total" labels. The touch listener and
 * onPageScrolled coordinate horizontal swipes with the surrounding area. A single shared "not
 * found" view reflects whichever page answered last.
 */
package com.weldetra.fragments.spots.area.detail;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.SpotCommentsMapper;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.SpotComment;
import com.weldetra.core.data.model.SpotComments;
import com.weldetra.fragments.spots.area.AreaManager;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Comments extends RelativeLayout implements View.OnTouchListener,
		ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private PageAdapter adapter;
	/**
	 * Starts at 1 so the adapter creates one page, whose response then reveals the real count.
	 */
	private int totalPages = 1;
	private int currentPage;
	private int perPage;
	private float oldX;
	private float oldY;
	private final Spot spot;
	private final AreaManager areaManager;
	private View notFound;
	private final AQuery aq;

	public Comments(Context context, Spot spot, AreaManager areaManager) {
		super(context);
		this.spot = spot;
		this.areaManager = areaManager;
		inflate(context, R.layout.spots_comments, this);
		FontManager.overrideFonts(context, this);
		aq = new AQuery(this);
		SwitchApplication.GATracker.sendEvent("app_interaction", "view",
				"screen_spot_comments_" + spot.getName(), 0L);
		prepare();
	}

	private void prepare() {
		viewPager = (ViewPager) this.findViewById(R.id.comments_viewpager);
		adapter = new PageAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setOnTouchListener(this);

		notFound = this.findViewById(R.id.not_found);
		notFound.setVisibility(GONE);

		currentPage = 1;
		perPage = 4;
		// Overwrites the currentPage of 1 set above with 0 and fills the paginator, initially
		// showing "1" of "1".
		onPageSelected(0);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Called on every scroll step while the pager moves.
		areaManager.enableScrollTouch();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		updatePaginator();
	}

	protected void updatePaginator() {
		// currentPage is zero-based, so position 0 is shown as 1.
		aq.id(R.id.spot_comments_paginator_page)
				.text(String.valueOf(currentPage + 1));
		aq.id(R.id.spot_comments_paginator_total)
				.text(String.valueOf(totalPages));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true stops the pager from handling the event. Moves within 50 px horizontally
		// of the press point are consumed, so only wider drags reach the ViewPager; for example a
		// 30 px drag is swallowed and an 80 px drag pages.
		boolean consumed = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			oldX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			consumed = Math.abs(event.getX() - oldX) < 50;
		}
		return consumed;
	}

	class PageAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return totalPages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fresh Page with its own request is built every time the adapter instantiates a
			// position, so a page destroyed and revisited is fetched again.
			Page page = new Page(getContext(), position);
			container.addView(page);
			return page;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	public class Page extends LinearLayout {

		private final int page;
		private SpotComments comments;

		public Page(Context context, int page) {
			super(context);
			this.page = page;
			this.setOrientation(LinearLayout.VERTICAL);
			
			// Server pages are one-based: position 2 requests pg=3&h=4 with the default perPage of
			// 4.
			aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("spot/" + spot.getId()
							+ "/comments?pg=" + (this.page+1) + "&h=" + perPage), JSONObject.class, this,
					"jsonCallback");
		}

		/**
		 * AQuery invokes this by name through reflection, so it must stay public with this
		 * signature.
		 */
		public void jsonCallback(String url, JSONObject json, AjaxStatus status)
				throws JSONException {
			if (status.getCode() == 200) {
				comments = SpotCommentsMapper.mapResult(json);
				// Only a changed total triggers notifyDataSetChanged, which lets the adapter add
				// or drop pages.
				if(totalPages != comments.getPagination().getTotalPages()) {
					totalPages = comments.getPagination().getTotalPages();
					viewPager.getAdapter().notifyDataSetChanged();
					updatePaginator();
				}
				for (int i = 0; i < comments.getComments().length; i++) {
					this.addView(new Comment(getContext(), comments.getComments()[i]));
				}
				// notFound is shared by all pages, so the last page to respond decides whether it
				// is visible.
				if (comments.getComments().length == 0) {
					notFound.setVisibility(View.VISIBLE);
				} else {
					notFound.setVisibility(View.GONE);
				}
			}else {
				notFound.setVisibility(View.VISIBLE);
			}

		}
	}

	class Comment extends RelativeLayout {
		public Comment(Context context, SpotComment spotComment) {
			super(context);
			inflate(getContext(), R.layout.spots_comments_item, this);
			AQuery aq = new AQuery(this);
			// The user name is wrapped in bold, and both name and comment text are parsed as HTML.
			aq.id(R.id.comment_text).text(
					Html.fromHtml("<b>" + spotComment.getUserName()
							+ "</b>: " + spotComment.getComment()));
		}
	}

}
