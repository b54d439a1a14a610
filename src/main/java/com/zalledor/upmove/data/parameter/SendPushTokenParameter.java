/*
 * Registration request with OS, app and device version strings, a client id, a device identifier
 * and a push token, all fixed by the six-argument constructor.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class SendPushTokenParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String versionOS;
    private String versionApp;
    private String versionDevice;
    private Integer clientId;
    private String deviceIdentifier;
    private String pushToken;

    /**
     * Leaves every field null.
     */
    public SendPushTokenParameter() {

    }

    /**
     * _clientId is an int, so the boxed field is never null on this path.
     */
    public SendPushTokenParameter(String _versionOS, String _versionApp, String _versionDevice, int _clientId,
            String _deviceIdentifier, String _pushToken) {
        this.versionOS = _versionOS;
        this.versionApp = _versionApp;
        this.versionDevice = _versionDevice;
        this.clientId = _clientId;
        this.deviceIdentifier = _deviceIdentifier;
        this.pushToken = _pushToken;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }
}
