// Stand-in for the usb-serial-for-android library (no registry serves it), written from this
// app's calls, not from the library's source.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB serial device.
 */
public interface UsbSerialPort {

    int DATABITS_8 = 8;

    int STOPBITS_1 = 1;

    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Blocks until data arrives; returns the number of bytes written into dest.
     */
    int read(byte[] dest) throws IOException;

    void close() throws IOException;
}
