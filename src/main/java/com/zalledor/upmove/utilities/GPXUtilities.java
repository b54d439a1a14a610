/*
 * Converts between GPX text and a small in-memory model: a GPXFile holding tracks, segments and
 * points, plus author and bounds. Reading runs loadGPXFile or loadGPXfromString into load, which
 * sets up a namespace-aware pull parser and owns closing the input. load hands over to parse,
 * which walks the events with a stack of open element names so each child is read according to its
 * parent. parse then fills in bounds from the points when the document had none. parseTime reads
 * times, and writeGpxToString writes the inverse; it writes a time only when it is nonzero,
 * matching the reader's use of 0 for none.
 */
package com.zalledor.upmove.utilities;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

import android.util.Log;
import android.util.Xml;

/**
 * Reads and writes GPX 1.1 documents: tracks with their names, track segments and track points
 * (latitude, longitude, elevation and time), the author and the bounds of the metadata. GPX 1.0
 * documents are read as well (author and bounds directly below the root element).
 */
public class GPXUtilities
{
	private static final String TAG = GPXUtilities.class.getSimpleName();

	/**
	 * Written as the root's default namespace. The reader never checks it and matches local names
	 * only.
	 */
	private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

	/**
	 * One track point. Time is in milliseconds since 1970 (0 if the point has none), elevation in
	 * metres (0 if the point has none).
	 */
	public static class WptPt implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public double lat;
		public double lon;
		public double ele;
		public long time;

