package ibc.mobile.itrip.services;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import ibc.mobile.itrip.Interfaces.OnMarineListener;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.utils.AisUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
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

/**
 * Reads NMEA/AIS from the first USB serial device. Bytes flow from the port through
 * SerialInputOutputManager into outPipe, then from inPipe into SentenceReader. A watchdog and
 * delayed reconnects keep the link up until stop().
 */
public class UsbAISManager extends AbstractAISMessageListener<AISMessage> implements DataListener, ExceptionListener {

    public static final String ACTION_USB_PERMISSION = "ibc.mobile.itrip.USB_PERMISSION";
    public static final String ACTION_USB_DISCONNECTED = "ibc.mobile.itrip.USB_DISCONNECTED";

    private static final String TAG = "UsbAISManager";

    // Configuración (NMEA 0183 suele ser 38400 o 9600)
    private int baudRate = 38400;
    private static final int RECONNECT_DELAY_SEC = 5;
    private static final int WATCHDOG_TIMEOUT_MS = 15000; // 15 segundos sin datos = reinicio

    private SentenceReader reader;
    private SerialInputOutputManager usbIoManager;
    private UsbSerialPort usbSerialPort;

    // Streams para el puente de datos (Thread concurrency)
    private PipedInputStream inPipe;
    private PipedOutputStream outPipe;

    private final LocationService locationService; // Referencia al servicio principal
    private final OnMarineListener mCallback;
    private final ScheduledExecutorService executorService;
    private ScheduledFuture<?> watchdogTask;

    private boolean shouldBeConnected = false; // Flag para saber si queremos estar conectados
    private long lastDataTimestamp = 0;
    private AisUtils.AISMode aisMode = AisUtils.AISMode.SHIP_AIS;

    private final MultiSentenceListener multiSentenceListener;

    public UsbAISManager(LocationService locationListener) {
        this.locationService = locationListener;
        this.mCallback = locationListener;
        this.multiSentenceListener = new MultiSentenceListener();
        this.executorService = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onMessage(AISMessage message) {
        // La conversión de mensajes se maneja en onAISMessage
    }

    public void connect() {
        this.aisMode = AisUtils.AISMode.SHIP_AIS;
        this.shouldBeConnected = true;

        Log.i(TAG, "Iniciando conexión USB AIS...");
        startConnectionTask();
    }

    /**
     * All connection work runs on the single scheduled thread, so it is ordered with watchdog
     * checks, reconnects, database writes and teardown. It returns at once after stop() has
     * cleared shouldBeConnected.
     */
    private void startConnectionTask() {
        if (!shouldBeConnected) return;

        executorService.execute(() -> {
            try {
                // Releases the previous port, reader and pipes so that a reconnect does not leave
                // the earlier session open.
                closeResources(); // Limpieza previa por seguridad

                UsbManager manager = (UsbManager) locationService.getSystemService(Context.USB_SERVICE);
                List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

                // With no device attached, the connection is tried again after
                // RECONNECT_DELAY_SEC, which is 5 s.
                if (drivers.isEmpty()) {
                    scheduleReconnect();
                    return;
                }

                // Only the first driver is used, and below it only its first port.
                UsbSerialDriver driver = drivers.get(0);
                UsbDeviceConnection connection = manager.openDevice(driver.getDevice());

                if (connection == null) {
                    // No hay permisos o el dispositivo está ocupado
                    scheduleReconnect();
                    return;
                }

                usbSerialPort = driver.getPorts().get(0);
                usbSerialPort.open(connection);
                // The port is set to baudRate with 8 data bits, 1 stop bit and no parity.
                usbSerialPort.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE);

                // --- ARQUITECTURA DE DATOS ---
                // 1. Creamos las tuberías (Pipes)
                setupDataBridge();

                // 2. Iniciamos el lector NMEA conectado a la entrada de la tubería
                manageConnectedSource(inPipe);

                // 3. Iniciamos el escritor USB inyectando a la salida de la tubería
                usbIoManager = new SerialInputOutputManager(usbSerialPort, usbIoListener);
                ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
                ioExecutor.submit(usbIoManager);
                // Its thread then ends when the manager's run returns after stop(), not idles on
                ioExecutor.shutdown();

                // The timestamp is reset before the watchdog starts, so a value left from an
                // earlier session cannot cause an immediate restart.
                lastDataTimestamp = System.currentTimeMillis();
                startWatchdog();

            } catch (IOException e) {
                Log.e(TAG, "Error en conexión USB: " + e.getMessage());
                scheduleReconnect();
            } catch (RejectedExecutionException e) {
                // stop() shut the executor down while this task ran: release what it opened
                closeResources();
            }
        });
    }

    /**
     * Both pipe ends are replaced on every connection and must exist before the reader and the IO
     * manager start. While the pipe buffer is full, a write blocks until the reader drains it.
     */
    private void setupDataBridge() throws IOException {
        outPipe = new PipedOutputStream();
        inPipe = new PipedInputStream(outPipe);
    }

    /**
     * Inicia la lectura de frases NMEA desde un InputStream genérico.
     * Utiliza un hilo propio gestionado por MarineApi.
     */
    private void manageConnectedSource(InputStream inputStream) {
        reader = new SentenceReader(inputStream);
        reader.setDataListener(this); // Para el watchdog
        reader.addSentenceListener(this); // Para AISMessage decoding
        reader.addSentenceListener(multiSentenceListener); // Para raw NMEA
        reader.setExceptionListener(this);
        reader.start();

        Log.i(TAG, "SentenceReader (USB) iniciado correctamente.");
    }

