// Stand-in for the usb-serial-for-android library (no registry serves it), written from this
// app's calls, not from the library's source.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds drivers for the attached USB devices listed in a probe table.
 */
public class UsbSerialProber {

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /**
     * The devices this stand-in drives by default: the Prolific PL2303 (067B:2303).
     */
    public static ProbeTable getDefaultProbeTable() {
        return new ProbeTable().addProduct(0x067B, 0x2303, ProlificSerialDriver.class);
    }

    /**
     * One driver per attached device whose ids are in the table; a driver is built through its
     * (UsbDevice) constructor.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
            if (driverClass != null) {
                try {
                    result.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create " + driverClass.getName(), e);
                }
            }
        }
        return result;
    }
}
