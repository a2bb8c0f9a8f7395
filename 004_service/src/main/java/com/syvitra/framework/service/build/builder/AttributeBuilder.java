/*
 * Turns a requested attribute token on a service-model type into either a Binding or Builder nodes
 * of the query build tree. The first getAttrBuilder overload does the early routing: it redirects
 * to a component type, handles "ALL", handles NoSQL types and picks attribute variants. It then
 * calls the SdmAttr overload, which maps the attribute to DOM names through
 * getAttrBindingOrBuilders and wraps the outcome in a Builder. A DOM name can be a single
 * attribute, a dotted path or a semicolon-joined set of coalesced alternatives. Dotted paths are
 * walked by getAttrPathBindingOrBuilder, which makes one child builder per segment and caches each
 * one per parent by name. getAttrBindingDetails builds each leaf binding from the JPA metamodel
 * attribute and chooses its getter and join-fetch flag.
 */
package com.syvitra.framework.service.build.builder;

import static com.syvitra.framework.runtime.meta.MetamodelHelper.getDomObjectName;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.getDomType;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.getEntityExtJavaType;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.getEntityType;
import static com.syvitra.framework.runtime.meta.MetamodelHelper.isAssociation;
import static com.syvitra.framework.service.build.builder.Builder.getLinkedGetter;
import static com.syvitra.framework.service.build.builder.Builder.getPathName;
import static com.syvitra.framework.service.build.builder.Builder.getQueryGetter;
import static com.syvitra.framework.service.metamodel.ServiceMetamodelHelper.getSdmTypeByDomType;

import com.syvitra.framework.runtime.annotation.ControlledGroup;
import com.syvitra.framework.runtime.base.entity.EnumBase;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.ComponentTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.MappedSuperclassTypeExt;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef.AggregateModifiers;
import com.syvitra.framework.service.binding.BindingDef.AttrModifiers;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.complete.CompleteCoalesce;
import com.syvitra.framework.service.build.complete.MergeBindings;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.CachedAssociationGetter;
import com.syvitra.framework.service.handlers.CachedLinkedGetter;
import com.syvitra.framework.service.handlers.IGetter;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.metamodel.AttrEntry;
import com.syvitra.framework.service.metamodel.LinkDetails;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Fields used here but not declared here, such as sdmType, aggregateFunction and
 * attrPathRootChildBuildersByName, are inherited. The instance methods read that state, while most
 * of the logic is in static methods that get every input as a parameter.
 */
public class AttributeBuilder extends BuilderBase {
    /**
     * Shared sentinel built with a null argument. getAttrBuilder returns it when the chosen
     * attribute variant is marked skip, so a skipped attribute can be told apart from an
     * unresolved one, which returns null.
     */
    public static final Builder SKIP_BUILDER = new Builder(null);

