/*
 * Builds, registers and runs JPA queries generated from GET and UPDATE request objects, and keeps
 * per-query execution statistics. A request is turned into a string key, and a QueryDef is either
 * looked up under that key or built from the QueryBuilderExt that QueryGenerator returns. To
 * execute, the stored query text has its external parameter values processed in, a Query is
 * created on the entity manager of the entity's persistence unit, and internal, external and
 * restrictor parameters are bound. The result then comes from the entity's value cache, from
 * DAOOperationalCache, or from running the Query directly. Static flags shared by every instance
 * turn query logging on and can suppress execution, in which case reads return null and updates
 * return -1.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilderExt;
import com.syvitra.framework.runtime.jpqlgen.QueryGenerator;
import com.syvitra.framework.runtime.masterCache.DAOMasterCache;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

/**
 * Holds one generated query with its paging, locking, caching and typing options. Parameter
 * binding is inherited from Params, which this class supplies through its decorateQuery,
 * getValueParamDetails and isLog overrides.
 */
public class QueryDef extends Params
{	public static final Map<String, QueryDef> QUERY_DEFS_BY_NAME = new HashMap<String, QueryDef>();
	/**
	 * Row indexes into the statistics arrays. getIndex counts cacheable queries under master and
	 * all others under operational.
	 */
	public static final int I_OPERATIONAL = 0;
	public static final int I_MASTER = 1;
	/**
	 * Initial length of each statistics row, and also the step by which a row grows once an
	 * ordinal no longer fits.
	 */
	private static final int DELTA = 5000;
	/**
	 * Execution counts, indexed first by category and then by query ordinal.
	 */
	private static long[][] NUM_EXEC = new long[2][DELTA];
	private static long[][] NUM_HITS = new long[2][DELTA];
	/**
	 * When set, queries are still generated and their parameters bound, but nothing is run: reads
	 * return null and updates return -1.
	 */
	private static boolean isNotExecute;
	private static boolean isLogQuery;
	/**
	 * Next ordinal to hand out. It starts at 0 and is only advanced inside the synchronized
	 * addQueryDef.
	 */
	private static int maxOrdinal;
	private int ordinal;
	private final Class<? extends IEntity> entityJavaType;
	private final String entityTypeName;
	private final String persistenceUnitName;
	private final String strQuery;	
	private final LockModeType lockMode;
	private final String skipParamName;
	/**
	 * When true, decorateQuery folds the skip value into the row limit instead of using it as an
	 * offset.
	 */
	private boolean isUseSkipParamForMaxResultsOnly;
	private int firstResult;
	private final String topParamName;
	/**
	 * A value of -1 means no row limit; decorateQuery and getValueParamDetails both test for it.
	 */
	private int maxResults;
	private final boolean isTypedQuery; // is result of getResultList type-parameterized or not
	private final boolean isCacheable;
	private final boolean isAggregateQuery;
	/**
	 * True exactly when valueCache is non-null.
	 */
	private final boolean isUseValueCache;
	private final DAOMasterCache valueCache;
	/**
	 * Select items in clause order; orderAttrNames maps requested attribute names to positions in
	 * this list.
	 */
	private final List<String> selectList;

	public QueryDef(String resultEntityName, String strQuery,
			String[] internalParmNamesByRequestParmOrder,
			Class<?>[] internalParmTypesByRequestParmOrder, 
			String ancestorIdsParmName,
			Map<Params.ParamCategory, Map.Entry<String, Object>[]> derivedParameterAttrNamesByName,
			Map.Entry<String, SimpleTypeUtil.SimpleType>[] externalParmSimpleTypesByName,
			String[] externalParamNamesByOrdinal,
			List<String> selectList,
			boolean isCacheable,		
			LockModeType lockMode,			
			String skipParamName,
			boolean isUseSkipParamForMaxResultsOnly,
			int firstResult,
			String topParamName,
			int maxResults,
			boolean isTypedQuery,
			boolean isAggregateQuery,
			boolean isUseStubValuesForSkipTopParms)
	{	super(resultEntityName, internalParmNamesByRequestParmOrder, internalParmTypesByRequestParmOrder, ancestorIdsParmName, derivedParameterAttrNamesByName, externalParmSimpleTypesByName, externalParamNamesByOrdinal, isUseStubValuesForSkipTopParms);
		this.selectList = selectList;
		this.entityTypeName = resultEntityName;
		// Resolved once from the metamodel so that getQuery(String) can create typed queries
		// against this class.
		this.entityJavaType = (Class<? extends IEntity>) MetamodelHelper.getDomType(resultEntityName).getJavaType();
		this.persistenceUnitName = MetamodelHelper.getPersistenceUnitName(resultEntityName);
		this.strQuery = strQuery;
		this.isCacheable = isCacheable;
		this.lockMode = lockMode;
		this.skipParamName = skipParamName;
		this.isUseSkipParamForMaxResultsOnly = isUseSkipParamForMaxResultsOnly;
		this.firstResult = firstResult;
		this.topParamName = topParamName;
		this.maxResults = maxResults;
		this.isTypedQuery = isTypedQuery;
		this.isAggregateQuery = isAggregateQuery;
		// valueCacheParmDetails is inherited from Params. Only when it is non-null does this query
		// use the entity type's value cache, which then answers reads instead of the database.
		this.valueCache = valueCacheParmDetails != null ? MetamodelHelper.getEntityType(resultEntityName).valueCache : null;
		this.isUseValueCache = valueCache != null;
	}
	
	/**
	 * With a value cache, the external values are converted into cache keys and no Query is
	 * created. Otherwise the Query is built with positional external values and run; more than one
	 * row raises DAOException.
	 */
	public static Object getSingleResult(QueryDef queryDef, Object... externalParmValues)
	{	if (queryDef.isUseValueCache)
			return queryDef.getSingleResult(queryDef.getValueCacheParmValues(externalParmValues, false, queryDef.isUseValueCache, queryDef.strQuery));
		Query query = queryDef.getQuery(externalParmValues, false);
		return !isNotExecute ? getSingleResult(query, false) : null;
	}
	
