// Stand-in for the usb-serial-for-android library (no registry serves it), written from this
// app's calls, not from the library's source.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps vendor/product id pairs to driver classes. Adding a pair again replaces its driver.
 */
public class ProbeTable {

    private final Map<Long, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(key(vendorId, productId), driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(key(vendorId, productId));
    }

    private static long key(int vendorId, int productId) {
        return ((long) vendorId << 32) | (productId & 0xFFFFFFFFL);
    }
}
