package ibc.mobile.itrip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.viewmodels.ITripViewModel;

/**
 * Tab that picks the base map. The choice is stored as an index in the activity-scoped
 * ITripViewModel: 0 layerWorldRadio, 1 layerOsmRadio, 2 layerITripRadio, 3 layerEsriRadio.
 */
public class BaseLayersFragment extends Fragment {
    private RadioGroup baseLayerRadioGroup;

    private ITripViewModel iTripViewModel;

    public BaseLayersFragment() {
        // Empty constructor required for fragment subclasses
    }

    public static BaseLayersFragment newInstance() {
        BaseLayersFragment fragment = new BaseLayersFragment();
        return fragment;
    }

    /**
     * Called to do initial creation of a fragment.
     * <p>
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the choice is shared with the activity's other fragments and
        // outlives this fragment's view.
        iTripViewModel = new ViewModelProvider(requireActivity()).get(ITripViewModel.class);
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
        return inflater.inflate(R.layout.fragment_base_layers, container, false);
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
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        baseLayerRadioGroup = view.findViewById(R.id.baseLayerRadioGroup);

        // A value outside 0 to 3 leaves no button checked.
        int currentBaseLayer = iTripViewModel.getCurrentBaseMap();

        if (currentBaseLayer == 0) {
            baseLayerRadioGroup.check(R.id.layerWorldRadio);
        } else if (currentBaseLayer == 1) {
            baseLayerRadioGroup.check(R.id.layerOsmRadio);
        } else if (currentBaseLayer == 2) {
            baseLayerRadioGroup.check(R.id.layerITripRadio);
        } else if (currentBaseLayer == 3) {
            baseLayerRadioGroup.check(R.id.layerEsriRadio);
        }

        // Registered after the initial check() so restoring the selection does not write it back
        // to the view model.
        baseLayerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.layerWorldRadio) {
                    // Index 0 changes only the current map, so lastOnlineMap keeps the last of 1
                    // to 3 that was chosen.
                    iTripViewModel.setCurrentBaseMap(0);
                } else if (checkedId == R.id.layerOsmRadio) {
                    iTripViewModel.setCurrentBaseMap(1);
                    iTripViewModel.setLastOnlineMap(1);
                } else if (checkedId == R.id.layerITripRadio) {
                    iTripViewModel.setCurrentBaseMap(2);
                    iTripViewModel.setLastOnlineMap(2);
                } else if (checkedId == R.id.layerEsriRadio) {
                    iTripViewModel.setCurrentBaseMap(3);
                    iTripViewModel.setLastOnlineMap(3);
                }
            }
        });
    }
}