	/**
	 * Same as the previous overload, but first resolves the QueryDef from the request and also
	 * binds the request's internal parameter values.
	 */
	public static Object getSingleResult(GETRequest request, Object... externalParmValues)
	{	QueryDef queryDef = getQueryDef(request);
		if (queryDef.isUseValueCache)
			return queryDef.getSingleResult(queryDef.getValueCacheParmValues(queryDef, request.getInternalParmValues(false), queryDef.isUseValueCache, queryDef.strQuery, externalParmValues));
		Query query = getQuery(queryDef, request.getInternalParmValues(false), externalParmValues);
		return !isNotExecute ? getSingleResult(query, false) : null;
	}

	/**
	 * External values come as name/value pairs, read either by name or by position.
	 * isUseFirstWhenMany turns a non-unique result into the first row instead of an exception.
	 */
	public static Object getSingleResult(GETRequest request, Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, boolean isUseFirstWhenMany)
	{	QueryDef queryDef = getQueryDef(request);
		if (queryDef.isUseValueCache)
			return queryDef.getSingleResult(queryDef.getValueCacheParmValues(queryDef, request.getInternalParmValues(false), externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, queryDef.strQuery));
		Query query = getQuery(queryDef, request.getInternalParmValues(false), externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters);
		return !isNotExecute ? getSingleResult(query, isUseFirstWhenMany) : null;
	}
	
	/**
	 * Value-cache lookup for a single row. Slot 0 of each valueCacheParmDetails row holds the
	 * attribute name, which is paired in order with the computed value. Only 1 to 3 parameters are
	 * handled; any other count throws DAOException.
	 */
	private Object getSingleResult(Object[] valueCacheParmValues)
	{	int nParms = valueCacheParmDetails.length;		
		if (nParms == 1)
			return valueCache.getSingle(valueCacheParmDetails[0][0], valueCacheParmValues[0]);
		else if (nParms == 2)
			return valueCache.getSingle(valueCacheParmDetails[0][0], valueCacheParmValues[0], valueCacheParmDetails[1][0], valueCacheParmValues[1]);
		else if (nParms == 3)
			return valueCache.getSingle(valueCacheParmDetails[0][0], valueCacheParmValues[0], valueCacheParmDetails[1][0], valueCacheParmValues[1], valueCacheParmDetails[2][0], valueCacheParmValues[2]);
		else
			throw new DAOException("More than 3 parameters");
	}
	
	public static List<?> getResult(QueryDef queryDef, Object... externalParmValues)
	{	return getResult(queryDef, (String[]) null, externalParmValues);
	}
	
	/**
	 * The operational cache is used only when it is enabled globally and the query is not
	 * cacheable. In that branch DAOOperationalCache receives the Query, the ordinal that
	 * identifies the query, and the attribute names reordered to match the select list.
	 */
	public static List<?> getResult(QueryDef queryDef, String[] attrNames, Object... externalParmValues)
	{	if (!queryDef.isAllowOperationalCache())
		{	Query query = queryDef.getQuery(externalParmValues, false);
			// With a value cache the Query built above is not executed; the rows come from the
			// cache.
			return queryDef.isUseValueCache ? queryDef.getResult(queryDef.getValueCacheParmValues(externalParmValues, false, queryDef.isUseValueCache, queryDef.strQuery))
					: (!isNotExecute ? query.getResultList() : null);
		}
		else
		{	Query query = queryDef.getQuery(externalParmValues, false);
			return !isNotExecute ? DAOOperationalCache.get(queryDef.getEntityJavaType(), query, queryDef.ordinal, queryDef.orderAttrNames(attrNames)) : null;
		}
	}
	
	public static List<?> getResult(GETRequest request, String[] attrNames)
	{	return getResult(request, attrNames, (Object[]) null);
	}
	
	/**
	 * Request-based variant. The request's internal values are bound after the external ones, and
	 * the value cache takes precedence over direct execution.
	 */
	public static List<?> getResult(GETRequest request, String[] attrNames, Object... externalParmValues)
	{	QueryDef queryDef = getQueryDef(request);
		if (!queryDef.isAllowOperationalCache())
		{	if (queryDef.isUseValueCache)
				return queryDef.getResult(queryDef.getValueCacheParmValues(queryDef, request.getInternalParmValues(false), queryDef.isUseValueCache, queryDef.strQuery, externalParmValues));
			Query query = getQuery(queryDef, request.getInternalParmValues(false), externalParmValues);
			return !isNotExecute ? query.getResultList() : null;
		}
		else
		{	Query query = getQuery(queryDef, request.getInternalParmValues(false), externalParmValues);
			return !isNotExecute ? DAOOperationalCache.get(queryDef.getEntityJavaType(), query, queryDef.ordinal, queryDef.orderAttrNames(attrNames)) : null;
		}
	}
	
	public static List<?> getResult(
			GETRequest request, 
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters,
			boolean isNotExecute, String... attrNames)
	{	return getResult(request, null, null, null, null, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, isNotExecute, attrNames);
	}
	
	/**
	 * Restrictor requests extend both the registry key and the query. When ancestorIds are given
	 * they replace restrictor binding. If returnQueryStr is non-null, its element 0 receives the
	 * processed query string. A true isNotExecute argument always leads to the operational-cache
	 * branch, which builds the Query and the string but runs nothing.
	 */
	public static List<?> getResult(
			GETRequest request,  
			List<GETRequest> restrictorRequests,
			String[] returnQueryStr,
			List<String> ancestorRestrictors,
			List<?> ancestorIds,
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters,
			boolean isNotExecute, String... attrNames)
	{	QueryDef queryDef = getQueryDef(request, restrictorRequests, ancestorRestrictors);		
		List<QueryDef> restrictorQueryDefs = getRestrictorQueryDefs(restrictorRequests, ancestorRestrictors);
		if (!queryDef.isAllowOperationalCache() && !isNotExecute)
			return getResult(request, queryDef, restrictorRequests, restrictorQueryDefs, returnQueryStr, ancestorIds, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters);
		else
		{	List<List<Object>> restrictorInternalParmValues = getRestrictorInternalParmValues(restrictorRequests);
			Object[] query = getQuery(queryDef, request.getInternalParmValues(false), restrictorQueryDefs, restrictorInternalParmValues, ancestorIds, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters); 
			if (returnQueryStr != null)
				returnQueryStr[0] = (String) query[1];
			// Both the argument and the class-wide flag must be clear for the query to run.
			return !isNotExecute && !QueryDef.isNotExecute ? DAOOperationalCache.get(queryDef.getEntityJavaType(), (Query) query[0], queryDef.ordinal, queryDef.orderAttrNames(attrNames)) : null;
		}
	}
	
