package com.tormerio.commons.text;

import com.tormerio.commons.config.HSConfig;

/**
 * Puts a configured value into a text template.
 */
public class TextFormatter {

    /**
     * The template with the value at the config path in place of its %s; the template as it is
     * when the config holds no value there.
     */
    public static String format(String template, String[] configPath) {
        String value = HSConfig.getString("", configPath);
        if (value.isEmpty()) {
            return template;
        }
        return String.format(template, value);
    }
}
