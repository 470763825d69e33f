/*
 * Builds a SpotComments model from one page of spot comment JSON: pagination, total count and the
 * comment list. Required keys use the strict getters, so a missing or mistyped key aborts the
 * mapping with JSONException. userThumb is the only optional field, and it is stored through
 * setThumb.
 */
package com.weldetra.core.data.mapper;

import com.weldetra.core.data.model.Pagination;
import com.weldetra.core.data.model.SpotComment;
import com.weldetra.core.data.model.SpotComments;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotCommentsMapper {

	public static SpotComments mapResult(JSONObject data) throws JSONException {
		SpotComments result = new SpotComments();
		
		result.setPagination(mapPagination(data.getJSONObject("pagination")));
		result.setTotalComments(data.getInt("totalComments"));
		result.setComments(mapComments(data.getJSONArray("comments")));
		
		return result;
	}

	private static Pagination mapPagination(JSONObject jsonObject) throws JSONException {
		Pagination pagination = new Pagination();
		pagination.setCurrentPage(jsonObject.getInt("currentPage"));
        pagination.setPerPage(jsonObject.getInt("perPage"));
		pagination.setTotalPages(jsonObject.getInt("totalPages"));
		
		return pagination;
	}
	
	private static SpotComment[] mapComments(JSONArray jsonArray) throws JSONException {
		// Sized from the JSON length so each comment keeps its index; an empty array gives an
		// empty result.
		SpotComment[] result = new SpotComment[jsonArray.length()];
		
		for(int i = 0; i< result.length; i++) {
			SpotComment spotComment = new SpotComment();
			
			// The cast throws ClassCastException if an element is not a JSON object.
			JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			spotComment.setUserId(jsonObject.getInt("userId"));
			spotComment.setUserName(jsonObject.getString("userName"));
			spotComment.setDate(jsonObject.getString("date"));
			spotComment.setComment(jsonObject.getString("comment"));
			
			// The JSON key is userThumb but the model setter is setThumb; when the key is absent,
			// the setter is not called.
			if(jsonObject.has("userThumb")) {
				spotComment.setThumb(jsonObject.getString("userThumb"));
			}
			
			result[i] = spotComment;
		}
		
		return result;
	}
}
