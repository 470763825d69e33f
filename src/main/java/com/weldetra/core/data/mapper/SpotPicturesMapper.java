/*
 * Converts a JSON page of spot photos into a SpotPictures object: paging data, the overall photo
 * count and one SpotPicture per array element, in order. Most photo fields are required, so one
 * malformed photo makes the whole call throw JSONException.
 */
package com.weldetra.core.data.mapper;

import com.weldetra.core.data.model.Pagination;
import com.weldetra.core.data.model.SpotPicture;
import com.weldetra.core.data.model.SpotPictures;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotPicturesMapper {
    /**
     * totalPhotos is read as its own key and is not derived from the length of the photos array.
     */
    public static SpotPictures mapResult(JSONObject data) throws JSONException {
        SpotPictures spotPictures = new SpotPictures();
        spotPictures.setPagination(mapPagination(data.getJSONObject("pagination")));
        spotPictures.setTotalPhotos(data.getInt("totalPhotos"));
        spotPictures.setPhotos(mapPhotos(data.getJSONArray("photos")));
        return spotPictures;
    }

    private static Pagination mapPagination(JSONObject jsonObject) throws JSONException {
        Pagination pagination = new Pagination();
        pagination.setCurrentPage(jsonObject.getInt("currentPage"));
        pagination.setPerPage(jsonObject.getInt("perPage"));
        pagination.setTotalPages(jsonObject.getInt("totalPages"));
        return pagination;
    }

    /**
     * Only label, userThumb, userCity, userState and userCountry are optional; date, id, url,
     * thumb, userId, userName, likes, liked, comments and following must be present, or getString,
     * getInt or getBoolean throws and no array is returned. A non-object element throws
     * ClassCastException.
     */
    private static SpotPicture[] mapPhotos(JSONArray jsonArray) throws JSONException {
        SpotPicture[] photos = new SpotPicture[jsonArray.length()];
        JSONObject jo;
        for(int i=0; i < photos.length; i++){
            SpotPicture sp = new SpotPicture();
            jo = (JSONObject)jsonArray.get(i);
            if(jo.has("label")) sp.setLabel(jo.getString("label"));
            sp.setDate(jo.getString("date"));
            sp.setId(jo.getInt("id"));
            sp.setUrl(jo.getString("url"));
            sp.setThumb(jo.getString("thumb"));
            sp.setUserId(jo.getInt("userId"));
            sp.setUserName(jo.getString("userName"));
            if(jo.has("userThumb")) sp.setUserThumb(jo.getString("userThumb"));
            sp.setLikes(jo.getInt("likes"));
            sp.setLiked(jo.getBoolean("liked"));
            sp.setComments(jo.getInt("comments"));
            sp.setFollowing(jo.getBoolean("following"));
            if(jo.has("userCity")) sp.setUserCity(jo.getString("userCity"));
            if(jo.has("userState")) sp.setUserState(jo.getString("userState"));
            if(jo.has("userCountry")) sp.setUserCountry(jo.getString("userCountry"));

            photos[i] = sp;
        }
        return photos;
    }
}
