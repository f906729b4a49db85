/*
 * Pure string formatters with no state; numbers use Locale.US, so the decimal point never becomes
 * a comma.
 */
package com.oblevex.store.utils;

import java.util.Locale;

/**
 * The texts a store row shows.
 */
public class Utils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * @param bytes a whole number of bytes
     * @throws NumberFormatException when bytes is not a number
     */
    public static String readableFileSize(String bytes) {
        double size = Long.parseLong(bytes);
        int unit = 0;
        // Divides by 1024 until the value is below 1024, stopping at TB: 1536 gives 1.5 and unit
        // 1, and 3221225472 gives 3.0 and unit 3.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Bytes are shown whole (512B); larger units get one decimal (1.5KB).
        return unit == 0 ? (long) size + UNITS[0] : String.format(Locale.US, "%.1f%s", size, UNITS[unit]);
    }

    public static String downloadNum(double count) {
        if (count >= 100000000) {
            return String.format(Locale.US, "%.1f亿次下载", count / 100000000);
        }
        // 9999 stays 9999次下载, while 10000 gives 1.0万次下载.
        if (count >= 10000) {
            return String.format(Locale.US, "%.1f万次下载", count / 10000);
        }
        return (long) count + "次下载";
    }

    public static String versionName(String versionName) {
        return "版本 " + versionName;
    }
}
