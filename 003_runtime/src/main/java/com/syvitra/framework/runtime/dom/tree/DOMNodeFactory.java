/*
 * Builds and reuses the nodes of a DOM tree from dotted path names. Each step is resolved against
 * the JPA metamodel of the parent entity, or through reflection on the parent's Java class when
 * the metamodel has no such attribute. The public createNode overloads narrow down to the
 * nine-argument createNode or the candidate-list form, and both end in doCreateNode.
 * createNodePath splits a path on dots and walks it one step at a time through createNode, reusing
 * any child already present. The request and query builder given to the constructor are passed to
 * every EntityNode built here, and each such node registers itself with that builder.
 */
package com.syvitra.framework.runtime.dom.tree;

import static com.syvitra.framework.common.util.ArrayUtil.appendElement;
import static com.syvitra.framework.runtime.dao.DAORequestValidator.assertAttribute;
import static com.syvitra.framework.runtime.dao.DAORequestValidator.assertEntity;
import static com.syvitra.framework.runtime.dao.DAORequestValidator.assertEntityName;
import static com.syvitra.framework.runtime.dao.DAORequestValidator.assertName;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.getDomObjectName;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.getEntityIdName;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.getEntityType;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.getGetter;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.isAssociation;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.isEmbedded;
import static com.syvitra.framework.runtime.util.PathNameUtil.capitalizeFirst;

import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.jpqlgen.CustomNavigationHelper;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.meta.DomNavigationHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.TransientAssociation;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.persistence.metamodel.Attribute;

public class DOMNodeFactory {
    /**
     * Separates a node name from its attribute name in a packed path step, as in "addr;address".
     */
    private static final String NAME_DETAILS_DELIMITER = ";";

    private DAORequest request;
    private QueryBuilder qb;

    public DOMNodeFactory() {
    }

    public DOMNodeFactory(DAORequest request, QueryBuilder qb) {
        this.request = request;
        this.qb = qb;
    }

    /**
     * Creates an unselected root entity node; with no parent, the nine-argument createNode checks
     * the entity name against the metamodel.
     */
    public DOMNode createEntityNode(String entityName) {
        return createNode(entityName, entityName, entityName, (DOMNode) null, true, false, false, false, true);
    }

    /**
     * Same root entity node, except that the node carries its own name while its type comes from
     * entityName.
     */
    public DOMNode createEntityNode(String name, String entityName) {
        return createNode(name, entityName, entityName, (DOMNode) null, true, false, false, false, true);
    }

    public DOMNode createNode(String name, DOMNode parent, boolean isSelect, boolean isEntity, boolean isInsertOmitted, boolean isExceptionIfFailed) {
        return createNode(name, name, parent, isSelect, isEntity, false, isInsertOmitted, isExceptionIfFailed);
    }

    public DOMNode createNode(String name, String attrName, DOMNode parent, boolean isSelect, boolean isEntity, boolean isOptional,
            boolean isInsertOmitted, boolean isExceptionIfFailed) {
        // The nine-argument overload takes isEntity before isSelect, so the shorter overloads swap
        // the two flags when they delegate; keep that order when adding callers.
        return createNode(name, name, attrName, parent, isEntity, isSelect, isOptional, isInsertOmitted, isExceptionIfFailed);
    }
    
    /**
     * Returns a new root entity node when parent is null. Returns the parent itself when the step
     * names the parent's own type rather than one of its attributes. Otherwise returns whatever
     * doCreateNode finds or builds.
     */
    public DOMNode createNode(String name, String entityName, String attrName, DOMNode parent, boolean isEntity, boolean isSelect, boolean isOptional,
            boolean isInsertOmitted, boolean isExceptionIfFailed) {
        assertName(name);
        assertName(entityName);

        if (parent == null) {
            assertEntityName(entityName);
            EntityTypeExt entityType = getEntityType(entityName);
            assertEntity(entityType, name);
            // A root node has no parent and no metamodel attribute; the name of its id node comes
            // from the entity's metamodel.
            return new EntityNode(name, attrName, null, null, entityType, false, getEntityIdName(entityName), isSelect, request, qb);
        }
        else if (parent.getEntityNode().getEntityType().type.getAttribute(name) == null && entityName.equals(parent.getCanonicalTypeName())) {
            return parent;
        }
        else {
            return doCreateNode(name, entityName, attrName, parent, isEntity, isSelect, isOptional, isInsertOmitted, isExceptionIfFailed);
        }
    }

    public DOMNode createNode(String name, List<DOMNode> parentCandidates, boolean isSelect, boolean isEntity, boolean isInsertOmitted,
            boolean isExceptionIfFailed, boolean isGenerateDefaultFilter) {
        return createNode(name, name, parentCandidates, isSelect, isEntity, isInsertOmitted, isExceptionIfFailed, isGenerateDefaultFilter);
    }

