/*
 * Snapshot of a tracked target's id, MMSI, position, speed and course, plus a flag that says
 * whether it is the own vessel. Both constructors replace every default with their arguments, so
 * the 91/181 and -1 defaults never survive construction. The six-argument form always sets self to
 * false. Afterwards only trackId, self, course and speed can change; MMSI and position are
 * read-only.
 */
package ibc.mobile.itrip.models;

public class TrackedModel {

	private Integer trackId = -1;
	private Integer mmsi = -1;
	private Double latitude = 91.0;
	private Double longitude = 181.0;
	private Double speed = 0.0;
	private Double course;
	private Boolean self = false;

	public TrackedModel(Integer trackId, Integer mmsi, Double latitude, Double longitude, Double speed, Double course, Boolean self) {

		this.trackId = trackId;
		this.mmsi = mmsi;
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.course = course;
		this.self = self;
	}

	public TrackedModel(Integer trackId, Integer mmsi, Double latitude, Double longitude, Double speed, Double course) {

		this.trackId = trackId;
		this.mmsi = mmsi;
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.course = course;
		this.self = false;
	}

	public Integer getMmsi() {
		return mmsi;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Integer getTrackId() {
		return trackId;
	}

	public void setTrackId(Integer trackId) {
		this.trackId = trackId;
	}

	public Boolean getSelf() {
		return self;
	}

	public void setSelf(Boolean self) {
		this.self = self;
	}
	
	public Double getCourse() {
		return course;
	}
	
	public void setCourse(Double course) {
		this.course = course;
	}

	public Double getSpeed() {
		return speed;
	}

	public void setSpeed(Double speed) {
		this.speed = speed;
	}

}
