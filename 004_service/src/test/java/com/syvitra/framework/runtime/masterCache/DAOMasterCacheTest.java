/*
 * These tests check that the loaded master cache answers Cobrand lookups by id, by name and in
 * full without Hibernate preparing a statement. The cache keeps its old values until loadDeltas
 * pulls in rows that were changed or inserted. Mem.COBRAND returns only the members of the cobrand
 * in the thread's context. init is shared with DAODistributedCacheTest. It sets the context
 * providers and context, writes the cache definition, then enables and configures the cache, and
 * only after that initializes JPA. The helpers statistics, execute and names are shared in the
 * same way.
 */
package com.syvitra.framework.runtime.masterCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.defaults.Defaults;
import com.syvitra.framework.runtime.util.SerializationUtil;
import com.syvitra.framework.service.start.dom.Cobrand;
import com.syvitra.framework.service.start.dom.Cobrand_;
import com.syvitra.framework.service.start.dom.Mem;
import com.syvitra.framework.service.start.dom.Mem_;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.stat.Statistics;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * The master cache over the start's domain (Cobrand is @Cacheable), held in memory. The cache must be enabled and
 * configured before EntityManagerHelper.init, so each class of this package runs in a JVM of its own (execution
 * "master-cache" in 004_service/pom.xml runs the classes of category {@link OwnJvm}, with reuseForks false).
 */
@Category(DAOMasterCacheTest.OwnJvm.class)
public class DAOMasterCacheTest {

    /** Tests that initialize JPA with the master cache enabled: each class runs in a JVM of its own. */
    public interface OwnJvm {
    }

    @BeforeClass
    public static void initWithMasterCache() {
        // Passes no distributed directory, a top percent of 100 and no count-and-group names, so
        // both name arguments reach config as null.
        init(null, 100);
    }

    /** Enables and configures the master cache (Cobrand.DAO.get(Cobrand_.name) cached), then initializes JPA. */
    static void init(String distributedDirPathName, int topPercent, String... countAndGroupRootEntityNames) {
        // Both context providers are named by system property before the first call to
        // ContextAccessorUtil below.
        System.setProperty("CONTEXT_PROVIDER", "com.syvitra.framework.runtime.shared.context.ThreadLocalContextProvider");
        System.setProperty("COBRAND_CONTEXT_PROVIDER", "com.syvitra.framework.runtime.shared.context.ContextStub");
        // The context starts as (1, 1, "1"). Under it, Mem.COBRAND sees the members of cobrand 1,
        // and the cobrand test only switches away for a moment.
        ContextAccessorUtil.setContext(1, 1, "1");

        String dir = "target/masterCache";
        new File(dir).mkdirs();
        DAOMasterCacheDef def = new DAOMasterCacheDef();
        // Registers the getter named "cobrand" as the query Cobrand.DAO.get(Cobrand_.name). The
        // cobrand test later fetches this cache with getCobrandMasterCache("cobrand").
        def.addGetter("cobrand", "Cobrand.DAO.get(Cobrand_.name)");
        // The definition is serialized to a file whose path is passed to EntityManagerHelper.init
        // below.
        SerializationUtil.serialize(dir + "/def", def);

        DAOMasterCache.enable();
        // With names given, the first becomes the count-and-group root and the others are copied
        // into a separate array. With no names, both arguments are null.
        DAOMasterCache.config(dir, distributedDirPathName, true, 0, topPercent,
                countAndGroupRootEntityNames.length > 0 ? countAndGroupRootEntityNames[0] : null,
                countAndGroupRootEntityNames.length > 0 ? Arrays.copyOfRange(countAndGroupRootEntityNames, 1, countAndGroupRootEntityNames.length) : null);
        EntityManagerHelper.init(new String[] { "dom" }, true, new HashMap<String, Defaults>(), dir + "/def");
    }

