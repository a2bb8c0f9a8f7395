/*
 * Base node of a tree that mirrors JPA metamodel attributes for query building. Each constructor
 * call registers the node with its parent, builds a dotted pathName from the node names and a
 * query path from the parent's type or query path, and records whether the node is optional.
 * Parents keep their children by name and their associations by target entity name, and track
 * which child names are view properties; getter and setter methods are resolved lazily from the
 * parent's Java type and cached. Equality depends only on the concrete class, isSelect and
 * pathName.
 */
package com.syvitra.framework.runtime.dom.tree;

import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

public abstract class DOMNode
{
    public static enum NodeType
    {
        ENTITY,
        COMPONENT,
        ATTRIBUTE,
        SET;
    }
    
    /**
     * Shared empty placeholders; each write path first swaps in a new collection, checking by
     * identity, so these shared instances are never filled.
     */
    private static final Map<String, DOMNode> EMPTY_MAP = new HashMap<String, DOMNode>(0);
    private static final Set<String> EMPTY_SET = new HashSet<String>(0);
    
    protected final String name;
    protected final String attrName;
    protected String queryName;
    protected final DOMNode parent;
    protected Map<String, DOMNode> childrenByName = EMPTY_MAP;
    protected Map<String, DOMNode> childAssociationsByEntityName = EMPTY_MAP;
    protected Set<String> includeViewPropertyNames = EMPTY_SET;
    protected Set<String> excludeViewPropertyNames = EMPTY_SET;
    protected final Attribute<?, ?> attribute;
    protected final boolean isOptional;
    protected Class<?> javaType;
    protected String queryPathName;
    protected String joinPathName;
    protected final String pathName;
    /**
     * Marks a node whose canonical type name serves as the base of its children's query paths.
     */
    private boolean isFrom;
    protected final boolean isSelect;
    private Method getter;
    private Method setter;

    public abstract NodeType getNodeType();
    public abstract EntityNode getEntityNode();
    public abstract ComponentNode getComponentNode();
    public abstract void initSelected(int index, Object f, QueryBuilder qb);
    public abstract String getValue(Object values, boolean isSingleElement);
    
    public DOMNode(String name, String attrName, DOMNode parent, Attribute<?, ?> attribute, Class<?> javaType, boolean isSelect, boolean isOptional)
    {
        this.name = name;
        this.attrName = attrName;
        queryName = attrName;
        this.parent = parent;
        this.attribute = attribute;
        this.javaType = javaType;
        this.isSelect = isSelect;
        if(parent != null)
        {
            // Runs before this node's paths are set; addChild reads only name, attribute and
            // isSelect, which are assigned above, so those assignments must stay first.
            parent.addChild(this);
            pathName = parent.getPathName() + "." + name;
            // initQueryPathName can be overridden and runs before any subclass constructor body or
            // field initialiser.
            queryPathName = initQueryPathName();
        }
        else
        {
            pathName = name;
            queryPathName = attrName;
        }
        joinPathName = queryPathName;
        // Optional if the caller says so or the metamodel marks a singular attribute optional;
        // other attribute kinds rely on the flag alone.
        this.isOptional = isOptional
            || ((attribute instanceof SingularAttribute) && ((SingularAttribute)attribute).isOptional());
    }

    protected String initQueryPathName()
    {
        // E.g. customer under a FROM parent whose canonical name is Order gives "Order.customer",
        // and name under that non-FROM customer node gives "Order.customer.name".
        return((parent.isFrom() ? parent.getCanonicalTypeName() : parent.getQueryBasePathName()) + "." + attrName);
    }

    public void resetQueryPathName()
    {
    }

    public String getName()
    {
        return(name);
    }
    
    public String getAttrName()
    {
        return(attrName);
    }
    
    public String getQueryName()
    {
        return(queryName);
    }

    public String getResultName()
    {
        return(PathNameUtil.trimFirstName(queryPathName));
    }
    
    public DOMNode getParent()
    {
        return(parent);
    }
    
    public void addChild(DOMNode node)
    {
        if((node.getAttribute() != null) && MetamodelHelper.isAssociation(node.getAttribute()))
        {
            if(childAssociationsByEntityName == EMPTY_MAP)
            {
                childAssociationsByEntityName = new HashMap<String, DOMNode>();
            }
            // Keyed by the target type's DOM object name, so a second association to the same
            // entity replaces the first in this map, while both stay in childrenByName if their
            // names differ.
            childAssociationsByEntityName.put(MetamodelHelper.getDomObjectName(node.getAttribute().getJavaType()), node);
        }
        if(childrenByName == EMPTY_MAP)
        {
            childrenByName = new HashMap<String, DOMNode>();
        }
        childrenByName.put(node.getName(), node);
        // Selected children become explicit view properties, which narrows isViewProperty to the
        // included names.
        if(node.isSelect)
        {
            includeViewPropertyName(node.getName());
        }
    }
    
