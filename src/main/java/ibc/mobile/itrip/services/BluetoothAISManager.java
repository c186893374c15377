package ibc.mobile.itrip.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import ibc.mobile.itrip.Interfaces.OnMarineListener;
import ibc.mobile.itrip.database.IbcProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.sf.marineapi.ais.event.AbstractAISMessageListener;
import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.io.SentenceReader;

/**
 * Receives NMEA/AIS data from a Bluetooth serial device. Decoded AIS messages go to the
 * OnMarineListener, and every raw sentence is stored in the database on a separate log thread.
 */
public class BluetoothAISManager extends AbstractAISMessageListener<AISMessage> implements DataListener {
    // Unique UUID for this application
    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothDevice device;
    private static String packet;
    private static String fragment;
    private SentenceReader reader;
    private StringBuilder aisBuilder;
    private Handler mHandler;
    private BluetoothAdapter mBtAdapter;
    private String currAddress;
    private HandlerThread logThread;
    private Handler logHandler;
    private ConnectThread mConnectThread;
    private OnMarineListener mCallback;
    private LocationService btAISServiceListener;
    private BluetoothDevice btDevice;
    private boolean running = false;

    /**
     * running starts as true so that a failed first connect can already schedule retries.
     * stopRunning() ends those retries.
     */
    public BluetoothAISManager() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        running = true;
    }

    public void setLocationListener(LocationService locationListener) {
        btAISServiceListener = locationListener;
        // The same LocationService is both the message callback and the source of the MMSI and
        // vessel name written with each raw row. stop() clears only the callback.
        mCallback = locationListener;
    }

    public LocationService getLocationListener() {
        return btAISServiceListener;
    }


    /*
     * Connects to the Bluetooth device with the given address
     * @param address  The address of the device to connect
     */
    public synchronized void connect(String address) {
        currAddress = address;
        // getRemoteDevice throws IllegalArgumentException if the address is not a valid Bluetooth
        // address.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);

        // Cancel any thread currently running a connection
        if (reader != null) reader.stop();
        if (mConnectThread != null) {
            // The previous attempt's socket is closed, and its pending retry dropped, before a new
            // thread starts, so only one connection attempt holds a socket at a time.
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        // dataRead() posts to logHandler, so connect() must run before any data arrives. A
        // previous log thread ends once it has written what it holds.
        if (logThread != null) logThread.quitSafely();
        logThread = new HandlerThread("logThread");
        logThread.start();
        logHandler = new Handler(logThread.getLooper());

    }

    /*
     * Starts reading NMEA sentences from the connected socket
     * @param socket  The BluetoothSocket on which the connection was made
     */
    public synchronized void manageConnectedSocket(BluetoothSocket socket) {
        try {
            InputStream mmInStream = socket.getInputStream();
            reader = new SentenceReader(mmInStream);
            reader.setDataListener(this);
            reader.addSentenceListener(this);
            // The reader runs on its own thread. Each line goes to dataRead(), and decoded AIS
            // messages go to onAISMessage().
            reader.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*Stop all threads*/
    public synchronized void stop() {


        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread.interrupt();
            mConnectThread = null;

        }

        try {
            // If no socket was ever connected, reader is null and the resulting exception is
            // caught here.
            reader.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (logThread != null) {
            logThread.quit();
        }
        // Once this is cleared, onAISMessage() drops further messages.
        mCallback = null;

    }

    public synchronized void stopRunning() {
        running = false;
    }

    @Override
    public void onMessage(AISMessage aisMessage) {

    }

    @Override
    public void onAISMessage(String tag, AISMessage msg) {

        if (mCallback != null)
            mCallback.onAisMessage(tag, msg);

    }

    @Override
    public void dataRead(final String data) {
        // The insert runs on the log thread, not the reader thread, so database writes do not hold
        // up sentence reading.
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                // Store the raw sentence in the database
                ContentValues values = new ContentValues();

                values.put("message", data);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                String stamp = sdf.format(date);
                values.put("stamp", stamp);
                // MMSI and vessel name are written only when LocationService holds real values.
                // Otherwise those columns are left out of the row.
                if (btAISServiceListener.getMmsi() != LocationService.MMSI_NO_DISPONIBLE)
                    values.put("mmsi", btAISServiceListener.getMmsi());

                if (!"notAvailable".equals(btAISServiceListener.getVesselName()))
                    values.put("vessel_name", btAISServiceListener.getVesselName());

                btAISServiceListener.getContentResolver().insert(IbcProvider.AISRAW_URI, values);

            }
        });

    }


    /*
     * This thread runs while attempting to make an outgoing connection
     * with a device. The connection either succeeds or a retry is
     * scheduled.
     */
    private class ConnectThread extends Thread {

        private BluetoothSocket mmSocket;
        private int reconns = 0;
        private Timer reconnTimer;

        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;

            createSocket();
        }

        //method to create a socket
        public void createSocket() {
            // Opens an RFCOMM socket on the hard coded channel 1 via reflection.

            java.lang.reflect.Method m = null;
            BluetoothSocket tmp = null;
            try {



                // createRfcommSocket(int) is not part of the public BluetoothDevice API, so it is
                // looked up by reflection. If the lookup or the call fails, mmSocket is left null.
                m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                tmp = (BluetoothSocket) m.invoke(mmDevice, 1);

            } catch (Exception e) {
                e.printStackTrace();
            }

            mmSocket = tmp;

        }

        @Override
        public void run() {

            try {

                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                System.out.println("BTCONN " + mmSocket.toString());
                mmSocket.connect();
                System.out.println("BTCONN Socket connected!");
            } catch (IOException | NullPointerException connectException) {
                // Unable to connect, or no socket (it could not be created, or cancel() cleared
                // it); schedule a reconnection attempt

                System.out.println("BTCONN " + connectException.getMessage());

                try {

                    // There are at most 100 retries, 2 s apart, and only while running is true.
                    // reconns keeps counting across retries because every retry reuses this same
                    // thread object.
                    if (reconns < 100 && running) {
                        // Kept so that cancel() can drop a retry that has not run yet
                        final Timer reconnTimer = this.reconnTimer = new Timer();

                        reconnTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // One-shot: the timer's thread ends after this run
                                reconnTimer.cancel();

                                try {

                                    createSocket();
                                    // run() is called directly, so the retry executes on the Timer
                                    // thread; a Thread can only be started once. After stop() sets
                                    // mConnectThread to null, the resulting NullPointerException
                                    // ends the retries.
                                    mConnectThread.run();

                                } catch (NullPointerException e) {
                                    reconnTimer.cancel();
                                }
                            }
                        }, 2000L);
                        reconns++;
                    }

                    Log.i("BTCONN", "BTCONN INTENTANDO RECONECTAR");
                } catch (Exception e) {
                }


                return;
            }
            // This is reached only after connect() returned without an exception.
            manageConnectedSocket(mmSocket);
        }

        /*
         * Will cancel an in-progress connection, and close the socket
         */
        public void cancel() {
            // cancel() can be called from another thread while connect() is blocking. Closing the
            // socket makes that connect() throw.
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (Exception e) {

                }

                mmSocket = null;
            }
            if (reconnTimer != null) reconnTimer.cancel();
        }


    }
}
