/*
 * Callback pair: announce a task's total count, then report progress.
 */
package com.zalledor.upmove.asynctask;

public interface AsyncTaskProgressListener
{
	/**
	 * 
	 * @param _totalCount
	 */
	public void onProgressStart(int _totalCount);

	/**
	 * 
	 * @param _progress
	 */
	public void onProgressUpdate(int _progress);
}
