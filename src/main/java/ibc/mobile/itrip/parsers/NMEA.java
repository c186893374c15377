package ibc.mobile.itrip.parsers;

import ibc.mobile.itrip.services.LocationService;

/**
 * Parses the position sentences of an NMEA 0183 GPS, GGA and RMC (any talker), into a GPSPosition.
 * Both give time and position; RMC also gives speed and course. Other sentences, and malformed
 * ones (bad checksum, missing or invalid fields, no fix), are ignored. Neither sentence carries a
 * rate of turn, so rot stays LocationService.ROT_NO_DISPONIBLE.
 */
public class NMEA {

	/**
	 * A fix: time as hhmmss.ss (UTC), lat and lon in signed decimal degrees, velocity in knots and
	 * dir (course over ground) in degrees true.
	 */
	public static class GPSPosition {
		public float time = 0.0f;
		public float lat = 0.0f;
		public float lon = 0.0f;
		public float velocity = 0.0f;
		public float dir = 0.0f;
		public double rot = LocationService.ROT_NO_DISPONIBLE;

		private GPSPosition copy() {
			GPSPosition p = new GPSPosition();
			p.time = time;
			p.lat = lat;
			p.lon = lon;
			p.velocity = velocity;
			p.dir = dir;
			p.rot = rot;
			return p;
		}
	}

	/**
	 * The latest fix; GGA leaves velocity and dir as the last RMC set them.
	 */
	private final GPSPosition position = new GPSPosition();

	/**
	 * Parses one sentence. Returns a copy of the updated fix after a valid GGA or RMC, or null
	 * when the sentence was ignored.
	 */
	public GPSPosition parse(String line) {
		if (line == null) {
			return null;
		}
		String sentence = line.trim();
		if (!sentence.startsWith("$") || !checksumOk(sentence)) {
			return null;
		}
		int star = sentence.indexOf('*');
		String body = star >= 0 ? sentence.substring(1, star) : sentence.substring(1);
		String[] f = body.split(",", -1);
		if (f[0].length() != 5) {
			return null;
		}
		String type = f[0].substring(2);
		try {
			if (type.equals("GGA")) {
				// time, lat, N/S, lon, E/W, fix quality (0 = no fix)
				if (f.length < 7 || f[6].isEmpty() || Integer.parseInt(f[6]) == 0) {
					return null;
				}
				float time = parseFloat(f[1]);
				float lat = parseCoordinate(f[2], f[3], "N", "S");
				float lon = parseCoordinate(f[4], f[5], "E", "W");
				position.time = time;
				position.lat = lat;
				position.lon = lon;
				return position.copy();
			} else if (type.equals("RMC")) {
				// time, status (A = valid), lat, N/S, lon, E/W, speed (knots), course
				if (f.length < 9 || !f[2].equals("A")) {
					return null;
				}
				float time = parseFloat(f[1]);
				float lat = parseCoordinate(f[3], f[4], "N", "S");
				float lon = parseCoordinate(f[5], f[6], "E", "W");
				float velocity = parseFloat(f[7]);
				// A receiver at rest may leave the course empty: the last course is kept.
				float dir = f[8].isEmpty() ? position.dir : parseFloat(f[8]);
				position.time = time;
				position.lat = lat;
				position.lon = lon;
				position.velocity = velocity;
				position.dir = dir;
				return position.copy();
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	/**
	 * True when the sentence has no checksum or its checksum (XOR of the characters between '$'
	 * and '*', two hex digits) matches.
	 */
	private static boolean checksumOk(String sentence) {
		int star = sentence.indexOf('*');
		if (star < 0) {
			return true;
		}
		if (sentence.length() < star + 3) {
			return false;
		}
		int sum = 0;
		for (int i = 1; i < star; i++) {
			sum ^= sentence.charAt(i);
		}
		try {
			return sum == Integer.parseInt(sentence.substring(star + 1, star + 3), 16);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Throws NumberFormatException for an empty or non-numeric field.
	 */
	private static float parseFloat(String field) {
		if (field.isEmpty()) {
			throw new NumberFormatException("empty field");
		}
		return Float.parseFloat(field);
	}

	/**
	 * (d)ddmm.mmmm with its hemisphere letter to signed decimal degrees.
	 */
	private static float parseCoordinate(String value, String hemisphere, String positive, String negative) {
		if (value.isEmpty() || !(hemisphere.equals(positive) || hemisphere.equals(negative))) {
			throw new NumberFormatException("missing coordinate");
		}
		double v = Double.parseDouble(value);
		double degrees = Math.floor(v / 100);
		double result = degrees + (v - degrees * 100) / 60;
		return (float) (hemisphere.equals(negative) ? -result : result);
	}
}
