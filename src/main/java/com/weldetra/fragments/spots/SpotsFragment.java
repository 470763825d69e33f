/*
 * Shows a map with a scrollable content pane below a header, swapping that pane between a spot
 * browser, a spot detail and a create form through an AreaManager, and placing matching overlay
 * widgets over the map. Sizes are only known after the first layout pass, so the listener set up
 * in prepare stretches the map fragment's view and then calls init. Only then do areaManager,
 * mapViewport and mainScroll exist, which showSpotsBrowser, showSpotDetail and showCreateForm
 * depend on. The top banner is fetched on each browser visit, paused and resumed with the
 * fragment, and disposed when a detail is shown.
 */
package com.weldetra.fragments.spots;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.MainActivity;
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.spots.area.AreaManager;
import com.weldetra.fragments.spots.area.browser.Browser;
import com.weldetra.fragments.spots.area.browser.Filter;
import com.weldetra.fragments.spots.area.create.Create;
import com.weldetra.fragments.spots.area.detail.Detail;
import com.weldetra.fragments.spots.area.detail.Navigator;
import com.weldetra.fragments.spots.area.detail.Tag;
import com.weldetra.ui.AutoBanner;
import com.weldetra.ui.CustomScrollView;
import com.weldetra.ui.Map;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;
import com.weldetra.util.Utils;

import org.json.JSONObject;

public class SpotsFragment extends Fragment {

	/**
	 * Handed to AreaManager, which hides it at construction and shows or hides it around its focus
	 * animations.
	 */
	private final Button btnBack;
	private View viewFragment;
	private View header;
	/**
	 * Height of the map fragment's view minus the header, set in init; also the distance
	 * mainScroll slides down to uncover the map.
	 */
	private int availableHeight;
	private int availableWidth;
	private Fragment mapFragment;
	private CustomScrollView mainScroll;
	/**
	 * True while the create form is shown; each showCreateForm call flips it.
	 */
	private boolean creating;
	private AreaManager areaManager;

	private AQuery aq;

	/**
	 * Set to "create", "browser" or "detail" by the three show methods.
	 */
	private String currentArea;
	private AutoBanner mapBanner;
	private RelativeLayout mapOverlay;

	private final MainActivity mainActivity;

	private View mapViewport;

	/**
	 * Set when the map viewport is tapped and cleared by the add button and onDetach, so it
	 * decides whether the add button closes the map or opens the create form.
	 */
	private boolean mapOpen;

	private Filter mapFilter;

	public SpotsFragment(MainActivity mainActivity, Fragment mapFragment,
			Button btnBack) {
		this.mainActivity = mainActivity;
		this.mapFragment = mapFragment;
		this.btnBack = btnBack;
	}

	/**
	 * A fragment built this way has null mainActivity, mapFragment and btnBack, which the layout
	 * listener, AreaManager and the back button all use.
	 */
	public SpotsFragment() {
		this(null, null, null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the flag so a reattached fragment's add button starts out opening the create
		// form.
		mapOpen = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// On a second onCreateView the previous root view may still be attached to its old parent
		// (a replaced fragment's view has none); detaching it keeps it from being in two parents.
		if (viewFragment != null && viewFragment.getParent() != null)
			((ViewGroup) viewFragment.getParent()).removeView(viewFragment);

		// Inflated with no parent so the returned view can be attached by the fragment manager.
		viewFragment = inflater.inflate(R.layout.fragment_spots, null);
		FontManager.overrideFonts(getActivity(), viewFragment);

		prepare();

		// Created after prepare; aq is first used in showSpotsBrowser, which only runs from the
		// layout listener, so it is set by then.
		aq = new AQuery(viewFragment);

		return viewFragment;
	}

	private void prepare() {

		mapOverlay = (RelativeLayout) viewFragment
				.findViewById(R.id.map_overlay);

		// The listener removes itself on its first call, so init runs once, after a layout pass
		// has given the views real sizes.
		viewFragment.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					public void onGlobalLayout() {
						Utils.removeLayoutListener(viewFragment, this);

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapFragment
								.getView().getLayoutParams();
						params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
						params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

						init();
					}
				});

		header = viewFragment.findViewById(R.id.header);

