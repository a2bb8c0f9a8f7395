/*
 * Contract for writing a value into an object within a service context, plus making a copy.
 */
package com.syvitra.framework.service.handlers;

public interface ISetter {
	
	public void set(Object o, Object value, IServiceContext context);
	
	public ISetter copy();
}
