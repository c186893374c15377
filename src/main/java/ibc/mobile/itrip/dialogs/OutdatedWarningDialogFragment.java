/*
 * Warns that the app is outdated by appending the break-date string passed to newInstance to a
 * fixed message, with a single close button. On dismissal it notifies the hosting activity through
 * OnOutdatedWarningListener, which onAttach requires the activity to implement. The host can
 * continue its flow once the warning has closed.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;

public class OutdatedWarningDialogFragment extends DialogFragment {
    /**
     * Cleared in onDetach; the null check in onDismiss covers a dismissal that arrives after
     * detach.
     */
    public OnOutdatedWarningListener mCallback;
    private static final String BREAKDATE = "breakDate";

    public interface OnOutdatedWarningListener {
        void onWarningShowed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnOutdatedWarningListener) activity;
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

    public OutdatedWarningDialogFragment(){
    }

    public static OutdatedWarningDialogFragment newInstance(String breakDateStr){
        OutdatedWarningDialogFragment frag = new OutdatedWarningDialogFragment();
        // Enviar parámetros
        Bundle bundle = new Bundle();
        bundle.putString(BREAKDATE, breakDateStr);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Also dismisses the fragment itself; any exception from that is printed and ignored so
     * onWarningShowed still runs.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            mCallback.onWarningShowed();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // 1. Instanciar el builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity().getResources().getString(R.string.title_outdated_warning))
                .setPositiveButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cerrar dialog
                                dialog.dismiss();
                            }
                        }
                );
        // The date is appended as given after one space; a missing argument prints as "null"
        // through string concatenation.
        builder.setMessage(getActivity().getResources().getString(R.string.msg_warning_outdated) + " " + getArguments().getString(BREAKDATE));

        // 4.- Crear el AlertDialog
        return builder.create();
    }
}
