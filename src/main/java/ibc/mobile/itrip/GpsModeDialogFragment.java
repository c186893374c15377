/*
 * Dialog that lets the user pick where position or AIS data comes from, showing only the fields
 * the chosen source needs. onCreateDialog fills the form from saved server settings, preselects
 * the source passed to newInstance, and loads the bonded Bluetooth devices into a spinner, first
 * asking for the connect permission on newer Android. The positive button runs sendChoice, which
 * checks the form, saves the TCP/UDP fields and reports to the host through OnGpsModeListener; the
 * dialog closes only when that returns true. btNames and btAddresses are parallel lists in the
 * same order, so one spinner position indexes both.
 */
package ibc.mobile.itrip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.services.LocationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Chooser of the own-position / AIS source. The choice goes to the host activity, which hands it
 * to LocationService. The Wi-Fi (TCP) and UDP settings are stored in "ais_wifi_settings" under
 * the keys LocationService.restartActiveGpsMode reads.
 */
public class GpsModeDialogFragment extends DialogFragment
{
    /**
     * Argument key under which newInstance stores the source to preselect.
     */
    private static final String CURRENT_GPS_MODE = "currentGpsMode";
    private static final String AIS_WIFI_SETTINGS = "ais_wifi_settings";
    private static final String AIS_SERVER_ADDRESS = "ais_server_address";
    private static final String AIS_SERVER_PORT = "ais_server_port";
    /**
     * Saved as an int 0, 1 or 2, the same values as the aisMode argument of OnGpsModeListener.
     */
    private static final String AIS_MODE = "ais_mode";

    /**
     * Set in onAttach and cleared in onDetach; sendChoice treats null as a host with nothing to
     * report to.
     */
    private OnGpsModeListener mCallback;

    private RadioGroup gpsModeRadio;
    private View btDeviceLayout;
    private Spinner btDeviceSpinner;
    private View aisServerLayout;
    private EditText aisAddressView;
    private EditText aisPortView;
    private RadioGroup aisModeRadio;

    // Addresses of the bonded devices, in the order of the spinner rows
    private final List<String> btAddresses = new ArrayList<>();
    /**
     * Spinner labels of the form "name (address)", built in step with btAddresses; a device with
     * no name shows as " (address)".
     */
    private final List<String> btNames = new ArrayList<>();
    /**
     * Wraps btNames itself, so clearing and refilling that list and then calling
     * notifyDataSetChanged is enough to update the spinner.
     */
    private ArrayAdapter<String> btAdapter;

