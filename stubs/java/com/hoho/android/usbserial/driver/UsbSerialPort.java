// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
// serve: only the members the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device.
 */
public interface UsbSerialPort {

    int PARITY_NONE = 0;

    /** Opens the port on a connection to its device; fails if it is already open. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Sets baud rate, data bits, stop bits and parity; fails if the port is not open. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Reads what the device has sent into dest and returns the byte count, or 0 when nothing
     * came within timeoutMillis (0 waits until data comes). Fails once the port is closed.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
