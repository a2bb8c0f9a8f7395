/*
 * Checks that the service started by the shared base class answers a query over the seed members
 * of the context cobrand.
 */
package com.syvitra.framework.service.start;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServiceMainTest extends ServiceTestBase {

    @Test
    public void startedServiceAnswersSeedMembersOfTheContextCobrand() throws Exception {
        String json = get("/root?query=" + encode("mem asc loginName"));
        assertEquals("{\"mem\":[{\"loginName\":\"alice\"},{\"loginName\":\"bob\"}]}", json);
    }
}
