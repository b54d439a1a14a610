package com.zalledor.upmove.sensor.util;

import java.util.ArrayList;

/**
 * insert the heart rate to list, arrange them and select the median value
 */
public class HeartRateUtilities {

	/** define how long the list should be for insert heart rate */
	public static final int MAXLENGTHOFLIST = 5;

	/**
	 * sort heart rate under insert method
	 * 
	 * @param _hearRateArray
	 */
	public static void insertSort(int[] _hearRateArray) {
		// Sorts ascending in place; equal values keep their order.
		int i, j, buf;
		for (i = 0; i < _hearRateArray.length; i++) {
			buf = _hearRateArray[i];
			j = i;
			while ((j > 0) && (_hearRateArray[j - 1] > buf)) {
				_hearRateArray[j] = _hearRateArray[j - 1];
				j--;
			}
			_hearRateArray[j] = buf;
		}
	}

	/**
	 * return the median value of heart rate array
	 * 
	 * @param _hearRateList
	 */
	public static int selectMedianValue(ArrayList<Integer> _hearRateList) {
		int[] hearRateArray = new int[_hearRateList.size()];
		// An empty list throws here.
		hearRateArray[0] = _hearRateList.get(0);

		for (int i = 0; i < _hearRateList.size(); i++) {
			hearRateArray[i] = _hearRateList.get(i);
		}
		// The returned index 2 needs at least three entries and is the median only with exactly
		// five.
		insertSort(hearRateArray);
		// middle element of a full list
		return hearRateArray[MAXLENGTHOFLIST / 2];
	}

	/**
	 * insert heart rate in the list
	 * 
	 * @param _hr
	 * @param _heartRateList
	 */
	public static void insertHeartRateToList(int _hr,
			ArrayList<Integer> _heartRateList) {
		_heartRateList.add(_hr);
		// Keeps the five newest values; the oldest, at index 0, is removed first.
		if (_heartRateList.size() > MAXLENGTHOFLIST) {
			_heartRateList.remove(0);
		}
	}
}
