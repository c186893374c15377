/*
 * Points accumulate in one list through addPoint, in call order; id, name and color are fixed by
 * the constructor, with no setters.
 */
package ibc.mobile.itrip.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored track to draw: its id, name, colour ("#rrggbb") and points.
 */
public class TrackModel {

	private Integer id;
	private String name;
	private String color;
	private List<TrackPoint> trackPoints = new ArrayList<>();

	public TrackModel(Integer id, String name, String color) {
		this.id = id;
		this.name = name;
		this.color = color;
	}

	public void addPoint(TrackPoint point) {
		trackPoints.add(point);
	}

	public int size() {
		return trackPoints.size();
	}

	/**
	 * Returns the live list; adding to it bypasses addPoint but still counts in size().
	 */
	public List<TrackPoint> getTrackPoints() {
		return trackPoints;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}

}
