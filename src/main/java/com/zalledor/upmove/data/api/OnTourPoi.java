/*
 * Serializable subclass of OnTour that adds no members of its own.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class OnTourPoi extends OnTour implements Serializable {
}
