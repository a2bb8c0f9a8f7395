/*
 * A query-tree node for an attribute whose parent is always an EntityNode and whose Java type may
 * carry a ComparableAttribute annotation. The annotation names an attribute of that type. Calling
 * extendQueryPathNameWithComparableAttribute appends that attribute's name to the query path once.
 * After that, getQueryBasePathName strips the appended segment. Independently of the extension
 * call, getQueryTypeName reports the named attribute's type whenever the annotation is present.
 */
package com.syvitra.framework.runtime.dom.tree;

import com.syvitra.framework.runtime.annotation.ComparableAttribute;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import javax.persistence.metamodel.Attribute;

public class ComponentNode extends DOMNode
{
    private final SimpleTypeUtil.SimpleType simpleType;
    /**
     * Set once the annotation's attribute has been appended to queryPathName; it is never reset.
     */
    private boolean isAppliedComparableAnnotation;

    public ComponentNode(String name, DOMNode parent, Attribute<?, ?> attribute, boolean isSelect)
    {
        super(name, name, parent, attribute, attribute.getJavaType(), isSelect, false);
        simpleType = SimpleTypeUtil.getSimpleType(attribute);
    }

    @Override
    public NodeType getNodeType()
    {
        return(NodeType.COMPONENT);
    }

    @Override
    public EntityNode getEntityNode()
    {
        // The cast throws ClassCastException if the parent is not an EntityNode.
        return((EntityNode)parent);
    }

    @Override
    public ComponentNode getComponentNode()
    {
        return(this);
    }

    @Override
    public void initSelected(int index, Object f, QueryBuilder qb)
    {
    }

    @Override
    public String getValue(Object values, boolean isSingleElement)
    {
        throw(new UnsupportedOperationException("sjr TODO"));
    }

    @Override
    public SimpleTypeUtil.SimpleType getSimpleType()
    {
        return(simpleType);
    }

    @Override
    public String getQueryTypeName()
    {
        ComparableAttribute comparableAnnotation = javaType.getAnnotation(ComparableAttribute.class);
        // With value "zip", the result is the canonical form of the simple name of the Java type
        // of "zip", looked up on this attribute's DOM type.
        return((comparableAnnotation != null) && (comparableAnnotation.value() != null)
                ? PathNameUtil.getCanonicalName(MetamodelHelper.getDomType(attribute.getJavaType()).getAttribute(comparableAnnotation.value()).getJavaType()
                .getSimpleName()) : super.getQueryTypeName());
    }

    public void extendQueryPathNameWithComparableAttribute()
    {
        ComparableAttribute comparableAnnotation = javaType.getAnnotation(ComparableAttribute.class);
        // The flag stops repeat calls from appending again, so "address" becomes "address.zip"
        // only once.
        if(!isAppliedComparableAnnotation && (comparableAnnotation != null) && (comparableAnnotation.value() != null))
        {
            queryPathName += "." + comparableAnnotation.value();
            isAppliedComparableAnnotation = true;
        }
    }

    @Override
    protected String getQueryBasePathName()
    {
        String queryPathName = super.getQueryPathName();
        // Drops the last segment only after the extension, so "address.zip" returns "address".
        return(isAppliedComparableAnnotation ? queryPathName.substring(0, queryPathName.lastIndexOf(".")) : queryPathName);
    }
}
