/*
 * Serializable public-field holder for banner image URLs, link URL, id, display durations and a
 * show-once flag.
 */
package com.zalledor.upmove.data;

import java.io.Serializable;

public class BannerAd implements Serializable {
    public String bannerUrl;
    public String[] bannerUrls;
    public String linkUrl;
    public Integer id;
    public Integer displayDuration;
    public Integer displayDurationMilliseconds;
    public Boolean onlyShowOnce;
}
