package ibc.mobile.itrip.services;

import android.util.Log;

import ibc.mobile.itrip.Interfaces.OnMarineListener;
import ibc.mobile.itrip.utils.AisUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.marineapi.ais.event.AbstractAISMessageListener;
import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.io.ExceptionListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.sentence.Sentence;

/**
 * Receives NMEA/AIS over UDP and forwards it to the OnMarineListener. Which stream reaches the
 * listener depends on aisMode; see onAISMessage and MultiSentenceListener.
 */
public class UDPAISManager extends AbstractAISMessageListener<AISMessage> implements DataListener, ExceptionListener {

    public String currAddress;
    public Integer port;
    private DatagramSocket socket;
    private SentenceReader reader;

    private AisUtils.AISMode aisMode = AisUtils.AISMode.SHIP_AIS;
    private OnMarineListener mCallback;
    private MultiSentenceListener multiSentenceListener;
    private LocationService wfAISServiceListener;

    private ExecutorService executorService;
    private static final String TAG = "UdpAisClient";

    public UDPAISManager(LocationService locationListener) {
        this.executorService = Executors.newSingleThreadExecutor();
    }


    public void setLocationListener(LocationService locationListener) {
        this.wfAISServiceListener = locationListener;
        this.mCallback = locationListener;
    }

    public LocationService getLocationListener() {
        return this.wfAISServiceListener;
    }

    public AisUtils.AISMode getAisMode() {
        return this.aisMode;
    }

    public void setAisMode(AisUtils.AISMode setaisMode ) {
        this.aisMode = setaisMode;
    }


    /**
     * Address, port and mode are stored first so that onException can restart with the same
     * target. The socket work runs on the single-thread executor, so this method returns before
     * the socket exists.
     */
    public void start(String riverAddress, Integer port, AisUtils.AISMode setaisMode) {


        this.currAddress = riverAddress;
        this.port = port;
        this.setAisMode(setaisMode);

        // stopTasks() shuts the executor down, so a restart after an error needs a new one
        if (executorService.isShutdown()) executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> { // Ejecuta en segundo plano
            try {
                multiSentenceListener = new MultiSentenceListener();

                // Resolver la dirección configurada
                InetAddress.getByName(currAddress);

                // The socket binds the local port on every interface; currAddress is only resolved
                // above. An unresolvable name throws UnknownHostException, which is an
                // IOException, before this line; a port above 65535 throws IllegalArgumentException
                // here. Both are caught below.
                socket = new DatagramSocket(port);
                socket.setBroadcast(true); // IMPORTANTE: Permitir recepción de broadcast

                // Usamos SentenceReader conectado al socket
                reader = new SentenceReader(socket);

                reader.setDataListener(this);
                reader.addSentenceListener(this); // AbstractAISMessageListener
                reader.addSentenceListener(multiSentenceListener); // NMEA Sentence handler
                reader.setExceptionListener(this);

                // Listeners are attached before start, so the reader has them from its first
                // sentence on.
                reader.start(); // Lanza su propio thread interno de lectura
            }
             catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Error en el cliente UDP", e);
                try {
                    Thread.sleep(2500);
                    // stopTasks() interrupts this executor thread, so it runs after the wait
                    stopTasks();
                    start(currAddress, port, getAisMode());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onException(Exception e) {
        stopTasks();
        try {
            Thread.sleep(2500);
            start(currAddress, port, getAisMode());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void stop() {
        stopTasks();
        mCallback = null;
    }

    /**
     * reader and socket are still null when this runs before the start task has run. The try block
     * and the null check cover both cases.
     */
    private void stopTasks() {
        // 1. Apagamos el ExecutorService para matar el thread de inicialización si se quedó pillado
        if (executorService != null) {
            executorService.shutdownNow();
            Log.d(TAG, "ExecutorService apagado");
        }

        // 2. Quitamos los listeners y paramos el reader
        try {
            reader.removeSentenceListener(this);
            reader.removeSentenceListener(multiSentenceListener);
            // Closing the socket below makes the blocked receive fail; without this, onException
            // would take that for an error and start again after stop()
            reader.setExceptionListener(null);
            reader.stop(); // Intentamos parar el reader
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 3. Cerramos el socket
        if (socket != null && !socket.isClosed()) {
            socket.close();
            socket = null; // Liberar referencia
        }

        multiSentenceListener = null;
    }

    @Override
    public void onMessage(AISMessage aisMessage) {}

    /**
     * VDO messages are forwarded only in SHIP_AIS mode; every other tag is always forwarded. After
     * stop() mCallback is null and nothing is delivered.
     */
    @Override
    public void onAISMessage(String tag, AISMessage data) {
        if (mCallback != null) {
            if ("VDO".equals(tag)) {
                if (aisMode == AisUtils.AISMode.SHIP_AIS)
                    mCallback.onAisMessage(tag, data);
            } else {
                mCallback.onAisMessage(tag, data);
            }
        }
    }

    @Override
    public void dataRead(String data) {
    }

    private class MultiSentenceListener implements SentenceListener {
        @Override
        public void readingPaused() {}
        @Override
        public void readingStarted() {}
        @Override
        public void readingStopped() {}

        @Override
        public void sentenceRead(SentenceEvent event) {
            Sentence s = event.getSentence();
            // Raw sentences go out only in DEVICE_AIS mode, so in that mode the listener gets
            // these plus the non-VDO AIS messages.
            if (UDPAISManager.this.mCallback != null && UDPAISManager.this.aisMode == AisUtils.AISMode.DEVICE_AIS) {
                UDPAISManager.this.mCallback.onNmeaSentence(s);
            }
        }
    }

    public enum AISMode {
        DEVICE_AIS,
        DEVICE_AIS_GPS_IN,
        SHIP_AIS
    }
}