    public DOMNode createNode(String name, String attrName, List<DOMNode> parentCandidates, boolean isSelect, boolean isEntity, boolean isInsertOmitted,
            boolean isExceptionIfFailed, boolean isGenerateDefaultFilter) {
        return createNode(name, name, attrName, parentCandidates, isEntity, isSelect, isInsertOmitted, isExceptionIfFailed, isGenerateDefaultFilter);
    }

    /**
     * Tries each parent candidate in order and returns the first node built. A null list makes a
     * root entity node, and an empty list returns null without trying anything.
     */
    public DOMNode createNode(String name, String entityName, String attrName, List<DOMNode> parentCandidates, boolean isEntity, boolean isSelect, boolean isInsertOmitted,
            boolean isExceptionIfFailed, boolean isGenerateDefaultFilter) {
        assertName(name);

        if (parentCandidates == null) {
            assertEntityName(entityName);
            EntityTypeExt entityType = getEntityType(entityName);
            assertEntity(entityType, name);
            return new EntityNode(name, attrName, null, null, entityType, false, getEntityIdName(entityName), isSelect, request, qb);
        }

        int i = 0;
        int last = parentCandidates.size() - 1;

        for (DOMNode parentCandidate : parentCandidates) {
            // Every candidate except the last fails quietly with null; only the last may raise an
            // error, and only when isExceptionIfFailed is set. With three candidates, i counts 0,
            // 1, 2 and only the third equals last. isOptional is always false here.
            DOMNode node = doCreateNode(name, entityName, attrName, parentCandidate, isEntity, isSelect, false, isInsertOmitted, isExceptionIfFailed && i++ == last);

            if (node != null) {
                return node;
            }
        }

        return null;
    }

    /**
     * Resolution order matters. A supertype step returns the parent, an existing child is reused,
     * and an "id" step maps to the id node. Then the metamodel attribute is used. Only without one
     * do transient associations, derived and set annotations, component getters and navigation
     * helpers get a turn.
     */
    private DOMNode doCreateNode(String name, String entityName, String attrName, DOMNode parent, boolean isEntity, boolean isSelect, boolean isOptional,
            boolean isInsertOmitted, boolean isExceptionIfFailed) {
        // A step naming a superclass of the parent's Java type refers to the parent itself; for
        // example, "vehicle" on a Car that extends Vehicle returns the Car node.
        if (isAncestor(parent.getJavaType(), entityName))
            return parent;
        else if (parent.getChildByName(name) != null)
            return parent.getChildByName(name);

        // Any letter case of "id" (such as "ID") maps to the existing id node, but only when that
        // node is itself named "id"; otherwise the step goes on as a normal attribute.
        if ("id".equalsIgnoreCase(name)) {
            DOMNode idNode = parent.getEntityNode().getIdNode();

            if (idNode != null && "id".equals(idNode.getName())) {
                return parent.getEntityNode().getIdNode();
            }
        }

        Class<?> javaType = null;
        // When the parent lies inside a component, the metamodel lookup is skipped, which leaves
        // attribute null so that reflection on the component's class decides below.
        Attribute<?, ?> attribute = parent.getComponentNode() == null ? parent.getEntityNode().getEntityType().type.getAttribute(attrName) : null;
        if (attribute == null) {
            // Check for a transient association
            if (parent.getComponentNode() == null) {
                EntityTypeExt parentEntityType = parent.getEntityNode().getEntityType();
                TransientAssociation transientAssociation = parentEntityType.getTransientAssociation(attrName);

                // A transient association does not become a join child. The associated entity,
                // whose type is looked up by attrName, becomes a separate FROM entry with no
                // parent, tied to the parent entity by an id condition on a cross join.
                if (transientAssociation != null) {
                    EntityTypeExt entityType = getEntityType(attrName);
                    getQueryBuilder().addCrossJoinIdCondition(parentEntityType, entityType);
                    EntityNode node = new EntityNode(name, attrName, null, null, entityType, false, getEntityIdName(attrName), isSelect, request, qb);
                    getQueryBuilder().addFromNode(node);
                    return node;
                }
            }

            String attributeGetterName = ReflectionUtil.getGetterName(attrName);
            // Reflection targets the component's class when inside a component, and the entity's
            // class otherwise.
            Class<?> parentJavaType = (parent.getComponentNode() != null ? parent.getComponentNode() : parent.getEntityNode()).getJavaType();

            if (parent.getComponentNode() != null) {
                // Inside a component, a missing getter is asserted whatever isExceptionIfFailed
                // says.
                javaType = getAttributeJavaType(attrName, attributeGetterName, parentJavaType, true);
            }

            Annotation derivedAnnotation = ReflectionUtil.getDerivedAnnotation(attrName, parentJavaType);
            // A derived attribute is computed from other attributes. The component form carries
            // the reflected getter type; the other form carries the result of the metamodel
            // lookup.
            if (derivedAnnotation != null) {
                if (parent.getComponentNode() != null) {
                    return new DerivedAttributeNode(attrName, parent, javaType, attributeGetterName, derivedAnnotation, isSelect);
                }
                return new DerivedAttributeNode(attrName, parent, attribute, attributeGetterName, derivedAnnotation, isSelect);
            }

            Annotation setAnnotation = ReflectionUtil.getAttributeSetAnnotation(attrName, parentJavaType);
            // An attribute-set annotation expands into a SetNode whose members are resolved from
            // this same parent.
            if (setAnnotation != null) {
                return new SetNode(name, parent, setAnnotation, isEntity, isSelect, isInsertOmitted, this);
            }

            // Any other step inside a component becomes a plain attribute node typed by its
            // getter.
            if (parent.getComponentNode() != null) {
                return new AttributeNode(attrName, parent, javaType, isSelect);
            }

            // A step that must be an entity but is not an attribute may still be reached by
            // navigation when isInsertOmitted is set. A custom path is tried first, then a path
            // name derived from the parent name and the entity name, which is walked from the
            // parent as intermediate nodes.
            if (isEntity) {
                if (isInsertOmitted) {
                    DOMNode node = CustomNavigationHelper.getCustomPath(parent, entityName, this);
                    
                    if (node != null) {
                        return node;
                    }
                    
                    String pathName = DomNavigationHelper.getPathName(parent.getName(), entityName);
                    if (pathName != null) {
                        return createNodePath(pathName, parent, isSelect, true, isInsertOmitted, isExceptionIfFailed);
                    }
                }

                // With no navigation route, an entity step returns null unless errors are wanted.
                // In that case it falls through to the getter lookup, which asserts the attribute.
                if (!isExceptionIfFailed)
                    return null;
            }

            // A non-entity step with a public getter but no metamodel attribute becomes an
            // attribute typed by the getter's return type. A missing getter gives null when errors
            // are off.
            javaType = getAttributeJavaType(attrName, attributeGetterName, parentJavaType, isExceptionIfFailed);

            if (javaType == null)
                return null;
        }

        // Metamodel attributes branch by kind. Associations become child entity nodes, with
        // collection-valued ones flagged; embeddables become component nodes; the rest become
        // plain attribute nodes that keep isOptional.
        if (isAssociation(attribute)) {
            String attributeEntityName = getDomObjectName(attribute);
            return new EntityNode(name, attrName, parent, attribute, getEntityType(attributeEntityName),
                    attribute.isCollection(), getEntityIdName(attributeEntityName), isSelect, request, qb);
        }
        else if (isEmbedded(attribute)) {
            return new ComponentNode(name, parent, attribute, isSelect);
        }

        // The reflected form is named entityName, which equals name in every overload that passes
        // both as the same value.
        return attribute != null ? new AttributeNode(name, parent, attribute, isSelect, isOptional) : new AttributeNode(entityName, parent, javaType, isSelect);
    }

