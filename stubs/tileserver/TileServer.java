/*
 * Stands in for the map tile servers of the Internet in tests: serves a generated PNG tile (one
 * solid colour, taken from zoom, x and y) for each GET /<zoom>/<x>/<y>.png on 127.0.0.1, and counts
 * the requests per tile.
 */
package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class TileServer implements HttpHandler
{
	private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

	private final HttpServer m_server;
	private final int m_tileSize;
	private final Map<String, Integer> m_requests = new ConcurrentHashMap<String, Integer>();

	/** Starts the server on a free port of 127.0.0.1, serving tiles of _tileSize pixels. */
	public TileServer(int _tileSize) throws IOException
	{
		m_tileSize = _tileSize;
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/", this);
		m_server.setExecutor(Executors.newFixedThreadPool(2));
		m_server.start();
	}

	/** The base URL of the tiles, to which "zoom/x/y.png" is added. */
	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
	}

	/** The number of requests per tile, keyed "zoom/x/y". */
	public Map<String, Integer> getRequests()
	{
		return m_requests;
	}

	public void stop()
	{
		m_server.stop(0);
	}

	@Override
	public void handle(HttpExchange _exchange) throws IOException
	{
		final Matcher m = TILE.matcher(_exchange.getRequestURI().getPath());
		if (!m.matches()) {
			_exchange.sendResponseHeaders(404, -1);
			_exchange.close();
			return;
		}
		final int zoom = Integer.parseInt(m.group(1));
		final int x = Integer.parseInt(m.group(2));
		final int y = Integer.parseInt(m.group(3));
		m_requests.merge(zoom + "/" + x + "/" + y, 1, Integer::sum);
		final byte[] png = png(m_tileSize, (zoom * 40) & 0xff, (x * 70) & 0xff, (y * 110) & 0xff);
		_exchange.getResponseHeaders().set("Content-Type", "image/png");
		_exchange.sendResponseHeaders(200, png.length);
		final OutputStream out = _exchange.getResponseBody();
		out.write(png);
		out.close();
	}

	/** A square RGB PNG of one colour. */
	static byte[] png(int _size, int _r, int _g, int _b) throws IOException
	{
		final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		final DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
		for (int row = 0; row < _size; row++) {
			deflate.write(0);
			for (int col = 0; col < _size; col++) {
				deflate.write(_r);
				deflate.write(_g);
				deflate.write(_b);
			}
		}
		deflate.close();
		final ByteArrayOutputStream header = new ByteArrayOutputStream();
		final DataOutputStream h = new DataOutputStream(header);
		h.writeInt(_size);
		h.writeInt(_size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(file);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return file.toByteArray();
	}

	private static void chunk(DataOutputStream _out, String _type, byte[] _data) throws IOException
	{
		final CRC32 crc = new CRC32();
		crc.update(_type.getBytes("US-ASCII"));
		crc.update(_data);
		_out.writeInt(_data.length);
		_out.writeBytes(_type);
		_out.write(_data);
		_out.writeInt((int) crc.getValue());
	}
}