	public static List<?> getResult(
			GETRequest request,
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters,
			String[] attrNames, Class<? extends IEntity>[] entityJavaTypes, BitSet[] isUseAttrNames)
	{	return getResult(request, null, null, null, null, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, attrNames, entityJavaTypes, isUseAttrNames);
	}

	/**
	 * Variant for multi-entity rows. entityJavaTypes and one BitSet per type tell the operational
	 * cache which requested attributes belong to each entity; see getUseAttrNames.
	 */
	public static List<?> getResult(
			GETRequest request,  
			List<GETRequest> restrictorRequests,
			String[] returnQueryStr,
			List<String> ancestorRestrictors,
			List<?> ancestorIds,
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters,
			String[] attrNames, Class<? extends IEntity>[] entityJavaTypes, BitSet[] isUseAttrNames)
	{	QueryDef queryDef = getQueryDef(request, restrictorRequests, ancestorRestrictors);
		List<QueryDef> restrictorQueryDefs = getRestrictorQueryDefs(restrictorRequests, ancestorRestrictors);
		if (!queryDef.isAllowOperationalCache())
			return getResult(request, queryDef, restrictorRequests, restrictorQueryDefs, returnQueryStr, ancestorIds, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, attrNames, entityJavaTypes, isUseAttrNames);
		else
		{	List<List<Object>> restrictorInternalParmValues = getRestrictorInternalParmValues(restrictorRequests);			
			Object[] query = getQuery(queryDef, request.getInternalParmValues(false), restrictorQueryDefs, restrictorInternalParmValues, ancestorIds, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters); 
			if (returnQueryStr != null)
				returnQueryStr[0] = (String) query[1];
			// The aggregate flag is passed along so the cache can treat grouped or aggregated rows
			// differently from entity rows.
			return !isNotExecute ? DAOOperationalCache.get(entityJavaTypes, (Query) query[0], queryDef.ordinal, queryDef.isAggregateQuery, getUseAttrNames(queryDef, attrNames, isUseAttrNames)) : null;
		}
	}

	/**
	 * Direct execution path, used when the operational cache is not allowed. The value cache still
	 * wins when present; otherwise the Query is built, all parameters are bound and it is run.
	 */
	public static List<?> getResult(
			GETRequest request, QueryDef queryDef, 
			List<GETRequest> restrictorRequests,			
			List<QueryDef> restrictorQueryDefs,
			String[] returnQueryStr,
			List<?> ancestorIds,
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters)
	{	if (queryDef.isUseValueCache)
			return queryDef.getResult(
				queryDef.getValueCacheParmValues(queryDef, request.getInternalParmValues(false), externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, queryDef.strQuery));
		else
		{	List<List<Object>> restrictorInternalParmValues = getRestrictorInternalParmValues(restrictorRequests); 
			Object[] query = getQuery(queryDef, request.getInternalParmValues(false), restrictorQueryDefs, restrictorInternalParmValues, ancestorIds, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters);
			if (returnQueryStr != null)
				returnQueryStr[0] = (String) query[1];
			Query useQuery  = (Query) query[0];
			// 0 and -1 are the request's no-skip and no-limit values, so they leave the paging
			// already on the Query untouched.
			if (request.getFirstResult() != 0)
				useQuery.setFirstResult(request.getFirstResult());
			if (request.getMaxResults() != -1)
				useQuery.setMaxResults(request.getMaxResults());
			return !isNotExecute ? useQuery.getResultList() : null;
		}
	}
	
	/**
	 * Same as the previous method, except that without a value cache the rows are read through the
	 * operational cache, keyed by ordinal, with per-entity attribute selection.
	 */
	public static List<?> getResult(
			GETRequest request, QueryDef queryDef, 
			List<GETRequest> restrictorRequests,			
			List<QueryDef> restrictorQueryDefs,
			String[] returnQueryStr,
			List<?> ancestorIds,
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters,
			String[] attrNames, Class<? extends IEntity>[] entityJavaTypes, BitSet[] isUseAttrNames)
	{	if (queryDef.isUseValueCache)
			return queryDef.getResult(
				queryDef.getValueCacheParmValues(queryDef, request.getInternalParmValues(false), externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, queryDef.strQuery));
		else
		{	List<List<Object>> restrictorInternalParmValues = getRestrictorInternalParmValues(restrictorRequests);
			Object[] query = getQuery(queryDef, request.getInternalParmValues(false), restrictorQueryDefs, restrictorInternalParmValues, ancestorIds, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters);
			if (returnQueryStr != null)
				returnQueryStr[0] = (String) query[1];
			return !isNotExecute ? DAOOperationalCache.get(entityJavaTypes, (Query) query[0], queryDef.ordinal, queryDef.isAggregateQuery, getUseAttrNames(queryDef, attrNames, isUseAttrNames)) : null;
		}
	}
	
	/**
	 * Builds one QueryDef per restrictor, each keyed with the whole restrictor list, in request
	 * order so that index i matches getRestrictorInternalParmValues. Null input gives null.
	 */
	private static List<QueryDef> getRestrictorQueryDefs(List<GETRequest> restrictorRequests, List<String> ancestorRestrictors)
	{	if (restrictorRequests == null)
			return null;
		List<QueryDef> restrictorQueryDefs = new ArrayList<QueryDef>();
		for (GETRequest restrictorRequest : restrictorRequests)	
			restrictorQueryDefs.add(getQueryDef(restrictorRequest, restrictorRequests, ancestorRestrictors));
		return restrictorQueryDefs;	
	}
	
