// Stand-in for the usb-serial-for-android library (no registry serves it), written from this
// app's calls, not from the library's source.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Reads an open port on its own thread and hands each received chunk to the listener.
 */
public class SerialInputOutputManager {

    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this::readLoop, "SerialInputOutputManager").start();
    }

    /**
     * The reader ends once its pending read returns; closing the port ends that read.
     */
    public void stop() {
        running = false;
    }

    private void readLoop() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (running) {
                int length = port.read(buffer);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            // A read failing because stop() and close() ended it is no error.
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }
}
