package com.syvitra.framework.service.binding;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.dao.GETRequest;
import com.syvitra.framework.runtime.dao.QueryDef;
import com.syvitra.framework.runtime.dao.UPDATERequest;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.IContext;
import com.syvitra.framework.runtime.shared.context.UpdateContext;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.build.builder.RootBuilder;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIBuilder;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.IServiceContext;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.shared.domx.IDomExt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The service execution context.
 */
public class Context implements IServiceContext {

	/**
	 * Reasons passed to assertAllowedSQLToJSON; the name of the reason becomes the exception
	 * message.
	 */
	public static enum SQLToJSONRestriction {
		CachedLinkedGetter,
		CachedRootDomType,
		KeyedEntity,
		NoSQL,
		QueryGetterExt
	}

	private static final String FQCN = Context.class.getName();

	/** The Constant POSITIONAL_PARMS. */
	public static final String POSITIONAL_PARMS = "p";

	/** The Constant CALL. */
	public static final String CALL = "CALL";

	/**
	 * Query getter children by query getter.
	 */
	private Map<QueryGetter, QueryGetter.QueryGetterChild> queryGetterExtByQueryGetter =
			new HashMap<QueryGetter, QueryGetter.QueryGetterChild>();

	/**
	 * Extensions by entity java type, created on first use.
	 */
	private Map<Class<?>, IDomExt<?>> domExtByEntityJavaType =
			new HashMap<Class<?>, IDomExt<?>>();

	/** Whether an SDM is required */
	private final boolean isSdmRequired;

	/**
	 * If true then the results can be positional result arrays similar to JDBC
	 */
	private final boolean isPositionalResult;

	/**
	 * The shared runtime context.
	 */
	private final IContext context = ContextAccessorUtil.getContextAccessor();

	/**
	 * External parameter values supplied at execution time.
	 */
	private Map.Entry<String, Object>[] externalParameterValues;

	/** Tracks which external parameters have been converted */
	private BitSet isConvertedExternalParameter;

	/** Converters associated with Named Parameters */
	public Map<String, Method> convertersByParamName;

	/**
	 * if true then the external parameters are positional.
	 */
	private final boolean isPositionalExternalParameters;

	/** Update context */
	public UpdateContext updateContext;

	/**
	 * Counter handed out by getHashKey().
	 */
	private int hashKey;

	public Object ancestorIds;

	/**
	 * Ids by QueryGetter.
	 */
	private Map<QueryGetter, List<?>> idsByQueryGetter =
			new HashMap<QueryGetter, List<?>>();

	/**
	 * Results of the QueryGetter executions by QueryGetter.
	 */
	private Map<QueryGetter, List<?>> resultsByQueryGetter =
			new HashMap<QueryGetter, List<?>>();

	private boolean isEntityUpsertMode;

	/**
	 * Bindings representing the assignment of values to Entity attributes.
	 */
	private Map<String, Binding> entityAttrAssignmentBindingsByAttrName;

	public boolean isUpdate;

	public boolean isLastInstance;

	private Map<String, String> targetsByDomJavaTypeName;
	private Map<String, Object> objectsByTarget;

	/**
	 * The register is designed to be a shared data area usable by all
	 * Processors.
	 */
	private final Map<String, Object> register = new HashMap<String, Object>();

	/**
	 * Audit entries by entity.
	 */
	private Map<Object, Map<String, Object>> auditMap;

	private Set<String> externalParamNames = new HashSet<String>();
	private long queryTime;

	public Set<Misc.NameValue> queryParams;
	public final boolean isSQLToJSON;
	public boolean isCompoundBuilder;
	public DAPIBuilder dapiBuilder;
	public DAPI dapi;

	public Map<String, Integer> targetPathSequenceNumbers =
			new HashMap<String, Integer>();

	private Map<AttrGetterExt<?, ?>, Object> valuesByGetter =
			new HashMap<AttrGetterExt<?, ?>, Object>();

	public Integer iVariant;

	public BitSet hasVariants = new BitSet();

	public ResultFilter resultFilter;

	private static String CDN_URL = "";

