/*
 * Creates, replaces and reads the current cobrand context through the ContextProvider held by the
 * ContextProviderRegistry singleton. The setContext and setContextAccessor overloads build a new
 * ContextStub with the given ids and a copy of the previous context's shared objects, then store
 * it on the provider as both context and accessor. If no provider is registered and both provider
 * class names are configured, a provider is first created by reflection, registered and
 * initialised. The remaining methods read the current context or route tag and parameter lookups
 * to its user cache.
 */
package com.syvitra.framework.runtime.shared.context;

import com.syvitra.framework.common.test.TestFlags;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.cache.UserCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accessor for the cobrand context held by the registered context provider.
 */
public class ContextAccessorUtil {
	private static final String FQCN = ContextAccessorUtil.class.getName();

	/**
	 * Allow to override with -DCONTEXT_PROVIDER
	 */
	private static final String CONTEXT_PROVIDER;
	private static final String COBRAND_CONTEXT_PROVIDER;
	static {
		String contextProvider = System.getProperty("CONTEXT_PROVIDER");
		// Without the system property, unit tests (TestFlags.IS_SJR_UNIT_TEST) fall back to
		// ThreadLocalContextProvider. Otherwise the property value is kept even when null, which
		// turns off reflective creation in setContextAccessor.
		CONTEXT_PROVIDER = contextProvider == null && TestFlags.IS_SJR_UNIT_TEST ? ThreadLocalContextProvider.class.getName()
				: contextProvider;
		
		String cobrandContextProvider = System.getProperty("COBRAND_CONTEXT_PROVIDER");
		// Same rule for the cobrand context class name, which defaults to ContextStub under unit
		// tests.
		COBRAND_CONTEXT_PROVIDER = cobrandContextProvider == null && TestFlags.IS_SJR_UNIT_TEST ? ContextStub.class.getName()
				: cobrandContextProvider;
	}

	/**
	 * Passes a null cobrand name, so the new ContextStub takes its name from the COBRAND_NAME
	 * shared object if one is present.
	 */
	public static void setContext(long cobrandId, long memId, String applicationId) {
		setContext(cobrandId, memId, applicationId, null);
	}

	public static void setContext(long cobrandId, long memId, String applicationId, String cobrandName) {
		setContextAccessor(cobrandId, memId, applicationId,cobrandName);
	}

	/**
	 * @return current context accessor 
	 */
	public static ICobrandContext getContextAccessor() {
		// Returns null when no provider is registered.
		final ContextProvider provider = ContextProviderRegistry.getInstance().getContextProvider();
		return provider != null ? provider.getContextAccessor() : null;
	}
        
	public static void setContextAccessor(long cobrandId, long memId, String applicationId) {
		setContextAccessor(cobrandId, memId, applicationId, null);
	}
	
	public static void setContextAccessor(long cobrandId, long memId, String applicationId, String cobrandName) {
		final Map<String, Object> newSharedObject = new HashMap<>();
		ICobrandContext context = null;
		ContextProvider contextProvider = ContextProviderRegistry.getInstance().getContextProvider();
		
		// A zero or negative member id is replaced by the current context's member id, so
		// switching cobrand keeps the member. With no provider or no current context the value
		// passes through unchanged.
		if (memId <= 0){
			memId = contextProvider != null && contextProvider.getContext() != null ? contextProvider.getContext().getMemId() : memId;
		}
		// When no provider is registered and either class name is null, neither branch runs and
		// the method returns without setting any context.
		if (contextProvider != null) {
			/* populating the old cobrand context to the new one */
			populateSharedObject(contextProvider, newSharedObject);

			context = new ContextStub(cobrandId, memId, applicationId, cobrandName, newSharedObject);

			// Both calls receive the same instance, so getContext and getContextAccessor return
			// the same object afterwards.
			contextProvider.setContext(context);
			contextProvider.setContextAccessor(context);

		} else if (CONTEXT_PROVIDER != null && COBRAND_CONTEXT_PROVIDER != null) {
			
			/* populating the old cobrand context to the new one */
			populateSharedObject(contextProvider, newSharedObject);

			// contextProvider is null in this branch, so the copy above adds nothing and the new
			// context starts with empty shared objects.
			context =  new ContextStub(cobrandId, memId, applicationId, cobrandName, newSharedObject);
			
			populateContextProvider(CONTEXT_PROVIDER, COBRAND_CONTEXT_PROVIDER, context);

		} 
	}


	public static ICobrandContext getContext() {
		ContextProvider contextProvider = ContextProviderRegistry.getInstance().getContextProvider();
		return contextProvider != null ? contextProvider.getContext() : null;
	}

	public static void unsetContext() {
		ContextProvider contextProvider = ContextProviderRegistry.getInstance().getContextProvider();

		if (contextProvider != null) {
			// With no registered provider this is a no-op.
			contextProvider.cleanContext();
		}
	}
	
