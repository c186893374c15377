package ibc.mobile.itrip.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.AisVesselsAdapter;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.routing.MeetingPoint;
import ibc.mobile.itrip.viewmodels.DataViewModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists AIS vessels from the shared DataViewModel and limits how often a new list replaces the
 * shown one, so rows do not move under a scroll or an open row menu.
 */
public class AisVesselsFragment extends Fragment implements AisVesselsAdapter.OnAisItemEventListener {
    /**
     * Minimum gap between two list swaps after the first one. For example, with the last swap at
     * 50,000 ms, a list arriving at 58,000 ms is held (8,000 < 10,000), and one arriving at 61,000
     * ms is shown if the user is idle.
     */
    private static final long UI_UPDATE_INTERVAL_MS = 10_000; // 10 seconds

    private RecyclerView mRecyclerView;

    private EditText searchView;
    private ImageButton searchButton;

    private AisVesselsAdapter aisVesselsAdapter;
    private DataViewModel dataViewModel;
    private boolean isScrolling = false;
    private boolean isMenuOpen = false;

    /**
     * Zero means nothing has been shown yet. Times come from SystemClock.elapsedRealtime(), which
     * counts from boot, so wall-clock changes do not shift the interval.
     */
    private long lastUiUpdateMs = 0L;
    /**
     * Newest list received from the view model. A list that is not shown stays here until the next
     * emission replaces it.
     */
    private List<AisVesselModel> pendingVessels = null;

    public AisVesselsFragment() {
        // Empty constructor required for fragment subclasses
    }

    public static AisVesselsFragment newInstance() {
        AisVesselsFragment fragment = new AisVesselsFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * IMPORTANT NOTE
         * The generated DataViewModel instance a Fragment is correlated to ITripActivity lifecycle
         * NOT the Fragment one.
         * This means that any LiveData changes done on ITripActivity lifecycle can be listened on
         * a Fragment using the generated DataViewModel instance.
         * The Fragment must use the same instance DataViewModel instance used by ITripActivity.
         * In order to do this we need to pass a ViewModelStoreOwner derived from Application object
         * instead of Fragment or ITripActivity.
         */
        ITripApplication application = (ITripApplication) requireActivity().getApplicationContext();
        dataViewModel = new ViewModelProvider(
                application,
                application.getViewModelFactory()).get(DataViewModel.class);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null. This will be called between
     * {@link #onCreate(Bundle)} and {@link #onViewCreated(View, Bundle)}.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to. The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ais_vessels, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mRecyclerView = view.findViewById(R.id.recycler_view_ais);
        // Starts empty, and rows only come from the LiveData observer below; its first list is
        // shown at once, also when the view is created again.
        aisVesselsAdapter = new AisVesselsAdapter(getContext(), new ArrayList<>(), this, true);
        lastUiUpdateMs = 0L;

        aisVesselsAdapter.setShowEvent(false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mRecyclerView.setAdapter(aisVesselsAdapter);

        // Initializing the search bar
        searchView = view.findViewById(R.id.searchEditText);
        searchButton = view.findViewById(R.id.searchButton);

        searchView.setText("");

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ITripActivity.hideKeyboardFrom(getContext(),v);
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after the keyboard is hidden.
                return false;
            }
        });

        searchButton.setOnClickListener((v)->{
            ITripActivity.hideKeyboardFrom(getContext(),v);
        });

        /*
        /!\ IMPORTANT NOTE /!\
        From this point onwards we need to use {@code getViewLifecycleOwner()} instead of {@code this}
        in order to prevent live data to trigger fragment's operations when fragment's view has been
        destroyed.
         */
        dataViewModel.getAisData().observe(getViewLifecycleOwner(), vesselList -> {
            pendingVessels = vesselList;    // always store latest
            maybeApplyUpdate(false);        // try to update UI (first time, timer, etc.)
        });

        // Any state other than idle, dragging or settling, counts as scrolling and holds back list
        // swaps.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });
    }

    /**
     * Swaps in pendingVessels when allowed. The first list is always shown. Later ones need the
     * interval to have passed with no scroll or open menu, unless forceIfReady is true. Nothing
     * happens without a pending list. This runs only when the observer fires, so a held list waits
     * for the next emission.
     */
    private void maybeApplyUpdate(boolean forceIfReady) {
        if (pendingVessels == null) return;

        long now = SystemClock.elapsedRealtime();
        boolean firstLoad = (lastUiUpdateMs == 0L);
        boolean intervalPassed = (now - lastUiUpdateMs >= UI_UPDATE_INTERVAL_MS);

        boolean userBusy = isScrolling || isMenuOpen;

        // 1) ALWAYS show the first load immediately
        if (firstLoad) {
            applyUpdate(now);
            return;
        }

        // 2) Normal periodic updates (timer)
        //    Only apply if not scrolling/not in menu, OR if the update is forced
        if ((intervalPassed && !userBusy) || forceIfReady) {
            applyUpdate(now);
        }
    }

    /**
     * Replaces the adapter data and restarts the interval from now.
     */
    private void applyUpdate(long now) {
        aisVesselsAdapter.swapData(pendingVessels);
        lastUiUpdateMs = now;
    }


    /**
     * Shows the row menu for the vessel at position. isMenuOpen is set first so list swaps are
     * held while the menu is up, which keeps position pointing at the same row. Only the dismiss
     * listener clears it.
     */
    @Override
    public void onAisItemClick(View view, int position) {
        isMenuOpen = true;
        PopupMenu popup = new PopupMenu(requireContext(), view);
        popup.getMenuInflater().inflate(R.menu.menu_ais_row, popup.getMenu());
        popup.setGravity(Gravity.BOTTOM|Gravity.CENTER);

        // Captured once so the menu actions act on this vessel even if the list is swapped later.
        final AisVesselModel vessel = aisVesselsAdapter.getVesselList().get(position);

        MeetingPoint meetingPoint = vessel.meetingPoint;

        // The meeting-point action is offered only when the vessel has one.
        if(meetingPoint != null) {
            popup.getMenu().findItem(R.id.action_ais_meet_point).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.action_ais_meet_point).setVisible(false);
        }

        // Exactly one of start and stop tracking is visible, chosen by the vessel's current
        // tracking state.
        if(!vessel.isTracked()) {
            popup.getMenu().findItem(R.id.action_rec_start).setVisible(true);
            popup.getMenu().findItem(R.id.action_rec_stop).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.action_rec_start).setVisible(false);
            popup.getMenu().findItem(R.id.action_rec_stop).setVisible(true);
        }

        // PopupMenu has no public switch for item icons, so its private mPopup helper is reached
        // by reflection and setForceShowIcon(true) is called on it. Any failure is printed and the
        // menu still shows, just without icons.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.setOnMenuItemClickListener((item)-> {
            if (item.getItemId() == R.id.action_ais_go_to) {
                ((ITripActivity) requireActivity()).snapToAisShipOnMap(vessel);
                return true;
            } else if(item.getItemId() == R.id.action_ais_meet_point){
                // The field is read again at click time, so it is checked again here.
                if(vessel.meetingPoint != null) {
                    ((ITripActivity) requireActivity()).snapToMeetOvertakePointOnMap(vessel.meetingPoint);
                }
                return true;
            } else if(item.getItemId() == R.id.action_rec_start){
                ((ITripActivity) requireActivity()).startVesselTracking(vessel);
            } else if(item.getItemId() == R.id.action_rec_stop){
                ((ITripActivity) requireActivity()).stopVesselTracking(vessel);
            }

            return false;
        });

        popup.setOnDismissListener(menu -> {
            isMenuOpen = false;
        });

        popup.show();
    }
}
