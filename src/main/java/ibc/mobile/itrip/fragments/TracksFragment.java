/*
 * Shows two lists in one layout. Local tracks come from a loader on the track table. The user's
 * cloud tracks come from the TracksViewModel's cloud LiveData, and rows without a backup id are
 * dropped. Local rows snap the map to the track on tap, offer rename and delete on a long press,
 * and write SHOWING from the checkbox. Cloud rows open a delete-only menu on both tap and long
 * press. Every cloud search goes through searchCloudTracks with the same scope and the text
 * currently in the search field.
 */
package ibc.mobile.itrip.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ListRowAdapter;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.database.Track;
import ibc.mobile.itrip.dialogs.TrackNameDialogFragment;
import ibc.mobile.itrip.pojo.CloudTrack;
import ibc.mobile.itrip.viewmodels.TracksViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The local tracks (name and start date) through a CursorLoader on the track table, and below
 * them the user's private tracks in the cloud, searched on open and from the search field.
 */
public class TracksFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ListRowAdapter.OnRowListener {

    /**
     * This id only has to be unique within this fragment's LoaderManager.
     */
    private static final int TRACKS_LOADER = 1;
    // Scope of the cloud search: the user's private tracks
    private static final int CLOUD_SCOPE = 0;
    /**
     * adapter holds the local tracks and reports to this fragment; cloudAdapter holds the cloud
     * tracks and uses its own listener.
     */
    private ListRowAdapter adapter;
    private ListRowAdapter cloudAdapter;
    /**
     * Kept as a field because showCloudRowMenu reads the current query when it deletes a cloud
     * track.
     */
    private EditText searchView;
    private TracksViewModel tracksViewModel;

    public TracksFragment() {
        // Required empty public constructor
    }

