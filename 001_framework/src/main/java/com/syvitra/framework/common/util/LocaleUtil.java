/*
 * Converts between Locale objects and language_country keys such as "en_US".
 */
package com.syvitra.framework.common.util;

import java.util.Locale;

public abstract class LocaleUtil {

    /**
     * Parts after the second are ignored, so "en_US_POSIX" gives en_US. An empty language, as in
     * "_US", gives null.
     */
    public static Locale getLocaleByCompoundKey(String key) {
        if (key == null) {
            return null;
        }

        String[] entries = key.split("_");

        String language = entries[0];

        if (language.length() > 0) {
            String country = (entries.length > 1) ? entries[1] : "";

            return new Locale(language, country);
        }

        return null;
    }

    public static String getLocaleCompoundKey(Locale locale) {
        return ((locale != null)
            ? (locale.getLanguage() + (locale.getCountry().length() > 0 ? "_" + locale.getCountry() : ""))
            : null);
    }
}
