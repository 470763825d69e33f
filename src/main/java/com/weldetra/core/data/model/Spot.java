/*
 * Holds one spot from the API: name, address, information and coordinates, obstacle ids, photo,
 * video and rate counts, type and image paths, location parts, a tip and a distance. The count
 * setters take strings and turn them into ints through toInt, and getLocation builds one display
 * line from city, state and country.
 */
package com.weldetra.core.data.model;

/**
 * A spot as listed by the API. photos, videos and rate arrive as strings and are kept as ints
 * (0 when missing or not a number); city, state, country and tip are never null.
 */
public class Spot {
    private int id;
    private String name;
    private String address;
    private String information;
    private double lat;
    private double lon;
    /**
     * Only ids, as Integer objects; it has no default, so it stays null until setObstacles is
     * called.
     */
    private Integer[] obstacles;
    private int photos;
    private int videos;
    private int rate;
    private String type;
    private String thumb;
    private String thumbAnnotation;
    private String pin;
    private String city = "";
    private String state = "";
    private String country = "";
    /**
     * Starts as an empty SpotTip, so getTip returns an object even when the API sent none.
     */
    private SpotTip tip = new SpotTip();
    /**
     * Set apart from the API fields through setDistance; 0 until then.
     */
    private float distance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public Integer[] getObstacles() {
        return obstacles;
    }

    public void setObstacles(Integer[] obstacles) {
        this.obstacles = obstacles;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = toInt(photos);
    }

    public int getVideos() {
        return videos;
    }

    public void setVideos(String videos) {
        this.videos = toInt(videos);
    }

    public int getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = toInt(rate);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumbAnnotation() {
        return thumbAnnotation;
    }

    public void setThumbAnnotation(String thumbAnnotation) {
        this.thumbAnnotation = thumbAnnotation;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The city, then " - ", then state and country joined by "/"; empty parts and their separators
     * are left out, so a spot with none of the three gives "".
     */
    public String getLocation() {
        // For example state "" and country "France" give region "France", while "Ile" and "France"
        // give "Ile/France". length() is called on all three parts, so none of them may be set to
        // null.
        String region = state.length() > 0 && country.length() > 0 ? state + "/" + country : state + country;
        // With city "Lyon" and region "France" the result is "Lyon - France"; with city "" it is
        // just "France".
        return city.length() > 0 && region.length() > 0 ? city + " - " + region : city + region;
    }

    public SpotTip getTip() {
        return tip;
    }

    public void setTip(SpotTip tip) {
        this.tip = tip;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so null, "", " 3" (it does
     * not trim) and "4.5" all give 0, while "12" gives 12 and "-2" gives -2.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
