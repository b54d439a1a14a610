package com.zalledor.upmove.sensor;

/**
 * ANT Channel Configuration. Holds the status of the channel.
 */
public class ChannelConfiguration {

	/** Transmission Type */
	public byte TransmissionType;

	/** ANT Device Type */
	public byte deviceType;

	/** Device Number */
	public short deviceNumber;

	/** Channel Period */
	public short period;

	/** ANT Frequency */
	public byte freq;

	/** Channel Proximity Search */
	public byte proxSearch;

	/** Boolean telling whether or not the channel is currently initializing */
	public boolean isInitializing = false;

	/** Boolean telling whether or not the channel is currently deinitializing */
	public boolean isDeinitializing = false;
}
