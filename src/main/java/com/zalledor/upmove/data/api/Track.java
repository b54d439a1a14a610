/*
 * Serializable bean describing one track: ids, lengths and elevation figures, timing, four Float
 * scores, image URLs, rating and counters, owner, category, road type shares and client version
 * strings. Each exposed field has a plain getter and setter pair that stores or returns the value
 * with no checks or conversion. A field therefore holds whatever the last setter call or
 * deserialization put there.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Date;

public class Track implements Serializable {
    /**
     * Every field is a wrapper, array or object reference, so any of them may be null; getters
     * pass null straight through, and unboxing such a result into int, float or boolean throws
     * NullPointerException.
     */
    private Integer id;
    private Integer length;
    /**
     * No method here reads lengthComplete, eleveationDifferenceComplete,
     * elevationDifferenceDownComplete or clientId, and only elevationDifferenceDownComplete has a
     * setter; the others change only through serialization or reflection.
     */
    private Integer lengthComplete;
    private Integer elevationDifference;
    private Integer elevationDifferenceDown;
    private Integer eleveationDifferenceComplete;
    private Integer elevationDifferenceDownComplete;
    private Integer duration;
    private String name;
    /**
     * created and lastUpdate are mutable Date objects stored and returned by reference, so a
     * caller that changes the returned Date also changes this track's value.
     */
    private Date created;
    private Date lastUpdate;
    private Integer driven;
    /**
     * fitness, technique, uphill, downhill and rating are Float values with no range enforced
     * here; whatever scale the sender uses is kept as given.
     */
    private Float fitness;
    private Float technique;
    private Float uphill;
    private Float downhill;
    private String mapPreviewUrl;
    private String thumbnailUrl;
    private String trackProfileImageUrl;
    private Float rating;
    /**
     * localGuides, downloads and driven are Integer counts that this class never increments; they
     * change only through their setters or deserialization.
     */
    private Integer localGuides;
    private Integer downloads;
    private String description;
    /**
     * isOwn is a Boolean and so has three states; getIsOwn may return null, and a check like if
     * (track.getIsOwn()) throws on null instead of treating it as false.
     */
    private Boolean isOwn;
    private User owner;
    private Integer categoryId;
    /**
     * roadTypesPercentage is shared by reference: getRoadTypesPercentage returns the same array
     * the setter received, so writing into one of its slots is seen by every holder of this track.
     */
    private RoadTypePercentage[] roadTypesPercentage;
    private Integer clientId;
    /**
     * Nothing in this class computes distanceToCurrentPosition; it holds only what
     * setDistanceToCurrentPosition or deserialization stored.
     */
    private Integer distanceToCurrentPosition;
    /**
     * The three version strings are kept as opaque text; no parsing or comparison happens here.
     */
    private String versionIOS;
    private String versionIPhone;
    private String versionApp;



    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Integer getDownloads() {
        return downloads;
    }

    public void setDownloads(Integer downloads) {
        this.downloads = downloads;
    }

    public Integer getDriven() {
        return driven;
    }

    public void setDriven(Integer driven) {
        this.driven = driven;
    }

    /**
     * duration and length are returned exactly as stored; this class fixes no unit for them.
     */
    public Integer getDuration() {
        return this.duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getElevationDifference() {
        return elevationDifference;
    }

    public void setElevationDifference(Integer elevationDifference) {
        this.elevationDifference = elevationDifference;
    }

    public Integer getElevationDifferenceDown() {
        return elevationDifferenceDown;
    }

    public void setElevationDifferenceDown(Integer elevationDifferenceDown) {
        this.elevationDifferenceDown = elevationDifferenceDown;
    }

    public void setElevationDifferenceDownComplete(Integer elevationDifferenceDownComplete) {
        this.elevationDifferenceDownComplete = elevationDifferenceDownComplete;
    }

    public Boolean getIsOwn() {
        return isOwn;
    }

    public void setIsOwn(Boolean isOwn) {
        this.isOwn = isOwn;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Integer getLength() {
        return this.length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getLocalGuides() {
        return localGuides;
    }

    public void setLocalGuides(Integer localGuides) {
        this.localGuides = localGuides;
    }

    public String getMapPreviewUrl() {
        return mapPreviewUrl;
    }

    public void setMapPreviewUrl(String mapPreviewUrl) {
        this.mapPreviewUrl = mapPreviewUrl;
    }

    /**
     * getOwner returns the stored User reference itself, so edits made through it affect this
     * track.
     */
    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTrackProfileImageUrl() {
        return trackProfileImageUrl;
    }

    public void setTrackProfileImageUrl(String trackProfileImageUrl) {
        this.trackProfileImageUrl = trackProfileImageUrl;
    }


    public Float getFitness() {
        return fitness;
    }

    public void setFitness(Float fitness) {
        this.fitness = fitness;
    }

    public Float getTechnique() {
        return technique;
    }

    public void setTechnique(Float technique) {
        this.technique = technique;
    }

    public Float getUphill() {
        return uphill;
    }

    public void setUphill(Float uphill) {
        this.uphill = uphill;
    }

    public Float getDownhill() {
        return downhill;
    }

    public void setDownhill(Float downhill) {
        this.downhill = downhill;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public RoadTypePercentage[] getRoadTypesPercentage() {
        return this.roadTypesPercentage;
    }

    public void setRoadTypesPercentage(RoadTypePercentage[] roadTypesPercentage) {
        this.roadTypesPercentage = roadTypesPercentage;
    }

    public Integer getDistanceToCurrentPosition() {
        return this.distanceToCurrentPosition;
    }

    public void setDistanceToCurrentPosition(Integer distanceToCurrentPosition) {
        this.distanceToCurrentPosition = distanceToCurrentPosition;
    }

    public String getVersionIOS() {
        return versionIOS;
    }

    public void setVersionIOS(String versionIOS) {
        this.versionIOS = versionIOS;
    }

    public String getVersionIPhone() {
        return versionIPhone;
    }

    public void setVersionIPhone(String versionIPhone) {
        this.versionIPhone = versionIPhone;
    }

    public String getVersionApp() {
        return versionApp;
    }

    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }
}