    // --- CALLBACKS ---

    @Override
    public void dataRead(String data) {
        // Watchdog feed
        lastDataTimestamp = System.currentTimeMillis();
        // Guardar en BD
        executorService.execute(() -> saveToDatabase(data));
    }

    /**
     * VDO messages are forwarded only in SHIP_AIS mode; every other tag is always forwarded.
     */
    @Override
    public void onAISMessage(String tag, AISMessage msg) {
        if (mCallback != null) {
            if ("VDO".equals(tag)) {
                if (aisMode == AisUtils.AISMode.SHIP_AIS)
                    mCallback.onAisMessage(tag, msg);
            } else {
                mCallback.onAisMessage(tag, msg);
            }
        }
    }

    /**
     * This can be called from the reader thread, the USB IO thread or the watchdog. Teardown and
     * retry are queued on the executor so they stay ordered with the connection tasks and do not
     * run on the thread that failed.
     */
    @Override
    public void onException(Exception e) {
        Log.e(TAG, "Excepción en USB: " + e.getMessage());
        // Si el lector falla, intentamos reconectar todo
        executorService.execute(() -> {
            closeResources();
            scheduleReconnect();
        });
    }

    // --- LÓGICA DE ROBUSTEZ (Watchdog y Reconexión) ---

    private void startWatchdog() {
        // Only one watchdog runs at a time; each new connection replaces the old one.
        if (watchdogTask != null) watchdogTask.cancel(false);

        // Comprobar cada 5 segundos si hemos recibido datos recientes
        watchdogTask = executorService.scheduleWithFixedDelay(() -> {
            // The check runs every 5 s against a 15 s limit, so a silent link restarts 15 to 20 s
            // after it goes quiet. For example, if data stops as the watchdog starts at t=0, the
            // checks at 5, 10 and 15 s see no more than 15000 ms, and the check at 20 s fires.
            if (shouldBeConnected && (System.currentTimeMillis() - lastDataTimestamp > WATCHDOG_TIMEOUT_MS)) {
                Log.w(TAG, "WATCHDOG USB: Timeout. Reiniciando...");
                onException(new Exception("Watchdog Timeout"));
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    private void scheduleReconnect() {
        if (!shouldBeConnected) return;
        executorService.schedule(this::startConnectionTask, RECONNECT_DELAY_SEC, TimeUnit.SECONDS);
    }

    /**
     * Clearing the flag first makes pending reconnect and connection tasks return early.
     * shutdownNow then drops the tasks still queued.
     */
    public void stop() {
        shouldBeConnected = false; // Detener bucles de reconexión
        if (watchdogTask != null) watchdogTask.cancel(true);
        closeResources();
        executorService.shutdownNow();
    }

    /**
     * The watchdog stops first, since a new connection starts its own. The producers stop before
     * the pipes close, and the port closes last. Every field is null-checked because this also
     * runs before the first connection.
     */
    private void closeResources() {
        if (watchdogTask != null) watchdogTask.cancel(false);
        try {
            if (usbIoManager != null) usbIoManager.stop();
            if (reader != null) reader.stop();

            if (outPipe != null) outPipe.close();
            if (inPipe != null) inPipe.close();
            if (usbSerialPort != null) usbSerialPort.close();
        } catch (Exception e) {
            Log.e(TAG, "Error cerrando recursos USB: " + e.getMessage());
        }
    }

    /**
     * Listener mínimo para obtener datos RAW
     */
    private final SerialInputOutputManager.Listener usbIoListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onNewData(byte[] data) {
            try {
                // outPipe is null before the first connection, so bytes arriving then are dropped.
                // A write failure is only logged; the watchdog restarts the link if data stops.
                if (outPipe != null) {
                    outPipe.write(data);
                    outPipe.flush();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error inyectando datos al puente: " + e.getMessage());
            }
        }

        @Override
        public void onRunError(Exception e) { UsbAISManager.this.onException(e); }
    };

    private class MultiSentenceListener implements SentenceListener {
        @Override public void readingPaused() { }
        @Override public void readingStarted() { }
        @Override public void readingStopped() { }
        @Override public void sentenceRead(SentenceEvent se) {
            Sentence s = se.getSentence();
            // Raw sentences are forwarded only in DEVICE_AIS mode.
            if (mCallback != null && aisMode == AisUtils.AISMode.DEVICE_AIS) mCallback.onNmeaSentence(s);
        }
    }

    /**
     * This runs on the executor. mmsi is left out when it equals MMSI_NO_DISPONIBLE, and
     * vessel_name is left out when it is "notAvailable". The stamp uses device local time.
     * Failures are logged and the row is dropped.
     */
    private void saveToDatabase(String sentence) {
        try {
            Log.i(TAG, "Guandando USB AIS en Base de Datos");
            ContentValues cv = new ContentValues();
            cv.put("message", sentence);
            cv.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));

            if (LocationService.getMmsi() != LocationService.MMSI_NO_DISPONIBLE) {
                cv.put("mmsi", LocationService.getMmsi());
            }

            if (!"notAvailable".equals(locationService.getVesselName())) {
                cv.put("vessel_name", locationService.getVesselName());
            }

            locationService.getContentResolver().insert(IbcProvider.AISRAW_URI, cv);
        } catch (Exception e) {
            Log.e(TAG, "Error DB: " + e.getMessage());
        }
    }
}
