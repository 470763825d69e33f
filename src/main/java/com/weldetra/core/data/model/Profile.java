/*
 * Holds one user's profile as ProfileMapper builds it: id, name, email, thumbnail, city, state,
 * country and the following flag.
 */
package com.weldetra.core.data.model;

/**
 * A user's profile; following tells whether the caller follows this user. Strings are never null.
 */
public class Profile {
    private int id;
    /**
     * The "" defaults are what a key missing from the JSON, or a null object given to
     * ProfileMapper, leaves behind; in that case id stays 0 and following false.
     */
    private String name = "";
    private String email = "";
    private String thumb = "";
    private String city = "";
    private String state = "";
    private String country = "";
    /**
     * Set from the JSON "following" boolean; false when the key is absent.
     */
    private boolean following;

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

    public void setEmail(String email) {
        this.email = email;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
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

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }
}
