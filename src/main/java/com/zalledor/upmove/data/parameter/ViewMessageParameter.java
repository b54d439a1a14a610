package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * Parameter class that holds the messageId of the message that is to be viewed.
 * Used as request input paramter for ViewMessageActivity.
 */
public class ViewMessageParameter implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Boxed so that an unset id (null) differs from id 0. It stays null after the empty
	 * constructor until setMessageId is called.
	 */
	private Integer messageId = null;

	/**
	 * Empty standard constructor.
	 */
	public ViewMessageParameter() {
	}
	
	/**
	 * Parametrized constructor.
	 * 
	 * @param _msgID the messageId that is to be fetched from the server.
	 */
	public ViewMessageParameter(Integer _msgID) {
		this.messageId = _msgID;
	}

	/**
	 * @return the messageId
	 */
	public Integer getMessageId() {
		return messageId;
	}
	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

}
