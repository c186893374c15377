// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
// serve: only the members the app calls.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a serial port on the thread that runs it and hands every chunk of received bytes to the
 * listener, until stop() or a read error.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int READ_WAIT_MILLIS = 200;
    private static final int BUFFER_SIZE = 4096;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** Ends the read loop within one read wait; the listener gets no error for it. */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (running) {
                int len = port.read(buffer, READ_WAIT_MILLIS);
                if (len > 0 && running && listener != null) {
                    listener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            if (running && listener != null) {
                listener.onRunError(e);
            }
        } finally {
            running = false;
        }
    }
}
