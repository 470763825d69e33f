/*
 * Builds a Comments model from one page of a comments JSON response: pagination, total count and
 * the comment list. Required keys are read with the strict getters, which throw JSONException when
 * a key is missing or has the wrong type, and the exception is passed to the caller with no
 * partial result. userThumb is the only optional comment field.
 */
package com.weldetra.core.data.mapper;

import com.weldetra.core.data.model.Comment;
import com.weldetra.core.data.model.Comments;
import com.weldetra.core.data.model.Pagination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsMapper {

	public static Comments mapResult(JSONObject data) throws JSONException {
		Comments result = new Comments();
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
	
	private static Comment[] mapComments(JSONArray jsonArray) throws JSONException {
		// The array is sized from the JSON length so index i matches element i; an empty JSON
		// array gives a zero-length result.
		Comment[] result = new Comment[jsonArray.length()];
		
		for(int i = 0; i< result.length; i++) {
			Comment comment = new Comment();
			
			// The cast throws ClassCastException if an element is not a JSON object.
			JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			comment.setUserId(jsonObject.getInt("userId"));
			comment.setUserName(jsonObject.getString("userName"));
			
			// When userThumb is absent, the comment's thumb setter is not called.
			if(jsonObject.has("userThumb")) {
				comment.setUserThumb(jsonObject.getString("userThumb"));
			}
			
			comment.setDate(jsonObject.getString("date"));
			comment.setComment(jsonObject.getString("comment"));
			result[i] = comment;
		}
		
		return result;
	}
}
