/*
 * Keeps a TCP connection to an AIS/NMEA source open and feeds what it reads to an
 * OnMarineListener. connect() records the target and queues a connection task on a single-thread
 * scheduled executor. The task resolves the host through a Wi-Fi network when one exists and
 * starts a SentenceReader on the socket. Read errors reported through onException, and a watchdog
 * that sees no sentence for 15 s, both close the resources and schedule a new attempt 5 s later.
 * Attempts repeat for as long as shouldBeConnected is true. stop() clears the flag and shuts the
 * executor down, so the instance accepts no further connect() calls.
 */
package ibc.mobile.itrip.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import ibc.mobile.itrip.Interfaces.OnMarineListener;
import ibc.mobile.itrip.utils.AisUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.sf.marineapi.ais.event.AbstractAISMessageListener;
import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.io.ExceptionListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.sentence.Sentence;

public class TCPAISManager extends AbstractAISMessageListener<AISMessage> implements DataListener, ExceptionListener {

    private static final String TAG = "TCPAISManager";

    // --- CONSTANTES DE CONFIGURACIÓN ---
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    /**
     * Used twice: as the socket read timeout, and as the silence limit the watchdog allows before
     * forcing a reconnection.
     */
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int RECONNECT_DELAY_SEC = 5;

    // --- ESTADO INTERNO ---
    private final Context context;
    /**
     * Connection attempts, reconnect delays, watchdog checks and failure handling all run on this
     * one thread, so they happen one at a time.
     */
    private final ScheduledExecutorService executorService;
    private final MultiSentenceListener multiSentenceListener;
    private final OnMarineListener mCallback;

    private String currAddress;
    private int port;
    private AisUtils.AISMode aisMode = AisUtils.AISMode.SHIP_AIS;
    private SentenceReader reader;
    private Socket socket;

    private String mmsi;
    private String vesselName;

    // --- ESTADO WATCHDOG ---
    private ScheduledFuture<?> watchdogTask;
    private long lastDataTimestamp = 0;
    private boolean shouldBeConnected = false;

    public TCPAISManager(Context context, OnMarineListener mCallback) {
        this.context = context;
        this.mCallback = mCallback;
        this.multiSentenceListener = new MultiSentenceListener();
        this.executorService = Executors.newSingleThreadScheduledExecutor();
    }

    public void setAisMode(AisUtils.AISMode mode) {
        this.aisMode = mode;
    }

    public synchronized void connect(String address, int port, AisUtils.AISMode mode) {
        this.currAddress = address;
        this.port = port;
        this.aisMode = mode;
        this.shouldBeConnected = true;

        Log.i(TAG, "Iniciando conexión AIS a " + address + ":" + port);
        startConnectionTask();
    }

