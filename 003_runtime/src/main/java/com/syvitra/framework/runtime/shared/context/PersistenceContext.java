/*
 * Keeps, per thread and per persistence unit, stacks of entity managers and JDBC connections, and
 * runs local JPA transactions on the top entity manager of each stack. Lookups by entity class or
 * entity name resolve a persistence unit name through MetamodelHelper and then use the same stack
 * logic. Entity managers are created lazily on first use. startNewTransaction pushes a fresh
 * manager so a nested transaction runs on its own, and commit or rollback closes the unit's
 * connections and then pops that manager. A per-thread cache object is kept for each entity
 * manager and dropped when its transaction ends or the manager is closed.
 */
package com.syvitra.framework.runtime.shared.context;

import com.syvitra.framework.runtime.dao.DAOOperationalCache;
import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * PersistenceContext
 * 
 * framework needs to know about db-neutral persistence unit context(es), get
 * entitymanager, get connection, start, commit & rollback transaction
 * 
 *
 */
public class PersistenceContext implements IPersistenceContext {

	/**
	 * Per-thread map from persistence unit name to a stack of entity managers; every call for that
	 * unit uses the top of its stack.
	 */
	private static ThreadLocal<Map<String, Stack<EntityManager>>> emStack = new ThreadLocal<>();
	/**
	 * Per-thread connection stacks per persistence unit, filled by getConnection or
	 * getCurrentConnection and emptied by closeConnection.
	 */
	private static ThreadLocal<Map<String, Stack<Connection>>> connStack = new ThreadLocal<>();
	private static PersistenceContext instance = new PersistenceContext();

	/**
	 * Per-thread operational caches keyed by entity manager, so a nested transaction's manager
	 * gets a cache of its own.
	 */
	private static ThreadLocal<Map<EntityManager, DAOOperationalCache>> operationalCacheMap = new ThreadLocal<>();

	private static ThreadLocal<Set<String>> tagNames = new ThreadLocal<Set<String>>();

	public static Set<Long> cobrandContext = null;

	private static Map<Long, String> subrandPublishingDBNameByChannelId;

	public static Map<Long, String> getSubrandPublishingDBNameByChannelId() {
		return subrandPublishingDBNameByChannelId;
	}

	public static void setSubrandPublishingDBNameByChannelId(
			Map<Long, String> subrandPublishingDBNameByChannelIds) {
		// Copies into a new concurrent map, so later changes to the caller's map are not seen;
		// null keys or values in the argument make putAll throw.
		PersistenceContext.subrandPublishingDBNameByChannelId = new ConcurrentHashMap<Long, String>();
		PersistenceContext.subrandPublishingDBNameByChannelId
				.putAll(subrandPublishingDBNameByChannelIds);
	}

	public static Set<Long> getCobrandContext() {
		return cobrandContext;
	}

	public static void setContentDBCobrandIds(Collection<Long> listOfContentDBCobrandIds) {
		// Builds a new set on each call, so duplicate ids collapse and the caller's collection is
		// not kept.
		PersistenceContext.cobrandContext = new HashSet<>(listOfContentDBCobrandIds);
	}

	/**
	 * Only the static instance exists; all per-thread state lives in the ThreadLocals rather than
	 * in the instance.
	 */
	private PersistenceContext() {

	}
	
	/**
	 * Finds by primary key on the current manager for the class's unit, creating that manager if
	 * the stack is empty; JPA find returns null when no row matches.
	 */
	public <T extends IEntity> T get(Class<T> javaClass, long id) {
		return getEntityManager(javaClass).find(javaClass, id);
	}

	@Override
	public EntityManager getEntityManager(Class<? extends IEntity> entityJavaClass) {
		return getEntityManager(MetamodelHelper
				.getPersistenceUnitName(MetamodelHelper.getDomObjectName(entityJavaClass)));
	}

	@Override
	public EntityManager getEntityManagerByEntityName(String entityName) {
		return getEntityManager(MetamodelHelper
				.getPersistenceUnitName(entityName));
	}

	@Override
	public EntityManager getEntityManager(String persistenceUnitName) {
		// Returns the top manager without starting a transaction; a lazily created one stays on
		// the stack until closeEntityManager or endTransaction pops it.
		Stack<EntityManager> emStack = getEntityManagerStack(persistenceUnitName);
		if (emStack.isEmpty()) {
			EntityManager em = EntityManagerHelper.getEntityManager(persistenceUnitName);
			emStack.push(em);
		}
		return emStack.peek();
	}

