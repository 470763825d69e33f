/*
 * Loads spot lists from the server and shows them in a ListView with a progress bar and a "not
 * found" view. The constructor first asks for a banner ad; its callback then loads the nearby
 * spots for filter 0, whether the ad request worked or not. Every load hides the list, shows
 * progress and makes an authenticated JSON request handled by jsonCallback. jsonCallback maps and
 * sorts the result, sends it to the map through Browser and builds a new ListAdapter with the
 * current banner. Row clicks open a spot through Browser or an ad link in another activity.
 */
package com.weldetra.fragments.spots.area.browser.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.SpotMapper;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.spots.area.browser.Browser;
import com.weldetra.ui.AutoBanner;
import com.weldetra.ui.Map;
import com.weldetra.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

import nu.gardevan.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotList implements AdapterView.OnItemClickListener {
	private final Context context;

	private final ProgressBar progressBar;
	private final ListView listView;
	private final View notFound;
	private final AQuery aq;
	private final Browser browser;

	private Spots spots;
	private ListAdapter adapter;

	public AutoBanner banner;

	public SpotList(Context context, Browser browser, View viewFragment) {
		this.context = context;
		this.browser = browser;

		listView = (ListView)viewFragment.findViewById(R.id.list);
		progressBar = (ProgressBar)viewFragment.findViewById(R.id.list_progress);
		notFound = viewFragment.findViewById(R.id.not_found);

		listView.setVerticalFadingEdgeEnabled(true);
		// Asks the parent not to intercept touches so the list can scroll inside it; returning
		// false still lets the ListView handle the event itself.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		aq = new AQuery(context);

		// Called last because its callback runs selectFilter, and load uses the views found above.
		loadAds();
	}

	private void loadAds() {
		aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("adsense?type=banner_list"), JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// The first list load waits for this callback whichever way it goes; a failed
				// request leaves the list without a banner.
				if (status.getCode() == 200) {
					// An existing banner is disposed before it is replaced.
					if (banner != null) banner.dispose();
					banner = new AutoBanner(context, object);
				}

				selectFilter(0);
			}
		});
	}

	/**
	 * Builds a near query around the map's current position with r=50 and h=20; filter 1, for
	 * example, gives type=spots. Values other than 0, 1 and 2 load nothing.
	 */
	public void selectFilter(int filter) {
		if (filter == 0) load(UrlUtil.getAbsoluteUrl("spot/near?lat=" + Map.getInstance().getLat() + "&lon=" + Map.getInstance().getLon() + "&r=50&h=20&type=all"));
		else if (filter == 1) load(UrlUtil.getAbsoluteUrl("spot/near?lat=" + Map.getInstance().getLat() + "&lon=" + Map.getInstance().getLon() + "&r=50&h=20&type=spots"));
		else if (filter == 2) load(UrlUtil.getAbsoluteUrl("spot/near?lat=" + Map.getInstance().getLat() + "&lon=" + Map.getInstance().getLon() + "&r=50&h=20&type=skateshop"));
	}

	public void load(String url) {
		listView.setVisibility(View.GONE);
		notFound.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// AQuery calls the method named "jsonCallback" on this object, so that method must keep
		// its name and signature.
		aq.auth(SwitchApplication.getBasicAuth()).ajax(url, JSONObject.class, this, "jsonCallback");
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
		try {
			// If there is no answer or mapping fails, spots keeps its previous value (null on the
			// first load).
			if (json != null) spots = SpotMapper.mapResult(json);
		}
		catch (JSONException e) {
			Logger.debug(e.toString());
			e.printStackTrace();
		}

		// A failed first load leaves nothing to list.
		if (spots == null) {
			progressBar.setVisibility(View.GONE);
			notFound.setVisibility(View.VISIBLE);
			return;
		}

		// sort spots by distance, nearest first
		Arrays.sort(spots.getSpots(), new Comparator<Spot>() {
			@Override
			public int compare(Spot spotA, Spot spotB) {
				return spotA.getDistance() == spotB.getDistance() ? 0 : spotA.getDistance() > spotB.getDistance() ? 1 : -1;
			}
		});

		browser.updateMap(getSpots());

		// A new adapter is made on every load with the banner as it is now, which is still null if
		// the ad request failed.
		adapter = new ListAdapter(context, banner, getSpots());
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(this);
		progressBar.setVisibility(View.GONE);

		// An empty result shows the "not found" view over an empty list.
		if (spots.getSpots().length > 0) {
			notFound.setVisibility(View.GONE);
		}
		else {
			notFound.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The row's view type decides the action. The index comes from the adapter's spot-only
		// count, so the banner row does not shift it.
		if (view instanceof SpotListItem) {
			int idx = adapter.getSpotIndex(((SpotListItem)view).getSpot());
			browser.setSpotClicked(spots, idx);
		}
		else if (view instanceof SpotListAdItem) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(((SpotListAdItem)view).getAd().getLink()));
			context.startActivity(intent);
		}
	}

	public void search(String query) {
		// If encoding fails, the raw query is sent; "skate park" is normally encoded as
		// "skate+park".
		String encodedQuery = query;
		try {
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Logger.debug(e.toString());
		}
		load(UrlUtil.getAbsoluteUrl("spot?q=" + encodedQuery + "&h=20"));
	}

	public Spots getSpots() {
		return spots;
	}

}
