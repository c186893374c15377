/*
 * Maps a list of devices to spinner rows. getItem and getCount read the list given to the
 * constructor. getDropDownView inflates a new row on every call: a hint layout at position 0 and a
 * brand, model and serial layout for every other position.
 */
package ibc.mobile.itrip.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.pojo.Device;

import java.util.List;

/**
 * Spinner adapter of the user's registered devices. Dropdown position 0 is a hint row, so the
 * device at index 0 is never shown as a device there. The closed spinner shows the item's text.
 */
public class DeviceAdapter extends ArrayAdapter<Device> {

    private Context context;
    private List<Device> devices = null;

    public DeviceAdapter(Context context, int resource, List<Device> objects) {
        super(context, resource, objects);
        this.devices = objects;
        this.context = context;
    }

    @Override
    public Device getItem(int position) {
        // Reads the kept list directly, so a position outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        return this.devices.get(position);
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change if the list is
        // reordered.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            // convertView is never reused, since the hint row and the device rows use different
            // layouts.
            LayoutInflater inflater = LayoutInflater.from(context);
            if (position == 0) {
                row = inflater.inflate(R.layout.spinner_hint_text, parent, false);
                TextView hintText = row.findViewById(R.id.hintTextView);
                hintText.setText("Seleccione un dispositivo");
            } else {
                row = inflater.inflate(R.layout.spinner_user_device_row, parent, false);
                Device device = getItem(position);
                TextView brandView = row.findViewById(R.id.brandView);
                TextView modelView = row.findViewById(R.id.modelView);
                TextView serialView = row.findViewById(R.id.serialView);

                brandView.setText(device.getManufacturer());
                modelView.setText(device.getModel());
                // A device without a serial gets an empty third line rather than a "Serie: null"
                // label.
                serialView.setText(device.getSerial() != null ? "Serie: " + device.getSerial() : "");
                brandView.setTypeface(null, Typeface.BOLD);
            }
        } catch (Exception e) {
            // If inflating or binding throws, the trace is printed and row is still the
            // convertView passed in, which may be null.
            e.printStackTrace();
        }

        return row;
    }

}
