/*
 * Both arrays hold 70 entries matched by index, and an id of 100000 or more pairs with itself
 * minus 100000.
 */
package com.zalledor.upmove.config;

/**
 * Holds the constants for the id icon and name mapping: {@link #DisplayArray} and
 * {@link #IconIdArray}
 * 
 */
public abstract class RoadMapC {
    /**
     * Index 12 holds 100003, matched by 3 at index 12 of IconIdArray, so the arrays must be
     * reordered together.
     */
    public static final int[] DisplayArray = {
	   1, 3, 5, 9, 10, 11, 12, 4, 6, 161, 163
	   , 2, 100003, 14, 15, 16, 19, 21, 30, 28
	   , 100005, 35, 36, 46, 40, 42, 50, 49, 100009, 57
	   , 58, 56, 61, 60, 73, 64, 100010, 77, 79
	   , 92, 96, 95, 94, 85, 100004, 140, 141, 147
	   , 142, 155, 149, 154, 100012, 121, 120, 119, 122
	   , 123, 129, 131, 100011, 98, 99, 105, 113, 117
	   , 108, 110, 162, 164
    };
    /**
     * Icon ids repeat, such as 3 at indexes 1 and 12.
     */
    public static final int[] IconIdArray = {
	   1, 3, 5, 9, 10, 11, 12, 4, 6, 161, 163, 2
	   , 3, 14, 15, 16, 19, 21, 30, 28, 5, 35
	   , 36, 46, 40, 42, 50, 49, 9, 57, 58, 56
	   , 61, 60, 73, 64, 10, 77, 79, 92, 96, 95
	   , 94, 85, 4, 140, 141, 147, 142, 155, 149, 154
	   , 12, 121, 120, 119, 122, 123, 129, 131, 11
	   , 98, 99, 105, 113, 117, 108, 110, 162, 164
    };
}
