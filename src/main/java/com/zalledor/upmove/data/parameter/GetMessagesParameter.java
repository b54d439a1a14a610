/*
 * Serializable request with a Date lastSynced and a Boolean onlyNew flag, both null after the
 * no-argument constructor.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;
import java.util.Date;

public class GetMessagesParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date lastSynced;

    private Boolean onlyNew;

    public GetMessagesParameter() {

    }

    /**
     * The argument order is (onlyNew, lastSync), the reverse of the field order, so callers must
     * pass the flag first.
     */
    public GetMessagesParameter(Boolean _onlyNew, Date _lastSync) {

        this.lastSynced = _lastSync;
        this.onlyNew = _onlyNew;
    }

    public Date getLastSynced() {
        return lastSynced;
    }

    public void setLastSynced(Date lastSynced) {
        this.lastSynced = lastSynced;
    }

    public Boolean getOnlyNew() {
        return onlyNew;
    }

    public void setOnlyNew(Boolean onlyNew) {
        this.onlyNew = onlyNew;
    }
}
