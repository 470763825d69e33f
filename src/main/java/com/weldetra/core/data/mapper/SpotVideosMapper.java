/*
 * Converts a JSON page of spot videos into a SpotVideos object: paging data, the overall video
 * count and one SpotVideo per array element, kept in array order. Every video needs all of its
 * required keys, including screen, which photos do not have; one video missing any of them makes
 * the whole call throw JSONException.
 */
package com.weldetra.core.data.mapper;

import com.weldetra.core.data.model.Pagination;
import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.core.data.model.SpotVideos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotVideosMapper {
    /**
     * totalVideos comes from its own key, so it can exceed the number of videos mapped for this
     * page.
     */
    public static SpotVideos mapResult(JSONObject data) throws JSONException {
        SpotVideos spotVideos = new SpotVideos();
        spotVideos.setPagination(mapPagination(data.getJSONObject("pagination")));
        spotVideos.setTotalVideos(data.getInt("totalVideos"));
        spotVideos.setVideos(mapVideos(data.getJSONArray("videos")));
        return spotVideos;
    }

    /**
     * All three paging values are required; a missing one throws before any video is read.
     */
    private static Pagination mapPagination(JSONObject jsonObject) throws JSONException {
        Pagination pagination = new Pagination();
        pagination.setCurrentPage(jsonObject.getInt("currentPage"));
        pagination.setPerPage(jsonObject.getInt("perPage"));
        pagination.setTotalPages(jsonObject.getInt("totalPages"));
        return pagination;
    }

    /**
     * Only label, userThumb, userCity, userCountry and userState are optional.
     */
    private static SpotVideo[] mapVideos(JSONArray jsonArray) throws JSONException {
        SpotVideo[] videos = new SpotVideo[jsonArray.length()];
        JSONObject jo;
        for(int i=0; i < videos.length; i++){
            SpotVideo v = new SpotVideo();
            // A non-object element throws ClassCastException instead of JSONException.
            jo = (JSONObject)jsonArray.get(i);
            v.setId(jo.getInt("id"));
            v.setFollowing(jo.getBoolean("following"));
            v.setComments(jo.getInt("comments"));
            v.setLikes(jo.getInt("likes"));
            v.setDate(jo.getString("date"));
            if(jo.has("label")) v.setLabel(jo.getString("label"));
            v.setLiked(jo.getBoolean("liked"));
            v.setScreen(jo.getString("screen"));
            v.setThumb(jo.getString("thumb"));
            v.setUrl(jo.getString("url"));
            v.setUserName(jo.getString("userName"));
            v.setUserId(jo.getInt("userId"));
            if(jo.has("userThumb")) v.setUserThumb(jo.getString("userThumb"));
            if(jo.has("userCity")) v.setUserCity(jo.getString("userCity"));
            if(jo.has("userCountry")) v.setUserCountry(jo.getString("userCountry"));
            if(jo.has("userState")) v.setUserState(jo.getString("userState"));
            videos[i] = v;
        }
        return videos;
    }
}
