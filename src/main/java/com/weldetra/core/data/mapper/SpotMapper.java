/*
 * Converts a JSON page of spots into a Spots object holding the paging data, the overall spot
 * count and one Spot per array element, in array order. Scalar spot fields and a nested tip and
 * obstacle list are copied only when their key is present. Each Spot also gets a distance,
 * computed from its coordinates to the position read from Map.getInstance() when the page is
 * mapped.
 */
package com.weldetra.core.data.mapper;

import android.location.Location;

import com.weldetra.core.data.model.Pagination;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.SpotTip;
import com.weldetra.core.data.model.Spots;
import com.weldetra.ui.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotMapper {

    /**
     * The keys pagination, totalSpots and spots are required; getJSONObject, getInt and
     * getJSONArray throw JSONException if one is missing or has the wrong type, and no partial
     * Spots is returned.
     */
    public static Spots mapResult(JSONObject data) throws JSONException {
        Spots places = new Spots();
        places.setPagination(mapPagination(data.getJSONObject("pagination")));
        places.setTotalSpots(data.getInt("totalSpots"));
        places.setSpots(mapSpots(data.getJSONArray("spots")));
        return places;
    }

    private static Pagination mapPagination(JSONObject jsonObject) throws JSONException {
        Pagination pagination = new Pagination();
        pagination.setCurrentPage(jsonObject.getInt("currentPage"));
        pagination.setPerPage(jsonObject.getInt("perPage"));
        pagination.setTotalPages(jsonObject.getInt("totalPages"));
        return pagination;
    }

    private static Spot[] mapSpots(JSONArray jsonArray) throws JSONException {
        Spot[] spots = new Spot[jsonArray.length()];
        // The reference position is read once per call, so every spot in one page is measured
        // against the same coordinates.
        Location myLoc = new Location("");
        myLoc.setLatitude(Map.getInstance().getLat());
        myLoc.setLongitude(Map.getInstance().getLon());

        // One Location is reused for all spots; both coordinates are overwritten on each pass
        // before distanceTo reads them, so nothing carries over from the previous spot.
        Location spotLoc = new Location("");
        JSONObject jsonObject;
        for(int i=0; i < spots.length; i++){
            Spot spot = new Spot();
            // A non-object element throws ClassCastException rather than JSONException.
            jsonObject = (JSONObject)jsonArray.get(i);
            // A missing key leaves its setter uncalled, so that Spot field keeps whatever value
            // Spot itself starts with.
            if(jsonObject.has("address")) spot.setAddress(jsonObject.getString("address"));
            if(jsonObject.has("id")) spot.setId(jsonObject.getInt("id"));
            if(jsonObject.has("information")) spot.setInformation(jsonObject.getString("information"));
            if(jsonObject.has("lat")) spot.setLat(jsonObject.getDouble("lat"));
            if(jsonObject.has("lon")) spot.setLon(jsonObject.getDouble("lon"));
            if(jsonObject.has("name")) spot.setName(jsonObject.getString("name"));
            if(jsonObject.has("obstacles"))  spot.setObstacles(mapObstacles(jsonObject.getJSONArray("obstacles")));
            if(jsonObject.has("photos")) spot.setPhotos(jsonObject.getString("photos"));
            if(jsonObject.has("videos")) spot.setVideos(jsonObject.getString("videos"));
            if(jsonObject.has("rate")) spot.setRate(jsonObject.getString("rate"));
            if(jsonObject.has("type")) spot.setType(jsonObject.getString("type"));
            if(jsonObject.has("thumb")) spot.setThumb(jsonObject.getString("thumb"));
            if(jsonObject.has("thumbAnnotation")) spot.setThumbAnnotation(jsonObject.getString("thumbAnnotation"));
            if(jsonObject.has("pin")) spot.setPin(jsonObject.getString("pin"));
            if(jsonObject.has("city")) spot.setCity(jsonObject.getString("city"));
            if(jsonObject.has("state")) spot.setState(jsonObject.getString("state"));
            if(jsonObject.has("country")) spot.setCountry(jsonObject.getString("country"));
            if(jsonObject.has("tip")) {
                spot.setTip(mapTip(jsonObject.getJSONObject("tip")));
            }

            // This runs even when lat or lon were absent, so such a spot still gets a distance
            // from its unset coordinates; distanceTo returns metres as a float.
            spotLoc.setLatitude(spot.getLat());
            spotLoc.setLongitude(spot.getLon());
            spot.setDistance(spotLoc.distanceTo(myLoc));
            spots[i] = spot;
        }
        return spots;
    }

    private static Integer[] mapObstacles(JSONArray obstacles) throws JSONException {
        Integer[] obstaclesInt = new Integer[obstacles.length()];
        for(int i=0; i < obstaclesInt.length; i++){
            obstaclesInt[i] = obstacles.getInt(i);
        }
        return obstaclesInt;
    }

    /**
     * The JSON key userName is stored through setName; each tip field is set only when present.
     */
    private static SpotTip mapTip(JSONObject jsonObject) throws JSONException {
        SpotTip tip = new SpotTip();
        if(jsonObject.has("comment")) tip.setComment(jsonObject.getString("comment"));
        if(jsonObject.has("userName")) tip.setName(jsonObject.getString("userName"));
        if(jsonObject.has("date")) tip.setDate(jsonObject.getString("date"));
        return tip;
    }
}
