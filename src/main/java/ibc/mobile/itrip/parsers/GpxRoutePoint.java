/*
 * GPX route point that adds a name and a time to the location fields; only code in this package
 * can set them.
 */
package ibc.mobile.itrip.parsers;

public class GpxRoutePoint extends LocationPoint {
	private String mName;
	private long mTime;

	void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	void setTime(long time) {
		mTime = time;
	}

	public long getTime() {
		return mTime;
	}
}
