/*
 * Finds a valid heart rate packet in a raw byte buffer and holds the last reading across a few bad
 * buffers.
 */
package com.zalledor.upmove.sensor;

public class PolarHeartRateParser {

	private int lastHeartRate = 0;
	private int lastHeartRateCounter = 0;

	public PolarHeartRateParser() {
	}

	private boolean packetValid(byte[] dataLay2, int offset) {
		boolean headcmp = (dataLay2[offset] & 0xff) == 0xfe;
		// Checksum pair: byte 2 must equal 0xff minus byte 1, for example 0x1A with 0xE5.
		boolean clscmp = (dataLay2[offset + 2] & 0xff) == 0xff - (dataLay2[offset + 1] & 0xff);

		boolean hrvalid = (dataLay2[offset + 3] & 0xff) < 0x10;

		return headcmp && clscmp && hrvalid;
	}

	public int parseBuffer(byte[] dataLay2) {
		int heartrate = 0;
		boolean transmissionOk = false;
		for (int i = 0; i < dataLay2.length - 8; i++) {

			if (packetValid(dataLay2, i)) {
				transmissionOk = true;
				heartrate = dataLay2[i + 5] & 0xff;
				lastHeartRateCounter = 0;
				break;
			}
		}

		// keep the last value for a few invalid buffers before dropping to 0
		if (!transmissionOk) {
			// Counter values 0 to 5 repeat the last rate, so six bad buffers hold it and the
			// seventh returns 0 and resets.
			if (lastHeartRateCounter < 6) {
				heartrate = lastHeartRate;
				lastHeartRateCounter++;
			} else {
				heartrate = 0;
				lastHeartRateCounter = 0;
			}
		}
		lastHeartRate = heartrate;
		return heartrate;
	}
}
