/*
 * Pairs a road map id with a resource id.
 */
package com.zalledor.upmove.data;

public class RoadMapIntern {
	private int m_id;
	private int m_resourceId;
	
	public RoadMapIntern(int _id, int _resourceId) {
		m_id = _id;
		m_resourceId = _resourceId;
	}
	
	public int getId() {
		return m_id;
	}
	/**
	 * The Integer argument is unboxed into an int field, so null throws NullPointerException;
	 * setResourceId does the same.
	 */
	public void setId(Integer id) {
		m_id = id;
	}
	public int getResourceId() {
		return m_resourceId;
	}
	public void setResourceId(Integer resourceId) {
		m_resourceId = resourceId;
	}
}
