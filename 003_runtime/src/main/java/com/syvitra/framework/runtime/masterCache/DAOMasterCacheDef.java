package com.syvitra.framework.runtime.masterCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores the getter names defined per entity type.
 */
public class DAOMasterCacheDef implements Serializable {
    private static final long serialVersionUID = 1L;
    
    //entity type name to its getter names
    public Map<String, Set<String>> defs = new HashMap<>();
    
    /**
     * Add a getter.
     * @param entityTypeName Entity type name
     * @param getter Getter name
     */
    public void addGetter(String entityTypeName, String getter) {
        // This must run first so that defs.get below never returns null.
        addEntityType(entityTypeName);
        Set<String> entityTypeDefs = defs.get(entityTypeName);
        // Returning here on a duplicate means each entity type and getter pair is printed and
        // stored only once.
        if (entityTypeDefs.contains(getter)) {
            return;
        }
        System.out.println("DEF " + entityTypeName + " " + getter);       
        entityTypeDefs.add(getter);
    }
    
    public void addEntityType(String entityTypeName) {
        if (!hasEntityType(entityTypeName)) {
            defs.put(entityTypeName, new HashSet<>());
        }
    }
    
    public boolean hasEntityType(String entityTypeName) {
        return defs.containsKey(entityTypeName);
    }
}
