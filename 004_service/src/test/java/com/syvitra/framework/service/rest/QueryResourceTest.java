/*
 * Sends ad-hoc and keyed queries to the shared running service and compares each answer as an
 * exact JSON string, so key order, spacing and row order all matter. Two tests change global
 * state, either seed rows written straight through JDBC or the processor's SQL-to-JSON setting,
 * and put it back in a finally block because every test class in the JVM shares the one service.
 */
package com.syvitra.framework.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.start.ServiceTestBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/** Ad-hoc (query=) and keyed (from=&select=...) queries sent to the running JSONResource over the seed data. */
public class QueryResourceTest extends ServiceTestBase {

    /**
     * DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive between connections, so rows changed
     * here through JDBC are the rows the service then answers from.
     */
    private static final String DB_URL = "jdbc:h2:mem:dom;MODE=Oracle;DB_CLOSE_DELAY=-1";

    /**
     * Wraps the text in the query= parameter and expects status 200.
     */
    private static String query(String q) throws IOException {
        return get("/root?query=" + encode(q));
    }

    @Test
    public void adHocQueryAnswersChosenAttributesOfTheContextCobrand() throws Exception {
        // The seed members of the context cobrand are alice and bob, both in Acme; a dotted path
        // such as cobrand.name comes back as a key spelled the same way.
        assertEquals("{\"mem\":[{\"loginName\":\"alice\",\"cobrand.name\":\"Acme\"},{\"loginName\":\"bob\",\"cobrand.name\":\"Acme\"}]}",
                query("mem asc loginName cobrand.name"));
    }

