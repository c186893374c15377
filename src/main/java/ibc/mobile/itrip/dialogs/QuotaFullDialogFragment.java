/*
 * Shows a blocking dialog with the user's email and a spinner of devices taken from the shared
 * MainViewModel, so the user can pick a device to deactivate and go on with authentication. The
 * view model is fetched in onCreate, the dialog is built in onCreateDialog, and the button
 * handlers are attached in onStart, once the AlertDialog's buttons exist. Choosing a device calls
 * SplashActivity.authenticate with its serial. Other dismissals finish the SplashActivity unless
 * they come after a state save. The host must be a SplashActivity, since each exit path casts to
 * it.
 */
package ibc.mobile.itrip.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.itrip.MainViewModel;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.SplashActivity;
import ibc.mobile.itrip.adapters.DeviceAdapter;
import ibc.mobile.itrip.models.AisDeviceModel;
import ibc.mobile.itrip.pojo.Device;
import ibc.mobile.itrip.utils.Validation;

import java.util.List;

public class QuotaFullDialogFragment extends DialogFragment {

	/**
	 * Activity-scoped view model, so the device list is the one the hosting activity holds.
	 */
	private MainViewModel mainViewModel;
	TextView emailTextView;
	private List<AisDeviceModel> deviceList;
	Spinner deviceSpinner;
	/**
	 * Set when state is saved, so that a dismiss during teardown does not finish the activity.
	 * Cleared again once the view state is restored or the dialog is started again.
	 */
	private boolean dismissedByConfigChange = false;
	/**
	 * Set after authenticate is called, so onDismiss leaves the activity running while
	 * authentication proceeds.
	 */
	private boolean authSent=false;

	public QuotaFullDialogFragment() {
	}

	/**
	 * The email goes into the arguments bundle so it survives fragment recreation, and
	 * onCreateDialog reads it back.
	 */
	public static QuotaFullDialogFragment newInstance(String email) {
		QuotaFullDialogFragment frag = new QuotaFullDialogFragment();
		Bundle args = new Bundle();
		args.putString("email", email);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoped to requireActivity, so it needs the fragment to be attached; onCreateDialog
		// depends on this field already being set.
		mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
	}

	//To check dismiss by configuration change
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onViewStateRestored and onStart clear this flag again, so only a dismissal between a
		// state save and the next start skips finishing the activity.
		dismissedByConfigChange = true;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			dismissedByConfigChange = false;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_dialog_quota_full, null, false);

		//Get views
		emailTextView = view.findViewById(R.id.emailTextView);
		deviceSpinner = view.findViewById(R.id.deviceSpinner);
		// getArguments is not null-checked, so the fragment must be created through newInstance.
		emailTextView.setText(getArguments().getString("email"));

		//Get Device Spinner
		ArrayAdapter<Device> arrayAdapter = new DeviceAdapter(requireActivity(), android.R.layout.simple_spinner_item, (List) mainViewModel.getDeviceData().getValue());
		// The spinner is filled with whatever device value the view model holds when the dialog is
		// built; the raw List cast lets that value be handed to DeviceAdapter.
		deviceSpinner.setAdapter(arrayAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
				.setView(view)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(getActivity().getResources().getString(R.string.title_user_register))
				.setPositiveButton(getResources().getString(R.string.button_deactivate), null)
				.setNegativeButton(getResources().getString(R.string.button_cancel), null);

		AlertDialog dialog2 = builder.create();
		// Buttons exist only once the dialog is shown, hence the colouring in the show listener
		// and the null checks.
		dialog2.setOnShowListener(dialogInterface -> {
			//Buttons color
			Button positiveButton = dialog2.getButton(AlertDialog.BUTTON_POSITIVE);
			Button negativeButton = dialog2.getButton(AlertDialog.BUTTON_NEGATIVE);

			if (positiveButton != null) {
				positiveButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
			}
			if (negativeButton != null) {
				negativeButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
			}
		});
		return dialog2;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Finishes the activity when the user leaves by any route other than a successful device
		// choice, such as a back press; a dismissal during teardown after onSaveInstanceState is
		// skipped.
		if(! dismissedByConfigChange && !authSent) {
			((SplashActivity) requireActivity()).finish();
		}
	}

	// onStart() is where dialog.show() is actually called on
	// the underlying dialog, so we have to do it there or
	// later in the lifecycle.
	@Override
	public void onStart() {
		super.onStart();
		// Clears the flag set by onSaveInstanceState so a later real dismissal finishes the
		// activity again.
		dismissedByConfigChange = false;
		final AlertDialog dialog = (AlertDialog)getDialog();
		Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		// Replacing the button's click listener removes AlertDialog's automatic dismiss, so the
		// dialog stays open when no device is selected.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean validate = true;

				if(!Validation.isSelectedDevice(deviceSpinner)) { validate = false;}

				if (validate){
					try {
						//Close Dialog
						dialog.dismiss();

						//Get Selected Device
						Device device = (Device) deviceSpinner.getSelectedItem();

						//Authenticate with the selected device
						((SplashActivity) requireActivity()).authenticate(device.getSerial());
						// Recorded so that onDismiss does not finish the activity for this
						// dismissal.
						authSent=true;

						//Show message
						System.out.println("USER DEVICE DELETE "+device.getSerial());
					} catch (Exception e) {
						// Any failure, for example from the cast or from authenticate, is only
						// printed; the dialog has already been dismissed by then.
						e.printStackTrace();
					}
				}else {
					System.out.println("USER DEVICE NOT SELECTED");
				}
			}
		});
		Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		// Cancel finishes the activity directly instead of relying on the flags checked in
		// onDismiss.
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				((SplashActivity) requireActivity()).finish();
			}
		});
	}

}
