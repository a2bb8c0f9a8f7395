/*
 * Runs a query and returns its result either as a JSON string or as result rows, using one of two
 * modes. SQL mode executes an SQLToJSONBinding that is either cached or freshly built; HQL mode,
 * the fallback, executes a RootBuilder.Call. The getResultList overloads funnel into
 * processSQLToJSON, which asks getSQLToJSONBindingOrCallAndParams for a binding or call plus
 * processed external parameters, then executes whichever came back. Built bindings are shared
 * through the static cache keyed by query and variant, and buildSQLToJSONBindingOrCall falls back
 * to HQL when building fails. getUseSkipTop derives paging values from the binding and from
 * request parameters, marking each parameter it reads as consumed in place.
 */
package com.syvitra.framework.service.sqltojson;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.custom.Variant;
import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.build.BuildManager;
import com.syvitra.framework.service.build.builder.RootBuilder;
import com.syvitra.framework.service.cache.QueryBindingCache;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIContext;
import com.syvitra.framework.service.dapi.DAPIEmulator;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.rest.JSONResource;
import com.syvitra.framework.service.sqltojsonbuild.SQLToJSONBuildContext;
import com.syvitra.framework.service.util.JSONUtil;
import com.syvitra.framework.service.util.RONUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

public abstract class SQLToJSONProcessor {
	/** Query bindings cache */
	public static final QueryBindingCache<SQLToJSONBinding> SQL_TO_JSON_QUERY_BINDING_CACHE =
		QueryBindingCache.getInstance(SQLToJSONBinding.class);
	/** Fully qualified class name for logging */
	private static final String FQCN = SQLToJSONProcessor.class.getName();

	/**
	 * Get result list
	 * @param query
	 * @param isSdmRequired
	 * @param isSuppressLogResult
	 * @return
	 */
	public static List<SQLToJSONExecutor.Result> getResultList(String query, boolean isSdmRequired, boolean isSuppressLogResult) {
		// Variant index comes from the current context, so cache lookups and execution both use
		// the caller's variant.
		Integer iVariant = Variant.getContextVariantIndex();
        // Passing isGetCachedRows true means SQL mode returns the row list rather than JSON text.
        Object result = processSQLToJSON(
        	query
        	, null
        	, null
        	, null
        	, null
        	, (Object[][])null
        	, false
        	, isSdmRequired
        	, iVariant
        	, true
        	, isSuppressLogResult
        	, true);
		// A "{}" string arrives when execution is disabled or HQL mode produced an empty object;
		// it becomes an empty list.
		return (result instanceof String && "{}".equals((String)result)) ? new ArrayList<>() : (List<SQLToJSONExecutor.Result>)result;
	}

	/**
	 * Get result list
	 * @param pathName
	 * @param params
	 * @param useParams
	 * @param useDirPathNames
	 * @param isSdmRequired
	 * @param isSuppressLogResult
	 * @return
	 */
	public static List<SQLToJSONExecutor.Result> getResultList(
		String pathName, MultivaluedMap<String, String> params, Object[][] useParams,
		String[] useDirPathNames, boolean isSdmRequired, boolean isSuppressLogResult
	) {
		// Resolves the DAPI by path and directories; when none is found the overload below returns
		// null.
		return getResultList(
			Processor.getDapi(pathName, useDirPathNames)
			, params
			, useParams
			, isSdmRequired
			, isSuppressLogResult);
}

	/**
	 * Get result list
	 * @param dapi
	 * @param params
	 * @param useParams
	 * @param isSdmRequired
	 * @param isSuppressLogResult
	 * @return
	 */
	public static List<SQLToJSONExecutor.Result> getResultList(
		DAPI dapi, MultivaluedMap<String, String> params, Object[][] useParams
		, boolean isSdmRequired, boolean isSuppressLogResult
	) {
		// Missing DAPI yields null, not an empty list, so callers must distinguish the two.
		if (dapi == null) {
			return null;
		}
		Integer iVariant = Variant.getContextVariantIndex();
		// Parameters are derived from the request map only when the caller supplied none.
		if (useParams == null)
			useParams = BuildManager.getParams(null, params, null, null);
		// Query text is produced from the parameters, so it must be computed after they are
		// settled.
		String query = dapi.getQuery(useParams);
		Object result = SQLToJSONProcessor.processSQLToJSON(
			query
			, null
			, null
			, dapi
			, null
			, useParams
			, false
			, isSdmRequired
			, iVariant
			, true
			, isSuppressLogResult
			, true);
		return (result instanceof String && "{}".equals((String)result)) ? new ArrayList<>() : (List<SQLToJSONExecutor.Result>)result;
	}

