/*
 * Serializable sign-up request holding an email, a favorite sports code, a newsletter flag, a
 * nickname, a password, a udid and a home country id; the constructor sets all seven, and each has
 * a getter and a setter.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class RegisterParameter implements Serializable{
	private String email;
    /**
     * favoriteSports is a single Integer; this class does not interpret or range-check it.
     */
    private Integer favoriteSports;
    /**
     * newsletter is a Boolean, so getNewsletter returns null when null was passed, and unboxing it
     * without a check throws NullPointerException.
     */
    private Boolean newsletter;
    private String nickname;
    private String password;
    private String udid;
    private Integer homeCountryId;
    
    /**
     * Arguments are copied in order with no validation, so empty or null strings pass through
     * unchanged; _homeCountryId is an int and gets boxed, which keeps homeCountryId non-null until
     * setHomeCountryId(null).
     */
    public RegisterParameter(String email, Integer favoriteSports,
                             Boolean newsletter, String nickname, String password, String udid, int _homeCountryId) {
        this.email = email;
        this.favoriteSports = favoriteSports;
        this.newsletter = newsletter;
        this.nickname = nickname;
        this.password = password;
        this.udid = udid;
        this.homeCountryId = _homeCountryId;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getFavoriteSports() {
        return favoriteSports;
    }
    public void setFavoriteSports(Integer favoriteSports) {
        this.favoriteSports = favoriteSports;
    }

    public Boolean getNewsletter() {
        return newsletter;
    }
    public void setNewsletter(Boolean newsletter) {
        this.newsletter = newsletter;
    }

 	public String getNickname() {
 	    return nickname;
 	}
 	public void setNickname(String nickname) {
 	    this.nickname = nickname;
 	}
 	public String getPassword() {
	    return password;
	}
	public void setPassword(String password) {
	    this.password = password;
	}
	public String getUdid() {
	    return udid;
	}
	public void setUdid(String udid) {
	    this.udid = udid;
	}
	public Integer getHomeCountryId() {
	    return homeCountryId;
	}
	public void setHomeCountryId(Integer homeCountryId) {
	    this.homeCountryId = homeCountryId;
	}
}
