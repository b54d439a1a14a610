/*
 * Serializable request body for recording a purchase, filled once by its eight-argument
 * constructor; only purchaseIdentifier can be read back through a getter.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class AddPurchaseParameter implements Serializable {
    /**
     * The fixed serialVersionUID keeps previously serialized instances readable as long as this
     * number is unchanged.
     */
    private static final long serialVersionUID = -2475074827764713618L;


    private String purchaseIdentifier;
    private String versionOS;
    private String versionApp;
    private String versionDevice;
    private Integer clientId;
    private Integer platformId;
    private String price;
    private Integer transactionDate;

    /**
     * Arguments are stored in the order given with no validation, so a null argument simply leaves
     * its field null.
     */
    public AddPurchaseParameter(String _purchaseIdentifier, String _versionOS, String _versionApp, String _versionDevice, Integer _clientId, Integer _platformId, String _price, Integer _transactionDate) {
        this.purchaseIdentifier = _purchaseIdentifier;
        this.versionOS = _versionOS;
        this.versionApp = _versionApp;
        this.versionDevice = _versionDevice;
        this.clientId = _clientId;
        this.platformId = _platformId;
        this.price = _price;
        this.transactionDate = _transactionDate;
    }

    public String getPurchaseIdentifier() {
        return purchaseIdentifier;
    }
}
