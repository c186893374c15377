package ibc.mobile.itrip.parsers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the routes (rte/rtept) and tracks (trk/trkseg/trkpt) of a GPX file. Each point takes its
 * lat and lon attributes and its time; a route point also takes its name. Times are seconds since
 * the epoch (0 when a point has no time). Waypoints (wpt) and other elements are ignored.
 */
public class GpxParser {

	/**
	 * xsd:dateTime as used by GPX, e.g. 2020-01-31T10:20:30Z, 2020-01-31T10:20:30.5+02:00. A time
	 * without zone is taken as UTC.
	 */
	private static final Pattern DATE_TIME = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|([+-])(\\d{2}):?(\\d{2}))?");

	private final String mFilePath;
	private final List<Route> mRoutes = new ArrayList<>();
	private final List<List<GpxTrackPoint>> mTracks = new ArrayList<>();

	public GpxParser(String filePath) {
		mFilePath = filePath;
	}

	/**
	 * A GPX route: its name and its points in file order.
	 */
	public static class Route {
		private String mName;
		private final List<GpxRoutePoint> mPoints = new ArrayList<>();

		public String getName() {
			return mName;
		}

		public List<GpxRoutePoint> getPoints() {
			return mPoints;
		}

		/**
		 * Time of the first point in seconds since the epoch, 0 for a route without points.
		 */
		public long getFirstPointTime() {
			return mPoints.isEmpty() ? 0 : mPoints.get(0).getTime();
		}

		/**
		 * Time of the last point in seconds since the epoch, 0 for a route without points.
		 */
		public long getLastPointTime() {
			return mPoints.isEmpty() ? 0 : mPoints.get(mPoints.size() - 1).getTime();
		}
	}

	/**
	 * Parses the file. Returns false, with the lists left empty, when the file cannot be read, is
	 * not well-formed XML or has a point with a missing or invalid lat or lon.
	 */
	public boolean parse() {
		List<Route> routes = new ArrayList<>();
		List<List<GpxTrackPoint>> tracks = new ArrayList<>();
		try (InputStream in = new FileInputStream(mFilePath)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, null);

			Route route = null;
			GpxRoutePoint routePoint = null;
			List<GpxTrackPoint> track = null;
			GpxTrackPoint trackPoint = null;

			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					switch (parser.getName()) {
						case "rte":
							route = new Route();
							break;
						case "rtept":
							if (route != null) {
								routePoint = new GpxRoutePoint();
								readPosition(parser, routePoint);
							}
							break;
						case "trk":
							track = new ArrayList<>();
							break;
						case "trkpt":
							if (track != null) {
								trackPoint = new GpxTrackPoint();
								readPosition(parser, trackPoint);
							}
							break;
						case "name":
							if (routePoint != null) {
								routePoint.setName(parser.nextText().trim());
							} else if (route != null) {
								route.mName = parser.nextText().trim();
							}
							break;
						case "time":
							if (routePoint != null) {
								routePoint.setTime(parseTime(parser.nextText()));
							} else if (trackPoint != null) {
								trackPoint.setTime(parseTime(parser.nextText()));
							}
							break;
						default:
							break;
					}
				} else if (event == XmlPullParser.END_TAG) {
					switch (parser.getName()) {
						case "rtept":
							if (route != null && routePoint != null) {
								route.mPoints.add(routePoint);
							}
							routePoint = null;
							break;
						case "rte":
							if (route != null) {
								routes.add(route);
							}
							route = null;
							break;
						case "trkpt":
							if (track != null && trackPoint != null) {
								track.add(trackPoint);
							}
							trackPoint = null;
							break;
						case "trk":
							if (track != null) {
								tracks.add(track);
							}
							track = null;
							break;
						default:
							break;
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		mRoutes.clear();
		mRoutes.addAll(routes);
		mTracks.clear();
		mTracks.addAll(tracks);
		return true;
	}

	public List<Route> getRoutes() {
		return mRoutes;
	}

	/**
	 * One list of points per track, the points of all its segments in file order.
	 */
	public List<List<GpxTrackPoint>> getTracks() {
		return mTracks;
	}

	private static void readPosition(XmlPullParser parser, LocationPoint point) {
		point.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat").trim()));
		point.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon").trim()));
	}

	/**
	 * Seconds since the epoch of an xsd:dateTime; 0 when the text is not one.
	 */
	static long parseTime(String text) {
		Matcher m = DATE_TIME.matcher(text.trim());
		if (!m.matches()) {
			return 0;
		}
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		long seconds = cal.getTimeInMillis() / 1000L;
		if (m.group(9) != null) {
			int offset = Integer.parseInt(m.group(10)) * 3600 + Integer.parseInt(m.group(11)) * 60;
			// The local time is ahead of UTC by a positive offset.
			seconds -= "+".equals(m.group(9)) ? offset : -offset;
		}
		return seconds;
	}
}
