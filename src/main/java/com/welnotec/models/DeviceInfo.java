/*
 * Captures the device name, model and Android release from Build when an instance is created.
 */
package com.welnotec.models;

import android.os.Build;

public class DeviceInfo {
    public String device = Build.DEVICE;
    public String model = Build.MODEL;
    public String version = Build.VERSION.RELEASE;
}
