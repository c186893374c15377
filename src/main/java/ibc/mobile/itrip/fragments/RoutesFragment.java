/*
 * Routes follow the same loader-to-adapter flow as the other lists, with the set name as each
 * row's detail. A long press offers navigate, share, rename and delete. The checkbox writes
 * SHOWING and then either reloads the visible routes or clears the shown-route data and rebuilds
 * the map. All route state goes through one RoutesViewModel taken from the application's
 * ViewModelProvider with the app's factory.
 */
package ibc.mobile.itrip.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ListRowAdapter;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.database.Route;
import ibc.mobile.itrip.dialogs.NavigationDialogFragment;
import ibc.mobile.itrip.dialogs.RouteNameDialogFragment;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;

import java.util.ArrayList;

/**
 * The local routes (name and set name), read through a CursorLoader on the route table.
 */
public class RoutesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ListRowAdapter.OnRowListener {

    /**
     * The loader id is scoped to this fragment's own LoaderManager.
     */
    private static final int ROUTES_LOADER = 2;
    private ListRowAdapter adapter;
    private RoutesViewModel routesViewModel;

    public RoutesFragment() {
        // Required empty public constructor
    }

    public static RoutesFragment newInstance() {
        return new RoutesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
        // Because the ViewModelStore belongs to the application, every screen asking this provider
        // for RoutesViewModel gets the same instance.
        routesViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(RoutesViewModel.class);
        adapter = new ListRowAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.titleView);
        titleView.setText(R.string.title_routes);
        titleView.setVisibility(View.VISIBLE);
        adapter.attachTo(view.findViewById(R.id.recycler_view_list));
        // Starts the loader, or reuses it and redelivers its last cursor after the view is
        // recreated.
        LoaderManager.getInstance(this).initLoader(ROUTES_LOADER, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new CursorLoader(requireContext(), IbcProvider.ROUTE_URI,
                new String[]{Route.RouteColumns._ID, Route.RouteColumns.NAME, Route.RouteColumns.SET_NAME, Route.RouteColumns.SHOWING},
                null, null, Route.RouteColumns.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Each row's detail comes from SET_NAME, which must be in the projection of
        // onCreateLoader.
        adapter.setRows(ListRowAdapter.fromCursor(data, Route.RouteColumns.SET_NAME));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.setRows(new ArrayList<>());
    }

    @Override
    public void onRowClick(View v, ListRowAdapter.Row row) {
        ((ITripActivity) requireActivity()).snapToRouteOnMap(row.getId());
    }

    @Override
    public void onRowLongClick(View v, ListRowAdapter.Row row) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_route_row, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_route_navigate) {
                // La ruta que se navega ofrece terminar la navegación
                Integer routingId = routesViewModel.getRoutingRoute().getValue();
                // A null routing route becomes 0. Both ids are passed as long.
                NavigationDialogFragment.newInstance((long) row.getId(), (long) (routingId != null ? routingId : 0))
                        .show(getChildFragmentManager(), "fragment_dialog_navigation");
                return true;
            } else if (menuItem.getItemId() == R.id.action_route_share) {
                // Shares the set the route belongs to, not only the route itself.
                shareRouteSet(row.getId());
                return true;
            } else if (menuItem.getItemId() == R.id.action_list_rename) {
                // Shown on the child fragment manager, so the dialog's parent fragment is this
                // one.
                RouteNameDialogFragment.newInstance(row.getId()).show(getChildFragmentManager(), "fragment_dialog_route_name");
                return true;
            } else if (menuItem.getItemId() == R.id.action_list_delete) {
                // deleteRoute borra la ruta y sus puntos en segundo plano
                routesViewModel.deleteRoute(row.getId());
                // getShowing may be null, and Boolean.TRUE.equals treats null as not shown, so a
                // hidden route does not trigger a map rebuild.
                if (Boolean.TRUE.equals(row.getShowing())) {
                    // Both shown-route values are cleared before the map rebuild.
                    routesViewModel.setShowRoutes(null);
                    routesViewModel.setShowSingleRoute(null);
                    ((ITripActivity) requireActivity()).onMapFragmentRefresh();
                }
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * The set of the route is shared as the file its last export wrote (ITripActivity sends it).
     */
    private void shareRouteSet(int routeId) {
        // Queries the single route by its id URI and asks only for SET_NAME, so the value sits at
        // column index 0.
        Cursor c = requireContext().getContentResolver().query(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId),
                new String[]{Route.RouteColumns.SET_NAME}, null, null, null);
        // A null cursor, or one with no row, shares nothing. The cursor is closed in either case
        // once it exists.
        if (c != null) {
            if (c.moveToFirst()) routesViewModel.setShareData(c.getString(0));
            c.close();
        }
    }

    @Override
    public void onRowShowChanged(ListRowAdapter.Row row, boolean show) {
        ContentValues values = new ContentValues();
        // SHOWING is stored as 1 or 0.
        values.put(Route.RouteColumns.SHOWING, show ? 1 : 0);
        // The row is updated on the calling thread before the map is reloaded or rebuilt.
        requireContext().getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + row.getId()), values, null, null);
        if (show) {
            // loadRoutes vuelve a dibujar cada ruta visible en su lugar
            routesViewModel.loadRoutes();
        } else {
            // MapFragment no puede quitar una sola ruta: se rehace el mapa, sin que vuelva a
            // dibujar las rutas que ya entregaron los datos anteriores
            routesViewModel.setShowRoutes(null);
            // Both values are cleared, as in delete, before onMapFragmentRefresh.
            routesViewModel.setShowSingleRoute(null);
            ((ITripActivity) requireActivity()).onMapFragmentRefresh();
        }
    }
}
