/*
 * Holds static registries of JPA entity manager factories, metamodels, entity managers and JDBC
 * connections keyed by persistence unit name, and runs framework start-up. Start-up registers or
 * creates a factory per unit and records its metamodel. When metamodel support is requested, it
 * then initialises MetamodelHelper and the master cache, post-initialises each unit and tells
 * EntityDao that post-init has ended. Lookups by entity name resolve the unit through
 * MetamodelHelper, so they depend on that start-up. Connections are reached by unwrapping the
 * Hibernate session behind an EntityManager.
 */
package com.syvitra.framework.runtime.meta;

import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.masterCache.DAOMasterCache;
import com.syvitra.framework.runtime.shared.defaults.Defaults;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.engine.jdbc.spi.JdbcCoordinator;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.transaction.spi.TransactionCoordinator;
import org.hibernate.internal.SessionImpl;

public class EntityManagerHelper {

	public final static Map<String, EntityManagerFactory> EMFS = new HashMap<>();
	/**
	 * Sorted by unit name; it is filled only for units initialised with the metamodel flag set.
	 */
	public final static SortedMap<String, Metamodel> METAMODELS = new TreeMap<>();
	
	/**
	 * Each single-unit init call appends, so initialising the same unit twice lists it twice.
	 */
	public static List<String> persistenceUnitNames = new ArrayList<>();

	private static Map<String, EntityManager> emMap = new HashMap<>();
	private static Map<String, Connection> connMap = new HashMap<>();

	public static boolean IS_CACHE_CONNECTIONS = false;
	
	
	/**
	 * Registers the supplied factories pairwise with the names, the i-th name getting the i-th
	 * factory, so init reuses them instead of creating new ones from Persistence. Here the master
	 * cache path gets a 'def' suffix, unlike the other init overload.
	 */
	public static void initEM(String[] inPersistenceUnitNames, boolean isInitMetamodelHelper, 
			Map<String, Defaults> defaults,EntityManagerFactory [] em,String masterCacheDefPathName ) {
		
		
		// Mismatched array lengths abort before any factory is registered.
		if(inPersistenceUnitNames.length != em.length ) throw new DAOException("No of doms should be equal to No of entity Managers!!!!");
		int i = 0;
		for(String persistenceUnitName: inPersistenceUnitNames) {
			initEM(persistenceUnitName, em[i]);
			
			init(persistenceUnitName, isInitMetamodelHelper);
		i++;
		}
		
		if(!isInitMetamodelHelper) return;
		
		// Runs only after every unit has its factory and metamodel registered. The unit named
		// 'dom', matched in any case, gets postInit and the rest get postInitOtherDoms, in array
		// order.
		MetamodelHelper.init(defaults);
		DAOMasterCache.init(masterCacheDefPathName + "def"); 
		for(String persistenceUnitName: inPersistenceUnitNames) {
			
			if(persistenceUnitName.equalsIgnoreCase("dom")) {
				MetamodelHelper.postInit(persistenceUnitName); 
			}else {
				MetamodelHelper.postInitOtherDoms(persistenceUnitName);
			}
				
		}
		EntityDao.onPostInitEnd();
		
	}

	
	private static void initEM(String persistenceUnitName, EntityManagerFactory em) {
		
		EMFS.put(persistenceUnitName, em);
	}
	
	public static Connection getConnection(EntityManager em) {

		return getExistingConnection(em);
	}

	public static Connection getExistingConnection(EntityManager em) {

		// Assumes the delegate is a Hibernate session, otherwise the cast throws
		// ClassCastException. The walk goes from the transaction coordinator to the JDBC
		// coordinator, then to the logical connection and finally to the physical connection.
		SessionImplementor sessionImplementor = (SessionImplementor) em.getDelegate();
		TransactionCoordinator transactionCoordinator = sessionImplementor.getTransactionCoordinator();
		JdbcCoordinator jdbcCoordinator = transactionCoordinator.getJdbcCoordinator();

		return jdbcCoordinator.getLogicalConnection().getConnection();
	}

