/*
 * Asks for confirmation to install a downloaded package whose file name arrives in the fragment
 * arguments. The host activity becomes the listener on attach and is dropped on detach. Only the
 * Install button reports, passing the file name to onConfirmInstallPackage. Cancel, back or a
 * touch outside close the dialog without telling the host.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;

/**
 * Shown once the new app package has been downloaded. Install hands the file name to the host;
 * cancel only closes the dialog.
 */
public class DownloadedPackageDialogFragment extends DialogFragment {
    private static final String FILE_NAME = "fileName";
    private DownloadedPackageListener mCallback;

    /**
     * Holds a single callback: declining the install raises no event.
     */
    public interface DownloadedPackageListener {
        void onConfirmInstallPackage(String fileName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with a
            // ClassCastException.
            mCallback = (DownloadedPackageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DownloadedPackageListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the Install handler, which checks for null, does nothing once the host
        // is gone.
        mCallback = null;
    }

    /**
     * The framework re-creates the fragment through this constructor, so the file name travels in
     * the arguments instead.
     */
    public DownloadedPackageDialogFragment() {
    }

    public static DownloadedPackageDialogFragment newInstance(String fileName) {
        DownloadedPackageDialogFragment frag = new DownloadedPackageDialogFragment();
        // Enviar parámetros
        Bundle bundle = new Bundle();
        // A null file name is stored as given and reaches the host unchanged on Install.
        bundle.putString(FILE_NAME, fileName);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so the Install handler can capture it.
        final String fileName = getArguments().getString(FILE_NAME);
        // 1. Instanciar el builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.stat_sys_download_done)
                .setTitle(getResources().getString(R.string.title_downloaded_package))
                .setMessage(getResources().getString(R.string.msg_install_package))
                .setPositiveButton(getResources().getString(R.string.button_install), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mCallback != null) {
                                    mCallback.onConfirmInstallPackage(fileName);
                                }
                                // The dialog closes after the host has been told, whether or not a
                                // callback was attached.
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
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