	/**
	 * Collected in the same order as the restrictor requests so that index-based pairing in
	 * getQuery holds.
	 */
	private static List<List<Object>> getRestrictorInternalParmValues(List<GETRequest> restrictorRequests)
	{	if (restrictorRequests == null)
			return null;
		List<List<Object>> restrictorInternalParmValues = new ArrayList<List<Object>>();
		for (GETRequest restrictorRequest : restrictorRequests)	
			restrictorInternalParmValues.add(restrictorRequest.getInternalParmValues(false));
		return restrictorInternalParmValues;
	}
	
	/**
	 * Returns the query text with the external parameter values processed into it, without
	 * creating or running a Query.
	 */
	public static String getUseQueryStr(
			GETRequest request,
			List<GETRequest> restrictorRequests,
			List<String> ancestorRestrictors,
			Map.Entry<String, Object>[] externalParameterValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters)
	{	QueryDef queryDef = getQueryDef(request, restrictorRequests, ancestorRestrictors);
		return queryDef.processParameterValue(null, externalParameterValues, isPositionalExternalParameters, isIgnoreExtraParameters, queryDef.strQuery);
	}
	
	private String[] orderAttrNames(String[] attrNames)
	{	return orderAttrNames(attrNames, null, true);
	}
	
	/**
	 * Places each requested name at the position of its select item. The result therefore has
	 * selectList.size() slots, with null wherever no name maps. A trailing coalesce or
	 * aggregate-function segment is stripped first and kept as f, so the name is matched against
	 * the function-decorated select item. When a BitSet is given, only names whose bit is set are
	 * placed. Null or empty input is returned unchanged.
	 */
	private String[] orderAttrNames(
			String[] attrNames, BitSet isUseAttrNames, boolean isConcatenate)
	// 	WARNING: same names can be in more than one queries, concatenation is used to distinguish
	// if SELECT used attr names, then the SELECT clause contains concatenated names	
	{	if (attrNames == null || attrNames.length == 0)
			return attrNames;
		String[] orderedAttrNames = new String[selectList.size()];
		
		for (int n = attrNames.length, i = 0; i < n; i++)
		{	String pathName = attrNames[i];
			Object f = null;
			String candidateFunctionName = PathNameUtil.parseLastName(pathName);
			if ("coalesce".equalsIgnoreCase(candidateFunctionName))
			{	f = "coalesce";
				pathName = PathNameUtil.trimLastName(pathName);
			}
			else
			{	f = QueryGenerator.getAggregateFunction(candidateFunctionName);
				if (f != null)
					pathName = PathNameUtil.trimLastName(pathName);
			}
			// Three tries, stopping at the first hit: the requested form, then the opposite
			// concatenation, then the name with its first segment removed. Each placed name must
			// match a select item in one of these forms.
			if (isUseAttrNames == null || isUseAttrNames.get(i))
			{	int index = getIndex(pathName, f, isConcatenate, false);
				if (index == -1)
					index = getIndex(pathName, f, !isConcatenate, false);
				if (index == -1)
					index = getIndex(pathName, f, false, true);				
				orderedAttrNames[index] = pathName;
			}
		}
		return orderedAttrNames;
	}
	
	/**
	 * Builds a candidate select item and looks it up. With concatenation, the entity type name is
	 * prefixed through PathNameUtil.concatPathNames. With trimming, a dotted name loses everything
	 * up to and including its first dot, so "customer.name" becomes "name". QueryBuilder.decorate
	 * applies f when it is set. Returns -1 when the item is absent.
	 */
	private int getIndex(String selectName, Object f, boolean isConcatenate, boolean isTrim)
	{	return selectList.indexOf(QueryBuilder.decorate(
			isConcatenate ? 
					PathNameUtil.concatPathNames(entityTypeName, selectName)
					: (isTrim && selectName.contains(".") ? selectName.substring(selectName.indexOf(".") +1) : selectName),  
			f != null ? new Object[]{f} : null));
	}
	
	/**
	 * Produces one row per BitSet, each with attrNames.length slots; row 0 orders with
	 * concatenation and the other rows without it. Example: attrNames ["a","b"] and select list
	 * ["b","a"] give ordered ["b","a"] and the map b→0, a→1. Then j=0 ("a") gives k=1, so slot 1
	 * holds "a" if bit 0 is set and null otherwise. The loops read orderedAttrNames up to
	 * attrNames.length, so the select list needs at least that many items.
	 */
	private static String[][] getUseAttrNames(QueryDef queryDef, String[] attrNames, BitSet[] isUseAttrNames)
	{	if (attrNames == null)
			return (String[][])  null;
		String[][] useAttrNames = new String[isUseAttrNames.length][attrNames.length];
		for (int i = 0; i < isUseAttrNames.length; i ++)
		{	String[] orderedAttrNames = queryDef.orderAttrNames(
				attrNames, isUseAttrNames[i], i == 0);
			// first element is master, it uses concatenation
			// make map attribute name -> ordinal
			Map<String, Integer> attrNameOrdinals = new HashMap<String, Integer>();
			for (int j = 0; j < attrNames.length; j++)
			{	if (orderedAttrNames[j] != null)
					attrNameOrdinals.put(orderedAttrNames[j], j);
			}
			// map attrNames to ordinals
			for (int j = 0; j < attrNames.length; j++)
			{	Integer k =  attrNameOrdinals.get(attrNames[j]);		
				if (k != null)								
					useAttrNames[i][k.intValue()] = isUseAttrNames[i].get(j) ? orderedAttrNames[k.intValue()] : null;
			}
		}
		return useAttrNames;
	}
	
	/**
	 * Value-cache lookup for a list. With 0 parameters the whole cache content is returned; 1 to 3
	 * parameters pair names and values as in the single-row lookup.
	 */
	private List<?> getResult(Object[] valueCacheParmValues)
	{	int nParms = valueCacheParmDetails.length;		
		if (nParms == 0)
			return valueCache.get();
		else if (nParms == 1)
			return valueCache.get(valueCacheParmDetails[0][0], valueCacheParmValues[0]);
		else if (nParms == 2)
			return valueCache.get(valueCacheParmDetails[0][0], valueCacheParmValues[0], valueCacheParmDetails[1][0], valueCacheParmValues[1]);
		else if (nParms  == 3)
			return valueCache.get(valueCacheParmDetails[0][0], valueCacheParmValues[0], valueCacheParmDetails[1][0], valueCacheParmValues[1], valueCacheParmDetails[2][0], valueCacheParmValues[2]);
		else
			throw new DAOException("More than 3 parameters");
	}
	
