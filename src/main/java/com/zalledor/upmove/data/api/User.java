/*
 * Public profile of a user: nickname, image URL, optional rating and id.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private String nickName;
    /**
     * Has no setter, so getImageUrl returns null on instances built only through these methods.
     */
    private String imageUrl;
    private Float rating;
    /**
     * Boxed id; null until setId.
     */
    private Integer id;

    public String getNickName() {
        return nickName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * May be null when the user has no rating.
     */
    public Float getRating() {
        return rating;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }
}
