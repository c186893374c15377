package ibc.mobile.itrip.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Marker whose bitmap is drawn turned by a rotation in degrees, clockwise from north (the own
 * vessel pointer, the track arrows). It draws like AisMarker's icon, without a label.
 */
public class RotatingMarker extends Marker {
    private float rotation;

    /**
     * The position may be null: the marker then draws nothing until setLatLong() gives it one.
     */
    public RotatingMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, float rotation) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.rotation = rotation;
    }

    public synchronized void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation mapRotation) {
        LatLong latLong = getLatLong();
        Bitmap mfBitmap = getBitmap();
        if (latLong == null || mfBitmap == null || mfBitmap.isDestroyed()) {
            return;
        }
        android.graphics.Bitmap androidBitmap = AndroidGraphicFactory.getBitmap(mfBitmap);
        // A recycled bitmap cannot be drawn, so it is skipped.
        if (androidBitmap == null || androidBitmap.isRecycled()) {
            return;
        }
        android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);

        long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
        // Marker position in pixels relative to the visible top-left corner; the bitmap turns
        // about this point.
        float x = (float) (MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize) - topLeftPoint.x);
        float y = (float) (MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize) - topLeftPoint.y);

        androidCanvas.save();
        androidCanvas.rotate(rotation, x, y);
        androidCanvas.drawBitmap(
                androidBitmap,
                x - mfBitmap.getWidth() / 2f + getHorizontalOffset(),
                y - mfBitmap.getHeight() / 2f + getVerticalOffset(),
                null);
        androidCanvas.restore();
    }
}
