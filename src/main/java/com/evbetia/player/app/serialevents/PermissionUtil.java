package com.evbetia.player.app.serialevents;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a USB settings file in the format of the system's usb_device_manager.xml that makes this
 * app the default (and so permitted) app for one device.
 */
public class PermissionUtil {

    /**
     * Where UsbPermissionRetriever copies the file from: the app's own files folder, which no other
     * app can write.
     */
    private static final String SETTINGS_PATH = "usb_device_manager.xml";

    public static synchronized File writeSettingsLocked(Context context, DeviceFilter filter) throws IOException {
        File file = new File(context.getFilesDir(), SETTINGS_PATH);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "utf-8");
            serializer.startDocument(null, true);
            serializer.startTag(null, "settings");
            serializer.startTag(null, "preference");
            serializer.attribute(null, "package", context.getPackageName());
            filter.write(serializer);
            serializer.endTag(null, "preference");
            serializer.endTag(null, "settings");
            serializer.endDocument();
        }
        return file;
    }

    /**
     * Matches a device by its ids and class (the serial number cannot be read without permission).
     */
    public static class DeviceFilter {
        private final int vendorId;
        private final int productId;
        private final int deviceClass;
        private final int deviceSubclass;
        private final int deviceProtocol;

        public DeviceFilter(UsbDevice device) {
            vendorId = device.getVendorId();
            productId = device.getProductId();
            deviceClass = device.getDeviceClass();
            deviceSubclass = device.getDeviceSubclass();
            deviceProtocol = device.getDeviceProtocol();
        }

        void write(XmlSerializer serializer) throws IOException {
            serializer.startTag(null, "usb-device");
            serializer.attribute(null, "vendor-id", Integer.toString(vendorId));
            serializer.attribute(null, "product-id", Integer.toString(productId));
            serializer.attribute(null, "class", Integer.toString(deviceClass));
            serializer.attribute(null, "subclass", Integer.toString(deviceSubclass));
            serializer.attribute(null, "protocol", Integer.toString(deviceProtocol));
            serializer.endTag(null, "usb-device");
        }
    }
}
