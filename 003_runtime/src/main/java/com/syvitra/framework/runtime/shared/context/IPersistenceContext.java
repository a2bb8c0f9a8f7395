package com.syvitra.framework.runtime.shared.context;

import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.sql.Connection;

import javax.persistence.EntityManager;

/**
 * Contains all the data-access strategies to a framework layer.
 */
public interface IPersistenceContext {
	
	/**
	 * Getter method for Entity manager based on the persistentUnit Name
	 */
	
	public EntityManager getEntityManager(String persistenceUnitName);
	
	/**
	 * Getter method for Entity Manager based on entity name
	 */
	public EntityManager getEntityManagerByEntityName(String entityName);
	
	/**
	 * Getter method for Entity Manager based on the entity class
	 */
	
	public EntityManager getEntityManager(Class<? extends IEntity> entityClass);
	
	/**
	 * Getter method for connection based on the persistence unit name
	 */
	
	public Connection getConnection(String persistenceUnitName);
	
	/**
	 * Getter method for Connection based on the entity name
	 */
	
	public Connection getConnectionByEntityName(String entityName);
	
	/**
	 * Getter method for Connection based on the entity class
	 */
	
	public Connection getConnection(Class<? extends IEntity> entityClass);

	/**
	 * Starts a transaction on the persistence unit identified by the param and returns whether it succeeded
	 */
	
	public boolean startTransaction(String persistenceUnitName);
	
	/**
	 * Try starts a new transaction by suspending the transaction that may exist already.
	 */
	public void startNewTransaction(String persistenceUnitName);
	
	/**
	 * Try to commit the transaction started by the respective PU.
	 */
	
	public void commitTransaction(String persistenceUnitName);
	
	/**
	 * Try to rollback the transaction started by the respective PU.
	 */
	
	public void rollbackTransaction(String persistenceUnitName);

	/**
	 * Gets the dirty cache which is used during operational execution.
	 */
	
	public Object getOperationalCache(String persistenceUnitName);
	
	/**
	 * Gets the dirty cache which is used during operational execution of the Container that
	 * has the given entity class.
	 */
	public Object getOperationalCache(Class<? extends IEntity> entityClass);
	
}
