/*
 * Holds one user as listed among friends: id, name, email and thumbnail, photo and video counts,
 * location parts, whether the caller follows them, and the uiid string. Every field starts empty
 * (null, 0 or false) and is set one by one through its setter, with no checks.
 */
package com.weldetra.core.data.model;

public class Friend {
    private int id;
    private String name;
    private String thumb;
    private String email;
    /**
     * Counts, not lists: plain ints that stay 0 until set.
     */
    private int photos;
    private int videos;
    /**
     * Unlike Profile and Spot, these location strings have no "" default and stay null until set.
     */
    private String city;
    private String state;
    private String country;
    private boolean following;
    private String uiid;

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

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public int getVideos() {
        return videos;
    }

    public void setVideos(int videos) {
        this.videos = videos;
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

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setUiid(String uiid) {
        this.uiid = uiid;
    }
}
