/*
 * Stand-in for the phone maker's device API (backlight control), which no registry serves.
 * It controls no light: it records the level it is given so that the browser can run.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** The last light number and level given to setLights, -1 before any. */
    public static int lastLight = -1;
    public static int lastLevel = -1;

    public static void setLights(int num, int level) {
        // Unlike the real device API, out-of-range numbers and levels are kept here, not rejected.
        lastLight = num;
        lastLevel = level;
    }
}
