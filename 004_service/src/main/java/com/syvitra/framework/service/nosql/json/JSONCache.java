/*
 * Memoizes JSON resources fetched through the static AGENT, with one entry per provider, resource
 * and current member id, so repeated lookups in the same member's context skip the remote call.
 * AGENT must be assigned before the first cache miss.
 */
package com.syvitra.framework.service.nosql.json;

import com.syvitra.common.context.UserContext_;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.service.shared.apiclient.IApiAgent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class JSONCache
{
    /**
     * Keys look like "orders,summary,42". A null member id gives "orders,summary,null".
     */
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<String, JSONObject>(); 
    /**
     * Sentinel stored when the agent returns null, so a missing resource is cached too while
     * getJSON still reports it as null.
     */
    private static final JSONObject NO_RESOURCE = new JSONObject();
    public static IApiAgent AGENT;
    
    public static JSONObject getJSON(String providerName, String resourceName)
    {
        Long memId =  (Long) ContextAccessorUtil.getContextAccessor().getValue(UserContext_.memId);
        
        String key = new StringBuilder(providerName)
            .append(",")
            .append(resourceName)
            .append(",")
            .append(memId).toString();
        
        JSONObject resource = CACHE.get(key);
        if (resource == null)
        {
            if (AGENT == null)
                throw new RuntimeException("ApiAgent is not specified");
                
            resource = AGENT.getResource(providerName, resourceName, memId);
            if (resource == null)
                resource = NO_RESOURCE;
            
            CACHE.put(key, resource);
        }
            
        return resource == NO_RESOURCE ? null : resource;
    }
}
