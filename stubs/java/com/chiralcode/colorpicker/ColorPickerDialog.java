// Stand-in for the color picker library com.chiralcode.colorpicker (not served by Maven Central):
// only the members the app uses, as a plain AlertDialog.
package com.chiralcode.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog to pick a colour with hue, saturation and brightness bars and a preview. OK reports the
 * colour shown (fully opaque) to the listener; Cancel reports nothing.
 */
public class ColorPickerDialog extends AlertDialog {

    private final float[] hsv = new float[3];
    private final View preview;

    public ColorPickerDialog(Context context, int initialColor, final ColorPickerDialogListener listener) {
        super(context);
        Color.colorToHSV(initialColor, hsv);

        int padding = dp(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 48)));

        addBar(context, layout, "Hue", 360, Math.round(hsv[0]), progress -> hsv[0] = progress);
        addBar(context, layout, "Saturation", 100, Math.round(hsv[1] * 100), progress -> hsv[1] = progress / 100f);
        addBar(context, layout, "Brightness", 100, Math.round(hsv[2] * 100), progress -> hsv[2] = progress / 100f);
        updatePreview();

        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onColorPicked(getColor());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    private void updatePreview() {
        preview.setBackgroundColor(getColor());
    }

    private void addBar(Context context, LinearLayout layout, String label, int max, int value, final ProgressSetter setter) {
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setPadding(0, dp(context, 12), 0, 0);
        layout.addView(labelView);

        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                setter.set(progress);
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    private interface ProgressSetter {
        void set(int progress);
    }

    public interface ColorPickerDialogListener {
        void onColorPicked(int color);
    }
}