	/**
	 * Resolves the combined update/select QueryDef, binds the external values positionally and
	 * then the internal ones, and runs executeUpdate, which returns the affected row count.
	 */
	public static int update(UPDATERequest updateRequest, GETRequest selectRequest, Object... externalParmValues)
	{	QueryDef queryDef = getQueryDef(selectRequest, null, updateRequest);
		Query query = queryDef.getQuery(externalParmValues, false); 
		setInternalParmValues(queryDef, query, getInternalParmValuesByRequestParmOrder(updateRequest, selectRequest), null, null);
		return !isNotExecute ? query.executeUpdate() : -1; 
	}
	
	public static int update(
			UPDATERequest updateRequest, GETRequest selectRequest, 
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters)
	{	QueryDef queryDef = getQueryDef(selectRequest, null, updateRequest);
		// Element 0 of the returned pair is the Query; the processed string in element 1 is not
		// needed here.
		Query query = (Query) queryDef.getQuery(externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters)[0]; 
		setInternalParmValues(queryDef, query, getInternalParmValuesByRequestParmOrder(updateRequest, selectRequest), null, null);
		return !isNotExecute ? query.executeUpdate() : -1;
	}
	
	/**
	 * Update-request values come first, followed by the select-request values. Binding follows
	 * request parameter order, so this concatenation order matters.
	 */
	public static List<Object> getInternalParmValuesByRequestParmOrder(UPDATERequest updateRequest, GETRequest selectRequest)
	{	List<Object> internalParmValues = updateRequest.getInternalParmValues(true);
		internalParmValues.addAll(selectRequest.getInternalParmValues(false));
		return internalParmValues;
	}
	
	/**
	 * Builds a new QueryDef directly, skipping the registry lookup, so that
	 * isUseStubValuesForSkipTopParms can be passed through. paramValuesByName supplies values for
	 * parameters bound by name.
	 */
	public static Object[] createQueryExt(
			GETRequest request, boolean isUseStubValuesForSkipTopParms, Map<String, Object> paramValuesByName, Object... externalParmValues)
	{	QueryDef queryDef = createQueryDef(request, null, isUseStubValuesForSkipTopParms);
		return getQueryExt(queryDef, request.getInternalParmValues(false), paramValuesByName, externalParmValues);
	}
	
	public static Object[] getQueryExt(GETRequest request, Object... externalParmValues)
	{	QueryDef queryDef = getQueryDef(request);
		return getQueryExt(queryDef, request.getInternalParmValues(false), null, externalParmValues);
	}
	
	/**
	 * Returns {Query, processed query string}. External and named values are set while the Query
	 * is built; the internal values are bound afterwards.
	 */
	private static Object[] getQueryExt(QueryDef queryDef, List<Object> internalParmValuesByRequestParmOrder, Map<String, Object> paramValuesByName, Object... externalParmValues)
	{	Object[] queryExt = queryDef.getQueryExt(externalParmValues, paramValuesByName, false);
		setInternalParmValues(queryDef, (Query) queryExt[0], internalParmValuesByRequestParmOrder, null, paramValuesByName);
		return queryExt;
	}
	
	/**
	 * The query text is processed with the external values before the Query is created, because
	 * the processed text is what gets parsed.
	 */
	private Object[] getQueryExt(Object[] externalParmValues, Map<String, Object> paramValuesByName, boolean isIgnoreExtraParameters)
	{	String useStrQuery = processParameterValues(externalParmValues, strQuery, isUseValueCache);
		Query query = getQuery(useStrQuery);
		setNonInternalParameters(query, null, externalParmValues, paramValuesByName, isIgnoreExtraParameters, true, true, strQuery);
		return new Object[]{query, useStrQuery};
	}
	
	private static Query getQuery(QueryDef queryDef, List<Object> internalParmValuesByRequestParmOrder, Object... externalParmValues)
	{	Query query = queryDef.getQuery(externalParmValues, false);
		setInternalParmValues(queryDef, query, internalParmValuesByRequestParmOrder, null, null);
		return query;
	}

	private static Query getQuery(
			QueryDef queryDef, List<Object> internalParmValues,
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters)
	{	return (Query) getQuery(queryDef, internalParmValues, null, null, null, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters)[0];  
	}
	
	/**
	 * Binds the main query's internal values. Then, only when no ancestorIds are given, each
	 * restrictor's internal and external values are bound onto the same Query, pairing
	 * restrictorQueryDefs with restrictorInternalParmValues by index.
	 */
	private static Object[] getQuery(
			QueryDef queryDef, List<Object> internalParmValues,
			List<QueryDef> restrictorQueryDefs,
			List<List<Object>> restrictorInternalParmValues,
			List<?> ancestorIds,
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters) 
	{	Object[] query = queryDef.getQuery(ancestorIds, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters);				
		setInternalParmValues(queryDef, (Query) query[0], internalParmValues, null, null);
		if (ancestorIds == null && restrictorQueryDefs != null)
		{	for (int n = restrictorQueryDefs.size(), i = 0; i < n; i++)
			{	QueryDef restrictorQueryDef = restrictorQueryDefs.get(i);
				List<Object> restrictorInternalParmVals = restrictorInternalParmValues.get(i);				
				setInternalParmValues(restrictorQueryDef, (Query) query[0], restrictorInternalParmVals, null, null);
				restrictorQueryDef.setNonInternalParameters((Query) query[0], null, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, true, false); 
			}
		}
		return query;
	}
	
	/**
	 * Positional variant that returns only the Query; the value-cache flag is passed into text
	 * processing.
	 */
	public Query getQuery(Object[] externalParmValues, boolean isIgnoreExtraParameters)
	{	String useStrQuery = processParameterValues(externalParmValues, strQuery, isUseValueCache);
		Query query = getQuery(useStrQuery);
		setNonInternalParameters(query, null, externalParmValues, null, isIgnoreExtraParameters, true, true, strQuery);
		return query;		
	}
		
