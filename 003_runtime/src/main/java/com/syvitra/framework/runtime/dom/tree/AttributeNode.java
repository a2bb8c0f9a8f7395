/*
 * Leaf node of the query tree for a single attribute value: it caches its simple type, delegates
 * entity and component lookup to its parent, and reads its own value from a result row at the
 * select index that initSelected assigns.
 */
package com.syvitra.framework.runtime.dom.tree;

import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import javax.persistence.metamodel.Attribute;

public class AttributeNode extends DOMNode
{
    private final SimpleTypeUtil.SimpleType simpleType;
        
    protected int selectIndex = -1;

    public AttributeNode(String name, DOMNode parent, Attribute<?, ?> attribute, boolean isSelect, boolean isOptional)
    {
        super(name, name, parent, attribute, (attribute != null) ? attribute.getJavaType() : null, isSelect, isOptional);
        // Runs while the simpleType field is still null, so getSimpleType resolves it from the DOM
        // object name of javaType, or leaves it null when javaType is null.
        simpleType = getSimpleType();
    }

    public AttributeNode(String name, DOMNode parent, Class<?> javaType, boolean isSelect)
    {
        super(name, name, parent, null, javaType, isSelect, false);
        simpleType = getSimpleType();
    }

    @Override
    public SimpleTypeUtil.SimpleType getSimpleType()
    {
        return (javaType == null) ? simpleType
            : (simpleType != null) ? simpleType : SimpleTypeUtil.getSimpleType(MetamodelHelper.getDomObjectName(javaType));
    }

    @Override
    public NodeType getNodeType()
    {
        return(NodeType.ATTRIBUTE);
    }

    @Override
    public EntityNode getEntityNode()
    {
        return(parent.getEntityNode());
    }

    @Override
    public ComponentNode getComponentNode()
    {
        return(parent.getComponentNode());
    }

    @Override
    public String getValue(Object values, boolean isSingleElement)
    {
        // A single-element result is the value itself; otherwise values is the row array, so index
        // 2 of {a, b, c} yields "c". The select index must be set first, because the default -1 is
        // out of range.
        Object value = isSingleElement ? values : ((Object[])values)[getSelectIndex()];
        return((value == null) ? null : value.toString());
    }

    @Override
    public int getSelectIndex()
    {
        return(selectIndex);
    }

    public void setSelectIndex(int selectIndex)
    {
        this.selectIndex = selectIndex;
    }

    @Override
    public DOMNode[] getSelectedQueryNodes()
    {
        return(new DOMNode[] { this });
    }

    @Override
    public void initSelected(int index, Object f, QueryBuilder qb)
    {
        setSelectIndex(index);
    }
}
