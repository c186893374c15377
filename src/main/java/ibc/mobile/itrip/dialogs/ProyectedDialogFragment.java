/*
 * Lets the user pick a projection factor and quantity that are stored in the default shared
 * preferences, in a title-less dialog. onCreateView reads "proyected_factor" (default 60) and
 * "proyected_quantity" (default 2) and shows them in a radio group and a number picker. It writes
 * each change back at once through one shared editor. Continue only dismisses; onDismiss then
 * notifies the hosting activity through OnProyectedDialogListener, which onAttach requires, after
 * the values are already committed.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;

public class ProyectedDialogFragment extends DialogFragment {
    /**
     * Almacenar las preferencias de usuario
     */
    private SharedPreferences preferences;

    public static final String PROYECTED_KEY = "proyected";

    // Views
    private RadioGroup proyRadio;
    private NumberPicker proyQuantityPicker;
    private Button continueButton;

    private OnProyectedDialogListener mCallback;
    public interface OnProyectedDialogListener {
        void onProyectedDialogDismiss();
    }

    // Métodos que se invocan en tiempo de ejecución para verificar que la actividad
    // implemente Callbacks
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnProyectedDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProyectedDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public ProyectedDialogFragment() {
    }

    /**
     * Takes no arguments because the dialog's state comes from preferences.
     */
    public static ProyectedDialogFragment newInstance() {
        ProyectedDialogFragment fragment = new ProyectedDialogFragment();
        return fragment;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Also dismisses the fragment; exceptions are printed, and the listener is still notified
        // if the fragment is attached.
        try {
            dismiss();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if (mCallback != null)
            mCallback.onProyectedDialogDismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // One editor is shared by both listeners, and each change is committed immediately, so
        // values persist even if the dialog is closed by back instead of continue.
        final SharedPreferences.Editor editor = preferences.edit();
        View view = inflater.inflate(R.layout.pref_proy_dialog, container);

        proyQuantityPicker = view.findViewById(R.id.proyQuantityPicker);
        proyRadio = view.findViewById(R.id.proyRadio);
        continueButton = view.findViewById(R.id.continueButton);

        // The picker offers quantities 1 to 4.
        proyQuantityPicker.setMaxValue(4);
        proyQuantityPicker.setMinValue(1);

        // Only the stored factors 30, 60, 120, 300 and 600 select a button; any other value leaves
        // the group as the layout defines it.
        if (preferences.getInt("proyected_factor",60) == 30)
            proyRadio.check(R.id.proy30Radio);
        else if(preferences.getInt("proyected_factor",60) == 60)
            proyRadio.check(R.id.proy60Radio);
        else if(preferences.getInt("proyected_factor",60) == 120)
            proyRadio.check(R.id.proy120Radio);
        else if(preferences.getInt("proyected_factor",60) == 300)
            proyRadio.check(R.id.proy300Radio);
        else if(preferences.getInt("proyected_factor",60) == 600)
            proyRadio.check(R.id.proy600Radio);

        // With no stored quantity the picker starts at 2.
        proyQuantityPicker.setValue(preferences.getInt("proyected_quantity",2));

        proyRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Maps the checked button back to its seconds value, for example proy120Radio stores
            // 120; an id outside the five commits without a new value.
            public void onCheckedChanged(RadioGroup group, int id) {
                if (id == R.id.proy30Radio) {
                    editor.putInt("proyected_factor", 30);
                }
                else if (id == R.id.proy60Radio) {
                    editor.putInt("proyected_factor", 60);
                }
                else if (id == R.id.proy120Radio) {
                    editor.putInt("proyected_factor", 120);
                }
                else if (id == R.id.proy300Radio) {
                    editor.putInt("proyected_factor", 300);
                }
                else if (id == R.id.proy600Radio) {
                    editor.putInt("proyected_factor", 600);
                }
                editor.commit();
            }
        });

        proyQuantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker,int oldVal, int newVal) {
                // Saves the picker's new value, so moving from 2 to 3 stores 3.
                editor.putInt("proyected_quantity", newVal);
                editor.commit();
            }
        });

        // Hides the dialog title; the feature is requested while the view is created, before the
        // dialog shows its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

}
