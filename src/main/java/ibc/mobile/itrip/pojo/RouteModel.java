/*
 * Points are appended in call order to one list, and size, get and getRoutePoints all read that
 * same list, so the order of addPoint calls is the route's order.
 */
package ibc.mobile.itrip.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A route held in memory: its id (null until stored), name, set and points in travel order.
 */
public class RouteModel {

	private Integer id;
	private String name;
	private String setName;
	private List<RoutePoint> routePoints = new ArrayList<>();

	public RouteModel() {
	}

	public RouteModel(String name, Integer id) {
		this.name = name;
		this.id = id;
	}

	public void addPoint(RoutePoint point) {
		routePoints.add(point);
	}

	public int size() {
		return routePoints.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
	 */
	public RoutePoint get(int index) {
		return routePoints.get(index);
	}

	/**
	 * Returns the live list, not a copy; changes to it change the route.
	 */
	public List<RoutePoint> getRoutePoints() {
		return routePoints;
	}

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSetName() {
		return setName;
	}

	public void setSetName(String setName) {
		this.setName = setName;
	}

}
