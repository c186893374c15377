package ibc.mobile.itrip.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.pojo.ITripPoi;
import ibc.mobile.itrip.utils.IconType;

import java.util.List;

/**
 * Spinner adapter of the POI search results. An entry without coordinates is a label (the
 * results header or the no-results line); the others are drawn with their seamark icon.
 */
public class ITripPoiAdapter extends ArrayAdapter<ITripPoi> {

    /**
     * Interface used by this adapter for informing clicks on a result row.
     */
    public interface OnITripPoiListener {
        void onITripPoiClick(ITripPoi poi);
    }

    private final OnITripPoiListener listener;

    public ITripPoiAdapter(Context context, OnITripPoiListener listener, int resource, List<ITripPoi> objects) {
        super(context, resource, objects);
        this.listener = listener;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.itrip_poi_row, parent, false);
        }

        final ITripPoi poi = getItem(position);
        ImageView iconView = row.findViewById(R.id.poiIconView);
        TextView nameView = row.findViewById(R.id.poiNameView);

        nameView.setText(poi.getName());

        boolean isLabel = poi.getLatitude().equals("") || poi.getLongitude().equals("");
        if (isLabel) {
            nameView.setTypeface(null, Typeface.BOLD);
            iconView.setVisibility(View.GONE);
        } else {
            nameView.setTypeface(null, Typeface.NORMAL);
            iconView.setVisibility(View.VISIBLE);
            // A missing seamark shows the default marker.
            iconView.setImageResource(IconType.fromName(poi.getSeamark() != null ? poi.getSeamark() : ""));
        }

        // The row reports the click to the listener and then hands it to the dropdown list, so the
        // spinner still selects the item and closes.
        final View clickedRow = row;
        row.setOnClickListener(v -> {
            if (listener != null)
                listener.onITripPoiClick(poi);
            if (parent instanceof AdapterView)
                ((AdapterView<?>) parent).performItemClick(clickedRow, position, getItemId(position));
        });

        return row;
    }
}