    /**
     * Result is typed Object because it can be null (unresolvable), SKIP_BUILDER, a Builder, or a
     * Builder array from a path ending in a non-attribute. The parameter list is passed unchanged
     * through recursive calls, so adding a parameter means updating each call.
     */
    public static Object getAttrBuilder(Builder parentBuilder, SdmType sdmType, DomTypeExt domType, Binding ancestorQueryBinding, Class<?> domxJavaType,
            String target, String token, AggregateFunction aggregateFunction, AttrModifiers attrModifiers, IFilterOption[] filterOptions,
            String tagName, boolean isAllowEnumBuilder, boolean isJoinFetch, boolean isInAttrPath, boolean isLastInAttrPath, Context context,
            boolean isCheckSdm, boolean isCondition, boolean isExt) {
        // An attribute builder can only have sub-attributes when it wraps a component type. For
        // any other attribute builder the token is treated as unresolvable and null is returned.
        if (parentBuilder != null && parentBuilder.builderType == BuilderType.ATTR) {
            boolean isComponentType = parentBuilder.componentType != null || parentBuilder.sdmComponentType != null;
            if (!isComponentType)
                return null;
            // Recursing with a null parent makes the code below create a fresh root TYPE builder
            // for the component. The component's service type is preferred, and otherwise it is
            // derived from the component's DOM type.
            Object result = getAttrBuilder(null, parentBuilder.sdmComponentType != null ? parentBuilder.sdmComponentType :
                    ServiceMetamodelHelper.getSdmTypeByDomType(parentBuilder.componentType),
                    parentBuilder.componentType, ancestorQueryBinding, domxJavaType, target, token,
                    aggregateFunction, attrModifiers, filterOptions, tagName, isAllowEnumBuilder, isJoinFetch, isInAttrPath, isLastInAttrPath, context,
                    isCheckSdm, isCondition, isExt);
            // When a dapiBuilder is recording, the link from the component attribute's binding to
            // the resolved binding is registered. ancestorQueryBinding is passed for both of the
            // first two arguments.
            if (context.dapiBuilder != null && result instanceof Builder) {
                context.dapiBuilder.addComponentEntry(ancestorQueryBinding, ancestorQueryBinding, parentBuilder.binding, ((Builder)result).binding);
            }
            return result;
        } else {
            // A root TYPE builder is created so the rest of the method can treat parentBuilder as
            // non-null.
            if (parentBuilder == null)
                parentBuilder = new Builder(BuilderType.TYPE, null, null, sdmType, domType, null, null, token, context);
            boolean isNoSql;
            // When the context requires a service model and the caller asked for the check, a
            // missing service type makes the token unresolvable.
            if (sdmType == null && isCheckSdm && parentBuilder.context.isSdmRequired())
                return null;
            // isNoSql is assigned inside the condition. A non-NoSQL lookup needs at least a DOM
            // type or a domx Java type, otherwise null is returned.
            if ( ! (isNoSql = sdmType != null && sdmType.isNoSql) &&
                    (domType == null && domxJavaType == null))
                return null;
            // "ALL" is matched case-insensitively and is ignored inside filter builders. It yields
            // an ATTR builder with a bare binding, and for NoSQL that binding is a NoSQL binding
            // created only after the SQL-to-JSON restriction check.
            if ("ALL".equalsIgnoreCase(token) && parentBuilder.builderGroup != BuilderGroup.FILTER) {
                if (isNoSql)
                    parentBuilder.context.assertAllowedSQLToJSON(Context.SQLToJSONRestriction.NoSQL, target);
                return new Builder(BuilderType.ATTR, parentBuilder, target,
                            isNoSql ? new Binding(new NoSQLBinding(), false) : new Binding(false), sdmType, domType, null, null, token, parentBuilder.context);
            }
            // attrSdmType is non-null only when the attribute points to another service type, and
            // it decides below between a TYPE and an ATTR builder.
            SdmAttr sdmAttr = sdmType != null ? sdmType.getAttr(token) : null;
            SdmType attrSdmType = sdmAttr != null ? sdmAttr.getTargetSdmType() : null;
            // NoSQL attributes must be declared in the service model. The new builder takes the
            // parent's target rather than the target argument, and it gets a component service
            // type only for component attributes.
            if (isNoSql) {
                if (sdmAttr == null)
                    return null;
                Binding binding = createAttrBindingWithNoSQLBinding(target, sdmType, sdmAttr, attrModifiers, false,
                        parentBuilder.getAggregateModifiers(), parentBuilder.isExt(), context);
                binding.isComponent = sdmAttr.isComponent();
                return new Builder(attrSdmType != null ? BuilderType.TYPE : BuilderType.ATTR,
                        parentBuilder, parentBuilder.target, binding, attrSdmType, domType,
                        sdmAttr.isComponent() ? sdmAttr.getTargetSdmType() : null, null, token, context);
            } else {
                // With no service-model attribute, resolution falls back to the parent builder's
                // own lookup, using the raw token both as the attribute name and as the token.
                if (sdmAttr == null)
                    return parentBuilder.getAttrBuilder(attrSdmType, token, sdmType, domType, target,
                            token, isAllowEnumBuilder, isJoinFetch, isInAttrPath, isLastInAttrPath, isExt, isCheckSdm);
                else if (sdmAttr.getVariants() == null)
                    return getAttrBuilder(sdmAttr, attrSdmType,
                            parentBuilder, sdmType, domType, ancestorQueryBinding, domxJavaType,
                            target, token, aggregateFunction, attrModifiers, filterOptions, tagName, isJoinFetch, isInAttrPath,
                            isLastInAttrPath, context, isCheckSdm, isCondition);
                else {
                    // The variant is chosen by context.iVariant. The target stays as given when it
                    // differs from the variant's sdmName, otherwise the alias is used, and the
                    // sdmName when there is no alias. For example, target "price" with variant
                    // sdmName "price" and alias "cost" becomes "cost". A null target also takes
                    // the alias or the sdmName.
                    SdmAttr useSdmAttr = sdmAttr.getUseVariant(context.iVariant, context.hasVariants);
                    return useSdmAttr.isSkip() ? SKIP_BUILDER :
                        getAttrBuilder(useSdmAttr, useSdmAttr.getTargetSdmType(), parentBuilder, sdmType, domType, ancestorQueryBinding, domxJavaType, target != null &&
                                !target.equals(useSdmAttr.sdmName) ? target : useSdmAttr.getAlias() != null ?
                                        useSdmAttr.getAlias() : useSdmAttr.sdmName,
                                useSdmAttr.sdmName, aggregateFunction, attrModifiers, filterOptions, tagName, isJoinFetch, isInAttrPath, isLastInAttrPath, context, isCheckSdm, isCondition);
                }
            }
        }
    }
    /**
     * Resolves a known service attribute. It notifies the dapiBuilder, gets a binding or builders
     * for the attribute, and then wraps the result, giving collections their own TYPE builder.
     */
    public static Object getAttrBuilder(SdmAttr sdmAttr, SdmType attrSdmType,
            Builder parentBuilder, SdmType sdmType, DomTypeExt domType, Binding ancestorQueryBinding, Class<?> domxJavaType, String target, String token,
            AggregateFunction aggregateFunction, AttrModifiers attrModifiers, IFilterOption[] filterOptions, String tagName, boolean isJoinFetch, boolean isInAttrPath,
            boolean isLastInAttrPath, Context context, boolean isCheckSdm, boolean isCondition) {
        if (parentBuilder.context.dapiBuilder != null)
            parentBuilder.context.dapiBuilder.setAttr(target, sdmAttr);
        // The parent's path name is passed only when its binding exists and is not a collection,
        // so paths below a collection binding are not prefixed with the parent's path.
        Object attrBindingOrBuilders = getAttrBindingOrBuilders(parentBuilder, sdmType, domType, ancestorQueryBinding, domxJavaType, sdmAttr, target,
                token, aggregateFunction, false, parentBuilder.getAggregateModifiers(), attrModifiers, filterOptions, tagName, parentBuilder.context,
                isInAttrPath, isLastInAttrPath, false,
                parentBuilder.binding != null && !parentBuilder.binding.isCollection ? parentBuilder.binding.pathName : null, isJoinFetch, isCheckSdm, parentBuilder.isExt(), isCondition);
        // A collection attribute gets its own TYPE builder unless it resolved to a binding with a
        // QueryGetterExt. The builder's binding is a query getter over the target type's DOM type
        // when an AttrEntry exists, and a stub otherwise. That branch calls
        // attrSdmType.getDomName(), so an attribute with an entry needs a target service type.
        if (sdmAttr.isCollection() && !((attrBindingOrBuilders instanceof Binding) && (((Binding)attrBindingOrBuilders).getter instanceof QueryGetterExt))) {
            // No tag name is passed here, unlike the lookup in getAttrBindingOrBuilders, so this
            // entry reflects only the attribute's filter options.
            AttrEntry attrEntry = AttrEntry.getAttrEntry(sdmAttr, domType, null, filterOptions, context, true);
            return getAttrBuilder(attrBindingOrBuilders, new Builder(BuilderType.TYPE,
                    parentBuilder, target, attrEntry != null ? new Binding(target, getQueryGetter(getDomType(attrSdmType.getDomName()), null, context), null, null, null, null, sdmAttr, (String)attrEntry.domNames, false, true, false,
                            null, null, null, null, null, false, false, false) :
                                createStubAttrBinding(target, sdmAttr.sdmName, sdmAttr, false, domType, attrModifiers, isJoinFetch, false), attrSdmType,
                            attrSdmType != null ? getDomType(attrSdmType.getDomName(), false) : null, null, null, target, context));
        } else
            return getAttrBuilder(parentBuilder, attrBindingOrBuilders, sdmType, domType, attrSdmType, target, token, isInAttrPath, isLastInAttrPath);
    }
    /**
     * Moves the new collection builder into place after a path resolution. It applies only when
     * the input is a Builder array whose last element's parentBuilder is identically the element
     * before it. For an array {a, b} with b.parentBuilder == a, b is removed from a's children and
     * parentBuilder is added under a instead. In every other case parentBuilder is returned
     * unchanged.
     */
    public static Builder getAttrBuilder(Object attrBindingOrBuilders, Builder parentBuilder) {
        if (!(attrBindingOrBuilders instanceof Builder[]))
            return parentBuilder;
        int i = ((Builder[])attrBindingOrBuilders).length - 1;
        if (i < 1)
            return parentBuilder;
        Builder previousBuilder = ((Builder[])attrBindingOrBuilders)[i - 1];
        Builder lastBuilder = ((Builder[])attrBindingOrBuilders)[i];
        if (lastBuilder.parentBuilder != previousBuilder)
            return parentBuilder;
        previousBuilder.childBuilders.remove(lastBuilder);
        previousBuilder.addChildBuilder(parentBuilder, null, false, false);
        // These steps assume parentBuilder.binding is non-null. The DOM type is taken from the
        // binding and the path name is cleared, because the builder now hangs under the previous
        // path builder.
        parentBuilder.domType = parentBuilder.binding.getDomType();
        parentBuilder.binding.pathName = null;
        return parentBuilder;
    }
    /**
     * Wraps a resolved binding into a builder, or applies modifiers to a builder that already
     * exists. A null input or the parent itself is passed back untouched, and an array input is
     * returned as the array.
     */
    public static Object getAttrBuilder(Builder parentBuilder, Object attrBindingOrBuilder, SdmType sdmType, DomTypeExt domType, SdmType attrSdmType,
            String target, String token, boolean isInAttrPath, boolean isLastInAttrPath) {
        if (attrBindingOrBuilder == null || attrBindingOrBuilder == parentBuilder)
            return attrBindingOrBuilder;
        Builder builder;
        boolean isArray = false;
        // isArray is set only when the input is not already a Builder, because of short-circuit
        // evaluation. For an array, the first element is the builder used below.
        boolean isBuilder = (attrBindingOrBuilder instanceof Builder) || (isArray = attrBindingOrBuilder.getClass().isArray());
        builder = isBuilder ? (isArray ? (Builder)((Object[])attrBindingOrBuilder)[0] : (Builder)attrBindingOrBuilder) : null;
        // Besides returning the component type, this call sets binding.isComponent on attribute
        // bindings.
        ComponentTypeExt componentType = getAttrComponentType(isBuilder ? builder.binding : (Binding)attrBindingOrBuilder, sdmType, domType);
        if (!isBuilder) {
            // A linked-getter binding always becomes a TYPE builder typed by the getter's DOM
            // type, with the service type looked up from that DOM type.
            if (((Binding)attrBindingOrBuilder).getter instanceof CachedLinkedGetter) {
                domType = ((CachedLinkedGetter)((Binding)attrBindingOrBuilder).getter).getDomType();
                builder = new Builder(BuilderType.TYPE, parentBuilder, target, (Binding)attrBindingOrBuilder, getSdmTypeByDomType(domType),
                        domType, null, null, token, parentBuilder.context);
            } else {
                Binding binding = (Binding)attrBindingOrBuilder;
                boolean isQueryGetterExt = false;
                // The result is a TYPE builder when the getter is a QueryGetterExt over a DOM or
                // domx type, or when attrSdmType is a registered service entity. Otherwise it is
                // an ATTR builder. The service type is attrSdmType if present, else the one for
                // the QueryGetterExt Java type, else the owner's sdmType.
                builder = new Builder((binding != null && (isQueryGetterExt = binding.getter instanceof QueryGetterExt) &&
                        (!isQueryGetterExt || ((QueryGetterExt)binding.getter).isDomOrDomxType)) ||
                        (attrSdmType != null && ServiceMetamodelHelper.sdmEntities.containsKey(attrSdmType.getName())) ? BuilderType.TYPE : BuilderType.ATTR,
                                parentBuilder, target, binding, attrSdmType != null ? attrSdmType : (isQueryGetterExt ?
                                        ServiceMetamodelHelper.getSdmTypeByDomxJavaType(((QueryGetterExt)binding.getter).javaType) : sdmType),
                                                attrSdmType != null ? getDomType(attrSdmType.getDomName()) : domType, null, componentType,
                        token, parentBuilder.context);
            }
        }
        // Modifiers are applied to the single builder, or to the first builder of an array.
        setModifiers(parentBuilder, builder, target, isInAttrPath, isLastInAttrPath);
        return isArray ? attrBindingOrBuilder : builder;
    }

