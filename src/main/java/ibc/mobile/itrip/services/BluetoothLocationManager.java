package ibc.mobile.itrip.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import ibc.mobile.itrip.parsers.NMEA;
import ibc.mobile.itrip.parsers.NmeaLocationEvent;
import ibc.mobile.itrip.parsers.NmeaLocationListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Receives NMEA sentences from a Bluetooth GPS over an RFCOMM socket, the way
 * BluetoothAISManager reaches its AIS device. Each GGA or RMC fix parsed by NMEA goes to the
 * listener as a NmeaLocationEvent whose source is the NMEA.GPSPosition.
 */
public class BluetoothLocationManager {

    private static final String TAG = "BTLOCATION";
    private static final int MAX_RECONNS = 100;
    private static final long RECONN_DELAY_MS = 2000L;

    private final BluetoothAdapter mBtAdapter;
    private ConnectThread mConnectThread;
    private NmeaLocationListener mCallback;
    private volatile boolean running = false;

    /**
     * running starts as true so that a failed first connect can already schedule retries.
     * stopRunning() ends those retries.
     */
    public BluetoothLocationManager() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        running = true;
    }

    public void setLocationListener(LocationService locationListener) {
        mCallback = locationListener;
    }

    /*
     * Connects to the Bluetooth device with the given address and starts reading from it
     * @param address  The address of the device to connect
     */
    public synchronized void connect(String address) {
        // getRemoteDevice throws IllegalArgumentException if the address is not a valid Bluetooth
        // address.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);

        // Cancel any thread currently running a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /*Stop all threads*/
    public synchronized void stop() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread.interrupt();
            mConnectThread = null;
        }
        // Once this is cleared, no more fixes are delivered.
        mCallback = null;
    }

    public synchronized void stopRunning() {
        running = false;
    }

    private void onLine(NMEA nmea, String line) {
        NMEA.GPSPosition gpsPosition = nmea.parse(line);
        NmeaLocationListener callback = mCallback;
        if (gpsPosition != null && callback != null) {
            callback.onNmeaLocationChange(new NmeaLocationEvent(gpsPosition));
        }
    }

    /*
     * Connects, retrying every 2 s up to 100 times while running, then reads lines from the
     * socket until it is closed or the connection is lost.
     */
    private class ConnectThread extends Thread {

        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;
        private volatile boolean cancelled = false;

        ConnectThread(BluetoothDevice device) {
            super("BluetoothLocation");
            mmDevice = device;
        }

        // Opens an RFCOMM socket on channel 1. createRfcommSocket(int) is not part of the public
        // BluetoothDevice API, so it is looked up by reflection; null when that fails.
        private BluetoothSocket createSocket() {
            try {
                java.lang.reflect.Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                return (BluetoothSocket) m.invoke(mmDevice, 1);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void run() {
            int reconns = 0;
            BluetoothSocket socket = null;
            while (!cancelled) {
                socket = createSocket();
                mmSocket = socket;
                // A cancel() that came before the socket was stored could not close it.
                if (cancelled) {
                    closeSocket();
                    return;
                }
                try {
                    if (socket == null) {
                        throw new IOException("No RFCOMM socket");
                    }
                    // Blocks until it succeeds or throws an exception
                    socket.connect();
                    Log.i(TAG, "Socket connected!");
                    break;
                } catch (Exception connectException) {
                    Log.i(TAG, "Connect failed: " + connectException.getMessage());
                    closeSocket();
                    if (cancelled || !running || reconns >= MAX_RECONNS) {
                        return;
                    }
                    reconns++;
                    try {
                        Thread.sleep(RECONN_DELAY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (cancelled || socket == null) {
                closeSocket();
                return;
            }

            NMEA nmea = new NMEA();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    onLine(nmea, line);
                }
            } catch (IOException e) {
                if (!cancelled) {
                    Log.i(TAG, "Connection lost: " + e.getMessage());
                }
            } finally {
                closeSocket();
            }
        }

        /*
         * Will cancel an in-progress connection or read, and close the socket
         */
        void cancel() {
            cancelled = true;
            closeSocket();
        }

        private void closeSocket() {
            BluetoothSocket socket = mmSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
                mmSocket = null;
            }
        }
    }
}