    /**
     * Walks strictly up the superclass chain, so the parent's own class never matches. The entity
     * name is compared after its first letter is capitalized, with exact case otherwise.
     */
    private boolean isAncestor(Class<?> parentJavaType, String entityName) {
        Class<?> superJavaType = parentJavaType.getSuperclass();

        if (superJavaType == Object.class) {
            return false;
        }
        else if (superJavaType.getSimpleName().equals(capitalizeFirst(entityName))) {
            return true;
        }

        return isAncestor(superJavaType, entityName);
    }

    /**
     * Returns the getter's return type. When the getter is missing it returns null, first
     * asserting the attribute on the parent class if asked to.
     */
    private Class<?> getAttributeJavaType(String attributeName, String attributeGetterName, Class<?> parentJavaType, boolean isExceptionWhenNotFound) {
        try {
            return getGetter(attributeGetterName, parentJavaType).getReturnType();
        } catch (DAOException e) {
            if (isExceptionWhenNotFound) {
                assertAttribute(attributeName, parentJavaType);
            }
        }

        return null;
    }

    /**
     * Resolves a dotted path against several possible roots and returns the last node of the path,
     * or null when no root can start it. A comma in the path instead yields a compound node made
     * of several paths.
     */
    public DOMNode createNodePath(String pathName, List<DOMNode> rootCandidates, boolean isSelect, boolean isAllEntities, boolean isInsertOmitted, boolean isOptional,
            boolean isExceptionIfFailed) {
        if (pathName.contains(",")) {
            // Each comma-separated part is resolved against the query builder's FROM nodes, not
            // against rootCandidates.
            return new CompoundAttributeNode(pathName, null, getEntryNodes(pathName, qb), true);
        }

        String[] names = pathName.split("\\.");
        // A leading segment equal to the first root's name is dropped. With a root named "order",
        // "order.customer.name" starts at "customer" (first = 1), while a single segment "order"
        // is kept.
        int first = (names.length > 1 && rootCandidates.size() > 0 && names[0].equalsIgnoreCase(rootCandidates.get(0).getName())) ? 1 : 0;
        int last = names.length - 1;

        String firstName = names[first];
        DOMNode node = null;

        // The first segment may name a root's type or one of its superclasses (case ignored); then
        // that root is the start and the segment is consumed. This is not tried when the segment
        // repeats the dropped root name, as in "order.order".
        if (first == 0 || !names[first].equals(names[first - 1])) {
            for (DOMNode nodeCandidate : rootCandidates) {
                if (nodeCandidate.getCanonicalTypeName().equalsIgnoreCase(firstName)) {
                    node = nodeCandidate;
                    break;
                }
                else {
                    Class<?> javaType = nodeCandidate.getJavaType();

                    while ((javaType = javaType.getSuperclass()) != null) {
                        if (javaType.getSimpleName().equalsIgnoreCase(firstName)) {
                            node = nodeCandidate;
                            break;
                        }
                    }
                }
            }
        }

        // Otherwise the first segment is looked up or created as a child of each root in turn. It
        // must be an entity if more segments follow, and only the last root may raise an error,
        // only when the path is not optional.
        if (node == null) {
            for (int iCandidate = 0, lastCandidate = rootCandidates.size() - 1; iCandidate <= lastCandidate; ++iCandidate) {
                DOMNode rootCandidate = rootCandidates.get(iCandidate);
                DOMNode childNode = rootCandidate.getChildByName(firstName);

                if (childNode == null) {
                    childNode = createNode(firstName, rootCandidate, isSelect, isAllEntities || last > first, isInsertOmitted,
                            isExceptionIfFailed && !isOptional && iCandidate == lastCandidate);

                    if (childNode == null) {
                        continue;
                    }
                }

                node = childNode;
                break;
            }
        }

        // The remaining segments are resolved from the start node, beginning after the first
        // segment.
        return node != null ? createNodePath(node, isSelect, isOptional, isAllEntities, names, first + 1, isInsertOmitted, isExceptionIfFailed) : null;
    }

