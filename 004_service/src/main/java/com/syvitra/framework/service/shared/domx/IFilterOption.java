/*
 * Names a filter option; its name is the only exposed property.
 */
package com.syvitra.framework.service.shared.domx;

public interface IFilterOption {
	public String getName();
}
