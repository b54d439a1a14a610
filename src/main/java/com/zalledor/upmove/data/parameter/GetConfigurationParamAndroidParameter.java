/*
 * Request parameter carrying only a client id; the field is null until setClientId runs and has no
 * getter.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetConfigurationParamAndroidParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer clientId;

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }
}
