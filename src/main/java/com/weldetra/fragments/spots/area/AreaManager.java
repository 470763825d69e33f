/*
 * Swaps and sizes the content area under the map. showArea replaces the fragment in
 * fragment_holder, and the weight and height setters split availableHeight between the map
 * viewport and that holder. The focus methods collapse the viewport and use mainScroll's top
 * margin and translation so that either the map or the content takes the space. The params field
 * is scratch shared by every method and is read again right after being set, and layout params are
 * changed in place.
 */
package com.weldetra.fragments.spots.area;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.weldetra.R;
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.spots.SpotsFragment;
import com.weldetra.fragments.spots.area.detail.Detail;
import com.weldetra.ui.CustomScrollView;
import com.weldetra.ui.Map;

public class AreaManager {
	private final Context context;
	private final int availableWidth;
	private final int availableHeight;
	private final FrameLayout fragmentHolder;
	private final View mapViewport;
	private final CustomScrollView mainScroll;
	/**
	 * Fraction of availableHeight given to the content holder; 0 until setAreaWeight is called.
	 */
	private float currentWeight;

	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private ViewGroup.LayoutParams params;
	/**
	 * Last fragment passed to showArea; setImageResult checks its type.
	 */
	private Fragment currentArea;
	private final SpotsFragment spotsFragment;
	private final Button btnBack;
	private final RelativeLayout header;
	private int oldMapViewportHeight;
	/**
	 * Top margin saved by focusOnMap and restored by focusOnContent; it is 0 if focusOnMap never
	 * ran.
	 */
	private int oldMargin;
	private int destScroll;

	/**
	 * Needs spotsFragment's view to exist, since every view is looked up through getView();
	 * SpotsFragment builds it from init after layout.
	 */
	public AreaManager(Context context, SpotsFragment spotsFragment,
			int availableWidth, int availableHeight, Button btnBack) {
		this.context = context;
		this.availableWidth = availableWidth;
		this.availableHeight = availableHeight;
		this.spotsFragment = spotsFragment;
		this.btnBack = btnBack;

		fragmentHolder = (FrameLayout) spotsFragment.getView().findViewById(
				R.id.fragment_holder);

		mapViewport = spotsFragment.getView().findViewById(R.id.map_viewport);

		mainScroll = (CustomScrollView) spotsFragment.getView().findViewById(
				R.id.main_scroll);

		fragmentManager = spotsFragment.getFragmentManager();

		header = (RelativeLayout) spotsFragment.getView().findViewById(
				R.id.header);

		btnBack.setVisibility(View.GONE);
	}

	/**
	 * Collapses the viewport to 0 and pushes mainScroll down by the old viewport height through
	 * its top margin, so the content stays in place before it slides down by availableHeight.
	 */
	private void animateFocus() {
		params = mapViewport.getLayoutParams();
		oldMapViewportHeight = params.height;
		params.height = 0;

		params = mainScroll.getLayoutParams();
		((RelativeLayout.LayoutParams) params).setMargins(0, oldMapViewportHeight, 0, 0);

		ViewPropertyAnimator.animate(mainScroll).translationY(availableHeight)
				.setDuration(500).start();

		btnBack.setVisibility(View.VISIBLE);
	}

	/**
	 * The top margin is cleared only when the slide back up ends, so the content does not jump
	 * during the animation.
	 */
	private void animateBlur() {
		btnBack.setVisibility(View.GONE);
		ViewPropertyAnimator.animate(mainScroll).translationY(0)
				.setDuration(500).setListener(new Animator.AnimatorListener() {

					public void onAnimationStart(Animator animation) {
					}

					public void onAnimationRepeat(Animator animation) {
					}

					public void onAnimationEnd(Animator animation) {
						params = mainScroll.getLayoutParams();
						((RelativeLayout.LayoutParams) params).setMargins(0, 0, 0, 0);
					}

					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}

	/**
	 * replace removes whichever area fragment was in the holder; the transaction runs when the
	 * fragment manager executes it, not during this call.
	 */
	public void showArea(Fragment fragment) {
		currentArea = fragment;
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_holder, fragment);
		transaction.commit();
	}

	public void setAreaWeight(float weight) {
		setAreaWeight(weight, true);
	}

	/**
	 * Example: with availableHeight 1000 and weight 0.5, the viewport gets 500 and the holder
	 * ceil(500) = 500. After the next layout, the map is told the viewport's new size, along with
	 * whether to recenter.
	 */
	public void setAreaWeight(float weight, final boolean center) {
		this.currentWeight = weight;

		params = mapViewport.getLayoutParams();
		params.height = (int) (availableHeight * (1 - currentWeight));
		mapViewport.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					public void onGlobalLayout() {
						mapViewport.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

						Map.getInstance()
								.onViewportSizeChanged(mapViewport.getWidth(),
										mapViewport.getHeight(), center);
					}

				});

		params = fragmentHolder.getLayoutParams();
		params.height = (int) Math.ceil(currentWeight * availableHeight);
	}

	/**
	 * A positive height is used as is, 0 means ceil(availableHeight * currentWeight), and the
	 * viewport gets the rest. For example, 1000 with weight 0.25 gives 250 and 750. A negative
	 * height makes the holder wrap its content and leaves the viewport unchanged.
	 */
	public void setAreaHeight(int height) {

		params = fragmentHolder.getLayoutParams();

		if (height > -1) {
			if (height == 0) {
				height = (int) Math.ceil(availableHeight * currentWeight);
			}

			params.height = height;

			params = mapViewport.getLayoutParams();

			params.height = availableHeight - height;
		} else {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		fragmentHolder.requestLayout();
	}

	public void showSpotDetail(Spots spots, int idx) {
		spotsFragment.showSpotDetail(spots, spotsFragment, idx);
	}

	public int getFragmentHeight() {
		return fragmentHolder.getHeight();
	}

	public void showSpotBrowser() {
		spotsFragment.showSpotsBrowser();
	}

	public void disableScrollTouch() {
		mainScroll.requestDisallowInterceptTouchEvent(true);
	}

	public void enableScrollTouch() {
		mainScroll.requestDisallowInterceptTouchEvent(false);
	}

	/**
	 * Collapses the viewport and moves mainScroll down by its former height through the top
	 * margin, shortening it by the same amount so its bottom edge stays put.
	 */
	public void focusOnMap() {
		params = mapViewport.getLayoutParams();
		int height = params.height;
		params.height = 0;

		params = mainScroll.getLayoutParams();
		params.height = availableHeight - height;
		oldMargin = ((RelativeLayout.LayoutParams) params).topMargin;
		((RelativeLayout.LayoutParams) params).setMargins(0, height, 0, 0);

		fragmentHolder.requestLayout();
	}

	public void focusOnContent() {
		params = mainScroll.getLayoutParams();
		// The scroll view is reset to the full availableHeight.
		params.height = availableHeight;
		((RelativeLayout.LayoutParams) params).setMargins(0, oldMargin, 0, 0);
	}

	/**
	 * Turns an absolute top into one measured below the header.
	 */
	public void scrollTo(final int top) {
		destScroll = top - header.getHeight();
	}

	public void setImageResult(String filePath) {
		if (currentArea instanceof Detail)
			((Detail) currentArea).setImageResult(filePath);
	}

	/**
	 * Runs the blur animation, which returns mainScroll to translation 0 and clears its margin.
	 */
	public void checkFocus() {
		animateBlur();
	}
}
