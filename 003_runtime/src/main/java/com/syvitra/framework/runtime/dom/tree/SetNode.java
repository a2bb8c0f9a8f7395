/*
 * Represents a named group of attributes declared by an AttributeSet annotation on the parent's
 * class. Each member path is resolved while the node is built, starting from the set's parent
 * rather than from the set node itself. Selecting the set selects its members.
 */
package com.syvitra.framework.runtime.dom.tree;

import com.syvitra.framework.runtime.annotation.AttributeSet;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;

import java.lang.annotation.Annotation;

public class SetNode extends DOMNode {
    private final DOMNode[] members;

    public SetNode(String name, DOMNode parent, Annotation attributeSetAnnotation, boolean isEntity, boolean isSelect, boolean isInsertOmitted,
            DOMNodeFactory nodeFactory) {

        // A set has no metamodel attribute and no Java type of its own.
        super(name, name, parent, null, null, isSelect, false);

        String[] memberNames = ((AttributeSet) attributeSetAnnotation).members();
        members = new DOMNode[memberNames.length];

        int i = 0;

        for (String memberPathName : memberNames) {
            // Members are resolved with errors raised and are not forced to be entities.
            members[i++] = nodeFactory.createNodePath(memberPathName, parent, isSelect, false, isInsertOmitted, true);
        }
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.SET;
    }

    @Override
    public EntityNode getEntityNode() {
        // Entity and component context comes from the parent, and is null for a set with no
        // parent.
        return parent != null ? parent.getEntityNode() : null;
    }

    @Override
    public ComponentNode getComponentNode() {
        return parent != null ? parent.getComponentNode() : null;
    }

    @Override
    public DOMNode[] getSelectedNodes() {
        // Selecting the set means selecting each of its member nodes.
        return members;
    }

    @Override
    public DOMNode[] getSelectedQueryNodes() {
        throw new DAOException("Method not supported");
    }

    @Override
    public void initSelected(int index, Object f, QueryBuilder qb) {
        if (f != null) {
            System.out.println("xqz TODO: initSelected() f = [" + QueryBuilder.getFunctionName(f) + "]");
        }
    }

    @Override
    public String getValue(Object values, boolean isSingleElement) {
        throw new UnsupportedOperationException("xqz TODO");
    }
}
