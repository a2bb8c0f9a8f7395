/*
 * A process-wide singleton that holds one ContextProvider. setContextProvider must be called
 * before getContextInstance, which otherwise dereferences a null provider.
 */
package com.syvitra.framework.runtime.shared.context;

import com.syvitra.nextgen.logging.MessageController;

public class ContextProviderRegistry {

    private static final String FQCN = ContextProviderRegistry.class.getName();
	
	protected ContextProvider contextProvider;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ContextProviderRegistry instance = new ContextProviderRegistry();

	private ContextProviderRegistry() {
	}

	public static ContextProviderRegistry getInstance() {
		return instance;
	}

	public ContextProvider getContextProvider() {
		return contextProvider;
	}

	public void setContextProvider(ContextProvider contextProvider) {
	    MessageController.log(FQCN, -1L, "Setting Context Provider", 18);
		this.contextProvider = contextProvider;
	}

	public IContext getContextInstance() {
		return contextProvider.getContext();
	}


}
