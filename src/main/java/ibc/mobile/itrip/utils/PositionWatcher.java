package ibc.mobile.itrip.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Watches one degrees/minutes/seconds field. When the user has typed the second digit, focus
 * passes to the next field; every change is reported through the DMSListener.
 */
public class PositionWatcher implements TextWatcher {

    private static final int FIELD_DIGITS = 2;

    private View nextView;
    public DMSListener dmsListener;

    public PositionWatcher(View nextView, DMSListener dmsListener) {
        this.nextView = nextView;
        this.dmsListener = dmsListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only typed text moves the focus (nothing replaced): padding the field with setText when
        // it loses focus replaces its text and must not pull the focus back.
        if (before == 0 && count > 0 && s.length() >= FIELD_DIGITS) {
            nextView.requestFocus();
        }
        dmsListener.onValueChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public interface DMSListener {
        void onValueChanged();
    }
}