	/**
	 * Name/value variant without ancestor ids. It returns the Query together with the processed
	 * text so that callers can report the text.
	 */
	public Object[] getQuery(
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters)
	{	String useStrQuery = processParameterValue(null, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, strQuery); 
		Query query = getQuery(useStrQuery);
		setNonInternalParameters(query, null, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, false, true);
		return new Object[]{query, useStrQuery};
	}
	
	/**
	 * Same as the previous method, but the ancestor ids are passed on for binding.
	 */
	public Object[] getQuery(
			List<?> ancestorIds, Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters)
	{	String useStrQuery = processParameterValue(null, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, strQuery);
		Query query = getQuery(useStrQuery);		
		setNonInternalParameters(query, ancestorIds, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, true, true);
		return new Object[]{query, useStrQuery};				
	}
	
	/**
	 * The EntityManager is taken from PersistenceContext for this entity's persistence unit.
	 * Untyped queries are created when the request builds an extended select clause; see
	 * createQueryDef.
	 */
	private Query getQuery(String strQuery)
	{	EntityManager em = PersistenceContext.getInstance().getEntityManager(persistenceUnitName);
		return isTypedQuery  ? em.createQuery(strQuery, entityJavaType) : em.createQuery(strQuery);
	}
		
	/**
	 * Applies the cacheability hint, the lock mode and the paging to a newly created Query. The
	 * log lines appear only when query logging is on.
	 */
	@Override
	public void decorateQuery(
			Query query, boolean isUseOperationalCache, 
			Map.Entry<String, Object>[] externalParmValues, boolean isPositionalExternalParameters)
	{	if (isUseOperationalCache && isLogQuery)
			MessageController.log(FQCN, 1000L, "Read only = true", 10);		
		if (isCacheable)
		{	if (isLogQuery)
				MessageController.log(FQCN, 1001L, "Cacheable = true", 10);	
			// The hint is a standard Hibernate query hint name that marks the query result as
			// cacheable.
			query.setHint("org.hibernate.cacheable", true); // equivalent of query.setCacheable(true)		
		}		
		if (lockMode != null)
		{	if (isLogQuery)
				MessageController.log(FQCN, 1002L, "Lock mode = " + lockMode, 10);
			query.setLockMode(lockMode);
		}

		// These locals start from the configured values. A named skip or top parameter replaces
		// them with the value found among the external parameters.
		int firstResult = this.firstResult;
		int maxResults = this.maxResults;
		if (skipParamName != null)
			firstResult = getSkipTopValue(skipParamName, -1, externalParmValues, isPositionalExternalParameters);
		if (firstResult > 0)
		{	if (isLogQuery)
				MessageController.log(FQCN, 1003L, "First result  = " + firstResult, 10);
			query.setFirstResult(firstResult);
		}
		
		if (topParamName != null)
		{	maxResults = getSkipTopValue(topParamName, -1, externalParmValues, isPositionalExternalParameters);
			// The skip is folded into the limit: skip 20 and top 10 give maxResults 30 and
			// firstResult 0, so the first 30 rows are fetched. This also overwrites the offset set
			// just above.
			if (isUseSkipParamForMaxResultsOnly)
			{	maxResults += firstResult;
				firstResult = 0;
				if (isLogQuery)
					MessageController.log(FQCN, 1003L, "First result  = " + firstResult, 10);
				query.setFirstResult(firstResult);
			}
		}
		if (maxResults != -1)
		{	if (isLogQuery)
				MessageController.log(FQCN, 1003L, "Max results = " + maxResults, 10);
			query.setMaxResults(maxResults);
		}
	}
	
	public static QueryDef getQueryDef(GETRequest request)
	{	return getQueryDef(request, (List<GETRequest>) null, null);
	}
	
	/**
	 * The key is the request string followed by ";" and each restrictor's string, so the same
	 * request with different restrictors gets a different entry. On a miss, a new QueryDef is
	 * built from the request.
	 */
	private static QueryDef getQueryDef(
			GETRequest request, 
			List<GETRequest> restrictorRequests,
			List<String> ancestorRestrictors)
	{	String key = request.toString();
		if (restrictorRequests != null)		
			for (GETRequest restrictorRequest : restrictorRequests)
				key += (";" + restrictorRequest.toString());
		QueryDef queryDef = QueryDef.getQueryDef(key);
		if (queryDef == null)
			queryDef = createQueryDef(request, ancestorRestrictors, false);
		return queryDef;
	}

	/**
	 * A request that builds an extended select clause yields an untyped query. A GROUP BY clause
	 * or any aggregate function marks the query as aggregate.
	 */
	public static QueryDef createQueryDef(GETRequest request, List<String> ancestorRestrictors, boolean isUseStubValuesForSkipTopParms)
	{	QueryBuilderExt qb = (QueryBuilderExt) QueryDef.generateQuery(request, ancestorRestrictors); 
		return new QueryDef(
				request.getResultEntityName(),	
				qb.getQuery(), 
				qb.getInternalParmNamesByRequestParmOrder(), qb.getInternalParmTypesByRequestParmOrder(),
				qb.getQueryAncestorIdsParmName(),
				qb.getQueryDerivedParameterValues(),
				qb.getQueryExternalParms(),
				qb.getQueryExternalParmNamesByOrdinal(),
				qb.getSelectList(),
				QueryDef.isCacheableQuery(request, null),
				request.getLockModeType(),
				request.getSkipParamName(),
				request.isUseSkipParamForMaxResultsOnly(),
				request.getFirstResult(),
				request.getTopParamName(),
				request.getMaxResults(),
				!request.isBuildSelectClauseExt(),
				qb.hasGroupByClause() || qb.hasAggregateFunction(),
				isUseStubValuesForSkipTopParms);
	}
	
	/**
	 * The key is the select request string followed directly by the update request string.
	 */
	public static QueryDef getQueryDef(
			GETRequest selectRequest, List<String> ancestorRestrictors,
			UPDATERequest updateRequest)
	{	String requestString = selectRequest.toString() + updateRequest.toString();
		QueryDef queryDef = QueryDef.getQueryDef(requestString);
		if (queryDef == null)
			queryDef = QueryDef.createQueryDef(selectRequest, ancestorRestrictors, updateRequest);
		return queryDef;
	}
	