	public static boolean isChannel(){
		ContextProvider provider = ContextProviderRegistry.getInstance().getContextProvider();
		// False when there is no provider or no current context.
		return (provider != null && provider.getContext() != null) ?  provider.getContext().isChannel() : false;
	}

	/**
	 * Loads the named class, checks that it implements ContextProvider, creates it through its
	 * no-arg constructor and registers it. It then sets the cobrand context class name and calls
	 * initInstance before storing the context. A missing class, wrong type or failed construction
	 * is rethrown as RuntimeException.
	 */
	private static void populateContextProvider(String CONTEXT_PROVIDER, String COBRAND_CONTEXT_PROVIDER, ICobrandContext context) {
		// lookup the configured context provider class
		Class<?> contextProviderClassObj;
		try {
			contextProviderClassObj = Class.forName(CONTEXT_PROVIDER);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		if (!ContextProvider.class.isAssignableFrom(contextProviderClassObj)) {
			throw new RuntimeException(FQCN + " supports only implementations of " + ContextProvider.class.getName());
		}
		ContextProvider contextProviderInstance = null;
		try {
			contextProviderInstance = (ContextProvider) contextProviderClassObj.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		/* populate the registry with context class */
		ContextProviderRegistry contextRegistry = ContextProviderRegistry.getInstance();
		contextRegistry.setContextProvider(contextProviderInstance);

		// Reads the provider back from the registry, so the remaining setup acts on whatever
		// instance the registry now holds.
		ContextProvider contextProviderObj = contextRegistry.getContextProvider();

		contextProviderObj.setContextClass(COBRAND_CONTEXT_PROVIDER);
		contextProviderObj.initInstance();
		contextProviderObj.setContext(context);
		contextProviderObj.setContextAccessor(context);

	}

	private static void populateSharedObject(ContextProvider contextProvider, final Map<String, Object> newSharedObject) {
		ICobrandContext context = null;
		if (contextProvider != null) {
			context = contextProvider.getContext();
			// Only a non-null, non-empty map is copied; otherwise the new map stays empty.
			if (context != null && context.getSharedObjects() != null && !context.getSharedObjects().isEmpty()) {
				newSharedObject.putAll(context.getSharedObjects());
			}
		}
	}

	// U T I L I T Y _ M E T H O D S -------//
	public static void addTagsById(String entityTypeName, Map<String, String> tagsById) {
		// With the user cache disabled, the tags are dropped silently.
		if (!UserCache.IS_ENABLE) {
			return;
		}
		// Needs a current context. Unlike the getters, a null user cache here raises
		// RuntimeException instead of being ignored.
		UserCache userCache = (UserCache) getContext().getUserCache();
		if (userCache == null) {
			throw new RuntimeException("Failed to get user cache");
		}
		userCache.addTagsById(entityTypeName, tagsById);
	}

	public static String getTagName(String entityTypeName, Object value) {
		if (!UserCache.IS_ENABLE) {
			return null;
		}
		UserCache userCache = (UserCache) getContext().getUserCache();

		return userCache != null ? userCache.getTagById(entityTypeName, value) : null;
	}

	public static Map<String, String> getTagsById(String entityTypeName) {
		// Unlike getTagName, this does not check the user cache for null before calling it.
		return !UserCache.IS_ENABLE ? null : ((UserCache) getContext().getUserCache())
				.getTagsById(entityTypeName);
	}

	public static Map<String, List<Object>> getIdsByTags(MetamodelHelper.EntityTypeExt entityType, String filters) {
		if (!UserCache.IS_ENABLE) {
			return null;
		}
		UserCache userCache = (UserCache) getContext().getUserCache();

		return userCache != null ? userCache.getIdsByTags(entityType.typeName, filters)
				: null;
	}

	/**
	 * Has no UserCache.IS_ENABLE check, so it needs a current context with a non-null user cache.
	 * ContextStub creates one only when the cache is enabled and the member id argument is neither
	 * null nor -1.
	 */
	public static void setIdsByTags(MetamodelHelper.EntityTypeExt entityType, String filters,
			Map<String, List<Object>> idsByTag) {
		((UserCache) getContext().getUserCache()).setIdsByTags(entityType.typeName, filters, idsByTag);
	}

	public static String getParamValue(String name) {
		if (!UserCache.IS_ENABLE) {
			return null;
		}
		UserCache userCache = (UserCache) getContext().getUserCache();
		return userCache != null ? userCache.getParamValue(name) : null;
	}

	/**
	 * Same precondition as setIdsByTags: a current context with a non-null user cache.
	 */
	public static void setParamValue(String name, String value) {
		((UserCache) getContext().getUserCache()).setParamName(name, value);
	}
}
