// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's vibrator
// is a device, so this only keeps whether it runs.
package com.nokia.mid.ui;

public class DeviceControl {

    static boolean vibrating;

    public static void startVibra(int freq, long duration) {
        vibrating = true;
    }

    public static void stopVibra() {
        vibrating = false;
    }
}
