/*
 * Serializable entry with a name, a user, an address, a category id, a description and a thumbnail
 * URL; it has the fields of Event without the two dates and, like Event, checks nothing in its
 * setters.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class OnTour implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The User and POILocation are kept by reference, and the getters return the same objects.
     */
    private User user;
    private POILocation location;
    /**
     * Boxed, so getCategoryId returns null when unset.
     */
    private Integer categoryId;
    private String description;
    private String thumbnailUrl;

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public POILocation getLocation() {
        return location;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setLocation(POILocation location) {
        this.location = location;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