	/**
	 * Process SQL To JSON function
	 * @param query
	 * @param pathName
	 * @param useDirPathNames
	 * @param dapi
	 * @param dapiEmulator
	 * @param params
	 * @param isPositional
	 * @param isSdmRequired
	 * @param iVariant
	 * @param isExecute
	 * @param isSuppressLogResult
	 * @param isGetCachedRows
	 * @return
	 */
	public static Object processSQLToJSON(
		String query, String pathName, String[] useDirPathNames, DAPI dapi
		, DAPIEmulator dapiEmulator, Object[][] params, boolean isPositional
		, boolean isSdmRequired, Integer iVariant, boolean isExecute, boolean isSuppressLogResult
		, boolean isGetCachedRows
	) {
		// Element 0 is a binding or an HQL call; element 1 is either null or a pair of processed
		// external params and a DAPIContext.
		Object[] ret = getSQLToJSONBindingOrCallAndParams(
			query, pathName, useDirPathNames, dapi, params, dapiEmulator
			, isPositional, isSdmRequired, iVariant, isExecute);
		// With isExecute false the call is made only for its building and caching side effects.
		if (!isExecute)
			return null;
		// HQL mode executes the call, timed under its own join point, and serialises the result
		// with toString(0).
		if (ret[0] instanceof RootBuilder.Call) {
			MessageController.startJoinPoint("hqlexecution");
			String jsonStr = ((RootBuilder.Call)ret[0]).execute(
				false, false, isSuppressLogResult, iVariant).toString(0);
				MessageController.endJoinPoint("hqlexecution");
				// Rows can only be produced in SQL mode, so a row request is accepted in HQL mode
				// only when the result is the empty object.
				if (isGetCachedRows && !"{}".equals(jsonStr))
					throw new UnsupportedOperationException("No result rows in HQL mode");
				return jsonStr;
		}
		SQLToJSONBinding binding = (SQLToJSONBinding)ret[0];
		Object[][] useExternalParams;
		DAPIContext dapiContext;
		if(ret[1] != null){
			// The pair built by processExternalParams is unpacked: index 0 holds the params, index
			// 1 the context.
			useExternalParams = ((Object[][])((Object[])ret[1])[0]);
			dapiContext = ((DAPIContext)((Object[])ret[1])[1]);
			if(dapiContext != null && dapiContext.dapi != null){
				// Only done when the context carries a DAPI; it receives the binding together with
				// the params before execution.
				dapiContext.setIMissingExternalParams(binding, useExternalParams);
			}
		}else{
			useExternalParams = null;
			dapiContext = null;
		}
		return executeSQLToJSON(binding, dapiContext, useExternalParams, isSuppressLogResult, isGetCachedRows);
	}

