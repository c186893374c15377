package ibc.mobile.itrip.pojo;

/**
 * A point of a route held in memory. The id is the point's number until the point is stored,
 * then its routepoint row id.
 */
public class RoutePoint {

	private Integer id;
	private double latitude;
	private double longitude;
	private String name;

	public RoutePoint(int id, double latitude, double longitude, String name) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

}
