/*
 * Stands in for achartengine's PointStyle (achartengine is served by no registry): how a series
 * marks its points; POINT draws a dot on each.
 */
package org.achartengine.chart;

public enum PointStyle
{
	/**
	 * Only POINT exists here; the library also has X, CIRCLE, TRIANGLE, SQUARE and DIAMOND.
	 */
	POINT
}