	/**
	 * Update statements are not cacheable, not typed and have no skip or top parameters; -1 leaves
	 * the row count unlimited.
	 */
	public static QueryDef createQueryDef(GETRequest selectRequest, List<String> ancestorRestrictors, UPDATERequest updateRequest)
	{	QueryBuilderExt qb = (QueryBuilderExt) QueryDef.generateQuery(selectRequest, ancestorRestrictors, updateRequest); 
		return new QueryDef(
				updateRequest.getResultEntityName(),	
				qb.getQuery(), 
				qb.getInternalParmNamesByRequestParmOrder(), qb.getInternalParmTypesByRequestParmOrder(),
				qb.getQueryAncestorIdsParmName(),
				qb.getQueryDerivedParameterValues(),
				qb.getQueryExternalParms(),
				qb.getQueryExternalParmNamesByOrdinal(),
				qb.getSelectList(),				
				false,
				updateRequest.getLockModeType(),
				null,
				false,
				0,
				null,
				-1,
				false,			
				qb.hasGroupByClause() || qb.hasAggregateFunction(),
				false);
	}
		
	public static QueryBuilder generateQuery(GETRequest request)
	{	return generateQuery(request, (List<String>) null);
	}
	
	/**
	 * Generates the query text from the request using the shared request configuration, and logs
	 * the text when logging is on.
	 */
	public static QueryBuilder generateQuery(GETRequest request, List<String> ancestorRestrictors)
	{	QueryBuilder qb = QueryGenerator.generate(request, GETRequest.getRequestConfig(), ancestorRestrictors);
		if (isLogQuery)
			MessageController.log(FQCN, 1005L, "QUERY:  " + qb.getQuery(), 10);
		return qb;
	}
	
	public static QueryBuilder generateQuery(GETRequest selectRequest, List<String> ancestorRestrictors, UPDATERequest updateRequest)
	{	QueryBuilder qb = QueryGenerator.generate(updateRequest, selectRequest, GETRequest.getRequestConfig(), ancestorRestrictors);
		if (isLogQuery)
			MessageController.log(FQCN, 1006L, "QUERY:  " + qb.getQuery(), 10);
		return qb;
	}

	/**
	 * Called only from the synchronized addQueryDef, so ordinals come out consecutive and
	 * distinct.
	 */
	private void setOrdinal()
	{	ordinal = maxOrdinal++;
	}
	
	public static boolean isCacheble(Criteria criteria)
	{	return MetamodelHelper.getDomType(criteria.getResultEntityName()).isCacheable;
	}
	
	/**
	 * An explicit Boolean wins and null falls back to the entity type's flag; for example,
	 * Boolean.FALSE gives false even when the entity type is cacheable.
	 */
	public static boolean isCacheableQuery(Criteria criteria, Boolean isCacheable)
	{	return isCacheable != null && isCacheable.booleanValue() || isCacheable == null && isCacheble(criteria);
	}
	
	/**
	 * Cacheable queries rely on the cacheable query hint instead of the operational cache.
	 */
	private boolean isAllowOperationalCache()
	{	return DAOOperationalCache.IS_ENABLE && !isCacheable;			
	}
	
	/**
	 * No row gives null. More than one row either throws DAOException or, with isUseFirstWhenMany,
	 * returns the first row.
	 */
	private static Object getSingleResult(Query query, boolean isUseFirstWhenMany)
	{	try
		{	return query.getSingleResult();
		}
		// WARNING: NoResultException extends PersistenceException extends RuntimeException
		// NonUniqueResultException extends PersistenceException extends RuntimeException
		catch (NonUniqueResultException e1)
		{	if (isUseFirstWhenMany)
			{	query.setMaxResults(1);
				List<?> results =  query.getResultList();
				return results == null || results.size() <= 0 ? null : results.get(0);
			}
			else
				throw new DAOException(e1);
		}
		catch (NoResultException e2)
		{	return null;
		}
	}

	/**
	 * The value cache applies only to cacheable, typed queries with no lock mode and no row limit.
	 * Its attribute details are then parsed from the query text, and a null result disables the
	 * value cache.
	 */
	@Override
	protected String[][] getValueParamDetails()
	{	return isCacheable && isTypedQuery  && lockMode == null && maxResults == -1
				? QueryBuilder.getSimpleQueryAttrDetails(strQuery) 
				: (String[][]) null;
	}
	
	private Class<? extends IEntity> getEntityJavaType()
	{	return entityJavaType;
	}
	
	public static void setLogQuery(boolean logQuery)
	{	QueryDef.isLogQuery = logQuery;
	}
	
	public static boolean isLogQuery()
	{	return isLogQuery;
	}
	
	/**
	 * Class-wide switch that affects every QueryDef at once, including calls already in progress
	 * in other threads.
	 */
	public static void setNotExecute(boolean isNotExecute)
	{	QueryDef.isNotExecute = isNotExecute;
	}
	
	public static boolean isNotExecute()
	{	return isNotExecute;
	}


	// STATISTICS
	public static final String FQCN = QueryDef.class.getName();
	
	/**
	 * Assigns the next ordinal, counts the registration under the query's category and stores the
	 * QueryDef under the request string. Per Map.put, it returns the entry previously stored under
	 * that key, or null.
	 */
	public static synchronized QueryDef addQueryDef(String strRequest, QueryDef queryDef)
	{	queryDef.setOrdinal();
		incrementNumExec(getIndex(queryDef), queryDef.ordinal);
		return QUERY_DEFS_BY_NAME.put(strRequest, queryDef);		
	}
	
