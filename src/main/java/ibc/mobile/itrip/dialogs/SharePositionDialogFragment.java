/*
 * Lets the user toggle position sharing and edit the shared name, then reports both values to the
 * hosting activity. The activity must implement OnSharePositionListener, which onAttach checks.
 * The starting values come from the newInstance arguments. The edited values are sent through
 * onChangeSharedName when the dialog is dismissed, whichever button or gesture closed it.
 */
package ibc.mobile.itrip.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;

public class SharePositionDialogFragment extends DialogFragment {

	/**
	 * Holds the host activity only between onAttach and onDetach.
	 */
	private OnSharePositionListener mCallback;
	/**
	 * Both views are assigned in onCreateDialog and read in onDismiss, so onDismiss needs the
	 * dialog to have been created.
	 */
	private CheckBox sharePosCheck;
	private EditText sharedNameView;

	// Container Activity must implement this interface
	public interface OnSharePositionListener {
		void onSharePosition();
		void onChangeSharedName(Boolean sharePos, String sharedName);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnSharePositionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSharePositionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null; // => avoid leaking
	}

	public SharePositionDialogFragment() {
	}

	/**
	 * The name is stored under "shareName" and the flag under "sharePos"; onCreateDialog reads the
	 * same keys.
	 */
	public static SharePositionDialogFragment newInstance(boolean sharePos, String sharedName) {
		SharePositionDialogFragment frag = new SharePositionDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("sharePos", sharePos);
		args.putString("shareName", sharedName);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		try {
			// Calls the fragment's own dismiss from inside its dismiss callback; any exception is
			// printed and the report below still runs.
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The null check skips the report once the fragment has been detached.
		if (mCallback != null) {
			mCallback.onChangeSharedName(sharePosCheck.isChecked(), sharedNameView.getText().toString());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_share_position_dialog, null, false);
		sharedNameView = (EditText) view.findViewById(R.id.sharedNameView);
		sharePosCheck = (CheckBox) view.findViewById(R.id.sharePosCheck);
		sharedNameView.setText(getArguments().getString("shareName"));
		sharePosCheck.setChecked(getArguments().getBoolean("sharePos"));
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setIcon(android.R.drawable.ic_menu_share)
			.setTitle(getActivity().getResources().getString(R.string.label_share_position))
			.setPositiveButton(getResources().getString(R.string.button_accept), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.create();
		
		return dialog;
	}
}