    @Test
    public void cachedLookupsAnswerTheDatabaseRowsWithoutQueryingItAndDeltasPickUpChangedRows() {
        EntityManager em = EntityManagerHelper.getEntityManagerFactory("dom").createEntityManager();
        Statistics statistics = statistics(em);
        assertEquals(Arrays.asList("Acme", "Globex"), names(Cobrand.DAO.get()));
        assertEquals("Globex", Cobrand.DAO.get(2L).getName());
        assertEquals(Long.valueOf(2), Cobrand.DAO.getSingle(Cobrand_.name, "Globex").getCobrandId());
        assertEquals("Acme", Cobrand.DAO.getSingle(1L, Cobrand_.name));
        // An id with no row, such as 9, returns null rather than throwing, and it is also answered
        // without a query.
        assertNull(Cobrand.DAO.get(9L));
        // The zero count covers all five lookups above, because statistics reset the counter
        // before them.
        assertEquals(0, statistics.getPrepareStatementCount());

        try {
            execute(em, "update COBRAND set NAME = 'Globex2' where COBRAND_ID = 2", "insert into COBRAND (COBRAND_ID, NAME) values (3, 'Initech')");
            // Before loadDeltas, the cache still returns the old name even though the row has
            // changed.
            assertEquals("Globex", Cobrand.DAO.get(2L).getName());
            // After this call the full list shows the renamed row and the inserted row, in id
            // order.
            DAOMasterCache.loadDeltas();
            assertEquals(Arrays.asList("Acme", "Globex2", "Initech"), names(Cobrand.DAO.get()));
            assertEquals("Initech", Cobrand.DAO.get(3L).getName());
            assertEquals(Long.valueOf(2), Cobrand.DAO.getSingle(Cobrand_.name, "Globex2").getCobrandId());
            // The lookup by name was rebuilt too, so the old name no longer finds a row.
            assertNull(Cobrand.DAO.getSingle(Cobrand_.name, "Globex"));
        } finally {
            // Undoes both changes even on failure, so the seed rows hold for the other tests.
            execute(em, "update COBRAND set NAME = 'Globex' where COBRAND_ID = 2", "delete from COBRAND where COBRAND_ID = 3");
            em.close();
        }
    }

    @Test
    public void cobrandDaoAndCobrandCacheAnswerForTheContextCobrand() {
        // Under cobrand 1 the result is alice and bob, and a lookup of carol, who belongs to
        // cobrand 2, comes back empty.
        assertEquals(Arrays.asList("alice", "bob"), loginNames(Mem.COBRAND.get()));
        assertTrue(Mem.COBRAND.get(Mem_.loginName, "carol").isEmpty());
        ContextAccessorUtil.setContext(2, 3, "1");
        try {
            assertEquals(Arrays.asList("carol"), loginNames(Mem.COBRAND.get()));
        } finally {
            // Restores the starting context even if the assertion fails.
            ContextAccessorUtil.setContext(1, 1, "1");
        }

        // EntityDao keeps a return attribute per cobrand and id here (for @CacheMissRequired types)
        CobrandCache<Cobrand, String> cobrandCache = DAOMasterCache.getCobrandMasterCache("cobrand");
        String[] attrNames = DAOMasterCache.getAttrNames(Cobrand_.name);
        // Values are keyed by the first argument, the attribute names and the id string. Reading
        // them back shows that ids "1" and "2" each keep their own value.
        cobrandCache.putReturnAttr(1, attrNames, "1", "Acme");
        cobrandCache.putReturnAttr(1, attrNames, "2", "Globex");
        assertEquals("Acme", cobrandCache.getReturnAttr(1, attrNames, "1"));
        assertEquals("Globex", cobrandCache.getReturnAttr(1, attrNames, "2"));
    }

    /** Checks the cache answers what the database holds, then counts the statements Hibernate prepares from now on. */
    static Statistics statistics(EntityManager em) {
        // Compares a JPQL query ordered by id with the cache's full list. Because names does not
        // sort, this also checks the cache's order.
        assertEquals(em.createQuery("select c.name from Cobrand c order by c.cobrandId").getResultList(), names(Cobrand.DAO.get()));
        Statistics statistics = ((HibernateEntityManagerFactory) em.getEntityManagerFactory()).getSessionFactory().getStatistics();
        statistics.setStatisticsEnabled(true);
        // Enabling and clearing after that check means only statements prepared from here on are
        // counted.
        statistics.clear();
        return statistics;
    }

    static void execute(EntityManager em, String... sqls) {
        // The native SQL goes through this entity manager in its own transaction, bypassing the
        // DAO, which is why the cache keeps the old values until loadDeltas.
        em.getTransaction().begin();
        for (String sql : sqls) {
            em.createNativeQuery(sql).executeUpdate();
        }
        em.getTransaction().commit();
    }

    static List<String> names(List<Cobrand> cobrands) {
        List<String> names = new ArrayList<>();
        for (Cobrand cobrand : cobrands) {
            names.add(cobrand.getName());
        }
        return names;
    }

    private static List<String> loginNames(List<Mem> mems) {
        List<String> names = new ArrayList<>();
        for (Mem mem : mems) {
            names.add(mem.getLoginName());
        }
        // sort(null) sorts the login names in natural String order.
        names.sort(null);
        return names;
    }
}
