package ibc.mobile.itrip.parsers;

/**
 * A position in decimal degrees. The setters are package-private, so only the parsers package
 * fills them.
 */
public class LocationPoint {
	private double mLatitude;
	private double mLongitude;

	public LocationPoint() {
	}

	void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
