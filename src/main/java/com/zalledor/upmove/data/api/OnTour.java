package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class OnTour implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private User user;
    private POILocation location;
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
}
