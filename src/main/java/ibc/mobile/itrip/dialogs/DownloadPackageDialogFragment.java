/*
 * Asks the user whether to download a given app version, carrying the version string in the
 * fragment arguments so it survives re-creation. The host activity is bound as the listener on
 * attach and released on detach. Download calls onInitDownloadPackage with the version, while the
 * negative button and cancelling both call onDismissDownloadPackage. The null checks on the
 * callback skip the report when the fragment is no longer attached.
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
 * Offers the download of a newer app version. Download hands the version to the host; "not now",
 * back or a touch outside tell the host the offer was declined.
 */
public class DownloadPackageDialogFragment extends DialogFragment {
    private static final String VERSION = "version";
    private DownloadPackageListener mCallback;

    public interface DownloadPackageListener {
        void onInitDownloadPackage(String version);
        void onDismissDownloadPackage();
    }

    /**
     * Runs before onCreateDialog, so the callback is in place by the time the buttons can be
     * tapped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with a
            // ClassCastException.
            mCallback = (DownloadPackageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DownloadPackageListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late button tap or cancel does not reach a host that has gone; every
        // handler checks for null.
        mCallback = null;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why the
     * version goes through the arguments.
     */
    public DownloadPackageDialogFragment() {
    }

    public static DownloadPackageDialogFragment newInstance(String version) {
        DownloadPackageDialogFragment frag = new DownloadPackageDialogFragment();
        // Enviar parámetros
        Bundle bundle = new Bundle();
        bundle.putString(VERSION, version);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Back or a touch outside counts as "not now".
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // onCancel does not run when a button closes the dialog, so the negative button reports
        // the decline itself and each exit reports once.
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onDismissDownloadPackage();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments each time the dialog is built, so a re-created dialog shows the
        // same version.
        final String version = getArguments().getString(VERSION);
        // 1. Instanciar el builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.stat_sys_download)
                .setTitle(getResources().getString(R.string.title_new_version))
                .setMessage(getResources().getString(R.string.msg_new_version) + "\n" + getResources().getString(R.string.msg_itrip_version) + ": " + version)
                .setPositiveButton(getResources().getString(R.string.button_download), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mCallback != null) {
                                    mCallback.onInitDownloadPackage(version);
                                }
                                // The dialog closes after the report, and still closes when no
                                // callback is attached.
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.button_not_now), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mCallback != null) {
                                    mCallback.onDismissDownloadPackage();
                                }
                                dialog.dismiss();
                            }
                        }
                );

        // 2.- Crear el AlertDialog
        return builder.create();
    }
}
