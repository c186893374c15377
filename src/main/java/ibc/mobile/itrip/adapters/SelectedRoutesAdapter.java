/*
 * Draws the drop-down rows of a spinner of RouteItems, reusing the recycled row view when one is
 * given. Items with an id above 0 show the name in normal type, the set name and a first-to-last
 * point line. Any other id, null included, gives a bold name alone. The closed spinner view is
 * left to ArrayAdapter with the resource passed in.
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
import ibc.mobile.itrip.pojo.RouteItem;

import java.util.List;

/**
 * Spinner adapter of the routes under a long press. An item with id 0 is the header row; a route
 * row shows its name, its set and its first and last point.
 */
public class SelectedRoutesAdapter extends ArrayAdapter<RouteItem> {

    public SelectedRoutesAdapter(Context context, int resource, List<RouteItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.selected_route_row, parent, false);
        }

        RouteItem item = getItem(position);
        TextView nameView = row.findViewById(R.id.routeItemNameView);
        TextView setView = row.findViewById(R.id.routeItemSetView);
        TextView pointsView = row.findViewById(R.id.routeItemPointsView);

        nameView.setText(item.getName());

        // A recycled row may come from either kind, so each branch sets the typeface and both
        // visibilities and nothing carries over from the previous item.
        if (item.getId() != null && item.getId() > 0) {
            nameView.setTypeface(null, Typeface.NORMAL);
            setView.setText(item.getSetName() != null ? item.getSetName() : "");
            setView.setVisibility(item.getSetName() != null && !item.getSetName().isEmpty() ? View.VISIBLE : View.GONE);
            // With first point A and last point B the line reads "A → B"; a null end is shown as
            // empty.
            pointsView.setText(String.format("%s \u2192 %s",
                    item.getFirstPoint() != null ? item.getFirstPoint() : "",
                    item.getLastPoint() != null ? item.getLastPoint() : ""));
            pointsView.setVisibility(View.VISIBLE);
        } else {
            nameView.setTypeface(null, Typeface.BOLD);
            setView.setVisibility(View.GONE);
            pointsView.setVisibility(View.GONE);
        }

        return row;
    }
}