		viewFragment.findViewById(R.id.btn_add).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// Closing the map: restore the icon, slide the content back up over 300
						// ms, and only afterwards slide the banner and filter back in.
						if (mapOpen) {

							((ImageView) viewFragment
									.findViewById(R.id.btn_add))
									.setImageResource(R.drawable.spots_header_add_icon);

							ViewPropertyAnimator.animate(mainScroll)
									.translationY(0).setDuration(300).start();

							// The 300 ms delay matches the scroll animation, so the overlays
							// return once the content pane has settled.
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									if (mapBanner != null) {
										ViewPropertyAnimator
												.animate(mapBanner)
												.translationY(0)
												.setDuration(100).start();
										ViewPropertyAnimator
												.animate(mapFilter)
												.translationY(0)
												.setDuration(100).start();
									}
								}
							}.sendEmptyMessageDelayed(0, 300);

							Map.getInstance().unfocus();
							mapOpen = false;

						} else {
							showCreateForm();
						}
					}
				});

		viewFragment.findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						mainActivity.back();
					}
				});
	}

	/**
	 * Does nothing while mapBanner is null, which holds before the first banner loads and after a
	 * detail view disposes it. The first call shows the Create area with only the banner over a
	 * cleared map; the next call puts content back in focus and returns to the browser.
	 */
	public void showCreateForm() {
		if (mapBanner != null) {
			currentArea = "create";

			if (creating) {
				areaManager.focusOnContent();
				showSpotsBrowser();
				creating = false;
				((ImageView) viewFragment.findViewById(R.id.btn_add))
						.setImageResource(R.drawable.spots_header_add_icon);
			} else {
				areaManager.showArea(new Create(this, areaManager));
				mapOverlay.removeAllViews();
				mapOverlay.addView(mapBanner);
				Map.getInstance().clear();
				creating = true;
				((ImageView) viewFragment.findViewById(R.id.btn_add))
						.setImageResource(R.drawable.btn_close_editor);
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mapBanner != null)
			mapBanner.resume();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mapBanner != null)
			mapBanner.pause();
	}

	/**
	 * Replaces the area with a new Browser, puts a Filter bound to it over the map, requests a
	 * fresh banner and installs the viewport tap handler, replacing any earlier one.
	 */
	public void showSpotsBrowser() {
		currentArea = "browser";
		Browser browser = new Browser(areaManager);

		Map.getInstance().unfocus();
		areaManager.showArea(browser);

		mapOverlay.removeAllViews();

		mapFilter = new Filter(getActivity(), browser);
		mapOverlay.addView(mapFilter);

		// The banner request carries the application's basic auth header; the callback runs when
		// the request finishes.
		aq.auth(SwitchApplication.getBasicAuth()).ajax(
				UrlUtil.getAbsoluteUrl("adsense?type=top_banner"),
				JSONObject.class, new AjaxCallback<JSONObject>() {
					public void callback(String url, final JSONObject object,
							AjaxStatus status) {
						// Any earlier banner is disposed first so only one runs; a failed request
						// builds none.
						if (status.getCode() == 200) {
							if (mapBanner != null)
								mapBanner.dispose();

							mapBanner = new AutoBanner(getActivity(), object);
							mapBanner.showShadow();
							mapOverlay.addView(mapBanner);
							// Layout params are read after addView, so they are the ones the
							// overlay assigned to the banner.
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapBanner
									.getLayoutParams();
							params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
							params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						}
					}
				});

		mapViewport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Tapping the map slides the filter down and the banner up by their own heights,
				// then after 100 ms slides the content pane down by availableHeight.
				ViewPropertyAnimator.animate(mapFilter)
						.translationY(mapFilter.getHeight()).setDuration(100)
						.start();

				if (mapBanner != null)
					ViewPropertyAnimator.animate(mapBanner)
							.translationY(-mapBanner.getHeight())
							.setDuration(100).start();

				ViewPropertyAnimator.animate(mainScroll)
						.translationY(availableHeight).setDuration(300)
						.setStartDelay(100).start();

				((ImageView) viewFragment.findViewById(R.id.btn_add))
						.setImageResource(R.drawable.photocapture_header_close);

				mapOpen = true;
			}
		});
		SwitchApplication.GATracker.sendView("screen_spot");
	}

	/**
	 * idx indexes spots.getSpots() and is also the index the map is focused on. The banner is
	 * disposed and nulled, so onPause, onResume and showCreateForm skip it until the browser loads
	 * another.
	 */
	public void showSpotDetail(Spots spots, SpotsFragment spotsFragment,
			int idx) {
		currentArea = "detail";
		Detail detail = new Detail(areaManager, spots, spotsFragment, idx);

		Map.getInstance().focus(idx);
		areaManager.showArea(detail);

		mapOverlay.removeAllViews();

		Tag tag = new Tag(getActivity(), detail);
		Navigator navigator = new Navigator(getActivity(), detail, tag);
		mapOverlay.addView(navigator);
		mapOverlay.addView(tag);

		if (mapBanner != null) {
			mapBanner.pause();
			mapBanner.dispose();
			mapBanner = null;
		}
		SwitchApplication.GATracker.sendEvent("app_interaction",
				"view", spots.getSpots()[idx].getName(), 0L);
	}

	/**
	 * Example: a 1200 px map view with a 150 px header gives availableHeight 1050. A new
	 * AreaManager has weight 0, so setAreaHeight(0) gives the content holder 0 px and the map
	 * viewport all 1050 px.
	 */
	private void init() {
		availableWidth = mapFragment.getView().getWidth();
		availableHeight = mapFragment.getView().getHeight() - header.getHeight();

		mapViewport = viewFragment.findViewById(R.id.map_viewport);

		areaManager = new AreaManager(viewFragment.getContext(), this,
				availableWidth, availableHeight, btnBack);

		mainScroll = (CustomScrollView) viewFragment
				.findViewById(R.id.main_scroll);

		areaManager.setAreaHeight(0);
		showSpotsBrowser();

		viewFragment.setVisibility(View.VISIBLE);
	}

	/**
	 * Forwarded to the area manager, which passes it on only when a Detail area is current.
	 */
	public void setImageResult(String filePath) {
		areaManager.setImageResult(filePath);
	}

	public void closeCheckin() {
		showSpotsBrowser();
	}
}
