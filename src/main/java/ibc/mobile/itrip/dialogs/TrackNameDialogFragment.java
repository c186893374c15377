/*
 * Edits a stored track's name, colour, backup flag and sharing scope, then schedules a
 * TracksSendWorker upload. onCreateDialog reads the saved profile from preferences to decide
 * whether the public scope is allowed, and loads the track row from IbcProvider to fill the
 * fields. It also sets currentColor, which the colour picker updates and saveTrackName writes.
 * Save is handled in the show listener, so an empty name keeps the dialog open with a warning. A
 * valid save updates the row, replaces any pending tracks upload with a new one, and dismisses.
 */
package ibc.mobile.itrip.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.chiralcode.colorpicker.ColorPickerDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.ColorUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.utils.Validation;
import ibc.mobile.itrip.workers.TracksSendWorker;

import java.lang.reflect.Type;

public class TrackNameDialogFragment extends DialogFragment {

	/**
	 * profilePrefs and profileModel are set in onCreateDialog and used only there.
	 */
	private PreferencesFacade profilePrefs;
	private ProfileModel profileModel;
	private ImageView colorView;

	/**
	 * Hex colour string shared by the preview, the colour picker and saveTrackName; it starts from
	 * the colorTrack resource and is replaced by the stored colour or the picker's choice.
	 */
	private String currentColor;

	public TrackNameDialogFragment() {
	}

	public static TrackNameDialogFragment newInstance(int trackId) {
		TrackNameDialogFragment frag = new TrackNameDialogFragment();
		Bundle args = new Bundle();
		args.putInt("_id", trackId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Integer trackId = getArguments().getInt("_id");
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_dialog_track_name, null, false);

		profilePrefs = new AndroidPreferences(requireContext().getSharedPreferences("profilePrefs",Context.MODE_PRIVATE));
		Gson gson = new Gson();
		String json = profilePrefs.getString("profile_json", null);
		Type type = new TypeToken<ProfileModel>() {}.getType();
		// Gson returns null when no profile JSON is stored, and the group check below treats that
		// like a profile with no groups.
		profileModel = gson.fromJson(json, type);

		currentColor = ColorUtils.colorToHex(requireContext().getColor(R.color.colorTrack));

		final EditText nameField = (EditText) view.findViewById(R.id.nameView);
		colorView = (ImageView) view.findViewById(R.id.colorView);
		final CheckBox backupCheckBox = (CheckBox) view.findViewById(R.id.backupCheckBox);
		final RadioGroup scopeRadioGroup = (RadioGroup) view.findViewById(R.id.scopeRadio);

		//Disable Public Radio if user have no groups (or no profile is stored yet)
		if(profileModel == null || profileModel.getGroups().size() == 0) {
			RadioButton scopePublicRadioButton = (RadioButton) view.findViewById(R.id.scopePublicRadio);
			scopePublicRadioButton.setEnabled(false);
		}

		colorView.setOnClickListener( v -> {
			showColorPickerDialog();
		});

		Cursor cursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), new String[]{"name", "scope", "color"}, null, null, null);
		if (cursor != null) {
			// The track row must exist, since the first row is read without checking moveToFirst's
			// result.
			cursor.moveToFirst();
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			nameField.setText(name);
			int scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
			// Any stored scope other than 0 checks the public radio, including -1, the value saved
			// when the backup box is unchecked.
			scopeRadioGroup.check(scope==0? R.id.scopePrivateRadio:R.id.scopePublicRadio);

			String color = cursor.getString(cursor.getColumnIndexOrThrow("color"));
			// A null colour column keeps the colorTrack default, so parseColor gets that default
			// hex string when the row has no colour.
			if(color!=null) {
				currentColor=color;
			}
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor(currentColor), PorterDuff.Mode.SRC_IN);
			colorView.setColorFilter(colorFilter);
			cursor.close();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(view)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.label_track_edit)
				.setPositiveButton(getResources().getString(R.string.button_save), null)
				.setNegativeButton(R.string.button_cancel, (dialog1, which) -> dialog1.dismiss());

		AlertDialog dialog = builder.create();

		dialog.setOnShowListener(dialogInterface -> {
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			positiveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));
			negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));

			// Setting this listener replaces AlertDialog's automatic dismiss, so the dialog closes
			// only through the dismissAllowingStateLoss call after a valid save.
			positiveButton.setOnClickListener(v -> {

				if(Validation.hasText(nameField)) {

					int scope;
					// Scope encodes backup and visibility together: an unchecked backup box gives
					// -1, a checked one with private selected gives 0, and any other case gives 1.
					// For example, backup on with public selected saves scope 1 and sync 1.
					if(! backupCheckBox.isChecked()) {
						scope=-1;
					}else if(scopeRadioGroup.getCheckedRadioButtonId() == R.id.scopePrivateRadio) {
						scope=0;
					}else {
						scope=1;
					}

					int sync=0;
					if(backupCheckBox.isChecked()){
						sync=1;
					}
					saveTrackName(trackId, nameField.getText().toString(), sync, scope);

					callSendTracksWorker();
					// Allows dismissal even after the state has been saved, where a plain dismiss
					// would throw.
					dismissAllowingStateLoss();

				}else{
					((ITripActivity) requireActivity()).showToastWarning("Campos Requeridos!");
				}
			});
		});

		return dialog;
	}

	public void showColorPickerDialog() {
		// The picker opens on the current colour; its callback turns the chosen int back into hex
		// so the saved value and the preview stay in step.
		ColorPickerDialog colorPickerDialog = new ColorPickerDialog(requireContext(), Color.parseColor(currentColor), color -> {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
			currentColor = ColorUtils.colorToHex(color);
			colorView.setColorFilter(colorFilter);
		});

		colorPickerDialog.setOnShowListener(dialogInterface -> {
			colorPickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
			colorPickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
		});

		colorPickerDialog.show();
	}

	private void saveTrackName(Integer trackId, String trackName, int sync, int scope) {

		ContentValues values = new ContentValues();
		values.put("name", trackName);
		// currentColor is written even when the picker was never opened, so it carries the stored
		// or default colour.
		values.put("color", currentColor);
		values.put("scope", scope);
		values.put("sync", sync);
		getActivity().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), values, null, null);
	}

	private void callSendTracksWorker(){
		OneTimeWorkRequest tracksRequest= new OneTimeWorkRequest.Builder(TracksSendWorker.class).build();
		// Cancelling the unique work and then enqueuing with REPLACE leaves at most one pending
		// tracks upload; a save while one is queued replaces it with a fresh request.
		String TRACKS_TAG="tracks_send_work";
		//Next line used to delete tagged requests
		WorkManager.getInstance(requireContext()).cancelUniqueWork(TRACKS_TAG);
		//Set only ONE request at one time
		WorkManager.getInstance(requireContext()).enqueueUniqueWork(TRACKS_TAG, ExistingWorkPolicy.REPLACE, tracksRequest);
	}
}
