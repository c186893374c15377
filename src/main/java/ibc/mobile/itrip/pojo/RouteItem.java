package ibc.mobile.itrip.pojo;

/**
 * An entry of the routes spinner: a route (id > 0) with its set and end points, or a plain
 * label (id 0).
 */
public class RouteItem {

	private Integer id;
	private String name;
	private String setName;
	private String firstPoint;
	private String lastPoint;

	public RouteItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public RouteItem(Integer id, String name, String setName, String firstPoint, String lastPoint) {
		this.id = id;
		this.name = name;
		this.setName = setName;
		this.firstPoint = firstPoint;
		this.lastPoint = lastPoint;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSetName() {
		return setName;
	}

	public String getFirstPoint() {
		return firstPoint;
	}

	public String getLastPoint() {
		return lastPoint;
	}

	/**
	 * Text shown by the spinner: the name, and for a route its first and last point.
	 */
	@Override
	public String toString() {
		if (firstPoint == null && lastPoint == null) {
			return name;
		}
		return name + " (" + firstPoint + " - " + lastPoint + ")";
	}

}