    public static TracksFragment newInstance() {
        return new TracksFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
        tracksViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(TracksViewModel.class);
        adapter = new ListRowAdapter(this);
        // Tap and long press both open the same delete menu, so a cloud row has no snap-to-map
        // action.
        cloudAdapter = new ListRowAdapter(new ListRowAdapter.OnRowListener() {
            @Override
            public void onRowClick(View v, ListRowAdapter.Row row) {
                showCloudRowMenu(v, row);
            }

            @Override
            public void onRowLongClick(View v, ListRowAdapter.Row row) {
                showCloudRowMenu(v, row);
            }

            @Override
            public void onRowShowChanged(ListRowAdapter.Row row, boolean show) {
                // Las filas de la nube no tienen casilla
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each adapter is attached to its own RecyclerView in the fragment_tracks layout.
        adapter.attachTo(view.findViewById(R.id.recycler_view_tracks));
        cloudAdapter.attachTo(view.findViewById(R.id.recycler_view_cloud_tracks));
        LoaderManager.getInstance(this).initLoader(TRACKS_LOADER, null, this);

        searchView = view.findViewById(R.id.searchEditText);
        ImageButton searchButton = view.findViewById(R.id.searchButton);
        // Any editor action runs the search. Returning false leaves the action unconsumed, so the
        // keyboard's own handling still runs.
        searchView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            tracksViewModel.searchCloudTracks(searchView.getText().toString(), CLOUD_SCOPE);
            ITripActivity.hideKeyboardFrom(getContext(), textView);
            return false;
        });
        // The button runs the same search as the keyboard action and hides the keyboard.
        searchButton.setOnClickListener(v -> {
            tracksViewModel.searchCloudTracks(searchView.getText().toString(), CLOUD_SCOPE);
            ITripActivity.hideKeyboardFrom(getContext(), v);
        });
        // Observing with the view's lifecycle owner removes the observer when the view is
        // destroyed, so a recreated view does not stack observers.
        tracksViewModel.getCloudTracksData().observe(getViewLifecycleOwner(), trackList -> {
            List<ListRowAdapter.Row> rows = new ArrayList<>();
            // A null list gives no rows and empties the cloud list.
            if (trackList != null) {
                for (CloudTrack cloudTrack : trackList) {
                    // The cloud id is the row id; a track without one is left out
                    if (cloudTrack.getBackupId() != null)
                        rows.add(new ListRowAdapter.Row(cloudTrack.getBackupId(), cloudTrack.getName(), cloudTrack.getStamp(), null));
                }
            }
            cloudAdapter.setRows(rows);
        });
        // Starts a search with an empty query each time the view is created.
        tracksViewModel.searchCloudTracks("", CLOUD_SCOPE);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new CursorLoader(requireContext(), IbcProvider.TRACK_URI,
                new String[]{Track.TrackColumns._ID, Track.TrackColumns.NAME, Track.TrackColumns.STAMP_INI, Track.TrackColumns.SHOWING},
                null, null, Track.TrackColumns.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Each row's detail is STAMP_INI, the track's start stamp, which must be in the
        // projection.
        adapter.setRows(ListRowAdapter.fromCursor(data, Track.TrackColumns.STAMP_INI));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.setRows(new ArrayList<>());
    }

    @Override
    public void onRowClick(View v, ListRowAdapter.Row row) {
        ((ITripActivity) requireActivity()).snapToTrackOnMap(row.getId());
    }

    @Override
    public void onRowLongClick(View v, ListRowAdapter.Row row) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_list_row, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_list_rename) {
                TrackNameDialogFragment.newInstance(row.getId()).show(getChildFragmentManager(), "fragment_dialog_track_name");
                return true;
            } else if (menuItem.getItemId() == R.id.action_list_delete) {
                deleteTrack(row);
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onRowShowChanged(ListRowAdapter.Row row, boolean show) {
        ContentValues values = new ContentValues();
        values.put(Track.TrackColumns.SHOWING, show ? 1 : 0);
        // SHOWING is written as 1 or 0 on the calling thread before the map is reloaded or
        // rebuilt.
        requireContext().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + row.getId()), values, null, null);
        if (show) {
            // Drawing a newly shown track goes through loadTracks on the view model.
            tracksViewModel.loadTracks();
        } else {
            // MapFragment no puede quitar un solo track: se rehace el mapa
            ((ITripActivity) requireActivity()).onMapFragmentRefresh();
        }
    }

    /**
     * Deletes the track row and its points on the disk executor; the loader then drops the row. A
     * track that was shown is taken off the map by rebuilding it.
     */
    private void deleteTrack(ListRowAdapter.Row row) {
        // The resolver is taken here on the main thread, because requireContext throws once the
        // fragment is detached and the task runs later.
        ContentResolver resolver = requireContext().getContentResolver();
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            // The track row and its points are removed by two separate delete calls, not in one
            // transaction.
            resolver.delete(Uri.parse(IbcProvider.TRACK_URI + "/" + row.getId()), null, null);
            // The points are matched by the bound argument track_id = id. For example, id 12
            // deletes the points whose track_id is "12".
            resolver.delete(IbcProvider.TRACKPOINT_URI, "track_id = ?", new String[]{Integer.toString(row.getId())});
        });
        // A null getShowing counts as not shown, so only a shown track triggers the map rebuild.
        if (Boolean.TRUE.equals(row.getShowing())) {
            ((ITripActivity) requireActivity()).onMapFragmentRefresh();
        }
    }

    /**
     * A cloud row offers delete only; the list is searched again once the server confirms it.
     */
    private void showCloudRowMenu(View v, ListRowAdapter.Row row) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_list_row, popupMenu.getMenu());
        // Rename is hidden, which leaves delete as the only action for cloud rows.
        popupMenu.getMenu().findItem(R.id.action_list_rename).setVisible(false);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_list_delete) {
                // Passes the row id as the cloud id, along with the current search text and scope
                // for the search that follows.
                tracksViewModel.deleteCloudTrack(row.getId(), searchView.getText().toString(), CLOUD_SCOPE);
                return true;
            }
            return false;
        });
        popupMenu.show();
    }
}
