/*
 * Holds per-execution state shared by getters and setters. It caches query results, ids and
 * QueryGetterChild objects keyed by QueryGetter, holds external query parameters, sums query time
 * and stores other values by string key.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.shared.domx.IDomExt;

import java.util.List;
import java.util.Map;

public interface IServiceContext {
		
	public int getHashKey();

	/**
	 * QueryGetter looks for a registered child before running its query, so a child stored here
	 * lets later reads on the same context reuse its grouped results.
	 */
	public void setQueryGetterChild(QueryGetter queryGetter, QueryGetter.QueryGetterChild queryGetterChild);
	
	public QueryGetter.QueryGetterChild getQueryGetterChild(QueryGetter queryGetter);
	
	public Map.Entry<String, Object>[] getExternalParameterValues();
	
	public boolean isPositionalParameters();
	
	public <E extends IEntity, X extends IDomExt<E>> X getExtension(Class<E> entityType, Class<X> extensionType, DataAccessor accessor);
	
	public List<?> getIds(QueryGetter queryGetter);
	
	public void setIds(QueryGetter queryGetter, List<?> ids);
	
	public List<?> getResults(QueryGetter queryGetter);
	
	/**
	 * Returns the list that QueryGetter uses from then on, in place of the list it passed in.
	 */
	public List<?> setResults(QueryGetter queryGetter, List<?> results);
	
	public Object getObjectByTarget(String target);
	
	public Object getParamValue(Object paramValue);
	
	public void addQueryTime(long queryTime);
	
	public Object get(String key);
	
	public void set(String key, Object value);
	
	public enum AuditEntry {
		ENTITY, MEM_ID, 
		PRIMARY_KEY_AFTER, PRIMARY_KEY_BEFORE,
		PRIMARY_KEY_NAME,
		TABLE_NAME
	}
}
