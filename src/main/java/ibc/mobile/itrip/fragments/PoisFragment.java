/*
 * Hosts two tabs in a ViewPager2: the local POI list at position 0 and the cloud POI list at
 * position 1. Tab titles are set by position through a TabLayoutMediator, and selecting tab 0
 * reloads the local list and scrolls it to the top. When the shared PoisViewModel's backup flag
 * turns true, it is reset and the local list is reloaded. The local page is found by the tag f0,
 * which FragmentStateAdapter gives the page at position 0 when item ids equal positions.
 * getViewPager lets the cloud tab switch pages.
 */
package ibc.mobile.itrip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.viewmodels.PoisViewModel;

public class PoisFragment extends Fragment {
    private PoisViewModel poisViewModel;
    private ViewPager2 viewPager;

    public PoisFragment() {
        // Required empty public constructor
    }

    public static PoisFragment newInstance() {
        return new PoisFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
        // Scoped to the application's store, so this is the same PoisViewModel instance the cloud
        // tab obtains.
        poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pois, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.view_pager);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(ContextCompat.getColor(requireContext(), R.color.colorBorder), ContextCompat.getColor(requireContext(), R.color.colorSecondary));

        // Configurar el adaptador del ViewPager
        ViewPagerAdapter adapter = new ViewPagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Vincular el TabLayout con el ViewPager
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) {
                tab.setText(R.string.label_pois);
            } else
                tab.setText(R.string.label_cloud);
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0) {
                    // Reloading on every return to tab 0 also picks up POIs installed from the
                    // cloud tab, which switches here once an install is reported.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag("f0");
                    if (fragment instanceof PoisLocalFragment) {
                        ((PoisLocalFragment) fragment).restartLoader();
                        ((PoisLocalFragment) fragment).scrollToTop();
                    }
                }
            }
        });

        poisViewModel.getBackupState().observe(getViewLifecycleOwner(), state -> {
            // Boolean.TRUE.equals treats a null value as false; resetting the flag before
            // reloading stops a redelivered true from reloading again after view recreation.
            if (Boolean.TRUE.equals(state)) {
                poisViewModel.setBackupState(false);
                refreshLocalPois();
            }
        });
    }

    // Adaptador para el ViewPager2
    private static class ViewPagerAdapter extends FragmentStateAdapter {

        /**
         * Passing this fragment makes the pages its child fragments, which is why
         * getChildFragmentManager can find them by tag.
         */
        public ViewPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // Retorna el fragmento correspondiente según la posición
            if (position == 0)
                return PoisLocalFragment.newInstance();
            else
                return PoisCloudFragment.newInstance();
        }

        @Override
        public int getItemCount() {
            return 2; // Dos pestañas
        }
    }

    public ViewPager2 getViewPager() {
        return viewPager;
    }

    public void refreshLocalPois() {
        // Does nothing when page 0 has not been created yet or is not a PoisLocalFragment.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("f0");
        if (fragment instanceof PoisLocalFragment)
            ((PoisLocalFragment) fragment).restartLoader();
    }
}
