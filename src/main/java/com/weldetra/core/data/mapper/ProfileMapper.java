package com.weldetra.core.data.mapper;

import com.weldetra.core.data.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every profile field is optional. A null object (the callers pass one on a negative status code)
 * gives an empty profile, so the screens still have something to show.
 */
public class ProfileMapper {

	public static Profile mapProfile(JSONObject jsonObject) throws JSONException {
		Profile profile = new Profile();
		
		if(jsonObject == null) {
			return profile;
		}
		
		if(jsonObject.has("id")) {
			profile.setId(jsonObject.getInt("id"));
		}
		
		if(jsonObject.has("name")) {
			profile.setName(jsonObject.getString("name"));
		}
		
		if(jsonObject.has("email")) {
			profile.setEmail(jsonObject.getString("email"));
		}
		
		if(jsonObject.has("thumb")) {
			profile.setThumb(jsonObject.getString("thumb"));
		}
		
		if(jsonObject.has("city")) {
			profile.setCity(jsonObject.getString("city"));
		}
		
		if(jsonObject.has("state")) {
			profile.setState(jsonObject.getString("state"));
		}
		
		if(jsonObject.has("country")) {
			profile.setCountry(jsonObject.getString("country"));
		}
		
		if(jsonObject.has("following")) {
			profile.setFollowing(jsonObject.getBoolean("following"));
		}
		
		return profile;
	}
}