    @Test
    public void keyedQueryIsBuiltFromParametersWithAndWithoutFilterOptions() throws Exception {
        // The keyed form spreads a query over from, select, where and asc; the like-pattern a%
        // leaves only alice, and a request with just from and select also works.
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"}]}",
                get("/root?from=mem&select=loginName&where=" + encode("loginName~a%") + "&asc=loginName"));
        assertEquals("{\"app\":[{\"name\":\"console\"}]}", get("/root?from=app&select=name"));
    }

    @Test
    public void mistakesAnswer400WithTheirMessage() throws Exception {
        // An unknown type (foo) and an unknown attribute (nope) both answer "Out of sequence"; q=
        // is accepted like query=, and a top of 0 is rejected.
        assertTrue(send("GET", "/root?query=" + encode("foo name"), 400).startsWith("Out of sequence [foo]"));
        assertTrue(send("GET", "/root?from=foo&select=name", 400).startsWith("Out of sequence [foo]"));
        assertTrue(send("GET", "/root?query=" + encode("mem nope"), 400).startsWith("Out of sequence [nope]"));
        assertTrue(send("GET", "/root?q=" + encode("mem loginName") + "&style=wide", 400).startsWith("Wrong style [wide]"));
        assertTrue(send("GET", "/root?query=" + encode("mem top 0 loginName"), 400).startsWith("Wrong TOP value [0]"));
    }

    @Test
    public void operatorsJoinsPagingAndTotals() throws Exception {
        // The like-pattern '%o%' matches bob but not alice; quoting the pattern is optional, as
        // the next line shows.
        assertEquals("{\"mem\":[{\"loginName\":\"bob\"}]}", query("mem loginName where loginName~'%o%'"));
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"}]}", query("mem loginName where loginName~a% and cobrandId=1"));
        // cobrand.name=Acme alone matches both seed members, so the parenthesized group adds no
        // rows and the answer is alice, bob in ascending order.
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"},{\"loginName\":\"bob\"}]}",
                query("mem asc loginName where (loginName=alice or loginName=carol) or cobrand.name=Acme"));
        // Ascending order gives alice, bob; skip 1 drops alice and top 1 keeps bob.
        assertEquals("{\"mem\":[{\"loginName\":\"bob\"}]}", query("mem skip 1 top 1 asc loginName"));
        assertEquals("{\"mem\":[{\"loginName\":\"bob\"},{\"loginName\":\"alice\"}]}", get("/root?q=" + encode("mem desc loginName")));
        // Grouping by cobrandId counts the two members of cobrand 1, and the TOTAL entry is also 2
        // because only the context cobrand's rows are counted.
        assertEquals("{\"mem\":{\"cobrandId=1\":{\"memId\":2},\"TOTAL\":{\"memId\":2}}}", query("mem group cobrandId total count memId"));
    }

    @Test
    public void positionalAndPrettyStylesHoldPerRequest() throws Exception {
        String q = "/root?query=" + encode("mem asc loginName where loginName=bob");
        // Positional style answers a header row and body rows; the id column is present in the
        // header and holds an empty string in the body.
        assertEquals("{\"mem\":{\"HDR\":[\"id\",\"loginName\"],\"BDY\":[[\"\",\"bob\"]]}}", get(q + "&style=positional"));
        // The style does not carry over from the previous request.
        assertEquals("{\"mem\":[{\"loginName\":\"bob\"}]}", get(q));
        // Collapsing whitespace makes the check independent of how pretty printing breaks and
        // indents lines.
        assertEquals("{\"mem\": [{\"loginName\": \"bob\"}]}", get(q + "&pretty=true").replaceAll("\\s+", " "));
        assertTrue(get("/root?query=" + encode("cobrand name mem up loginName") + "&style=positional").startsWith("{\"cobrand\":{\"HDR\":"));
    }

    /** A quoted value holding an operator is matched whole; a line break comes back as a JSON escape in both modes. */
    @Test
    public void storedValuesWithAnOperatorOrALineBreak() throws Exception {
        // Member 1 gets a login name with an = inside, and member 2 gets one with a line break
        // (CHAR(10)).
        try (Connection c = DriverManager.getConnection(DB_URL, "sa", "")) {
            c.createStatement().executeUpdate("update MEM set LOGIN_NAME = case MEM_ID when 1 then 'al=ice' else 'b' || CHAR(10) || 'ob' end where MEM_ID in (1, 2)");
        }
        try {
            assertEquals("{\"mem\":[{\"loginName\":\"al=ice\"}]}", query("mem loginName where loginName='al=ice'"));
            // The number after the type picks member 2, and its line break must come back as the
            // two-character JSON escape.
            assertEquals("{\"mem\":[{\"loginName\":\"b\\nob\"}]}", query("mem 2 loginName"));
            Processor.setSQLToJSON(false);
            assertEquals("{\"mem\":[{\"loginName\":\"b\\nob\"}]}", query("mem 2 loginName"));
        } finally {
            // Restored even when an assertion fails, so later tests see the setting and the seed
            // names as before.
            Processor.setSQLToJSON(true);
            try (Connection c = DriverManager.getConnection(DB_URL, "sa", "")) {
                c.createStatement().executeUpdate("update MEM set LOGIN_NAME = case MEM_ID when 1 then 'alice' else 'bob' end where MEM_ID in (1, 2)");
            }
        }
    }

    @Test
    public void hqlModeAnswersTheSameRows() throws Exception {
        String[] queries = { "mem loginName memId where loginName=alice or loginName~b%", "mem desc loginName cobrand.name",
                "mem top 1 asc loginName", "mem group cobrandId total count memId", "app name" };
        // Records each answer with the setting on, so each answer can be compared with the same
        // query's answer once the setting is off.
        String[] sqlToJSON = new String[queries.length];
        for (int i = 0; i < queries.length; i++) {
            sqlToJSON[i] = query(queries[i]);
        }
        String positional = "/root?query=" + encode("cobrand name") + "&style=positional";
        Processor.setSQLToJSON(false);
        try {
            for (int i = 0; i < queries.length; i++) {
                // The query text is the assertion message, so a failure names the query whose
                // answers differ.
                assertEquals(queries[i], sqlToJSON[i], query(queries[i]));
            }
            // Positional and plain styles are checked with the setting off as well.
            assertEquals("{\"cobrand\":{\"HDR\":[\"id\",\"name\"],\"BDY\":[[\"\",\"Acme\"]]}}", get(positional));
            assertEquals("{\"cobrand\":[{\"name\":\"Acme\"}]}", query("cobrand name"));
        } finally {
            Processor.setSQLToJSON(true);
        }
    }
}