	public void closeEntityManager(String persistenceUnitName) {
		// Connections go first, since getConnection takes each of them from a manager on this
		// stack.
		closeConnection(persistenceUnitName);
		Stack<EntityManager> emStack = getEntityManagerStack(persistenceUnitName);
		// Drains the whole stack, so nested managers from startNewTransaction are closed too; a
		// failing close is printed and the loop goes on.
		while(!emStack.isEmpty()) {
			EntityManager entityManager = emStack.pop();
			invalidateOperationalCache(entityManager);
			try {
				entityManager.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Connection getConnection(Class<? extends IEntity> entityJavaClass) {
		return getConnection(MetamodelHelper
				.getPersistenceUnitName(MetamodelHelper.getDomObjectName(entityJavaClass)));
	}

	@Override
	public Connection getConnectionByEntityName(String entityName) {
		return getConnection(MetamodelHelper
				.getPersistenceUnitName(entityName));
	}

	@Override
	public Connection getConnection(String persistenceUnitName) {
		Stack<Connection> connStack = getConnectionStack(persistenceUnitName);
		// Only the first call per unit and thread asks the helper for a connection, taken from the
		// current top manager; later calls reuse it until closeConnection.
		if (connStack.isEmpty()) {
			Connection conn = EntityManagerHelper
					.getConnection(getEntityManager(persistenceUnitName));
			connStack.push(conn);
		}
		return connStack.peek();
	}

	public Connection getCurrentConnection(String persistenceUnitName) {
		Stack<Connection> connStack = getConnectionStack(persistenceUnitName);
		if (connStack.isEmpty()) {
			// Same pattern as getConnection, but asks the helper for the manager's existing
			// connection.
			Connection conn = EntityManagerHelper
					.getExistingConnection(getEntityManager(persistenceUnitName));
			connStack.push(conn);
		}
		return connStack.peek();
	}

	public void closeConnection(String persistenceUnitName) {
		Stack<Connection> connStack = getConnectionStack(persistenceUnitName);
		// Each popped connection is closed unless it is already closed; an SQLException is printed
		// and the remaining connections are still handled.
		while (!connStack.isEmpty()) {
			try {
				Connection conn = connStack.pop();
				if (!conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean startTransaction(String persistenceUnitName) {
		Stack<EntityManager> emStack = getEntityManagerStack(persistenceUnitName);
		// With no manager yet, a new one is pushed and begun, returning true. Otherwise the top
		// manager's transaction is begun only if inactive, so a second call returns false and
		// joins the running transaction.
		if (emStack.isEmpty()) {
			startNewTransaction(persistenceUnitName);
			return true;
		}
		return startTransaction(emStack.peek());
	}

	@Override
	public void startNewTransaction(String persistenceUnitName) {
		Stack<EntityManager> emStack = getEntityManagerStack(persistenceUnitName);
		EntityManager em = EntityManagerHelper.getEntityManager(persistenceUnitName);
		// Stack.push returns its argument, so the transaction begins on the manager just pushed
		// while any manager below keeps its own transaction.
		startTransaction(emStack.push(em));
	}

	private boolean startTransaction(EntityManager em) {
		EntityTransaction et = em.getTransaction();
		if (!et.isActive()) {
			et.begin();
			return true;
		}
		return false;
	}

	@Override
	public void commitTransaction(String persistenceUnitName) {
		endTransaction(persistenceUnitName, true);
	}

	@Override
	public void rollbackTransaction(String persistenceUnitName) {
		endTransaction(persistenceUnitName, false);
	}

	/**
	 * Ends only the top manager's transaction. Example: after startTransaction and then
	 * startNewTransaction the stack holds two managers; the first commit ends and pops the inner
	 * one, the next ends the outer. Both checks throw before anything is popped.
	 */
	private void endTransaction(String persistenceUnitName, boolean commit) {
		Stack<EntityManager> emStack = getEntityManagerStack(persistenceUnitName);
		if (emStack.isEmpty()) {
			throw new RuntimeException(
					"EntityManager not found. Transaction not started for persistence unit: "
							+ persistenceUnitName);
		}
		EntityManager em = emStack.peek();
		EntityTransaction et = em.getTransaction();
		if (!et.isActive()) {
			throw new RuntimeException("Transaction not active for persistence unit: "
					+ persistenceUnitName);
		}
		try {
			if (commit) {
				et.commit();
			} else {
				et.rollback();
			}
			// Reached only when commit or rollback returns normally.
			invalidateOperationalCache(em);
		} finally {
			// Closes every connection of the unit, not only the top one, and then pops and closes
			// the manager even when commit or rollback throws.
			closeConnection(persistenceUnitName);
			emStack.pop().close();
		}
	}

	private Stack<EntityManager> getEntityManagerStack(String persistenceUnitName) {
		// Unknown unit names throw before the ThreadLocal is touched, so no empty stack is created
		// for them.
		if (!EntityManagerHelper.getPersistenceUnitNames().contains(persistenceUnitName)) {
			throw new RuntimeException("Persistence unit " + persistenceUnitName
					+ " not initialized");
		}
		// The map and stack are created lazily per thread and are only ever emptied here, never
		// removed.
		Map<String, Stack<EntityManager>> emStackMap = emStack.get();
		if (emStackMap == null) {
			emStackMap = new HashMap<>();
			emStack.set(emStackMap);
		}
		Stack<EntityManager> emStack = emStackMap.get(persistenceUnitName);
		if (emStack == null) {
			emStack = new Stack<EntityManager>();
			emStackMap.put(persistenceUnitName, emStack);
		}
		return emStack;
	}

	private Stack<Connection> getConnectionStack(String persistenceUnitName) {
		if (!EntityManagerHelper.getPersistenceUnitNames().contains(persistenceUnitName)) {
			throw new RuntimeException("Persistence unit " + persistenceUnitName
					+ " not initialized");
		}
		// Same lazy per-thread creation as the entity manager stacks.
		Map<String, Stack<Connection>> connStackMap = connStack.get();
		if (connStackMap == null) {
			connStackMap = new HashMap<>();
			connStack.set(connStackMap);
		}
		Stack<Connection> connStack = connStackMap.get(persistenceUnitName);
		if (connStack == null) {
			connStack = new Stack<Connection>();
			connStackMap.put(persistenceUnitName, connStack);
		}
		return connStack;
	}

	@Override
	public Object getOperationalCache(
			Class<? extends IEntity> entityJavaClass) {
		return getOperationalCache(MetamodelHelper
				.getPersistenceUnitName(MetamodelHelper.getDomObjectName(entityJavaClass)));
	}

	@Override
	public Object getOperationalCache(String persistenceUnitName) {
		// The cache belongs to the current top manager, which is created if needed; a nested
		// manager pushed later gets a separate cache.
		EntityManager em = getEntityManager(persistenceUnitName);
		Map<EntityManager, DAOOperationalCache> oCacheMap = operationalCacheMap.get();
		if (oCacheMap == null) {
			oCacheMap = new HashMap<>();
			operationalCacheMap.set(oCacheMap);
		}
		DAOOperationalCache oCache = oCacheMap.get(em);
		if (oCache == null) {
			oCache = new DAOOperationalCache();
			oCacheMap.put(em, oCache);
		}
		return oCache;
	}

	public void invalidateOperationalCache(EntityManager em) {
		Map<EntityManager, DAOOperationalCache> oCacheMap = operationalCacheMap.get();
		if (oCacheMap != null) {
			if (oCacheMap.get(em) != null) {
				oCacheMap.remove(em);
			}
		}
	}

	public Set<String> getTagNames() {
		// Null until setTagNames runs on this thread; ensureInstance resets it to null.
		return tagNames.get();
	}

	public void setTagNames(Set<String> tagNames) {
		PersistenceContext.tagNames.set(tagNames);
	}

	/**
	 * Resets the current thread's operational cache map and tag names, then
	 * returns the shared persistence context.
	 */
	public static PersistenceContext ensureInstance() {
		// Entity manager and connection stacks are left untouched.
		operationalCacheMap.set(null);
		tagNames.set(null);
		return PersistenceContext.getInstance();
	}

	/**
	 * Gives the shared persistence context without resetting any per-thread
	 * state. See ensureInstance() for the resetting variant.
	 */
	public static PersistenceContext getInstance() {
		return instance;
	}

	/**
	 * Sends the top manager's pending changes to the database without committing; it needs a
	 * started and active transaction, checked as in endTransaction.
	 */
	public void flush(String persistenceUnitName) {
		Stack<EntityManager> emStack = getEntityManagerStack(persistenceUnitName);
		if (emStack.isEmpty()) {
			throw new RuntimeException(
					"EntityManager not found. Transaction not started for persistence unit: "
							+ persistenceUnitName);
		}
		EntityManager em = emStack.peek();
		EntityTransaction et = em.getTransaction();
		if (!et.isActive()) {
			throw new RuntimeException(
					"No active transaction. Cannot flush");
		}
		em.flush();
	}

	public void clearEntityManager(String persistenceUnitName) {
		Stack<EntityManager> emStack = getEntityManagerStack(persistenceUnitName);
		// Detaches all managed entities of the top manager only; an empty stack does nothing
		// rather than throwing.
		if (!emStack.isEmpty()) {
			EntityManager em = emStack.peek();
			em.clear();
		}
	}

}