    /**
     * Outside an attribute path, the parent receives the modifiers directly. Inside a path, only
     * the last segment applies them, to the nearest ancestor whose getter is a QueryGetter, and
     * the walk stops at the first builder without a binding. Intermediate path segments apply
     * nothing.
     */
    public static void setModifiers(Builder parentBuilder, Builder builder, String target, boolean isInAttrPath, boolean isLastInAttrPath) {
        if (!isInAttrPath) {
            parentBuilder.setModifiers(Builder.getModifiersTarget(builder, target), target);
        } else if (isLastInAttrPath) {
            for (Builder useBuilder = parentBuilder; useBuilder != null && useBuilder.binding != null; useBuilder = useBuilder.parentBuilder) {
                if (useBuilder.binding.getter instanceof QueryGetter) {
                    useBuilder.setModifiers(Builder.getModifiersTarget(builder, target), target);
                    break;
                }
            }
        }
    }

    /**
     * The SQL-to-JSON NoSQL restriction is checked before the binding is built. The binding takes
     * its collection flag, aggregate function and qualifiers from the attribute, and isHidden is
     * passed to both the NoSQL binding and nothing else.
     */
    public static Binding createAttrBindingWithNoSQLBinding(String target, SdmType parentSdmType, SdmAttr sdmAttr, AttrModifiers attrModifiers, boolean isHidden,
            AggregateModifiers aggregateModifiers, boolean isExt, Context context) {
        context.assertAllowedSQLToJSON(Context.SQLToJSONRestriction.NoSQL, target);
        return new Binding(new NoSQLBinding(target, parentSdmType, sdmAttr,
                true, sdmAttr.isCollection(), false, false, isHidden), target, true, false, false,
                sdmAttr.sdmName, sdmAttr, sdmAttr.getAggregateFunction(), aggregateModifiers, sdmAttr.getQualifiers(), attrModifiers, isExt);
    }
    /**
     * Only attribute bindings are examined, and any other binding gives null and is left
     * unchanged. The target Java type comes from the getter's return type, and otherwise from the
     * DOM type of the attribute's target service type. The result is non-null only when that DOM
     * type is a component, and binding.isComponent is set to match.
     */
    public static ComponentTypeExt getAttrComponentType(Binding binding, SdmType sdmType, DomTypeExt domType) {
        if (!binding.isAttr)
            return null;
        Class<?> targetJavaType = binding.getAttrGetterReturnJavaType();
        if (targetJavaType == null && binding.sdmAttrName != null) {
            if (sdmType == null)
                sdmType = getSdmTypeByDomType(domType);
            if (sdmType != null) {
                SdmAttr sdmAttr = binding.getSdmAttr(sdmType);
                if (sdmAttr != null) {
                    SdmType targetSdmType = sdmAttr.getTargetSdmType();
                    if (targetSdmType != null)
                        targetJavaType = getDomType(targetSdmType.getDomName()).getJavaType();
                }
            }
        }
        if (targetJavaType == null)
            return null;
        DomTypeExt targetDomType = getDomType(targetJavaType, false);
        return (binding.isComponent = targetDomType instanceof ComponentTypeExt) ? (ComponentTypeExt)targetDomType : null;
    }

