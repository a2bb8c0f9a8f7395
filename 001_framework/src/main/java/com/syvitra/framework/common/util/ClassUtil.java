/*
 * Reflection helpers: mapping primitive classes to their wrappers, turning source file paths into
 * dotted class names, loading classes by name with optional error suppression, and taking a
 * class's package name.
 */
package com.syvitra.framework.common.util;

import java.util.HashMap;
import java.util.Map;

public abstract class ClassUtil
{
    /**
     * Filled once in the static block for all nine primitive types, void included, and only read
     * afterwards.
     */
    private static final Map<Class<?>, Class<?>> WRAPPERS_BY_PRIMITIVES =
                    new HashMap<Class<?>, Class<?>>();

    static {
        WRAPPERS_BY_PRIMITIVES.put(boolean.class, Boolean.class);
        WRAPPERS_BY_PRIMITIVES.put(byte.class, Byte.class);
        WRAPPERS_BY_PRIMITIVES.put(char.class, Character.class);
        WRAPPERS_BY_PRIMITIVES.put(double.class, Double.class);
        WRAPPERS_BY_PRIMITIVES.put(float.class, Float.class);
        WRAPPERS_BY_PRIMITIVES.put(int.class, Integer.class);
        WRAPPERS_BY_PRIMITIVES.put(long.class, Long.class);
        WRAPPERS_BY_PRIMITIVES.put(short.class, Short.class);
        WRAPPERS_BY_PRIMITIVES.put(void.class, Void.class);
    }

    /**
     * int.class gives Integer.class; non-primitive classes such as String.class come back as they
     * are.
     */
    public static <T> Class<T> getWrapper(Class<T> fieldType) {
        return fieldType.isPrimitive() ? (Class<T>) WRAPPERS_BY_PRIMITIVES.get(fieldType) : fieldType;
    }

    public static String convertFilePathNameToClassPathName(String filePathName, boolean isDir) {
        return convertFilePathNameToClassPathName(filePathName, isDir, false);
    }

    /**
     * Both kinds of separator become dots, and the result starts after the first ".com." segment.
     * "src/main/java/com/a/B.java" gives "com.a.B": index 13, substring(14, 21) cuts the trailing
     * ".java". This works because replace keeps the length. Directories keep the whole tail.
     */
    public static String convertFilePathNameToClassPathName(String filePathName, boolean isDir, boolean isIgnoreError)
    {
        String pathName = filePathName.replace("\\", ".").replace("/", ".");

        int i = pathName.indexOf(".com.");
        if (i == -1 || !(isDir || pathName.endsWith(".java")))
        {
            if (isIgnoreError) {
                return null;
            }

            throw new RuntimeException("Not a class file path name [" + filePathName + "]");
        }

        return (isDir ? pathName.substring(i+1) : pathName.substring(i+1, filePathName.length()-5));
    }

    public static Class<?> getClass(String classPathName) {
        return getClass(classPathName, false);
    }

    /**
     * A missing class either throws or returns null, depending on isIgnoreError. Any other
     * failure, such as an error in a static initializer, prints a trace and always throws.
     */
    public static Class<?> getClass(String classPathName, boolean isIgnoreError) {
        try {
            return Class.forName(classPathName);
        }
        catch(ClassNotFoundException e) {
            if (!isIgnoreError) {
                throw new RuntimeException(e.getMessage());
            }

            return null;
        }
        catch(Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Strips the part after the last dot, so java.util.Map gives java.util.
     */
    public static String getPackageName(Class<?> clz) {
        if (clz == null) {
            return null;
        }
        String pathName = clz.getName();
        return pathName.substring(0, pathName.lastIndexOf("."));
    }
}
