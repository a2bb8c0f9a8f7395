package com.syvitra.framework.runtime.dao;

import java.util.List;
import java.util.Map;

/**
 * External get methods
 */
public interface IGet {

    /**
     * Run the query and return the single result
     * @param isUseFirstWhenMany
     *  true - use the first when there are more than one result
     * @return
     *  Result
     */
    public abstract Object getSingleResult(boolean isUseFirstWhenMany);

    /**
     * Run the query and return the single result
     * @param externalParms
     *  External parameters
     * @param isPositionalExternalParameters
     *  true - positional external parameters
     *  false - named external parameters
     * @param isIgnoreExtraParameters
     *  true - ignore extra parameters
     *  false - report an extra parameter as an error
     * @param isUseFirstWhenMany
     *  true - use the first when there are more than one result
     * @return
     *  Result
     */
    public abstract Object getSingleResult(Map.Entry<String, Object>[] externalParms, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, boolean isUseFirstWhenMany);

    /**
     * Run the query and return the result list
     * @return
     *  Result list
     */
    public abstract List<?> getResult();

    /**
     * Run the query and return the result list
     * @param externalParms
     *  External parameters
     * @param isPositionalExternalParameters
     *  true - positional external parameters
     *  false - named external parameters
     * @param isIgnoreExtraParameters
     *  true - ignore extra parameters
     *  false - report an extra parameter as an error
     * @return
     *  Result list
     */
    public abstract List<?> getResult(Map.Entry<String, Object>[] externalParms, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, boolean isNotExecute);

    /**
     * Get the resulting query string
     */
    public abstract String getQueryString();

}
