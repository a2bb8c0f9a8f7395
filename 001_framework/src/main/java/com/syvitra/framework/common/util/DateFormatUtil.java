/*
 * Provides fixed date and date-time patterns and formatter factories built on them. The
 * SimpleDateFormat getters return a new, unshared instance on each call, while the single
 * FastDateFormat is shared. Only the 'Z'-suffixed variants are pinned to UTC; the others use the
 * JVM default time zone.
 */
package com.syvitra.framework.common.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/** Standard ways to format date values.
 */
public abstract class DateFormatUtil {

    private static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");

    // format string must remain in lock-step with specified supported array

    public static final String   DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    /**
     * Each array holds exactly its single pattern, so pattern and array must change together.
     */
    public static final String[] DATE_FORMAT_PATTERNS = { DATE_FORMAT_PATTERN };

    public static final String   DATE_TIME_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String[] DATE_TIME_FORMAT_PATTERNS = { DATE_TIME_FORMAT_PATTERN };

    /**
     * The 'Z' is a quoted literal, not a zone letter, so the text is correct only because the
     * formatter is set to UTC.
     */
    public static final String   DATE_TIME_FORMAT_PATTERN_EXT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String[] DATE_TIME_FORMAT_PATTERNS_EXT = { DATE_TIME_FORMAT_PATTERN_EXT };

    /**
     * FastDateFormat is immutable and thread-safe, so one shared instance serves all callers.
     */
    public static final FastDateFormat FAST_DATE_TIME_FORMATTER =
        FastDateFormat.getInstance(DATE_TIME_FORMAT_PATTERN_EXT, TIME_ZONE_UTC);

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat(DATE_FORMAT_PATTERN);
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat(DATE_TIME_FORMAT_PATTERN);
    }

    public static SimpleDateFormat getDateTimeFormatExt() {
        return init(new SimpleDateFormat(DATE_TIME_FORMAT_PATTERN_EXT));
    }

    public static FastDateFormat getFastDateTimeFormatExt() {
        return FAST_DATE_TIME_FORMATTER;
    }

    /** Set time zone to UTC.
     */
    private static SimpleDateFormat init(SimpleDateFormat sdf) {

        sdf.setTimeZone(TIME_ZONE_UTC);
        return sdf;
    }
}
