package com.syvitra.framework.service.dapi;

import static org.junit.Assert.assertEquals;

import com.syvitra.framework.dapiService.DAPIService;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.start.ServiceMain;
import com.syvitra.framework.service.start.ServiceTestBase;

import org.junit.Test;

/** A program that embeds the framework builds a DAPI with a parameter, then runs it through {@link DAPIServiceImpl}. */
public class DAPIServiceImplTest extends ServiceTestBase {

    private static final String QUERY = "mem loginName cobrand.name where loginName=[name]";

    @Test
    public void buildExecuteResultSet() {
        ServiceMain.setContext();
        DAPIService service = new DAPIServiceImpl();
        DAPIService.IDAPI dapi = service.build(QUERY);

        assertEquals("{\"mem\":[{\"loginName\":\"alice\",\"cobrand.name\":\"Acme\"}]}",
                service.execute(dapi, new Object[][] { { "name", "alice" } }, null));
        assertEquals("{\"mem\":[{\"loginName\":\"bob\",\"cobrand.name\":\"Acme\"}]}",
                service.execute(dapi, new Object[][] { { "name", "bob" } }, null));
        // carol is a member of cobrand 2: the context's cobrand filter leaves her out
        assertEquals("{}", service.execute(dapi, new Object[][] { { "name", "carol" } }, null));

        // a DAPI built again from the same query maps its own columns
        DAPIService.IResultSet resultSet = service.resultSet(service.build(QUERY), new Object[][] { { "name", "bob" } }, null);
        assertEquals(1, resultSet.get().size());
        DAPIService.IResult row = resultSet.get().get(0);
        assertEquals("bob", row.getValue(resultSet.getIAttr("loginName")));
        assertEquals("Acme", row.getValue(resultSet.getIAttr("cobrand.name")));

        // a query that names the id runs in SQL mode too: both members of cobrand 1, ordered by id
        resultSet = service.resultSet(service.build("mem memId loginName where memId ge [from] asc memId"),
                new Object[][] { { "from", "1" } }, null);
        assertEquals(2, resultSet.get().size());
        assertEquals(1L, ((Number) resultSet.get().get(0).getValue(resultSet.getIAttr("memId"))).longValue());
        assertEquals("bob", resultSet.get().get(1).getValue(resultSet.getIAttr("loginName")));
    }

    /** A query once answered in HQL mode falls back on it again, and that mode has no result rows. */
    @Test(expected = UnsupportedOperationException.class)
    public void resultSetOfAQueryAnsweredInHqlModeIsRefused() {
        ServiceMain.setContext();
        DAPIService service = new DAPIServiceImpl();
        Processor.setSQLToJSON(false);
        try {
            service.execute(service.build("cobrand desc name"), new Object[0][], null);
        } finally {
            Processor.setSQLToJSON(true);
        }
        service.resultSet(service.build("cobrand desc name"), new Object[0][], null);
    }
}
