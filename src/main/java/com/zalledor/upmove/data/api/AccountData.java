/*
 * Serializable holder for the account's member type id.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * Membership type of the logged-in user: 0 lite, 1 AppMover, 2 and 3 UpMover, 4 lite with
 * subscription. A new instance reads as 0.
 */
public class AccountData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 so getMembertypeid, which unboxes to int, has a value before any setter call.
     */
    private Integer membertypeid = 0;

    public int getMembertypeid() {
        return membertypeid;
    }

    public void setMembertypeid(int membertypeid) {
        this.membertypeid = membertypeid;
    }
}
