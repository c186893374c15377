package ibc.mobile.itrip.utils;

import android.widget.EditText;
import android.widget.Spinner;

/**
 * Checks for form fields. They only answer; no error is shown on the field.
 */
public class Validation {

    // true when the field holds something other than blanks
    public static boolean hasText(EditText editText) {
        return editText.getText().toString().trim().length() > 0;
    }

    // Row 0 of the device spinner is the hint "Seleccione un dispositivo", not a device
    public static boolean isSelectedDevice(Spinner spinner) {
        return spinner.getSelectedItemPosition() > 0;
    }
}
