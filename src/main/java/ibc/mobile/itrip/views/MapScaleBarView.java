package ibc.mobile.itrip.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.common.Observer;

/**
 * Shows a map scale bar as a view of its own. It observes the map position and draws again
 * each time the map moves or zooms.
 */
public class MapScaleBarView extends View implements Observer {
    private MapScaleBarImpl mapScaleBar;

    public MapScaleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapScaleBar(MapScaleBarImpl mapScaleBar) {
        this.mapScaleBar = mapScaleBar;
        requestLayout();
        invalidate();
    }

    /**
     * Map position observers may be called off the UI thread, so the redraw is posted.
     */
    @Override
    public void onChange() {
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap bitmap = mapScaleBar != null ? mapScaleBar.getScaleBarBitmap() : null;
        int width = bitmap != null ? bitmap.getWidth() : 0;
        int height = bitmap != null ? bitmap.getHeight() : 0;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mapScaleBar == null) {
            return;
        }
        Bitmap bitmap = mapScaleBar.getScaleBarBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(AndroidGraphicFactory.getBitmap(bitmap), getPaddingLeft(), getPaddingTop(), null);
        }
    }
}
