package ibc.mobile.itrip.mapsforge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.graphics.AndroidBitmap;

/**
 * Builds marker bitmaps for the map: the drawable with a text label centred under it.
 */
public class MapGraphicFactory {

    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    private static final int DEFAULT_TEXT_SIZE_SP = 12;

    public static Bitmap convertToBitmap(Drawable drawable, Context context, String label) {
        return convertToBitmap(drawable, context, label, DEFAULT_TEXT_COLOR, DEFAULT_TEXT_SIZE_SP);
    }

    /**
     * The bitmap is as wide as the wider of icon and label, and as tall as both together. The
     * icon sits at the top, centred; the label sits below it on a semi-transparent white box,
     * like the AIS marker labels. A null or empty label gives the icon alone.
     */
    public static Bitmap convertToBitmap(Drawable drawable, Context context, String label, int textColor, int textSizeSp) {
        int iconWidth = Math.max(drawable.getIntrinsicWidth(), 1);
        int iconHeight = Math.max(drawable.getIntrinsicHeight(), 1);

        float density = context.getResources().getDisplayMetrics().density;
        float padding = 2 * density;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                context.getResources().getDisplayMetrics()));

        boolean hasLabel = label != null && !label.isEmpty();
        int textWidth = 0;
        int textHeight = 0;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        if (hasLabel) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(label, 0, label.length(), bounds);
            textWidth = (int) Math.ceil(Math.max(bounds.width(), textPaint.measureText(label)) + 2 * padding);
            textHeight = (int) Math.ceil(fm.descent - fm.ascent + 2 * padding);
        }

        int width = Math.max(iconWidth, textWidth);
        int height = iconHeight + textHeight;

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

        int iconLeft = (width - iconWidth) / 2;
        drawable.setBounds(iconLeft, 0, iconLeft + iconWidth, iconHeight);
        drawable.draw(canvas);

        if (hasLabel) {
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.argb(180, 255, 255, 255));
            bgPaint.setStyle(Paint.Style.FILL);
            float boxLeft = (width - textWidth) / 2f;
            canvas.drawRect(boxLeft, iconHeight, boxLeft + textWidth, height, bgPaint);
            // The baseline sits one ascent (negative) below the top padding of the label box.
            canvas.drawText(label, width / 2f, iconHeight + padding - fm.ascent, textPaint);
        }

        return new AndroidBitmap(bitmap);
    }
}
