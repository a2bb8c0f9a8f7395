package com.syvitra.framework.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameUtilTest {

    @Test
    public void matchesThroughCamelCaseQualifierParts() {
        // "Mem" is one word of the qualifier "memAccount": the qualified name matches once that word is removed
        assertTrue(NameUtil.isMatch("memLoginName", "loginName", "memAccount"));
        // An "is" prefix on the first name is expected to match the bare name.
        assertTrue(NameUtil.isMatch("isEnabled", "enabled"));
        // With a qualifier that has no "mem" word, the extra word blocks the match.
        assertFalse(NameUtil.isMatch("memLoginName", "loginName", "cobrand"));
    }
}
