/*
 * Handles editor and focus events for a location input field. Done, Next or an Enter key-down are
 * consumed as handled, and Next also moves focus to the supplied next view. When the field loses
 * focus, the DMListener is notified so its owner can reread the input.
 */
package ibc.mobile.itrip.utils;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class LocationWatcher implements TextView.OnEditorActionListener, View.OnFocusChangeListener {

  private View nextEditText;
  public DMListener dmListener;

  public LocationWatcher (View nextInput, DMListener dmListener) {
    nextEditText = nextInput;
    this.dmListener = dmListener;
  }

  /**
   * Returning true marks the action as consumed. Other action ids, and key events other than an
   * Enter press, return false so the default handling runs.
   */
  public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
         event.getAction() == KeyEvent.ACTION_DOWN)) {
      if (actionId == EditorInfo.IME_ACTION_NEXT) { // pass focus to the next component
        nextEditText.requestFocus();
      }
      return true;
    }

    return false;
  }

  @Override
  public void onFocusChange (View view, boolean hasFocus) {
    if (!hasFocus) dmListener.onLocationInputChanged(); // focus out
  }

  /**
   * Callback implemented by the screen that owns the fields, run each time a watched field loses
   * focus.
   */
  public interface DMListener {
    void onLocationInputChanged ();
  }

}