    // Bonded devices can be listed only with BLUETOOTH_CONNECT from Android 12 on
    private final ActivityResultLauncher<String> btPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // When granted the list is filled; when refused it stays empty, so sendChoice will
            // reject a Bluetooth source. The getActivity check skips the toast once the fragment
            // is detached.
            if (granted)
                loadBondedDevices();
            else if (getActivity() != null)
                Toast.makeText(getActivity(), R.string.msg_no_bt_permission, Toast.LENGTH_SHORT).show();
        });

    // Container Activity must implement this interface
    public interface OnGpsModeListener
    {
        /**
         * @param gpsMode one of the LocationService.GPS_MODE_* constants
         * @param address Bluetooth address (Bluetooth GPS / AIS) or server address (TCP, UDP)
         * @param port server port (TCP, UDP)
         * @param aisMode 0 ship AIS, 1 AIS receiver, 2 AIS receiver + phone GPS
         */
        void onGpsModeSelected(int gpsMode, String address, String port, int aisMode);
    }

    /**
     * Any host activity must implement OnGpsModeListener, or attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mCallback = (OnGpsModeListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnGpsModeListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the reference keeps sendChoice from calling an activity that is no longer
        // attached.
        mCallback = null;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; its state
     * comes back through the arguments Bundle.
     */
    public GpsModeDialogFragment()
    {
    }

    /**
     * The mode goes into the arguments rather than a field so it survives re-creation;
     * onCreateDialog falls back to the internal GPS when the key is missing.
     */
    public static GpsModeDialogFragment newInstance(int currentGpsMode)
    {
        GpsModeDialogFragment frag = new GpsModeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENT_GPS_MODE, currentGpsMode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_gps_mode, null, false);
        gpsModeRadio = view.findViewById(R.id.gpsModeRadio);
        btDeviceLayout = view.findViewById(R.id.btDeviceLayout);
        btDeviceSpinner = view.findViewById(R.id.btDeviceSpinner);
        aisServerLayout = view.findViewById(R.id.aisServerLayout);
        aisAddressView = view.findViewById(R.id.aisAddressView);
        aisPortView = view.findViewById(R.id.aisPortView);
        aisModeRadio = view.findViewById(R.id.aisModeRadio);

        // Stored TCP / UDP settings
        SharedPreferences wifiPrefs = requireActivity().getSharedPreferences(AIS_WIFI_SETTINGS, Context.MODE_PRIVATE);
        // Both fields start empty when nothing has been saved yet.
        aisAddressView.setText(wifiPrefs.getString(AIS_SERVER_ADDRESS, ""));
        aisPortView.setText(wifiPrefs.getString(AIS_SERVER_PORT, ""));
        int aisMode = wifiPrefs.getInt(AIS_MODE, 0);
        // Saved mode 0 selects ship AIS, 1 the receiver, and any other value, for example 2, the
        // receiver plus phone GPS.
        aisModeRadio.check(aisMode == 0 ? R.id.aisModeShipRadio : (aisMode == 1 ? R.id.aisModeDeviceRadio : R.id.aisModeDeviceGpsRadio));

        btAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, btNames);
        btAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        btDeviceSpinner.setAdapter(btAdapter);

        // The listener must be registered before the check call below; in the other order the
        // server and Bluetooth fields would keep their layout defaults for the preselected source.
        gpsModeRadio.setOnCheckedChangeListener((group, checkedId) -> updateVisibility(checkedId));
        // Checking the current source also shows its fields through the listener
        gpsModeRadio.check(radioForMode(getArguments().getInt(CURRENT_GPS_MODE, LocationService.GPS_MODE_GPSINT)));

        // From Android 12 (API 31) on, listing bonded devices needs BLUETOOTH_CONNECT at runtime,
        // so without it the launcher asks and loadBondedDevices runs from its callback; otherwise
        // the list loads right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            btPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
        else
            loadBondedDevices();

        // Both buttons get null listeners here, and on its own that would make the positive button
        // close the dialog on every click.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setView(view)
            .setTitle(R.string.title_gps_mode)
            .setPositiveButton(R.string.button_accept, null)
            .setNegativeButton(R.string.button_cancel, null)
            .create();

        // The positive button is wired here so an incomplete form keeps the dialog open
        dialog.setOnShowListener(d -> {
            // getButton returns the button only once the dialog is shown, so its click listener is
            // replaced inside the show callback.
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> {
                // When sendChoice returns false a toast has already named the missing field, and
                // the dialog stays open.
                if (sendChoice())
                    dismiss();
            });
        });
        return dialog;
    }

    /**
     * Maps a LocationService mode to its radio id; GPS_MODE_GPSINT and any unknown value fall to
     * the internal GPS radio.
     */
    private int radioForMode(int gpsMode)
    {
        switch (gpsMode)
        {
            case LocationService.GPS_MODE_BLUETOOTH:
                return R.id.gpsBtRadio;
            case LocationService.GPS_MODE_AIS_WIFI:
                return R.id.aisWifiRadio;
            case LocationService.GPS_MODE_AIS_UDP:
                return R.id.aisUdpRadio;
            case LocationService.GPS_MODE_AIS_BT:
                return R.id.aisBtRadio;
            case LocationService.GPS_MODE_AIS_USB:
                return R.id.aisUsbRadio;
            case LocationService.GPS_MODE_AIS_ONLINE:
                return R.id.aisOnlineRadio;
            default:
                return R.id.gpsIntRadio;
        }
    }

    private void updateVisibility(int checkedId)
    {
        // Both Bluetooth sources share the device spinner, and both network sources share the
        // server fields.
        boolean bluetooth = checkedId == R.id.gpsBtRadio || checkedId == R.id.aisBtRadio;
        boolean server = checkedId == R.id.aisWifiRadio || checkedId == R.id.aisUdpRadio;
        btDeviceLayout.setVisibility(bluetooth ? View.VISIBLE : View.GONE);
        aisServerLayout.setVisibility(server ? View.VISIBLE : View.GONE);
        // UDP listens on a local port, so only the port is asked for
        aisAddressView.setVisibility(checkedId == R.id.aisUdpRadio ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds both lists from the adapter's bonded devices, leaving them empty when there is no
     * Bluetooth manager or adapter.
     */
    @SuppressLint("MissingPermission")
    private void loadBondedDevices()
    {
        // Both lists are cleared together so a reload, for example after the permission result,
        // starts them at the same length.
        btNames.clear();
        btAddresses.clear();
        try
        {
            BluetoothManager manager = (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
            if (adapter != null)
            {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null)
                {
                    for (BluetoothDevice device : bonded)
                    {
                        // Label and address are added in the same pass, keeping index i of btNames
                        // matched to index i of btAddresses.
                        btNames.add((device.getName() != null ? device.getName() : "") + " (" + device.getAddress() + ")");
                        btAddresses.add(device.getAddress());
                    }
                }
            }
        }
        catch (SecurityException e)
        {
            // A SecurityException is only logged, and the spinner then shows the list as built up
            // to that point.
            e.printStackTrace();
        }
        // Runs even after an exception so the spinner never keeps rows that the clear above
        // removed.
        btAdapter.notifyDataSetChanged();
        // The device in use is preselected
        int current = btAddresses.indexOf(LocationService.getBtAddress());
        // indexOf returns -1 when the address in use is not among the bonded devices, which leaves
        // the spinner on its default row.
        if (current >= 0)
            btDeviceSpinner.setSelection(current);
    }

    /**
     * Reverses the mapping used in onCreateDialog: receiver 1, receiver plus GPS 2, and anything
     * else, including no checked radio, 0.
     */
    private int selectedAisMode()
    {
        int checked = aisModeRadio.getCheckedRadioButtonId();
        if (checked == R.id.aisModeDeviceRadio)
            return 1;
        else if (checked == R.id.aisModeDeviceGpsRadio)
            return 2;
        return 0;
    }

    /**
     * Hands the choice to the host. Returns false, leaving the dialog open, when a field the
     * chosen source needs is empty.
     */
    private boolean sendChoice()
    {
        // With no host attached there is nothing to report, so returning true simply lets the
        // dialog close.
        if (mCallback == null)
            return true;

        int checkedId = gpsModeRadio.getCheckedRadioButtonId();
        if (checkedId == R.id.gpsBtRadio || checkedId == R.id.aisBtRadio)
        {
            // The position is -1 when the spinner is empty, for example with no bonded devices or
            // no permission; the range check also guards the list lookup.
            int position = btDeviceSpinner.getSelectedItemPosition();
            if (position < 0 || position >= btAddresses.size())
            {
                Toast.makeText(getActivity(), R.string.msg_no_bt_device, Toast.LENGTH_SHORT).show();
                return false;
            }
            // Bluetooth sources pass no port and AIS mode 0.
            mCallback.onGpsModeSelected(
                checkedId == R.id.gpsBtRadio ? LocationService.GPS_MODE_BLUETOOTH : LocationService.GPS_MODE_AIS_BT,
                btAddresses.get(position), null, 0);
        }
        else if (checkedId == R.id.aisWifiRadio || checkedId == R.id.aisUdpRadio)
        {
            // UDP needs only a port, while TCP needs both address and port.
            boolean udp = checkedId == R.id.aisUdpRadio;
            String address = aisAddressView.getText().toString().trim();
            String port = aisPortView.getText().toString().trim();
            // The values are trimmed before this check, so a field holding only spaces counts as
            // empty.
            if (TextUtils.isEmpty(port) || (!udp && TextUtils.isEmpty(address)))
            {
                Toast.makeText(getActivity(), udp ? R.string.msg_port : R.string.msg_address_port, Toast.LENGTH_SHORT).show();
                return false;
            }
            int aisMode = selectedAisMode();
            // Saved before the callback so the next opening of the dialog shows the values just
            // entered.
            SharedPreferences.Editor editor = requireActivity().getSharedPreferences(AIS_WIFI_SETTINGS, Context.MODE_PRIVATE).edit();
            // The address field is hidden for UDP, so the saved address is left as it was.
            if (!udp)
                editor.putString(AIS_SERVER_ADDRESS, address);
            editor.putString(AIS_SERVER_PORT, port);
            editor.putInt(AIS_MODE, aisMode);
            editor.apply();
            // For UDP the address passed is the one saved earlier, or an empty string if none was
            // ever saved; for TCP it is the typed value.
            mCallback.onGpsModeSelected(
                udp ? LocationService.GPS_MODE_AIS_UDP : LocationService.GPS_MODE_AIS_WIFI,
                udp ? requireActivity().getSharedPreferences(AIS_WIFI_SETTINGS, Context.MODE_PRIVATE).getString(AIS_SERVER_ADDRESS, "") : address,
                port, aisMode);
        }
        else if (checkedId == R.id.aisUsbRadio)
            mCallback.onGpsModeSelected(LocationService.GPS_MODE_AIS_USB, null, null, 0);
        else if (checkedId == R.id.aisOnlineRadio)
            mCallback.onGpsModeSelected(LocationService.GPS_MODE_AIS_ONLINE, null, null, 0);
        else
            mCallback.onGpsModeSelected(LocationService.GPS_MODE_GPSINT, null, null, 0);
        // Every branch that reaches this line has called the listener exactly once.
        return true;
    }
}
