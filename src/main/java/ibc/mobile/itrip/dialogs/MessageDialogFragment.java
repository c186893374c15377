/*
 * Builds an AlertDialog whose title and message come from the fragment arguments that newInstance
 * sets, so both are read again whenever the dialog is created. The single button only dismisses
 * the dialog.
 */
package ibc.mobile.itrip.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;

/**
 * Plain message with a title and a single close button. It reports nothing to its host.
 */
public class MessageDialogFragment extends DialogFragment {
    /**
     * Keys that newInstance writes into the arguments Bundle and onCreateDialog reads back, so
     * both sides must use these same constants.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    public MessageDialogFragment() {
    }

    /**
     * Use this factory rather than the empty constructor: onCreateDialog calls getArguments()
     * without a null check, so it needs the Bundle set here.
     */
    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment frag = new MessageDialogFragment();
        // Enviar parámetros
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 1. Instanciar el builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getArguments().getString(TITLE))
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cerrar dialog
                                dialog.dismiss();
                            }
                        }
                );

        // 2.- Crear el AlertDialog
        return builder.create();
    }
}
