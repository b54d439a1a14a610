/*
 * Serializable banner request holding an ads-enabled flag, a carrier name and a fullscreen flag
 * from the caller, plus platform, client, country and version fields that the constructor sets on
 * its own. Every field has a setter, so those constructor defaults can be overwritten after
 * construction.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetBannerAdsParameter implements Serializable {


    /**
     * The explicit serialVersionUID keeps the serialized form compatible while this value stays
     * the same.
     */
    private static final long serialVersionUID = -5101567447387653270L;
    private Boolean advertisementsEnabled;

    private String carrierName;

    private Boolean isFullscreen;

    private Integer homeCountryId;

    private Integer platformId;

    private Integer clientId;

    private String versionOS;

    private String versionApp;

    private String versionDevice;

    /**
     * The boolean arguments are autoboxed into the Boolean fields, so neither flag is null right
     * after construction; carriereName is stored as given and may be null.
     */
    public GetBannerAdsParameter(boolean isAdvertisementsEnabled, String carriereName, boolean isFullscreen) {
        advertisementsEnabled = isAdvertisementsEnabled;
        carrierName = carriereName;
        this.isFullscreen = isFullscreen;
        // homeCountryId, platformId and clientId always start at these fixed values and the three
        // version strings at null; only the setters change them.
        homeCountryId = 0;
        platformId = 2;
        clientId = 200;
        versionOS = null;
        versionApp = null;
        versionDevice = null;
    }

    /**
     * Despite the is prefix this returns a Boolean object, which is null after
     * setAdvertisementsEnabled(null); unboxing it in a condition would then throw.
     */
    public Boolean isAdvertisementsEnabled() {
        return advertisementsEnabled;
    }

    public void setAdvertisementsEnabled(Boolean advertisementsEnabled) {
        this.advertisementsEnabled = advertisementsEnabled;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public Boolean getIsFullscreen() {
        return isFullscreen;
    }

    public void setIsFullscreen(Boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
    }

    public Integer getHomeCountryId() {
        return homeCountryId;
    }

    public void setHomeCountryId(Integer homeCountryId) {
        this.homeCountryId = homeCountryId;
    }

    public Integer getPlatformId() {
        return platformId;
    }

    public void setPlatformId(Integer platformId) {
        this.platformId = platformId;
    }

    public Integer getClientId() {
        return clientId;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public String getVersionOS() {
        return versionOS;
    }

    public void setVersionOS(String versionOS) {
        this.versionOS = versionOS;
    }

    public String getVersionApp() {
        return versionApp;
    }

    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }

    public String getVersionDevice() {
        return versionDevice;
    }

    public void setVersionDevice(String versionDevice) {
        this.versionDevice = versionDevice;
    }
}
