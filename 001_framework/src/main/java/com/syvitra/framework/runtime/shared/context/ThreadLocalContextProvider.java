/*
 * Gives each thread its own ICobrandContext. setContextClass must be called before initInstance:
 * it loads the class by name and rejects classes that are not IContext. initInstance then builds
 * one instance with the no-argument constructor and stores it for the calling thread. cleanContext
 * calls cleanup on that instance and removes it.
 */
package com.syvitra.framework.runtime.shared.context;

import com.syvitra.framework.common.log.MessageController;

class ThreadLocalContextProvider implements ContextProvider{

	private static final String FQCN = ThreadLocalContextProvider.class.getName();
	
	protected Class<?> contextClassObj;

	protected String contextClass;
	
	/**
	 * Per provider instance: each thread sees only the context it set through this provider.
	 */
	protected ThreadLocal<ICobrandContext> threadLocalStorage = new ThreadLocal<ICobrandContext>();
	
	/**
	 * Static, so the accessor slot is shared by every provider instance, although it still holds a
	 * separate value per thread.
	 */
	protected final static ThreadLocal<ICobrandContext> contextAccessor = new ThreadLocal<ICobrandContext>();

	public String getContextClass() {
		return contextClass;
	}
	
	@Override
    public void setContextClass(String contextClass) {
	    MessageController.log(FQCN, -1L, "Setting Context class", 18);
		this.contextClass = contextClass;
		// A missing class is rethrown unchecked, and contextClassObj then keeps its previous
		// value.
		try {
			contextClassObj = Class.forName(contextClass);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		if(!IContext.class.isAssignableFrom(contextClassObj)){
			throw new RuntimeException(FQCN + " supports only implementations of "+IContext.class.getName());
		}
	}
	
	@Override
    public void initInstance(){
	    MessageController.log(FQCN, -1L, "Initializing Context instance ", 18);
		try {
			// Needs an accessible no-argument constructor. Any failure here, including a class
			// cast, is wrapped in a RuntimeException.
			threadLocalStorage.set((ICobrandContext)contextClassObj.newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}


	@Override
    public ICobrandContext getContext() {
		return threadLocalStorage.get();
	}
	
	@Override
    public void setContext(ICobrandContext context) {
		threadLocalStorage.set(context);
	}
	
	@Override
    public void cleanContext() {
		ICobrandContext context = getContext();
	    MessageController.log(FQCN, -1L, "Cleaning Context instance ", 18);
		// When the thread has no context, nothing is cleaned up or removed.
		if (context !=null) {
			context.cleanup();
			threadLocalStorage.remove();
		}
	}

	@Override
    public ICobrandContext getContextAccessor() {
	    return contextAccessor.get();
	}

	@Override
    public void setContextAccessor(ICobrandContext contextAccessor) {
	    ThreadLocalContextProvider.contextAccessor.set(contextAccessor);
	}
	
}
