package ibc.mobile.itrip.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.mapsforge.MapGraphicFactory;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.IdentifiedPolyline;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.overlay.SelectablePolyline;
import ibc.mobile.itrip.pojo.PoiModel;
import ibc.mobile.itrip.routing.MeetingPoint;
import ibc.mobile.itrip.routing.RoutingPoint;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.IconType;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

public class MapFragment extends Fragment implements ITripPoiAdapter.OnITripPoiListener {

	public interface OnMapFragmentListener {
		void onMapFragmentRefresh();
	}

	/* Just a simple MapView */
	public MapView mapView;

	/* Local fragment members */
	private DataViewModel dataViewModel;
	private LayerManager layerManager;

	List<SafeMarker> routeMarkerArray;
	List<SelectablePolyline> routePolylineArray;
	List<SafeMarker> markerArray;
	List<SafeMarker> meetingMarkers;
	/* Tool Marker: */
	private Marker toolMarker;

	private List<IdentifiedPolyline> trackedLines;

	private Polyline recordLine;
	private Bitmap bubble;

	private Future<?> selfTrackFutureTask;
	private Future<?> othersTracksFutureTask;

	/**
	 * Removes every tracked polyline from the map, then replaces trackedLines with a new empty
	 * synchronized list.
	 */
	public void removeTrackedLayers() {
		synchronized (trackedLines) {
			Iterator<IdentifiedPolyline> itemIterator = trackedLines.iterator();
			while (itemIterator.hasNext()) {
				IdentifiedPolyline item = itemIterator.next();
				this.layerManager.getLayers().remove(item);

			}
			trackedLines.clear();
			trackedLines = null ;
			trackedLines = Collections.synchronizedList(new ArrayList<>());
		}
	}
	public void removeTrackingLayer() {
		// Only clears recordLine when it is both set and currently on the map; otherwise the field
		// is left as is.
		if (this.recordLine!= null && this.layerManager.getLayers().indexOf(recordLine)!= -1) {
			this.layerManager.getLayers().remove(this.recordLine);
			this.recordLine = null ;
		}
	}
	public void addTrackingLayer() {
		// ARGB colour: alpha 0xC0 (192 of 255, about 75% opaque) red, stroke width 12.
		Paint recordStroke = MapUtils.createPaint(Color.parseColor("#C0FF0000"), 12, Style.STROKE);
		this.recordLine = new Polyline(recordStroke, AndroidGraphicFactory.INSTANCE);
		this.layerManager.getLayers().add(this.recordLine);
	}
	private void showTrackedLines() {

		othersTracksFutureTask = AppExecutors.getInstance().getNetworkIO().submit(() -> {
			// Just for responsiveness
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			// Both UI posts go through the main thread's queue in order, so the old tracked lines
			// are replaced before any point below is appended to the new ones.
			runOnUiThreadIfFragmentAdded(() -> {
				this.removeTrackedLayers();
				this.addTrackedLayers();
			});
			// Requires the AIS LiveData to already hold a list; getValue() gives null before the
			// first value, and the loop would then throw.
			java.util.List<AisVesselModel> aisVesselModels = dataViewModel.getAisData().getValue();
			for (AisVesselModel ais : aisVesselModels) {
				if (ais.isTracked()) {
					Cursor trackingCursor = getActivity().getContentResolver().query(
							IbcProvider.TRACKPOINT_URI,
							new String[]{"_id", "stamp",
									"latitude", "longitude", "track_id"},
							"track_id = ?",
							new String[]{Integer.toString(ais.getTrackedId())}, null);
					if (trackingCursor != null) {
						int latitudeColumnIndex = trackingCursor.getColumnIndexOrThrow("latitude");
						int longitudeColumnIndex = trackingCursor.getColumnIndexOrThrow("longitude");
						// On an empty cursor isAfterLast() is already true, so no points are
						// added.
						trackingCursor.moveToFirst();
						while (!trackingCursor.isAfterLast()) {
							LatLong latLong = new LatLong(
									trackingCursor.getDouble(latitudeColumnIndex),
									trackingCursor.getDouble(longitudeColumnIndex));
							// One UI post per track point; a point is appended only to a line
							// whose id equals this vessel's mmsi and that is still in the layer
							// list.
							this.requireActivity().runOnUiThread(() -> {
								if (isAdded() ) {
									synchronized (trackedLines) {
										for (IdentifiedPolyline line : trackedLines) {
											if (line.getId().equals(ais.mmsi) && this.layerManager.getLayers().indexOf(line) != -1) {
												line.getLatLongs().add(latLong);
											}
										}
									}
								}
							});
							trackingCursor.moveToNext();
						}
						trackingCursor.close();
					}
				} // isTracked
			}
			// Posted after every point, so the map redraws once for all tracks instead of once per
			// point.
			this.runOnUiThreadIfFragmentAdded(() -> {
				this.layerManager.redrawLayers();
			});
		});

		//  self track
		selfTrackFutureTask = AppExecutors.getInstance().getNetworkIO().submit(() -> {
			// Just for responsiveness
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			this.runOnUiThreadIfFragmentAdded(() -> {
				this.removeTrackingLayer();
				this.addTrackingLayer();
			});

			// Points are gathered on this worker thread and handed to the UI thread in one batch,
			// so the polyline is touched only on the UI thread.
			List<LatLong> trackPoints = new ArrayList<LatLong>();
			if (dataViewModel.isTracking()) {
				Cursor trackingCursor = getActivity().getContentResolver().query(
						IbcProvider.TRACKPOINT_URI,
						new String[]{ "_id", "stamp",
								"latitude", "longitude", "track_id"},
						"track_id = ?",
						new String[]{dataViewModel.getTrackingId().getValue().toString() }, null);
				if (trackingCursor != null) {
					trackingCursor.moveToFirst();
					while (!trackingCursor.isAfterLast()) {
						LatLong latLong = new LatLong(
								trackingCursor.getDouble(trackingCursor.getColumnIndexOrThrow("latitude")),
								trackingCursor.getDouble(trackingCursor.getColumnIndexOrThrow("longitude")));
						trackPoints.add(latLong);
						trackingCursor.moveToNext();
					}
					trackingCursor.close();
				}
			}

			this.runOnUiThreadIfFragmentAdded(() -> {
				// recordLine can be null if the fragment was detached when the rebuild was posted,
				// which drops the loaded points.
				if (recordLine!= null) {
					recordLine.getLatLongs().addAll(trackPoints);
					layerManager.redrawLayers();
				}
				this.observeTracking();
			});

		});
	}

