/*
 * Builds a Friends model from one page of either a followers list or a friends list. Which list is
 * read depends on the total key present: totalFollowers is checked first and wins when both keys
 * exist. If neither key is present, only the pagination is set. Every per-person field is guarded
 * with has(), so partial records map without error, but a present key with the wrong type still
 * throws JSONException.
 */
package com.weldetra.core.data.mapper;

import com.weldetra.core.data.model.Friend;
import com.weldetra.core.data.model.Friends;
import com.weldetra.core.data.model.Pagination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsMapper {

	public static Friends mapResult(JSONObject data) throws JSONException {
		Friends result = new Friends();
		result.setPagination(mapPagination(data.getJSONObject("pagination")));
		
		// For example, {"totalFollowers":5,"followers":[...]} reads the followers array. Once
		// totalFollowers is present, the "followers" array is required even if "friends" exists.
		if(data.has("totalFollowers")) {
			result.setTotalFriends(data.getInt("totalFollowers"));
			result.setFriends(mapFriends(data.getJSONArray("followers")));
		} else if(data.has("totalFriends")) {
			result.setTotalFriends(data.getInt("totalFriends"));
			result.setFriends(mapFriends(data.getJSONArray("friends")));
		}
		
		
		return result;
	}

	private static Pagination mapPagination(JSONObject jsonObject) throws JSONException {
		Pagination pagination = new Pagination();
		pagination.setCurrentPage(jsonObject.getInt("currentPage"));
        pagination.setPerPage(jsonObject.getInt("perPage"));
		pagination.setTotalPages(jsonObject.getInt("totalPages"));
		
		return pagination;
	}
	
	private static Friend[] mapFriends(JSONArray jsonArray) throws JSONException {
		Friend[] result = new Friend[jsonArray.length()];
		
		// Each person is mapped independently, and any key missing from the record leaves the
		// matching setter uncalled.
		for(int i = 0; i< result.length; i++) {
			Friend friend = new Friend();
			
			JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			
			if(jsonObject.has("name")) {
				friend.setName(jsonObject.getString("name"));
			}
			
			if(jsonObject.has("thumb")) {
				friend.setThumb(jsonObject.getString("thumb"));
			}
			
			if(jsonObject.has("id")) {
				friend.setId(jsonObject.getInt("id"));
			}
			
			if(jsonObject.has("email")) {
				friend.setEmail(jsonObject.getString("email"));
			}
			
			if(jsonObject.has("photos")) {
				friend.setPhotos(jsonObject.getInt("photos"));
			}
			
			if(jsonObject.has("videos")) {
				friend.setVideos(jsonObject.getInt("videos"));
			}
			
			if(jsonObject.has("city")) {
				friend.setCity(jsonObject.getString("city"));
			}
			
			if(jsonObject.has("state")) {
				friend.setState(jsonObject.getString("state"));
			}
			
			if(jsonObject.has("country")) {
				friend.setCountry(jsonObject.getString("country"));
			}
			
			if(jsonObject.has("following")) {
				// When present, following must be a boolean or the string "true" or "false", or
				// getBoolean throws.
				friend.setFollowing(jsonObject.getBoolean("following"));
			}
			
			if(jsonObject.has("uiid")) {
				friend.setUiid(jsonObject.getString("uiid"));
			}
			
			result[i] = friend;
		}
		
		return result;
	}
}
