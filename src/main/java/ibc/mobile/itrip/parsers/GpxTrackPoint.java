/*
 * GPX track point that adds a time, which only code in this package can set.
 */
package ibc.mobile.itrip.parsers;

public class GpxTrackPoint extends LocationPoint {
	private long mTime;

	void setTime(long unix_time) {
		mTime = unix_time;
	}

	public long getTime() {
		return mTime;
	}
}
