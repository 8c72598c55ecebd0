package com.ralrilin.booster.common.format;

import java.util.Locale;

/**
 * A byte count made readable: the number (value), its unit and both together (text).
 */
public class FormattedSize {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public String value;
    public String unit;
    public String text;

    public FormattedSize(long bytes) {
        double size = bytes;
        int index = 0;
        while (size >= 1024 && index < UNITS.length - 1) {
            size /= 1024;
            index++;
        }
        if (index == 0 || size >= 100) {
            value = String.valueOf(Math.round(size));
        } else {
            value = String.format(Locale.US, "%.1f", size);
        }
        unit = UNITS[index];
        text = value + " " + unit;
    }
}
