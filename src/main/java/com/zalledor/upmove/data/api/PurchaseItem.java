/*
 * Serializable holder for one purchase identifier, which getName returns and setName replaces; the
 * field stays null until setName is called.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class PurchaseItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String purchaseIdentifier;

    public String getName() {
        return purchaseIdentifier;
    }

    public void setName(String _purchaseIdentifier) {
        this.purchaseIdentifier = _purchaseIdentifier;
    }

}
