/*
 * Edits the name of a single route stored behind IbcProvider's route URI. onCreateDialog reads the
 * current name for the route id given to newInstance and pre-fills an edit field. Save writes the
 * field's text back through the content resolver, while Cancel only closes the dialog.
 */
package ibc.mobile.itrip.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcProvider;

public class RouteNameDialogFragment extends DialogFragment {

	public RouteNameDialogFragment() {
	}

	/**
	 * The id is stored under "_id", which onCreateDialog reads back; a fragment made another way
	 * has no arguments and fails there.
	 */
	public static RouteNameDialogFragment newInstance(int routeId) {
		RouteNameDialogFragment frag = new RouteNameDialogFragment();
		Bundle args = new Bundle();
		args.putInt("_id", routeId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Integer routeId = getArguments().getInt("_id");
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_dialog_route_name, null, false);
		final EditText nameField = view.findViewById(R.id.nameView);

		// The row is addressed by appending the id to the route URI, e.g. id 7 gives ROUTE_URI
		// followed by "/7", and only the name column is requested.
		Cursor cursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()), new String[]{"name"}, null, null, null);
		if (cursor != null) {
			// The route row must exist, since the name is read from the first row without checking
			// moveToFirst's result.
			cursor.moveToFirst();
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			nameField.setText(name);
			cursor.close();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(view)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(getActivity().getResources().getString(R.string.label_route_name))
				.setPositiveButton(getResources().getString(R.string.button_save), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The text is saved exactly as typed, an empty string included; nothing is
						// validated before the update.
						saveRouteName(routeId, nameField.getText().toString());
						dialog.dismiss();
					}
				})
				.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		// Buttons are only available once the dialog is shown, so their text colour is set in the
		// show listener.
		dialog.setOnShowListener(dialogInterface -> {
			//Change positive button color
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));

			//Change negative button color
			Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			negativeButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
		});
		return dialog;
	}

	private void saveRouteName(Integer routeId, String routeName) {
		ContentValues values = new ContentValues();
		values.put("name", routeName);
		// Updates only the name column; no selection is passed, so the id in the URI alone picks
		// the row.
		getActivity().getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId), values, null, null);
	}
}
