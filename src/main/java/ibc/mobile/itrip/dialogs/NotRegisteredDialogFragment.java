/*
 * Collects a name and phone number for an email that is not yet registered, in an alert dialog
 * hosted by SplashActivity, which the code casts the host to. onCreate loads the validation
 * preferences, and onCreateDialog inflates the form and builds the dialog with empty button
 * listeners. onStart then installs the real button listeners, so the send button can keep the
 * dialog open when a field is empty. Depending on the radio choice, sending calls changeEmail or
 * registerUser on the activity with the email passed to newInstance; cancelling finishes the
 * activity.
 */
package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.SplashActivity;
import ibc.mobile.itrip.models.AisDeviceModel;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.utils.Validation;

import java.util.List;

public class NotRegisteredDialogFragment extends DialogFragment {
    EditText nameView;
    EditText phoneView;
    Button selectEmailButton;
    TextView emailTextView;
    RadioGroup imUserRadio;
    private PreferencesFacade validationPrefs;
    private List<AisDeviceModel> deviceList;

    public static NotRegisteredDialogFragment newInstance(String email, String serial) {
        NotRegisteredDialogFragment frag = new NotRegisteredDialogFragment();
        // Enviar parámetros
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("serial", serial);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before onCreateDialog because the email button's listener writes to these
        // preferences.
        validationPrefs = new AndroidPreferences(requireActivity().getSharedPreferences("iTripValidPrefs", Activity.MODE_PRIVATE));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The activity's notRegisteredDialogRoot view, when present, is used as the parent; the
        // inflated layout becomes the dialog's content.
        final View layout = inflater.inflate(R.layout.fragment_dialog_not_registered,
                (ViewGroup) requireActivity().findViewById(R.id.notRegisteredDialogRoot));

        emailTextView =  layout.findViewById(R.id.emailTextView);
        nameView =  layout.findViewById(R.id.nameView);
        phoneView =  layout.findViewById(R.id.phoneView);
        selectEmailButton = layout.findViewById(R.id.selectEmailButton);
        imUserRadio = layout.findViewById(R.id.imUserRadio);

        emailTextView.setText(getArguments().getString("email"));

        selectEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the stored email and re-running initializeApp sends the splash flow
                // back to choosing an account instead of this one.
                validationPrefs.putString("email","");
                validationPrefs.save();
                ((SplashActivity) requireActivity()).initializeApp();

                getDialog().dismiss();
            }
        });

        // 1. Instanciar un constructor del dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setView(layout)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.title_user_register))
                .setPositiveButton(getResources().getString(R.string.button_send), null)
                .setNegativeButton(getResources().getString(R.string.button_cancel), null);

        final AlertDialog dialog = builder.create();
        // The buttons exist only once the dialog is shown, so their colour is set in the show
        // listener.
        dialog.setOnShowListener(dialogInterface -> {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
        });

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        final AlertDialog dialog = (AlertDialog)getDialog();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and phone must both have text; if either check fails the click does nothing
                // and the dialog stays open.
                boolean validate = true;
                if (!Validation.hasText(nameView)) validate = false;
                if (!Validation.hasText(phoneView)) validate = false;

                if (validate) {
                    try {
                        int checkedId = imUserRadio.getCheckedRadioButtonId();
                        // imAlreadyUserRadio leads to changeEmail; any other selection, including
                        // none, leads to registerUser.
                        if (checkedId == R.id.imAlreadyUserRadio) {
                            // The dialog is dismissed before the activity call, so it stays closed
                            // even if that call throws; the exception is only printed.
                            dialog.dismiss();
                            ((SplashActivity) requireActivity()).changeEmail(getArguments().getString("email"), nameView.getText().toString(), phoneView.getText().toString());
                        }
                        else {
                            dialog.dismiss();
                            ((SplashActivity) requireActivity()).registerUser(getArguments().getString("email"), nameView.getText().toString(), phoneView.getText().toString());
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling also finishes the splash activity, so the app does not go on without
                // a registration.
                dialog.dismiss();
                ((SplashActivity) requireActivity()).finish();
            }
        });

    }

    private boolean isValidationSuccessful() {
        return false;
    }
}
