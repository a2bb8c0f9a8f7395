/*
 * Contract for holding the current ICobrandContext, creating it from a configured class, cleaning
 * it, and holding a separate accessor context.
 */
package com.syvitra.framework.runtime.shared.context;

public interface ContextProvider {


    public void initInstance();

    public ICobrandContext getContext();

    public void setContext(ICobrandContext context);

    public void cleanContext();

    public ICobrandContext getContextAccessor();
    
    public void setContextAccessor(ICobrandContext contextAccessor);
    
    public void setContextClass(String contextClass); 

}
