/*
 * Shows an untitled menu for a waypoint that offers to start navigating to it or, when it is the
 * current target, to end navigation. It reads the waypoint's showing value from IbcProvider and
 * compares the waypoint id with the current id to pick the option shown. The choice goes to the
 * hosting activity, which must implement OnNavigationPointMenuListener.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcProvider;

public class StartNavPointDialogFragment extends DialogFragment {
	private static final String WPT_ID = "wptId";
	private static final String CURR_ID = "currId";
	private OnNavigationPointMenuListener mCallback;

	// Container Activity must implement this interface
	public interface OnNavigationPointMenuListener {
		void onNavigationPointIni(long wptId, Integer showing);
		void onNavigationPointEnd();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnNavigationPointMenuListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnNavigationPointMenuListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null; // => avoid leaking
	}

	public StartNavPointDialogFragment() {
	}

	/**
	 * Both ids are unboxed into the bundle, so passing a null Long throws.
	 */
	public static StartNavPointDialogFragment newInstance(Long wptId, Long currId) {
		StartNavPointDialogFragment frag = new StartNavPointDialogFragment();
		Bundle args = new Bundle();
		args.putLong(WPT_ID, wptId);
		args.putLong(CURR_ID, currId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final long wptId = this.getArguments().getLong(WPT_ID);
		final long currId = this.getArguments().getLong(CURR_ID);
		// Queries the waypoint row by id; the row must exist, because the cursor is read without
		// checks.
		Cursor cursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId), new String[]{"_id", "showing"}, null, null, null);
		cursor.moveToFirst();
		// Kept for the start option, which passes it with the waypoint id to onNavigationPointIni.
		final Integer showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
		cursor.close();		
		View view = inflater.inflate(R.layout.fragment_dialog_init_nav_point, container);
		TextView iniNavView = (TextView) view.findViewById(R.id.iniNavView);
		TextView endNavView = (TextView) view.findViewById(R.id.endNavView);

		// For example, wptId 12 with currId 12 hides the start option and shows the end option;
		// with currId 7 the visibility set by the layout stays.
		if (wptId == currId) {
			iniNavView.setVisibility(View.GONE);
			endNavView.setVisibility(View.VISIBLE);
		}

		// The no-title feature must be requested before the dialog's content is set, which the
		// fragment does with this view after onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		iniNavView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Dismisses before notifying the host, which receives the waypoint id and its
				// showing value.
				StartNavPointDialogFragment.this.dismiss();
				mCallback.onNavigationPointIni(wptId, showing);
			}
		});
		endNavView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				StartNavPointDialogFragment.this.dismiss();
				mCallback.onNavigationPointEnd();
			}
		});
		return view;
	}
}
