/*
 * Serializable request carrying a Long lastSynced marker, null after the no-argument constructor;
 * the other constructor and setLastSynced store any Long given.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetCommunityMessagesParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long lastSynced;

    public GetCommunityMessagesParameter() {

    }

    public GetCommunityMessagesParameter(Long _lastSynced) {

        this.lastSynced = _lastSynced;

    }

    public Long getLastSynced() {
        return lastSynced;
    }

    public void setLastSynced(Long lastSynced) {
        this.lastSynced = lastSynced;
    }
}
