/*
 * Carries the attributes of one route point for a GeoJSON Feature, each mapped by its annotation
 * to a JSON key such as route_id or set_name. The full constructor sets all fields at once, and
 * afterwards only routeId can change.
 */
package ibc.mobile.itrip.geojson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Properties of a route point feature: the point name, the route it belongs to (name, id, uuid),
 * its position in the route and the route set.
 */
public class RoutePointProperties {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("route")
    @Expose
    private String route;
    /**
     * The type is Integer, so the field stays null after the no-argument constructor; the full
     * constructor boxes the int it receives.
     */
    @SerializedName("position")
    @Expose
    private Integer position;
    @SerializedName("route_id")
    @Expose
    private Integer routeId;
    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("set_name")
    @Expose
    private String setName;

    /**
     * Leaves every field null until it is filled in some other way.
     */
    public RoutePointProperties() {
    }

    public RoutePointProperties(String name, String route, int position, int routeId, String uuid, String setName) {
        this.name = name;
        this.route = route;
        this.position = position;
        this.routeId = routeId;
        this.uuid = uuid;
        this.setName = setName;
    }

    public String getName() {
        return name;
    }

    public String getRoute() {
        return route;
    }

    public Integer getRouteId() {
        return routeId;
    }

    /**
     * Replaces the route id, which is the only field with a setter.
     */
    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSetName() {
        return setName;
    }
}
