package ibc.mobile.itrip.services;

import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;

import ibc.mobile.itrip.Interfaces.OnMarineListener;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.utils.AisUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.marineapi.ais.event.AbstractAISMessageListener;
import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.io.ExceptionListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.sentence.Sentence;

/**
 * Reads NMEA/AIS from a TCP server on a ConnectThread. Any reader error or lost stream calls
 * connect again with the stored address, port and mode.
 */
public class WifiAISManager extends AbstractAISMessageListener<AISMessage>
        implements DataListener, ExceptionListener {

    public String currAddress;
    public Integer port;

    private boolean running = false;
    private SentenceReader reader;

    private AisUtils.AISMode aisMode = AisUtils.AISMode.SHIP_AIS;
    private OnMarineListener mCallback;
    private MultiSentenceListener multiSentenceListener;

    private LocationService wfAISServiceListener;

    private ConnectThread mConnectThread;
    private HandlerThread logThread;
    private Handler logHandler;

    public WifiAISManager(LocationService locationListener) {
        running = true;
    }


    public void setLocationListener(LocationService locationListener) {
        this.wfAISServiceListener = locationListener;
        this.mCallback = locationListener;
    }


    public AisUtils.AISMode getAisMode() {
        return this.aisMode;
    }

    public void setAisMode(AisUtils.AISMode setaisMode ) {
        this.aisMode = setaisMode;
    }


    /**
     * Stops the previous reader and closes the previous attempt's socket before starting a new
     * one; the previous log thread ends once it has written what it holds. setLocationListener must
     * have been called first, because received sentences are written through wfAISServiceListener.
     */
    public synchronized void connect(String riverAddress, Integer port, AisUtils.AISMode setaisMode) {

        this.currAddress = riverAddress;
        this.port = port;
        this.setAisMode(setaisMode);
        this.multiSentenceListener = new MultiSentenceListener();

        if (reader != null) reader.stop();
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

        mConnectThread = new ConnectThread(riverAddress, port);
        mConnectThread.start();
        if (logThread != null) logThread.quitSafely();
        logThread = new HandlerThread("logThread");
        logThread.start();

        // Create a handler attached to the HandlerThread's Looper
        logHandler = new Handler(logThread.getLooper());

    }

    /**
     * This runs on the connect thread once the socket is open. A failure to get the stream starts
     * a new connection.
     */
    public synchronized void manageConnectedSocket(Socket socket) {

        try {

            InputStream mmInStream = socket.getInputStream();

            reader = new SentenceReader(mmInStream);

            reader.setDataListener(this);
            reader.addSentenceListener(this);
            reader.addSentenceListener(multiSentenceListener);
            reader.setExceptionListener(this);
            reader.start();
        } catch (IOException e) {
            System.out.println("SE PERDIÓ LA CONEXIÓN DE RED!");
            reconnect();
            e.printStackTrace();
        }

    }

    private class ConnectThread extends Thread {

        private Socket mmSocket;
        private String serverAddr;
        private Integer serverPort;
        private int reconns = 0;

        public ConnectThread(String riverAddress, Integer port) {
            try {
                serverPort = port;
                serverAddr = riverAddress;
            } catch (Exception e) { e.printStackTrace();}
        }

        /**
         * If the connect fails, a timer reruns whatever mConnectThread holds after 2.5 s, on the
         * timer thread, and its thread ends after that run. Once stop() has cleared that field,
         * the resulting NullPointerException ends the loop.
         */
        public void run() {
            // Connect to the remote device through the socket. This call blocks
            // until it succeeds or throws an exception.
            try {
                mmSocket = new Socket(serverAddr, serverPort);
            } catch (IOException connectException) {
                try {
                    final Timer reconnTimer = new Timer();
                    reconnTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // One-shot: the timer's thread ends after this run
                            reconnTimer.cancel();
                            try {
                                mConnectThread.run();
                            } catch (NullPointerException e) {
                                reconnTimer.cancel();
                            }
                        }
                    }, 2500);
                } catch (Exception e) { e.printStackTrace();}
                return;
            }

            // Do work to manage the connection
            manageConnectedSocket(mmSocket);
        }

        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (Exception e) { }
                mmSocket = null;
            }
        }
    }

    /**
     * Every reader error starts a new connection with the stored settings.
     */
    @Override
    public void onException(Exception e) {
        System.out.println("SE PERDIÓ LA CONEXIÓN DE RED!");
        e.printStackTrace();
        reconnect();
    }

    private void reconnect() {
        try {
            connect(currAddress, port, getAisMode());
        } catch (Exception e) { e.printStackTrace();}
    }

    @Override
    public void onMessage(AISMessage msg) {}

    /**
     * VDO messages are forwarded only in SHIP_AIS mode; every other tag is always forwarded.
     */
    @Override
    public void onAISMessage(String type, AISMessage msg) {
        if (mCallback != null) {
            if ("VDO".equals(type)) {
                if (aisMode == AisUtils.AISMode.SHIP_AIS)
                    mCallback.onAisMessage(type, msg);
            } else {
                mCallback.onAisMessage(type, msg);
            }
        }

    }

    @Override
    public void dataRead(final String sentence) {
        // Inserts run one at a time on logThread, off the reader thread. mmsi and vessel_name are
        // omitted when unavailable, and the stamp is local time.
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("message", sentence);
                String timeStamp = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss").format(new Date());
                contentValues.put("stamp", timeStamp);

                if(LocationService.getMmsi()!=LocationService.MMSI_NO_DISPONIBLE){
                    contentValues.put("mmsi", LocationService.getMmsi());
                }

                if(!"notAvailable".equals(wfAISServiceListener.getVesselName())){
                    contentValues.put("vessel_name", wfAISServiceListener.getVesselName());
                }

                wfAISServiceListener.getContentResolver().insert(IbcProvider.AISRAW_URI, contentValues);
            }
        });
    }

    private class MultiSentenceListener implements SentenceListener {
        public void readingPaused() {}

        public void readingStarted() {}

        public void readingStopped() {}

        public void sentenceRead(SentenceEvent se) {
            Sentence s = se.getSentence();
            // Raw sentences are forwarded only in DEVICE_AIS mode.
            if (mCallback != null && aisMode == AisUtils.AISMode.DEVICE_AIS) {
               mCallback.onNmeaSentence(s);
            }
        }
    }

    /**
     * Clearing mCallback stops delivery of anything still in flight. reader is null if no
     * connection has opened yet, and the catch absorbs that. The reader stops before its socket
     * closes, so the close is not taken for a lost connection.
     */
    public synchronized void stop() {

        try {
            reader.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread.interrupt(); mConnectThread = null; }
        if (logThread != null) logThread.quit();
        multiSentenceListener = null;
        mCallback = null;

    }

    public synchronized void stopRunning() {
        running = false;
    }

}