    /**
     * Looks up the AttrEntry that maps the service attribute to DOM names. The ancestor query
     * binding's tag name and filter options replace the caller's ones when the helpers return
     * non-null values.
     */
    public static Object getAttrBindingOrBuilders(Builder parentBuilder, SdmType sdmType, DomTypeExt domType,
            Binding ancestorQueryBinding, Class<?> domxJavaType, SdmAttr sdmAttr,
            String domName, String token, AggregateFunction aggregateFunction,
            boolean isAllowToCorrectAggregateFunction, AggregateModifiers aggregateModifiers, AttrModifiers attrModifiers,
            IFilterOption[] filterOptions, String tagName, Context context, boolean isInAttrPath, boolean isLastInAttrPath, boolean isBinding,
            String parentPathName, boolean isJoinFetch, boolean isCheckSdm, boolean isExt, boolean isCondition) {
        String useAncestorQueryBindingTagName = Builder.getUseAncestorQueryBindingTagName(sdmType, ancestorQueryBinding, false);
        IFilterOption[] useAncestorQueryBindingFilterOptions = Builder.getUseAncestorQueryBindingFilterOptions(sdmType, ancestorQueryBinding, false);
        AttrEntry attrEntry = AttrEntry.getAttrEntry(sdmAttr, domType,
                useAncestorQueryBindingTagName != null ? useAncestorQueryBindingTagName : tagName,
                useAncestorQueryBindingFilterOptions != null ? useAncestorQueryBindingFilterOptions : filterOptions, context, true);
        // No entry, or an entry with child entries, never resolves to a real getter. Child entries
        // always give a stub binding. A missing entry gives null unless the DOM type or the
        // ancestor query binding involves a mapped superclass under the service type's
        // use-ancestor flags, in which case it also gives a stub. The stub is join-fetched when
        // the attribute is a non-component with a target type.
        if (attrEntry == null || attrEntry.childAttrEntries != null) {
            return attrEntry == null && !(domType instanceof MappedSuperclassTypeExt) && (ancestorQueryBinding == null ||
                    (!(ancestorQueryBinding.getDomType() instanceof MappedSuperclassTypeExt) || !sdmType.isUseAncestorQueryBindingTagName) &&
                    (ancestorQueryBinding.filterOptions != null || !sdmType.isUseAncestorQueryBindingFilterOptions)) ? null : createStubAttrBinding(domName, token, sdmAttr,
                    true, sdmAttr.getTargetSdmType() != null ? getDomType(getDomType(sdmAttr.getTargetSdmType().getDomJavaType()).typeName) : null,
                    attrModifiers, !sdmAttr.isComponent && sdmAttr.getTargetSdmType() != null, parentBuilder != null ? parentBuilder.isExt() : false);
        }
        // An explicit aggregate function wins, and the attribute's default is used only when none
        // was given.
        if (aggregateFunction == null)
            aggregateFunction = sdmAttr.getAggregateFunction();
        Class<?> converterJavaTypeParm = sdmAttr.getConverterJavaType();
        LinkDetails linkDetails = attrEntry.linkDetails;
        Object qualifiers = attrEntry.qualifiers;
        String attrPathName;
        // Array DOM names without link details are coalesced alternatives. If the shortest one
        // does not start with an association, each alternative becomes a sub-binding. Otherwise
        // all of them are rewritten into one qualified path, for example
        // {"customer.name","customer.alias"} with domName "cust" becomes
        // "customer.cust.name;alias".
        if (linkDetails == null && attrEntry.domNames.getClass().isArray()) {
            String[] attrPathNames = (String[])attrEntry.domNames;
            int l = getAttrPathNameEntityQualifierLength(getShortestAttrPathName(attrPathNames), domType);
            if (l == -1)
                return getAttrBindingWithSubBindings(parentBuilder, sdmType, domType, ancestorQueryBinding, sdmAttr.sdmName, sdmAttr, (String[])attrEntry.domNames,
                        domName, token, converterJavaTypeParm, qualifiers, aggregateFunction, aggregateModifiers, attrModifiers, context, isJoinFetch, isExt);
            attrPathName = getQualifiedCoalesceAttrPathName(domName, attrPathNames, l);
        } else {
            // The entry's qualifiers are stored on the parent builder. The single-attribute branch
            // of the next overload reads them back from parentBuilder.qualifiers.
            if (parentBuilder != null)
                parentBuilder.qualifiers = attrEntry.qualifiers;
            attrPathName = (String)attrEntry.domNames;
        }
        // The path overload runs here with isNotAddChildBuilder and isCheckSdm both false, so path
        // builders are cached on their parents and the service-model check is skipped.
        Object result = getAttrBindingOrBuilders(parentBuilder,
                sdmType, domType, ancestorQueryBinding, domxJavaType,
                attrPathName, attrEntry.linkDetails, domName, token, sdmAttr, aggregateFunction, isAllowToCorrectAggregateFunction,
                aggregateModifiers, attrModifiers, converterJavaTypeParm, qualifiers, filterOptions, context, isInAttrPath, isLastInAttrPath, isBinding, parentPathName, isJoinFetch, false, false, isExt);
        // An array result means the path ended in a non-attribute. Its second element, the last
        // path builder, is retyped to the attribute's target service type and the matching DOM
        // type.
        if (result != null && sdmAttr != null && sdmAttr.getTargetSdmType() != null && result.getClass().isArray()) {
            Builder returnBuilder = (Builder)((Object[])result)[1];
            returnBuilder.sdmType = sdmAttr.getTargetSdmType();
            returnBuilder.domType = getDomType(getDomObjectName(returnBuilder.sdmType.getDomJavaType()));
        }
        return result;
    }
    /**
     * Counts dot-separated segments and keeps the first path with the fewest. For {"a.b.c","x.y"}
     * the result is "x.y", ties keep the earlier path, and an empty array gives null.
     */
    public static String getShortestAttrPathName(String[] attrPathNames) {
        int l = Integer.MAX_VALUE;
        String shortestAttrPathName = null;
        for (String attrPathName : attrPathNames) {
            int attrL = attrPathName.split("\\.").length;
            if (attrL < l) {
                l = attrL;
                shortestAttrPathName = attrPathName;
            }
        }
        return shortestAttrPathName;
    }
    /**
     * Builds an attribute binding with no getter or path and fills it with one sub-binding per DOM
     * name. isExt is inherited from the parent builder when the caller passes false.
     */
    public static Binding getAttrBindingWithSubBindings(Builder parentBuilder, SdmType sdmType, DomTypeExt domType,
            Binding ancestorQueryBinding, String sdmAttrName, SdmAttr sdmAttr, String[] subAttrNames, String domName, String token,
            Class<?> converterJavaTypeParm, Object qualifiers, AggregateFunction aggregateFunction, AggregateModifiers aggregateModifiers,
            AttrModifiers attrModifiers, Context context, boolean isJoinFetch, boolean isExt) {
        if (!isExt)
            isExt = parentBuilder != null ? parentBuilder.isExt() : false;
        Binding binding = new Binding(domName, null, null, domType, null, sdmAttrName, sdmAttr, null, true, false, false,
                converterJavaTypeParm, aggregateFunction, aggregateModifiers, qualifiers, attrModifiers, isJoinFetch, false, isExt);
        addAttrBindingSubBindings(parentBuilder, binding, null, subAttrNames, sdmType, domType,
                ancestorQueryBinding, domName, token, aggregateFunction, aggregateModifiers, attrModifiers, converterJavaTypeParm, qualifiers, context, isExt);
        return binding;
    }

    /**
     * Returns the length of the leading run of association segments, including the trailing dot,
     * or -1 when the first segment is not an association. For "customer.name" with customer an
     * association, l becomes 8 (the first dot) and the method returns 9 when "name" is not an
     * association.
     */
    public static int getAttrPathNameEntityQualifierLength(String attrPathName, DomTypeExt domType) {
        String[] names = attrPathName.split("\\.");
        int l = -1;
        for (String name : names) {
            Attribute<?, ?> attr = domType.getAttribute(name);
            if (attr == null || !isAssociation(attr))
                return l == -1 ? l : l + 1;
            // l moves to the dot that ends the current segment, and the DOM type moves to the
            // association's target for the next segment.
            l = attrPathName.indexOf(".", l + 1);
            domType = getDomType(attr.getJavaType());
        }
        return l + 1;
    }

