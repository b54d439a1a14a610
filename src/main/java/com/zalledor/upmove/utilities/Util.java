/*
 * Static helpers with no shared state; each method stands alone.
 */
package com.zalledor.upmove.utilities;

import java.io.File;
import java.util.ArrayList;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Small static helpers: splitting long strings for storage and upload, free space on a volume,
 * rounding, dp to pixel conversion, zero padding and a plain alert dialog.
 */
public class Util
{
	/** Length of the pieces that splitStringToArray cuts a string into. */
	private static final int CHUNK_SIZE = 4096;

	private Util()
	{
	}

	/**
	 * Cuts a string into pieces of CHUNK_SIZE characters (the last one may be shorter). Joining
	 * the pieces in order gives the string back unchanged. A surrogate pair is never split, so
	 * each piece is a valid string on its own.
	 * 
	 * @param _string
	 *            the string to split, e.g. a whole GPX document
	 * @return the pieces, an empty array for an empty or null string
	 */
	public static String[] splitStringToArray(String _string)
	{
		// A null string returns an empty array instead of throwing.
		if (_string == null || _string.length() == 0) {
			return new String[0];
		}
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int length = _string.length();
		while (start < length) {
			int end = Math.min(start + CHUNK_SIZE, length);
			// If the cut would fall between a high and a low surrogate, the piece is made one char
			// shorter. For a 4097-char string with a high surrogate at index 4095, the pieces are
			// 4095 and 2 chars long.
			if (end < length && Character.isHighSurrogate(_string.charAt(end - 1))) {
				end--;
			}
			parts.add(_string.substring(start, end));
			start = end;
		}
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Free space, in megabytes, on the volume that holds the given file. The file itself need not
	 * exist: its nearest existing parent folder is measured.
	 * 
	 * @param _file
	 *            a file on the volume to check
	 * @return available megabytes, 0 if the volume can't be read
	 */
	public static float megabytesAvailable(File _file)
	{
		File dir = _file;
		// getUsableSpace reports 0 for a path that does not exist, so the method climbs to the
		// nearest existing folder. If no ancestor exists, the result is 0.
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			return 0f;
		}
		// Bytes divided by 1,048,576: for example, 1,073,741,824 bytes gives 1024.0.
		return (float) (dir.getUsableSpace() / (1024.0 * 1024.0));
	}

	/**
	 * Rounds a value to the given number of decimal places, e.g. (12.345f, 1) gives 12.3f.
	 * 
	 * @param _value
	 * @param _decimals
	 * @return the rounded value
	 */
	public static float round(float _value, int _decimals)
	{
		double factor = Math.pow(10, _decimals);
		// For (12.345f, 1): the factor is 10, the product about 123.45 rounds to 123, and dividing
		// gives 12.3. Math.round rounds halves up.
		return (float) (Math.round(_value * factor) / factor);
	}

	/**
	 * Converts density independent pixels to pixels, rounded to the nearest pixel.
	 * 
	 * @param _density
	 *            the display density (DisplayMetrics.density)
	 * @param _dp
	 *            size in dp
	 * @return size in pixels
	 */
	public static int convertDPinPX(float _density, int _dp)
	{
		// Adding 0.5 before the cast rounds positive sizes: 3 dp at density 1.5 is 4.5 plus 0.5,
		// giving 5 px.
		return (int) (_dp * _density + 0.5f);
	}

	/**
	 * Pads a number with leading zeros to at least the given number of digits, e.g. (2, 5) gives
	 * "05", (2, 12) gives "12" and (1, 3) gives "3".
	 * 
	 * @param _digits
	 *            minimum number of digits
	 * @param _value
	 * @return the padded number
	 */
	public static String formatIntWithLeadingZeros(int _digits, int _value)
	{
		StringBuilder sb = new StringBuilder(Integer.toString(_value));
		// Numbers already at least _digits long come back unchanged.
		while (sb.length() < _digits) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * Shows a dialog with a title, a message and an OK button that closes it.
	 * 
	 * @param _ctx
	 *            the activity to show it in
	 * @param _title
	 * @param _message
	 */
	public static void showAlert(Context _ctx, String _title, String _message)
	{
		new AlertDialog.Builder(_ctx).setTitle(_title).setMessage(_message)
				.setPositiveButton("OK", null).show();
	}
}
