/*
 * The waypoint list comes from a single loader that is started in onViewCreated. Its cursor
 * becomes adapter rows in onLoadFinished and is emptied in onLoaderReset. Row events write to the
 * provider and then hand off. Showing a row calls loadPoi on the shared PoisViewModel. Hiding or
 * deleting a row calls onMarkerDelete on ITripActivity. Other code can call restartLoader and
 * scrollToTop from outside.
 */
package ibc.mobile.itrip.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ListRowAdapter;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.database.WayPoint;
import ibc.mobile.itrip.dialogs.StartNavPointDialogFragment;
import ibc.mobile.itrip.viewmodels.PoisViewModel;

import java.util.ArrayList;

/**
 * Local tab of PoisFragment's pager: the waypoint table, read through a CursorLoader so that it
 * reloads by itself whenever the table changes through the provider. The checkbox shows or hides
 * the marker, a tap snaps the map to the POI and a long press offers navigation and delete.
 */
public class PoisLocalFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ListRowAdapter.OnRowListener {

    /**
     * The loader id only has to be unique within this fragment's own LoaderManager.
     */
    private static final int POIS_LOADER = 0;
    /**
     * Kept so that scrollToTop can reach the list. It stays null until onViewCreated runs.
     */
    private RecyclerView mRecyclerView;
    private ListRowAdapter adapter;
    private PoisViewModel poisViewModel;

    public PoisLocalFragment() {
        // Required empty public constructor
    }

    public static PoisLocalFragment newInstance() {
        return new PoisLocalFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
        // The same PoisViewModel the map observes, so loadPoi draws on it
        poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);
        // Created once per fragment and attached again to each new RecyclerView in onViewCreated,
        // so the same adapter outlives view recreation.
        adapter = new ListRowAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recycler_view_list);
        adapter.attachTo(mRecyclerView);
        // initLoader reuses a loader that already exists with this id and redelivers its last
        // cursor, so onCreateLoader only runs when no loader exists yet.
        LoaderManager.getInstance(this).initLoader(POIS_LOADER, null, this);
    }

    /**
     * Unlike initLoader, this drops the current loader and calls onCreateLoader again, which
     * forces a fresh query.
     */
    public void restartLoader() {
        LoaderManager.getInstance(this).restartLoader(POIS_LOADER, null, this);
    }

    public void scrollToTop() {
        // May be called before the view exists or after it is gone, and then does nothing.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The projection must include STAMP, because onLoadFinished asks fromCursor to take each
        // row's detail from that column. SHOWING is loaded alongside it.
        return new CursorLoader(requireContext(), IbcProvider.WAYPOINT_URI,
                new String[]{WayPoint.WayPointColumns._ID, WayPoint.WayPointColumns.NAME, WayPoint.WayPointColumns.STAMP, WayPoint.WayPointColumns.SHOWING},
                null, null, WayPoint.WayPointColumns.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The cursor belongs to the loader, which closes it when it swaps or resets, so it is not
        // closed here.
        adapter.setRows(ListRowAdapter.fromCursor(data, WayPoint.WayPointColumns.STAMP));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader's data is going away, so the list is cleared to an empty row set.
        adapter.setRows(new ArrayList<>());
    }

    @Override
    public void onRowClick(View v, ListRowAdapter.Row row) {
        ((ITripActivity) requireActivity()).snapToPoiOnMap(row.getId());
    }

    @Override
    public void onRowLongClick(View v, ListRowAdapter.Row row) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_list_row, popupMenu.getMenu());
        // La lista de POIs ofrece navegar y eliminar
        popupMenu.getMenu().findItem(R.id.action_list_rename).setVisible(false);
        popupMenu.getMenu().findItem(R.id.action_list_navigate).setVisible(true);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_list_navigate) {
                // El POI al que se navega ofrece terminar la navegación
                Integer routingId = poisViewModel.getRoutingPoi().getValue();
                // When no POI is being navigated, the LiveData value is null and 0 is passed as
                // the current routing id. Both ids are widened to long.
                StartNavPointDialogFragment.newInstance((long) row.getId(), (long) (routingId != null ? routingId : 0))
                        .show(getChildFragmentManager(), "fragment_dialog_nav_point");
                return true;
            } else if (menuItem.getItemId() == R.id.action_list_delete) {
                // The single-row URI is the table URI plus "/" and the id; for example, id 7 gives
                // WAYPOINT_URI + "/7". The delete runs on the calling thread, and then the marker
                // is removed from the map.
                requireContext().getContentResolver().delete(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + row.getId()), null, null);
                ((ITripActivity) requireActivity()).onMarkerDelete(row.getId());
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onRowShowChanged(ListRowAdapter.Row row, boolean show) {
        ContentValues values = new ContentValues();
        // SHOWING is stored as the integer 1 or 0, not as a boolean.
        values.put(WayPoint.WayPointColumns.SHOWING, show ? 1 : 0);
        // This update runs on the calling thread before the map is told to draw or remove the
        // marker.
        requireContext().getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + row.getId()), values, null, null);
        if (show) {
            // loadPoi reads the row and hands it to the map, which draws the marker
            poisViewModel.loadPoi(row.getId());
        } else {
            ((ITripActivity) requireActivity()).onMarkerDelete(row.getId());
        }
    }
}
