/*
 * Sends PUT and POST requests with a set clause to the shared service and checks the change by
 * reading it back through the service, or straight from H2 when the changed row leaves the context
 * cobrand's view. Each test that writes rows restores the seed values in a finally block, so other
 * tests still see alice and bob in cobrand 1.
 */
package com.syvitra.framework.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitra.framework.service.start.ServiceTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class UpdateResourceTest extends ServiceTestBase {

    private static final String DB_URL = "jdbc:h2:mem:dom;MODE=Oracle;DB_CLOSE_DELAY=-1";

    @Test
    public void setChangesTheRowAndTheNextReadShowsIt() throws Exception {
        try {
            // The number picks member 1, and attribute:value pairs after set name the new values;
            // a successful set answers an empty object.
            assertEquals("{}", send("PUT", "/root?query=" + encode("mem 1 loginName set loginName:alicia"), 200));
            assertEquals("{\"mem\":[{\"loginName\":\"alicia\"}]}", get("/root?query=" + encode("mem 1 loginName")));

            // a Long attribute beside it: both change; mem 1 then belongs to cobrand 2, out of the context's sight
            assertEquals("{}", send("POST", "/root?query=" + encode("mem 1 loginName set loginName:alice2 cobrandId:2"), 200));
            // Member 1 now belongs to cobrand 2, so only bob is left in the context cobrand's
            // answer.
            assertEquals("{\"mem\":[{\"loginName\":\"bob\"}]}", get("/root?query=" + encode("mem asc loginName")));
            // The service can no longer show member 1, so both new values are read straight from
            // the table.
            try (Connection c = DriverManager.getConnection(DB_URL, "sa", "");
                 ResultSet rs = c.createStatement().executeQuery("select LOGIN_NAME, COBRAND_ID from MEM where MEM_ID = 1")) {
                rs.next();
                assertEquals("alice2 2", rs.getString(1) + " " + rs.getLong(2));
            }
        } finally {
            try (Connection c = DriverManager.getConnection(DB_URL, "sa", "")) {
                c.createStatement().executeUpdate("update MEM set LOGIN_NAME = 'alice', COBRAND_ID = 1 where MEM_ID = 1");
            }
        }
    }

    @Test
    public void setOfAnUnknownAttributeOrWithoutSelectionIsABadRequest() throws Exception {
        send("PUT", "/root?query=" + encode("mem 1 loginName set nosuch:x"), 400);
        // The first request names an unknown attribute, and the second selects no attribute before
        // set; both must leave the seed rows unchanged, as the read below confirms.
        send("PUT", "/root?query=" + encode("mem 1 set loginName:x"), 400);
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"},{\"loginName\":\"bob\"}]}",
                get("/root?query=" + encode("mem asc loginName")));
    }

    @Test
    public void setOfARelatedTypeWithoutCriteriaCreatesAnEntityInTheParentsCobrand() throws Exception {
        try {
            // A nested set on a related type with no criteria creates a member, and the answer
            // holds its generated memId.
            String body = send("POST", "/root?query=" + encode("cobrand 1 name set mem set loginName:dave"), 200);
            assertTrue(body, body.matches("\\{\"Result\":\\[\\{\"memId\":\\d+\\}\\]\\}"));
            // The new member takes the parent's cobrand, 1.
            assertEquals("{\"mem\":[{\"loginName\":\"dave\",\"cobrandId\":1}]}",
                    get("/root?query=" + encode("mem loginName cobrandId where loginName=dave")));
            send("POST", "/root?query=" + encode("cobrand 1 name set nosuch set loginName:eve"), 400);
        } finally {
            try (Connection c = DriverManager.getConnection(DB_URL, "sa", "")) {
                // Removes the created member so counts in other tests stay at the seed values.
                c.createStatement().executeUpdate("delete from MEM where LOGIN_NAME = 'dave'");
            }
        }
    }
}
