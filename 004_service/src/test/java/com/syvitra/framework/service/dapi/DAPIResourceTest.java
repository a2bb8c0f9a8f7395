/*
 * These tests define DAPIs over HTTP with PUT /root/<folder>/<name> and a query parameter. They
 * run them with GET /root/<name>?use=<folder>, plus a value for each bracketed parameter. Each
 * definition is stored as a file under DAPILibrary.PATH_NAME. The last test writes a view file
 * itself and runs it, and also runs a query text, through Processor and JSONResource without HTTP.
 */
package com.syvitra.framework.service.dapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.rest.JSONResource;
import com.syvitra.framework.service.start.ServiceTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class DAPIResourceTest extends ServiceTestBase {

    /** A new DAPI folder each run: PUT must create it. */
    private static final String DIR = "resource-" + System.currentTimeMillis();

    private static void define(String dirAndName, String query) throws Exception {
        // A successful definition answers status 200 with an empty JSON object.
        assertEquals("{}", send("PUT", "/root/" + dirAndName + "?query=" + encode(query), 200));
    }

    @Test
    public void definedDapiRunsByNameWithItsParameterValues() throws Exception {
        define(DIR + "/memByLogin", "mem loginName where loginName eq [login]");
        // The definition is stored at the folder and name given in the PUT path.
        assertTrue(new File(DAPILibrary.PATH_NAME + DIR + "/memByLogin").isFile());
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"}]}", get("/root/memByLogin?use=" + DIR + "&login=alice"));
        assertEquals("{\"mem\":[{\"loginName\":\"bob\"}]}", get("/root/memByLogin?use=" + DIR + "&login=bob"));
        // The /root/obj/ path returns the same result as /root/ for this DAPI.
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"}]}", get("/root/obj/memByLogin?use=" + DIR + "&login=alice"));
    }

    @Test
    public void conditionWithoutValueIsDroppedWithItsAndOperator() throws Exception {
        define(DIR + "/memAndOr", "mem loginName where loginName eq [a] and memId eq [b] or loginName eq [c]");
        // b has no value, so "memId eq [b]" is dropped together with its and. What remains is
        // loginName eq alice or loginName eq bob.
        assertEquals("{\"mem\":[{\"loginName\":\"bob\"},{\"loginName\":\"alice\"}]}",
                get("/root/memAndOr?use=" + DIR + "&a=alice&c=bob"));
    }

    @Test
    public void redefinedDapiRunsItsNewDefinition() throws Exception {
        define(DIR + "/memById", "mem loginName where memId eq [id]");
        assertEquals("{\"mem\":[{\"loginName\":\"bob\"}]}", get("/root/memById?use=" + DIR + "&id=2"));
        // A PUT to the same name overwrites the stored file, and the next GET runs the new query:
        // bob's cobrandId is 1.
        define(DIR + "/memById", "mem cobrandId where memId eq [id]");
        assertEquals("{\"mem\":[{\"cobrandId\":1}]}", get("/root/memById?use=" + DIR + "&id=2"));
    }

    @Test
    public void unknownDapiIsBadRequest() throws Exception {
        define(DIR + "/known", "cobrand name");
        String body = send("GET", "/root/unknown?use=" + DIR, 400);
        // The 400 body starts with the full path that was looked up, including the file name.
        assertTrue(body, body.startsWith("DAPI [" + DAPILibrary.PATH_NAME + DIR + "/unknown] not found"));
    }

    @Test
    public void queryKeptInViewFileAndQueryTextRunEmbedded() throws Exception {
        // A file under DAPILibrary.VIEW is run by its name alone. This one holds a literal value
        // and takes no parameters.
        File view = new File(DAPILibrary.PATH_NAME + DAPILibrary.VIEW + "aliceByLogin");
        view.getParentFile().mkdirs();
        Files.write(view.toPath(), "mem loginName where loginName eq alice".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"}]}",
                Processor.processFromFile("aliceByLogin", false, false, true, false, null));
        // getResource takes the query text itself, with no stored file.
        assertEquals("{\"cobrand\":[{\"name\":\"Acme\"}]}", new JSONResource().getResource("cobrand name"));
    }
}
