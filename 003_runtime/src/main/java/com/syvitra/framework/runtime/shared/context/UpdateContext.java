/*
 * Collects entities for insert or update and runs them in a transaction on one entity manager
 * obtained from PersistenceContext. ensureTransaction begins either a Spring JPA transaction bound
 * to that manager or, under the unit-test flag, a plain JPA transaction. commitTransaction
 * persists the registered new entities and commits only if every insert succeeded, otherwise it
 * rolls back.
 */
package com.syvitra.framework.runtime.shared.context;

import com.syvitra.framework.common.test.TestFlags;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.HibernateUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import org.hibernate.Session;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * UpdateContext
 * 
 * provides context knowledge for upsert operations
 * 
 *
 */
public class UpdateContext
{
    /**
	 * Persistence entities to register
	 */
    protected List<EntityDef> upsertEntityDefs =  new ArrayList<>();
    /**
     * One registered operation; persist fills exception when inserting this entity fails, so
     * callers can see which records failed.
     */
    public static class EntityDef
    {
    	public MetamodelHelper.EntityTypeExt entityType;
    	public Object entity;
    	public boolean isNew;
    	public boolean isAudit;
    	public Exception exception;
    	
    	public EntityDef(MetamodelHelper.EntityTypeExt entityType, Object entity, boolean isNew, boolean isAudit)
    	{
    		this.entityType = entityType;
    		this.entity = entity;
    		this.isNew = isNew;
    		this.isAudit = isAudit;
    	}
    }
    
    //Spring transaction management classes
    private PlatformTransactionManager transactionMgr;
    private TransactionStatus status;
    
	/**
	 * Leaves em and session null, so getEntityManager, setReadOnly and the transaction methods
	 * need one of the other constructors.
	 */
	public UpdateContext() 
	{
	}
    
    public void beginJPATransaction(int propagation, EntityManagerFactory emf) 
	{
		JpaTransactionManager jpatxmgr = new JpaTransactionManager(emf);
		jpatxmgr.afterPropertiesSet();
		// Binds this context's manager to the factory before the transaction starts, so Spring
		// uses it instead of opening its own; any holder already bound for the factory is
		// replaced.
		TransactionSynchronizationManager.unbindResourceIfPossible(emf); // the transaction runs on our entity manager
		TransactionSynchronizationManager.bindResource(emf, new EntityManagerHolder(getEntityManager()));
		transactionMgr = jpatxmgr;
		
		TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(propagation);
	
		// The status is kept for endTransaction. propagation is a Spring TransactionDefinition
		// constant such as PROPAGATION_REQUIRED.
		status = transactionMgr.getTransaction(transactionDefinition);
	}
	
	public void endTransaction(boolean success) {

		// In unit-test mode only the local JPA transaction is ended, and only when it exists and
		// is active.
		if (TestFlags.IS_SJR_UNIT_TEST) {
			if (tx != null) {
				if (tx.isActive()) {
					if (success) {
						tx.commit();
					} else {
						tx.rollback();
					}
				}
			}
			return;
		}
		
		if(transactionMgr == null) {
			return;
		}
		
		PlatformTransactionManager mgr = transactionMgr;
		// Cleared before commit or rollback, so a second call returns at once and a later
		// ensureTransaction begins a fresh transaction even if commit throws.
		transactionMgr = null;
	    if(success) {
	    	mgr.commit(status);
	    }
	    else {
	    	mgr.rollback(status);
	    }
	}
    
    public UpdateContext(String persistenceUnitName) 
	{
		// ensureInstance also resets the thread's operational caches and tag names.
		em = PersistenceContext.ensureInstance().getEntityManager(persistenceUnitName);
		session = HibernateUtil.getSession(em);
	}

	public UpdateContext(Class<?> javaType) 
	{
		em = PersistenceContext.ensureInstance().getEntityManager((Class) javaType);
		session = HibernateUtil.getSession(em);
	}

	public void setReadOnly(Object entity, boolean isReadOnly)
	{
		session.setReadOnly(entity, isReadOnly);
	}
	
	//JPA transaction and session management
	protected EntityManager em;
	protected Session session;
	protected EntityTransaction tx;
	
    /**
     * starts a local transaction, only in unit test mode
     */
	public void ensureTransaction() 
	{
		if(!TestFlags.IS_SJR_UNIT_TEST) {
			// Outside unit tests a Spring transaction is begun once, and later calls do nothing
			// until endTransaction clears the manager.
			if (transactionMgr == null) beginJPATransaction(TransactionDefinition.PROPAGATION_REQUIRED, getEntityManager().getEntityManagerFactory());
			return;
		}
		if (tx == null) {
			tx = getEntityManager().getTransaction();
		}
		if (!tx.isActive()) {
			tx.begin();
		}
	}
    
    /**
     * commits transaction
     */
	public void commitTransaction() 
	{
		// persist runs first; if any insert failed, the whole transaction is rolled back,
		// including the inserts that succeeded.
		endTransaction(persist()); 
	}
    
    /**
     * rollbacks transaction
     */
	public void rollbackTransaction() 
	{
		endTransaction(false);
	}
	
    /**
     * persists the registered new entities; returns false if any of them failed
     */
	private boolean  persist() 
	{		
		boolean isSuccess = true;
		EntityManager em = getEntityManager();
		// The thread's operational cache for this manager is dropped before any insert is made.
		PersistenceContext.getInstance().invalidateOperationalCache(em);
		
		for (EntityDef entityDef : upsertEntityDefs) 
		{
			if (!entityDef.isNew) //only new entities are inserted
			{
				continue;
			}
			try{
			em.persist(entityDef.entity);
			} catch(Exception e) {
				//one bad record shouldn't stop the forward progress of rest of records
				entityDef.exception = e;
				isSuccess = false;
				e.printStackTrace();
			}
		}		
		return isSuccess;
	}
    
    /**
     * registers an upsert operation action
     */
	public void registerUpsert(MetamodelHelper.EntityTypeExt entityType, Object entity, boolean isNew, boolean isAudit) {
		upsertEntityDefs.add(new EntityDef(entityType, entity, isNew, isAudit));
	}
    
    
    /**
     * return an upsert entity defs
     */
	public List<EntityDef> getUpsertEntityDefs() {
		// Returns the live list, so callers see and can change the registered entries.
		return upsertEntityDefs;
	}
	
	protected EntityManager getEntityManager() {
		return em;
	}
}
