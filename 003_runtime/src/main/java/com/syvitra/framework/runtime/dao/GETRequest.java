/*
 * Models a read request as a Criteria that names a result entity and can carry selected attribute
 * paths or merged criteria from its constructors. All execution methods hand this request to
 * QueryDef static methods, which build the query and either run it or return it. A per-thread
 * GETRequestConfig can be bound with setRequestConfig. When none is bound, getRequestConfig falls
 * back to a shared default, which starts as a stub whose setter throws.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.util.List;
import java.util.Map;

import javax.persistence.metamodel.SingularAttribute;

/**
 * Get request
 */
public class GETRequest extends Criteria implements IGet {

    //=================================================================================================================
    // INNER CLASSES

    public static class GETRequestConfig {

        /**
         * Starts false when the no-argument constructor is used and is only read through
         * isInsertOmitted.
         */
        protected boolean isInsertOmitted;
        
        public GETRequestConfig() {
        }
        public GETRequestConfig(boolean isInsertOmitted) {
            this.isInsertOmitted = isInsertOmitted;
        }
        
        public boolean isInsertOmitted() {
            return isInsertOmitted;
        }
        public void setInsertOmitted(boolean isInsertOmitted) {
            this.isInsertOmitted = isInsertOmitted;
        }
        
    }

    /**
     * Serves as the initial shared default. Because the setter throws DAOException, a caller that
     * gets the default from getRequestConfig cannot change it for every thread, so isInsertOmitted
     * stays false.
     */
    protected static class GETRequestConfigStub extends GETRequestConfig {
        
        @Override
        public void setInsertOmitted(boolean isInsertOmitted) {
            throw new DAOException("Method not supported");
        }
        
    }
    
    //=================================================================================================================
    // STATICS
    
    protected static final ThreadLocal<GETRequestConfig> REQUEST_CONFIG = new ThreadLocal<GETRequestConfig>();
    /**
     * Not final, so setRequestConfigDefault can swap it for a config whose setter works.
     */
    protected static GETRequestConfig REQUEST_CONFIG_DEFAULT = new GETRequestConfigStub();
    

    //=================================================================================================================
    // CONSTRUCTORS

    public GETRequest(String resultEntityName) {
        super(resultEntityName);
    }
    
    public GETRequest(GETRequest from) {
        super(from);
    }
    
    protected GETRequest(MetamodelHelper.DomTypeExt domType, GETRequest from) {
        super(domType, from);
    }
    
    public <T extends IEntity> GETRequest(Class<T> resultEntityType) {
        super(resultEntityType);
    }
    
    public <T extends IEntity> GETRequest(Class<T> resultEntityType, Criteria criteria) {
        super(resultEntityType);
        // Merges the given criteria into the fresh request through Criteria.and right after the
        // result entity is set.
        and(criteria, false);
    }
    
    public <T extends IEntity> GETRequest(Class<T> resultEntityType, SingularAttribute<T, ?> attr) {
        super(resultEntityType);
        // A null attribute leaves the request with no explicitly selected path.
        if (attr != null) {
            addSelectPathName(MetamodelHelper.getQualifiedName(attr));
        }
    }
    
    public <T extends IEntity> GETRequest(Class<T> resultEntityType, SingularAttribute<T, ?>[] attrs) {
        super(resultEntityType);
        // A null or empty array adds no select paths, the same as the class-only constructor.
        if (attrs == null) {
            return;
        }
        int n = attrs.length;
        if (n == 0) {
            return;
        }
        // Adds one select path per attribute in array order, so two attributes give two paths,
        // first then second.
        for (int i = 0; i < n; i++) {
            addSelectPathName(MetamodelHelper.getQualifiedName(attrs[i]));
        }
    }
    
    //=================================================================================================================
    // EXTERNAL EXECUTION METHODS
    
    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.dao.IGet#getSingleResult(boolean)
     */
    @Override
    public Object getSingleResult(boolean isUseFirstWhenMany) {
        // Uses no external parameters, named rather than positional mode, and does not ignore
        // extra parameters.
        return getSingleResult(null, false, false, isUseFirstWhenMany);
    }
    
    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.dao.IGet#getSingleResult(java.util.Map.Entry[], boolean, boolean, boolean)
     */
    @Override
    public Object getSingleResult(Map.Entry<String, Object>[] externalParms, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, boolean isUseFirstWhenMany) {
        return QueryDef.getSingleResult(this, externalParms, isPositionalExternalParameters, isIgnoreExtraParameters, isUseFirstWhenMany);
    }

    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.dao.IGet#getResult()
     */
    @Override
    public List<?> getResult() {
        // Uses the same defaults as getSingleResult and passes isNotExecute as false, so the query
        // runs.
        return getResult(null, false, false, false);
    }
    
    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.dao.IGet#getResult(java.util.Map.Entry[], boolean, boolean, boolean)
     */
    @Override
    public List<?> getResult(Map.Entry<String, Object>[] externalParms, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, boolean isNotExecute) {
        return QueryDef.getResult(this, externalParms, isPositionalExternalParameters, isIgnoreExtraParameters, isNotExecute);
    }

    public List<?> getResult(List<GETRequest> restrictorRequests, String[] returnQuery, List<String> ancestorRestrictors, List<?> ancestorIds, Map.Entry<String, Object>[] externalParms, 
            boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, boolean isRestrictor, boolean isNotExecute) {
        // Forwards the restrictor lists, the returnQuery array and the ancestor ids unchanged to
        // QueryDef, which works out the result.
        return QueryDef.getResult(this, restrictorRequests, returnQuery, ancestorRestrictors, ancestorIds, externalParms, isPositionalExternalParameters, isIgnoreExtraParameters, isNotExecute);
    }

    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.dao.IGet#getQueryString()
     */
    @Override
    public String getQueryString() {
        // Generates the query for this request and returns only its text, without running it.
        return QueryDef.generateQuery(this).getQuery();
    }
    
    //=================================================================================================================
    // REQUEST CONFIG

    public static GETRequestConfig getRequestConfig() {
        // Looks up the config for the current thread only, and uses the shared default when that
        // thread has none.
        GETRequestConfig config = REQUEST_CONFIG.get();
        return (config != null ? config : REQUEST_CONFIG_DEFAULT);
    }

    public static void setRequestConfig(GETRequestConfig requestConfig) {
        // Binds the config to the calling thread until it is set again. Passing null makes
        // getRequestConfig fall back to the default.
        REQUEST_CONFIG.set(requestConfig);
    }

    public static synchronized void setRequestConfigDefault(GETRequestConfig requestConfig) {
        // Replaces the default seen by every thread that has no config of its own.
        REQUEST_CONFIG_DEFAULT = requestConfig;
    }

}
