/*
 * Shows cloud-stored points of interest in a searchable list and lets the user install or delete
 * them. Searches go through the shared PoisViewModel, and its cloud list LiveData refills the
 * adapter. Every query carries a scope value: 0 when the private button is checked, 1 otherwise.
 * Installing turns the chosen CloudPoi objects into JSON and hands them to a uniquely named
 * PoisInstallWorker job. When the view model's installed flag becomes true, the fragment resets it
 * and switches the parent PoisFragment's pager back to its first tab.
 */
package ibc.mobile.itrip.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.GroupsAvatarAdapter;
import ibc.mobile.itrip.adapters.PoisCloudAdapter;
import ibc.mobile.itrip.pojo.CloudPoi;
import ibc.mobile.itrip.pojo.Group;
import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.viewmodels.PoisViewModel;
import ibc.mobile.itrip.workers.PoisInstallWorker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's row-click callback, so each row tap opens a popup menu for that POI.
 */
public class PoisCloudFragment extends Fragment implements PoisCloudAdapter.OnItemClickListener {
    private static final String EMAIL = "email";
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private RecyclerView mRecyclerView;
    private PoisCloudAdapter poisCloudAdapter;
    private PoisViewModel poisViewModel;
    private MaterialButtonToggleGroup scopeToggleGroup;
    private EditText searchView;
    private ImageButton searchButton;
    private ProfileModel profileModel;
    /**
     * Kept as the owner address when the valid-prefs store holds no email, and compared against
     * each POI's email to decide whether delete is offered.
     */
    private String selfEmail = "noowner@owner.example";
    private PreferencesFacade profilePrefs;
    private RecyclerView groupsRecyclerView;

    public PoisCloudFragment() {
        // Required empty public constructor
    }