    /**
     * Walks the whole path from a single root; every step is created as non-optional.
     */
    public DOMNode createNodePath(String pathName, DOMNode root, boolean isSelect, boolean isAllEntities, boolean isInsertOmitted, boolean isExceptionIfFailed) {
        return createNodePath(root, isSelect, false, isAllEntities, pathName.split("\\."), 0, isInsertOmitted, isExceptionIfFailed);
    }

    /**
     * Each segment may be packed as "name;attrName"; for example, "addr;address" names the node
     * addr but reads the attribute address. Every step except the last must resolve to an entity,
     * and the first step that fails makes the whole path null.
     */
    private DOMNode createNodePath(DOMNode root, boolean isSelect, boolean isOptional, boolean isAllEntities, String[] names, int i, boolean isInsertOmitted,
            boolean isExceptionIfFailed) {
        DOMNode node = root;
        int last = names.length - 1;

        for (; i <= last; ++i) {
            String[] nameDetails = unpackNameDetails(names[i]);
            String name = nameDetails[0];
            String attrName = nameDetails.length == 2 ? nameDetails[1] : name;
            DOMNode childNode = node.getChildByName(name);

            if (childNode == null) {
                childNode = createNode(name, attrName, node, isSelect, isAllEntities || i < last, isOptional, isInsertOmitted, isExceptionIfFailed);

                if (childNode == null) {
                    return null;
                }
            }

            node = childNode;
        }

        return node;
    }

    /**
     * Builds one selected attribute node for each comma-separated path, trimming spaces around
     * each path; the cast requires every path to end at an attribute node.
     */
    private static AttributeNode[] getEntryNodes(String selectPathName, QueryBuilder qb) {
        AttributeNode[] nodes = null;

        for (String pathName : selectPathName.split("\\,")) {
            nodes = appendElement(AttributeNode.class, nodes,
                    (AttributeNode) qb.getNodeFactory().createNodePath(pathName.trim(), qb.getFromNodes(), true, false, qb.isInsertOmitted(), false, true));
        }

        return nodes;
    }

    /**
     * packNameDetails("addr", "address") gives "addr;address", which unpackNameDetails splits back
     * into both parts; a plain name unpacks to one element.
     */
    public static String packNameDetails(String name, String attrName) {
        return name + NAME_DETAILS_DELIMITER + attrName;
    }

    public static String[] unpackNameDetails(String nameDetails) {
        return nameDetails.split(NAME_DETAILS_DELIMITER);
    }

    public QueryBuilder getQueryBuilder() {
        return qb;
    }
}