    public DOMNode getChildByName(String name)
    {
        return(childrenByName.get(name));
    }
    
    public Collection<DOMNode> getChildrenByName()
    {
        return(childrenByName.values());
    }

    public DOMNode getChildAssociationByEntityName(String entityName)
    {
        return(childAssociationsByEntityName.get(entityName));
    }
    
    public Collection<DOMNode> getChildAssociationsByEntityName()
    {
        return(childAssociationsByEntityName.values());
    }
    
    public boolean isFrom()
    {
        return(isFrom);
    }
    
    public void setFrom(boolean isFrom)
    {
        this.isFrom = isFrom;
    }
    
    public void includeViewPropertyName(String name)
    {
        if(includeViewPropertyNames == EMPTY_SET)
        {
            includeViewPropertyNames = new HashSet<String>();
        }
        includeViewPropertyNames.add(name);
    }
    
    public void excludeViewPropertyName(String name)
    {
        if(excludeViewPropertyNames == EMPTY_SET)
        {
            excludeViewPropertyNames = new HashSet<String>();
        }
        excludeViewPropertyNames.add(name);
    }
    
    public boolean isViewProperty(String name)
    {
        // An explicit include list wins: with {a} included, b is not a view property; with nothing
        // included and {b} excluded, a is one and b is not.
        return(includeViewPropertyNames.contains(name)
            || (includeViewPropertyNames.isEmpty() && !excludeViewPropertyNames.contains(name)));
    }
    
    public Attribute<?, ?> getAttribute()
    {
        return(attribute);
    }
    
    public Class<?> getJavaType()
    {
        return(javaType);
    }
    
    public String getJavaTypeName()
    {
        return(javaType.getSimpleName());
    }
    
    public String getCanonicalTypeName()
    {
        return(MetamodelHelper.getDomObjectName(javaType));
    }
    
    public String getQueryTypeName()
    {
        return(getCanonicalTypeName());
    }
    
    public String getJoinPathName()
    {
        return(joinPathName);
    }
    
    public String getMappedSuperclassName()
    {
        // getSuperclass is null for Object, interfaces and primitives, which yields null here.
        return((javaType.getSuperclass() == null) ? null : MetamodelHelper.getDomObjectName(javaType.getSuperclass()));
    }
    
    public String getQueryPathName()
    {
        return(queryPathName);
    }
    
    protected String getQueryBasePathName()
    {
        return(getQueryPathName());
    }
    
    public String getPathName()
    {
        return(pathName);
    }

    public boolean isOptional()
    {
        return(isOptional);
    }

    public DOMNode[] getSelectedNodes()
    {
        return(new DOMNode[] { this });
    }
    
    public DOMNode[] getSelectedQueryNodes()
    {
        return(new DOMNode[] { this });
    }

    public int getSelectIndex()
    {
        // -1 is the unassigned position, the same value AttributeNode holds before initSelected.
        return(-1);
    }

    public Method getGetter()
    {
        // The root has no parent and returns null; a lookup that yields null is repeated on every
        // call, since null is not cached.
        if((getter == null) && (parent != null))
        {
            getter = MetamodelHelper.getGetter(ReflectionUtil.getGetterName(name), parent.getJavaType());
        }
        return(getter);
    }
    
    public SimpleTypeUtil.SimpleType getSimpleType()
    {
        return(null);
    }
    
    public Method getSetter()
    {
        if((setter == null) && (parent != null))
        {
            // The setter is matched against this node's javaType as its parameter type.
            setter = MetamodelHelper.getSetter(ReflectionUtil.getSetterName(name), parent.getJavaType(), javaType);
        }
        return(setter);
    }

    public QueryBuilder.JoinType getJoinType()
    {
        // The base node has no join type: this returns null and setJoinType rejects any value with
        // DAOException.
        return(null);
    }

    public void setJoinType(QueryBuilder.JoinType joinType)
    {
        throw(new DAOException("Method not supported"));
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the hashes Boolean uses for true and false; the fields hashed here are
        // the ones equals compares, which keeps the two consistent.
        result = prime * result + ((isSelect) ? 1231 : 1237);
        result = prime * result + ((pathName == null) ? 0 : pathName.hashCode());
        return(result);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return(true);
        }
        if(obj == null)
        {
            return(false);
        }
        if(getClass() != obj.getClass())
        {
            return(false);
        }
        DOMNode other = (DOMNode)obj;
        // A selected and an unselected node at the same path are different nodes.
        if(isSelect != other.isSelect)
        {
            return(false);
        }
        if(pathName == null)
        {
            if(other.pathName != null)
            {
                return(false);
            }
        }
        else if(!pathName.equals(other.pathName))
        {
            return(false);
        }
        return(true);
    }
}
