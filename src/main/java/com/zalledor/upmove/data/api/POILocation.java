/*
 * Postal address as street, postal code and city strings; all start null and are set
 * independently, so any part may be missing.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class POILocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String street;
    /**
     * A string rather than a number, so leading zeros and letters are kept as given.
     */
    private String postalCode;
    private String city;

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
