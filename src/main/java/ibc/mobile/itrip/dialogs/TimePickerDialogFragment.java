package ibc.mobile.itrip.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

/**
 * Android time picker for the AIS export start time. It opens on the current time, and the picked
 * time is written into the export dialog through its updateTime.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    // Tag the AIS export dialog is shown with
    private static final String AIS_EXPORT_TAG = "fragment_export_ais_dialog";

    public TimePickerDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Fragment exportDialog = getActivity().getSupportFragmentManager().findFragmentByTag(AIS_EXPORT_TAG);
        if (exportDialog instanceof AisExportDialogFragment) {
            ((AisExportDialogFragment) exportDialog).updateTime(hourOfDay, minute);
        }
    }
}
