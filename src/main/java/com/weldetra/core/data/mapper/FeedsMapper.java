/*
 * Builds a Feeds model from one page of a feed JSON response: pagination, total count and the feed
 * items, each with a nested media list and optional tags. Fields are read with the strict getters,
 * so a missing or mistyped required key aborts the whole mapping with JSONException. Only thumb
 * and tags may be absent from an item.
 */
package com.weldetra.core.data.mapper;

import com.weldetra.core.data.model.Feed;
import com.weldetra.core.data.model.FeedMedia;
import com.weldetra.core.data.model.Feeds;
import com.weldetra.core.data.model.Pagination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsMapper {

	public static Feeds mapResult(JSONObject data) throws JSONException {
		Feeds result = new Feeds();
		result.setPagination(mapPagination(data.getJSONObject("pagination")));
		result.setTotalFeeds(data.getInt("totalFeeds"));
		result.setFeeds(mapFeed(data.getJSONArray("feeds")));
		
		return result;
	}

	/**
	 * Each mapper in this package keeps its own private copy of this method, so a change to the
	 * pagination keys has to be made in all four.
	 */
	private static Pagination mapPagination(JSONObject jsonObject) throws JSONException {
		Pagination pagination = new Pagination();
		pagination.setCurrentPage(jsonObject.getInt("currentPage"));
        pagination.setPerPage(jsonObject.getInt("perPage"));
		pagination.setTotalPages(jsonObject.getInt("totalPages"));
		
		return pagination;
	}
	
	private static Feed[] mapFeed(JSONArray jsonArray) throws JSONException {
		Feed[] result = new Feed[jsonArray.length()];
		
		// Items are read in JSON order and stored at the same index.
		for(int i = 0; i< result.length; i++) {
			Feed feed = new Feed();
			
			JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			feed.setDate(jsonObject.getString("date"));
			feed.setHighlight(jsonObject.getString("highlight"));
			feed.setId(jsonObject.getInt("id"));
			
			if(jsonObject.has("thumb")) {
				feed.setThumb(jsonObject.getString("thumb"));
			}
			
			feed.setTitle(jsonObject.getString("title"));
			feed.setText(jsonObject.getString("text"));
			// The media key is required on every item; a feed with no media still needs an empty
			// array.
			feed.setMedia(mapFeedMedia(jsonObject.getJSONArray("media")));
			feed.setLikes(jsonObject.getInt("likes"));
			// getBoolean also accepts the strings "true" and "false", not only JSON booleans.
			feed.setLiked(jsonObject.getBoolean("liked"));
			// The JSON key is "isAd" while the setter is setAd.
			feed.setAd(jsonObject.getBoolean("isAd"));
			
			// When tags are absent, the item's tags setter is not called.
			if(jsonObject.has("tags")) {
				feed.setTags(mapTags(jsonObject.getJSONArray("tags")));
			}
			
			result[i] = feed;
		}
		
		return result;
	}
	
	private static FeedMedia[] mapFeedMedia(JSONArray jsonArray) throws JSONException {
		FeedMedia[] result = new FeedMedia[jsonArray.length()];
		
		for(int i = 0; i< result.length; i++) {
			FeedMedia feedMedia = new FeedMedia();
			
			JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			feedMedia.setType(jsonObject.getString("type"));
			feedMedia.setUrl(jsonObject.getString("url"));
			
			result[i] = feedMedia;
		}
		
		return result;
	}
	
	private static String[] mapTags(JSONArray jsonArray) throws JSONException {
		String[] result = new String[jsonArray.length()];
		
		for(int i = 0; i< result.length; i++) {
			// The cast does not convert values: a non-string element such as a number throws
			// ClassCastException.
			result[i] = (String)jsonArray.get(i);
		}
		
		return result;
	}
}
