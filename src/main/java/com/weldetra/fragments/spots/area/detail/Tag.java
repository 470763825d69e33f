/*
 * Shows a clickable banner picked from a list fetched from the adsense endpoint with type=tag. A
 * successful reply stores the list and shows a banner from a random starting point. loadNext and
 * loadPrev then cycle through the list with wrap-around. Each banner shown, and each click, is
 * logged as an analytics event. A click opens the banner's link when it is not empty.
 */
package com.weldetra.fragments.spots.area.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag extends RelativeLayout{
	
	private final ImageView tagImage;
	
	private JSONArray banners;
	private int idx;
	private JSONObject obj;

	private final AQuery aq;

	public Tag(Context context, Detail detail) {
		super(context);
		inflate(context, R.layout.spots_tags, this);
		tagImage = (ImageView) findViewById(R.id.tag_image);
		
		aq = new AQuery(this);
		
		aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("adsense?type=tag"), JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Only a 200 reply stores banners; otherwise banners stays null and the step
				// methods do nothing.
				if(status.getCode()==200){
					try {
						banners = object.getJSONArray("ad");
						// idx is random in 0..length-1 and loadNext advances it first. With 4
						// banners and idx 3, the first banner shown is index 0.
						idx = (int)(Math.random()*(banners.length()));
						loadNext();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
	}
	
	private void loadImage(){
		try {
			// obj holds the banner on screen, and the click handler reads it at click time.
			obj = ((JSONObject)banners.get(idx));
			
			try {
				//Adsense Interaction
				SwitchApplication.GATracker.sendEvent("add_interaction", "view", "ad_view_"+obj.getString("type")+"_"+obj.getString("title"), 0L);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			aq.id(tagImage).image(UrlUtil.getAbsoluteMediaUrl(obj.getString("img"))).clicked(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					try {
						//Adsense Interaction
						SwitchApplication.GATracker.sendEvent("add_interaction", "view", "ad_click_"+obj.getString("type")+"_"+obj.getString("title"), 0L);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						String link = obj.getString("link");
						
						// With an empty link, the click is logged but no browser opens.
						if(link.length() == 0){
							return;
						}
						
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(link));
						getContext().startActivity(browserIntent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void loadPrev(){
		// Until the banner list has arrived (or when its request failed) there is nothing to step.
		if(banners == null) return;
		idx--;
		// Wraps backward: from index 0 the step gives -1, which becomes the last index.
		if(idx == -1){
			idx = banners.length()-1;
		}
		loadImage();
	}
	
	public void loadNext(){
		if(banners == null) return;
		idx++;
		// Wraps forward: with 4 banners, index 3 steps to 4, which becomes 0.
		if(idx == banners.length()){
			idx = 0;
		}
		loadImage();
	}

}
