/*
 * Keeps a static registry of extra navigation hops and uses it to reach an entity that has no
 * direct path from a starting entity. For each hint, init records the declaring entity, the plural
 * association name, its element entity and the target entity, all as canonical names built from
 * simple class names. getViaEntityName and getCustomPath look up the target and walk the
 * registered source entities in the TreeMap's sorted key order. They take the first source that
 * DomNavigationHelper can reach from the start and whose element entity equals or leads to the
 * target. Registration must happen before lookups; an unregistered target gives null.
 */
package com.syvitra.framework.runtime.jpqlgen;

import com.syvitra.framework.runtime.dom.tree.DOMNode;
import com.syvitra.framework.runtime.dom.tree.DOMNodeFactory;
import com.syvitra.framework.runtime.meta.DomNavigationHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.persistence.metamodel.PluralAttribute;

public abstract class CustomNavigationHelper {
    /**
     * Outer key is the target entity and inner key the source entity; the value is {association
     * name, element entity name}. Registering the same source and target again replaces the pair.
     */
    private static Map<String, SortedMap<String, String[]>> entries
        = new HashMap<String, SortedMap<String, String[]>>();
    
    public static void init(NavigationHint[] hints) {
        for (NavigationHint hint: hints) {
            String entityName1          = PathNameUtil.getCanonicalName(hint.attr.getDeclaringType().getJavaType().getSimpleName());
            String viaAccociationName   =                               hint.attr.getName();
            String viaAssociationEntityName
                                        = PathNameUtil.getCanonicalName(hint.attr.getElementType().getJavaType().getSimpleName());
            String entityName2          = PathNameUtil.getCanonicalName(hint.targetJavaType.getSimpleName());
            
            // Example: a hint on attribute orders, declared by Customer with element Order and
            // target Invoice, stores entries[Invoice][Customer] = {"orders", Order}, with the
            // names canonicalized.
            init(entityName1, viaAccociationName, viaAssociationEntityName, entityName2);
        }
    }
    
    private static void init(String fromEntityName, String viaAssociationName, String viaAssociationEntityName, String toEntityName) {
        SortedMap<String, String[]> queryStringsFrom = entries.get(toEntityName);
        if (queryStringsFrom == null) {
            queryStringsFrom = new TreeMap<String, String[]>();
            entries.put(toEntityName, queryStringsFrom);
        }
        
        queryStringsFrom.put(fromEntityName, new String[]{viaAssociationName, viaAssociationEntityName});
    }
    
    public static String getViaEntityName(String fromName, String toEntityName) {
        Map<String, String[]> entriesBy = entries.get(toEntityName);
        if (entriesBy == null) {
            return null;
        }
        
        for (Map.Entry<String, String[]> entry: entriesBy.entrySet()) {
            String viaEntityName = entry.getKey();

            String pathName1 = DomNavigationHelper.getPathName(fromName, viaEntityName);
            if (pathName1 == null) {
                continue;
            }

            String[] via = entry.getValue();
            String viaAssociationEntityName = via[1];

            String pathName2;
            // When the association's own elements are the target there is no second hop; pathName2
            // is computed only to decide whether this entry applies.
            if (viaAssociationEntityName.equals(toEntityName)) {
                pathName2 = null;
            }
            else {
                pathName2 = DomNavigationHelper.getPathName(viaAssociationEntityName, toEntityName);
                if (pathName2 == null) {
                    continue;
                }
            }

            return viaEntityName;
        }

        return null;
    }

    public static DOMNode getCustomPath(DOMNode fromNode, String toEntityName, DOMNodeFactory nodeFactory) {
        // Checked first, so a missing factory gives null before any lookup.
        if (nodeFactory == null) {
            return null;
        }
        
        Map<String, String[]> entriesBy = entries.get(toEntityName);
        if (entriesBy == null) {
            return null;
        }
        
        for (Map.Entry<String, String[]> entry: entriesBy.entrySet()) {
            String viaEntityName = entry.getKey();
        
            String pathName1 = DomNavigationHelper.getPathName(fromNode.getName(), viaEntityName);
            if (pathName1 == null) {
                continue;
            }
            
            String[] via = entry.getValue();
            String viaAssociationName       = via[0];
            String viaAssociationEntityName = via[1];
            
            String pathName2;
            if (viaAssociationEntityName.equals(toEntityName)) {
                pathName2 = null;
            }
            else {
                pathName2 = DomNavigationHelper.getPathName(viaAssociationEntityName, toEntityName);
                if (pathName2 == null) {
                    continue;
                }
            }
            
            // The first hop goes from fromNode to the source entity and then across the
            // association, for example pathName1 plus ".orders".
            DOMNode node = nodeFactory.createNodePath(pathName1+"."+viaAssociationName,
                                                      fromNode,
                                                      false,
                                                      true, true,
                                                      true);

            // The node returned by the query builder, not the created one, is the base for the
            // second hop and the result.
            node = nodeFactory.getQueryBuilder().addFromNode(node);

            // Extends from the association's element entity to the target only when the two
            // differ.
            if (pathName2 != null) {
                node = nodeFactory.createNodePath(pathName2,
                                                  node,
                                                  false,
                                                  true, true,
                                                  true);
            }
            
            return node;
        }
        
        return null;
    }

    /**
     * Pairs a plural association with the entity it leads to; the outer class reads the private
     * fields directly in init.
     */
    public static class NavigationHint {
        private PluralAttribute<?, ?, ?> attr;
        private Class<?>                 targetJavaType;

        public NavigationHint(PluralAttribute<?, ?, ?> hint, Class<?> targetJavaType) {
            this.attr           = hint;
            this.targetJavaType = targetJavaType;
        }
    }
}
