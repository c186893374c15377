/*
 * Feeds a spinner with AIS device models and draws its own drop-down rows. Index 0 of the list
 * always draws a fixed hint row, so whatever model sits there is never shown in the drop-down.
 * Every other index shows brand, model, IP, port and an optional drawable found by name. The
 * adapter reads the same list it passed to ArrayAdapter, so count and items follow changes to that
 * list, and the collapsed spinner view is left to ArrayAdapter.
 */
package ibc.mobile.itrip.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.models.AisDeviceModel;

import java.util.List;

public class AisDeviceAdapter extends ArrayAdapter<AisDeviceModel> {

    private Context context;
    private int resourceId;
    private List<AisDeviceModel> devices = null;

    public AisDeviceAdapter(Context context, int resource, List<AisDeviceModel> objects) {
        super(context, resource, objects);
        this.devices = objects;
        this.context = context;
        this.resourceId = resource;
    }

    @Override
    public AisDeviceModel getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they do not stay stable across list changes.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            // Each call inflates a fresh row; convertView is returned only if inflating fails.
            if (position == 0) {
                row = LayoutInflater.from(context).inflate(R.layout.spinner_hint_text, parent, false);
                TextView hintText = row.findViewById(R.id.hintTextView);
                hintText.setText("Seleccione un dispositivo");
            } else {
                row = LayoutInflater.from(context).inflate(R.layout.spinner_device_row, parent, false);
                AisDeviceModel device = getItem(position);
                TextView brandView = row.findViewById(R.id.brandView);
                TextView modelView = row.findViewById(R.id.modelView);
                TextView ipLabelView = row.findViewById(R.id.ipLabelView);
                TextView portLabelView = row.findViewById(R.id.portLabelView);
                ImageView imageView = row.findViewById(R.id.imageView);

                brandView.setText(device.getBrand());
                modelView.setText(device.getModel());

                ipLabelView.setText("IP: " + device.getIp());
                portLabelView.setText("PORT: " + device.getPort());

                if (device.getImage() != null && !device.getImage().equals("")) {
                    // The drawable is looked up by name in the app package, so image "x" resolves
                    // "ibc.mobile.itrip:drawable/x". An unknown name yields id 0 and getDrawable
                    // throws; the catch below then returns the row with the image left as
                    // inflated.
                    int resID = context.getResources().getIdentifier("ibc.mobile.itrip:drawable/" + device.getImage(), null, null);
                    Drawable drawable = context.getResources().getDrawable(resID);
                    imageView.setImageDrawable(drawable);
                } else {
                    imageView.setImageDrawable(null);
                }

                if (position == 0) {
                    brandView.setTypeface(null, Typeface.BOLD);
                } else {
                    brandView.setTypeface(null, Typeface.NORMAL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }


}
