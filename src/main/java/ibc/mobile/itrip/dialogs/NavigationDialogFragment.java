/*
 * Shows a title-less navigation menu for one route. It first reads the route's "showing" value
 * from the content provider. It then offers two ways to start navigation or, when the route is
 * already the current one, only a way to end it. The hosting activity gets the choice through
 * OnNavigationMenuListener, which it must implement because onAttach casts it. Each button
 * dismisses the dialog before calling back.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcProvider;

public class NavigationDialogFragment extends DialogFragment{
    private static final String ROUTE_ID = "routeId";
    private static final String CURR_ID = "currId";

    /**
     * Set in onAttach and cleared in onDetach, so clicks reach the activity only while the
     * fragment is attached.
     */
    private OnNavigationMenuListener mCallback;
    public interface OnNavigationMenuListener {
        /**
         * showing carries the route's "showing" column; mode is 0 from the iniNavView button and 1
         * from iniNavDescView.
         */
        void onNavigationIni(long routeId, Integer showing, int mode);
        void onNavigationEnd();
    }

    // Métodos que se invocan en tiempo de ejecución para verificar que la actividad
    // implemente Callbacks
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, as soon as the fragment attaches, rather
            // than on the first click.
            mCallback = (OnNavigationMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNavigationMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public NavigationDialogFragment(){

    }

    /**
     * Both ids go into the arguments bundle so they survive fragment re-creation; passing the same
     * id twice gives the end-only menu.
     */
    public static NavigationDialogFragment newInstance(Long routeId, Long currId){
        NavigationDialogFragment frag = new NavigationDialogFragment();
        // Enviar parámetros
        Bundle args = new Bundle();
        args.putLong(ROUTE_ID, routeId);
        args.putLong(CURR_ID, currId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        long routeId = getArguments().getLong(ROUTE_ID);
        long currId = getArguments().getLong(CURR_ID);
        // Queries the single route row by appending its id to the route URI; only the first row's
        // "showing" value is read.
        Cursor cursor = getActivity().getContentResolver().query(
                Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId),
                new String[]{BaseColumns._ID, "showing"},
                null,
                null,
                null);
        cursor.moveToFirst();
        int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        cursor.close();

        final View view = inflater.inflate(R.layout.fragment_dialog_init_navigation,container);
        TextView iniNavView = (TextView) view.findViewById(R.id.iniNavView);
        TextView iniNavDescView = (TextView) view.findViewById(R.id.iniNavDescView);
        TextView endNavView = (TextView) view.findViewById(R.id.endNavView);
        // When routeId equals currId, for example both 7, the start options are hidden and only
        // the end option shows; otherwise the layout's default visibility stays.
        if(routeId == currId) {
            iniNavView.setVisibility(View.GONE);
            iniNavDescView.setVisibility(View.GONE);
            endNavView.setVisibility(View.VISIBLE);
        }

        // Removes the dialog title bar; the feature is requested while the view is being created,
        // before the dialog shows its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        iniNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // dismiss runs first, so the dialog is already closing when the host reacts to the
                // choice.
                mCallback.onNavigationIni(routeId, showing, 0);
            }
        });

        iniNavDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCallback.onNavigationIni(routeId, showing, 1);
            }
        });

        endNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCallback.onNavigationEnd();
            }
        });

        return view;
    }

}
