/*
 * Builds a multi-choice dialog from a list of server map files carried as JSON. onCreateDialog
 * parses the list, and each tick or untick sets the checked flag of the matching entry.
 * onSaveInstanceState writes the list with those flags back out, and Download gathers the entries
 * still flagged and hands them to the attached activity. The activity is the only listener:
 * onAttach casts it and onDetach drops it.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.pojo.ServerMapfile;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the map files the server offers as new or newer. Each starts ticked as it came; the user
 * unticks those not wanted, and Download hands the ticked ones to the host.
 */
public class AvailableUpdatesDialogFragment extends DialogFragment {
    /**
     * Key of the JSON list in both the arguments bundle and the saved state bundle.
     */
    private static final String MAPFILES = "mapfiles";
    /**
     * Set in onAttach and cleared in onDetach; Download checks it for null, so a press after
     * detaching only closes the dialog.
     */
    private AvailableUpdatesListener mCallback;
    private List<ServerMapfile> mapfiles;

    public interface AvailableUpdatesListener {
        void onUpdateMapfiles(List<ServerMapfile> updateMapfiles);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the listener fails attachment at once, with
            // a message naming it.
            mCallback = (AvailableUpdatesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AvailableUpdatesListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public AvailableUpdatesDialogFragment() {
    }

    /**
     * ServerMapfile is neither Serializable nor Parcelable, so the list travels as JSON and
     * survives the fragment being re-created.
     */
    public static AvailableUpdatesDialogFragment newInstance(List<ServerMapfile> mapfiles) {
        AvailableUpdatesDialogFragment frag = new AvailableUpdatesDialogFragment();
        // Enviar parámetros
        Bundle bundle = new Bundle();
        bundle.putString(MAPFILES, new Gson().toJson(mapfiles));
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before onCreateDialog has run, mapfiles is still null and nothing is saved, so a
        // re-creation falls back to the arguments.
        if (mapfiles != null) {
            outState.putString(MAPFILES, new Gson().toJson(mapfiles));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a re-creation the ticks saved in onSaveInstanceState win over the offered ones.
        Type type = new TypeToken<List<ServerMapfile>>() {}.getType();
        Bundle source = (savedInstanceState != null && savedInstanceState.containsKey(MAPFILES)) ? savedInstanceState : getArguments();
        mapfiles = new Gson().fromJson(source.getString(MAPFILES), type);

        // The title when the server gives one, else the file name.
        String[] names = new String[mapfiles.size()];
        boolean[] checked = new boolean[mapfiles.size()];
        for (int i = 0; i < mapfiles.size(); i++) {
            ServerMapfile mapfile = mapfiles.get(i);
            // For example, title "Coast" with basename "coast.map" shows as "Coast (coast.map)",
            // while a null or empty title shows only "coast.map".
            names[i] = (mapfile.getTitle() != null && !mapfile.getTitle().equals("")) ? mapfile.getTitle() + " (" + mapfile.getBasename() + ")" : mapfile.getBasename();
            // A null checked flag counts as unticked, so that box starts clear.
            checked[i] = Boolean.TRUE.equals(mapfile.isChecked());
        }

        // 1. Instanciar el builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.stat_sys_download)
                .setTitle(getResources().getString(R.string.title_available_updates))
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which indexes the names array, built in list order, so it addresses the
                        // same entry. The flag set here is what onSaveInstanceState saves and
                        // Download reads.
                        mapfiles.get(which).setChecked(isChecked);
                    }
                })
                .setPositiveButton(getResources().getString(R.string.button_download), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Filters on the stored flags rather than on the dialog's own
                                // array, so ticks restored after a re-creation are kept. With
                                // nothing ticked, an empty list is still passed on.
                                List<ServerMapfile> updateMapfiles = new ArrayList<>();
                                for (ServerMapfile mapfile : mapfiles) {
                                    if (Boolean.TRUE.equals(mapfile.isChecked())) {
                                        updateMapfiles.add(mapfile);
                                    }
                                }
                                if (mCallback != null) {
                                    mCallback.onUpdateMapfiles(updateMapfiles);
                                }
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.button_not_now), new DialogInterface.OnClickListener() {
                            // Not now only closes the dialog, and the host is not told.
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