	/**
	 * Checks twice: the activity must exist when posting, and the fragment must still be added
	 * when the action runs. Otherwise the action is dropped without notice.
	 */
	private void runOnUiThreadIfFragmentAdded(Runnable action) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				if (isAdded()) {
					action.run();
				}
			});
		}
	}

	/**
	 * Only removes layers; routeMarkerArray and routePolylineArray keep their entries.
	 */
	private void clearRouteLayersById(int routeId) {
		if (routeMarkerArray != null) {
			for (SafeMarker marker : routeMarkerArray) {
				if (marker.getRouteId() == routeId)
					layerManager.getLayers().remove(marker);
			}
		}
		if (routePolylineArray != null) {
			for (SelectablePolyline line : routePolylineArray) {
				if (line.getRouteId() == routeId)
					layerManager.getLayers().remove(line);
			}
		}
	}

	private void clearAllRoutesLayers() {
		if (routeMarkerArray != null) {
			for (SafeMarker marker : routeMarkerArray) {
				layerManager.getLayers().remove(marker);
			}
		}
		if (routePolylineArray != null) {
			for (SelectablePolyline line : routePolylineArray) {
				layerManager.getLayers().remove(line);
			}
		}
	}

	/* Display singleton Markers */
	public void setToolMarkerPosition() {
		int perRow  = 1 ;
		int gapX = 0 ;
		int gapY = 0 ;
		removeToolMarker();
		Drawable iconMarker = getActivity().getResources().getDrawable(R.drawable.marker);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(iconMarker);
		//setting marker to mapView Position
		toolMarker = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), bitmap, 
				((gapX % perRow) * (2*bitmap.getWidth())), 
				-(bitmap.getHeight() / 2) - ((gapY % perRow) * (2*bitmap.getHeight())));
		layerManager.getLayers().add(toolMarker);
	}

	private void setToolMarker() {
		((ITripActivity)getActivity()).showMarkerDialog(0, mapView.getModel().mapViewPosition.getCenter());
	}
	public void removeToolMarker() {
		if (toolMarker!= null && this.layerManager.getLayers().indexOf(toolMarker)!= -1) {
			this.layerManager.getLayers().remove(toolMarker);
			toolMarker= null ;
		}
	}

	/* Shows the meeting or overtaking point of a vessel on the map. */
	public void showMeetingMarker(final MeetingPoint meetingPoint, AisVesselModel aisVessel) {
		try {
			// Remove the vessel's previous meeting marker first
			for (SafeMarker marker : this.meetingMarkers) {
				if (marker.getId() == aisVessel.mmsi.intValue() && this.layerManager.getLayers().indexOf(marker) != -1) {
					this.layerManager.getLayers().remove(marker);
				}
			}
			LatLong latLong = new LatLong(
					meetingPoint.latitude,
					meetingPoint.longitude);
			// Label falls back from trimmed vessel name, to mmsi, to "NN".
			String label = "NN";
			if (aisVessel.vessel_name != null && !aisVessel.vessel_name.trim().equals("")) {
				label = aisVessel.vessel_name.trim().toString();
			} else if (aisVessel.mmsi != null) {
				label = aisVessel.mmsi.toString();
			}
			// Type 0 uses the meeting icon; every other type uses the overtaking icon.
			Drawable icon = meetingPoint.getType() == 0 ? getResources().getDrawable(R.drawable.meet_icon) : getResources().getDrawable(R.drawable.overtake_icon);

			Bitmap bitmap = MapGraphicFactory.convertToBitmap(icon, getActivity(), label, Color.RED, 14);

			SafeMarker marker = new SafeMarker(aisVessel.mmsi, latLong, bitmap, 0, 0) {
				@Override
				public boolean onLongPress(LatLong tapLatLong, Point viewPosition, Point tapPoint) {
					// no op
					return false;
				}

				@Override
				public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
					showBubbleOnMeetingPoint(meetingPoint);
					return true;
				}

			};
			this.meetingMarkers.add(marker);
			this.layerManager.getLayers().add(marker);
			this.layerManager.redrawLayers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Drop  a  Marker */
	public void dropMeetingMarker(int mmsi) {
		for (SafeMarker marker : meetingMarkers) {
			// Redraws once for each marker removed.
			if (marker.getId() == mmsi && this.layerManager.getLayers().indexOf(marker) != -1) {
				this.layerManager.getLayers().remove(marker);
				this.layerManager.redrawLayers();
			}
		}
	}
	/* Removes a POI marker from the map */
	public void deletePoiMarker(int poiId) {
		Iterator<SafeMarker> markerIter = markerArray.iterator();
		while (markerIter.hasNext()) {
			SafeMarker marker = markerIter.next();
			// Removes the marker from the map only; it stays in markerArray.
			if (marker.getId() == poiId && this.layerManager.getLayers().indexOf(marker) != -1) {
				this.layerManager.getLayers().remove(marker);
				this.layerManager.redrawLayers();
			}
		}
	}
	/* POI */
	private void showPoi(PoiModel poi) {
		LatLong latLong = new LatLong(
				poi.getLatitude(),
				poi.getLongitude());
		Drawable icon = null;
		String poiIcon = poi.getIcon();
		if (poiIcon != null && !poiIcon.equals("")) {
			int resId = IconType.fromName(poiIcon);
			icon = ContextCompat.getDrawable(requireContext(), resId);
		} else {
			icon = getResources().getDrawable(R.drawable.marker);
		}
		Bitmap bitmap = MapGraphicFactory.convertToBitmap(icon, getActivity(), poi.getName());
		// A named icon other than "marker" gets offset 14; the default marker gets 14 - height/2,
		// e.g. a 40 px bitmap gives -6.
		int vOffset = (poiIcon != null && !poiIcon.equals("") && !poiIcon.equals("marker")) ? 14 : 14 - bitmap.getHeight() / 2;
		SafeMarker marker = new SafeMarker(poi.getId(), latLong, bitmap, 0, vOffset) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point viewPosition, Point tapPoint) {
				// Note : if contains defines the tap point !!!
				if (contains(viewPosition, tapPoint, mapView)) {
					// The map is centred first, so the dialog receives the tapped position as the
					// centre.
					mapView.getModel().mapViewPosition.setCenter(tapLatLong);
					((ITripActivity) getActivity()).showMarkerDialog(
							poi.getId(), mapView.getModel().mapViewPosition.getCenter());
					return true;
				} else
					return false;
			}

			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
				// Returning false lets taps fall through to lower layers.
				return false;
			}
		};
		// The list is updated on the calling thread, while the layer is added later on the UI
		// thread, and only if the fragment is still added.
		markerArray.add(marker);
		runOnUiThreadIfFragmentAdded(() ->
				layerManager.getLayers().add(marker)
		);
	}


	public void snapToPoi(Integer poiId) {
		AppExecutors.getInstance().getDiskIO().execute(() -> {
			// Runs on the disk executor; the id must exist, since getDouble on an empty cursor
			// throws.
			Cursor c = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId),
					new String[]{"_id", "latitude", "longitude"}, null, null, null);
			if (c != null) {
				c.moveToFirst();
				double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				double longitude =  c.getDouble(c.getColumnIndexOrThrow("longitude"));
				// The coordinates are read into locals before posting, so closing the cursor right
				// after does not affect the UI action.
				runOnUiThreadIfFragmentAdded(() -> {
					mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
				});
				c.close();
			}
		});
	}

	/* Fly To markers */
	public void showBubbleOnRoutePoint(RoutingPoint rPoint) {
		TextView tv = new TextView(getActivity());
		MapUtils.setBackground(tv, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
		tv.setGravity(Gravity.CENTER);
		tv.setMaxEms(20);
		tv.setTextSize(15);
		tv.setTextColor(Color.BLACK);
		tv.setText(rPoint.name + "\n" + getActivity().getResources().getString(R.string.info_ete_abr)+" "+FormatUtils.secondsToHMS(rPoint.ete));
		bubble  = MapUtils.viewToBitmap(getActivity(), tv);
		// The reference count is raised so the bitmap stays alive while the bubble marker uses it;
		// each call replaces the bubble field.
		bubble.incrementRefCount();
		// A y offset of -height/2 places the bubble's bottom edge on the route point.
		SafeMarker m = new SafeMarker(rPoint.point, bubble, 0, -bubble.getHeight()/2);
		layerManager.getLayers().add(m);
		// new Handler() binds to the calling thread's looper, so this must run on the UI thread.
		// The bubble is removed after 3 seconds without a redraw.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				layerManager.getLayers().remove(m);
			}
		}, 3000);
	}
	public void snapToRoutePoint(RoutingPoint rPoint) {
		mapView.getModel().mapViewPosition.setCenter(rPoint.point);
		showBubbleOnRoutePoint(rPoint);
	}


	/* Fly To markers */
	public void showBubbleOnMeetingPoint(MeetingPoint meetingPoint) {
		TextView tv = new TextView(getActivity());
		MapUtils.setBackground(tv, getActivity().getResources().getDrawable(R.drawable.balloon_green_overlay_unfocused));
		tv.setGravity(Gravity.CENTER);
		tv.setMaxEms(20);
		tv.setTextSize(15);
		tv.setTextColor(Color.BLACK);
		String prefix = getActivity().getResources().getString(R.string.button_meeting_point);
		// Type 1 shows the overtaking label; any other type shows the meeting label.
		if (meetingPoint.getType() == 1) {
			prefix = getActivity().getResources().getString(R.string.button_overtaking_point);
		}
		String line2 = meetingPoint.basePoint.name+" -> "+meetingPoint.endPoint.name;
		// Three lines: label, base point -> end point, and the time formatted as hours, minutes
		// and seconds.
		tv.setText(prefix + "\n" + line2 + "\n" +getActivity().getResources().getString(R.string.info_ete_abr)+" "+FormatUtils.secondsToHMS(meetingPoint.time));
		bubble = MapUtils.viewToBitmap(getActivity(), tv);
		bubble.incrementRefCount();
		SafeMarker m = new SafeMarker(
				new LatLong(meetingPoint.latitude, meetingPoint.longitude),
				bubble, 0, -bubble.getHeight()/2);
		layerManager.getLayers().add(m);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				layerManager.getLayers().remove(m);
			}
		}, 3000);
	}
	public void snapToMeetingOvertakePoint(MeetingPoint meetingPoint) {
		try {
			// Called before setCenter, so the map is already centred on the meeting point when the
			// bubble is added.
			disableSnapToLocation(true);
			mapView.getModel().mapViewPosition.setCenter(new LatLong(meetingPoint.latitude, meetingPoint.longitude));
			showBubbleOnMeetingPoint(meetingPoint);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public LatLong getMapCenter() {
		return mapView.getModel().mapViewPosition.getCenter();
	}

	/**
	 * Caches the row's view lookups once; an id that is not in the inflated layout leaves its
	 * field null.
	 */
	private static class VesselViewHolder {

		ConstraintLayout expandableLayout;
		TextView stampView;
		TextView nameView;
		TextView callSignView;
		TextView mmsiView ;
		TextView radarView;
		TextView speedCogView;
		TextView draughtView;
		ImageView iconView;
		ImageView eventView;
		ImageView recView;
		ImageView arrowView;
		ImageView closeView;
		TextView destinationView;
		TextView navStatusView;
		TextView shipTypeView;
		TextView lengthView;
		TextView sleeveView;
		TextView hdgView;
		TextView cpaView;
		TextView tcpaView;

		TextView meetingView;
		TextView meetingLabel;

		VesselViewHolder(View itemView) {
			expandableLayout = itemView.findViewById(R.id.expandableLayout );
			stampView = itemView.findViewById(R.id.stampView);
			nameView = itemView.findViewById(R.id.nameView);
			callSignView = itemView.findViewById(R.id.callSignView);
			mmsiView = itemView.findViewById(R.id.mmsiView);
			radarView = itemView.findViewById(R.id.radarView);
			speedCogView = itemView.findViewById(R.id.speedCogView);
			draughtView = itemView.findViewById(R.id.draughtView);
			iconView = itemView.findViewById(R.id.iconView);
			eventView = itemView.findViewById(R.id.eventView);
			recView = itemView.findViewById(R.id.recView);
			arrowView = itemView.findViewById(R.id.arrowView);
			closeView = itemView.findViewById(R.id.closeView);
			// Right side
			destinationView = itemView.findViewById(R.id.destinationView);
			navStatusView = itemView.findViewById(R.id.navStatusView);
			shipTypeView = itemView.findViewById(R.id.shipTypeView);
			lengthView = itemView.findViewById(R.id.lengthView);
			sleeveView = itemView.findViewById(R.id.sleeveView);
			hdgView = itemView.findViewById(R.id.hdgView);
			cpaView = itemView.findViewById(R.id.cpaView);
			tcpaView = itemView.findViewById(R.id.tcpaView);
			meetingView = itemView.findViewById(R.id.meetingView);
			meetingLabel = itemView.findViewById(R.id.meetingLabel);
		}
	}

}
