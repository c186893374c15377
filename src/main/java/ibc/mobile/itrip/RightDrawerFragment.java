/*
 * Builds the right-hand drawer panel: a column of toggle image buttons and a list with three
 * entries (tracks, POIs, routes), and forwards every click to the hosting activity through
 * RightDrawerCallbacks. Most toggle buttons read the current state from ITripActivity, set their
 * icon or tint to the opposite of that state, and then notify the callback. The activity becomes
 * the callback in onAttach and is released in onDetach. setUp must be called after the view exists
 * before opening, closing or open-state checks do anything. The selected list position survives
 * recreation through the saved-instance bundle, and onResume restores the night-mode icon from
 * stored preferences.
 */
package ibc.mobile.itrip;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ibc.mobile.itrip.adapters.CustomDrawerAdapter;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.DrawerItem;
import ibc.mobile.itrip.utils.PreferencesFacade;

import java.util.ArrayList;
import java.util.List;

public class RightDrawerFragment extends Fragment
{
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Wraps the private "dayNightSetting" preferences file; onResume reads its "night_mode" key to
     * pick the invert button's icon.
     */
    private PreferencesFacade dayNightPrefs;
    private CustomDrawerAdapter drawerAdapter;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private RightDrawerCallbacks mCallbacks;

    /**
     * A reference to the drawer layout view
     * */
    private DrawerLayout mDrawerLayout;
    /**
     * A reference to the ListView of the drawer
     * */
    private ListView mDrawerListView;

    /**
     * The fragment's container in the activity layout, found in setUp; it is the drawer view
     * passed to isDrawerOpen and closeDrawer.
     */
    private View mFragmentContainerView;


    /**
     * Last position passed to selectItem, or 0 by default; it is written in onSaveInstanceState
     * and read back in onCreate.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set only when onCreate receives a saved bundle, marking that mCurrentSelectedPosition came
     * from saved state.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    private LinearLayout rightDrawerLayout;
    private ImageButton northFixedButton;
    private ImageButton screenOffsetButton;
    private ImageButton xtkBarButton;
    private ImageButton proyButton;
    private ImageButton alarmButton;
    private ImageButton trueMotionButton;
    private ImageButton ringsButton;
    private ImageButton invertButton;
    private ImageButton brightnessButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created in onCreate, which always runs before onResume, so onResume can read preferences
        // without a null check.
        dayNightPrefs =
            new AndroidPreferences(requireActivity().getSharedPreferences("dayNightSetting",
                Context.MODE_PRIVATE));

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Select either the default item (0) or the last selected item.

        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 when the key is missing, so a bundle saved without it falls
            // back to the first item.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Unchecks all elements in list
     */
    public void uncheckAll()
    {
        // getCheckedItemPosition returns INVALID_POSITION when nothing is checked, and the guard
        // skips the uncheck call in that case; onCreateView must have run, or mDrawerListView is
        // null.
        if (mDrawerListView.getCheckedItemPosition() != ListView.INVALID_POSITION)
            mDrawerListView.setItemChecked(mDrawerListView.getCheckedItemPosition(), false);
    }

