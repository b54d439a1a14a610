package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * Parameter class that holds the topicId of the topic that is to be viewed.
 * Used as request input paramter for ViewForumTopicActivity.
 */
public class ViewForumTopicParameter implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Boxed so that an unset id (null) differs from id 0. It stays null after the empty
	 * constructor until setTopicId is called.
	 */
	private Integer topicId = null;

	/**
	 * Empty standard constructor.
	 */
	public ViewForumTopicParameter() {
	}

	/**
	 * Parametrized constructor.
	 * 
	 * @param _topicId the topicId of the topic that is to be viewed.
	 */
	public ViewForumTopicParameter(Integer _topicId) {
		this.topicId = _topicId;
	}

	/**
	 * @return the topicId
	 */
	public Integer getTopicId() {
		return topicId;
	}

	/**
	 * @param topicId
	 *            the topicId to set
	 */
	public void setTopicId(Integer topicId) {
		this.topicId = topicId;
	}

}
