/*
 * Draws a vessel marker identified by an MMSI: the icon is turned by the heading around the
 * marker's screen point, then an optional text label is drawn below it on a translucent white box.
 * New heading and label values from the setters show on the next draw. The paints and the bounds
 * rectangle are static and shared by every marker, so each draw resets the text size before
 * measuring.
 */
package ibc.mobile.itrip.overlay;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import ibc.mobile.itrip.Interfaces.MmsiInterface;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class AisMarker extends Marker implements MmsiInterface {
	private static final Paint textPaint = createTextPaint();
	private static final Paint bgPaint = createBgPaint();
	/**
	 * Filled by each draw with the label's measured bounds, relative to the text baseline.
	 */
	private static final Rect textBounds = new Rect();
	private final int mmsi;
	private String label;
	private float heading;

	private static Paint createTextPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
		return paint;
	}

	private static Paint createBgPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(180, 255, 255, 255));
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	public AisMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, int mmsi, String label, float heading) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
		this.mmsi = mmsi;
		this.label = label;
		this.heading = heading;
	}

	public void setHeading(float heading) {
		this.heading = heading;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation rotation) {
		android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);

		float mapRotationDegrees = rotation != null ? rotation.degrees : 0;

		// The marker's position is projected to world pixels at this zoom, then shifted by the
		// top-left point to get canvas coordinates x and y.
		long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
		double pixelX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize);
		double pixelY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize);
		float x = (float) (pixelX - topLeftPoint.x);
		float y = (float) (pixelY - topLeftPoint.y);

		// 1) Dibujar icono con rotacion
		androidCanvas.save();
		// The rotation is in degrees about the marker point. Save and restore confine it to the
		// icon, so the label is not turned by the heading.
		androidCanvas.rotate(heading, x, y);

		Bitmap mfBitmap = getBitmap();
		if (mfBitmap != null) {
			android.graphics.Bitmap androidBitmap = AndroidGraphicFactory.getBitmap(mfBitmap);
			// Android throws when drawing a recycled bitmap, so such a bitmap is skipped and only
			// the label is drawn.
			if (androidBitmap != null && !androidBitmap.isRecycled()) {
				androidCanvas.drawBitmap(
					androidBitmap,
					x - mfBitmap.getWidth() / 2f + getHorizontalOffset(),
					y - mfBitmap.getHeight() / 2f + getVerticalOffset(),
					null
				);
			}
		}
		androidCanvas.restore();

		// 2) Dibujar etiqueta sin rotacion
		if (label != null && !label.isEmpty()) {
			final float scale = displayModel.getScaleFactor();
			final float baseTextSize = 14f;
			final float baseOffset = 10f;
			final float padding = 4f;
			final float paddingY = 2f;

			androidCanvas.save();
			// Rotating by the negated map rotation cancels that rotation and keeps the label
			// upright on screen; with no rotation given this is zero.
			androidCanvas.rotate(-mapRotationDegrees, x, y);

			textPaint.setTextSize(baseTextSize * scale);
			textPaint.getTextBounds(label, 0, label.length(), textBounds);

			// Example: with scale 2 and a 40 px icon, the offset is 20 + 20 = 40, so the baseline
			// sits 40 px below the point at text size 28.
			float offsetY = mfBitmap != null
				? (mfBitmap.getHeight() / 2f + baseOffset * scale)
				: (baseOffset * scale);
			float labelY = y + offsetY;

			// textBounds.top is negative above the baseline, so the box covers the text with
			// 4·scale horizontal and 2·scale vertical padding (8 px and 4 px at scale 2).
			androidCanvas.drawRect(
				x - textBounds.width() / 2f - padding * scale,
				labelY + textBounds.top - paddingY * scale,
				x + textBounds.width() / 2f + padding * scale,
				labelY + textBounds.bottom + paddingY * scale,
				bgPaint
			);

			androidCanvas.drawText(label, x, labelY, textPaint);

			androidCanvas.restore();
		}
	}

	@Override
	public int getMmsi() {
		return mmsi;
	}

}
