package com.evbetia.player.app.serialevents

import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log

class UsbPermissionRetriever(private val context: Context) {

    fun grantUSBPermission(usbDevice: UsbDevice) {
        Log.i("MORGAN", "USB Manager reporting no permission to reader.")
        writeSettingsFile(PermissionUtil.DeviceFilter(usbDevice))
    }

    fun reboot() {
        RootUtil.executeAsRoot("reboot")
    }

    // Writes the device filter to the app's settings file, then copies it over the system USB settings as root
    private fun writeSettingsFile(filter: PermissionUtil.DeviceFilter) {
        val settings = PermissionUtil.writeSettingsLocked(context.applicationContext, filter)
        RootUtil.executeAsRoot("cp ${settings.absolutePath} /data/system/users/0/usb_device_manager.xml")
        RootUtil.executeAsRoot("chown system:system /data/system/users/0/usb_device_manager.xml")
    }

}
