/*
 * Splits, trims, joins and re-cases dot-separated path names such as "a.b.c". The helpers work on
 * the last dot (parseLastName, trimLastName, replaceLastName) or the first dot (trimFirstName).
 * They pass no null checks except where noted.
 */
package com.syvitra.framework.runtime.util;

/**
 * This class provides utility methods for path names and names handling.
 *
 */
public abstract class PathNameUtil {

    public static final String PATHNAME_DELIMITER = ".";
    public static final String PATHNAME_SPLIT_DELIMITER = "\\.";

	public static String[] splitPathName(String pathName) {
        // split takes a regex, so the dot must be escaped. Trailing empty parts are dropped, so
        // "a.b." gives ["a","b"].
        return pathName.split(PATHNAME_SPLIT_DELIMITER);
	}

    /** @return the last (the right most) name in the path name (the whole itself, if it is not a dotted path name) */
    public static String parseLastName(String pathName) {
        int d = pathName.lastIndexOf(PATHNAME_DELIMITER);
        // "a.b.c" gives "c".
        return d != -1 ? pathName.substring(d + 1) : pathName;
    }

    public static String replaceLastName(String pathName, String name) {
        // "a.b" with "x" gives "a.x"; a name with no dot is replaced whole by "x".
        return isCompoundName(pathName)
            ? concatPathNames(trimLastName(pathName), name)
            : name;
    }

	public static String trimLastName(String pathName) {
        final int d = pathName.lastIndexOf(PATHNAME_DELIMITER);
		// "a.b.c" gives "a.b"; a name with no dot gives "", not null.
		return d != -1 ? pathName.substring(0, d) : "";
	}

	public static String trimFirstName(String pathName) {
        final int d = pathName.indexOf(PATHNAME_DELIMITER);
		// "a.b.c" gives "b.c"; a name with no dot gives "".
		return d != -1 ? pathName.substring(d + 1) : "";
	}

	public static String concatPathNames(String pathName1, String pathName2) {
        return pathName1 + PATHNAME_DELIMITER + pathName2;
	}

	public static String prepandToPathName(String name, String pathName) {
		// A null pathName yields name alone, with no trailing delimiter.
		if (pathName == null)
			return name;
		return concatPathNames(name, pathName);
	}

	public static boolean isCompoundName(String name) {
		return name == null ? false : name.lastIndexOf(PATHNAME_DELIMITER) != -1;
	}

	public static boolean isNameContainedInPathName(String name, String pathName) {
		if (pathName == null)
			return false;
		final String[] elements = splitPathName(pathName);
		// Whole segments are compared, ignoring case, so "B" matches "a.b" but "a" does not match
		// "ab.c".
		for (int i = elements.length - 1; i >= 0; i --)
			if (name.equalsIgnoreCase(elements[i]))
				return true;
		return false;
	}

    public static String capitalizeFirst(String name) {
		// name must be non-empty, since substring(0, 1) throws on "".
		return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

	public static String getCanonicalName(String name) {
		// Only the first character is lowercased: "FooBar" gives "fooBar", and "" is returned
		// unchanged.
		return name.length() > 0
			   ? name.substring(0, 1).toLowerCase() + (name.length() > 1 ? name.substring(1) : "")
			   : name;
	}

    public static String getCanonicalPathName(String pathName) {
        StringBuilder b = new StringBuilder(pathName);
        int n = b.length();
        // Lowercases the first character of each segment: "Foo.Bar" becomes "foo.bar". pathName
        // must be non-empty.
        for (int i = 0; ; ) {
            b.replace(i, i + 1, b.substring(i, i + 1).toLowerCase());
            // The i >= n test stops after a trailing dot. For "a." i becomes 2, which equals n, so
            // no replace goes past the end.
            if ((i = b.indexOf(PATHNAME_DELIMITER, i) + 1) == 0 || i >= n)
                break;
        }
        return b.toString();
    }
}
