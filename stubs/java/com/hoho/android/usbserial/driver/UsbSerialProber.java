// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
// serve: only the members the app calls. Real USB serial chips are not driven here; the bytes a
// device sends come from an InputStream registered for it with registerStreamDevice().
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the drivers of the attached USB serial devices.
 */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();
    private static final List<UsbSerialDriver> STREAM_DRIVERS = new CopyOnWriteArrayList<>();
    private static final int POLL_MILLIS = 10;

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    /**
     * Makes device a serial device whose single port delivers the bytes of in. The device must
     * also be attached to the UsbManager (its device list) to be found. in must report the bytes
     * it holds through available(), as ByteArrayInputStream and PipedInputStream do; once it
     * holds no more, the port stays silent like a device that stopped sending.
     */
    public static void registerStreamDevice(UsbDevice device, InputStream in) {
        STREAM_DRIVERS.add(new StreamDriver(device, in));
    }

    /** Forgets every device registered with registerStreamDevice(). */
    public static void clearStreamDevices() {
        STREAM_DRIVERS.clear();
    }

    /**
     * Returns the drivers of the registered devices that the manager lists as attached, in
     * registration order.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        Collection<UsbDevice> attached = usbManager.getDeviceList().values();
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbSerialDriver driver : STREAM_DRIVERS) {
            if (attached.contains(driver.getDevice())) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    private static class StreamDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports;

        StreamDriver(UsbDevice device, InputStream in) {
            this.device = device;
            this.ports = Collections.singletonList(new StreamPort(in));
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return ports;
        }
    }

    private static class StreamPort implements UsbSerialPort {
        private final InputStream in;
        private volatile boolean open = false;

        StreamPort(InputStream in) {
            this.in = in;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (open) {
                throw new IOException("Already open");
            }
            open = true;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (!open) {
                throw new IOException("Port not open");
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (true) {
                if (!open) {
                    throw new IOException("Port not open");
                }
                int available = in.available();
                if (available > 0) {
                    return in.read(dest, 0, Math.min(available, dest.length));
                }
                if (timeoutMillis > 0 && System.currentTimeMillis() >= deadline) {
                    return 0;
                }
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Read interrupted", e);
                }
            }
        }

        /** Closing leaves the stream open, so the device can be opened again. */
        @Override
        public void close() {
            open = false;
        }
    }
}