	public static String getTenantIdetifier(EntityManager em) {

		SessionImpl session = (SessionImpl)em.getDelegate();
		return session.getTenantIdentifier();
	}
	
	
	public static void init(String[] inPersistenceUnitNames, boolean isInitMetamodelHelper, 
			Map<String, Defaults> defaults, String masterCacheDefPathName ) {
		
		for(String persistenceUnitName: inPersistenceUnitNames) {
		
			
			init(persistenceUnitName, isInitMetamodelHelper);
	
		}
		
		if(!isInitMetamodelHelper) return;
		
		MetamodelHelper.init(defaults);
		DAOMasterCache.init(masterCacheDefPathName);
		for(String persistenceUnitName: inPersistenceUnitNames) {
			
			if(persistenceUnitName.equalsIgnoreCase("dom")) {
				MetamodelHelper.postInit(persistenceUnitName); 
			}else {
				MetamodelHelper.postInitOtherDoms(persistenceUnitName);
			}
				
		}
		EntityDao.onPostInitEnd();
		
	}


	/**
	 * Creates the factory from the named persistence unit only when none is registered; the
	 * metamodel is stored only when metaModelRequired is true.
	 */
	public static void init(String persistenceUnitName, boolean metaModelRequired) {

		persistenceUnitNames.add(persistenceUnitName);
		
		EntityManagerFactory emf = EMFS.get(persistenceUnitName);;
		if (emf == null) {
			emf = Persistence.createEntityManagerFactory(persistenceUnitName);
			EMFS.put(persistenceUnitName, emf);
			
			if (metaModelRequired) {
				METAMODELS.put(persistenceUnitName, emf.getMetamodel());
			}

		} else {
			
			// factory was already registered, e.g. by initEM
			EMFS.put(persistenceUnitName, emf);
			if (metaModelRequired) {
				METAMODELS.put(persistenceUnitName, emf.getMetamodel());
			}
		}

	}
	
	
	public static List<String> getPersistenceUnitNames(){
		return persistenceUnitNames;
	}
	


	public static EntityManagerFactory getEntityManagerFactory(String persistenceUnitName) {

		return EMFS.get(persistenceUnitName);
	}

	public static EntityManagerFactory getEntityManagerFactoryByEntityName(String entityName) {

		return EMFS.get(MetamodelHelper.getPersistenceUnitName(entityName));
	}

	public static EntityManager getEntityManager(String persistenceUnitName) {

		EntityManager em = emMap.get(persistenceUnitName);

		// When no manager is registered, each call creates a new EntityManager that the caller
		// then owns.
		return em != null ? em : getEntityManagerFactory(persistenceUnitName).createEntityManager();
	}

	public static EntityManager getEntityManagerByEntityName(String entityName) {

		EntityManager em = emMap.get(MetamodelHelper.getPersistenceUnitName(entityName));

		return em != null ? em : getEntityManagerFactoryByEntityName(entityName).createEntityManager();
	}

	public static Collection<Connection> getConnections() {

		return connMap.values();
	}

	public static Connection getConnection(String persistenceUnitName) {

		// The first call for a unit opens a manager and caches its connection; later calls return
		// that same connection.
		Connection conn = connMap.get(persistenceUnitName);

		if (conn == null) {
			conn = getConnection(getEntityManager(persistenceUnitName));
			connMap.put(persistenceUnitName, conn);
		}
		return conn;
	}

	public static Connection getConnectionByEntityName(String entityName) {

		return getConnection(MetamodelHelper.getPersistenceUnitName(entityName));
	}

	public static Object getSingleQueryResult(Query query, Object[] args) {

		List<?> results = getQueryResult(query, args);

		if (results.size() > 1)
			throw new DAOException("Multiple results for a query [" + query + "]");

		// No rows gives null and exactly one row gives that row.
		return results.size() == 1 ? results.get(0) : null;
	}

	public static List<?> getQueryResult(Query query, Object[] args) {

		int nParms = query.getParameters().size();
		// A null args array counts as zero arguments, so a query with 2 parameters given {x}
		// throws with counts 1 and 2.
		int nArgs = args != null ? args.length : 0;

		if (nArgs != nParms)
			throw new DAOException("Number of arguments [" + nArgs + "] is different than number of parameters " + "["
					+ nParms + "] for a query [" + query + "]");

		// Binds by position, so args[0] goes to parameter 1.
		for (int i = 0; i < nArgs; i++)
			query.setParameter(i + 1, args[i]);

		return query.getResultList();
	}


}