	/**
	 * Synchronized lookup. On a hit, the category's execution row grows when needed and the hit is
	 * counted; a miss returns null and counts nothing.
	 */
	public static synchronized QueryDef getQueryDef(String strRequest)
	{	QueryDef queryDef =  QUERY_DEFS_BY_NAME.get(strRequest);
		if (queryDef != null)
		{	int i = getIndex(queryDef);
			// grow the counters array when the ordinal no longer fits
			if (queryDef.ordinal > NUM_EXEC[i].length - 1)
			{	long[] temp = NUM_EXEC[i];
				NUM_EXEC[i] = new long[temp.length + DELTA];
				System.arraycopy(temp, 0, NUM_EXEC[i], 0, temp.length);				
			}
			incrementNumExec(i, queryDef.ordinal);
		}
		return queryDef;
	}
	
	/**
	 * The same flag that selects the cacheable hint decides the statistics row.
	 */
	private static int getIndex(QueryDef queryDef)
	{	return queryDef.isCacheable ? I_MASTER : I_OPERATIONAL;
	}
	
	private static void incrementNumExec(int iCategory, int ordinal)
	{	
	}
	
	public static void incrementNumHits(int iCategory, int ordinal)
	{	
	}
	
	@Override
	protected boolean isLog()
	{	return isLogQuery;
	}
	
	/**
	 * The statistics arrays are static, so each doClearStat call replaces the same shared arrays;
	 * nothing is cleared while the registry is empty.
	 */
	public static void clearStat()
	{	for (QueryDef queryDef :  QUERY_DEFS_BY_NAME.values())
			queryDef.doClearStat();
	}
	
	public void doClearStat()
	{	NUM_EXEC = new long[2][DELTA];
		NUM_HITS = new long[2][DELTA];
	}
	
	/**
	 * Works on copies taken under the class lock, reports each category in turn, then prints a
	 * separator line to standard output.
	 */
	public static void getStat(int pct)
	{	long[][] numExecuted = copyNums(NUM_EXEC);
		long[][] numHits = copyNums(NUM_HITS);
		for (int i = 0; i < 2; i++)
			getStat(i, numExecuted[i], numHits[i], pct);
		System.out.println("--------------------------------------------------------------");

	}

	/**
	 * Packs count and ordinal into one long so that a single sort orders queries by count while
	 * keeping their identity. Only non-zero counts are packed and counted in num and total.
	 */
	private static void getStat(int iLog, long[] numExecuted, long[] numHits, int pct)
	{	int n = numExecuted.length;
		int shift1 = 15;
		int shift2 = 64 - shift1;		
		long total = 0L;
		int num = 0;		
		for (int i = 0; i < n; i++)
		{	if (numExecuted[i] != 0L)
			{	total += numExecuted[i];
				num++;
				// The count is shifted left 15 bits and the ordinal goes in the low bits: count 3
				// with ordinal 7 gives 3*32768+7 = 98311.
				numExecuted[i] = (numExecuted[i] << shift1) + i;
			}
		}
		// Ascending sort, so unexecuted slots (zero) come first and the most executed queries come
		// last.
		Arrays.sort(numExecuted);
		long limit = total * pct / 100;
		int i = n - 1;
		// Walks down from the most executed query until pct percent of all executions is covered.
		// Example: total 100 and pct 80 give a limit of 80; counts 50 and then 30 bring it to 0,
		// leaving i at n-3, so two queries get reported.
		for (; i >= 0 && limit > 0L; limit -= (numExecuted[i] >> shift1), i--);
		
		StatEntry[] entries = getStatEntries();
		// Sorted by ordinal, so entries[k] is the entry with ordinal k as long as ordinals are
		// 0..size-1.
		Arrays.sort(entries);
		logStat(iLog, entries, numExecuted, numHits, n - 1, i, num, total, shift1, shift2);
	}
	
	private static void logStat(
			int iLog, StatEntry[] entries, long[] numExecuted, long[] numHits, int from, int to, long num, long total, int shift1, int shift2)
	{	MessageController.log(FQCN, 1006L, (iLog == I_MASTER ? "MASTER" : "OPERATIONAL") + "-----------------------------------", 10);
		// Reports from the highest count downward, and (from - i) gives each query's rank starting
		// at 0.
		for (int i = from; i > to; i--)
		{	long ordinal = (numExecuted[i] << shift2) >> shift2;
			StatEntry entry = entries[(int) ordinal];
			// Consistency check between the packed ordinal and the entry found at that index.
			if (entry.ordinal != ordinal)
				throw new DAOException("Statistics error");						
			long nExec = (numExecuted[i] >> shift1);			
			long nHits = numHits[(int) ordinal];			
			// pct is this query's share of all executions in the category, in whole percent.
			MessageController.log(FQCN, 1007L, "QUERY STAT: " + (from - i) + " nExec = " +  nExec + " nHits = " + nHits + " nMisses = " +  (nExec - nHits) + " pct = " + ((nExec * 100) / total) + " " + entry.strQuery, 10);
		}
		MessageController.log(FQCN, 1008L, "TOTAL STAT: " + num + " nExec = " + total, 10);
	}
	
	/**
	 * Snapshot of each registered query's ordinal and text, taken under the class lock.
	 */
	private synchronized static StatEntry[] getStatEntries()
	{	StatEntry[] entries = new StatEntry[QUERY_DEFS_BY_NAME.size()];
		int i = 0;
		for (QueryDef queryDef :  QUERY_DEFS_BY_NAME.values())
			entries[i++] = new StatEntry(queryDef.ordinal, queryDef.strQuery);
		return entries;
	}
	
	/**
	 * Clones each category row under the class lock so that sorting and packing in getStat leave
	 * the live counters untouched.
	 */
	private synchronized static long[][] copyNums(long[][] from)
	{	long[][] copy = new long[2][];  
		for (int i = 0; i < 2; i++)
			copy[i] = from[i].clone();
		return copy;
	}
	
	/**
	 * Pairs an ordinal with its query text so that statistics lines can show the text.
	 */
	private static class StatEntry implements Comparable<StatEntry>
	{	private final int ordinal;
		private final String strQuery;
		
		private StatEntry(int ordinal, String strQuery)
		{	this.ordinal = ordinal;
			this.strQuery = strQuery; 
		}

		/**
		 * Orders entries by ordinal. Ordinals are non-negative ints, so the subtraction gives the
		 * sign directly.
		 */
		@Override
		public int compareTo(StatEntry o)
		{	return ordinal - o.ordinal;
		}		
	}
}
