package ibc.mobile.itrip.fragments;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.glide.SvgSoftwareLayerSetter;
import ibc.mobile.itrip.helpers.AisCatalog;
import ibc.mobile.itrip.helpers.UIHelper;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.pojo.PoiModel;
import ibc.mobile.itrip.pojo.RouteModel;
import ibc.mobile.itrip.pojo.RoutePoint;
import ibc.mobile.itrip.pojo.TrackModel;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.Validation;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.PoisViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;
import ibc.mobile.itrip.viewmodels.TracksViewModel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;

/**
 * Map screen fragment that hosts the route drawing sheet, draws routes, tracks and POIs from their
 * view models, and keeps one draggable floating card per AIS vessel, keyed by MMSI.
 */
public class MapFragment extends Fragment implements ITripPoiAdapter.OnITripPoiListener {
    // region :: Fields
    private BottomSheetBehavior sheetBehavior;
    private EditText routePointView, routeNameView;
    private ImageView routeToolView;
    private Button addPointButton, saveRouteButton;
    private FrameLayout bottomSheet;
    private DataViewModel dataViewModel;
    private PoisViewModel poisViewModel;
    private RoutesViewModel routesViewModel;
    private TracksViewModel tracksViewModel;
    public MapView mapView;
    List<SafeMarker> markerArray;
    String measureUnit;
    private boolean isDragging = false;
    private int currentMapTool = 0;
    private final Map<Integer, View> activeVesselViews = new HashMap<>();
    private static final SvgSoftwareLayerSetter SVG_LISTENER = new SvgSoftwareLayerSetter();

    // endregion