	/**
	 * Execute SQL to JSON query
	 * @param binding
	 * @param dapiContext
	 * @param useExternalParams
	 * @param isSuppressLogResult
	 * @param isGetCachedRows
	 * @return the result rows if isGetCachedRows, otherwise the JSON string
	 */
	@SuppressWarnings("unchecked")
	private static Object executeSQLToJSON(
		SQLToJSONBinding binding
		, DAPIContext dapiContext
		, Object[][] useExternalParams
		, boolean isSuppressLogResult, boolean isGetCachedRows
	) {
		// When execution is globally disabled, a fresh JSON object's text is returned;
		// getResultList maps "{}" to an empty list.
		if (JSONResource.IS_NOT_EXECUTE)
			return JSONUtil.createJSONObject().toString();
		Object result;
		try {
			MessageController.startJoinPoint("sqlexecution");
			// Compound external bindings go through the converter and take no skip or top.
			if (binding.rootType != BindingDef.RootType.EXTERNAL_COMPOUND) {
				// Skip and top are computed once and given both to the executor constructor and to
				// execute.
				int skip = getUseSkipTop(binding, useExternalParams, true);
				int top = getUseSkipTop(binding, useExternalParams, false);
				result = new SQLToJSONExecutor(
					binding
					, dapiContext
					, skip
					, top
					, false).execute(
				binding.persistenceUnitName
				, useExternalParams
				, isSuppressLogResult
				, skip
				, top
				, isGetCachedRows);
			} else {
				result = new SQLToJSONCompoundConverter(binding, dapiContext).execute(useExternalParams, isSuppressLogResult);
			}
			MessageController.endJoinPoint("sqlexecution");
			// Rows are returned untouched when requested; otherwise IRON results are turned into
			// JSON text before toString.
			return isGetCachedRows ? result : (result instanceof RONUtil.IRON ? ((RONUtil.IRON)result).getJSON().toString() : result.toString());
		} catch (SQLException e) {
			// SQLException is wrapped so callers need not declare it.
			throw new RuntimeException(e);
	}
}

	/**
	 * @param query
	 * @param pathName
	 * @param useDirPathNames
	 * @param dapi
	 * @param externalParams
	 * @param dapiEmulator
	 * @param isPositional
	 * @param isSdmRequired
	 * @param iVariant
	 * @param isExecute
	 * @return
	 */
	public static Object[] getSQLToJSONBindingOrCallAndParams(
		String query, String pathName, String[] useDirPathNames, DAPI dapi
		, Object[][] externalParams, DAPIEmulator dapiEmulator
		, boolean isPositional, boolean isSdmRequired, Integer iVariant
		, boolean isExecute
	) {
	    SQLToJSONBinding binding = null;
	    boolean isFoundCachedHQLBinding = false;
	    if (isExecute) {
	    	// Cache lookup is skipped only for a DAPI whose attribute map exists but is empty; a
	    	// null DAPI or null map still reads the cache.
	    	binding = dapi != null && dapi.getIAttrMap() != null && dapi.getIAttrMap().isEmpty() ? null // a new DAPI maps its columns at build
	    		: SQL_TO_JSON_QUERY_BINDING_CACHE.getFromCache(query, iVariant);
	        // On a cache miss, an already cached HQL call for the same query sends this request
	        // straight to HQL mode.
	        if (binding == null && Processor.getCallWithCachedBinding(query, iVariant, null) != null) {
        		MessageController.log(FQCN, 1003L,
        			"Found cached HQL mode binding - fall back on HQL mode", 18);
	        	isFoundCachedHQLBinding = true;
	        }
	    }
		// Choice order: an HQL call if one was cached or the style is positional, else the cached
		// binding, else a new build. The second element comes from the emulator when executing
		// with one, otherwise from the DAPI, otherwise null.
		return new Object[] {isFoundCachedHQLBinding || isPositional // SQL-to-JSON has no positional form; caches ignore the style
			? Processor.getCall(
				query, useDirPathNames, isSdmRequired, iVariant
			, isPositional ? RootBuilder.ResultStyle.POSITIONAL : null, null, dapi, externalParams, false, isPositional, isExecute) 
				: binding != null ? binding :  buildSQLToJSONBindingOrCall(
				query, pathName, iVariant, useDirPathNames, isPositional
				, isSdmRequired, isExecute, externalParams, dapi)
			, isExecute && dapiEmulator != null
				? dapiEmulator.processExternalParams() : 
					dapi != null ? dapi.processExternalParams(externalParams) : null};
	}

