/*
 * When an EditText loses focus, rewrites its number padded to at least two digits, then notifies
 * the listener.
 */
package ibc.mobile.itrip.utils;

import android.view.View;
import android.widget.EditText;

public class PositionUnfocusListener implements View.OnFocusChangeListener {

    public OnDMSFocusChangeListener dgmListener;

    public PositionUnfocusListener (OnDMSFocusChangeListener dgmListener) {
        this.dgmListener = dgmListener;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) { // focus out
            // For example, "7" becomes "07" and "123" stays as it is. Empty text skips padding but
            // still fires the listener. Non-numeric text throws NumberFormatException, and a view
            // that is not an EditText fails the cast.
            if (!(((EditText) view).getText().toString()).equals("")) { // Pad to at least 2 digits
                ((EditText) view).setText(String.format("%02d",
                        Integer.parseInt(((EditText) view).getText().toString())));
            }
            dgmListener.onDMSFocusChanged(); // Fire listener
        }
    }

    public interface OnDMSFocusChangeListener {
        void onDMSFocusChanged();
    }

}