    public static PoisCloudFragment newInstance() {
        return new PoisCloudFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting the application context assumes the app class is ITripApplication; because the
        // view model is scoped to the application's store, PoisFragment and this fragment get the
        // same PoisViewModel instance and share its LiveData.
        ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
        poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);
        selfEmail = new AndroidPreferences(requireContext().getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE))
                .getString(EMAIL, "noowner@owner.example");
        profilePrefs = new AndroidPreferences(requireContext().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));
        Gson gson = new Gson();
        // A missing profile_json yields null, and Gson.fromJson on a null string returns null, so
        // profileModel can be null; onViewCreated falls back to an empty group list in that case.
        String profileStr = profilePrefs.getString("profile_json", null);
        Type profileModelType = new TypeToken<ProfileModel>(){}.getType();
        profileModel = gson.fromJson(profileStr, profileModelType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pois_cloud, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configura el RecyclerView para mostrar los ítems
        groupsRecyclerView = view.findViewById(R.id.groupsRecyclerView);

        // Span count is the group count capped at 6 and never below 1: 3 groups give 3 columns, 9
        // groups give 6 columns over two rows, and 0 groups give 1 column, since GridLayoutManager
        // rejects a span count under 1.
        List<Group> groups = profileModel != null ? profileModel.getGroups() : new ArrayList<>();
        int itemCount = groups.size();
        int spanCount = 6;
        if (itemCount < 6) {
            spanCount = itemCount > 0 ? itemCount : 1;
        }
        // Configura el GridLayoutManager con el span count calculado
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), spanCount);
        groupsRecyclerView.setLayoutManager(layoutManager);

        GroupsAvatarAdapter adapter = new GroupsAvatarAdapter(requireContext(), groups);
        groupsRecyclerView.setAdapter(adapter);

        mRecyclerView = view.findViewById(R.id.recycler_view_cloud);
        // The adapter starts empty; rows arrive only through the cloud POI LiveData observer
        // below.
        poisCloudAdapter = new PoisCloudAdapter(getContext(), new ArrayList<>(), this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        DividerItemDecoration dividerItem = new DividerItemDecoration(mRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItem);
        mRecyclerView.setAdapter(poisCloudAdapter);

        searchView = view.findViewById(R.id.searchEditText);
        searchButton = view.findViewById(R.id.searchButton);
        scopeToggleGroup = view.findViewById(R.id.scopeToggle);

        // Clearing the text and checking the private button happen before the listeners are
        // attached, so this initial check starts no search; onResume issues the first query.
        searchView.setText("");
        scopeToggleGroup.check(R.id.scopePrivateButton);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the default editor-action handling in place after the
                // search has been started.
                poisViewModel.searchCloudPois(searchView.getText().toString(),
                        scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton ? 0 : 1);
                ITripActivity.hideKeyboardFrom(getContext(), textView);
                return false;
            }
        });
        searchButton.setOnClickListener(v -> {
            poisViewModel.searchCloudPois(searchView.getText().toString(),
                    scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton ? 0 : 1);
            ITripActivity.hideKeyboardFrom(getContext(), v);
        });
        scopeToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The toggle reports a change for each button whose state flips, so acting only on
                // isChecked searches once per switch; the group avatars are hidden for scope 0 and
                // shown for scope 1.
                if (isChecked) {
                    if (checkedId == R.id.scopePrivateButton) {
                        groupsRecyclerView.setVisibility(View.GONE);
                    } else
                        groupsRecyclerView.setVisibility(View.VISIBLE);

                    poisViewModel.searchCloudPois(searchView.getText().toString(),
                            checkedId == R.id.scopePrivateButton ? 0 : 1);
                }
            }
        });
        // Each emission carries a full list, so the adapter is cleared before refilling to avoid
        // duplicated rows.
        poisViewModel.getCloudPoisData().observe(getViewLifecycleOwner(), poiList -> {
            poisCloudAdapter.clear();
            poisCloudAdapter.addAll(poiList);
            poisCloudAdapter.notifyDataSetChanged();
        });
        poisViewModel.getInstalledState().observe(getViewLifecycleOwner(), state -> {
            // Resetting the flag first keeps a redelivered true value, such as after view
            // recreation, from switching tabs again; the cast assumes this fragment is hosted
            // inside PoisFragment, and a null parent skips the switch.
            if (state) {
                poisViewModel.setInstalledState(false);
                PoisFragment parentFragment = (PoisFragment) getParentFragment();
                if (parentFragment != null) {
                    parentFragment.getViewPager().setCurrentItem(0, true);
                }
            }

        });

        // Tied to the view lifecycle and shown only while RESUMED, so the menu is removed with the
        // view and is not added twice when the view is recreated.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_cloud_pois, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_install_selected_cloud_pois) {
                    installSelectedPois();
                    return true;
                } else if (menuItem.getItemId() == R.id.action_delete_selected_cloud_pois) {
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears the query and reloads with an empty search term in the current scope,
        // dropping any earlier text.
        searchView.setText("");
        poisViewModel.searchCloudPois(searchView.getText().toString(),
                scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton ? 0 : 1);
    }

    /**
     * Does nothing until onViewCreated has set the list.
     */
    public void scrollToTop() {
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), v);  // Usamos PopupMenu para menú contextual
        popupMenu.getMenuInflater().inflate(R.menu.menu_poi_cloud_row, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // position indexes the adapter's current list; delete stays visible only when the POI's
        // email equals selfEmail, so a POI owned by another address offers only download.
        CloudPoi cloudPoi = poisCloudAdapter.getPoiList().get(position);
        boolean visible = selfEmail.equals(cloudPoi.getEmail());
        if (!visible) {
            popupMenu.getMenu().findItem(R.id.action_cloud_poi_delete).setVisible(false);
        }

        // Fuerza a mostrar los iconos del menú mediante reflexión
        try {
            // Finds PopupMenu's private mPopup field and calls setForceShowIcon(true) on it by
            // reflection; any exception is printed and the menu is still shown.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Manejador de clicks del menú contextual
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_cloud_poi_download) {
                // Wraps the single POI in a list so it goes through the same worker path as a
                // multi-selection install.
                List<CloudPoi> poisList = new ArrayList<>();
                poisList.add(cloudPoi);
                installPois(poisList);
                return true;
            } else if (menuItem.getItemId() == R.id.action_cloud_poi_delete) {
                deletePoi(cloudPoi);
                return true;
            }
            return false;
        });

        popupMenu.show();  // Muestra el menú contextual
    }

    private void installSelectedPois() {
        // An empty selection only shows a toast, and nothing is enqueued.
        List<CloudPoi> checkedCloudPois = poisCloudAdapter.getCheckedPois();
        if (checkedCloudPois.size() > 0) {
            installPois(checkedCloudPois);
        } else
            Toast.makeText(requireContext(), getString(R.string.label_no_selected_items), Toast.LENGTH_SHORT).show();
    }

    private void installPois(List<CloudPoi> cloudPois) {
        try {
            Gson gson = new Gson();
            // The whole list travels as one JSON string under the key cloud_pois in the worker's
            // input data.
            String json = gson.toJson(cloudPois);
            Data inputData = new Data.Builder()
                    .putString("cloud_pois", json)
                    .build();
            OneTimeWorkRequest installRequest =
                    new OneTimeWorkRequest.Builder(PoisInstallWorker.class)
                            .setInputData(inputData)
                            .build();

            // Cancelling and then enqueueing with REPLACE under this one fixed name leaves only
            // the most recent install request queued; an earlier unfinished install is dropped.
            String installWorkTag = "pois_install_multiple";
            WorkManager.getInstance(requireContext()).cancelUniqueWork(installWorkTag);
            WorkManager.getInstance(requireContext()).enqueueUniqueWork(installWorkTag, ExistingWorkPolicy.REPLACE, installRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deletePoi(CloudPoi cloudPoi) {
        // The current query text and scope (0 for private, 1 otherwise) go along with the backup
        // id, in the same form searchCloudPois receives them.
        poisViewModel.deleteCloudPoi(cloudPoi.getBackupId(), searchView.getText().toString(),
                scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton ? 0 : 1);
    }
}
