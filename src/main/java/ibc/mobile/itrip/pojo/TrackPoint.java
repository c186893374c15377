package ibc.mobile.itrip.pojo;

/**
 * A point of a track to draw: its ordinal in the track, position and time stamp.
 */
public class TrackPoint {

	private Integer id;
	private int ordinal;
	private double latitude;
	private double longitude;
	private String stamp;

	public TrackPoint(int ordinal, double latitude, double longitude, String stamp) {
		this.ordinal = ordinal;
		this.latitude = latitude;
		this.longitude = longitude;
		this.stamp = stamp;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getStamp() {
		return stamp;
	}

}
