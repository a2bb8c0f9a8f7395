package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.dom.tree.AttributeNode;
import com.syvitra.framework.runtime.dom.tree.DOMNode;
import com.syvitra.framework.runtime.dom.tree.DOMNodeFactory;
import com.syvitra.framework.runtime.dom.tree.EntityNode;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.context.UpdateContext;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import javax.persistence.EntityManager;

/**
 * This class <code>UPDATERequestHandler</code> applies the parameters of an
 * update request to an entity and registers it for saving.
 * 
 */
public class UPDATERequestHandler extends UpdateContext {
    private final DOMNodeFactory nodeFactory = new DOMNodeFactory();
    private UPDATERequest updateRequest;
    private EntityNode entityNode;
    private Object entity;

    /**
     * Creates a <code>UPDATERequestHandler</code> without information of the update request.
     */
    public UPDATERequestHandler() {
    }

    /**
     * Creates a <code>UPDATERequestHandler</code> with information of the update request.
     * 
     * @param updateRequest Information of the update request from the caller.
     */
    public UPDATERequestHandler(UPDATERequest updateRequest) {
        setUpdateRequest(updateRequest);
    }

    /**
     * Sets the update request.
     * 
     * @param updateRequest Information of the update request from the caller.
     */
    public void setUpdateRequest(UPDATERequest updateRequest) {
        this.updateRequest = updateRequest;
    }

    @Override
    protected EntityManager getEntityManager() {
        // updateRequest must be set before the first call. The manager is kept afterwards and is
        // not re-resolved if the request changes.
        if (em == null) {
            // Resolved lazily from the request's entity name and cached
            em = PersistenceContext.getInstance()
                                   .getEntityManagerByEntityName(updateRequest.getResultEntityName());
        }

        return em;
    }

    /**
     * Loads or creates the request's entity, sets the attribute values given
     * by the request parameters and registers the entity for upsert.
     * @param entityJavaTypeName fully qualified Java class name of the entity to register
     */
    public void registerNew(String entityJavaTypeName) {
        // Must run first, because setProperty resolves paths from entityNode and writes into
        // entity.
        setEntity();

        for (DAORequest.Parm parm : updateRequest.getParameters()) {
            // The cast holds for parameters added through UPDATERequest.addParameters, which
            // stores only SimpleParm entries.
            DAORequest.SimpleParm simpleParm = (DAORequest.SimpleParm) parm;
            setProperty(simpleParm.getName(), simpleParm.getValue());
        }

        registerUpsert(MetamodelHelper.getEntityType(PathNameUtil.getCanonicalName(entityJavaTypeName), false),
                entity, true, false);
    }

    private void setEntity() {
        entityNode = (EntityNode) nodeFactory.createEntityNode(updateRequest.getResultEntityName());

        // This is an identity comparison. Only the shared EMPTY_STRING_ARRAY instance means no id
        // and leads to a new instance; any other array, even an empty one, is taken to carry an
        // id.
        if (updateRequest.getIdValues() == DAORequest.EMPTY_STRING_ARRAY) {
            entity = ReflectionUtil.createInstance(entityNode.getJavaType());
        } else {
            if (updateRequest.getIdValues().length > 1) {
                DAORequestValidator.assertSingleIdValue();
            }

            // The id text is first parsed into the simple type of the entity's id attribute.
            entity = getEntityManager().find(entityNode.getJavaType(),
                    SimpleTypeUtil.parseSimpleTypeValue(entityNode.getIdNode()
                                                                  .getSimpleType(),
                            updateRequest.getIdValues()[0]));

            // A missing entity is passed to the validator together with its type and the id text.
            if (entity == null) {
                DAORequestValidator.assertEntity(entityNode.getJavaType(),
                        updateRequest.getIdValues()[0]);
            }
        }
    }

    /**
     * The value is parsed into the attribute's simple type. Missing intermediate objects on the
     * path are created by getParent before the setter runs.
     */
    private void setProperty(String pathName, String value) {
        AttributeNode node = (AttributeNode) nodeFactory.createNodePath(pathName, entityNode,
                false, false, true, true);

        Object parent = getParent(node);
        ReflectionUtil.invokeSetter(node.getSetter(), parent,
                SimpleTypeUtil.parseSimpleTypeValue(node.getSimpleType(), value));
    }

    /**
     * Creates a missing intermediate object and attaches it to its parent through the setter. This
     * lets a nested path such as "a.b" be set on an entity whose "a" is still null.
     */
    private Object getProperty(Object parent, DOMNode node) {
        Object property = ReflectionUtil.invokeGetter(node.getGetter(), parent);

        if (property == null) {
            property = ReflectionUtil.createInstance(node.getJavaType());
            ReflectionUtil.invokeSetter(node.getSetter(), parent, property);
        }

        return property;
    }

    /**
     * Walks up the node chain recursively until it reaches entityNode, then returns the object
     * that owns node, creating any missing objects on the way down.
     */
    private Object getParent(DOMNode node) {
        DOMNode parentNode = node.getParent();
        if (parentNode == entityNode) {
            return entity;
        }

        return getProperty(getParent(parentNode), parentNode);
    }
}