	/**
	 * Constructor.
	 *
	 * @param externalParameters the external parameters
	 * @param isPositionalParms the is positional parms
	 * @param isSdmRequired the sdm required
	 * @param resultStyle result style
	 * @param isSQLMode sql to json mode
	 */
	public Context(Map.Entry<String, Object>[] externalParameters, boolean isPositionalParms, boolean isSdmRequired,
			RootBuilder.ResultStyle resultStyle, boolean isSQLMode) {
		this.externalParameterValues = externalParameters;
		this.isConvertedExternalParameter = new BitSet();
		this.isPositionalExternalParameters = isPositionalParms;
		this.isSdmRequired = isSdmRequired;
		this.isPositionalResult = Processor.isPositionalResult(resultStyle);
		this.isSQLToJSON = isSQLMode;

		setSafeHashKey();
	}

	public Context(boolean isBuild, boolean isSdmRequired, Integer iVariant, RootBuilder.ResultStyle resultStyle,
			Set<Misc.NameValue> queryParams, DAPI dapi, boolean isSQLToJSON) {
		// This constructor leaves the external parameter array and the converted flags null, so
		// the parameter methods need the other constructor.
		isPositionalExternalParameters = false;
		this.isSdmRequired = isSdmRequired;
		this.iVariant = iVariant;
		isPositionalResult = Processor.isPositionalResult(resultStyle);
		this.queryParams = queryParams;
		this.isSQLToJSON = isSQLToJSON;
		this.dapi = dapi;
		// Only non-build contexts get the starting value; a build context hands out keys from 0.
		if (!isBuild) {
			setSafeHashKey();
		}
	}

	public void setEntityUpsertMode(boolean isEntityUpdateMode) {
		this.isEntityUpsertMode = isEntityUpdateMode;
	}

	public boolean isEntityUpsertMode() {
		return isEntityUpsertMode;
	}

	/**
	 * Gets the update context.
	 * 
	 * @return the update context
	 */
	public UpdateContext getUpdateContext() {
		return updateContext;
	}