    private void startConnectionTask() {
        if (!shouldBeConnected) return;

        if (!currAddress.matches("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$") && !currAddress.contains(".")) {
            currAddress = currAddress + ".local";
            Log.d(TAG, "Dirección normalizada a mDNS: " + currAddress);
        }

        executorService.execute(() -> {
            try {
                // Closing first makes sure a retry never leaves the previous reader or socket open
                // next to the new one.
                closeResources(); // Limpieza previa

                Log.d(TAG, "Buscando red Wi-Fi para vincular el socket...");
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network wifiNetwork = null;

                // The first network that has Wi-Fi transport is used; the order is whatever
                // getAllNetworks() returns.
                for (Network net : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        wifiNetwork = net;
                        break;
                    }
                }

                if (wifiNetwork != null) {
                    Log.d(TAG, "Red Wi-Fi encontrada. Resolviendo dirección: " + currAddress);

                    // --- Preferir resolución a IPv4 ---
                    InetAddress[] addresses = wifiNetwork.getAllByName(currAddress);
                    InetAddress targetAddress = null;

                    // Buscamos específicamente una IPv4
                    for (InetAddress addr : addresses) {
                        if (addr instanceof Inet4Address) {
                            targetAddress = addr;
                            break;
                        }
                    }

                    // Si no hay IPv4, usamos la primera disponible (puede que sea IPv6)
                    if (targetAddress == null && addresses.length > 0) {
                        targetAddress = addresses[0];
                    }

                    if (targetAddress == null) {
                        throw new IOException("No se pudo resolver una dirección válida para: " + currAddress);
                    }

                    // A socket from this network's factory is bound to the Wi-Fi network, matching
                    // the address that was just resolved over it.
                    socket = wifiNetwork.getSocketFactory().createSocket();

                    Log.i(TAG, "Conectando a IPv4: " + targetAddress.getHostAddress());
                    // Conectamos usando el InetAddress, no el String, para forzar el tipo
                    socket.connect(new InetSocketAddress(targetAddress, port), CONNECTION_TIMEOUT_MS);
                    Log.i(TAG, "Conectado exitosamente a " + currAddress + " vía IPv4");

                } else {
                    // With no Wi-Fi, both resolution and routing follow the system default
                    // network.
                    Log.w(TAG, "No se detectó red Wi-Fi activa. Usando socket por defecto.");
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(currAddress, port), CONNECTION_TIMEOUT_MS);
                }

                manageConnectedSocket(socket);

            } catch (IOException e) {
                // Failing to resolve the host, a timeout or a refused connection all end here and
                // lead to another attempt.
                Log.e(TAG, "Fallo al conectar: " + e.getMessage());
                scheduleReconnect();
            }
        });
    }

    private void manageConnectedSocket(Socket socket) {
        try {
            // With a read timeout set, a silent but open socket makes the reader's blocked read
            // fail, which reaches onException.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = socket.getInputStream();

            reader = new SentenceReader(in);
            reader.setDataListener(this);
            reader.addSentenceListener(this);
            reader.addSentenceListener(multiSentenceListener);
            reader.setExceptionListener(this);

            // The timestamp is reset before the watchdog starts, so the stale value from an
            // earlier connection cannot trip the watchdog's first check.
            lastDataTimestamp = System.currentTimeMillis();
            startWatchdog();

            reader.start();
            Log.i(TAG, "SentenceReader iniciado con Timeout de " + (READ_TIMEOUT_MS/1000) + "s");

        } catch (IOException e) {
            Log.e(TAG, "Error al crear el lector de sentencias.");
            scheduleReconnect();
        } catch (RejectedExecutionException e) {
            // stop() shut the executor down while the socket was being connected: close it
            closeResources();
        }
    }

    @Override
    public void onException(Exception e) {
        Log.e(TAG, "Conexión perdida o Timeout excedido: " + e.getMessage());
        handleNetworkFailure();
    }

    /**
     * There is no retry limit. The flag check stops the chain once stop() has run, and tasks
     * already scheduled are dropped by shutdownNow().
     */
    private void scheduleReconnect() {
        if (!shouldBeConnected) return;
        Log.w(TAG, "Programando reconexión en " + RECONNECT_DELAY_SEC + " segundos...");
        executorService.schedule(this::startConnectionTask, RECONNECT_DELAY_SEC, TimeUnit.SECONDS);
    }

    @Override
    public void onMessage(AISMessage aisMessage) {}

    /**
     * Messages tagged VDO are passed on only in SHIP_AIS mode; every other tag is always passed
     * on.
     */
    @Override
    public void onAISMessage(String tag, AISMessage msg) {
        if (mCallback != null) {
            if ("VDO".equals(tag)) {
                if (aisMode == AisUtils.AISMode.SHIP_AIS) mCallback.onAisMessage(tag, msg);
            } else {
                mCallback.onAisMessage(tag, msg);
            }
        }
    }

    /**
     * Called on the reader's thread with each raw line, before parsing, whatever the mode.
     */
    @Override
    public void dataRead(final String data) {
        if (mCallback != null) mCallback.onAisRawData(data);
    }

    /**
     * The flag is cleared first, so any failure path still running sees it and schedules no
     * reconnection.
     */
    public synchronized void stop() {
        shouldBeConnected = false;
        if (watchdogTask != null) watchdogTask.cancel(true);
        closeResources();
        executorService.shutdownNow();
        Log.i(TAG, "Gestor AIS detenido.");
    }

    /**
     * The reader is stopped before its socket is closed, and both fields are set to null, so
     * calling this again does nothing.
     */
    private void closeResources() {
        if (watchdogTask != null) watchdogTask.cancel(false);
        try {
            if (reader != null) { reader.stop(); reader = null; }
            if (socket != null) { socket.close(); socket = null; }
        } catch (Exception e) { Log.e(TAG, "Error cerrando recursos: " + e.getMessage()); }
    }

    /**
     * Checks every 5 s, starting 5 s after the connection. For example, if the last sentence
     * arrived at t=0, the check at t=20 s finds 20000 > 15000 and forces a reconnection.
     * closeResources() cancels this task, so each connection runs its own watchdog.
     */
    private void startWatchdog() {
        if (watchdogTask != null) watchdogTask.cancel(false);
        watchdogTask = executorService.scheduleWithFixedDelay(() -> {
            long now = System.currentTimeMillis();
            long diff = now - lastDataTimestamp;
            if (shouldBeConnected && diff > READ_TIMEOUT_MS) {
                Log.w(TAG, "WATCHDOG: No se han recibido datos en " + (READ_TIMEOUT_MS/1000) + "s. Forzando reconexión...");
                handleNetworkFailure();
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Runs on the executor rather than on the calling thread, because it is called from the reader
     * thread and from the watchdog; this keeps the close-and-reconnect steps in order with the
     * connection work.
     */
    private void handleNetworkFailure() {
        executorService.execute(() -> {
            closeResources();
            scheduleReconnect();
        });
    }

    private class MultiSentenceListener implements SentenceListener {
        @Override
        public void readingPaused() {}
        @Override
        public void readingStarted() {}
        @Override
        public void readingStopped() {}
        /**
         * Every parsed sentence refreshes the watchdog timestamp whatever the mode, but sentences
         * are passed on only in DEVICE_AIS mode.
         */
        @Override
        public void sentenceRead(SentenceEvent event) {
            Sentence s = event.getSentence();
            lastDataTimestamp = System.currentTimeMillis();
            if (mCallback != null && aisMode == AisUtils.AISMode.DEVICE_AIS) {
                mCallback.onNmeaSentence(s);
            }
        }
    }

    public AisUtils.AISMode getAisMode() {
        return aisMode;
    }
}
