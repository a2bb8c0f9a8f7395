/*
 * Resolves a parameter value as a string from its SDM type and name.
 */
package com.syvitra.framework.service.shared.domx;

public interface IParamSource {
	public String getParamValue(String sdmType,String sdmName);
}
