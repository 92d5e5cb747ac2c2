/*
 * Connects to one USB serial device, chosen by the vendor and product ids saved in the shared
 * store, and turns its text output into events. tryToListenDevice probes for drivers and takes the
 * first port of the matching device. It then either opens that port at once or asks for
 * permission, through a root grant and a system permission request whose broadcast receiver opens
 * the port when permission is granted. sendOpenSignal configures the port and starts a
 * SerialInputOutputManager. Its listener gathers ASCII text in readBuffer and sends each complete
 * line to the EventsHandler. closeConnections stops the reader and the port. The instance is a
 * lazily created singleton, so the chosen device, port and buffer stay the same across calls.
 */
package com.evbetia.player.app.serialevents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.AndroidUtil;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class SerialEventsManager extends Loggable {

    private static final String USB_PERMISSION_ACTION = "USB_PERMISSION_ACTION";

    private static SerialEventsManager instance;


    /* Context */
    private final Context context;
    /* Shared Store */
    private final SharedStore sharedStore;
    /* Usb Manager */
    private final UsbManager usbManager;
    /* Usb device */
    private UsbDevice usbDevice;
    /* IO Manager */
    private SerialInputOutputManager usbIoManager;
    /* Driver */
    private UsbSerialDriver usbSerialDriver;
    /* Serial port */
    private UsbSerialPort usbSerialPort;
    /* Received data not yet split into events */
    private String readBuffer = "";


    /* Events handler */
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);


    private SerialEventsManager(Context context) {
        super();
        this.context = context;
        this.sharedStore = AppContext.getInstance().getSharedStore();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        logInfo("USBmanager : " + usbManager);
    }


    /**
     * The first call creates the instance and keeps its context. Later calls ignore their context
     * argument.
     */
    public static SerialEventsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SerialEventsManager(context);
        }

        return instance;
    }



    public void tryToListenDevice() {
        List<UsbSerialDriver> availableDrivers;
        // Adds two vendor/product pairs, both mapped to the Prolific driver, on top of the default
        // table, so those devices are probed too.
        final ProbeTable customTable = UsbSerialProber.getDefaultProbeTable();
        customTable.addProduct(0x67B, 0x23D3, ProlificSerialDriver.class);
        customTable.addProduct(0x1A86, 0x7523, ProlificSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);
        availableDrivers = getAvailableDrivers(prober);
        if (!availableDrivers.isEmpty()) {

            final Integer vendorId = sharedStore.getPrefSerialEventsVendorId();
            final Integer productId = sharedStore.getPrefSerialEventsProductId();
            logInfo("looking device with vendorId: " + vendorId + " and productId: " + productId);

            // The first driver whose device matches both stored ids wins. The other drivers are
            // only logged.
            for (UsbSerialDriver candidate : availableDrivers) {
                logInfo("found device with vendorId: " + candidate.getDevice().getVendorId() + " and productId: " + candidate.getDevice().getProductId());
                if (candidate.getDevice().getVendorId() == vendorId && candidate.getDevice().getProductId() == productId) {
                    usbSerialDriver = candidate;
                    usbDevice = usbSerialDriver.getDevice();
                    break;
                }
            }

            // No match leaves usbSerialDriver null, so the method returns before touching any
            // port.
            if (usbSerialDriver == null || usbDevice == null) {
                logInfo("Didn't find usb device - stop");
                return;
            }

            usbSerialPort = usbSerialDriver.getPorts().get(0); // Most devices have just one port (port 0)

            if (usbDevice != null && usbSerialPort != null) {
                if (usbManager.hasPermission(usbDevice)) {
                    logInfo("usb permission is granted");
                    sendOpenSignal();
                } else {
                    logInfo("No usb permission. Requesting permission");

                    // Root granting runs only while the store has no grant recorded for these ids.
                    // requestPermissionWithRoot saves the ids before rebooting, so on later runs
                    // only the intent request remains.
                    if (!AppContext.getInstance().getSharedStore().isUsbDevicePermissionGranted(usbDevice.getVendorId(), usbDevice.getProductId())) {
                        logInfo("Requesting permission with root");
                        requestPermissionWithRoot();
                    }

                    logInfo("Requesting permission with intent");
                    // The intent request is made in every no-permission case, including right
                    // after the root attempt.
                    requestPermissionWithIntent();
                }
            }
        } else {
            logInfo("availableDrivers.isEmpty()");
        }
    }


    /**
     * Returns an empty list when probing throws, so the caller goes down its no-drivers branch.
     */
    private List<UsbSerialDriver> getAvailableDrivers(UsbSerialProber prober) {
        List<UsbSerialDriver> availableDrivers = Collections.emptyList();
        try {
            availableDrivers = prober.findAllDrivers(usbManager);
        } catch (Exception e) {
            logError("Cannot receive usb drivers from UsbManager");
            return availableDrivers;
        }
        return availableDrivers;
    }



    private void requestPermissionWithIntent() {
        IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
        context.registerReceiver(getUsbPermissionBroadcastReceiver(), filter);
        usbManager.requestPermission(usbDevice, getUsbPermissionPendingIntent(context));
    }


    /**
     * Grants permission through UsbPermissionRetriever, records the device ids in the store, and
     * then reboots. It returns false if any of these steps throws.
     */
    private boolean requestPermissionWithRoot() {
        boolean result;

        try {
            UsbPermissionRetriever retriever = new UsbPermissionRetriever(context);
            retriever.grantUSBPermission(usbDevice);
            AndroidAppContext.getInstance().getSharedStore().saveUsbDevicePermissionDevice(usbDevice.getVendorId(), usbDevice.getProductId());
            retriever.reboot();
            result = true;
        } catch (Exception ex) {
            logError("Can not request permission using Root for the device", ex);
            result = false;
        }

        return result;
    }



    public void closeConnections() {
        // Both must be set; usbIoManager exists only after sendOpenSignal succeeded, so nothing is
        // closed before a reader was started.
        if (usbSerialPort != null && usbIoManager != null) {
            try {
                usbIoManager.stop(); // stop serial read / write manager
                usbSerialPort.close();
            } catch (Exception ex) {
                logError("closeConnections error: ", ex);
            }
        }
    }



    private PendingIntent getUsbPermissionPendingIntent(Context context) {
        // Uses request code 0 with the flags from AndroidUtil.addMutableFlag. The broadcast
        // carries USB_PERMISSION_ACTION, which the receiver checks.
        return PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION), AndroidUtil.addMutableFlag(0));
    }


    private BroadcastReceiver getUsbPermissionBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each permission request registers a new receiver. Unregistering first means each
                // receiver handles exactly one broadcast.
                SerialEventsManager.this.context.unregisterReceiver(this);
                String action = intent.getAction();
                logInfo("received permission");
                if (USB_PERMISSION_ACTION.equals(action)) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        // Permission granted through the dialog leads to the same port opening as
                        // an already-held permission.
                        sendOpenSignal();
                    } else {
                        logError("getUsbPermissionBroadcastReceiver, usb permission not granted");
                    }
                }
            }
        };
    }

    private void sendOpenSignal() {
        UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
        try {
            usbSerialPort.open(usbConnection);       // open the serial port
            final int DATA_RATE = 115200;
            // Fixes the line at 115200 baud, 8 data bits, 1 stop bit, no parity; the device must
            // use these same settings.
            usbSerialPort.setParameters(DATA_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);  // set params
            // The reader is assigned only after the port has opened and been configured, and it
            // passes incoming bytes to the listener from getListener.
            usbIoManager = new SerialInputOutputManager(usbSerialPort, getListener());  // create a listener
            usbIoManager.start();  // start listener
            logInfo("start to listen signals");
        } catch (Exception ex) {
            logError("sendOpenSignal exception: ", ex);
            // closeConnections closes only a port whose reader started
            try {
                usbSerialPort.close();
            } catch (Exception closeEx) {
                logError("sendOpenSignal close exception: ", closeEx);
            }
        }
    }


    private SerialInputOutputManager.Listener getListener() {
        return new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                String value = new String(data, Charset.forName("US-ASCII"));
                // Data can arrive in pieces, so bytes are appended to readBuffer until a full line
                // is present.
                readBuffer = readBuffer + value;
                int indexOfBackSlashN;

                while (readBuffer.length() > 0) {

                    // A line is split off only when the buffer holds "\r\n" somewhere; the cut is
                    // then made at the first "\n". For "A\r\nB\r\n" the loop emits "A" (trim drops
                    // the "\r"), then "B", and leaves an empty buffer. "A\nB" without a CRLF waits
                    // for more data.
                    indexOfBackSlashN = readBuffer.contains("\r\n") ? readBuffer.indexOf("\n") : -1;

                    if (indexOfBackSlashN != -1) {
                        String event = readBuffer.substring(0, readBuffer.indexOf("\n")).trim();
                        //if device sends events like SIR:SW[1] it produces two events: SIR:SW[1] and SIR:SW1
                        logInfo("get new Signal: " + event);
                        eventsHandler.getValue().onEvent(Collections.singletonList(event));
                        int indexOfLeftBracket = event.indexOf("[");
                        int indexOfRightBracket = event.indexOf("]");
                        // For "SIR:SW[1]", the left bracket is at 6 and the right at 8, so the
                        // joined parts are "SIR:SW" and "1". A "]" before the "[" produces no
                        // second event.
                        if (indexOfLeftBracket >= 0 && indexOfRightBracket > indexOfLeftBracket) {
                            String eventWithoutBrackets = event.substring(0, indexOfLeftBracket) + event.substring(indexOfLeftBracket + 1, indexOfRightBracket);
                            eventsHandler.getValue().onEvent(Collections.singletonList(eventWithoutBrackets));
                        }
                        // Drops the emitted line and its "\n", keeping any partial next line for
                        // the following callback.
                        readBuffer = readBuffer.substring(readBuffer.indexOf("\n") + 1);
                    } else {
                        break;
                    }
                }
            }

            @Override
            public void onRunError(Exception e) {
                // Errors from the reader are only logged here; the port is not closed.
                logError("SerialInputOutputManager, onRunError: ", e);
            }
        };
    }
}
