/*
 * Checks that To.toType narrows a long to an Integer and a double to a Float, and that both values
 * come through unchanged.
 */
package com.syvitra.framework.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToTest {

    @Test
    public void toTypeNarrowsLongToIntegerAndDoubleToFloat() {
        assertEquals(Integer.valueOf(7), To.toType(Integer.class, 7L, true));
        assertEquals(Float.valueOf(2.5f), To.toType(Float.class, 2.5d, true));
    }
}