    /**
     * Uses the first path's prefix, so every alternative is assumed to share the same qualifier
     * length. For prefix length 9 with paths {"customer.name","customer.alias"} and domName
     * "cust", the result is "customer.cust.name;alias". In the path walk, "cust" then names the
     * group of coalesced sub-bindings.
     */
    public static String getQualifiedCoalesceAttrPathName(String domName, String[] attrPathNames, int lEntityQualifier) {
        StringBuilder b = new StringBuilder(attrPathNames[0].substring(0, lEntityQualifier)).append(domName)
                .append(".");
        boolean isFirst = true;
        for (String attrName : attrPathNames) {
            if (!isFirst)
                b.append(";");
            else
                isFirst = false;
            b.append(attrName.substring(lEntityQualifier));
        }
        return b.toString();
    }
    /**
     * A stub has no getter, Java type name or path name and is flagged isStub. isAttr is chosen by
     * the caller.
     */
    public static Binding createStubAttrBinding(String domName, String sdmAttrName, SdmAttr sdmAttr, boolean isAttr, DomTypeExt domType, AttrModifiers attrModifiers,
            boolean isJoinFetch, boolean isExt) {
        Binding binding = new Binding(domName, null, null, domType, null, sdmAttrName, sdmAttr, null, isAttr, false, false, null, null, null, null, attrModifiers, isJoinFetch, false, isExt);
        binding.isStub = true;
        return binding;
    }
    /**
     * A leading ".." means the path is resolved against the ancestor query binding and is stripped
     * here. Dotted names go through the path walk, and single names through
     * Builder.getAttrBindingDetails, whose first array element is returned.
     */
    public static Object getAttrBindingOrBuilders(Builder parentBuilder, SdmType sdmType, DomTypeExt domType,
            Binding ancestorQueryBinding, Class<?> domxJavaType, String attrName, LinkDetails attrLinkDetails, String domName, String token,
            SdmAttr sdmAttr, AggregateFunction aggregateFunction, boolean isAllowToCorrectAggregateFunction, AggregateModifiers aggregateModifiers, AttrModifiers attrModifiers,
            Class<?> converterJavaTypeParm, Object qualifiers, IFilterOption[] filterOptions, Context context, boolean isInAttrPath, boolean isLastInAttrPath, boolean isBinding,
            String parentPathName, boolean isJoinFetch, boolean isNotAddChildBuilder, boolean isCheckSdm, boolean isExt) {
        boolean isUseAncestorQueryBindingAsParent = attrName != null ? attrName.startsWith("..") : false;
        if (isUseAncestorQueryBindingAsParent)
            attrName = attrName.substring("..".length());
        // Link details take precedence, so a linked name containing dots is still resolved as one
        // attribute.
        if (attrLinkDetails == null && attrName.indexOf(".") != -1) {
            Object result = getAttrPathBindingOrBuilder(parentBuilder, sdmType, domType, ancestorQueryBinding, token, attrName, domName,
                    attrLinkDetails, aggregateFunction, aggregateModifiers, converterJavaTypeParm, attrModifiers, qualifiers, context, isInAttrPath, isLastInAttrPath, isBinding, isCheckSdm, isExt,
                    isNotAddChildBuilder, isUseAncestorQueryBindingAsParent);
            // The aggregate function and modifiers are pushed down to the innermost binding,
            // following only the first sub-binding at each level until a binding with no
            // sub-bindings is reached.
            if ((aggregateFunction != null || attrModifiers != null) && result instanceof Binding) {
                Binding binding = (Binding)result;
                for (; binding != null; binding = binding.bindings[0]) {
                   if (binding.bindings == null || binding.bindings.length == 0) {
                       if (aggregateFunction != null)
                           binding.aggregateFunction = aggregateFunction;
                       if (attrModifiers != null)
                           binding.attrModifiers = attrModifiers;
                       break;
                   }
                }
            }
            return result;
        } else
            return Builder.getAttrBindingDetails(sdmType, domType, domxJavaType, token, sdmAttr, attrName, attrLinkDetails, parentBuilder != null ? parentBuilder.qualifiers : null,
                    domName, aggregateFunction, isAllowToCorrectAggregateFunction, aggregateModifiers, attrModifiers, filterOptions, converterJavaTypeParm, context, false, isJoinFetch, isInAttrPath, parentPathName, isExt, isCheckSdm,
                    ancestorQueryBinding, isUseAncestorQueryBindingAsParent)[0];
    }

    /**
     * Walks a dotted attribute path one segment at a time. With isBinding it completes the head
     * builder and returns its binding. Otherwise it returns the head builder when the leaf is an
     * attribute, and {head, last} when it is not. A coalesced last segment returns early with the
     * builder reached at the group segment.
     */
    public static Object getAttrPathBindingOrBuilder(Builder parentBuilder, SdmType sdmType, DomTypeExt domType, Binding ancestorQueryBinding, String token,
            String attrName, String domName, LinkDetails attrLinkDetails, AggregateFunction aggregateFunction,
            AggregateModifiers aggregateModifiers, Class<?> converterJavaTypeParm,
            AttrModifiers attrModifiers, Object qualifiers, Context context,
            boolean isInAttrPath, boolean isLastInAttrPath, boolean isBinding, boolean isCheckSdm, boolean isExt,
            boolean isNotAddChildBuilder, boolean isUseAncestorQueryBindingAsParent) {
        // The incoming parent is detached from its own parent for the walk and reattached before
        // each return, so an exception in between leaves it detached.
        Builder saveParentBuilder = parentBuilder;
        Builder saveGrandParentBuilder = parentBuilder != null ? parentBuilder.parentBuilder : null;
        if (parentBuilder == null)
            parentBuilder = new Builder(BuilderType.TYPE, null, null, sdmType, domType, null, null, token, context);
        else
            parentBuilder.parentBuilder = null;
        Builder headBuilder = null;
        boolean isJoinFetch;
        // A leading "." in the path, or ancestor-parent resolution, turns on join fetching for
        // intermediate segments. For example ".customer.name" sets isJoinFetch and continues with
        // "customer.name".
        if (!isUseAncestorQueryBindingAsParent && !attrName.startsWith(".")) {
            isJoinFetch = false;
        } else {
            isJoinFetch = true;
            if (!isUseAncestorQueryBindingAsParent)
                attrName = attrName.substring(1);
        }
        String[] names = attrName.split("\\.");
        int n = names.length;
        // A last segment containing ";" holds coalesced alternatives, and a single alternative is
        // treated as a plain name.
        String[] coalescedAttrNames = names[n - 1].split("\\;");
        if (coalescedAttrNames.length == 1)
            coalescedAttrNames = null;
        for (int i = 0; i < n; i++) {
            // At the second-to-last segment, that segment becomes the grouping attribute name. Its
            // sub-bindings cover each alternative, and the resulting builder is added to the
            // current parent.
            if (i == n - 2 && coalescedAttrNames != null) {
                Binding result = getAttrBindingWithSubBindings(parentBuilder, parentBuilder.sdmType, parentBuilder.domType,
                        ancestorQueryBinding, names[i], parentBuilder.sdmType != null ? parentBuilder.sdmType.getAttr(names[i]) : null,
                        coalescedAttrNames, domName, token, converterJavaTypeParm, qualifiers,
                        aggregateFunction, aggregateModifiers, attrModifiers, context, isJoinFetch, isExt);
                parentBuilder.addChildBuilder((Builder)getAttrBuilder(parentBuilder, result, parentBuilder.sdmType, parentBuilder.domType, null, domName, token, isInAttrPath, isLastInAttrPath), ancestorQueryBinding, isInAttrPath, isLastInAttrPath);
                if (saveParentBuilder != null)
                    saveParentBuilder.parentBuilder = saveGrandParentBuilder;
                return isBinding ? parentBuilder.binding : parentBuilder;
            }
            // isNotAddChildBuilder and the ancestor-parent flag apply only to the first segment.
            // Each step returns the head builder, the current builder and a domName that may have
            // been trimmed.
            Object[] result = getAttrPathEntryBuilders(names[i], attrName, domName, i, n, parentBuilder, headBuilder,
                    context, converterJavaTypeParm, isJoinFetch, isNotAddChildBuilder && i == 0, isUseAncestorQueryBindingAsParent && i == 0, isExt, ancestorQueryBinding, isCheckSdm);
            headBuilder = (Builder)result[0];
            parentBuilder = (Builder)result[1];
            domName = (String)result[2];
        }
        // The leaf binding, and its NoSQL binding if any, takes the domName left after collection
        // segments have trimmed it.
        parentBuilder.binding.target = domName;
        if (parentBuilder.binding.isNoSql())
            parentBuilder.binding.noSqlBinding.target = domName;
        if (saveParentBuilder != null)
            saveParentBuilder.parentBuilder = saveGrandParentBuilder;
        if (!isBinding)
            return parentBuilder.binding.isAttr ? headBuilder : new Builder[] {headBuilder, parentBuilder};
        // The head builder is completed only when a binding is requested, and the builder results
        // are returned uncompleted.
        headBuilder.complete();
        return headBuilder.binding;
    }

