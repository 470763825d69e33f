/*
 * Hosts the feed screen and swaps a FeedList or a FeedDetail into a single FrameLayout. Setup
 * waits for the first global layout, and the listener removes itself so the fonts and init run
 * once. FeedList and FeedDetail call back into showFeedDetail and showFeedList to move between the
 * two screens, and each switch builds a new view.
 */
package com.weldetra.fragments.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.MainActivity;
import com.weldetra.core.data.model.Feeds;
import com.weldetra.util.FontManager;

public class FeedFragment extends android.support.v4.app.Fragment {

	private FrameLayout areaHolder;
	private View viewFragment;

	private FeedList feedList;

	private final MainActivity mainActivity;
	private final Fragment mapFragment;

	public FeedFragment(final MainActivity mainActivity, final Fragment mapFragment) {
		this.mainActivity = mainActivity;
		this.mapFragment = mapFragment;
	}

	/**
	 * Android recreates fragments through a public no-argument constructor; this one leaves
	 * mainActivity and mapFragment null.
	 */
	public FeedFragment() {
		this(null, null);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		viewFragment = inflater.inflate(R.layout.fragment_feed, null);

		viewFragment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener is removed first so later layout passes don't rebuild the list and
				// fetch the feeds again.
				viewFragment.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				FontManager.overrideFonts(getActivity(), viewFragment);
				init();
			}
		});

		viewFragment.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mainActivity.back();
			}
		});
		// Reports the screen view to the analytics tracker each time the view is created.
		SwitchApplication.GATracker.sendView("screen_feed");
		return viewFragment;
	}

	private void init() {
		areaHolder = (FrameLayout) viewFragment.findViewById(R.id.feed_main);
		showFeedList();
	}

	/**
	 * Each call builds a new FeedList, whose constructor starts a new feed request.
	 */
	public void showFeedList() {
		areaHolder.removeAllViews();
		feedList = new FeedList(viewFragment.getContext(), this);
		areaHolder.addView(feedList);
	}

	public void showFeedDetail(final Feeds feeds, final int idx) {
		areaHolder.removeAllViews();
		areaHolder.addView(new FeedDetail(viewFragment.getContext(), this, feeds, idx, feedList));
		// The analytics label joins "feed_open_" with the opened entry's title.
		SwitchApplication.GATracker.sendEvent("app_interaction", "view", "feed_open_" + feeds.getFeeds()[idx].getTitle(), 0L);
	}

}
