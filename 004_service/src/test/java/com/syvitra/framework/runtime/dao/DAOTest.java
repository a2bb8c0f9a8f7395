/*
 * Runs against the seed members alice (id 1) and bob (id 2) of cobrand 1 ("Acme"), and carol (id
 * 3) of cobrand 2 ("Globex"). Reads run outside any transaction. Each write is wrapped in
 * startTransaction and commitTransaction on the unit "dom". The @After method deletes whatever the
 * tests added. Results pass through names(), which sorts them, so the tests do not depend on the
 * order in which rows come back.
 */
package com.syvitra.framework.runtime.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.service.start.ServiceTestBase;
import com.syvitra.framework.service.start.dom.Cobrand;
import com.syvitra.framework.service.start.dom.Cobrand_;
import com.syvitra.framework.service.start.dom.Mem;
import com.syvitra.framework.service.start.dom.Mem_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The runtime DAO API (X.DAO, DAO, Criteria, GETRequest, PersistenceContext) over the started domain. */
public class DAOTest extends ServiceTestBase {

    /**
     * One shared PersistenceContext, and every transaction in these tests is opened on it under
     * the name "dom".
     */
    private static final PersistenceContext PC = PersistenceContext.getInstance();

    @Test
    public void entityDaoGetsSelectsAndCountsSeedMembers() {
        assertEquals("bob", Mem.DAO.getSingle(Mem_.memId, 2L).getLoginName());
        // Given an id and an attribute, getSingle returns only that attribute's value, here the
        // login name of member 3.
        assertEquals("carol", Mem.DAO.getSingle(3L, Mem_.loginName));
        assertEquals(Arrays.asList("alice", "bob"), names(Mem.DAO.select(new Criteria(Mem_.cobrandId, 1L))));
        assertEquals(2, Mem.DAO.count(new Criteria(Mem_.cobrandId, 1L)));
        assertEquals(1, DAO.count(Mem.class, new Criteria(Mem_.cobrandId, 2L)));
        // The join to cobrand lets the condition test the Cobrand name; "Globex" is cobrand 2,
        // whose only seed member is carol.
        assertEquals(Arrays.asList("carol"), names(new GETRequest(Mem.class).join(Mem_.cobrand)
                .and(Cobrand.class, Cobrand_.name, "Globex").getTypedResult(Mem.class)));
        assertEquals(1L, (long) ((Mem) new GETRequest(Mem.class, new Criteria(Mem_.cobrandId, 1L)).getSingleResult(true)).getCobrandId());
    }

    @Test
    public void criteriaOperatorsAndJoins() {
        // Member 1, alice, fails gt 1, which leaves bob (2) and carol (3).
        assertEquals(Arrays.asList("bob", "carol"), names(Mem.DAO.select(new Criteria(Mem_.memId, Enums.Op.gt, 1L))));
        // Only bob and carol contain an "o"; alice does not.
        assertEquals(Arrays.asList("bob", "carol"), names(Mem.DAO.select(new Criteria(Mem_.loginName, Enums.Op.like, "%o%"))));
        assertEquals(Arrays.asList("alice", "carol"), names(Mem.DAO.select(new Criteria().andIn(Mem_.memId, new long[] { 1, 3 }))));
        assertEquals(Arrays.asList("alice", "carol"), names(Mem.DAO.select(new Criteria(Mem_.memId, 1L).or(new Criteria(Mem_.memId, 3L)))));
        // Joining cobrand and filtering on "Acme" counts the two members of cobrand 1.
        assertEquals(2, Mem.DAO.count(new Criteria().join(Mem_.cobrand).and(Cobrand.class, Cobrand_.name, "Acme")));
        // DAO.get returns the loginName values themselves, not entities, and they are compared
        // unsorted.
        assertEquals(Arrays.asList("alice", "bob"), DAO.get(Mem.class, Mem_.cobrandId, 1L, Mem_.loginName));
    }