    // region :: Lifecycle Methods
    /**
     * Sets up the route tool bottom sheet and the observers for routes, tracks and POIs,
     * then loads the data.
     *
     * @param view               The fragment's root view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Map Tool bottom sheet
        bottomSheet = view.findViewById(R.id.bottom_sheet);
        routePointView = bottomSheet.findViewById(R.id.routePointView);
        routeNameView = bottomSheet.findViewById(R.id.routeNameView);
        addPointButton = bottomSheet.findViewById(R.id.addPointButton);
        saveRouteButton = bottomSheet.findViewById(R.id.saveRouteButton);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.setHideable(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetBehavior.setPeekHeight(350);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        // Each expansion overwrites both fields with fresh default names,
                        // replacing any text typed earlier.
                        routeNameView.setText(routesViewModel.generateDefaultRouteName());
                        routePointView.setText(routesViewModel.generateNextRoutePointName());
                        break;
                }
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) { /* Ignora */ }
        });

        addPointButton.setOnClickListener(v -> {
            // Se ho un nome per il punto
            RouteModel route = routesViewModel.getMemRoute().getValue();
            if (Validation.hasText(routePointView)) {
                // Nasconde la tastiera
                UIHelper.hideKeyboardFrom(requireContext(), v);
                // Acquisisce le coordinate al centro della mappa
                LatLong mapCenter = mapView.getModel().mapViewPosition.getCenter();
                // E le aggiunge come punto
                route.addPoint(new RoutePoint(route.size() + 1, mapCenter.getLatitude(), mapCenter.getLongitude(), routePointView.getText().toString()));
                routesViewModel.setMemRoute(route);
                routePointView.setText(routesViewModel.generateNextRoutePointName());
                // Se ho più di un punto abilito anche il pulsante per salvare
                if (route.size() > 1) {
                    saveRouteButton.setEnabled(true);
                    saveRouteButton.setTextColor(requireContext().getResources().getColor(R.color.colorSecondary));
                } else {
                    saveRouteButton.setTextColor(requireContext().getResources().getColor(R.color.colorDisabled));
                }
            }
        });

        saveRouteButton.setOnClickListener(v -> {
            RouteModel route = routesViewModel.getMemRoute().getValue();
            if (Validation.hasText(routeNameView) && route.size() > 1) {
                // Chiude il dialogo
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                // Nasconde la tastiera
                UIHelper.hideKeyboardFrom(requireContext(), v);
                // Imposta il nome della rotta
                route.setName(routeNameView.getText().toString());
                // Disattiva gli strumenti della mappa
                toggleMapTools(0);
                // Poi resetta la memRoute e processa la rotta
                routesViewModel.setMemRoute(new RouteModel());
                routesViewModel.processDrawedRoute(route);
            }
        });

        // Route manager observers
        routesViewModel.getMemRoute().observe(getViewLifecycleOwner(), route -> {
            // Se ho dei punti nella rotta attivo lo strumento rotta
            if (route.size() > 0) {
                currentMapTool = 4;
                // E cambia il colore al pulsante
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                        ContextCompat.getColor(requireContext(), ((ITripActivity) requireActivity()).getNightMode() != 2 ? android.R.color.holo_blue_dark : android.R.color.holo_blue_bright),
                        PorterDuff.Mode.SRC_IN
                );
                routeToolView.getDrawable().setColorFilter(colorFilter);
            }
            // Ridisegno il percorso (se presente)
            redrawToolRoute(route);
        });

        // Routes observers
        routesViewModel.getShowRoutes().observe(getViewLifecycleOwner(), routes -> {
            if (routes != null && routes.size() > 0) {
                for (RouteModel route : routes) {
                    showRoute(route);
                }
                // The focus marker is added after every route in the batch has been drawn.
                showFocusMarker();
            }
        });

        // Single route observer
        routesViewModel.getShowSingleRoute().observe(getViewLifecycleOwner(), route -> {
            if (route != null) showRoute(route);
        });

        // Track observers
        tracksViewModel.getShowTracks().observe(getViewLifecycleOwner(), tracks -> {
            if (tracks != null && !tracks.isEmpty()) {
                for (TrackModel track : tracks) {
                    showTrack(track);
                }
                // Reset state
                tracksViewModel.setShowTracks(new ArrayList<>());
            }
        });

        // Poi observers
        markerArray = new ArrayList<>();
        poisViewModel.getShowPois().observe(getViewLifecycleOwner(), pois -> {
            if (pois != null && !pois.isEmpty()) {
                // Markers are cleared only when a non-empty batch arrives.
                markerArray.clear();
                for (PoiModel poi : pois) {
                    showPoi(poi);
                }
                // Reset state
                poisViewModel.setShowPois(new ArrayList<>());
            }
        });
        poisViewModel.getShowPoi().observe(getViewLifecycleOwner(), poi -> {
            if (poi != null) {
                // The old marker with the same id is removed first, so an updated POI is not drawn
                // twice.
                deletePoiMarker(poi.getId());
                showPoi(poi);
                // Reset state
                poisViewModel.setShowPoi(null);
            }
        });

        // Carica i dati
        routesViewModel.loadRoutes();
        tracksViewModel.loadTracks();
        poisViewModel.loadPois();
    }

    // endregion

    // region :: Main Methods
    private void updateOrInflateVesselView(AisVesselModel vessel) {
        // Creates the floating card for a vessel on first sight and refreshes its fields on later
        // calls. A vessel has at most one card, looked up by MMSI.
        ViewGroup floatingContainer = (ViewGroup) getView().findViewById(R.id.floatingContainer);
        View v = activeVesselViews.get(vessel.mmsi);

        // --- CHECK ANTI-RESET ---
        // Se la vista esiste ed è marcata come 'in fase di dragging'
        // salto l'aggiornamento della vista
        if (v != null) {
            Object draggingTag = v.getTag(R.id.is_dragging);
            // While a card is being dragged, the whole refresh is skipped. The flag is cleared on
            // release or cancel, and the next update redraws the card.
            if (draggingTag instanceof Boolean && (Boolean) draggingTag) {
                return;
            }
        }

        VesselViewHolder holder;

        if (v == null) {
            // Inflate view
            v = getLayoutInflater().inflate(R.layout.ais_item, floatingContainer, false);
            holder = new VesselViewHolder(v);
            // The view holder goes in the default tag. The drag flag uses the keyed
            // R.id.is_dragging tag, so the two never overwrite each other.
            v.setTag(holder);
            activeVesselViews.put(vessel.mmsi, v);
            floatingContainer.addView(v);

            // --- LOGICA DI DRAG ---
            setupDraggableLogic(v, vessel.mmsi, floatingContainer);

            // --- CLOSE BUTTON ---
            View viewToClose = v;
            holder.closeView.setOnClickListener(view -> {
                vessel.setChecked(false);
                // Closing drops the saved position along with the card, so a later update for the
                // same MMSI inflates a new card with a fresh state.
                dataViewModel.clearVesselState(vessel.mmsi);
                floatingContainer.removeView(viewToClose);
                activeVesselViews.remove(vessel.mmsi);
                // Refresh checked vessels
                refreshCheckedVessels();
            });

            // --- ARROW BUTTON ---
            holder.arrowView.setOnClickListener(view -> {
                if (holder.expandableLayout.getVisibility() == View.GONE) {
                    holder.expandableLayout.setVisibility(View.VISIBLE);
                    holder.arrowView.setImageResource(R.drawable.baseline_arrow_drop_up_24);
                } else {
                    holder.expandableLayout.setVisibility(View.GONE);
                    holder.arrowView.setImageResource(R.drawable.baseline_arrow_drop_down_24);
                }
            });

            // Caricamento posizione iniziale
            DataViewModel.VesselViewState state = dataViewModel.getOrCreateState(vessel.mmsi);
            View finalV = v;
            // Runs after layout, because before that the container and the new card both report a
            // width and height of 0.
            floatingContainer.post(() -> {
                // An xRatio of -1 means the card was never placed.
                if (state != null && state.xRatio != -1) {
                    // Mappiamo il rapporto salvato sulla dimensione attuale del parent, ricarico dati salvati
                    finalV.setX(state.xRatio * floatingContainer.getWidth());
                    finalV.setY(state.yRatio * floatingContainer.getHeight());
                } else {
                    // Posizione centrale di default se è un nuovo slot
                    finalV.setX((floatingContainer.getWidth() - finalV.getWidth()) / 2f);
                    finalV.setY((floatingContainer.getHeight() - finalV.getHeight()) / 2f);
                }
            });

            // --- OPEN MENU ON CLICK ---
            v.setOnClickListener(view -> showAisContextMenu(view, vessel));
        } else {
            holder = (VesselViewHolder) v.getTag();
        }

        // --- AGGIORNAMENTO DATI ---
        // Aggiornamento event
        if (vessel.meetingPoint != null) {
            // Only types 0 and 1 set an icon; any other type leaves the icon that was already
            // shown.
            if (vessel.meetingPoint.getType() == 0) {
                holder.eventView.setImageResource(R.drawable.meet_icon);
            } else if (vessel.meetingPoint.getType() == 1) {
                holder.eventView.setImageResource(R.drawable.overtake_icon);
            }
        } else {
            holder.eventView.setImageResource(R.drawable.neutral_icon);
        }
        // Aggiornamento icona tracking
        if (vessel.isTracked()) {
            holder.recView.setImageResource(R.drawable.menu_rec_active);
        } else {
            holder.recView.setImageResource(R.drawable.menu_rec);
        }
        // Caricamento flag con Glide
        Glide.with(this)
                .as(PictureDrawable.class)
                .listener(SVG_LISTENER)
                .placeholder(R.drawable.flag_placeholder)
                .error(R.drawable.flag_unknown)
                .load(vessel.getFlagPath())
                .into(holder.iconView);

        // Aggiornamento testi
        String fallbackMmsi = (vessel.mmsi != null) ? vessel.mmsi.toString() : "";
        holder.mmsiView.setText(fallbackMmsi);
        // Falls back to the MMSI text when the vessel has no name.
        holder.nameView.setText(vessel.vessel_name == null || vessel.vessel_name.isEmpty() ? fallbackMmsi : vessel.vessel_name);

        holder.radarView.setText(String.format("%s / %s",
                FormatUtils.formatDistance(vessel.distanceTo.doubleValue(), measureUnit),
                FormatUtils.formatBearing(vessel.bearingTo.doubleValue())));

        holder.speedCogView.setText(String.format("%s / %s",
                FormatUtils.formatSpeed(vessel.speed.doubleValue(), measureUnit),
                FormatUtils.formatBearing(vessel.course.doubleValue())));

        if (vessel.meetingPoint != null) {
            holder.meetingView.setText(String.format("%s -> %s", vessel.meetingPoint.basePoint.name, vessel.meetingPoint.endPoint.name));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        long timestamp = vessel.getLastReceivedPos();
        // A timestamp of zero or below is treated as no position received and shown as "---".
        if (timestamp > 0) {
            String formattedDate = sdf.format(new Date(timestamp));
            holder.stampView.setText(formattedDate + "h");
        } else {
            holder.stampView.setText("---");
        }

        // Campi espansi
        if (holder.expandableLayout.getVisibility() == View.VISIBLE) {
            holder.callSignView.setText(vessel.call_sign);
            holder.draughtView.setText(String.format("%sm", vessel.draught != null ? vessel.draught.toString() : ""));
            holder.destinationView.setText(vessel.destination == null ? "N/D" : vessel.destination);
            holder.navStatusView.setText(vessel.nav_status == null ? "N/D" : AisCatalog.getNavStatusDescription(vessel.nav_status.intValue()));
            holder.shipTypeView.setText(vessel.ship_type == null ? "N/D" : AisCatalog.getShipTypeDescription(vessel.ship_type.intValue()));
            // Length is bow plus stern distance from the reference point, so 80 and 20 show
            // "100m". Beam below adds port and starboard the same way.
            holder.lengthView.setText((vessel.to_bow == null || vessel.to_stern == null) ? "N/D" : Integer.toString(vessel.to_bow.intValue() + vessel.to_stern.intValue()) + "m");
            holder.sleeveView.setText((vessel.to_port == null || vessel.to_starboard == null) ? "N/D" : Integer.toString(vessel.to_port.intValue() + vessel.to_starboard.intValue()) + "m");
            // In AIS, a heading of 511 means not available.
            holder.hdgView.setText((vessel.heading == null || vessel.heading.intValue() == 511) ? "N/D" : FormatUtils.formatBearing(vessel.heading.intValue()));
            holder.tcpaView.setText(FormatUtils.formatTcpa(vessel.cpaTime.doubleValue(), getResources().getString(R.string.msg_cpa_already)));
            // A negative CPA time means the closest approach is already past, so the message is
            // shown instead of the distance. The distance is rounded to whole metres, so 1234.6
            // shows "1235m".
            holder.cpaView.setText(vessel.cpaTime.doubleValue() >= 0 ? Math.round(vessel.cpaDistance.doubleValue()) + "m" : getResources().getString(R.string.msg_cpa_already));
        }
    }

    /**
     * Show the context menu for a given vessel
     *
     * @param v      The view that triggered the context menu
     * @param vessel The vessel for which to show the context menu
     */
    private void showAisContextMenu(View v, AisVesselModel vessel) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_ais_row, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Show the meeting point item only if a meeting point exists
        popupMenu.getMenu().findItem(R.id.action_ais_meet_point).setVisible(vessel.meetingPoint != null);

        // Handle tracking menu items
        boolean isTracked = vessel.isTracked();
        // Exactly one of start and stop recording is visible, depending on the current tracking
        // state.
        popupMenu.getMenu().findItem(R.id.action_rec_start).setVisible(
                !isTracked
        );
        popupMenu.getMenu().findItem(R.id.action_rec_stop).setVisible(
                isTracked
        );
        // Show icons
        UIHelper.forceShowIcons(popupMenu);

        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            // Go To Ship
            if (id == R.id.action_ais_go_to) {
                snapToAisShip(vessel);
                return true;
            }
            // Go To Meet Point
            else if (id == R.id.action_ais_meet_point) {
                snapToMeetingOvertakePoint(vessel.meetingPoint);
                return true;
            }
            // Start Tracking
            else if (id == R.id.action_rec_start) {
                ((ITripActivity) requireActivity()).startVesselTracking(vessel);
                return true;
            }
            // Stop Tracking
            else if (id == R.id.action_rec_stop) {
                ((ITripActivity) requireActivity()).stopVesselTracking(vessel);
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * Setup the dragging gesture for a vessel view
     *
     * @param view      The view to enable dragging on
     * @param mmsi      The vessel MMSI
     * @param container The parent container to constrain movement
     */
    private void setupDraggableLogic(View view, int mmsi, ViewGroup container) {
        view.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            float startX, startY;
            final static int CLICK_THRESHOLD = 10;
            // This flag belongs to one card's listener and is separate from the fragment's own
            // isDragging field.
            boolean isDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = false;
                        // dX and dY hold the offset between the card's top-left corner and the
                        // finger in screen coordinates. The card keeps the grabbed point under the
                        // finger; for example, a card at x=200 grabbed at raw x=260 gets dX=-60.
                        dX = v.getX() - event.getRawX();
                        dY = v.getY() - event.getRawY();
                        startX = event.getRawX();
                        startY = event.getRawY();
                        // Returning false on ACTION_DOWN lets the view's own touch handling see
                        // the press, which the click listener needs to open the context menu.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        // A move only counts as a drag once the finger is more than 10 px from the
                        // touch-down point on either axis. Smaller moves return false, so the view
                        // still treats the gesture as a tap.
                        if (Math.abs(event.getRawX() - startX) > CLICK_THRESHOLD || Math.abs(event.getRawY() - startY) > CLICK_THRESHOLD) {
                            isDragging = true;
                            // Blocca l'aggiornamento della vista in updateOrInflateVesselView
                            v.setTag(R.id.is_dragging, true);

                            // --- LOGICA DI BLOCCO "BORDER TO BORDER" ---
                            // Evito che lo slot possa essere posizionato anche parzialmente fuori dai bordi
                            newX = Math.max(0, Math.min(newX, container.getWidth() - v.getWidth()));
                            newY = Math.max(0, Math.min(newY, container.getHeight() - v.getHeight()));

                            // Muovo la view applicando le coordinate ancorate entro i limiti
                            v.setX(newX);
                            v.setY(newY);

                            // Memorizza nel ViewModel la posizione in rapporto al contenitore
                            dataViewModel.updateVesselPosition(mmsi, newX / container.getWidth(), newY / container.getHeight());
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Rilascio il lock dopo il tocco per permettere il refresh dei dati
                        v.setTag(R.id.is_dragging, false);
                        // Consuming the release after a drag stops it from also firing the click
                        // that opens the menu.
                        if (isDragging) return true;
                }
                return false;
            }
        });
    }

    // endregion
}
