/*
 * Polyline that reacts to taps and long presses landing near it, passing them to onSelect or
 * onLongSelect for subclasses to override. A press counts as on the line when its pixel distance
 * to any segment between consecutive points is within the tap radius. Otherwise it is returned as
 * unhandled.
 */
package ibc.mobile.itrip.overlay;

import ibc.mobile.itrip.helpers.GeometryHelper;

import java.util.List;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.util.MapViewProjection;

public class SelectablePolyline extends Polyline {
	private final float tapRadiusInPixels;
	private final MapViewProjection projection;
	private Integer routeId = null;

	public SelectablePolyline(Paint paint, GraphicFactory graphicFactory,
												 float tapRadiusInPixels, MapViewProjection projection) {
		super(paint, graphicFactory);
		this.tapRadiusInPixels = tapRadiusInPixels;
		this.projection = projection;
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		if (isPointOnLine(tapXY)) {
			return onSelect(tapLatLong, tapXY);
		}
		return false;
	}

	@Override
	public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
		if (isPointOnLine(tapXY)) {
			return onLongSelect(tapLatLong, tapXY);
		}
		return false;
	}

	private boolean isPointOnLine(Point tapXY) {
		List<LatLong> points = getLatLongs();

		// An empty or single-point line has no segment, so nothing can hit it.
		if (points.size() < 2) return false;

		for (int i = 0; i < points.size() - 1; i++) {
			// Points are projected with the current projection on every check, so the test follows
			// panning and zooming.
			Point p1 = projection.toPixels(points.get(i));
			Point p2 = projection.toPixels(points.get(i + 1));

			double dist = GeometryHelper.distanceSegmentPoint(
					tapXY.x, tapXY.y, p1.x, p1.y, p2.x, p2.y
			);

			// Example: with a 20 px radius, a tap 15 px from the second segment returns true at i
			// = 1, without testing later segments.
			if (dist <= tapRadiusInPixels) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sobrescribe este metodo para manejar el evento de seleccion.
	 *
	 * @param tapLatLong Coordenadas exactas del tap
	 * @param tapXY      Punto en pixeles donde se hizo el tap
	 * @return true si se manejo el evento
	 */
	protected boolean onSelect(LatLong tapLatLong, Point tapXY) {
		// Override this method
		return true;
	}

	/**
	 * By default this consumes every long press that hits the line.
	 */
	protected boolean onLongSelect(LatLong tapLatLong, Point tapXY) {
		// Override this method
		return true;
	}

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

}
