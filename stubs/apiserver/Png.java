package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the replacement of the app's API server (see ApiServer): the PNG images it serves, a
 * solid placeholder or a track's altitude profile.
 */
class Png
{
	/** An image of one colour (0xRRGGBB). */
	static byte[] solid(int _w, int _h, int _rgb)
	{
		int[] px = new int[_w * _h];
		java.util.Arrays.fill(px, _rgb);
		return encode(_w, _h, px);
	}

	/** The altitude over the distance of the points (lat, lon, ele), filled blue on white. */
	static byte[] profile(List<double[]> _pts, int _w, int _h)
	{
		double[] along = ApiService.along(_pts);
		double total = Math.max(1, along[along.length - 1]);
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double[] p : _pts) {
			if (!Double.isNaN(p[2])) {
				min = Math.min(min, p[2]);
				max = Math.max(max, p[2]);
			}
		}
		double range = Math.max(1, max - min);
		int[] px = new int[_w * _h];
		java.util.Arrays.fill(px, 0xFFFFFF);
		int i = 0;
		for (int x = 0; x < _w; x++) {
			double at = total * x / Math.max(1, _w - 1);
			while (i < _pts.size() - 1 && along[i + 1] < at) {
				i++;
			}
			double ele = _pts.get(i)[2];
			int top = Double.isNaN(ele) ? _h : (int) Math.round((_h - 1) * (1 - 0.9 * (ele - min) / range));
			for (int y = Math.max(0, top); y < _h; y++) {
				px[y * _w + x] = 0x1197D6;
			}
		}
		return encode(_w, _h, px);
	}

	private static byte[] encode(int _w, int _h, int[] _px)
	{
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < _h; y++) {
					z.write(0);
					for (int x = 0; x < _w; x++) {
						int c = _px[y * _w + x];
						z.write(c >> 16 & 255);
						z.write(c >> 8 & 255);
						z.write(c & 255);
					}
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(_w);
			h.writeInt(_h);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(png, "IHDR", header.toByteArray());
			chunk(png, "IDAT", raw.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream _out, String _type, byte[] _data) throws IOException
	{
		DataOutputStream d = new DataOutputStream(_out);
		byte[] type = _type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(_data);
		d.writeInt(_data.length);
		d.write(type);
		d.write(_data);
		d.writeInt((int) crc.getValue());
	}
}
