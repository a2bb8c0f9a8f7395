/*
 * Caches per-user lookups behind static entry points. init registers one id DAPI per entity type
 * reached through mapped superclass associations. setContext stores the user context and then
 * preloads each registered type's id-to-tag map. getIdsByTag and getParamValue run DAPI queries
 * and keep their results through ContextAccessorUtil while UserCache.IS_ENABLE is set. init must
 * run before setContext for tags to preload, since getIdsByTag groups ids using those tags.
 */
package com.syvitra.framework.service.shared.context;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.MappedSuperclassTypeExt;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.cache.UserCache;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIBuilder;
import com.syvitra.framework.service.dapi.DAPIOptionDetails;
import com.syvitra.framework.service.metamodel.SdmParam;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.sqltojson.SQLToJSONExecutor.Result;
import com.syvitra.framework.service.sqltojson.SQLToJSONProcessor;
import com.syvitra.framework.service.util.MultivaluedStringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ContextAccessor {

	/**
	 * Sentinel cached for a key with no row, so a repeated miss skips the query; getParamValue
	 * turns it back into null.
	 */
	private static final String IS_NOT_FOUND = "/&$$*|";
	/**
	 * Created lazily by initType and keyed by entity type; stays null until a type is registered,
	 * which every reader checks.
	 */
	private static Map<EntityTypeExt, DAPIDetails> DAPI_DETAILS_BY_ENTITY_TYPE;

	public static void setContext(long cobrandId, long memId, String appId) {
		setContext(cobrandId, memId, appId, null);
	}

	/**
	 * Stores the context through ContextAccessorUtil, then reloads the per-user tag maps.
	 */
	public static void setContext(long cobrandId, long memId, String appId, String cobrandName) {
		ContextAccessorUtil.setContextAccessor(cobrandId, memId, appId, cobrandName);
		initUserCache();
	}

	/**
	 * Returns at once when the cache is disabled; SdmParam's user query params are set up even
	 * when no entity type is registered.
	 */
	private static void initUserCache() {
		if (!UserCache.IS_ENABLE)
			return;
		SdmParam.initUserQueryParams();
			
		if (DAPI_DETAILS_BY_ENTITY_TYPE == null) {
			return;
		}
		for (Map.Entry<EntityTypeExt, DAPIDetails> entry : DAPI_DETAILS_BY_ENTITY_TYPE.entrySet()) {
			EntityTypeExt entityType = entry.getKey();
			String sdmTypeName = getSdmTypeName(entityType);
			Map<String, String> tagsById = new HashMap<>();
			// Query text is the SDM type name plus " id tag"; DAPIDetails keeps one DAPI per such
			// text.
			DAPI dapi = entry.getValue().ensureDAPI(sdmTypeName + " id tag");

			List<Result> results = SQLToJSONProcessor.getResultList(dapi, null, (Object[][]) null, false, false);

			int iId = dapi.getIAttrMap().get("id");
			int iTag = dapi.getIAttrMap().get("tag");

			for (Result result : results) {
				// Ids are keyed by their string form, matching the toString lookup in getIdsByTag.
				tagsById.put(String.valueOf(result.values[iId]), (String) result.values[iTag]);
			}

			ContextAccessorUtil.addTagsById(entityType.typeName, tagsById);

		}
	}

	/**
	 * Reads one value for key, cached under dapi.name + ':' + key, e.g. "p:K" for DAPI "p" and key
	 * "K". Returns null when no row or several rows match.
	 */
	public static String getParamValue(DAPI dapi, String key) {
		String name = dapi.name + ':' + key;
		String value = (UserCache.IS_ENABLE) ? ContextAccessorUtil.getParamValue(name) : null;
		if (value == null) {
			MultivaluedStringMap map = new MultivaluedStringMap();
			map.add("KEY", key);
			
			List<Result> results = SQLToJSONProcessor.getResultList(dapi, map, (Object[][]) null, false, true);

			int iAclValue = dapi.getIAttrMap().get("aclValue");

			// more than one row is ambiguous: nothing is returned or cached
			if (results.size() <= 1) {
				// An empty result caches the sentinel so the miss is remembered; a single row
				// caches its aclValue.
				value = results.isEmpty() ? IS_NOT_FOUND :  (String) results.get(0).values[iAclValue];
				
				if (UserCache.IS_ENABLE) {
					ContextAccessorUtil.setParamValue(name, value);
				}
			}
		}
		return (IS_NOT_FOUND.equals(value)) ? null : value;
	}

	/**
	 * Groups ids of entityType by tag, filtered by the external params whose option has an SDM
	 * type name the entity's id DAPI accepts. Returns null if caching is off, the type is
	 * unregistered or no row matches.
	 */
	public static Map<String, List<Object>> getIdsByTag(EntityTypeExt entityType, Object[][] externalParams, DAPI dapi) {
		if (!UserCache.IS_ENABLE)
			return null;
		DAPIDetails dapiDetails = DAPI_DETAILS_BY_ENTITY_TYPE != null ? DAPI_DETAILS_BY_ENTITY_TYPE.get(entityType) : null;
		if (dapiDetails == null) {
			return null;
		}
		MultivaluedStringMap params = new MultivaluedStringMap();
		String filters = "";
		for (Object[] externalParam : externalParams) {
			// Element 0 is the option name and element 1 its value; non-string names are skipped.
			String filterTypeName = externalParam[0] instanceof String ? getFilterTypeName((String) externalParam[0], dapi) : null;
			if (filterTypeName != null && dapiDetails.filterTypeNames.contains(filterTypeName)) {
				params.add(filterTypeName, (String) externalParam[1]);
				if (filters.length() > 0) {
					filters += (' ');
				}
				// Builds the cache key as space-separated type:value pairs, e.g. "T1:5 T2:7".
				filters += (filterTypeName + ':' + (String) externalParam[1]);
				// Rewrites the matched value in the caller's array, so the caller sees this change
				// after the call.
				externalParam[1] = "%&$" + externalParam[1];
			}
		}
		return getIdsByTag(filters, entityType, params, dapiDetails.dapi);
	}

	/**
	 * Serves from the cache keyed by entity type and filters; otherwise runs the id DAPI and
	 * groups each id under its preloaded tag.
	 */
	private static Map<String, List<Object>> getIdsByTag(String filters, EntityTypeExt entityType, MultivaluedStringMap params, DAPI dapi) {
		Map<String, List<Object>> idsByTag = ContextAccessorUtil.getIdsByTags(entityType, filters);
		if (idsByTag != null) {
			return idsByTag;
		}
		List<Result> results = SQLToJSONProcessor.getResultList(dapi, params, (Object[][]) null, true, true);
		// No rows: returns null and caches nothing, so the query runs again next time.
		if (results.isEmpty()) {
			return null;
		}
		idsByTag = new HashMap<>();
		Map<String, String> tagsById = ContextAccessorUtil.getTagsById(entityType.typeName);
		int iId = dapi.getIAttrMap().get("id");
		for (Result result : results) {
			String id = result.values[iId].toString();
			// An id missing from the preloaded map gets a null tag, which becomes a null key.
			String tag = tagsById.get(id);
			addIdByTag(tag, id, idsByTag);
		}

		ContextAccessorUtil.setIdsByTags(entityType, filters, idsByTag);

		return idsByTag;
	}

	/**
	 * Appends id to the list for tag, creating the list on first use; duplicates are kept.
	 */
	public static void addIdByTag(String tag, Object id, Map<String, List<Object>> idsByTag) {
		List<Object> ids = idsByTag.get(tag);
		if (ids == null) {
			idsByTag.put(tag, ids = new ArrayList<>());			
		}
		ids.add(id);
	}

	private static String getFilterTypeName(String paramName, DAPI dapi) {
		DAPIOptionDetails optionDetails = dapi.optionDetailsByOptionName.get(paramName);
		return optionDetails != null ? optionDetails.optionTypeSdmName : null;
	}

	private static String getSdmTypeName(EntityTypeExt entityType) {
		return ServiceMetamodelHelper.getSdmTypeByDomType(entityType).name;
	}

	/**
	 * SdmParam's DAPIs are set up regardless of the cache flag; entity types are registered only
	 * when it is on.
	 */
	public static void init() {
		SdmParam.initDAPI();
		if (!UserCache.IS_ENABLE)
			return;
		for (MappedSuperclassTypeExt mappedSuperclassType : MetamodelHelper.getMappedSuperclassTypes()) {
			if (mappedSuperclassType.supertypeAssoc == null) {
				continue;
			}
			// Superclasses sharing one associated type register it once, since initType skips
			// known types.
			initType(MetamodelHelper.getEntityType(mappedSuperclassType.supertypeAssoc.getJavaType()));
		}
	}

	public static void initType(EntityTypeExt entityType) {
		if (DAPI_DETAILS_BY_ENTITY_TYPE == null) {
			DAPI_DETAILS_BY_ENTITY_TYPE = new HashMap<>();
		} else if (DAPI_DETAILS_BY_ENTITY_TYPE.get(entityType) != null) {
			return;
		}
		DAPI_DETAILS_BY_ENTITY_TYPE.put(entityType, ensureDAPI(entityType));
	}

	private static DAPIDetails ensureDAPI(EntityTypeExt entityType) {
		DAPIDetails dapiDetails = new DAPIDetails();
		dapiDetails.dapi = DAPI.getDapi(composeDapiQuery(entityType, dapiDetails), false);
		return dapiDetails;
	}

	/**
	 * The query is the SDM type name plus " id" and DAPIBuilder's options; DAPIBuilder receives
	 * this details object's filterTypeNames set.
	 */
	private static String composeDapiQuery(EntityTypeExt entityType, DAPIDetails dapiDetails) {
		return getSdmTypeName(entityType) + " id" + DAPIBuilder.composeDapiQueryOptions(entityType, dapiDetails.filterTypeNames);
	}

	/**
	 * Per entity type: the id DAPI, other DAPIs memoized by query text, and the filter type names
	 * getIdsByTag accepts.
	 */
	private static class DAPIDetails {

		private DAPI dapi;
		private Map<String, DAPI> dapisByQuery = new HashMap<>();
		private Set<String> filterTypeNames = new HashSet<>();

		private DAPI ensureDAPI(String query) {
			DAPI dapi = dapisByQuery.get(query);
			if (dapi == null) {
				dapisByQuery.put(query, dapi = DAPI.getDapi(query, false));
			}
			return dapi;
		}
	}
}
