/*
 * Runs a data accessor's query and shapes the rows for binding. Top-level getters return the rows,
 * while nested getters group rows by a child key so that each parent object reads its share
 * through the parent key getter. A chain of restrictor QueryGetters supplies restricting requests
 * and ancestor restrictors built from their query strings, so a restrictor must run on the same
 * context before its dependents can use it. Per-context state lives in QueryGetterChild objects
 * stored in the IServiceContext.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.dao.GETRequest;
import com.syvitra.framework.runtime.dao.QueryDef;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataAccessorHelper;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.shared.domx.IFilterOptionAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.metamodel.Attribute;

public class QueryGetter implements IGetter {
	
	public DataAccessor accessor;
	public boolean isRestrictorQueryGetter;
	/**
	 * Next getter in the restrictor chain. getRestrictorRequests walks the chain to its end, while
	 * addAncestorRestrictors reads only this first link's child.
	 */
	public QueryGetter restrictorQueryGetter;
	public Map<String, String> externalParameterMap;
	private IGetter idGetter;
	private IGetter parentKeyGetter;
	private IGetter childKeyGetter;
	/**
	 * When true, the IGetter entry point maps each parent key to one row instead of to a list of
	 * rows.
	 */
	private boolean isSingle;
	/**
	 * When set, rows become value-key to value maps instead of row lists or single rows.
	 */
	private IGetter valueKeyGetter;
	private IGetter valueGetter;
		
	private static final String FQCN = QueryGetter.class.getName();
	
	public QueryGetter() {}
	
	/**
	 * The filter option adapter is applied only when it is given; null leaves the accessor's
	 * current adapter in place.
	 */
	public QueryGetter(DataAccessor accessor, IFilterOptionAdapter filterOptionAdapter) {
		this.accessor = accessor;
		if (filterOptionAdapter != null)
			accessor.setFilterOptionAdapter(filterOptionAdapter);
	}
	
	/**
	 * The getters and the restrictor chain are shared with the source, while the accessor, when
	 * present, is copied so that the copy has its own.
	 */
	public QueryGetter(QueryGetter from) {
		this.parentKeyGetter = from.parentKeyGetter;
		this.childKeyGetter = from.childKeyGetter;
		this.isSingle = from.isSingle;
		this.valueKeyGetter = from.valueKeyGetter;
		this.valueGetter = from.valueGetter;
		this.idGetter = from.idGetter;
		this.isRestrictorQueryGetter = from.isRestrictorQueryGetter;
		this.restrictorQueryGetter = from.restrictorQueryGetter;
		if (from.accessor != null) {
			this.accessor = from.accessor.copy();
		}
	}
	
	public final void setKeyGetters(DataAccessor parentAccessor, Class<?> parentDomJavaType, String pathName, boolean[] isInverse) {
		String[] keyAttrNames = null;
		if (parentDomJavaType != null) {
			// A path name is taken as an explicit key path when it contains a dot or names an
			// attribute of the parent type; for example "a.b" gives ["a","b"]. Otherwise the key
			// names are derived from the child and parent types.
			if ((pathName != null) && ((pathName.contains(".")) || (MetamodelHelper.getDomType(parentDomJavaType).getAttribute(pathName) != null))) 
				keyAttrNames = pathName.split("\\.");
			else
				keyAttrNames = DataAccessorHelper.getKeyAttrNames(MetamodelHelper.getDomType(accessor.getDomJavaType()).managedType, parentDomJavaType, isInverse);
		}
		if (keyAttrNames != null) {
			
			// Both key getters use the same attribute names, so a parent's key equals the child
			// key of its matching rows. With no parent accessor, this accessor builds the parent
			// key getter itself.
			if (parentAccessor != null)
				this.parentKeyGetter = parentAccessor.getObjectGetter(parentDomJavaType, keyAttrNames, false);
			else
				this.parentKeyGetter = accessor.getObjectGetter(parentDomJavaType, keyAttrNames, true);
			this.childKeyGetter = accessor.getObjectGetter(accessor.getDomJavaType(), keyAttrNames, true);

			if (isInverse != null && isInverse[0])
				this.isSingle = true;
		} else {
			// Without key names, get returns the whole result instead of a per-parent share.
			this.parentKeyGetter = null;
			this.childKeyGetter = null;
		}
	}
	
	public final void setKeyValueGetters(String targetPath) {
		SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(accessor.domType);
		// Value getters are built only for SDM types that declare a value key attribute; for other
		// types they stay null and rows are grouped as rows.
		if (sdmType != null && sdmType.getValueKeyAttr() != null) {

			Attribute<?, ?> valueKeyAttr = sdmType.getValueKeyAttr();
			Attribute<?, ?> valueAttr  = sdmType.getValueAttr();
			this.valueKeyGetter = new AttrGetter(accessor.domType, valueKeyAttr.getName(), (Method)valueKeyAttr.getJavaMember(), null);
			this.valueGetter = new AttrGetter(accessor.domType, valueAttr.getName(), (Method)valueAttr.getJavaMember(), null);
			// When the accessor is not entity based, both attributes are also registered as
			// indexes under the target path.
			if(!accessor.isUseEntity()) {
				accessor.getIndex(valueKeyAttr.getName(), (AttrGetter)valueKeyGetter, targetPath);
				accessor.getIndex(valueAttr.getName(), (AttrGetter)valueGetter, targetPath);
			}
		}
	}
	
	public final IGetter getValueKeyGetter() {
		return this.valueKeyGetter;
	}
	
	public final void setIdGetter(Class<?> domJavaType) {
		// The getter name is "get" plus the capitalized id name; for example, "id" gives getId.
		String idName = MetamodelHelper.getEntityIdName(MetamodelHelper.getDomObjectName(domJavaType));
		this.idGetter = new AttrGetter(MetamodelHelper.getDomType(domJavaType), idName, 
				MetamodelHelper.getGetter("get" + PathNameUtil.capitalizeFirst(idName), domJavaType), null);
	}
	
	public final IGetter getIdGetter() {
		return this.idGetter;
	}
	
	/**
	 * This call resolves to the boolean overload below rather than back to this varargs method,
	 * because Java prefers a non-varargs match. additionalIds are ignored.
	 */
	public Object get(Object from, IServiceContext context, Object... additionalIds) {
		return get(from, context, isSingle);
	}
	
	public Object getSingle(Object from, IServiceContext context) {
		return get(from, context, true);
	}
	
	/**
	 * Nested getters look up the share for from by its parent key. An empty grouping yields null,
	 * and so does a key that has no rows. The parent key getter is called with a null context.
	 */
	protected Object get(Object from, IServiceContext context, boolean isSingle) {
		Object results = get(context, isSingle, false);
		if (this.parentKeyGetter == null) 
			return results;
		
		Map<Object, Object> resultsByKey = ((QueryGetterChild)results).resultsByKey;
		if (resultsByKey.isEmpty())
			return null;
		
		Object key = this.parentKeyGetter.get(from, null);
		return resultsByKey.get(key);
	}
	
	/**
	 * Nested getters reuse the child stored on the context, so their query runs once per context.
	 * Top-level getters create a new child on every call and return the rows or a value-key map
	 * instead of the child.
	 */
	public Object get(IServiceContext context, boolean isSingle, boolean isNotExecute) {
		QueryGetterChild queryGetterChild;
		if (this.parentKeyGetter != null) {
			queryGetterChild = context.getQueryGetterChild(this);
		} else 
			queryGetterChild = null;
		if (queryGetterChild == null) {
			queryGetterChild = new QueryGetterChild();

			// One-element out parameter that the accessor fills with the query text.
			String returnQueryStr[] = new String[1];
			// Ancestor restrictors are collected before the query because they are passed into it.
			queryGetterChild.addAncestorRestrictors(context);
			long queryTime = 0;
			if (Processor.LOG_TIME_EXT_THRESHOLD > 0)
				 queryTime = System.currentTimeMillis();
			// Results already cached in the context are returned as they are, with no grouping and
			// no child registration.
			List<?> results = context.getResults(this);
			if (results != null) {
				if (isRestrictorQueryGetter) returnQueryStr[0] = QueryDef.getUseQueryStr(accessor, getRestrictorRequests(this.restrictorQueryGetter), queryGetterChild.getAncestorRestrictors(), context.getExternalParameterValues(), context.isPositionalParameters(), true);
				return results;
				
			} else 
				results = accessor.getResult(getRestrictorRequests(this.restrictorQueryGetter), returnQueryStr, queryGetterChild.getAncestorRestrictors(), context.getIds(this.restrictorQueryGetter), context.getExternalParameterValues(), context.isPositionalParameters(), true, this.isRestrictorQueryGetter, isNotExecute);
			results = context.setResults(this, results);
			if (Processor.LOG_TIME_EXT_THRESHOLD > 0)
				context.addQueryTime(System.currentTimeMillis() - queryTime);
			// The query string and child are stored before the isNotExecute exit, so dependents
			// can still build ancestor restrictors from a query that was prepared but not run.
			queryGetterChild.queryStr = returnQueryStr[0];
			context.setQueryGetterChild(this, queryGetterChild);
			
			if (isNotExecute)
				return null;
			
			if (valueKeyGetter != null) {
				this.setKeyValues(results, queryGetterChild.resultsByKey);
				if(this.parentKeyGetter == null)
					return queryGetterChild.resultsByKey;
			}

			if (parentKeyGetter == null)  //Main EntityDomX object
				return results;
			
			// Inverse relations map each key to one row, other relations to a list of rows;
			// value-key results were already grouped above.
			if (isSingle && valueKeyGetter == null)
				this.setSingle(results, queryGetterChild.resultsByKey);
			else
				if(valueKeyGetter == null)
					this.set(results, queryGetterChild.resultsByKey);
		} 
		
		return queryGetterChild;
	}
		
	/**
	 * Rows sharing a child key are grouped only while they are adjacent, so rows must arrive
	 * ordered by that key. For example, keys A,A,B give {A:[r1,r2], B:[r3]}, while A,B,A leave A
	 * mapped to [r3] only. Null rows and null keys are skipped.
	 */
	protected void set(List<?> results, Map<Object, Object> resultsByKey) {
		List<Object> resultList = null;
		Object key = null;
		Object k;
		for (Object result : results) {
			if (result == null)
				continue;
			k = this.childKeyGetter.get(result, null);
			if (k == null)
				continue;
			if (!k.equals(key)) {
				// On the first key change, key and resultList are still null, and addResultsByKey
				// ignores the null key.
				this.addResultsByKey(key, resultList, resultsByKey);
				key = k;
				resultList = new ArrayList<Object>();
			}
			resultList.add(result);
		}
		// Flushes the last group, which the loop itself never stores.
		this.addResultsByKey(key, resultList, resultsByKey);
	}
	
	/**
	 * Without a child key, the rows form one flat value-key to value map. With a child key, each
	 * key gets its own map under the same adjacency rule as set. A repeated value key keeps its
	 * last value.
	 */
	protected final void setKeyValues(List<?> results, Map<Object, Object> resultsByKey) {
		Map<Object, Object> valuesByValueKey = null;
		Object key = null;
		Object k;
		for (Object result : results) {
			if (result == null)
				continue;
			if (this.childKeyGetter == null)
				resultsByKey.put(this.valueKeyGetter.get(result, null), this.valueGetter.get(result, null));
			else {
				k = this.childKeyGetter.get(result, null);
				if (k == null)
					continue;
				if (!k.equals(key)) {
					this.addResultsByKey(key, valuesByValueKey, resultsByKey);
					key = k;
					valuesByValueKey = new HashMap<Object, Object>();
				}
				valuesByValueKey.put(this.valueKeyGetter.get(result, null), this.valueGetter.get(result, null));
			}
		}
		if (this.childKeyGetter != null)
			this.addResultsByKey(key, valuesByValueKey, resultsByKey);
	}
	
	/**
	 * Maps each row's child key to the row itself; a later row with the same key replaces the
	 * earlier one.
	 */
	protected final void setSingle(List<?> results, Map<Object, Object> resultsByKey) {
		for (Object result : results) {
			this.addResultsByKey(this.childKeyGetter.get(result, null), result, resultsByKey);
		}
	}
	
	/**
	 * Collects each accessor in the chain, starting from the nearest restrictor, and returns null
	 * rather than an empty list when there is no restrictor.
	 */
	private final List<GETRequest> getRestrictorRequests(QueryGetter restrictorQueryGetter) {
		List<GETRequest> restrictorRequests = null;
		while (restrictorQueryGetter != null) {
			if (restrictorRequests == null) 
				restrictorRequests = new ArrayList<GETRequest>();
			restrictorRequests.add(restrictorQueryGetter.accessor);
			restrictorQueryGetter = restrictorQueryGetter.restrictorQueryGetter;
		}
		return restrictorRequests;
	}
	
	/**
	 * Null keys are never stored, which keeps unkeyed rows and the initial empty group out of the
	 * map.
	 */
	private final void addResultsByKey(Object key, Object results, Map<Object, Object> resultsByKey) {
		if (key != null)
			resultsByKey.put(key, results);
	}
	
	public final IGetter getParentKeyGetter() {
		return this.parentKeyGetter;
	}
	
	public final IGetter getChildKeyGetter() {
		return this.childKeyGetter;
	}
	
	public IGetter copy() {
		return new QueryGetter(this);
	}

	@Override
	public MetamodelHelper.DomTypeExt getDomType() {
		return this.accessor.domType;
	}
	
	public final String getAttrName() {
		return null;
	}
	
	/**
	 * Per-context state of one QueryGetter: rows grouped by key, the query text it ran, and the
	 * ancestor restrictors added before it ran.
	 */
	public class QueryGetterChild {
		
		public Map<Object, Object> resultsByKey;
		/**
		 * Starts as the shared EMPTY_STRINGS list and is replaced on the first add, tested by
		 * identity, so nothing is ever added to the shared list.
		 */
		private List<String> ancestorRestrictors = DAORequest.EMPTY_STRINGS;
		public String queryStr;
		public String ancestorRestrictor;
		
		public QueryGetterChild() {
			this.resultsByKey = new HashMap<Object, Object>();
		}
		
		/**
		 * Does nothing when there is no restrictor, or when the restrictor has stored no query
		 * string on this context yet. Otherwise the restrictor's accessor builds a restrictor from
		 * that string and this accessor's result entity name; it is kept on the restrictor's child
		 * and added here.
		 */
		public void addAncestorRestrictors(IServiceContext context) {
			if (QueryGetter.this.restrictorQueryGetter != null) {
				QueryGetterChild restrictorQueryGetterChild = context.getQueryGetterChild(QueryGetter.this.restrictorQueryGetter);
				if (restrictorQueryGetterChild == null || restrictorQueryGetterChild.queryStr == null)
					return;
				restrictorQueryGetterChild.ancestorRestrictor = 
						QueryGetter.this.restrictorQueryGetter.accessor.getAncestorRestrictor(restrictorQueryGetterChild.queryStr, 
								QueryGetter.this.accessor.getResultEntityName());
				addAncestorRestrictor(restrictorQueryGetterChild.ancestorRestrictor);
			}
		}
		
		public void addAncestorRestrictor(String ancestorRestrictor) {
			if (this.ancestorRestrictors == DAORequest.EMPTY_STRINGS) {
				this.ancestorRestrictors = new ArrayList<String>();
			}
			if (BindingDef.IS_LOG_EXECUTE)
				MessageController.log(FQCN, 1000, "ADD ANCESTOR RESTRICTOR [" + ancestorRestrictor + "] TO " + QueryGetter.this.accessor, 10);
			this.ancestorRestrictors.add(ancestorRestrictor);
		}
		
		/**
		 * Reassigns the shared empty list instead of clearing, so a list already handed out stays
		 * unchanged.
		 */
		public void clearAncestorRestrictors() {
			this.ancestorRestrictors = DAORequest.EMPTY_STRINGS;
		}
		
		public List<String> getAncestorRestrictors() {
			return this.ancestorRestrictors;
		}
	}
}