	/**
	 * Build SQL query to JSON binding or call, if needed
	 * @param query
	 * @param pathName
	 * @param iVariant
	 * @param useDirPathNames
	 * @param isPositional
	 * @param isSdmRequired
	 * @param isExecute
	 * @param params
	 * @param dapi
	 * @return
	 */
	public static Object buildSQLToJSONBindingOrCall(
		String query, String pathName, Integer iVariant, String[] useDirPathNames
		, boolean isPositional, boolean isSdmRequired, boolean isExecute
		, Object[][] params, DAPI dapi
	) {
		// Filled by getCall with the query's parameters and stored with the cache entry.
		Set<Misc.NameValue> queryParams = new HashSet<Misc.NameValue>();
		RootBuilder.Call call = null;
		try {
			// The SQL-mode attempt passes the DAPI and both trailing flags as true; the HQL
			// fallback below passes no DAPI and false flags.
			call = Processor.getCall(
				query, useDirPathNames, isSdmRequired, iVariant
				, null, queryParams, dapi, params, true, true, isExecute);
			MessageController.startJoinPoint("sqlbinding");
			SQLToJSONBinding binding =  SQLToJSONBuildContext.build(
				call.getBinding(), call.getTargetPathSequenceNumbers()
				, EntityManagerHelper.getEntityManager(call.getPersistenceUnitName())
				, iVariant, call.getConvertersByParamName(), dapi); 	
			MessageController.endJoinPoint("sqlbinding");
			// The binding is cached under the query and variant, together with whether the call
			// has variants, so the next lookup skips building.
			SQL_TO_JSON_QUERY_BINDING_CACHE.addToCache(query, iVariant, call.hasVariants(), queryParams, binding);
			return binding;
		} catch (IllegalArgumentException e) {
			// Argument errors are treated as bad requests and propagate without any fallback.
			throw e;
	   	} catch (UnsupportedOperationException e) {
			// Unsupported SQL-mode features are an expected reason to fall back, logged as a
			// warning only.
			if (Processor.IS_LOG)
				MessageController.log(FQCN, 1002L,
					"WARNING: Fall back on HQL mode due to a feature not supported in SQL mode", 18);
			call = null;
	    } catch (Throwable e) {
			if (Processor.IS_BAD_REQUEST_PRINT_STACK)
				e.printStackTrace();
			if (Processor.IS_LOG)
				MessageController.log(FQCN, 1003L,
					"WARNING: Fall back on HQL mode due to " + e.getMessage(), 18);
			// Each catch that continues clears call, so the code after the try always builds an
			// HQL call from the same query and params.
			call = null;
	    }
		// fall back on HQL mode
		return call == null
			? Processor.getCall(query, useDirPathNames, isSdmRequired, iVariant
				, null, queryParams, null, params, false, false, isExecute) : null;
	}

	/**
	 * Build SQLs for HQL calls
	 * @param persistenceUnitName
	 * @param query 
	 * @param params
	 * @param pathName
	 * @param useDirPathNames
	 * @param isPositional
	 * @param isSdmRequired
	 * @param iVariant
	 * @param isExecute
	 */
	public static List<String> buildSQLFromHQL(
		String persistenceUnitName, String query, MultivaluedMap<String, String> params, String pathName
		, String[] useDirPathNames
	    , boolean isPositional, boolean isSdmRequired, Integer iVariant, boolean isExecute
	) {
		// Builds the SQL-mode context only to read its hqlLst list; nothing is cached and the
		// persistence unit is the caller's.
		Set<Misc.NameValue> queryParams = new HashSet<Misc.NameValue>();
		RootBuilder.Call call = null;
		try {
			call = Processor.getCall(
				query, useDirPathNames, isSdmRequired, iVariant
				, null, queryParams, null, (Object[][])null, true, true, isExecute);
			SQLToJSONBuildContext sqlToJSONBuildContext = new SQLToJSONBuildContext(
				call.getBinding(), call.getTargetPathSequenceNumbers()
				, EntityManagerHelper.getEntityManager(persistenceUnitName)
				, iVariant, call.getConvertersByParamName());
		MessageController.endJoinPoint("sqlbinding");
		
		// The list is returned directly from the build context.
		return sqlToJSONBuildContext.hqlLst;
		} catch (IllegalArgumentException e) {
			throw e;
	   	} catch (UnsupportedOperationException e) {
			if (Processor.IS_LOG)
				MessageController.log(FQCN, 1002L,
					"WARNING: Fall back on HQL mode due to a feature not supported in SQL mode", 18);
			call = null;
	    } catch (Throwable e) {
			if (Processor.IS_BAD_REQUEST_PRINT_STACK)
				e.printStackTrace();
			if (Processor.IS_LOG)
				MessageController.log(FQCN, 1003L,
					"WARNING: Fall back on HQL mode due to " + e.getMessage(), 18);
			call = null;
	    }
		// Reached only after a caught non-argument failure, so null means the SQL list could not
		// be built.
		return null;
	}

