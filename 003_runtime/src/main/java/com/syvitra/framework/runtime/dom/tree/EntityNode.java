/*
 * Represents an entity in the DOM tree, either a root or an association reached from a parent. It
 * holds the entity's metamodel type, whether it is collection-valued, and a node for its id built
 * at construction. Constructing one registers it with the query builder; the join type and the
 * select index are stored on it afterwards.
 */
package com.syvitra.framework.runtime.dom.tree;

import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;

import javax.persistence.metamodel.Attribute;

public class EntityNode extends DOMNode {
    private final MetamodelHelper.EntityTypeExt entityType;
    private final boolean isCollection;
    private final DOMNode idNode;

    private QueryBuilder.JoinType joinType;
    /**
     * Stays -1 unless the entity is selected through a count aggregate.
     */
    protected int selectIndex = -1;

    public EntityNode(String name, String attrName, DOMNode parent, Attribute<?, ?> attribute, MetamodelHelper.EntityTypeExt entityType, boolean isCollection, String idName,
            boolean isSelect, DAORequest request, QueryBuilder qb) {
        super(name, attrName, parent, attribute, entityType.type.getJavaType(), isSelect, false);
        
        this.entityType = entityType;
        this.isCollection = isCollection;
        Attribute<?, ?> id = entityType.type.getAttribute(idName);
        // An embedded id becomes a component node and any other id an attribute node; neither is
        // selected.
        idNode = MetamodelHelper.isEmbedded(id) ? new IdComponentNode(idName, this, id, false) : new IdAttributeNode(idName, this, id, false);
        // Registration comes last in the constructor, after the id node exists.
        qb.addEntityName(this, request, qb);
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.ENTITY;
    }

    @Override
    public EntityNode getEntityNode() {
        return this;
    }

    @Override
    public ComponentNode getComponentNode() {
        return null;
    }

    public MetamodelHelper.EntityTypeExt getEntityType() {
        return entityType;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public DOMNode getIdNode() {
        return idNode;
    }

    public String getIdName() {
        return idNode.getName();
    }

    @Override
    public DOMNode[] getSelectedQueryNodes() {
        throw new DAOException("XQZ TODO");
    }

    @Override
    public void initSelected(int index, Object f, QueryBuilder qb) {
        // Only a count over the entity records the select index; any other function leaves it
        // unchanged.
        if (f == Enums.AggregateFunction.count) {
            setSelectIndex(index);
        }
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    @Override
    public String getValue(Object values, boolean isSingleElement) {
        throw new UnsupportedOperationException("xqz TODO");
    }

    @Override
    public QueryBuilder.JoinType getJoinType() {
        return joinType;
    }

    @Override
    public void setJoinType(QueryBuilder.JoinType joinType) {
        this.joinType = joinType;
    }

    @Override
    public void resetQueryPathName() {
        // The entity's path goes back to its bare query name, and the id node's cached path is
        // recomputed as well.
        queryPathName = queryName;

        if (idNode != null) {
            idNode.queryPathName = idNode.initQueryPathName();
        }
    }
}