    /**
     * Resolves one path segment. It reuses the builder cached on the parent under the segment's
     * key, or creates it through parentBuilder.on with join fetching only for non-last segments.
     * It returns {head, current, domName}, where the head is the first segment's builder.
     */
    public static Object[] getAttrPathEntryBuilders(String name, String attrName, String domName, int i, int n, Builder parentBuilder, Builder headBuilder,
            Context context, Class<?> converterJavaTypeParm, boolean isJoinFetch, boolean isNotAddChildBuilder, boolean isUseAncestorQueryBindingAsParent,
            boolean isExt, Binding ancestorQueryBinding, boolean isCheckSdm) {
        // The last segment's key is extended with the whole path unless it already has "&", so two
        // paths that end in the same name do not share a cached builder.
        if (i >= n - 1 && !name.contains("&"))
            name = getAttrNameExt(name, attrName);
        Builder childBuilder = parentBuilder.getAttrPathRootChildBuilder(name);
        childBuilder = childBuilder != null ? childBuilder : parentBuilder.on(name, true, i == n - 1, false, false,
                i < n - 1 ? isJoinFetch : false, isNotAddChildBuilder, isExt, ancestorQueryBinding, isCheckSdm, context);
        // The ancestor-parent flag is set even on a reused cached builder, so the latest call
        // decides its value.
        childBuilder.binding.isUseAncestorQueryBindingAsParent = isUseAncestorQueryBindingAsParent;
        if (!isNotAddChildBuilder)
            parentBuilder.setAttrPathRootChildBuilder(name, childBuilder);
        parentBuilder = childBuilder;
        // The converter type is filled in only when the binding has none, so an earlier converter
        // is kept.
        if (converterJavaTypeParm != null && parentBuilder.binding != null && parentBuilder.binding.converterJavaTypeParm == null)
            parentBuilder.binding.converterJavaTypeParm = converterJavaTypeParm;
        // A non-NoSQL collection segment drops the first dotted part of domName, for example
        // "orders.total" becomes "total". Other intermediate segments and join-fetched segments
        // are marked hidden, and so is their NoSQL binding.
        if (parentBuilder.binding.isCollection && !parentBuilder.isNoSql()) {
            int j = domName.indexOf(".");
            if (j != -1)
                domName = domName.substring(j + 1);
        } else if (i < n - 1 || parentBuilder.binding.isJoinFetch) {
            parentBuilder.binding.isHidden = true;
            if (parentBuilder.binding.isNoSql())
                parentBuilder.binding.noSqlBinding.isHidden = true;
        }
        if (headBuilder == null)
            headBuilder = parentBuilder;
        return new Object[] {headBuilder, parentBuilder, domName};
    }
    /**
     * Builds the cache key for a last segment, for example name "name" with path "customer.name"
     * gives "name&customer/name".
     */
    public static String getAttrNameExt(String name, String attrName) {
        return name + "&" + attrName.replace(".", "/");
    }
    /**
     * The map is created on first use, and a later builder under the same name replaces the
     * earlier one.
     */
    public void setAttrPathRootChildBuilder(String name, Builder childBuilder) {
        if (attrPathRootChildBuildersByName == null)
            attrPathRootChildBuildersByName = new HashMap<String, Builder>();
        attrPathRootChildBuildersByName.put(name, childBuilder);
    }
    /**
     * Returns null both when no map exists yet and when the name is not cached.
     */
    public Builder getAttrPathRootChildBuilder(String name) {
        if (attrPathRootChildBuildersByName != null) {
            Builder childBuilder = attrPathRootChildBuildersByName.get(name);
            if (childBuilder != null)
                return childBuilder;
        }
        return null;
    }

    /**
     * True only for a binding whose getter is an AttrGetterExt and whose wrapped getter carries
     * the ControlledGroup annotation. A null binding gives false.
     */
    public boolean isControlledGroup(Binding binding) {
        return binding != null && binding.getter instanceof AttrGetterExt &&
                ((AttrGetterExt)binding.getter).getter.isAnnotationPresent(ControlledGroup.class);
    }

    /**
     * Resolves each DOM name as a binding with no child builders added, using the parent binding's
     * path name and filter options. One name is merged into the parent binding, and several become
     * a coalesce binding.
     */
    public static void addAttrBindingSubBindings(Builder parentBuilder, Binding binding, LinkDetails attrLinkDetails, Object domNames, SdmType sdmType, DomTypeExt domType,
            Binding ancestorQueryBinding, String domName, String token, AggregateFunction aggregateFunction, AggregateModifiers aggregateModifiers, AttrModifiers attrModifiers,
            Class<?> converterJavaTypeParm, Object qualifiers, Context context, boolean isExt) {
        // DOM names may be a single String or a String array, and a single String is wrapped so
        // both cases share one loop.
        String[] attrNames = domNames.getClass().isArray() ? (String[])domNames : new String[] {(String)domNames};
        binding.bindings = new Binding[attrNames.length];
        if (!isExt)
            isExt = parentBuilder != null ? parentBuilder.isExt() : false;
        int i = 0;
        for (String attrName : attrNames)
            binding.bindings[i++] = (Binding)getAttrBindingOrBuilders(parentBuilder, sdmType, domType, ancestorQueryBinding, null, attrName, attrLinkDetails, domName, attrName, null,
                    aggregateFunction, false, aggregateModifiers, attrModifiers, converterJavaTypeParm, qualifiers, binding.filterOptions, context, false, false, true, binding.pathName, false, true, false, isExt);
        // a single sub binding is merged into the binding itself instead of being coalesced
        if (binding.bindings.length == 1) {
            // The sub-binding array is cleared before the merge, so the binding ends up with no
            // sub-bindings and carries the merged values.
            Binding fromBinding = binding.bindings[0];
            binding.bindings = null;
            MergeBindings.mergeBindings(binding, fromBinding, false, true, false, context);
        } else
            CompleteCoalesce.setCoalesceBinding(binding, sdmType, domType, isExt);
    }