		public WptPt()
		{
		}
	}

	/**
	 * A run of track points without a gap.
	 */
	public static class TrkSegment
	{
		public List<WptPt> points = new ArrayList<WptPt>();

		public TrkSegment()
		{
		}
	}

	/**
	 * A named track made of segments.
	 */
	public static class Track
	{
		public String name;
		public List<TrkSegment> segments = new ArrayList<TrkSegment>();

		public Track()
		{
		}
	}

	/**
	 * The area a GPX document covers, in degrees.
	 */
	public static class Bounds
	{
		public double minlat;
		public double minlong;
		public double maxlat;
		public double maxlong;

		public Bounds()
		{
		}
	}

	/**
	 * A whole GPX document.
	 */
	public static class GPXFile
	{
		public String author;
		/**
		 * Starts as an object rather than null, so parse can assign its fields directly.
		 */
		public Bounds bounds = new Bounds();
		public List<Track> tracks = new ArrayList<Track>();

		public GPXFile()
		{
		}
	}

	private GPXUtilities()
	{
	}

	/**
	 * Reads a GPX document from a stream (UTF-8 unless the document says otherwise).
	 * 
	 * @param _in
	 *            the document
	 * @param _keepOpen
	 *            false closes the stream when the document has been read, true leaves that to the
	 *            caller
	 * @return the document, or null if the stream holds no readable GPX
	 */
	public static GPXFile loadGPXFile(InputStream _in, boolean _keepOpen)
	{
		return load(_in, _keepOpen);
	}

	/**
	 * Reads a GPX document from characters, e.g. a StringReader over the joined track data.
	 * 
	 * @param _reader
	 *            the document
	 * @param _keepOpen
	 *            false closes the reader when the document has been read, true leaves that to the
	 *            caller
	 * @return the document, or null if the reader holds no readable GPX
	 */
	public static GPXFile loadGPXfromString(Reader _reader, boolean _keepOpen)
	{
		return load(_reader, _keepOpen);
	}

	/**
	 * Reads a GPX document from an InputStream or a Reader.
	 */
	private static GPXFile load(Closeable _input, boolean _keepOpen)
	{
		if (_input == null) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces processed, getName returns the local name, so elements in the GPX
			// namespace or under a prefix still match "trk", "trkpt" and the rest.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			if (_input instanceof InputStream) {
				// A null encoding lets the parser take the encoding from the XML declaration.
				parser.setInput((InputStream) _input, null);
			} else {
				parser.setInput((Reader) _input);
			}
			return parse(parser);
		} catch (Exception e) {
			// Any failure gives null instead of a partly filled file: malformed XML, an unparsable
			// number, or a missing lat or lon attribute (trim on null throws).
			Log.w(TAG, "no readable GPX: " + e);
			return null;
		} finally {
			// Runs on success and failure alike, so a stream the caller did not keep open is
			// always closed.
			if (!_keepOpen) {
				try {
					_input.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	/**
	 * Reads the document the parser is set to. The root element must be gpx, otherwise the
	 * result is null. Without a bounds element the bounds are taken from the track points.
	 */
	private static GPXFile parse(XmlPullParser _parser) throws Exception
	{
		GPXFile gpx = new GPXFile();
		boolean hasRoot = false;
		boolean hasBounds = false;
		// The pattern stops at the seconds; parseTime reads any fraction and offset itself. With
		// the UTC zone, a time without an offset counts as UTC.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// names of the open elements, the innermost last
		ArrayList<String> open = new ArrayList<String>();
		Track track = null;
		TrkSegment segment = null;
		WptPt point = null;

		int event = _parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String tag = _parser.getName();
				// Null only while no element is open, that is, for the root element.
				String parent = open.isEmpty() ? null : open.get(open.size() - 1);

				// The first start tag must be gpx. Any other root ends parsing at once with null.
				if (parent == null && !"gpx".equals(tag)) {
					Log.w(TAG, "not a GPX document, root element: " + tag);
					return null;
				}
				hasRoot = true;

				boolean textRead = false;
				if ("trk".equals(tag)) {
					track = new Track();
					// Clearing the segment keeps points of this track out of a segment of the
					// previous track.
					segment = null;
					gpx.tracks.add(track);
				} else if ("trkseg".equals(tag) && track != null) {
					segment = new TrkSegment();
					track.segments.add(segment);
				} else if ("trkpt".equals(tag) && track != null) {
					// A trkpt directly inside trk gets an implicit segment. Following such points
					// reuse it until a trkseg end clears it.
					if (segment == null) {
						segment = new TrkSegment();
						track.segments.add(segment);
					}
					point = new WptPt();
					// Elevation and time stay 0 unless ele or time children follow.
					point.lat = Double.parseDouble(_parser.getAttributeValue(null, "lat").trim());
					point.lon = Double.parseDouble(_parser.getAttributeValue(null, "lon").trim());
					segment.points.add(point);
				} else if ("ele".equals(tag) && "trkpt".equals(parent) && point != null) {
					// nextText reads up to and including the END_TAG. A blank ele leaves the
					// elevation at 0.
					String text = _parser.nextText().trim();
					textRead = true;
					if (text.length() > 0) {
						point.ele = Double.parseDouble(text);
					}
				} else if ("time".equals(tag) && "trkpt".equals(parent) && point != null) {
					point.time = parseTime(_parser.nextText(), timeFormat);
					textRead = true;
				} else if ("name".equals(tag) && "trk".equals(parent) && track != null) {
					track.name = _parser.nextText().trim();
					textRead = true;
				} else if ("author".equals(tag) && "gpx".equals(parent)) {
					// GPX 1.0: the author is text
					gpx.author = _parser.nextText().trim();
					textRead = true;
				} else if ("name".equals(tag) && "author".equals(parent)) {
					// GPX 1.1: metadata/author/name
					gpx.author = _parser.nextText().trim();
					textRead = true;
				} else if ("bounds".equals(tag)) {
					gpx.bounds.minlat = Double.parseDouble(_parser.getAttributeValue(null, "minlat").trim());
					gpx.bounds.minlong = Double.parseDouble(_parser.getAttributeValue(null, "minlon").trim());
					gpx.bounds.maxlat = Double.parseDouble(_parser.getAttributeValue(null, "maxlat").trim());
					gpx.bounds.maxlong = Double.parseDouble(_parser.getAttributeValue(null, "maxlon").trim());
					hasBounds = true;
				}
				// Elements read with nextText already had their END_TAG consumed. Pushing them
				// would leave entries the END_TAG branch never pops, and later elements would get
				// a wrong parent.
				if (!textRead) {
					open.add(tag);
				}
			} else if (event == XmlPullParser.END_TAG) {
				// Clearing track, segment or point when it closes stops later siblings from
				// attaching to an element that has already ended.
				String tag = open.remove(open.size() - 1);
				if ("trk".equals(tag)) {
					track = null;
					segment = null;
				} else if ("trkseg".equals(tag)) {
					segment = null;
				} else if ("trkpt".equals(tag)) {
					point = null;
				}
			}
			event = _parser.next();
		}

		if (!hasRoot) {
			Log.w(TAG, "not a GPX document, no root element");
			return null;
		}
		// Bounds read from the document are kept even when the points lie outside them.
		if (!hasBounds) {
			setBoundsFromPoints(gpx);
		}
		return gpx;
	}

	/**
	 * Sets the bounds to the smallest area that holds every track point (all 0 without points).
	 */
	private static void setBoundsFromPoints(GPXFile _gpx)
	{
		boolean first = true;
		for (Track track : _gpx.tracks) {
			for (TrkSegment segment : track.segments) {
				for (WptPt p : segment.points) {
					// The first flag lets the first point set all four values, so the initial
					// zeros never count. One point at (47.4, 11.0) gives min equal to max on both
					// axes. Without points the loop never runs and all four stay 0.
					if (first || p.lat < _gpx.bounds.minlat) {
						_gpx.bounds.minlat = p.lat;
					}
					if (first || p.lat > _gpx.bounds.maxlat) {
						_gpx.bounds.maxlat = p.lat;
					}
					if (first || p.lon < _gpx.bounds.minlong) {
						_gpx.bounds.minlong = p.lon;
					}
					if (first || p.lon > _gpx.bounds.maxlong) {
						_gpx.bounds.maxlong = p.lon;
					}
					first = false;
				}
			}
		}
	}

	/**
	 * Reads an xsd:dateTime such as 2013-06-01T08:15:30Z, 2013-06-01T08:15:30.250Z or
	 * 2013-06-01T10:15:30+02:00. A time without a zone counts as UTC.
	 * 
	 * @return milliseconds since 1970, 0 if the text is no such time
	 */
	private static long parseTime(String _text, SimpleDateFormat _format)
	{
		String text = _text.trim();
		ParsePosition pos = new ParsePosition(0);
		// With a ParsePosition, parsing stops after the seconds without failing on what follows,
		// and pos then marks the first character not yet read.
		Date date = _format.parse(text, pos);
		// Null when even the date and clock part does not match.
		if (date == null) {
			return 0;
		}
		long time = date.getTime();
		int i = pos.getIndex();

		// fraction of a second
		if (i < text.length() && text.charAt(i) == '.') {
			// The digits are padded or cut to three: ".25" becomes "25000", then "250", adding 250
			// ms. ".123456" adds 123 ms, so extra digits are truncated, not rounded.
			int start = ++i;
			while (i < text.length() && Character.isDigit(text.charAt(i))) {
				i++;
			}
			String fraction = (text.substring(start, i) + "000").substring(0, 3);
			time += Integer.parseInt(fraction);
		}

		// zone
		if (i < text.length()) {
			char c = text.charAt(i);
			if (c == '+' || c == '-') {
				// "+02:00" becomes "0200", which is 120 minutes; subtracting 7,200,000 ms turns
				// the local time into UTC, and a '-' offset adds instead. A 'Z' or a shorter
				// offset leaves the value as UTC.
				String zone = text.substring(i + 1).replace(":", "");
				if (zone.length() >= 4) {
					int minutes = Integer.parseInt(zone.substring(0, 2)) * 60
							+ Integer.parseInt(zone.substring(2, 4));
					time -= (c == '+' ? 1 : -1) * minutes * 60000L;
				}
			}
		}
		return time;
	}

	/**
	 * Writes a GPX 1.1 document. Elements are separated by line breaks only where any white space
	 * may stand, so the document stays valid when line breaks are removed.
	 * 
	 * @param _gpx
	 *            the document to write
	 * @return the document as text
	 */
	public static String writeGpxToString(GPXFile _gpx)
	{
		// The literal 'Z' is correct only because the formatter's zone is set to UTC on the next
		// line.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		// creator is a required attribute, so "unknown" stands in when the author is null.
		sb.append("<gpx version=\"1.1\" creator=\"")
				.append(escape(_gpx.author != null ? _gpx.author : "unknown"))
				.append("\" xmlns=\"").append(GPX_NAMESPACE).append("\">\n");

		// NaN or infinite bounds have no decimal form, so the bounds element is left out in that
		// case.
		boolean writeBounds = _gpx.bounds != null && isFinite(_gpx.bounds.minlat)
				&& isFinite(_gpx.bounds.minlong) && isFinite(_gpx.bounds.maxlat)
				&& isFinite(_gpx.bounds.maxlong);
		// metadata is written only when it would hold an author or bounds.
		if (_gpx.author != null || writeBounds) {
			sb.append("<metadata>\n");
			if (_gpx.author != null) {
				sb.append("<author><name>").append(escape(_gpx.author)).append("</name></author>\n");
			}
			if (writeBounds) {
				sb.append("<bounds minlat=\"").append(number(_gpx.bounds.minlat))
						.append("\" minlon=\"").append(number(_gpx.bounds.minlong))
						.append("\" maxlat=\"").append(number(_gpx.bounds.maxlat))
						.append("\" maxlon=\"").append(number(_gpx.bounds.maxlong))
						.append("\"/>\n");
			}
			sb.append("</metadata>\n");
		}

		for (Track track : _gpx.tracks) {
			sb.append("<trk>\n");
			if (track.name != null) {
				sb.append("<name>").append(escape(track.name)).append("</name>\n");
			}
			for (TrkSegment segment : track.segments) {
				sb.append("<trkseg>\n");
				for (WptPt p : segment.points) {
					sb.append("<trkpt lat=\"").append(number(p.lat)).append("\" lon=\"")
							.append(number(p.lon)).append("\">");
					if (isFinite(p.ele)) {
						sb.append("<ele>").append(number(p.ele)).append("</ele>");
					}
					// A time of 0 means none, the same convention parse uses.
					if (p.time != 0) {
						sb.append("<time>").append(timeFormat.format(new Date(p.time)))
								.append("</time>");
					}
					sb.append("</trkpt>\n");
				}
				sb.append("</trkseg>\n");
			}
			sb.append("</trk>\n");
		}
		sb.append("</gpx>\n");
		return sb.toString();
	}

	private static boolean isFinite(double _d)
	{
		// True for ordinary numbers; false for NaN and both infinities, which cannot be written as
		// xsd:decimal.
		return !Double.isNaN(_d) && !Double.isInfinite(_d);
	}

	/** A decimal number without an exponent, as xsd:decimal wants it. */
	private static String number(double _d)
	{
		// valueOf goes through Double.toString, so for example 1.0E-5 prints as "0.000010" instead
		// of in exponent form.
		return BigDecimal.valueOf(_d).toPlainString();
	}

	/** Escapes text for an element or an attribute; line breaks become character references. */
	private static String escape(String _s)
	{
		// The ampersand is replaced first, so the ampersands of the entities added next are not
		// escaped again. Raw line breaks in an attribute would be turned into spaces by an XML
		// reader; character references keep them.
		return _s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;")
				.replace("\t", "&#9;");
	}
}