    @Test
    public void saveUpdateDeleteInsideTransactions() {
        // Saving commits dave under cobrand 2, so the next select finds him next to carol.
        Mem dave = saved("dave");
        assertEquals(Arrays.asList("carol", "dave"), names(Mem.DAO.select(new Criteria(Mem_.cobrandId, 2L))));

        PC.startTransaction("dom");
        // The first criteria selects the row and the second holds the values to set.
        Mem.DAO.update(new Criteria(Mem_.memId, dave.getMemId()), new Criteria().and(Mem_.loginName, "dan"));
        PC.commitTransaction("dom");
        assertEquals("dan", Mem.DAO.getSingle(dave.getMemId(), Mem_.loginName));

        PC.startTransaction("dom");
        Mem.DAO.delete(new Criteria(Mem_.memId, dave.getMemId()));
        PC.commitTransaction("dom");
        assertEquals(Arrays.asList("carol"), names(Mem.DAO.select(new Criteria(Mem_.cobrandId, 2L))));
    }

    /** One criteria holds the id condition by attribute name and the values to set; a criteria path by name alone. */
    @Test
    public void updateByIdConditionAndCriteriaByName() {
        Mem dave = saved("dave");
        PC.startTransaction("dom");
        DAO.update(Mem.class, new Criteria("memId", dave.getMemId()).and(Mem_.loginName, "dan"));
        PC.commitTransaction("dom");
        assertEquals("dan", Mem.DAO.getSingle(dave.getMemId(), Mem_.loginName));
        PC.startTransaction("dom");
        Mem.DAO.update(new Criteria("memId", dave.getMemId()).and(Mem_.loginName, "dana"));
        PC.commitTransaction("dom");
        assertEquals("dana", Mem.DAO.getSingle(dave.getMemId(), Mem_.loginName));

        // The path "mem" with value 2 matches only bob, whose id is 2.
        assertEquals(Arrays.asList("bob"), names(Mem.DAO.select(new Criteria().and("mem", 2L))));
    }

    @Test
    public void connectionAfterACommittedTransactionIsOpen() throws Exception {
        // A connection is taken before the transaction, and the one returned after the commit must
        // still report open. The entity manager is closed at the end.
        PC.getConnection("dom");
        PC.startTransaction("dom");
        PC.commitTransaction("dom");
        assertFalse(PC.getConnection("dom").isClosed());
        PC.closeEntityManager("dom");
    }

    @Test
    public void rollbackDiscardsAndEntityDeleteRemoves() {
        PC.startTransaction("dom");
        DAO.save(mem("eve"));
        // After the rollback, the save of eve leaves no row behind.
        PC.rollbackTransaction("dom");
        assertEquals(0, Mem.DAO.count(new Criteria().and(Mem_.loginName, "eve")));

        Mem fay = saved("fay");
        PC.startTransaction("dom");
        // The entity is loaded by its new id and then passed whole to DAO.delete.
        DAO.delete(Mem.DAO.get(fay.getMemId()));
        PC.commitTransaction("dom");
        assertEquals(0, DAO.count(Mem.class, new Criteria().and(Mem_.loginName, "fay")));
    }

    /** Restores the seed rows if a test stopped half way: the ids of new members start at 100. */
    @After
    public void removeAddedMembers() {
        PC.startTransaction("dom");
        // ge 100 matches every member added here but leaves seed ids 1 to 3 in place.
        Mem.DAO.delete(new Criteria(Mem_.memId, Enums.Op.ge, 100L));
        PC.commitTransaction("dom");
    }

    /**
     * Builds an unsaved member of cobrand 2 with no id set. The id is filled in when the member is
     * saved.
     */
    private static Mem mem(String loginName) {
        Mem mem = new Mem();
        mem.setLoginName(loginName);
        mem.setCobrand(Cobrand.DAO.get(2L));
        return mem;
    }

    /** A new member of cobrand 2, saved in a transaction of its own. */
    private static Mem saved(String loginName) {
        Mem mem = mem(loginName);
        PC.startTransaction("dom");
        Mem.DAO.save(mem);
        PC.commitTransaction("dom");
        return mem;
    }

    private static List<String> names(List<Mem> mems) {
        List<String> names = new ArrayList<String>();
        for (Mem mem : mems) {
            names.add(mem.getLoginName());
        }
        // Sorting makes each assertion independent of the order the DAO returns rows in.
        Collections.sort(names);
        return names;
    }
}
