/*
 * This test runs the master cache with a distributed directory, a top percent of 50, and Mem as
 * the count-and-group root over Cobrand. Like every OwnJvm class, it runs in a JVM of its own.
 * Lookups of cobrand 2 must be answered without Hibernate preparing any statement, and the cache
 * must also write a file. After a raw SQL update, loadDeltas must make the cache return the new
 * name. The finally block puts the seed name back.
 */
package com.syvitra.framework.runtime.masterCache;

import static com.syvitra.framework.runtime.masterCache.DAOMasterCacheTest.execute;
import static com.syvitra.framework.runtime.masterCache.DAOMasterCacheTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.service.start.dom.Cobrand;
import com.syvitra.framework.service.start.dom.Cobrand_;

import java.io.File;
import java.util.Arrays;

import javax.persistence.EntityManager;

import org.hibernate.stat.Statistics;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/** The master cache partitioned by cobrand: Acme (most members) stays in memory, Globex goes to the distributed file. */
@Category(DAOMasterCacheTest.OwnJvm.class)
public class DAODistributedCacheTest {

    @BeforeClass
    public static void initWithMasterCache() {
        // The directory is created before init, which hands it to config as the distributed
        // directory.
        new File("target/masterCache/dist").mkdirs();
        // The first name, "Mem", becomes the count-and-group root, and the rest, here "Cobrand",
        // go to config as a separate array.
        DAOMasterCacheTest.init("target/masterCache/dist", 50, "Mem", "Cobrand");
    }

    @Test
    public void lookupsAnswerFromMemoryAndTheDistributedFileAndDeltasRewriteIt() {
        EntityManager em = EntityManagerHelper.getEntityManagerFactory("dom").createEntityManager();
        Statistics statistics = DAOMasterCacheTest.statistics(em);
        assertEquals("Globex", Cobrand.DAO.get(2L).getName());
        assertEquals(Long.valueOf(2), Cobrand.DAO.getSingle(Cobrand_.name, "Globex").getCobrandId());
        // statistics cleared the counter after its own check query, so zero shows that both
        // lookups above came from the cache.
        assertEquals(0, statistics.getPrepareStatementCount());
        // The distributed part of the cache is written to this file under the configured
        // directory.
        assertTrue(new File("target/masterCache/dist/l2distributedCache").isFile());

        try {
            execute(em, "update COBRAND set NAME = 'Globex2' where COBRAND_ID = 2");
            // The update went to the database directly, so the cache only sees it after
            // loadDeltas.
            DAOMasterCache.loadDeltas();
            assertEquals(Arrays.asList("Acme", "Globex2"), names(Cobrand.DAO.get()));
            assertEquals("Globex2", Cobrand.DAO.get(2L).getName());
        } finally {
            // Restores the seed name even when an assertion above fails.
            execute(em, "update COBRAND set NAME = 'Globex' where COBRAND_ID = 2");
            em.close();
        }
    }
}
