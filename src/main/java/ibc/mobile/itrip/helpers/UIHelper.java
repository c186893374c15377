/*
 * Offers two static view helpers: one closes the soft keyboard for the window that holds a view,
 * the other turns on icons in a PopupMenu by reaching its private popup helper through reflection.
 */
package ibc.mobile.itrip.helpers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UIHelper {

    // Oculta el teclado abierto para la ventana de view
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token ties the request to the view's window, and flags 0 asks for no special
        // hide mode.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Fuerza a mostrar los iconos del menú mediante reflexión
    public static void forceShowIcons(PopupMenu popupMenu) {
        try {
            // getDeclaredFields sees only fields declared on the runtime class itself, so a
            // subclass of PopupMenu would not find mPopup, and no icons would be shown.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // Without icons the menu still works
            e.printStackTrace();
        }
    }
}
