// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which Maven Central does not
// serve: only the members the app calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver for one attached USB serial device and its ports.
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
