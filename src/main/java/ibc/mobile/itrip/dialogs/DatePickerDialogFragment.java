package ibc.mobile.itrip.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

/**
 * Android date picker for the AIS export start date. The picked date is written into the export
 * dialog through its updateDate.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String INITIAL_MILLIS = "initialMillis";
    // Tag the AIS export dialog is shown with
    private static final String AIS_EXPORT_TAG = "fragment_export_ais_dialog";

    public DatePickerDialogFragment() {
    }

    public static DatePickerDialogFragment newInstance(long initialMillis) {
        DatePickerDialogFragment frag = new DatePickerDialogFragment();
        // Enviar parámetros
        Bundle bundle = new Bundle();
        bundle.putLong(INITIAL_MILLIS, initialMillis);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Opens on the given day; 0 (no stored AIS stamp) opens on today.
        Calendar calendar = Calendar.getInstance();
        long initialMillis = getArguments().getLong(INITIAL_MILLIS);
        if (initialMillis > 0) {
            calendar.setTimeInMillis(initialMillis);
        }
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is 0-based, updateDate writes it as given, so it gets the 1-based one.
        Fragment exportDialog = getActivity().getSupportFragmentManager().findFragmentByTag(AIS_EXPORT_TAG);
        if (exportDialog instanceof AisExportDialogFragment) {
            ((AisExportDialogFragment) exportDialog).updateDate(year, month + 1, day);
        }
    }
}
