/*
 * Request carrying a banner ad id and a count, set only through the constructor.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class UpdateShowBannerAdsParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer count;

    public UpdateShowBannerAdsParameter() {

    }

    /**
     * _id is the banner ad's id, _count how often it was shown.
     */
    public UpdateShowBannerAdsParameter(int _id, int _count) {
        this.id = _id;
        this.count = _count;
    }

    /**
     * Returns Integer, so both getters give null on an instance made with the no-argument
     * constructor.
     */
    public Integer getId() {
        return id;
    }

    public Integer getCount() {
        return count;
    }
}
