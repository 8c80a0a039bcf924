package com.melteto.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * Holds the open connection to one USB device the user gave permission for, until the device is
 * detached.
 */
public class UsbDataBinder {

    private UsbDeviceConnection connection;

    public UsbDataBinder(UsbManager usbManager, UsbDevice device) {
        connection = usbManager.openDevice(device);
    }

    public void onDestroy() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