	/**
	 * Sets the update context.
	 * 
	 * @param updateContext
	 *            the new update context
	 */
    public void setUpdateContext(UpdateContext updateContext) {

        this.updateContext = updateContext;
        // Setting a context starts its transaction at once; a null argument throws here.
        updateContext.ensureTransaction();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void ensureUpdateContext(Class<?> domJavaType) {

        if (getUpdateContext() == null) {
            // Created only when none exists, so the first entity type passed decides the update
            // context for the whole service context.
            setUpdateContext(new UpdateContext((Class) domJavaType));
        }
    }

    public void commit() {

        if (updateContext != null) {
            updateContext.commitTransaction();
        }
    }

    public void rollback() {

        if (updateContext != null) {
            updateContext.rollbackTransaction();
        }
    }

	/** {@inheritDoc} */
	@Override
	public void setQueryGetterChild(QueryGetter queryGetter,
			QueryGetter.QueryGetterChild queryGetterExt) {

		queryGetterExtByQueryGetter.put(queryGetter, queryGetterExt);
	}

	/** {@inheritDoc} */
	@Override
	public QueryGetter.QueryGetterChild getQueryGetterChild(QueryGetter queryGetter) {

		return queryGetterExtByQueryGetter.get(queryGetter);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <E extends IEntity, X extends IDomExt<E>> X getExtension(
			Class<E> domJavaType, Class<X> extensionJavaType,
			DataAccessor parentDataAccessor) {

		X extension = (X) domExtByEntityJavaType.get(domJavaType);

		// One extension is cached per entity type. Later calls for that type get the cached
		// instance and ignore their extension type and parent accessor.
		if (extension == null) {

			// instantiate
        	extension = ReflectionUtil.createInstance(extensionJavaType);
        	
        	// initialize with the parent data accessor
        	extension.initParent(null, parentDataAccessor, null, true);
			domExtByEntityJavaType.put(domJavaType, extension);
		}

		return extension;
	}
	
	/** 
	 * Gets the shared runtime context.
	 */
    public IContext getContext() {

        return context;
    }

    private void setSafeHashKey() {

		// getHashKey returns the value before incrementing: the first call gives 100000, the
		// second 100001.
		hashKey = 100000;
	}

	/** {@inheritDoc} */
	@Override
	public int getHashKey() {
        return hashKey++; 
	}

	/** {@inheritDoc} */
    @Override
    public Map.Entry<String, Object>[] getExternalParameterValues() {

		return externalParameterValues;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPositionalParameters() {
		return isPositionalExternalParameters;
	}
	
    public void update(UPDATERequest updateRequest, GETRequest selectRequest) {
        
        QueryDef.update(updateRequest, selectRequest, externalParameterValues, isPositionalExternalParameters, true);
    }
	
    public boolean isSdmRequired() {

		return isSdmRequired;
	}
	
    public boolean isPositionalResult() {

		return isPositionalResult;
	}

	/** {@inheritDoc} */
	@Override 
	public List<?> getIds(QueryGetter queryGetter) {

		// A null query getter yields null without a lookup.
		return queryGetter != null ? idsByQueryGetter.get(queryGetter) : null;
	}

	/** {@inheritDoc} */
	@Override 
	public void setIds(QueryGetter queryGetter, List<?> ids) {

		// A null list removes the entry, so getIds then returns null.
		if (ids != null) {

			idsByQueryGetter.put(queryGetter, ids);
		} else {

			idsByQueryGetter.remove(queryGetter);
		}
	}

	/** {@inheritDoc} */
	@Override 
	public List<?> getResults(QueryGetter queryGetter) {

		return queryGetter != null ? resultsByQueryGetter.get(queryGetter) : null;
	}

	/** {@inheritDoc} */
	@Override 
	public List<?> setResults(QueryGetter queryGetter, List<?> results) {

		if (results != null) {

		    if (resultFilter != null) {
		        results = filterResults(results);
		    }

		    // filterResults gives null when no result passes. Then the entry is removed and null
		    // is returned, so an empty filtered list is never stored.
		    if (results != null) {

		        resultsByQueryGetter.put(queryGetter, results); 
		        return results;
		    }
		}

		resultsByQueryGetter.remove(queryGetter);

		return null;
	}

	private List<?> filterResults(List<?> results) {

	    // The list is created only when the first result passes, which is why no match yields null
	    // rather than an empty list.
	    List<Object> filteredResults = null;

	    for (Object result : results) {

            if (!checkObject(result)) {
                continue;
            }

            if (filteredResults == null) {
                filteredResults = new ArrayList<Object>();
            }

           filteredResults.add(result);
	    }

	    return filteredResults;
	}

	private boolean checkObject(Object from) {

	    // The filter is reset before each object. Every condition is fed the attribute read by its
	    // binding's getter, and check() then combines them, so the order matters.
	    resultFilter.init();

	    int nConditions = resultFilter.conditions.length;
	    for (int iCondition=0; iCondition<nConditions; iCondition++) {

	        resultFilter.checkCondition(iCondition, ((Binding)resultFilter.conditions[iCondition].attrBinding).getter.get(from, this));
	    }

	    return resultFilter.check();
	}

	/**
	 * Checks if is not persist.
	 * 
	 * @return true, if is not persist
	 */
	public static boolean isNotPersist() {

		// This flag is static and shared by every context.
		return Processor.IS_NOT_PERSIST;
	}

	/**
	 * Sets the not persist.
	 * 
	 * @param isNotPersist
	 *            the new not persist
	 */
	public static void setNotPersist(boolean isNotPersist) {

		Processor.IS_NOT_PERSIST = isNotPersist;
	}

	public static void setCdnUrl(String cdnURL) {
		// The URL is static, so setting it affects every context.
		CDN_URL = cdnURL;
	}

	public static String getCdnUrl() {
		return CDN_URL;
	}

	/**
	 * Adds the target by dom java type name.
	 *
	 * @param domJavaTypeName the dom java type name
	 * @param target the target
	 */
	public void addTargetByDomJavaTypeName(String domJavaTypeName, String target) {
		if (targetsByDomJavaTypeName == null) {
			targetsByDomJavaTypeName = new HashMap<String, String>();
		}
		targetsByDomJavaTypeName.put(domJavaTypeName, target);
	}
	
	/**
	 * Retrieves the target name by Dom class name
	 */
	public String getTargetByDomJavaTypeName(String domJavaTypeName) {
		return targetsByDomJavaTypeName != null ? targetsByDomJavaTypeName.get(domJavaTypeName) : null;
	}

	/**
	 * Adds the object by target.
	 * 
	 * @param target the target
	 * @param content the content
	 */
	public void addObjectByTarget(String target, Object content) {

		if (objectsByTarget == null) {
			objectsByTarget = new HashMap<String, Object>();
		}     
		objectsByTarget.put(target, content);
	}
	
	/** {@inheritDoc} */
    @Override
    public Object getObjectByTarget(String targetPath) {

		return objectsByTarget != null ? objectsByTarget.get(targetPath) : null;
	}

	/**
	 * Register an external param name.
	 *
	 * @param externalParamName the param name
	 */
	public void addExternalParamName(String externalParamName) {

		externalParamNames.add(externalParamName);
	}
	
	public boolean containsExternalParamName(String paramName) {

		return externalParamNames.contains(paramName);
	}

	/**
	 * Sets the cached getter result.
	 * 
	 * @param getter
	 *            the getter
	 * @param result
	 *            the result
	 * @return the object
	 */
	public Object setCachedGetterResult(
			AttrGetterExt<?, ?> getter, Object result) {

		// The result is returned so a caller can cache and return in one statement. A cached null
		// cannot be told apart from a missing entry.
		valuesByGetter.put(getter, result);
		return result;
	}
	
	/**
	 * Gets the cached getter result.
	 * 
	 * @param getter
	 *            the getter
	 * @return the cached getter result
	 */
	public Object getCachedGetterResult(AttrGetterExt<?, ?> getter) {

		return valuesByGetter.get(getter);
	}

	/** {@inheritDoc} */
    @Override
    public Object getParamValue(Object paramName) {

		// Needs a non-null parameter array and a non-null name; both fail after
		// clearExternalParameterValues. With duplicate names, the first match wins.
		int n = externalParameterValues.length;
		for (int i = 0; i < n; i++) {

			Map.Entry<String, Object> parameter = externalParameterValues[i];
			if (paramName.equals(parameter.getKey())) {

				return parameter.getValue();
			}
		}
		
		return null;
	}

	/**
	 * Convert external param values.
	 *
	 * @param topBinding the binding
	 */
	public void convertExternalParamValues(Binding topBinding) {

		if (topBinding.convertersByParamName != null) {
			if (convertersByParamName == null) {
				convertersByParamName = new HashMap<String, Method>();
			}
			// Converters of the given binding are merged in, and a later binding replaces a
			// converter of the same name.
			convertersByParamName.putAll(topBinding.convertersByParamName);
		}
		
		if (convertersByParamName != null) {
			int n = externalParameterValues.length;
			for (int i=0; i<n; i++) {
				
				// The flags mark parameters already converted by array position. Repeated calls
				// with several bindings therefore convert each parameter at most once.
				if (!isConvertedExternalParameter.get(i)) {
					Map.Entry<String, Object> nameValue = externalParameterValues[i];
					Method converter = convertersByParamName.get(nameValue.getKey());
					if (converter != null) {
						isConvertedExternalParameter.set(i);
						ConverterHelper.convertExternalParameterValue(nameValue, converter);
					}
				}
			}
		}
		
		if (Binding.IS_LOG_EXECUTE) {
			MessageController.log(FQCN, 1006, "EXTERNAL PARAMS " + (externalParameterValues != null ? Arrays.toString(externalParameterValues) : null), 10);
		}
	}

	public void clearExternalParameterValues() {

	    externalParameterValues = null;
	    // The flags are cleared with the array so the converted positions stay in step with the
	    // values.
	    isConvertedExternalParameter.clear();
    }

    /**
	 * Gets the map entry.
	 * 
	 * @param paramName
	 *            the param name
	 * @param value
	 *            the value
	 * @return the map entry
	 */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Map.Entry<String, Object> getMapEntry(String paramName, Object value) {

		// creates the Map.Entry through a temporary single-entry map
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(paramName, value);
		Iterator iter = map.entrySet().iterator();
		// The map has just one entry, so the exception is never reached.
		if (iter.hasNext()) {
			Map.Entry<String, Object> result = (Map.Entry)iter.next();
			return result;
		}

		throw new RuntimeException("This should not happen");
	}

	public void initEntityAttrAssignmentBindings() {

		if (entityAttrAssignmentBindingsByAttrName == null) {

			entityAttrAssignmentBindingsByAttrName = new HashMap<String, Binding>();
		} else {

			// The existing map is reused and emptied rather than replaced.
			entityAttrAssignmentBindingsByAttrName.clear();
		}
	}

	public Binding getEntityAttrAssignmentBinding(String attrName) {

		return entityAttrAssignmentBindingsByAttrName != null ? entityAttrAssignmentBindingsByAttrName.get(attrName) : null;
	}

	public void addEntityUpdateAttrBinding(String attrName, Binding attrBinding) {

		// initEntityAttrAssignmentBindings must run first, otherwise the map is null.
		entityAttrAssignmentBindingsByAttrName.put(attrName, attrBinding);
	}
    	
	@Override
	public void addQueryTime(long time) {
	    
	    queryTime += time;
	}
	
	public long getQueryTime() {
	    
	    return queryTime;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public Object get(String key) {

		return register.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void set(String key, Object value) {

		register.put(key, value);
	}

	public void assertAllowedSQLToJSON(SQLToJSONRestriction reason, String additionalInfo) {

	    // Outside SQL-to-JSON mode this does nothing. In that mode every call throws, after
	    // logging a warning when logging is on.
	    if (!isSQLToJSON) {return;}
	    
        if (Processor.IS_LOG) {
            MessageController.log(FQCN, 1001, "WARNING: "+reason.name()+" ["+additionalInfo+"] not supported in SQL mode", 18);
        }

        throw new UnsupportedOperationException(reason.name());
	}

    /**
     * Starts a new audit entry for the entity and records its primary key
     * before the update.
     *
     * @param entityType the entity type
     * @param entity the entity
     */
    public void preAudit(MetamodelHelper.EntityTypeExt entityType, Object entity) {
        
        // Always starts a fresh entry, replacing any earlier entry for the same entity.
        Map<String, Object> auditEntry = initAudit(entityType, entity);
        auditEntry.put(AuditEntry.PRIMARY_KEY_BEFORE.name(), ReflectionUtil.invokeGetter(entityType.idGetter, entity, new Object[0]));
    }
    
    /**
     * Completes the audit of every upserted entity of the update context.
     */
    public void postAudit() {
        
        // Without an update context there are no upserted entities to audit.
        if (updateContext == null) {
            return;
        }
        
        for (UpdateContext.EntityDef entityDef : updateContext.getUpsertEntityDefs()) {
            postAudit(entityDef.entityType, entityDef.entity);
        }
    }

    public void postAudit(MetamodelHelper.EntityTypeExt entityType, Object entity) {
        
        // Reuses the entry from preAudit so the before and after keys share one map. An entity
        // never pre-audited gets a new entry without the before key.
        Map<String, Object> auditEntry = ensureAudit(entityType, entity);
        auditEntry.put(AuditEntry.PRIMARY_KEY_AFTER.name(), ReflectionUtil.invokeGetter(entityType.idGetter, entity, new Object[0]));
        
        // The audit callback is invoked statically with the entry. The entity definitions it
        // returns are registered as upserts in the same update context, and null means nothing to
        // add.
        UpdateContext.EntityDef[] auditEntityDefs = (UpdateContext.EntityDef[])ReflectionUtil.invokeStatic(entityType.auditCallback, new Object[] { auditEntry });
        
        if (auditEntityDefs == null) {
            return;
        }
        
        for (UpdateContext.EntityDef auditEntityDef : auditEntityDefs) {

            updateContext.registerUpsert(auditEntityDef.entityType, auditEntityDef.entity, true, true);
        }
    }

    private Map<String, Object> ensureAudit(MetamodelHelper.EntityTypeExt entityType, Object entity) {
        
        initAudits();
        // Entries are keyed by the entity object, so the lookup relies on that object's equals and
        // hashCode.
        Map<String, Object> auditEntry = auditMap.get(entity);
        return auditEntry != null ? auditEntry : initAudit(entityType, entity);
    }

    private Map<String, Object> initAudit(MetamodelHelper.EntityTypeExt entityType, Object entity) {

        initAudits();
        Map<String, Object> auditEntry = new HashMap<String, Object>();
        
        auditEntry.put(AuditEntry.PRIMARY_KEY_NAME.name(), entityType.primaryKeyName);
        auditEntry.put(AuditEntry.ENTITY.name(), entity);
        auditEntry.put(AuditEntry.TABLE_NAME.name(), entityType.tableName);

        auditMap.put(entity, auditEntry);
        
        return auditEntry;
    }

    private void initAudits() {
        
        if (auditMap == null) {
            auditMap = new HashMap<Object, Map<String, Object>>();
        }
    }
}
