/*
 * These tests define DAPIs from a CSV file with DAPIMetadataHelper.process, then run them over
 * HTTP by name with use=csv. A row with an entity in the first column starts a group, and the rows
 * below it with an empty first column define DAPIs of that entity. The last argument of process
 * decides what happens to bad rows: either they are counted in CSVUtil.totalErrors and skipped, or
 * the first one stops the run with an exception.
 */
package com.syvitra.framework.service.dapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvitra.framework.service.start.ServiceTestBase;
import com.syvitra.framework.service.util.CSVUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class DAPIMetadataHelperTest extends ServiceTestBase {

    /**
     * Seven columns. The short-format test passes its own five-column header instead.
     */
    private static final String HEADER = "Entity,DAPI,Qualifier,Select,Where,Summary,Description\n";

    /** Writes the CSV into a new folder under target and answers the folder. */
    private static String csvFolder(String rows) throws Exception {
        return csvFolder(HEADER, rows);
    }

    private static String csvFolder(String header, String rows) throws Exception {
        // nanoTime gives each call a folder of its own, so files from other calls are not mixed
        // in.
        File dir = new File("target/dapi-csv-" + System.nanoTime());
        dir.mkdirs();
        Files.write(new File(dir, "dapis.csv").toPath(), (header + rows).getBytes(StandardCharsets.UTF_8));
        return dir.getPath();
    }

    @Test
    public void csvRowsDefineDapisThatRunByName() throws Exception {
        // memsLike has qualifier asc, selects loginName and takes its where value from request
        // parameter pattern. The quotes keep the comma of its description inside one field.
        DAPIMetadataHelper.process(csvFolder("mem,,,,,,\n"
                + ",csv/memsLike,asc,loginName,loginName like [pattern],Members by login,\"Sorted, by login\"\n"
                + "cobrand,,,,,,\n"
                + ",csv/cobrandNames,,name,,Cobrands,\n"), null, false);
        // Pattern % matches alice and bob but not carol, and cobrandNames below returns only Acme,
        // so the results stay within one cobrand.
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"},{\"loginName\":\"bob\"}]}",
                get("/root/memsLike?use=csv&pattern=" + encode("%")));
        assertEquals("{\"mem\":[{\"loginName\":\"bob\"}]}", get("/root/memsLike?use=csv&pattern=" + encode("b%")));
        assertEquals("{\"cobrand\":[{\"name\":\"Acme\"}]}", get("/root/cobrandNames?use=csv"));
    }

    @Test
    public void csvWithoutSummaryAndDescriptionDefinesDapis() throws Exception {
        // Without the Summary and Description columns, every row has five fields.
        DAPIMetadataHelper.process(csvFolder("Entity,DAPI,Qualifier,Select,Where\n", "mem,,,,\n,csv/memNames,asc,loginName,\n"), null, false);
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"},{\"loginName\":\"bob\"}]}", get("/root/memNames?use=csv"));
    }

    @Test
    public void rowErrorsAreCountedWhenIgnoredElseStopTheRun() throws Exception {
        String folder = csvFolder("mem,,,,,,\n"
                + ",csv/skipped <SKIP>,,loginName,,,\n"
                + ",csv/wrong,,noSuchAttr,,,\n"
                + ",csv/memLogins,asc,loginName,,,\n");
        // With errors ignored, the <SKIP> row and the row naming an unknown attribute each add one
        // error, and the good row is still defined.
        DAPIMetadataHelper.process(folder, null, true);
        assertEquals(2, CSVUtil.totalErrors);
        // A row that failed defines no DAPI, so running it returns 400.
        send("GET", "/root/skipped?use=csv", 400);
        send("GET", "/root/wrong?use=csv", 400);
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"},{\"loginName\":\"bob\"}]}", get("/root/memLogins?use=csv"));
        try {
            DAPIMetadataHelper.process(folder, null, false);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("ERROR Line 2<SKIP> is not allowed in a base DAPIM", e.getMessage());
        }
    }
}
