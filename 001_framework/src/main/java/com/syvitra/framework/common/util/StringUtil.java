/*
 * Gathers string helpers for joining values with commas, splitting camel case and comma separated
 * text, tidying blanks, finding the nth occurrence of a character, and converting names between
 * camel case and upper case with underscores. The two converters rely on splitCamelCase and on a
 * lowercased split at underscores, so "RdbChangeLog" goes to "RDB_CHANGE_LOG" and back unchanged.
 */
package com.syvitra.framework.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class StringUtil {

    /** The values separated by commas, without enclosing brackets: "1,2,3". */
    public static String toStringInner(Object[] values) {
        // A null array gives null, not "", so null and empty input stay distinct; an empty array
        // gives "".
        return values == null ? null : toStringInner(Arrays.asList(values));
    }

    public static String toStringInner(long[] values) {
        return toStringInner(ArrayUtil.asList(values));
    }

    public static String toStringInner(int[] values) {
        return toStringInner(ArrayUtil.asList(values));
    }

    public static String toStringInner(Collection<?> values) {
        if (values == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (Object value : values) {
            // Writes the comma only once something has been written, so there is no leading comma.
            b.append(b.length() > 0 ? "," : "").append(value);
        }
        return b.toString();
    }

    /** "fooBarBaz" -> { "foo", "Bar", "Baz" } */
    public static String[] splitCamelCase(String s) {
        // The first alternative splits between a lowercase letter or digit and a capital. The
        // second splits inside a run of capitals, just before the capital that starts a lowercase
        // word, so "parseXMLFile" gives "parse", "XML", "File".
        return s.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");
    }

    /** Collapses runs of blanks into one, and removes the blanks around any of the delimiter characters. */
    public static String removeExtraSpaces(String s, String delims) {
        // Runs are collapsed first, so each remaining blank needs only its direct neighbours
        // checked.
        s = s.replaceAll(" {2,}", " ");
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // A blank is dropped when the last kept char or the next char is a delimiter: "a  ,
            // b" with "," becomes "a , b" and then "a,b".
            if (c == ' ' && ((b.length() > 0 && delims.indexOf(b.charAt(b.length() - 1)) != -1)
                    || (i + 1 < n && delims.indexOf(s.charAt(i + 1)) != -1))) {
                continue;
            }
            b.append(c);
        }
        return b.toString();
    }

    /** Index of the third single quote after position from, or -1. */
    public static int getIndexOfThirdQuote(String s, int from) {
        return getIndexOfNth(s, '\'', from, 3);
    }

    /** Index of the second blank after position from, or -1. */
    public static int getIndexOfSecondBlank(String s, int from) {
        return getIndexOfNth(s, ' ', from, 2);
    }

    private static int getIndexOfNth(String s, char c, int from, int n) {
        int i = from;
        // Each search starts just past the previous hit and stops early on -1, and the char at
        // from is never counted: the second blank of "a b c" from 0 is found at 1, then at 3.
        for (int k = 0; k < n && i != -1; k++) {
            i = s.indexOf(c, i + 1);
        }
        return i;
    }

    /** Splits comma separated values, keeping commas inside quotes, trimming each value. */
    public static String[] splitCSVExt(String s) {
        List<String> values = new ArrayList<String>();
        char quote = 0;
        int start = 0;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // Inside quotes only the same quote char closes them, and quotes are kept in the
            // value, so a,'b,c',"d" gives a, 'b,c' and "d".
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == ',') {
                values.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The last value is added after the loop, so "a," gives "a" and "", and an empty string
        // gives one empty value.
        values.add(s.substring(start).trim());
        return values.toArray(new String[values.size()]);
    }

    public static boolean isNullOrEmpty(String s) {
        // A string of blanks also counts as empty.
        return s == null || s.trim().isEmpty();
    }

    /** "RDB_CHANGE_LOG" -> "RdbChangeLog" */
    public static String convertUpperCaseUnderscoredToCamelCase(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (String part : s.toLowerCase().split("_")) {
            // Skipping empty parts absorbs leading, trailing or doubled underscores, so "_A__B"
            // gives "AB".
            if (!part.isEmpty()) {
                b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return b.toString();
    }

    /** "RdbChangeLog" -> "RDB_CHANGE_LOG" */
    public static String convertCamelCaseToUpperCaseUnderscored(String s) {
        StringBuilder b = new StringBuilder();
        for (String part : splitCamelCase(s)) {
            b.append(b.length() > 0 ? "_" : "").append(part.toUpperCase());
        }
        return b.toString();
    }
}
