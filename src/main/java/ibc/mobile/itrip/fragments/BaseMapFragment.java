package ibc.mobile.itrip.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcProvider;

/**
 * Hosts two tabs, map layers and base layers. On creation it reconciles the map and tile map
 * tables with the system DownloadManager.
 */
public class BaseMapFragment extends Fragment {

    private FragmentTabHost tabHost = null;

    private Menu mainMenu;

    public BaseMapFragment() {
        // Empty constructor required for fragment subclasses
    }

    public static BaseMapFragment newInstance() {
        BaseMapFragment frag = new BaseMapFragment();
        return frag;
    }

    /**
     * Called to do initial creation of a fragment.
     *
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checks state consistency between downloader and DB map/layer
        checkDbMapsConsistency();

        // The instance is retained across configuration changes, so onCreate, and with it the
        // consistency check, is not rerun on rotation. The view is still rebuilt each time, which
        // is why onDestroyView drops tabHost.
        setRetainInstance(true);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null. This will be called between
     * {@link #onCreate(Bundle)} and {@link #onViewCreated(View, Bundle)}.
     *
     * @param inflater           The LayoutInflater used to inflate the fragment's views.
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_map, container, false);

        Resources res = getActivity().getResources();

        tabHost = rootView.findViewById(R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent);

        // Both tabs receive this fragment's own arguments unchanged.
        tabHost.addTab(
                tabHost.newTabSpec("fragment_map_layers_tag").setIndicator(getActivity().getResources().getString(R.string.title_map_layers), res.getDrawable(R.drawable.itrip_layers_w)),
                MapLayersFragment.class, getArguments()
        );

        tabHost.addTab(
                tabHost.newTabSpec("fragment_base_layers_tag").setIndicator(getActivity().getResources().getString(R.string.title_base_layers), res.getDrawable(R.drawable.itrip_layers_w)),
                BaseLayersFragment.class, getArguments()
        );

        return tabHost;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the options menu so onCreateOptionsMenu gets called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mapfiles, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance is retained, so dropping the reference keeps it from holding the destroyed
        // view hierarchy.
        tabHost = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Rows whose download_id is non-zero are treated as pending downloads, and DownloadManager is
     * asked about each id. If it no longer knows the id (null or empty cursor), the row is
     * deleted. If it reports success and both total and downloaded bytes equal the stored size,
     * download_id is set to 0 to mark the file complete. Any other state, such as running, paused,
     * failed or a size mismatch, leaves the row untouched. MAP_URI is handled first, then
     * TILEMAP_URI. An attached activity is required.
     */
    public void checkDbMapsConsistency() {
        DownloadManager mgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // One query object is reused for all rows, and setFilterById replaces the id on each
        // iteration.
        DownloadManager.Query q = new DownloadManager.Query();

        // First we check MAP table
        Cursor mapDownCursor = getActivity().getContentResolver().query(
                IbcProvider.MAP_URI,
                new String[] {
                        "_id",
                        "name",
                        "size",
                        "download_id",
                        "showing"
                },
                "download_id <> ?",
                new String[] {
                        "0"
                },
                null
        );

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        if (mapDownCursor != null) {
            mapDownCursor.moveToFirst();
            while (!mapDownCursor.isAfterLast()) {
                int dbDownId = mapDownCursor.getInt(mapDownCursor.getColumnIndexOrThrow("download_id"));
                int dbDownSize = mapDownCursor.getInt(mapDownCursor.getColumnIndexOrThrow("size"));

                q.setFilterById(dbDownId);

                Cursor downCursor = mgr.query(q);
                if (downCursor != null) {
                    // Delete and update match on download_id, so every row sharing that id is
                    // affected.
                    if (downCursor.getCount() == 0) { // Was removed in downloader
                        // Removing from DB as well ...
                        getActivity().getContentResolver().delete(
                                IbcProvider.MAP_URI,
                                "download_id = ?",
                                new String[] {
                                        Integer.toString(dbDownId)
                                }
                        );
                    } else {
                        downCursor.moveToFirst();
                        int sysDownStatus = downCursor.getInt(downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        int sysDownBytes = downCursor.getInt(downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int sysDownPartial = downCursor.getInt(downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        // With a stored size of 5,000,000, a successful status with total
                        // 5,000,000 and downloaded 5,000,000 marks the row complete. Downloaded
                        // 4,999,000 leaves it pending.
                        if ((sysDownStatus == DownloadManager.STATUS_SUCCESSFUL) && (sysDownBytes == dbDownSize) && (sysDownPartial == dbDownSize)){
                            // Not consistent : downloaded file
                            ContentValues values = new ContentValues();
                            values.put("download_id", 0);

                            getActivity().getContentResolver().update(
                                    IbcProvider.MAP_URI,
                                    values,
                                    "download_id = ?",
                                    new String[] {
                                            Integer.toString(dbDownId)
                                    }
                            );
                        }
                    }

                    downCursor.close();
                } else {
                    // Was removed in downloader
                    // Removing from DB as well ...
                    getActivity().getContentResolver().delete(
                            IbcProvider.MAP_URI,
                            "download_id = ?",
                            new String[] {
                                    Integer.toString(dbDownId)
                            }
                    );
                }

                mapDownCursor.moveToNext();
            }

            mapDownCursor.close();
        }

        // Now we check TILEMAP table
        Cursor tileDownCursor = getActivity().getContentResolver().query(
                IbcProvider.TILEMAP_URI,
                new String[] {
                        "_id",
                        "name",
                        "download_id",
                        "showing",
                        "size"
                },
                "download_id <> ?",
                new String[] {
                        "0"
                },
                null
        );

        // Same reconciliation as the MAP table above, run against TILEMAP_URI.
        if (tileDownCursor != null) {
            tileDownCursor.moveToFirst();
            while (!tileDownCursor.isAfterLast()) {
                int dbDownId = tileDownCursor.getInt(tileDownCursor.getColumnIndexOrThrow("download_id"));
                int dbDownSize = tileDownCursor.getInt(tileDownCursor.getColumnIndexOrThrow("size"));

                q.setFilterById(dbDownId);

                Cursor downCursor = mgr.query(q);
                if (downCursor != null) {
                    if (downCursor.getCount() == 0) { // Was removed in downloader
                        // Removing from DB as well ...
                        getActivity().getContentResolver().delete(
                                IbcProvider.TILEMAP_URI,
                                "download_id = ?",
                                new String[] {
                                        Integer.toString(dbDownId)
                                }
                        );
                    } else {
                        downCursor.moveToFirst();
                        int sysDownStatus = downCursor.getInt(downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        int sysDownBytes = downCursor.getInt(downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int sysDownPartial = downCursor.getInt(downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        if ((sysDownStatus == DownloadManager.STATUS_SUCCESSFUL) && (sysDownBytes == dbDownSize) && (sysDownPartial == dbDownSize)){
                            // Not consistent : downloaded file
                            ContentValues values = new ContentValues();
                            values.put("download_id", 0);

                            getActivity().getContentResolver().update(
                                    IbcProvider.TILEMAP_URI,
                                    values,
                                    "download_id = ?",
                                    new String[] {
                                            Integer.toString(dbDownId)
                                    }
                            );
                        }
                    }

                    downCursor.close();
                } else {
                    // Was removed in downloader
                    // Removing from DB as well ...
                    getActivity().getContentResolver().delete(
                            IbcProvider.TILEMAP_URI,
                            "download_id = ?",
                            new String[] {
                                    Integer.toString(dbDownId)
                            }
                    );
                }

                tileDownCursor.moveToNext();
            }

            tileDownCursor.close();
        }
    }
}