    /**
     * Returns {binding, metamodel attribute, attribute DOM type, isAttr}, or null when a required
     * service model lacks the attribute. Link details give a linked-getter binding flagged as a
     * collection rather than an attribute. Otherwise the binding comes from the metamodel
     * attribute, a component extension getter, a transient association, a reverse association, or
     * an "id" stub.
     */
    public static Object[] getAttrBindingDetails(SdmType sdmType, DomTypeExt domType, Class<?> domxJavaType, String sdmAttrName, SdmAttr sdmAttr,
            String attrName, LinkDetails attrLinkDetails, Object qualifiers, String domName, AggregateFunction aggregateFunction,
            boolean isAllowToCorrectAggregateFunction, AggregateModifiers aggregateModifiers, AttrModifiers attrModifiers, IFilterOption[] filterOptions, Class<?> converterJavaTypeParm,
            Context context, boolean isAllowEnumBuilder, boolean isJoinFetch, boolean isInAttrPath, String parentPathName, boolean isExt, boolean isCheckSdm,
            Binding ancestorQueryBinding, boolean isUseAncestorQueryBindingAsParent) {
        // A missing service attribute is looked up by name, using a service type derived from the
        // DOM type when none was given.
        if (sdmAttr == null) {
            if (sdmType == null)
                sdmType = getSdmTypeByDomType(domType);
            sdmAttr = sdmType != null ? sdmType.getAttr(sdmAttrName) : null;
        }
        if (attrLinkDetails != null) {
            DomTypeExt attrDomType = getDomType(attrLinkDetails.toAttr);
            Binding binding = new Binding(domName, getLinkedGetter(attrLinkDetails, context), null, attrDomType, attrName, sdmAttrName,
                    sdmAttr, getPathName(parentPathName, attrName, isJoinFetch), false, true, false, null, null,
                    aggregateModifiers, qualifiers, attrModifiers, isJoinFetch, false, isExt);
            return new Object[] {binding, null, attrDomType, false};
        } else {
            // With ancestor-parent resolution, the attribute is looked up on the ancestor query
            // binding's DOM type instead.
            if (isUseAncestorQueryBindingAsParent)
                domType = ancestorQueryBinding.getDomType();
            Attribute<?, ?> attr = getAttr(domType, attrName);
            // A component attribute with no metamodel attribute is resolved through an extension
            // getter, which throws when it cannot be found.
            if (attr == null && sdmAttr != null && sdmAttr.isComponent)
                return getComponentAttrExtBindingDetails(domType, sdmAttr, attrName, qualifiers, domName, parentPathName, isExt, aggregateFunction, isAllowToCorrectAggregateFunction,
                        aggregateModifiers, attrModifiers, filterOptions, converterJavaTypeParm, context);
            DomTypeExt attrDomType = attr != null ? getDomType(MetamodelHelper.getAttributeJavaType(attr), false) : null;
            // A transient association named by domName gives a join-fetched binding to the DOM
            // type of that name, with no getter.
            if (attr == null && domType != null && domType.getTransientAssociation(domName) != null) {
                DomTypeExt tgtDomType = getDomType(domName);
                Binding binding = new Binding(domName, null, null, tgtDomType, domName, null, null, domName, false, false, false, null, null, aggregateModifiers, qualifiers, attrModifiers, true, false, isExt);
                return new Object[] {binding, null, tgtDomType, false};
            }
            // Singular associations are join-fetched when the target type is unknown, when the
            // output is SQL-to-JSON, or when the target is not cacheable. Only cacheable ones keep
            // the cached association getter.
            if (MetamodelHelper.isAssociation(attr) && !MetamodelHelper.isCollectionExt(attr) &&
                    (attrDomType == null || context.isSQLToJSON || !attrDomType.isCacheable))
                isJoinFetch = true;
            if (sdmAttr == null && isCheckSdm && context.isSdmRequired())
                return null;
            // When no metamodel attribute is found, the name from the attribute entry, or the raw
            // name if there is no service attribute, is treated as a DOM type name. That type is
            // searched for an attribute named after the current type, and if one exists the
            // binding join-fetches to that type. This is tried only when already join fetching or
            // inside a path.
            if (attr == null) {
                String useAttrName = null;
                if (sdmAttr != null) {
                    if (sdmAttr.targetSdmType != null) {
                        AttrEntry attrEntry = AttrEntry.getAttrEntry(sdmAttr, domType, null, filterOptions, context, false);
                        if (attrEntry != null && attrEntry.domNames instanceof String)
                             useAttrName = (String)attrEntry.domNames;
                    }
                } else
                    useAttrName = attrName;
                if (useAttrName != null && (isJoinFetch || isInAttrPath)) {
                    DomTypeExt targetDomType = getDomType(PathNameUtil.getCanonicalName(useAttrName), false);
                    if (targetDomType != null) {
                         attr = targetDomType.getAttribute(PathNameUtil.getCanonicalName(domType.getJavaTypeName()));
                         if (attr != null) {
                             isJoinFetch = true;
                             attrDomType = targetDomType;
                         }
                    }
                }
            }
            // Join-fetched bindings get no getter, because the value comes through the fetched
            // association.
            IGetter getter = !isJoinFetch ? getAttrGetter(attrName, attr,
                    sdmAttr != null ? sdmAttr.getValueKeyValue() : null,
                    attrDomType, domType, domxJavaType, context, isAllowEnumBuilder, null) : null;
            Binding binding = null;
            boolean isAttr = false;
            if (getter != null || (attr!= null && isJoinFetch)) {
                boolean isAttrGetterExt = false;
                // A binding counts as an attribute when it is a non-association metamodel
                // attribute or uses an extension getter.
                isAttr = (attr != null && !MetamodelHelper.isAssociation(attr)) || (isAttrGetterExt = (getter instanceof AttrGetterExt));
                boolean isCollection = (attr != null && MetamodelHelper.isCollectionExt(attr));
                if (isAttrGetterExt) {
                    Class<?> type = ((AttrGetterExt)getter).getJavaType();
                    DomTypeExt typeDomType = getDomType(type, false);
                    if (typeDomType != null)
                        attrDomType = typeDomType;
                    // An extension getter that returns an array, a DOM type, or an entity with an
                    // extension Java type is wrapped as a QueryGetterExt after the SQL-to-JSON
                    // check, and is no longer an attribute. An array return type also marks the
                    // binding as a collection.
                    if ((isCollection = type.isArray()) || typeDomType != null ||
                            (IEntity.class.isAssignableFrom(type) && getEntityExtJavaType(getDomObjectName(type), false) != null)) {
                        getter = new QueryGetterExt((AttrGetterExt)getter);
                        context.assertAllowedSQLToJSON(Context.SQLToJSONRestriction.QueryGetterExt, getter.getAttrName());
                        isAttr = false;
                    }
                }
                // Enum-based attributes use their own Java type as the converter type, and all
                // other attributes use the converter type passed in.
                binding = new Binding(domName, getter, sdmAttr != null && sdmAttr.targetSdmType != null ? sdmAttr.targetSdmType.name : null, attrDomType != null ? attrDomType : domType, attrName, sdmAttrName,
                        sdmAttr, getPathName(parentPathName, attrName, isJoinFetch), isAttr, isCollection, false,
                        attr == null || !EnumBase.class.isAssignableFrom(attr.getJavaType()) ? converterJavaTypeParm : attr.getJavaType(),
                        getUseAggregateFunction(attr, aggregateFunction, sdmAttr, isAllowToCorrectAggregateFunction),
                        aggregateModifiers, qualifiers, attrModifiers, isJoinFetch, false, isExt);
                // The call is made only to set binding.isComponent, and the returned component
                // type is discarded.
                getAttrComponentType(binding, sdmType, domType);
            } else if ("id".equals(attrName)) {
                isAttr = true;
                binding = createStubAttrBinding(domName, sdmAttrName, sdmAttr, true, attrDomType, attrModifiers, isJoinFetch, isExt);
            }
            if (binding != null)
                binding.isUseAncestorQueryBindingAsParent = isUseAncestorQueryBindingAsParent;
            return new Object[] {binding, attr, attrDomType, isAttr};
        }
    }

