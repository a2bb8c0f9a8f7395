/*
 * Writes rows of Mem through a DBContext, reads them back and removes them again, checking the
 * table after each step against the three seed rows. Before each test the static flag
 * DBTypeWriter.IS_COMMIT is set to true, and afterwards it is set back to false. Because the flag
 * is shared, a test that left it true would affect later tests.
 */
package com.syvitra.framework.runtime.db;

import static org.junit.Assert.assertEquals;

import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.start.ServiceTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** DBContext read / write / cleanUp of the domain type Mem (DBTypeReader, DBTypeWriter, DBTypeDelete). */
public class DBContextTest extends ServiceTestBase {

    @Before
    public void commit() {
        DBTypeWriter.IS_COMMIT = true;
    }

    @After
    public void noCommit() {
        DBTypeWriter.IS_COMMIT = false;
    }

    @Test
    public void writtenRowIsReadBackThenCleanedUp() {
        assertEquals("[[1, alice, 1], [1, bob, 2], [2, carol, 3]]", read().toString());

        // frank gets memId 40 under cobrand 2. cleanUp on the same context deletes only what that
        // context wrote, which leaves the seed rows.
        DBContext context = new DBContext(null, rows(new Object[] { 2L, "frank", 40L }));
        context.write();
        assertEquals("[[1, alice, 1], [1, bob, 2], [2, carol, 3], [2, frank, 40]]", read().toString());

        context.cleanUp();
        assertEquals("[[1, alice, 1], [1, bob, 2], [2, carol, 3]]", read().toString());
    }

    @Test
    public void writingARowThatIsThereReplacesIt() {
        // memId 2 is bob's key, so this write replaces his name instead of adding a fourth row.
        // The second write puts "bob" back.
        new DBContext(null, rows(new Object[] { 1L, "robert", 2L })).write();
        assertEquals("[[1, alice, 1], [1, robert, 2], [2, carol, 3]]", read().toString());

        new DBContext(null, rows(new Object[] { 1L, "bob", 2L })).write();
        assertEquals("[[1, alice, 1], [1, bob, 2], [2, carol, 3]]", read().toString());
    }

    @Test
    public void childRowsAreReadUnderTheirParentRowsAndWrittenBack() {
        DBBinding.TypeBinding mem = DBBinding.ensureTypeBinding(PathNameUtil.getCanonicalName("Mem"));
        // The binding is global. The null check adds the parent id column only once, even when
        // several tests run.
        if (mem.parentIdCols == null) {
            mem.addParentIdCol("Cobrand", "cobrandId", "COBRAND_ID");
            mem.initParentIdCols();
        }
        DBTypeContext cobrands = DBContext.createTypeContext("Cobrand");
        // With mems created under cobrands, reading cobrands also fills mems.data with one list
        // per cobrand row: alice and bob under cobrand 1, carol under cobrand 2.
        DBTypeContext mems = DBContext.createTypeContext("Mem", cobrands, true);
        cobrands.initData();
        mems.initData();
        new DBContext(null, cobrands).read();
        List<List<String>> names = new ArrayList<List<String>>();
        for (List<Object[][]> parentRows : mems.data) {
            List<String> children = new ArrayList<String>();
            for (Object[][] row : parentRows) {
                // row[0] holds the Mem columns, and index 1 is loginName.
                children.add((String) row[0][1]);
            }
            names.add(children);
        }
        assertEquals("[[alice, bob], [carol]]", names.toString());

        // Writing the tree back unchanged must leave the table exactly as it was seeded.
        new DBContext(null, cobrands).write();
        assertEquals("[[1, alice, 1], [1, bob, 2], [2, carol, 3]]", read().toString());
    }

    /** Rows of Mem as read by a DBContext; columns in binding order: cobrandId, loginName, memId. */
    private static List<List<Object>> read() {
        DBTypeContext typeContext = DBContext.createTypeContext("Mem");
        typeContext.initData();
        new DBContext(null, typeContext).read();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (List<Object[][]> parentRows : typeContext.data) {
            for (Object[][] row : parentRows) {
                // Only the first three columns are kept, so any extra slots of the row do not show
                // in the comparison.
                rows.add(Arrays.asList(row[0]).subList(0, 3));
            }
        }
        return rows;
    }

    private static DBTypeContext rows(Object[]... values) {
        DBTypeContext typeContext = DBContext.createTypeContext("Mem");
        typeContext.initData();
        for (Object[] value : values) {
            // createObjectExt gives a row of the binding's width. The values fill its first slots
            // and the remaining slots are left as created.
            Object[] row = typeContext.typeBinding.createObjectExt();
            System.arraycopy(value, 0, row, 0, value.length);
            typeContext.addRow(new Object[][] { row }, null);
        }
        return typeContext;
    }
}
