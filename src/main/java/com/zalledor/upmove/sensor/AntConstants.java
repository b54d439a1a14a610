package com.zalledor.upmove.sensor;

/**
 * Wildcard and other common constants
 */
public class AntConstants {
	/**
	 * Wildcard ID. When used as a Device ID, it will pair any ANT device
	 */
	public static final short WILDCARD = 0;

	/**
	 * Default buffer threshold. Data will be sent once the buffer is this much
	 * full
	 */
	public static final short DEFAULT_BUFFER_THRESHOLD = 0;

	/**
	 * Default bin number
	 */
	public static final byte DEFAULT_BIN = 7;

	/**
	 * Private so this holder of constants is never instantiated; use the static fields directly.
	 */
	private AntConstants() {
	}
}