    /**
     * Builds a component binding from an extension getter on the owner type and throws
     * RuntimeException if none exists. The binding is an attribute, not join-fetched, typed by the
     * getter's DOM type, and always flagged as a component.
     */
    private static Object[] getComponentAttrExtBindingDetails(DomTypeExt domType, SdmAttr sdmAttr, String attrName, Object qualifiers, String domName, String parentPathName,
            boolean isExt, AggregateFunction aggregateFunction, boolean isAllowToCorrectAggregateFunction, AggregateModifiers aggregateModifiers, AttrModifiers attrModifiers,
            IFilterOption[] filterOptions, Class<?> converterJavaTypeParm, Context context) {
        AttrGetterExt<?, ?> getter = AttrGetterExt.getAttrGetterExt(domType, null, attrName, null, true, context);
        if (getter == null)
            throw new RuntimeException("Component external attribute getter not found for ["+attrName+"] of ["+domType.typeName+"]");
        Binding binding = new Binding(domName, getter, null, getter.getDomType(), attrName, sdmAttr.sdmName,
                sdmAttr, getPathName(parentPathName, attrName, false), true, false, false, null,
                getUseAggregateFunction(null, aggregateFunction, sdmAttr, isAllowToCorrectAggregateFunction), aggregateModifiers, qualifiers, attrModifiers, false, false, isExt);
        binding.isComponent = true;
        return new Object[] {binding, null, getter.getDomType(), true};
    }

    /**
     * An explicit aggregate function wins over the service default. When correction is allowed,
     * sum and avg are kept only for a non-String attribute whose name does not end in "Id", or
     * whose "Id" stem names no entity type. Otherwise min is returned. So "amount" keeps sum,
     * "customerId" becomes min when a "customer" entity type exists, and a null or String
     * attribute becomes min.
     */
    private static AggregateFunction getUseAggregateFunction(Attribute<?, ?> attr, AggregateFunction aggregateFunction, SdmAttr sdmAttr, boolean isAllowToCorrectAggregateFunction) {
        AggregateFunction useAggregateFunction = aggregateFunction != null ? aggregateFunction : (sdmAttr != null ? sdmAttr.getAggregateFunction() : null);
        if (useAggregateFunction != null && isAllowToCorrectAggregateFunction &&
                (useAggregateFunction == AggregateFunction.sum || useAggregateFunction == AggregateFunction.avg)) {
            if (attr != null && attr.getJavaType() != String.class) {
                String name = attr.getName();
                if (!name.endsWith("Id"))
                    return useAggregateFunction;
                EntityTypeExt entityType = getEntityType(name.substring(0, name.length() - 2), false);
                if (entityType == null)
                    return useAggregateFunction;
            }
            return AggregateFunction.min;
        } else
            return useAggregateFunction;
    }

    /**
     * An enum-typed singular attribute gives no getter when enum builders are allowed.
     * Collections, and associations under SQL-to-JSON or to non-cacheable entities, get a query
     * getter, and other metamodel attributes get a direct getter. With no attribute, extension
     * getters are tried on the domx Java type, on the DOM type when it has an extension type for
     * the current variant, and then on the ancestor query binding's DOM type.
     */
    public static IGetter getAttrGetter(String attrName, Attribute<?, ?> attr, Object valueKeyValue, DomTypeExt attrDomType, DomTypeExt domType, Class<?> domxJavaType,
            Context context, boolean isAllowEnumBuilder, Binding ancestorQueryBinding) {
        if (attr != null) {
            if (attrDomType != null && !attr.isCollection() && isAllowEnumBuilder &&
                EnumBase.class.isAssignableFrom(attrDomType.getJavaType()))
                return null;
            if (valueKeyValue != null)
                context.assertAllowedSQLToJSON(Context.SQLToJSONRestriction.KeyedEntity, attr.getName());
            return attr != null && (attr.isCollection() || (isAssociation(attr) && (context.isSQLToJSON || !getEntityType(attr).isCacheable))) ?
                    getQueryGetter(attrDomType, null, context) : getAttrGetter(attrName, attr, domType, valueKeyValue, context);
        } else if (domType == null)
            return AttrGetterExt.getAttrGetterExt(null, domxJavaType, attrName, null, false, context);
        else {
            DomxHelper domxHelper;
            IGetter getter = (domxHelper = DomxHelper.getDomxHelper(domType)) != null && domxHelper.domxTypeDef.getExtensionJavaType(context.iVariant) != null ?
                    AttrGetterExt.getAttrGetterExt(domType, null, attrName, null, false, context) : null;
            return getter != null ? getter : (ancestorQueryBinding != null ? ((domxHelper = DomxHelper.getDomxHelper(domType = ancestorQueryBinding.getDomType())) != null && domxHelper.domxTypeDef.getExtensionJavaType(context.iVariant) != null ?
                    AttrGetterExt.getAttrGetterExt(domType, null, attrName, null, false, context) : null) : null);
        }
    }
    /**
     * The token is upper-cased before lookup. It returns null with no service type or no match,
     * and throws when the lookup reports the AMBIGUOUS sentinel.
     */
    public Object[] getAttrAndSdmPropertyByFilterValue(String token) {
        if (sdmType == null)
            return null;
        Object[] attrAndSdmProperty = sdmType.getAttrAndSdmPropertyBySdmFilterValue(token.toUpperCase());
        if (attrAndSdmProperty == null)
            return null;
        if (attrAndSdmProperty == ServiceMetamodelHelper.AMBIGUOUS)
            throw new IllegalArgumentException("Ambiguous filter value ["+token+"]");
        return attrAndSdmProperty;
    }
    /**
     * Tries the token, then the token plus "s", and then the name mapped from the token by alias
     * with the same plural retry. For the token "item" it checks "item" and "items", and then the
     * alias result and that name plus "s". A null domType gives null.
     */
    public static Attribute<?, ?> getAttr(DomTypeExt domType, String token) {
        if (domType == null)
            return null;
        Attribute<?, ?> attr = null;
        String attrName = token;
        do {
            attr = domType.getAttribute(attrName);
            if (attr == null)
                attr = domType.getAttribute(attrName+"s");
            if (attr != null || !attrName.equals(token))
                break;
        } while ((attrName = MetamodelHelper.getDomTypeNameByAlias(token)) != null);
        return attr;
    }
    /**
     * Non-associations get an AttrGetter that uses the attribute's Java member as a Method unless
     * a value key is given, in which case the method is null and the key is used. Associations are
     * cast to SingularAttribute, so collection attributes must not reach this method. The overload
     * above sends them to the query getter first.
     */
    public static IGetter getAttrGetter(String attrName, Attribute<?, ?> attr, DomTypeExt domType,
            Object valueKeyValue, Context context) {
        if (!MetamodelHelper.isAssociation(attr))
            return new AttrGetter(domType, attr.getName(), valueKeyValue == null ? (Method)attr.getJavaMember() : null, valueKeyValue);
        return new CachedAssociationGetter(MetamodelHelper.getEntityType(attr),
                MetamodelHelper.getForeignIdAttrByAssocAttr((SingularAttribute) attr));
    }

    /**
     * The explicit aggregate function takes precedence, and the one-off function is used only when
     * it is null.
     */
    public AggregateFunction getAggregateFunction() {
        return aggregateFunction != null ? aggregateFunction : aggregateFunctionOneOff;
    }
}
