/*
 * Checks that DAORequestValidator parses condition values by their simple type and rejects
 * unparsable values and reversed ranges with a DAOException naming the condition.
 */
package com.syvitra.framework.runtime.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvitra.framework.runtime.util.SimpleTypeUtil.SimpleType;

import org.junit.Test;

public class DAORequestValidatorTest {

    @Test
    public void conditionValuesAreParsedByTheirType() {
        assertEquals(42L, DAORequestValidator.assertValue("mem.memId", SimpleType.long_, "42", "memId"));
        assertEquals("2024-02-29", DAORequestValidator.assertValue("x.d", SimpleType.date_, "2024-02-29", "d").toString());
        try {
            DAORequestValidator.assertValue("mem.memId", SimpleType.long_, "4x2", "memId");
            fail();
        } catch (DAOException e) {
            // The message must end with the condition's short name and the raw text that failed to
            // parse.
            assertTrue(e.getMessage(), e.getMessage().endsWith("Condition [memId] has a wrong value: 4x2"));
        }
    }

    @Test
    public void rangeFromMustNotExceedTo() {
        DAORequestValidator.assertSimpleTypeValueRange(SimpleType.date_, "x.d", "2024-01-31", "2024-02-01");
        // Passes only because the values are compared as longs: 9 <= 10, while as strings "9"
        // sorts after "10".
        DAORequestValidator.assertSimpleTypeValueRange(SimpleType.long_, "x.n", "9", "10");
        try {
            // The from date lies one day after the to date, so the range check must fail.
            DAORequestValidator.assertSimpleTypeValueRange(SimpleType.date_, "x.d", "2024-02-01", "2024-01-31");
            fail();
        } catch (DAOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[x.d.from = 2024-02-01] is greater than [x.d.to = 2024-01-31]"));
        }
    }
}
