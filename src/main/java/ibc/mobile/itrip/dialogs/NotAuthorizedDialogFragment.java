/*
 * Builds an alert explaining why the device is not authorized, choosing the text by the fail code
 * passed to newInstance. Code 1 shows the device serial, and only when app_name_key is "itrip" it
 * adds a button that composes an activation request by mail. Codes 2 and 3 show fixed messages.
 * The close button only dismisses. On dismissal, onDismiss notifies the host through
 * OnNotAuthorizedListener, which onAttach requires the activity to implement.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.utils.UserEmailFetcher;

public class NotAuthorizedDialogFragment extends DialogFragment{
    /**
     * Cleared in onDetach; onDismiss checks it for null because dismissal can arrive after detach.
     */
    public OnNotAuthorizedListener mCallback;
    private static final String FAILCODE = "failCode";

    public interface OnNotAuthorizedListener {
        void onNotAuthorizedShowed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnNotAuthorizedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUsuarioSavedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public NotAuthorizedDialogFragment(){
    }

    public static NotAuthorizedDialogFragment newInstance(int failCode){
        NotAuthorizedDialogFragment frag = new NotAuthorizedDialogFragment();
        // Enviar parámetros
        Bundle bundle = new Bundle();
        bundle.putInt(FAILCODE, failCode);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Also dismisses the fragment, whether the dialog closed by button, back key or outside touch;
     * any exception from that is printed and ignored so the host still gets onNotAuthorizedShowed.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            mCallback.onNotAuthorizedShowed();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // 1. Instanciar el builder
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("iTripValidPrefs", getActivity().MODE_PRIVATE);
        // Wraps the validation preferences so the stored serial can serve as a fallback below.
        PreferencesFacade validationPrefs = new AndroidPreferences(sharedPreferences);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity().getResources().getString(R.string.title_authorization_not))
                .setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cerrar dialog
                                dialog.dismiss();
                            }
                        }
                );
        // A code other than 1, 2 or 3 leaves the dialog with its title and close button but no
        // message.
        switch(getArguments().getInt(FAILCODE)) {
            case 1:
                if (getResources().getString(R.string.app_name_key).equals("itrip")) {
                    // Build.SERIAL is shown unless it equals "unknown", in which case the saved
                    // "serial" preference is used, itself defaulting to Build.SERIAL when nothing
                    // is stored.
                    builder.setMessage("Serial N°: " + (!Build.SERIAL.equals("unknown") ? Build.SERIAL : validationPrefs.getString("serial", Build.SERIAL)) + "\n" + getActivity().getResources().getString(R.string.msg_authorization_not));
                    builder.setPositiveButton(getResources().getString(R.string.button_authorize), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The body lists the user's email from UserEmailFetcher, the
                                    // manufacturer and model, the same serial choice as the
                                    // message, and the Android release.
                                    sendGMail(new String[]{"support1@mail.example", "support2@mail.example", "support3@mail.example"}, "iTrip 3 - Solicitud de activación de dispositivo", "Se solicita autorización para\nUsuario: " + UserEmailFetcher.getEmail(getActivity())
                                            + "\nDispositivo: " + Build.MANUFACTURER + " " + Build.MODEL
                                            + "\nSerial: " + (!Build.SERIAL.equals("unknown") ? Build.SERIAL : validationPrefs.getString("serial", Build.SERIAL))
                                            + "\nAndroid: " + Build.VERSION.RELEASE);
                                    // Cerrar dialog
                                    dialog.dismiss();
                                }
                            }
                    );
                }
                else
                    builder.setMessage("Serial N°: " + (!Build.SERIAL.equals("unknown") ? Build.SERIAL : validationPrefs.getString("serial", Build.SERIAL)) + "\n" + getActivity().getResources().getString(R.string.msg_authorization_not_generic));
                break;
            case 2:
                builder.setMessage(getActivity().getResources().getString(R.string.msg_authorization_not_connect));
                break;
            case 3:
                builder.setMessage(getActivity().getResources().getString(R.string.msg_authorization_outdated));
                break;
        }

        // 4.- Crear el AlertDialog
        return builder.create();
    }

    /**
     * Builds a plain-text ACTION_SEND intent carrying the recipients, subject and body given.
     */
    public void sendGMail(String[] email, String subject, String content) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        // Pinning the package sends the intent to a single mail app; if startActivity throws, the
        // catch only prints the trace, so no mail screen opens.
        emailIntent.setPackage("com.google.android.gm");
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