	/**
	 * Get use skip or top
	 * @param binding
	 * @param externalParams
	 * @param isSkip
	 * @return
	 */
	public static int getUseSkipTop(SQLToJSONBinding binding, Object[][] externalParams, boolean isSkip) {
		// Defaults are skip 0 and top -1, where -1 means no top set.
		int result = isSkip ? 0 : -1;
		// Tracks parameters already read, since reading one consumes it and the same name may
		// appear on several subtypes.
		Set<String> paramNames = new HashSet<String>();
		int nTypes = binding.types.length;
		for(int iType = 0; iType < nTypes; iType++){
			SQLToJSONBinding.TypeBinding type = binding.types[iType];
			for (SQLToJSONBinding.SubtypeDetails subtypeDetails : type.subtypeDetails) {
				int value = isSkip ? subtypeDetails.skip : subtypeDetails.top;
				// A literal 0 on the subtype means the value comes from the named request
				// parameter.
				if (value == 0) {
					String paramName = isSkip ? subtypeDetails.skipParamName : subtypeDetails.topParamName;
					// A repeated parameter name skips the subtype entirely, with neither the check
					// nor an assignment.
					if (paramNames.contains(paramName))
						continue;
					paramNames.add(paramName);
					value = getSkipTopParamValue(paramName, externalParams);
				}
				// Positive values are allowed only on the top-level type and must agree there:
				// subtypes of type 0 with skips 10 then 20 throw "Different skips", and a skip of
				// 5 on type 1 throws "Nested skips".
				if ((value > 0) && ((iType > 0) ||
					(result > 0) && (result != value))) {
					throw new IllegalArgumentException((iType > 0 ? "Nested " : "Different ") + (isSkip ? "skips" : "tops") + " are not supported");
			    }
				// A top still at -1 takes the subtype's default top.
				if (!isSkip && (value == -1))
					value = subtypeDetails.defaultTop;
				// Only top-level subtypes set the result, so the last one visited decides it;
				// nested types are only validated.
				if (iType == 0)
					result = value;
				}
			}
		return result;
	}

	/**
	 * Get skip or top parameter value
	 * @param paramName
	 * @param externalParams
	 * @return
	 */
	private static int getSkipTopParamValue(String paramName, Object[][] externalParams) {
		// A subtype without a parameter name contributes 0.
		if (paramName == null)
			return 0;
			// Entries match on a String name compared case-insensitively; other entries are
			// skipped.
			for (Object[] externalParam : externalParams) {
			if (!(externalParam[0] instanceof String) || !paramName.equalsIgnoreCase((String)externalParam[0]))
				continue;
	        try {
	        	// "10" returns 10, while "0", "-3" or "abc" fall through to the exception; the
	        	// finally replaces the name with "$" in every case, so each matched entry is
	        	// consumed.
	        	int value = Integer.parseInt((String)externalParam[1]);
	        	if (value > 0)
	        		return value;
	        } catch (NumberFormatException e){
				externalParam[0] = "$"; /*mark the parameter as consumed*/
	        } finally {
				externalParam[0] = "$"; /*mark the parameter as consumed*/
	        }
	        throw new IllegalArgumentException("Wrong parameter value [" + paramName + "," + externalParam[1] + "]");
		}
		// No matching parameter gives 0, which getUseSkipTop keeps, because the default top
		// replaces only -1.
		return 0;
	}
}
