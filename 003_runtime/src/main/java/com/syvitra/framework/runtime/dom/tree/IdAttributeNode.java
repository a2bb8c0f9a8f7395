package com.syvitra.framework.runtime.dom.tree;

import com.syvitra.framework.runtime.meta.MetamodelHelper;

import javax.persistence.metamodel.Attribute;

/**
 * queryName keeps the real id attribute name for query text, while the node name may be "id". An
 * id "code" with no "id" attribute appears as "id" but is queried as "code".
 */
public class IdAttributeNode extends AttributeNode {

    public IdAttributeNode(String name, DOMNode parent, Attribute<?, ?> attribute, boolean isSelect) {
        super(getIdNodeName(parent, attribute), parent, attribute, isSelect, false);
        queryName = name;
        // Recomputed after queryName is replaced so the path uses the id attribute name.
        queryPathName = initQueryPathName();
    }

    /**
     * Uses "id" as the node name in the DOM tree, unless the id attribute has another name and the
     * parent type also has a separate attribute named "id"; then the id attribute's own name is used.
     */
    private static String getIdNodeName(DOMNode parent, Attribute<?, ?> attribute) {
        return !"id".equals(attribute.getName()) && MetamodelHelper.getAttribute(parent.getCanonicalTypeName(), "id", false) != null ? attribute.getName() : "id";
    }

}
