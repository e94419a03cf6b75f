/*
 * Holds a time-zone number paired with the text shown for it.
 */
package com.melsatra.misc;

public class TimeZone {
    public int    timeZone;
    public String showString;

    public TimeZone(int timeZone, String showString) {
        this.timeZone = timeZone;
        this.showString = showString;
    }
}
