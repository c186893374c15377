/*
 * Shows the dialog that follows a recorded track and lets the user name it, color it and choose
 * how it is backed up. It loads the track's name and owner from the track table by the "_id"
 * argument. It compares the owner with the profile saved as JSON in preferences to decide whether
 * the backup checkbox and scope group stay visible. Each of the three buttons validates the name,
 * writes name, color, scope and sync through the content resolver, dismisses, and reports the
 * track id, scope and action code to the host activity. The host must implement
 * OnTrackRecordedListener, which onAttach enforces.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.chiralcode.colorpicker.ColorPickerDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.ColorUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.utils.Validation;

import java.lang.reflect.Type;

public class TrackRecordedDialogFragment extends DialogFragment {
    private static final String MMSI = "mmsi";
    private static final String VESSEL_NAME = "vesselName";
    /**
     * Kept as is when no track row is found; compared with the profile email to decide whether
     * backup options are offered.
     */
    private String ownerEmail = "noowner@owner.example";

    /**
     * Hex color string, set in onCreateDialog from the colorTrack resource, replaced by the color
     * picker, and written by saveTrackName.
     */
    private String currentColor;
    private ImageView colorView;

    private int nextAction = 0;
    private OnTrackRecordedListener mCallback;

    // Container Activity must implement this interface
    public interface OnTrackRecordedListener {
        /**
         * Called from onDismiss on any dismissal while a listener is attached, including those the
         * buttons trigger.
         */
        public void onTrackDialogDismissed();
        /**
         * Interface para comunicarme con la Activity que aloja el TrackRecordedDialogFragment.
         * @param scope scope del server: -1 sin respaldo, 0 privado, 1 publico.
         * @param action 2=Mostrar, 0=Aceptar, 1=Compartir
         */
        void onTrackExport(Integer nTrackId, int scope, int action);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Casting once here lets the button handlers call mCallback directly; a host without
            // the interface fails at attach time with a message naming the activity.
            mCallback = (OnTrackRecordedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTrackRecordedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    /**
     * Only "_id" is read back in onCreateDialog. Because putInt takes an int, a null nTrackId or
     * nMmsi throws NullPointerException when unboxed.
     */
    public static TrackRecordedDialogFragment newInstance(Integer nTrackId, Integer nMmsi, String strVesselName) {
        TrackRecordedDialogFragment frag = new TrackRecordedDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", nTrackId);
        args.putString(VESSEL_NAME, strVesselName);
        args.putInt(MMSI, nMmsi);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallback != null) {
            mCallback.onTrackDialogDismissed();
        }
    }

    private PreferencesFacade profilePrefs;
    private ProfileModel profileModel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt returns 0 when the key is absent, so the query below then finds no row unless a
        // track has id 0.
        Integer trackId = getArguments().getInt("_id");

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dlgtrack = inflater.inflate(R.layout.fragment_dialog_track_recorded, null);
        EditText nameField = (EditText) dlgtrack.findViewById(R.id.nameView);
        CheckBox checkbackup_v = (CheckBox) dlgtrack.findViewById(R.id.backupCheckBox);
        RadioGroup rgScope = (RadioGroup) dlgtrack.findViewById(R.id.scopeRadio);

        // Especific to Profile preferences
        profilePrefs = new AndroidPreferences(requireContext().getSharedPreferences("profilePrefs",  Context.MODE_PRIVATE));
        Gson gson = new Gson();
        // With no saved profile this is null; Gson returns null for null input, so profileModel is
        // null and the checks below treat the user as not the owner.
        String cprofilestr = profilePrefs.getString("profile_json", null);

        Type type = new TypeToken<ProfileModel>(){}.getType();
        profileModel = gson.fromJson(cprofilestr,type);

        //Recuperar el nombre y el owner del track de BDD para mostrarlo y permitir editarlo.
        SQLiteDatabase db = IbcDatabaseHelper.getInstance(requireContext()).getReadableDatabase();
        String[] selectionArgs = new String[1];
        selectionArgs[0] = trackId.toString();
        // If no row matches, the name field stays empty and ownerEmail keeps its default, so the
        // buttons will reject the dialog until a name is typed.
        Cursor cursor = db.rawQuery("SELECT owner, name, scope, color FROM track WHERE _id = ?", selectionArgs);
        if (cursor != null && cursor.moveToFirst()) {
            nameField.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            ownerEmail = cursor.getString( cursor.getColumnIndexOrThrow("owner") );
        }
        if (cursor != null) cursor.close();

        currentColor = ColorUtils.colorToHex( requireContext().getColor(R.color.colorTrack) );

        //Si el track no pertenece al usuario del perfil (o no hay perfil), el checkbox queda sin marcar y se ocultan el checkbox y el scope radio group.
        if (profileModel == null || !profileModel.getEmail().equals(ownerEmail)) {
            checkbackup_v.setChecked(false);
            checkbackup_v.setVisibility(View.GONE);
            rgScope.setVisibility(View.GONE);
        }

        //Si el usuario autenticado no pertenece a ningún grupo no me permitiras hacer publico el track.
        if (profileModel == null || profileModel.getGroups().size() == 0) {
            RadioButton rbScopePub = (RadioButton) dlgtrack.findViewById(R.id.scopePublicRadio);
            rbScopePub.setEnabled(false);
        }

        colorView = (ImageView) dlgtrack.findViewById(R.id.colorView);
        PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(Color.parseColor(currentColor), PorterDuff.Mode.SRC_IN);
        colorView.setColorFilter(colorFilter);
        colorView.setOnClickListener(view -> {
            showColorPickerDialog();
        });

        // Unchecking uses INVISIBLE, which keeps the group's space, while the non-owner case above
        // uses GONE and removes it.
        checkbackup_v.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 rgScope.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setView(dlgtrack)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.title_track_record))
                .setPositiveButton(R.string.button_show, null)
                .setNegativeButton(R.string.button_share, null)
                .setNeutralButton(R.string.button_accept, null);
        final AlertDialog dialog = builder.create();

        //Redefino el onclick de los botones para que no perder el dialogo en caso de que falte el nombre del track
        dialog.setOnShowListener(dialogInterface -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (positive != null) {
                positive.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));

                positive.setOnClickListener(v -> {
                    if (Validation.hasText(nameField)) {
                        // Scope is -1 without backup, 0 for the private radio, and 1 for anything
                        // else, including no selection. For example, backup checked with public
                        // chosen gives scope 1 and sync 1.
                        int RsScope = -1;
                        if (checkbackup_v.isChecked()) {
                            RsScope = (rgScope.getCheckedRadioButtonId() == R.id.scopePrivateRadio)  ? 0 : 1;
                        }
                        int checkbackup = checkbackup_v.isChecked() ? 1 : 0;
                        // Saving before dismissing and calling back means the host reads the
                        // updated name, color and scope for this track id.
                        saveTrackName(trackId, nameField.getText().toString(), checkbackup, RsScope);
                        dismissAllowingStateLoss();
                        // Action 2 asks the host to show the track.
                        mCallback.onTrackExport(trackId, RsScope, 2);
                    } else {
                        ((ITripActivity)requireActivity()).showToastWarning("Campos Requeridos!");
                    }
                });
            }
            if (neutral != null) {
                neutral.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));

                neutral.setOnClickListener(v -> {
                    if (Validation.hasText(nameField)) {
                        int RsScope = -1;
                        if (checkbackup_v.isChecked()) {
                            RsScope = (rgScope.getCheckedRadioButtonId() == R.id.scopePrivateRadio)  ? 0 : 1;
                        }
                        int checkbackup = checkbackup_v.isChecked() ? 1 : 0;
                        saveTrackName(trackId, nameField.getText().toString(), checkbackup, RsScope);
                        dismissAllowingStateLoss();
                        // Action 0 asks the host to accept the track without showing or sharing
                        // it.
                        mCallback.onTrackExport(trackId, RsScope, 0);
                    } else {
                        ((ITripActivity)requireActivity()).showToastWarning("Campos Requeridos!");
                    }
                });
            }
            if (negative != null) {
                negative.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));

                negative.setOnClickListener(view -> {
                    if (Validation.hasText(nameField)) {
                        int RsScope = -1;
                        if (checkbackup_v.isChecked()) {
                            RsScope = (rgScope.getCheckedRadioButtonId() == R.id.scopePrivateRadio)  ? 0 : 1;
                        }
                        int checkbackup = checkbackup_v.isChecked() ? 1 : 0;
                        saveTrackName(trackId, nameField.getText().toString(), checkbackup, RsScope);
                        dismissAllowingStateLoss();
                        // Action 1 asks the host to share the track.
                        mCallback.onTrackExport(trackId, RsScope, 1);
                    } else {
                        ((ITripActivity)requireActivity()).showToastWarning("Campos Requeridos!");
                    }
                });
            }
        });
        return dialog;
    }

  /**
     * Shows the color picker dialog.
     */
    public void showColorPickerDialog() {

        // The picker opens on the current color; onColorPicked updates both the hex string and the
        // tint so the saved color matches what is shown.
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(requireContext(), Color.parseColor(currentColor),
                new ColorPickerDialog.ColorPickerDialogListener() {
                    @Override
                    public void onColorPicked(int color) {
                        PorterDuffColorFilter colorFilter
                                = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                        currentColor = ColorUtils.colorToHex(color);
                        colorView.setColorFilter(colorFilter);
                    }
                });
        // Button colors are set on show because the picker's buttons are not created before then.
        colorPickerDialog.setOnShowListener(dialogInterface -> {
            colorPickerDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
            colorPickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
        });

        colorPickerDialog.show();
    }

    /**
     * Writes name, color, scope and sync together, so the color from the picker or the default is
     * always stored. The row is addressed by appending trackId to TRACK_URI with no selection.
     */
    private void saveTrackName(Integer trackId, String strName, int sync, int scope) {
        ContentValues values = new ContentValues();
        values.put("name", strName);
        values.put("color", currentColor);
        values.put("scope", scope);
        values.put("sync", sync);
        getActivity().getContentResolver().update(
                Uri.parse(IbcProvider.TRACK_URI + "/" + trackId),
                values, null, null);
    }
}
