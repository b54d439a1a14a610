/*
 * Serializable record of an event: name, its user, an address, start and end dates, description,
 * category id and thumbnail URL, exposed through plain getters and setters with no validation.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Date;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private User user;
    private POILocation location;
    /**
     * The Date objects are stored and returned as the same references, so changing a returned Date
     * changes this event, and nothing here checks that the end follows the start.
     */
    private Date dateStart;
    private Date dateEnd;
    private String description;
    /**
     * Boxed, so getCategoryId returns null for an event whose category was never set.
     */
    private Integer categoryId;
    /**
     * Kept as a plain string; nothing here checks that it is a well-formed URL.
     */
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

    public Date getDateStart() {
        return dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public String getDescription() {
        return description;
    }

    public Integer getCategoryId() {
        return categoryId;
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

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