    /**
     * Passing true shows the north_inactive icon and false shows north_active, which is the
     * reverse of the active/inactive mapping used by the offset, projection and alarm buttons.
     */
    public void switchNorthFixedButton(boolean isNorthFixed)
    {
        if (isNorthFixed)
            northFixedButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.north_inactive));
        else
        {
            northFixedButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.north_active));
        }
    }

    /**
     * Swaps between two drawables; true selects the active icon.
     */
    public void switchScreenOffsetButton(boolean isScreenOffset)
    {
        if (isScreenOffset)
            screenOffsetButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.offset_active));
        else
            screenOffsetButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.offset_inactive));

    }



    /**
     * SRC_IN keeps the icon's shape (its alpha) but paints every visible pixel in colorSecondary;
     * a null filter shows the drawable's own colors again.
     */
    public void switchXtkBarButton(boolean isXtkBarVisible) {

        if (isXtkBarVisible) {
            int color = ContextCompat.getColor(requireContext(), R.color.colorSecondary);
            xtkBarButton.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        else
            xtkBarButton.getDrawable().setColorFilter(null);
    }

    /**
     * Swaps between the proy_active and proy_inactive drawables; true selects the active one.
     */
    public void switchProyButton(boolean isProyVisible) {

        if (isProyVisible)
            proyButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.proy_active));
        else
            proyButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.proy_inactive));
    }

    /**
     * Swaps between the alarm_active and alarm_inactive drawables; true selects the active one.
     */
    public void switchAlarmButton(boolean isEnabled) {

        if (isEnabled)
            alarmButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.alarm_active));
        else
            alarmButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.alarm_inactive));
    }

    /**
     * Uses the same colorSecondary SRC_IN tint as switchXtkBarButton to mark the enabled state.
     */
    public void switchTrueMotionButton(boolean isEnabled) {

        if (isEnabled) {
            int color = ContextCompat.getColor(requireContext(), R.color.colorSecondary);
            trueMotionButton
                .getDrawable()
                .setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        else
            trueMotionButton.getDrawable().setColorFilter(null);
    }

    /**
     * Uses the same colorSecondary SRC_IN tint as switchXtkBarButton to mark the enabled state.
     */
    public void switchRingsButton(boolean isEnabled) {

        if (isEnabled) {
            int color = ContextCompat.getColor(requireContext(), R.color.colorSecondary);
            ringsButton.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        else
            ringsButton.getDrawable().setColorFilter(null);
    }

    /**
     * Moves to the next mode in the cycle follow-system → no → yes → follow-system, shows that
     * mode's icon and reports it to the callback. For example, MODE_NIGHT_NO shows the dark-mode
     * icon and reports MODE_NIGHT_YES. Any other value leaves the icon as it is and reports
     * follow-system. The icons match onResume's mapping.
     */
    public void switchInvertButton(int nightMode) {

        int newNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        if (nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            invertButton.setImageDrawable(
                getActivity().getResources().getDrawable(R.drawable.baseline_light_mode_24));
            newNightMode = AppCompatDelegate.MODE_NIGHT_NO;
        }
        else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            invertButton.setImageDrawable(
                getActivity().getResources().getDrawable(R.drawable.baseline_dark_mode_24));
            newNightMode = AppCompatDelegate.MODE_NIGHT_YES;
        }
        else if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            invertButton.setImageDrawable(
                getActivity().getResources().getDrawable(R.drawable.baseline_hdr_auto_24));
            newNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        // mCallbacks is not null-checked here, so this method needs the fragment to be attached.
        mCallbacks.onNightModeChange(newNightMode);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView =
            inflater.inflate(R.layout.fragment_right_drawer, container, false);
        rightDrawerLayout = rootView.findViewById(R.id.rightDrawerLayout);
        northFixedButton = rootView.findViewById(R.id.northFixedButton);
        screenOffsetButton = rootView.findViewById(R.id.screenOffsetButton);
        xtkBarButton = rootView.findViewById(R.id.xtkBarButton);
        proyButton = rootView.findViewById(R.id.proyButton);
        alarmButton = rootView.findViewById(R.id.alarmButton);
        trueMotionButton = rootView.findViewById(R.id.trueMotionButton);
        ringsButton = rootView.findViewById(R.id.ringsButton);
        invertButton = rootView.findViewById(R.id.invertButton);
        brightnessButton = rootView.findViewById(R.id.brightnessButton);

        // Brightness has no on/off icon state; the click is only forwarded.
        brightnessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.onBrightnessClick();
            }
        });

        northFixedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The icon is set to the negation of the activity's state read before the callback
                // runs. For example, if isNorthFixed() is true, switchNorthFixedButton(false) runs
                // and then onNorthFixedClick is called. The screen-offset, XTK bar, projection,
                // alarm, true-motion and rings handlers below follow the same order.
                ITripActivity activity = (ITripActivity) getActivity();

                if (activity.isNorthFixed())
                    switchNorthFixedButton(false);
                else
                    switchNorthFixedButton(true);

                mCallbacks.onNorthFixedClick();
            }
        });

        screenOffsetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ITripActivity activity = (ITripActivity) getActivity();

                if (activity.isScreenOffset())
                    switchScreenOffsetButton(false);
                else
                    switchScreenOffsetButton(true);

                mCallbacks.onScreenOffsetClick();
            }
        });

        xtkBarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ITripActivity activity = (ITripActivity) getActivity();

                if (activity.isXtkBarVisible())
                    switchXtkBarButton(false);
                else
                    switchXtkBarButton(true);

                mCallbacks.onXtkBarClick();
            }
        });

        proyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ITripActivity activity = (ITripActivity) getActivity();

                if (activity.isProyVisible())
                    switchProyButton(false);
                else
                    switchProyButton(true);

                mCallbacks.onProyClick();
            }
        });

        alarmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ITripActivity activity = (ITripActivity) getActivity();

                if (activity.isAlarmEnabled())
                    switchAlarmButton(false);
                else
                    switchAlarmButton(true);

                mCallbacks.onAlarmClick();
            }
        });

        trueMotionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ITripActivity activity = (ITripActivity) getActivity();

                if (activity.isTrueMotionEnabled())
                    switchTrueMotionButton(false);
                else
                    switchTrueMotionButton(true);

                mCallbacks.onTrueMotionClick();
            }
        });

        ringsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ITripActivity activity = (ITripActivity) getActivity();

                if (activity.isRingsEnabled())
                    switchRingsButton(false);
                else
                    switchRingsButton(true);

                mCallbacks.onRingsClick();
            }
        });

        invertButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // requireActivity throws IllegalStateException when detached, rather than
                // returning null as getActivity does.
                ITripActivity activity = (ITripActivity) requireActivity();

                switchInvertButton(activity.getNightMode());
            }
        });

        // Set up the drawer's list view with items and click listener
        mDrawerListView = (ListView) rootView.findViewById(R.id.rightDrawerListView);
        // Taps on list items go through selectItem, so checking the item, closing the drawer and
        // notifying the callback happen in one place.
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectItem(position);
            }
        });

        // The order of adds sets the positions sent to onRightDrawerItemSelected: 0 is tracks, 1
        // is POIs, 2 is routes.
        List<DrawerItem> menuItems = new ArrayList<>();

        menuItems.add(new DrawerItem(getString(R.string.title_tracks), R.drawable.ic_baseline_polyline_24));
        menuItems.add(new DrawerItem(getString(R.string.title_pois), R.drawable.ic_baseline_location_on_24));
        menuItems.add(new DrawerItem(getString(R.string.title_routes), R.drawable.ic_baseline_route_24));

        drawerAdapter = new CustomDrawerAdapter(getActivity(), R.layout.right_drawer_list_item, menuItems);
        mDrawerListView.setAdapter(drawerAdapter);

        return rootView;
    }

    public boolean isDrawerOpen()
    {
        // Returns false until setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer
     * interactions.
     *
     * @param fragmentId The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout)
    {
        // Looks the container up in the activity's view hierarchy, so the activity's layout must
        // already be set when setUp is called.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Set up the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.right_shadow, GravityCompat.END);
        // Keep the content behind the drawer undimmed
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));

        // No listener for drawer open/close events
        mDrawerLayout.setDrawerListener(null);
    }

    /**
     * Handles the item click on the right drawer.
     */
    public void selectItem(int position)
    {
        // The position is stored even when the view, drawer or callback is missing; each of the
        // three steps that follow is skipped on null on its own.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null)
        {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null)
        {
            // The drawer closes after every selection, before the activity is notified.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null)
        {
            mCallbacks.onRightDrawerItemSelected(position);
        }
    }

    public void openDrawer()
    {
        // Opens by gravity END instead of by container view; it does nothing before setUp.
        if (mDrawerLayout != null)
            mDrawerLayout.openDrawer(GravityCompat.END);
    }

    public void closeDrawer()
    {
        // Does nothing before setUp, because mDrawerLayout is still null.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The cast fails as soon as the fragment is attached if the host does not implement
            // the interface, instead of failing later on the first click.
            mCallbacks = (RightDrawerCallbacks) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must implement RightDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Releases the activity reference; after this, selectItem skips its callback, but the
        // button listeners call mCallbacks without a check.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back when the fragment is recreated.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When no mode is stored, the default of follow-system shows the auto icon; a stored value
        // outside the three modes leaves the current icon as it is.
        int nightMode = dayNightPrefs.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        if (nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            invertButton.setImageDrawable(
                getActivity().getResources().getDrawable(R.drawable.baseline_hdr_auto_24));
        }
        else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            invertButton.setImageDrawable(
                getActivity().getResources().getDrawable(R.drawable.baseline_light_mode_24));
        }
        else if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            invertButton.setImageDrawable(
                getActivity().getResources().getDrawable(R.drawable.baseline_dark_mode_24));
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface RightDrawerCallbacks
    {
        /**
         * Called when an item in the right drawer is selected.
         */
        void onRightDrawerItemSelected(int position);

        /**
         * Fired after the north-fixed icon has been switched.
         */
        void onNorthFixedClick();

        void onScreenOffsetClick();

        void onXtkBarClick();

        void onProyClick();

        void onAlarmClick();

        void onTrueMotionClick();

        void onRingsClick();

        void onBrightnessClick();

        /**
         * Receives the next mode computed by switchInvertButton, not the mode that was active
         * before the click.
         */
        void onNightModeChange(int nightMode);
    }
}
