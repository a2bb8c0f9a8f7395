/*
 * Holds one global mutable flag, which is false until some code sets it.
 */
package com.syvitra.framework.common.test;

public class TestFlags {
    public static boolean IS_SJR_UNIT_TEST;
}
