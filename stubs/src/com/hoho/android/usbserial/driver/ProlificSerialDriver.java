// Stand-in for the usb-serial-for-android library (no registry serves it), written from this
// app's calls, not from the library's source.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Single-port driver for Prolific PL2303 adapters: the line is set with the CDC SET_LINE_CODING
 * request and data is read from the bulk IN endpoint of interface 0.
 */
public class ProlificSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final UsbSerialPort port = new ProlificSerialPort();

    public ProlificSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class ProlificSerialPort implements UsbSerialPort {
        private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int CONTROL_TIMEOUT_MS = 5000;

        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbRequest readRequest;

        /**
         * Opening a port that is already open just claims the interface again in this stub,
         * whereas the library throws an IOException for a port that is already open. The stub also
         * sends none of the PL2303 vendor-specific setup requests that the library's Prolific
         * driver issues when it opens.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("No connection to " + device.getDeviceName());
            }
            usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Cannot claim interface of " + device.getDeviceName());
            }
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                }
            }
            if (readEndpoint == null) {
                connection.releaseInterface(usbInterface);
                throw new IOException("No bulk IN endpoint on " + device.getDeviceName());
            }
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    // line coding counts one stop bit as 0
                    (byte) (stopBits == STOPBITS_1 ? 0 : stopBits),
                    (byte) parity,
                    (byte) dataBits};
            int result = connection.controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, CONTROL_TIMEOUT_MS);
            if (result < 0) {
                throw new IOException("Setting line coding failed: " + result);
            }
        }

        @Override
        public int read(byte[] dest) throws IOException {
            // At most one packet per request, so a short transfer completes it.
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
            if (!readRequest.queue(buffer, buffer.remaining()) || connection.requestWait() == null) {
                throw new IOException("Reading from " + device.getDeviceName() + " failed");
            }
            return buffer.position();
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Port is not open");
            }
            readRequest.cancel();
            readRequest.close();
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
