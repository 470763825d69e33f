/*
 * Lists spots near the map's current position, or those matching a search, and hands the tapped
 * one back to the caller. The result carries "spotLocation" as "lat,lon" and "spotName". It
 * requires a logged-in user. load hides the list, shows the progress bar, fetches JSON and maps it
 * into spots. It then rebuilds the adapter, and onItemClick indexes that same spots array by row
 * position.
 */
package com.weldetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.spots.area.browser.list.ListAdapter;
import com.weldetra.ui.Map;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import nu.gardevan.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotListActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private ProgressBar progressBar;
	
	private ListAdapter adapter;
	
	private ListView listView;
	
	/**
	 * Shared by the load callback and onItemClick; row positions index getSpots().
	 */
	private Spots spots;
	
	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!SwitchApplication.isLogged()) {
			finish();
			
		} else {
			setContentView(R.layout.activity_spotlist);
			
			FontManager.overrideFonts(this, findViewById(R.id.main));
			
			listView = (ListView) findViewById(R.id.list_spots);
			progressBar = (ProgressBar) findViewById(R.id.list_progress);
			
			listView.setVerticalFadingEdgeEnabled(true);

			// Stops the parent from intercepting touches so the list scrolls inside it; returning
			// false lets the list still handle the event.
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					view.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
			
			aq = new AQuery(this);
			
			findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

			// The position comes from the Map singleton; r, h and type are fixed query values.
			load(UrlUtil.getAbsoluteUrl("spot/near?lat=" 
					+ Map.getInstance().getLat() 
					+ "&lon=" 
					+ Map.getInstance().getLon() 
					+ "&r=500&h=20&type=all"
			));
		}
	}
	
	/**
	 * Load a specified url
	 * 
	 * @param url
	 */
	public void load(String url) {
		listView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		
		aq.auth(SwitchApplication.getBasicAuth()).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {				
				// On a parse failure the method returns early, so the list stays hidden and the
				// progress bar keeps showing.
				try {
					spots = SpotMapper.mapResult(json);
				} catch (JSONException e) {
					Logger.debug(e.toString());
					e.printStackTrace();
					return;
				}
									
				// Each load builds a new adapter over the freshly mapped spots.
				adapter = new ListAdapter(SpotListActivity.this, null, spots);
				
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
				listView.setOnItemClickListener(SpotListActivity.this);
				
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Parses the spot result and fills the list with it.
	 * 
	 * @param url
	 * @param json
	 * @param status
	 * @throws JSONException
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {		
		// Unlike load's callback, a parse failure here is only logged, and the list is rebuilt
		// with whatever spots held before.
		try {
			spots = SpotMapper.mapResult(json);
		} catch (JSONException e) {
			Logger.debug(e.toString());
			e.printStackTrace();
		}
							
		adapter = new ListAdapter(SpotListActivity.this, null, spots);
		
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(SpotListActivity.this);
		
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
		Intent returnIntent = new Intent();
		// For a spot at lat 59.3 and lon 18.0 the extra is "59.3,18.0".
		returnIntent.putExtra("spotLocation", spots.getSpots()[position].getLat() + "," + spots.getSpots()[position].getLon());
		returnIntent.putExtra("spotName", spots.getSpots()[position].getName());
		setResult(RESULT_OK, returnIntent);
		finish();	
	}
	
	/**
	 * Search for spots matching the given query
	 * 
	 * @param search
	 */
	public void search(String search) {
		// The search text is placed directly after q= with h=20; the results replace the current
		// list through load.
		load(UrlUtil.getAbsoluteUrl("spot?q=" + search + "&h=20"));
	}
}
