/*
 * Serializable request pairing a MyMessage with an Integer array of recipient user ids; the
 * constructor takes the recipients first and the message second.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.MyMessage;

import java.io.Serializable;

public class SendMessageParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private MyMessage myMessage;

    /**
     * The array is stored and returned by reference, so later writes into the caller's array
     * change the recipients held here.
     */
    private Integer[] to;

    public SendMessageParameter() {

    }

    public SendMessageParameter(Integer[] _toUserIDs, MyMessage _message) {

        this.myMessage = _message;

        to = _toUserIDs;
    }

    public Integer[] getTo() {
        return to;
    }

    public void setTo(Integer[] to) {
        this.to = to;
    }

    public MyMessage getMyMessage() {
        return myMessage;
    }

    public void setMyMessage(MyMessage _myMessage) {
        this.myMessage = _myMessage;
    }
}
