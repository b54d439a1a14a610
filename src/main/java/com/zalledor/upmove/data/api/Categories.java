/*
 * Serializable category with an id, a display title, a sort order and four difficulty labels, each
 * readable and replaceable through its getter and setter; toString returns the title.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class Categories implements Serializable {
    /**
     * Boxed fields, so the setters accept null and the getters then return null.
     */
    private Integer id;
    private String title;
    private Integer order;
    /**
     * The four difficulty labels are plain strings, set by the constructor in order one to four.
     */
    private String track_difficulty1;
    private String track_difficulty2;
    private String track_difficulty3;
    private String track_difficulty4;

    /**
     * Takes id and order as ints and boxes them; the title and labels are stored as given.
     */
    public Categories(int _id, String _title, int _order, String _trackDif1, String _trackDif2,
            String _trackDif3, String _trackDif4) {
        id = _id;
        title = _title;
        order = _order;
        track_difficulty1 = _trackDif1;
        track_difficulty2 = _trackDif2;
        track_difficulty3 = _trackDif3;
        track_difficulty4 = _trackDif4;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getTrack_difficulty1() {
        return track_difficulty1;
    }

    public void setTrack_difficulty1(String track_difficulty1) {
        this.track_difficulty1 = track_difficulty1;
    }

    public String getTrack_difficulty2() {
        return track_difficulty2;
    }

    public void setTrack_difficulty2(String track_difficulty2) {
        this.track_difficulty2 = track_difficulty2;
    }

    public String getTrack_difficulty3() {
        return track_difficulty3;
    }

    public void setTrack_difficulty3(String track_difficulty3) {
        this.track_difficulty3 = track_difficulty3;
    }

    public String getTrack_difficulty4() {
        return track_difficulty4;
    }

    public void setTrack_difficulty4(String track_difficulty4) {
        this.track_difficulty4 = track_difficulty4;
    }

    /**
     * String conversion of a category yields its title, and a null title gives null.
     */
    @Override
    public String toString() {
        return title;
    }

}
