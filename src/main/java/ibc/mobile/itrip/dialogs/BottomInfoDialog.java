/*
 * Fills a bottom sheet from its argument bundle: the symbol icon, the title, an optional
 * description and the position. newInstance sets no arguments, so the caller must call
 * setArguments with the listed keys before the sheet is shown, since onCreateView reads them
 * without a null check.
 */
package ibc.mobile.itrip.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.utils.IconType;
import ibc.mobile.itrip.utils.LatLonFormat;

/**
 * Bottom sheet with the information of a chart POI tapped on the map: its symbol, title lines,
 * description and position. The caller passes them as arguments ("titulo", "descripcion",
 * "symbol", "latitude", "longitude").
 */
public class BottomInfoDialog extends BottomSheetDialogFragment {

    public BottomInfoDialog() {
    }

    public static BottomInfoDialog newInstance() {
        BottomInfoDialog frag = new BottomInfoDialog();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_bottom_info, container, false);
        ImageView symbolView = view.findViewById(R.id.infoSymbolView);
        TextView titleView = view.findViewById(R.id.infoTitleView);
        TextView descriptionView = view.findViewById(R.id.infoDescriptionView);
        TextView positionView = view.findViewById(R.id.infoPositionView);

        Bundle args = getArguments();
        // An unknown or missing symbol shows the generic marker.
        String symbol = args.getString("symbol");
        symbolView.setImageResource(symbol != null ? IconType.fromName(symbol) : R.drawable.marker);
        titleView.setText(args.getString("titulo"));
        String descripcion = args.getString("descripcion");
        descriptionView.setText(descripcion);
        // A null or empty description hides the view rather than leaving a blank line.
        descriptionView.setVisibility(descripcion == null || descripcion.equals("") ? View.GONE : View.VISIBLE);
        // Bundle.getDouble returns 0.0 for a missing key, so an absent position is shown as 0 on
        // both axes.
        double latitude = args.getDouble("latitude");
        double longitude = args.getDouble("longitude");
        // Each coordinate is formatted by toGM and followed by its hemisphere text, latitude
        // first, with one space between the two.
        positionView.setText(LatLonFormat.toGM(latitude) + LatLonFormat.getLatitudeHemisphere(latitude) + " "
                + LatLonFormat.toGM(longitude) + LatLonFormat.getLongitudeHemisphere(longitude));
        return view;
    }
}
