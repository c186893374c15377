package ibc.mobile.itrip;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Robolectric's Bluetooth socket, remembering the last one the app connected, so the test can
 * play the paired device: write what it sends into {@link #getInputStreamFeeder()}.
 */
@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {

    private static volatile ShadowRfcommSocket connected;

    @RealObject
    private BluetoothSocket socket;

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        connected = this;
    }

    public static ShadowRfcommSocket connected() {
        return connected;
    }

    /** The address of the device the app connected to. */
    public String remoteAddress() {
        return socket.getRemoteDevice().getAddress();
    }

    @Resetter
    public static void reset() {
        connected = null;
    }
}
