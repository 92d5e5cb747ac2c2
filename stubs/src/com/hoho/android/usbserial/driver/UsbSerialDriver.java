// Stand-in for the usb-serial-for-android library (no registry serves it), written from this
// app's calls, not from the library's source.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Driver for one attached USB serial device.
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
