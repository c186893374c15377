/*
 * Marker that carries optional identifiers beside its position and icon: an id, an MMSI, a token
 * and a route id. Each constructor fills only the identifier it takes, and the id constructor also
 * copies the id into the MMSI. The others stay null or, for the MMSI, zero.
 */
package ibc.mobile.itrip.overlay;

import ibc.mobile.itrip.Interfaces.MmsiInterface;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

public class SafeMarker extends Marker implements MmsiInterface {
	private int mmsi;
	private Integer id;
	private String token;
	/**
	 * Null until setRouteId is called.
	 */
	private Integer routeId = null;

	public SafeMarker(Integer id, LatLong xy, Bitmap bitmap, int hotX, int hotY) {
		super(xy, bitmap, hotX, hotY);
		this.id = id;
		this.mmsi = id;
	}

	public SafeMarker(LatLong xy, Bitmap bitmap, int hotX, int hotY) {
		super(xy, bitmap, hotX, hotY);
	}

	public SafeMarker(LatLong xy, Bitmap bitmap, int hotX, int hotY, int mmsi) {
		super(xy, bitmap, hotX, hotY);
		this.mmsi = mmsi;
	}

	public SafeMarker(LatLong xy, Bitmap bitmap, int hotX, int hotY, String token) {
		super(xy, bitmap, hotX, hotY);
		this.token = token;
	}

	public int getId() {
		return id;
	}

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

	@Override
	public int getMmsi() {
		return mmsi;
	}

	public String getToken() {
		return token;
	}
}
