/*
 * Turns a tree of query bindings into SQL text plus the metadata that maps each result column to a
 * JSON target path, group, aggregate and parameter slot. One builder exists per nesting level
 * (iType); each build call translates one binding's HQL to SQL through Hibernate, joins it under
 * the parent level's SQL and records one subtype, then hands child collections to a lazily created
 * builder at iType + 1. All builders share an SQLToJSONBuildContext holding the SQL details list,
 * parameter bindings, column-to-path map, group counter and order keys. The index-setting passes
 * and getTypeBinding run only after every build, and getTypeBinding must reach lower iType
 * builders first.
 */
package com.syvitra.framework.service.sqltojsonbuild;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.dao.Params;
import com.syvitra.framework.runtime.dao.Params.ParamCategory;
import com.syvitra.framework.runtime.dao.QueryDef;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.ComponentTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.dao.Enums.JavaTypes;
import com.syvitra.framework.runtime.util.HibernateUtil;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef.AggregateModifiers;
import com.syvitra.framework.service.binding.BindingDef.Order;
import com.syvitra.framework.service.binding.BindingDef.Sort;
import com.syvitra.framework.service.binding.ConstantBinding;
import com.syvitra.framework.service.binding.ConverterHelper;
import com.syvitra.framework.service.binding.ResultFilter;
import com.syvitra.framework.service.binding.ResultFilter.ConditionDef;
import com.syvitra.framework.service.binding.ResultFilter.ResultFilterDef;
import com.syvitra.framework.service.build.complete.CompleteBuild;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataAccessor.DerivedArg;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.sql.SQLBinding.ParamBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.Aggregate;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.AttrBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.AttrExtBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.ColumnBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.DerivedArgBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.DerivedComponentArgBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.GroupBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.SubtypeDetails;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.SyntheticBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.TypeBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBindingFill;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Parameter;
import javax.persistence.Query;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;

import org.hibernate.hql.spi.ParameterTranslations;
import org.hibernate.hql.spi.QueryTranslator;

import static com.syvitra.framework.common.util.ArrayUtil.appendElement;
import static com.syvitra.framework.common.util.ArrayUtil.insertElement;
import static com.syvitra.framework.common.util.ArrayUtil.mergeArrays;

/**
 * One instance per nesting level. Its state spans several build calls, one per subtype, and each
 * call uses the previous subtype's counters.
 */
public class SQLToJSONBuilder {

    /**
     * Global switch for diagnostic logging; it is also passed to HibernateUtil.toSqlTranslator.
     */
    public static boolean IS_LOG;

    /**
     * Created once by getTypeBinding and cached, so anything changed after that first call is not
     * picked up.
     */
    private TypeBinding typeBinding;
    /**
     * Set only when a built binding has a fill key path; both values come from the context slot
     * returned by context.ensureFill.
     */
    private SQLToJSONBindingFill fillBinding;
    private SQLUnionizerFill fillUnionizer;
    /**
     * Nesting level: 0 for the top query, parent level + 1 for each child-collection builder. It
     * prefixes target paths and table qualifiers, so equal names at different levels stay
     * distinct.
     */
    private final int iType;

    /**
     * Target of the parent binding when that parent is a visible join-fetch binding; handed to the
     * TypeBinding.
     */
    private String joinFetchTarget;

    /**
     * Slot 0 holds the type group from addTypeGroupBinding, slots 1..nGroups hold order groups
     * placed at iParentOrder + 1, and the id detail group from addDetailGroup is appended last.
     */
    private GroupBinding[] groupBindings;
    /**
     * Accumulated across all subtypes; getExistingAggregate finds entries by target so a repeated
     * target shares one value slot.
     */
    private Aggregate[] aggregates;
    /**
     * Indexed by subtype; ensureSubtypeDetails fills it, one entry for each build call.
     */
    public SubtypeDetails[] subtypeDetails;
    /**
     * Subtype details of the parent builder's subtype that was current when this child builder was
     * initialised.
     */
    private SQLToJSONBinding.SubtypeDetails parentSubtypeDetails;

    /**
     * Single builder for every child collection of this level, shared by all subtypes.
     */
    private SQLToJSONBuilder nextBuilder;
    private final SQLToJSONBuildContext context;

    private int iParentSubtype;
    /**
     * Index of the subtype being built; build increments it only at its end, so all helpers called
     * during a build see the current subtype.
     */
    private int iSubtype;

    private SQLDetails parentSqlDetails;
    private SQLDetails sqlDetails;

    /**
     * Position of the id detail group in groupBindings; -1 until added, and once set no further
     * detail group is added.
     */
    private int iDetailGroup = -1;
    /**
     * Subtype in which the detail group was added; getColumnBindings uses it to decide which
     * subtype lists the detail group column.
     */
    private int iFirstDetailGroupSubtype = -1;
    /**
     * Accessor index of the id attribute plus 2; -1 means no id column was found, which stops
     * addDetailGroup.
     */
    private int iIdCol = -1;
    /**
     * Both flags are overwritten by every build call, so they reflect the last subtype built.
     */
    private boolean isDBTotal;
    private boolean isRollup;

    /**
     * Next free aggregate value slot. A new aggregate takes this value and increments it; an
     * aggregate matching an existing target reuses the existing slot.
     */
    private int iAggregateValue;
    /**
     * Set by any aggregate with running modifiers; build then disables the fill SQL for this
     * level.
     */
    public boolean hasRunningAggregates;

    private static final String FQCN = SQLToJSONBuilder.class.getName();

    /*
    APIs
     */

    public SQLToJSONBuilder(SQLToJSONBuildContext context, int iType) {
        // Parent details stay null here; the top-level builder keeps them null, while child
        // builders get them through init before their first build.
        this.context = context;
        this.iType = iType;
    }

    /**
     * A null argument falls back to the context arrays at iParentSubtype.
     */
    private void init(SQLToJSONBinding.SubtypeDetails parentSubtypeDetails, SQLDetails parentSqlDetails,
                      int iParentSubtype) {
        this.iParentSubtype = iParentSubtype;
        this.parentSubtypeDetails = parentSubtypeDetails != null ? parentSubtypeDetails : getParentSubtypeDetails();
        this.parentSqlDetails = parentSqlDetails != null ? parentSqlDetails : getParentSqlDetails();
    }

    /**
     * Returns the HQL of the binding, or null for a NoSQL binding, where nothing is registered.
     * The SQL details are built before the bindings because addConstantColumn and
     * processChildCollections read them.
     */
    public String build(Binding sourceBinding, Binding parentSourceBinding, String targetPath) {
        String hql = null;
        if (sourceBinding.isNoSql()) {
            return hql;
        }

        // Hidden join-fetch parents do not set a join-fetch target.
        if ( parentSourceBinding != null && parentSourceBinding.isJoinFetch && !parentSourceBinding.isHidden) {
            this.joinFetchTarget = parentSourceBinding.target;
        }

        if (IS_LOG) {
            MessageController.log(FQCN, 1000L, getBuildMessage("START", sourceBinding), 10);
        }

        this.isDBTotal = sourceBinding.isDBTotal;
        this.isRollup = sourceBinding.isRollup;

        // A fill binding gets its context slot; without one, the first subtype adds its order
        // count to context.iIncludedOrder.
        if (sourceBinding.fillKeyAttrPathName != null) {
            int iIncluded = context.ensureFill(sourceBinding, iType);
            fillBinding = context.fillBindings[iIncluded];
            fillUnionizer = context.fillUnionizers[iIncluded];
        } else if (iSubtype == 0 && sourceBinding.orders != null) {
            context.iIncludedOrder += sourceBinding.orders.length;
        }

        // The parent's domain type supplies the qualifier and table name used to join this SQL
        // under the parent SQL.
        sqlDetails = buildSqlDetails(sourceBinding, parentSourceBinding != null ? parentSourceBinding.getDomType(true) : null);
        if (sqlDetails != null && sqlDetails.hql != null) {
            hql = sqlDetails.hql;
        }

        buildSQLToJSONBindings(sourceBinding, targetPath);

        // Fill SQL is kept only when no running aggregate was found while building the bindings.
        // This has to come after buildSQLToJSONBindings, and the context flag is only ever raised
        // here, never cleared.
        if (fillBinding != null) {
            sqlDetails.iIncluded = fillBinding.iIncluded;
            fillBinding.isAddFillSql = !hasRunningAggregates;
            if (fillBinding.isAddFillSql) {
                context.isAddFillSql = true;
            }
        } else {
            sqlDetails.iIncluded = -1;
        }

        // Runs after isAddFillSql is decided, because the remap in completeParameters depends on
        // it.
        completeParameters();
        SQLJoiner.setConstantCols(parentSqlDetails, sqlDetails);

        if (IS_LOG) {
            MessageController.log(FQCN, 1001L, getBuildMessage("END", sourceBinding), 10);
        }

        // Registers the row type for this (iType, iSubtype) pair when the context has a dapi.
        if (context.dapi != null) {
            context.dapi.addSQLRowType(SQLUnionizer.getIRowType(iType, iSubtype), sourceBinding);
        }

        // Moves to the next subtype, so the next build call on this builder creates new subtype
        // details.
        iSubtype++;

        return hql;
    }

    /**
     * When fill SQL is added, the fill unionizer rewrites the SQL-placeholder-to-parameter map
     * built by getQueryParamBindings.
     */
    private void completeParameters() {
        if (fillUnionizer != null) {
            if (fillUnionizer.fillBinding.isAddFillSql) {
                sqlDetails.iParamsByISqlParam = fillUnionizer.getIParamsByISqlParam(sqlDetails.iParamsByISqlParam);
            }
        }
    }

    /**
     * Creates the query through QueryDef, which also fills paramValuesByName, translates the HQL
     * to SQL, joins it to the parent SQL and records parameter positions. Example qualifier:
     * parent type OrderLine at iType 0 gives "0orderline". The result is appended to the context
     * list (top level) or to the parent's childSqlDetails.
     */
    private SQLDetails buildSqlDetails(Binding sourceBinding, DomTypeExt parentDomType) {
        /*
        Get SQL
         */
        Map<String, Object> paramValuesByName = new HashMap<>();
        DataAccessor accessor = ((QueryGetter) sourceBinding.getter).accessor;
        Object[] queryExt;
        try {
            // Any failure while creating the query surfaces as an IllegalArgumentException.
            queryExt = QueryDef.createQueryExt(accessor, true, paramValuesByName, new Object[0]);
        } catch (Throwable e) {
            throw new IllegalArgumentException("Unspecified error");
        }
        // Element 0 is the JPA Query and element 1 is its HQL string.
        Query query = (Query) queryExt[0];
        String strQuery = (String) queryExt[1];
        DomTypeExt domType = sourceBinding.getDomType();

        // Get SQLs via query translations
        String persistenceUnitName = MetamodelHelper.getPersistenceUnitName(
                PathNameUtil.getCanonicalName(domType.getJavaTypeName()));
        QueryTranslator queryTranslator = HibernateUtil.toSqlTranslator(strQuery,
                PersistenceContext.getInstance().getEntityManager(persistenceUnitName), IS_LOG);
        String sql = queryTranslator.getSQLString();
        if (IS_LOG) {
            MessageController.log(FQCN, 1002L, "  SQL: " + sql, 10);
        }

        // The id column name passed here comes from the @Column of the domain type's id attribute.
        SQLDetails sqlDetails = SQLJoiner.join(parentSqlDetails,
                parentDomType != null ? getQualifier(parentDomType, iType) : null,
                parentDomType != null ? ((EntityTypeExt) parentDomType).tableName : null,
                new SQLDetails(sql, iType, ((EntityTypeExt) domType).tableName, ((EntityTypeExt) domType).tagName),
                iType, persistenceUnitName, ((EntityTypeExt) domType).tableName,
                MetamodelHelper.getAttrColumnName(MetamodelHelper.getIdAttribute(domType.javaType)));
        sqlDetails.iSubtype = iSubtype;
        sqlDetails.hql = strQuery;

        // Must run after the join so parentSqlDetails.iParamsByISqlParam can be merged into this
        // query's parameter map.
        sqlDetails.iParamsByISqlParam = getQueryParamBindings(strQuery, query, queryTranslator,
                sourceBinding, paramValuesByName);
        // Result filter parameters do not appear in the query, but they still need ParamBinding
        // slots, so they are registered with a null value.
        if (sourceBinding.resultFilterDef != null) {
            addResultFilterParamBindings(sourceBinding.resultFilterDef, sourceBinding.externalParamNames);
        }

        // For the top level, addConstantColumn later indexes context.sqlDetails by iSubtype, so
        // one entry per build keeps those indexes aligned.
        if (parentSqlDetails == null) {
            context.sqlDetails = appendElement(SQLDetails.class, context.sqlDetails, sqlDetails);
        } else {
            parentSqlDetails.childSqlDetails = appendElement(SQLDetails.class,
                            parentSqlDetails.childSqlDetails, sqlDetails);
        }

        return sqlDetails;
    }

    private void addResultFilterParamBindings(ResultFilter.ResultFilterDef resultFilterDef, Set<String> externalParamNames) {
        // Each condition registers its parameter by name and type; a name already bound with a
        // null value reuses that binding.
        for (ConditionDef condDef : resultFilterDef.conditionDefs) {
            String paramName = condDef.paramName;
            addParamBinding(condDef.paramType, paramName, null, externalParamNames);
        }
    }

    /**
     * Order matters: the type group first, then the level-prefixed target path (target "orders" at
     * iType 1 becomes "1orders"), then the subtype's attributes, then child collections, which
     * read this subtype's details. Rollup and up bindings keep the path passed in.
     */
    private void buildSQLToJSONBindings(Binding sourceBinding, String targetPath) {
        addTypeGroupBinding(sourceBinding);
        if (!sourceBinding.isRollup && !sourceBinding.isUp) {
            targetPath = initTargetPath(sourceBinding.target);
        }

        ensureSubtypeDetails(sourceBinding).process(sourceBinding, targetPath);

        processChildCollections(sourceBinding, targetPath);
    }

    /**
     * Join-fetch bindings are searched recursively, so collections nested under them become
     * children of this level. The child builder is initialised once per call with the current
     * subtype, which build has not yet incremented. Only one distinct collection target is
     * accepted per parent; another target throws UnsupportedOperationException.
     */
    private void processChildCollections(Binding parentSourceBinding, String targetPath) {
        String childCollectionTarget = null;
        for(Binding sourceBinding : parentSourceBinding.bindings) {
            if (sourceBinding.isJoinFetch) {
                processChildCollections(sourceBinding, targetPath);
            }
            else if (sourceBinding.isCollection) {
                if (nextBuilder == null) {
                    nextBuilder = new SQLToJSONBuilder(context, iType + 1);
                    context.builders = appendElement(SQLToJSONBuilder.class, context.builders, nextBuilder);
                }

                if (childCollectionTarget == null) {
                    childCollectionTarget = sourceBinding.target;
                    nextBuilder.init(subtypeDetails[iSubtype], sqlDetails, iSubtype);
                }
                else if (!sourceBinding.target.equals(childCollectionTarget)) {
                    throw new UnsupportedOperationException("sjr TODO Support multiple child collections");
                }

                nextBuilder.build(sourceBinding, parentSourceBinding, targetPath);
            }
        }
    }

    /**
     * Looks up the id attribute's position in the parent query's accessor; when the accessor has
     * no such index, the previous iIdCol value stays.
     */
    private void setIdColIndex(Binding parentSourceBinding) {
        String idAttrName = MetamodelHelper.getIdAttribute(parentSourceBinding.getDomType().getJavaType()).getName();
        Integer iIdCol = ((QueryGetter) parentSourceBinding.getter).accessor.getIndex(idAttrName);
        if (iIdCol != null) {
            this.iIdCol = iIdCol + 2;
        }
    }

    /**
     * The first call creates the type group in slot 0 and consumes one context group number. Later
     * calls create nothing; inside an included fill they only append ",target" to the group at
     * context.iGroup, so targets "a" then "b" give "a,b".
     */
    private void addTypeGroupBinding(Binding sourceBinding) {
        if (groupBindings != null) {
            if (context.iIncluded != -1 && groupBindings.length > context.iGroup) {
                StringBuilder builder = new StringBuilder();
                GroupBinding binding = groupBindings[context.iGroup];
                binding.target = builder.append(binding.target).append(",").append(sourceBinding.target)
                        .toString();
            }
            return;
        }

        // Only a non-rollup type group resets the context's running group.
        if (!sourceBinding.isRollup) {
            context.iRunningGroup = -1;
        }
        // The type group is String-typed. Its last-group flag holds when the binding has no order
        // groups; its group and total flags come from rollup and from grandOrder being a group or
        // a total order.
        GroupBinding groupBinding = new GroupBinding(sourceBinding.target, null, "String",
                String.class, null, null, context.iGroup++, true, true,
                sourceBinding.nGroups == 0, null, null,
                true, false,
                !sourceBinding.isRollup && (sourceBinding.grandOrder == null || sourceBinding.grandOrder.isGroup()),
                sourceBinding.isRollup || (sourceBinding.grandOrder != null && sourceBinding.grandOrder.isTotal()),
                false, null, false,
                -1, null, null);
        // Registers the function name for the current subtype.
        groupBinding.setFunctionName(iSubtype, groupBinding.javaType, sourceBinding.attrCastJavaType,
                sourceBinding.converter, sourceBinding.attrModifiers);
        groupBindings = appendElement(GroupBinding.class, groupBindings, groupBinding);
    }

    /**
     * Adds at most one "id" detail group per builder. Rollup parents and a missing id column skip
     * it; the previous last group stops being last.
     */
    private void addDetailGroup(Binding parentSourceBinding, SyntheticBinding idAttrBinding) {
        if (iDetailGroup != -1 || parentSourceBinding.isRollup || iIdCol == -1) {
            return;
        }

        // An id column exists but no attribute binding targeted "id", so the detail group cannot
        // be bound.
        if (idAttrBinding == null) {
            throw new RuntimeException("Missing id attribute binding");
        }

        if (groupBindings != null) {
            groupBindings[groupBindings.length - 1].isLastGroup = false;
        }

        String targetPath = idAttrBinding.targetPath;
        Class<?> javaType = idAttrBinding.getter.getReturnType();
        int iKey = idAttrBinding.iKey;
        iDetailGroup = groupBindings != null ? groupBindings.length : 0;
        iFirstDetailGroupSubtype = iSubtype;
        // context.iGroup++ runs before the later argument, so context.iGroup - 1 is this new
        // group's own number when checking running descendants. Modifiers are computed only
        // outside an included fill.
        GroupBinding groupBinding = new GroupBinding("id", targetPath, Enums.JavaTypes.get(javaType).name(),
                javaType, null, null, context.iGroup++,
                false, false, true, null,
                context.iIncluded == -1
                ? AggregateModifiers.getAggregateModifiers(
                                context.isRunningDescendant(context.iGroup - 1), false) : null,
                false, true,
                false, false, false, null, false, iKey,
                null, null);
        groupBindings = appendElement(GroupBinding.class, groupBindings, groupBinding);
    }

    /**
     * A nested binding whose first child has an aggregate function becomes one composite Aggregate
     * holding one aggregate per child, added only if its target is new. A plain aggregate binding
     * gets a single Aggregate that getAggregate returns only when new.
     */
    private void addAggregate(AttrBinding attrBinding, Binding parentSourceBinding, Binding sourceBinding) {
        Aggregate aggregate;
        if (sourceBinding.bindings != null && sourceBinding.bindings[0].aggregateFunction != null) {
            Aggregate existingAggregate = getExistingAggregate(parentSourceBinding != null ? parentSourceBinding.target : null,
                    attrBinding.target, sourceBinding.aggregateModifiers);
            if (sourceBinding.aggregateModifiers != null && sourceBinding.aggregateModifiers.isRunning) {
                hasRunningAggregates = true;
            }
            aggregate = new Aggregate(
                    sourceBinding.target, sourceBinding.isHidden, getAggregates(sourceBinding, attrBinding.attrBindings));
            if (existingAggregate == null) {
                aggregates = appendElement(Aggregate.class, aggregates, aggregate);
            }
        } else {
            if (sourceBinding.aggregateFunction != null &&
                    (aggregate = getAggregate(parentSourceBinding, sourceBinding, attrBinding, true)) != null) {
                aggregates = appendElement(Aggregate.class, aggregates, aggregate);
            }
        }
    }

    /**
     * Builds the aggregate and also stores it on attrBinding. An existing target reuses its value
     * slot: "total" first gets slot 0 and the counter moves to 1; the same target in a later
     * subtype reuses 0. With isReturnNullIfExists set, the repeat returns null so the caller does
     * not append it twice.
     */
    private Aggregate getAggregate(Binding parentSourceBinding, Binding sourceBinding, AttrBinding attrBinding,
                                   boolean isReturnNullIfExists) {
        Aggregate existingAggregate = getExistingAggregate(parentSourceBinding != null ? parentSourceBinding.target : null,
                attrBinding.target, sourceBinding.aggregateModifiers);
        if (sourceBinding.aggregateModifiers != null && sourceBinding.aggregateModifiers.isRunning) {
            hasRunningAggregates = true;
        }
        Aggregate aggregate = attrBinding.aggregate = new Aggregate(
                sourceBinding.target, sourceBinding.aggregateFunction, attrBinding.javaType,
                attrBinding.countBinding != null ? attrBinding.countBinding.aggregate : null,
                attrBinding.postConverter, sourceBinding.isHidden, existingAggregate != null ?
                existingAggregate.iValue : iAggregateValue++);
        // Modifiers are recorded under the current included index.
        if (aggregate != null && sourceBinding.aggregateModifiers != null) {
            aggregate.setAggregateModifiers(context.iIncluded, sourceBinding.aggregateModifiers);
        }

        return !isReturnNullIfExists || existingAggregate == null ? aggregate : null;
    }

    /**
     * Returns the domx "convertMoney" method only when an extension parent has a BigDecimal child,
     * the parent getter returns a type named Money (any case) and the parent's sdmAttrName is
     * "balancex". The domain type must also have an extension type for the context variant; all
     * other cases give null.
     */
    private Method getPostConverter(Binding parentSourceBinding, Binding sourceBinding) {
        if (parentSourceBinding.isExt) {
            if (((AttrGetter) sourceBinding.getter).getJavaType() == BigDecimal.class) {
                if (parentSourceBinding != null && parentSourceBinding.getter instanceof AttrGetter &&
                        ((AttrGetter) parentSourceBinding.getter).getter != null &&
                        "Money".equalsIgnoreCase(
                                ((AttrGetter) parentSourceBinding.getter).getter.getReturnType().getSimpleName())
                         && "balancex".equals(parentSourceBinding.sdmAttrName)) {
                    DomxHelper domxHelper = DomxHelper
                            .getDomxHelper(((AttrGetter) parentSourceBinding.getter).getDomType());
                    return domxHelper != null &&
                            domxHelper.domxTypeDef.getExtensionJavaType(context.iVariant) != null ?
                            domxHelper.getDomxMethod("convertMoney") : null;
                }
                return null;
            }
        }

        return null;
    }

    /**
     * attrBindings must line up with the parent's child bindings, one to one. Existing aggregates
     * are still returned here, because the composite needs every child.
     */
    private Aggregate[] getAggregates(Binding parentSourceBinding, AttrBinding[] attrBindings) {
        int n = parentSourceBinding.bindings.length;
        Aggregate[] aggregates = new Aggregate[n];
        for (int i = 0; i < n; i++) {
            aggregates[i] = getAggregate(parentSourceBinding, parentSourceBinding.bindings[i], attrBindings[i],
                    false);
        }

        return aggregates;
    }

    /**
     * Besides finding the aggregate, this applies the new modifiers to the existing aggregate
     * under the current included index.
     */
    private Aggregate getExistingAggregate(String parentTarget, String target, AggregateModifiers aggregateModifiers) {
        Aggregate aggregate = getExistingAggregate(parentTarget, target);

        if (aggregate != null && aggregateModifiers != null) {
            aggregate.setAggregateModifiers(context.iIncluded, aggregateModifiers);
        }

        return aggregate;
    }

    /**
     * Without a parent target, top-level aggregates are matched by target. With one, the search
     * stops at the first composite whose target equals parentTarget and returns the child search
     * result, which may be null.
     */
    private Aggregate getExistingAggregate(String parentTarget, String target) {
        if (aggregates == null) {
            return null;
        }

        Aggregate[] aggregates = this.aggregates;
        int n = aggregates.length;
        for (int i = 0; i < n; i++) {
            if (parentTarget == null) {
                if (target.equals(aggregates[i].target)) {
                    return aggregates[i];
                }
            } else {
                if (aggregates[i].aggregates != null && aggregates[i].target.equals(parentTarget)) {
                    return getExistingAggregate(target, aggregates[i].aggregates);
                }
            }
        }

        return null;
    }

    private Aggregate getExistingAggregate(String target, Aggregate[] aggregates) {
        int n = aggregates.length;
        for (int i = 0; i < n; i++) {
            if (target.equals(aggregates[i].target)) {
                return aggregates[i];
            }
        }

        return null;
    }

    /**
     * Reads the context's top-level subtype details at iParentSubtype when the context array
     * exists, otherwise null.
     */
    private SubtypeDetails getParentSubtypeDetails() {
        return context.subtypeDetails != null && context.subtypeDetails.length >= iParentSubtype ?
                context.subtypeDetails[iParentSubtype] : null;
    }

    private SQLDetails getParentSqlDetails() {
        return context.sqlDetails != null && context.sqlDetails.length >= iParentSubtype ?
                context.sqlDetails[iParentSubtype] : null;
    }

    /**
     * The included count is stored one-based (index + 1, or -1 when none). The fill bindings are
     * attached only to the builder at the first fill binding's level. Linking childType reads the
     * parent builder's typeBinding, so the parent's getTypeBinding must already have run.
     */
    public TypeBinding getTypeBinding() {
        if (typeBinding == null) {
            typeBinding = new TypeBinding(iType, joinFetchTarget,
                    groupBindings, subtypeDetails,
                                          aggregates, hasRunningAggregates,
                                          context.iIncluded != -1 ? context.iIncluded + 1 : -1,
                                          context.fillBindings != null && iType == context.fillBindings[0].iType ?
                                                  context.fillBindings : null,
                                          isDBTotal, isRollup);
            if (iType > 0) {
                context.builders[iType - 1].typeBinding.childType = typeBinding;
            }
        }

        return typeBinding;
    }

    /**
     * Resolves column indexes and registers function names for each subtype's groups, attributes
     * and derived arguments, in that order.
     */
    public void setColFunctionNames(SQLToJSONBuildContext context) {
        TypeBinding typeBinding = getTypeBinding();
        int nSubtypes = typeBinding.subtypeDetails.length;
        for (int iSubtype = 0; iSubtype < nSubtypes; iSubtype++) {
            setColumnBindingIndexes(((SubtypeDetailsImpl)
                            typeBinding.subtypeDetails[iSubtype]).getColumnBindings(iSubtype),
                    false, iSubtype);
        }
    }

    /**
     * Same pass as setColFunctionNames; for a DB total it also folds every subtype's attribute
     * bindings into subtype 0.
     */
    public void setBindingColumnIndexes(SQLToJSONBuildContext context) {
        TypeBinding typeBinding = getTypeBinding();
        SubtypeDetails totalSubtypeDetail = isDBTotal ?
                typeBinding.subtypeDetails[0] : null;

        int nSubtypes = typeBinding.subtypeDetails.length;
        for (int iSubtype = 0; iSubtype < nSubtypes; iSubtype++) {
            setColumnBindingIndexes(((SubtypeDetailsImpl)
                            typeBinding.subtypeDetails[iSubtype]).getColumnBindings(iSubtype),
                    false, iSubtype);
            if (totalSubtypeDetail != null) {
                mergeSubtypeDetails(totalSubtypeDetail, typeBinding.subtypeDetails[iSubtype], iSubtype, context);
            }
        }
    }

    /**
     * attrBindings is read before subtype 0 is reset to an empty array, so subtype 0's own
     * bindings are merged back in first and later subtypes add to them.
     */
    private void mergeSubtypeDetails(SubtypeDetails totalSubtypeDetail, SubtypeDetails subtypeDetails, int iSubtype,
                                     SQLToJSONBuildContext context) {
        AttrBinding[] attrBindings = subtypeDetails.attrBindings;
        if (iSubtype == 0) {
            totalSubtypeDetail.attrBindings = new AttrBinding[0];
        }

        if (attrBindings == null) {
            return;
        }

        mergeSubtypeDetails(totalSubtypeDetail, attrBindings, context);
    }

    /**
     * Nested attribute groups are flattened. Bindings are kept sorted by target path sequence, and
     * an equal sequence is dropped as already present. Example: sequences [2, 5]; a 3 takes
     * iResult 2 and is inserted at position 1; another 5 is skipped; a 7 takes iResult 3 and is
     * appended. The very first binding keeps its existing iResult.
     */
    private void mergeSubtypeDetails(SubtypeDetails totalSubtypeDetail, AttrBinding[] attrBindings, SQLToJSONBuildContext context) {
        nextAttr:
        for (AttrBinding attrBinding : attrBindings) {
            if (attrBinding.attrBindings != null) {
                mergeSubtypeDetails(totalSubtypeDetail, attrBinding.attrBindings, context);
                continue;
            }

            int nAttrs = totalSubtypeDetail.attrBindings.length;
            int iSequence = attrBinding.getITargetPathSequence(context);

            if (nAttrs == 0) {
                totalSubtypeDetail.attrBindings = new AttrBinding[] { attrBinding };
            } else {
                for (int iAttr = 0; iAttr < nAttrs; iAttr++) {
                    int iTotalSequence = totalSubtypeDetail.attrBindings[iAttr].iTargetPathSequence;
                    if (iSequence < iTotalSequence) {
                        attrBinding.iResult = totalSubtypeDetail.attrBindings != null ?
                                totalSubtypeDetail.attrBindings.length : 0;
                        totalSubtypeDetail.attrBindings = insertElement(AttrBinding.class, totalSubtypeDetail.attrBindings,
                                attrBinding, iAttr);

                        continue nextAttr;
                    } else if (iSequence == iTotalSequence) {
                        continue nextAttr;
                    }
                }

                attrBinding.iResult = totalSubtypeDetail.attrBindings != null ?
                        totalSubtypeDetail.attrBindings.length : 0;
                totalSubtypeDetail.attrBindings = insertElement(AttrBinding.class, totalSubtypeDetail.attrBindings, attrBinding,
                        nAttrs);
            }
        }
    }

    /**
     * Bindings with an extension binding are left unindexed. A derived component argument indexes
     * its child bindings instead, passing isChild so the children are not checked again. A
     * composite attribute indexes each child rather than itself.
     */
    private void setColumnBindingIndexes(SyntheticBinding[] bindings, boolean isChild, int iSubtype) {
        int n = bindings.length;
        for (int i = 0; i < n; i++) {
            SyntheticBinding binding = bindings[i];
            if (binding.attrExtBinding == null &&
                    (isChild || !setColumnDerivedComponentArgBindingIndexes(binding, iSubtype))) {
                if (binding.attrBindings == null) {
                    setBindingColIndex(binding, iSubtype);
                } else {
                    AttrBinding[] attrBindings = binding.attrBindings;
                    for (AttrBinding attrBinding : attrBindings) {
                        setBindingColIndex(attrBinding, iSubtype);
                    }
                }
            }
        }

        if (IS_LOG) {
            MessageController.log(FQCN, 1004L, "SET BINDING COLUMN INDEXES: " + Arrays.toString(bindings), 10);
        }
    }

    private void setBindingColIndex(ColumnBinding binding, int iSubtype) {
        // The unionizer's index is stored one-based, e.g. column 0 becomes 1; -1 (no column for
        // the path) stays -1. The function names are registered with the zero-based index.
        int iCol = context.sqlUnionizer.getICol(binding.targetPath);
        binding.iCol = iCol == -1 ? -1 : iCol + 1;

        setColFunctionNames(binding, iSubtype, iCol);
    }

    /**
     * Group bindings are shared by all subtypes, so every subtype that has a function name for the
     * group registers it. Other bindings register only the current subtype's name, if the array
     * reaches it.
     */
    private void setColFunctionNames(ColumnBinding binding, int iSubtype, int iCol) {
        if (iCol == -1 || binding.functionNamesByISubtype == null) {
            return;
        }

        if (binding instanceof GroupBinding) {
            int nSubtypes = binding.functionNamesByISubtype.length;
            for (int iUseSubtype = 0; iUseSubtype < nSubtypes; iUseSubtype++) {
                if (binding.functionNamesByISubtype[iUseSubtype] != null) {
                    context.setColFunctionName(
                            iType, iUseSubtype, iCol, binding.functionNamesByISubtype[iUseSubtype]);
                }
            }
        } else if (binding.functionNamesByISubtype.length > iSubtype &&
                binding.functionNamesByISubtype[iSubtype] != null) {
            context.setColFunctionName(iType, iSubtype, iCol, binding.functionNamesByISubtype[iSubtype]);
        }
    }

    /**
     * Returns true when the binding was a derived component argument and its children were indexed
     * here.
     */
    private boolean setColumnDerivedComponentArgBindingIndexes(
            ColumnBinding parentBinding, int iSubtype) {
        if (!(parentBinding instanceof DerivedComponentArgBinding)) {
            return false;
        }

        setColumnBindingIndexes(((DerivedComponentArgBinding) parentBinding).bindings, true, iSubtype);
        return true;
    }

    /**
     * Runs the same column-index and function-name pass over every subtype.
     */
    public void mergeBindings() {
        TypeBinding typeBinding = getTypeBinding();
        int nSubtypes = typeBinding.subtypeDetails.length;
        for (int iSubtype = 0; iSubtype < nSubtypes; iSubtype++) {
            setColumnBindingIndexes(((SubtypeDetailsImpl)
                    typeBinding.subtypeDetails[iSubtype]).getColumnBindings(iSubtype), false, iSubtype);
        }
    }

    /**
     * Maps each SQL placeholder position to the binding's index in context.paramBindings. Example:
     * :a at positions 0 and 2 and :b at 1 start a 2-slot array that grows to [ia, ib, ia]. A query
     * without parameters inherits the parent's map. Otherwise the parent's map goes before this
     * one, or after it when the parent uses an advanced join.
     */
    private Integer[] getQueryParamBindings(String strQuery, Query query, QueryTranslator t, Binding sourceBinding,
                                            Map<String, Object> paramValuesByName) {
        ParameterTranslations pts = t.getParameterTranslations();

        Set<Parameter<?>> parameters = query.getParameters();
        if (parameters.isEmpty()) {
            return parentSqlDetails != null ?
                    parentSqlDetails.iParamsByISqlParam : new Integer[0];
        }

        Integer[] iParamsByISqlParam = new Integer[parameters.size()];
        for (Parameter<?> parameter : query.getParameters()) {
            String name = parameter.getName();
            Object value;
            try {
                value = paramValuesByName.get(name);
            } catch (IllegalStateException e) {
                value = null;
            }
            ParamBinding paramBinding = addParamBinding(
                    getUseParameterType(parameter.getParameterType(), name, strQuery),
                    name, value, sourceBinding.externalParamNames);
            // Only internal and external parameters can carry a fill key; context, domx and
            // calendar parameters are skipped.
            if (fillBinding != null && (paramBinding.category == Params.ParamCategory.INTERNAL ||
                    paramBinding.category == Params.ParamCategory.EXTERNAL)) {
                fillBinding.addFillKeyParam(strQuery, name, paramBinding.iParam, sourceBinding);
            }

            int iParam = paramBinding.iParam;
            int[] locs = pts.getNamedParameterSqlLocations(name);
            // One named parameter may appear at several SQL positions; each position gets the same
            // index, and the array grows when a position is past its end.
            for (int iParamLoc : locs) {
                if (iParamLoc >= iParamsByISqlParam.length) {
                    iParamsByISqlParam = Arrays.copyOf(iParamsByISqlParam, iParamLoc + 1);
                }
                iParamsByISqlParam[iParamLoc] = iParam;
            }
        }

        return parentSqlDetails != null ?
                (parentSqlDetails.isAdvancedJoin ?
                        mergeArrays(Integer.class, iParamsByISqlParam, parentSqlDetails.iParamsByISqlParam) :
                        mergeArrays(Integer.class, parentSqlDetails.iParamsByISqlParam, iParamsByISqlParam)) :
                iParamsByISqlParam;
    }

    /**
     * A Long parameter is treated as Date when it sits just after a nested trunc(trunc( ...))
     * expression. Example: "... 'month')) >= :d" puts "))" six characters before ":d", and 6 < 7
     * gives Date. Seven or more characters, or no "))" before the name, keep Long.
     */
    private Class<?> getUseParameterType(Class<?> parameterType, String name, String strQuery) {
        if (parameterType != Long.class) {
            return parameterType;
        }

        int iEnd = strQuery.indexOf(":" + name);
        if (iEnd == -1) {
            return parameterType;
        }

        /*
        trunc(trunc(?,'dd'),'month'
         */
        int iStart = strQuery.lastIndexOf("trunc(trunc(", iEnd);
        if (iStart == -1 || (iStart = strQuery.indexOf("))", iStart)) == -1 || iStart >= iEnd ||
            iEnd - iStart >= 7) {
            return parameterType;
        }

        return Date.class;
    }

    /**
     * The new binding's index is the current size of the global parameter list, so a reused
     * binding keeps its original index.
     */
    private ParamBinding addParamBinding(Class<?> type, String name, Object value, Set<String> externalParamNames) {
        ParamBinding[] oldParamBindings = context.paramBindingsByName.get(name);
        ParamBinding paramBinding = getParamBinding(oldParamBindings, type, name, value,
                context.paramBindings.size(), externalParamNames, context.convertersByParamName);
        addParamBinding(name, paramBinding, oldParamBindings);

        return paramBinding;
    }

    /**
     * The same instance already stored under the name is not added again. A new binding, for
     * example the same name with another value, is appended to both the global list and the
     * per-name array.
     */
    private void addParamBinding(String name, ParamBinding paramBinding, ParamBinding[] oldParamBindings) {
        if (oldParamBindings != null) {
            for (ParamBinding oldParamBinding : oldParamBindings) {
                if (oldParamBinding == paramBinding) {
                    return;
                }
            }
        }

        context.paramBindings.add(paramBinding);
        context.paramBindingsByName.put(name, appendElement(ParamBinding.class,
                oldParamBindings, paramBinding));
    }

	/**
	 * The setter of the mapped JavaTypes supplies the expected value type through its second
	 * parameter. String values headed for java.sql.Date are parsed first, java.util.Date values
	 * are converted, and List values pass as they are. Any other value that doesn't fit throws
	 * IllegalArgumentException.
	 */
	private static ParamBinding getParamBinding(ParamBinding[] oldParamBindings, Class<?> javaType,
                                                String name, Object value, int iParam, Set<String> externalParamNames,
                                                Map<String, Method> convertersByParamName) {
		Enums.JavaTypes type = JavaTypes.get(javaType);
		Method parser = convertersByParamName != null ?
						convertersByParamName.get(name) : null;
		Method setter = type.setter;
		Class<?> paramJavaType = setter.getParameterTypes()[1];

        if (value != null) {
            if (paramJavaType == java.sql.Date.class && value.getClass() == String.class) {
                value = To.parseDate((String) value);
            }
            if (!paramJavaType.isAssignableFrom(
                    SQLToJSONBinding.getUseJavaType(value.getClass()))) {
                if (paramJavaType == java.sql.Date.class && value.getClass() == Date.class) {
                    value = JavaTypes.convertUtilToSqlDate((Date) value);
                } else if (!(value instanceof List)) {
                    throw new IllegalArgumentException("Wrong param value type [" +
                            value.getClass().getSimpleName() + "]");
                }
            }
        }

		// Prefixed names choose a category and take the rest of the name as their value, e.g.
		// "CONTEXT$_locale" gives value "locale"; this replaces any supplied value. Unprefixed
		// names are EXTERNAL when listed as external, otherwise INTERNAL.
		String prefix = "CONTEXT$_";
		ParamCategory category;
		if (name.startsWith(prefix)) {
			category = ParamCategory.CONTEXT;
            value = name.substring(prefix.length());
		} else {
			prefix = "DOMX$_";
			if (name.startsWith(prefix)) {
				category = ParamCategory.DOMX;
					value = name.substring(prefix.length());
			} else {
				prefix = "CALENDAR$_";
				if (name.startsWith(prefix)) {
					category = ParamCategory.CALENDAR;
                    value = name.substring(prefix.length());
				} else {
					category = externalParamNames != null && externalParamNames.contains(name) ?
									ParamCategory.EXTERNAL : ParamCategory.INTERNAL;
				}
			}
		}

		// An existing binding of the same name with an equal value, or both values null, is
		// returned instead of a new one.
		if (oldParamBindings != null) {
			for (ParamBinding oldParamBinding : oldParamBindings) {
				if (oldParamBinding != null &&
						(oldParamBinding.value == null && value == null ||
								oldParamBinding.value != null && oldParamBinding.value.equals(value))) {
					return oldParamBinding;
				}
			}
		}

		return new ParamBinding(name, parser, setter, value, category, iParam);
	}

    /**
     * The domain class's simple name is used.
     */
    public static String getQualifier(DomTypeExt domType, int iType) {
        return getQualifier(domType.getJavaType().getSimpleName(), iType);
    }

    /**
     * Level digits followed by the lower-cased name, e.g. ("OrderLine", 1) gives "1orderline".
     */
    public static String getQualifier(String name, int iType) {
        return "" + iType + name.toLowerCase();
    }

    /**
     * Level-prefixed root path, e.g. target "orders" at iType 0 gives "0orders".
     */
    public String initTargetPath(String target) {
        return iType + target;
    }

    /**
     * Appends the target with a dot, or uses the target alone when there is no path yet.
     */
    private String getTargetPath(String targetPath, String target) {
        return targetPath != null ? (targetPath = targetPath + "." + target) : target;
    }

    private String ensureTargetPath(String targetPath, String target, Binding sourceBinding, DomTypeExt domType,
                                    Enums.AggregateFunction aggregateFunction) {
        boolean isUseSourceTarget = sourceBinding.isPropagatedRollup || sourceBinding instanceof ConstantBinding;

        return ensureTargetPath(targetPath, target,
                isUseSourceTarget ? sourceBinding.target : getColumnName(((AttrGetter) sourceBinding.getter).getter),
                domType, aggregateFunction);
    }

    /**
     * Registers the fully qualified column under the extended path and returns that path to the
     * caller.
     */
    private String ensureTargetPath(String targetPath, String target, String columnName, DomTypeExt domType,
                                    Enums.AggregateFunction aggregateFunction) {
        ensureTargetPath(getFullColumnName(columnName, domType, aggregateFunction),
                target, targetPath = getTargetPath(targetPath, target));
        return targetPath;
    }

    /**
     * Example: domain type Site at iType 0, subtype 1, column NAME, aggregate sum gives
     * "sum(0site#1.NAME)", with no dot between qualifier and "#".
     */
    private String getFullColumnName(String columnName, DomTypeExt domType,
                                     Enums.AggregateFunction aggregateFunction) {
        columnName = getQualifier(domType, iType) + getSubtypeQualifiedColName(iSubtype, columnName);
        return aggregateFunction != null ? getAggregatedColumnName(columnName, aggregateFunction) : columnName;
    }

    /**
     * avg is keyed as sum, so an average column is looked up under its sum expression.
     */
    private String getAggregatedColumnName(String columnName, Enums.AggregateFunction aggregateFunction) {
        return aggregateFunction == null ? columnName : new StringBuilder(
                aggregateFunction == Enums.AggregateFunction.avg ? Enums.AggregateFunction.sum.name() :
                        aggregateFunction.name()).append("(").append(columnName).append(")")
                .toString();
    }

    /**
     * Example: (1, "NAME") gives "#1.NAME"; the subtype index keeps columns of different subtypes
     * distinct.
     */
    public static String getSubtypeQualifiedColName(int iSubtype, String colName) {
        return new StringBuffer(100).append("#").append(iSubtype).append(".").append(colName).toString();
    }

    /**
     * One column key may map to several target paths, and each call appends one. When the target
     * is the fill key target, the path is also remembered on the fill binding.
     */
    private void ensureTargetPath(String key, String target, String targetPath) {
        if (IS_LOG) {
            MessageController.log(FQCN, 1006L,
                    " ADD COLUMN TARGET PATH: " + key + " -> " + targetPath, 10);
        }

        if (fillBinding != null && fillBinding.fillKeyTarget.equals(target)) {
            fillBinding.fillKeyTargetPath = targetPath;
        }

        context.targetPathsByQualifiedColumnName.put(key, appendElement(String.class,
                context.targetPathsByQualifiedColumnName.get(key),
                targetPath));
    }

    private String getColumnName(Method getter) {
        return getter.getAnnotation(Column.class).name();
    }

    /**
     * Creates any missing entries up to the current subtype and copies the binding's paging
     * settings (skip, top and default top). On child levels each new entry is linked to the parent
     * builder's subtype details, so init must have set parentSubtypeDetails.
     */
    private SubtypeDetailsImpl ensureSubtypeDetails(Binding sourceBinding) {
        if (this.subtypeDetails == null || this.subtypeDetails.length <= this.iSubtype) {
            for (int iSubtype = subtypeDetails != null ? this.subtypeDetails.length : 0; iSubtype <=
                    this.iSubtype; iSubtype++) {
                SubtypeDetails sDetails = new SubtypeDetailsImpl();
                this.subtypeDetails = appendElement(SubtypeDetails.class, subtypeDetails, sDetails);
                sDetails.iSubtype = this.iSubtype;
                sDetails.iIncluded = context.iIncluded;
                sDetails.skipParamName = sourceBinding.skipParamName;
                sDetails.skip = sourceBinding.skip;
                sDetails.topParamName = sourceBinding.topParamName;
                sDetails.top = sourceBinding.top;
                sDetails.defaultTop = sourceBinding.defaultTop;
                if (iType > 0) {
                    sDetails.parentSubtypeDetails = context.builders[iType - 1].subtypeDetails[parentSubtypeDetails.iSubtype];
                }
            }
        }

        return (SubtypeDetailsImpl) this.subtypeDetails[this.iSubtype];
    }

    /**
     * An aggregate function applies to the column only under a DB-total ancestor; otherwise the
     * column stays plain.
     */
    private AggregateFunction getAggregateFunction(Binding ancestorSourceBinding, Binding sourceBinding) {
        return ancestorSourceBinding.isDBTotal ? sourceBinding.aggregateFunction : null;
    }

    /**
     * Inner class, so it reads and writes the builder's current subtype, groups, fill binding and
     * context; it is only meaningful while its subtype is being built.
     */
    public class SubtypeDetailsImpl extends SubtypeDetails {
        /**
         * Entity types must be loaded before attributes are processed, because getIEntityJavaType
         * and the extension lookups use them; derived arguments come after the attributes.
         */
        public void process(Binding sourceBinding, String targetPath) {
            DataAccessor accessor = ((QueryGetter) sourceBinding.getter).accessor;
            this.entityJavaTypes = accessor.getEntityJavaTypes();
            setEntityJavaTypesExt();
            this.associations = accessor.getAssociations();

            setOrderKeys(sourceBinding);

            processAttrs(sourceBinding, null, sourceBinding, targetPath, false);
            processDerivedArgs(sourceBinding, accessor, targetPath);
        }

        /**
         * Registers one order key per order, with its descending flag and minimum value;
         * getMinValues must return one value per order.
         */
        private void setOrderKeys(Binding sourceBinding) {
            if (sourceBinding.orders == null)
                 return;

            int nOrders = sourceBinding.orders.length;
			Object[] minValues = sourceBinding.getMinValues();
			for (int iOrder = 0; iOrder < nOrders; iOrder++) {
				context.setIKey(iType, iOrder,
								sourceBinding.orders[iOrder].getSort() == Sort.DESC, minValues[iOrder], nOrders);
			}
		}

        /**
         * Builds two arrays parallel to entityJavaTypes: the extension type for the context
         * variant, and the domx "init" method when an extension type exists.
         */
        private void setEntityJavaTypesExt() {
            int nEntities = this.entityJavaTypes.length;
            entityJavaTypesExt = new Class[nEntities];
            initEntitiesExt = new Method[nEntities];
            for (int iEntity = 0; iEntity < nEntities; iEntity++) {
                EntityTypeExt entityType = MetamodelHelper.getEntityType(
                        this.entityJavaTypes[iEntity]);
                DomxHelper domxHelper = DomxHelper.getDomxHelper(entityType);
                Class<?> entityTypeExt = entityJavaTypesExt[iEntity] =
                        domxHelper != null ?
                                domxHelper.domxTypeDef.getExtensionJavaType(context.iVariant) : null;

                if (entityTypeExt != null) {
                        initEntitiesExt[iEntity] = DomxHelper.getMethod(entityType, "init", null, null, false);
                }
            }
        }

        /**
         * Walks child bindings. The first visible join-fetch becomes the join-fetch ancestor for
         * its own subtree and for later siblings. A hidden join-fetch keeps the current path. Only
         * the query level (not a join-fetch parent) sets the id column and adds the detail group,
         * using the "id" attribute found here.
         */
        private void processAttrs(Binding ancestorQuerySourceBinding, Binding joinFetchAncestorSourceBinding,
                                  Binding parentSourceBinding, String targetPath, boolean isJoinFetchParent) {
            if (!isJoinFetchParent) {
                setIdColIndex(parentSourceBinding);
            }

            SyntheticBinding idAttrBinding = null;
            for (Binding sourceBinding : parentSourceBinding.bindings) {
                if (joinFetchAncestorSourceBinding == null && sourceBinding.isJoinFetch
                            && !sourceBinding.isHidden) {
                    joinFetchAncestorSourceBinding = sourceBinding;
                }

                if (sourceBinding.isJoinFetch) {
                    processAttrs(ancestorQuerySourceBinding, joinFetchAncestorSourceBinding, sourceBinding,
                                 !sourceBinding.isHidden ? getTargetPath(targetPath, sourceBinding.target) : targetPath,
                                 true
                    );
                } else if (sourceBinding.isAttr ||
                        sourceBinding instanceof ConstantBinding && sourceBinding.target.equals("CONTAINER")) {
                    SyntheticBinding attrBinding = processAttrBinding(ancestorQuerySourceBinding, joinFetchAncestorSourceBinding,
                            sourceBinding, targetPath, false, parentSourceBinding);
                    if (attrBinding != null && "id".equals(attrBinding.target)) {
                        idAttrBinding = attrBinding;
                    }
                }
            }

            if (!isJoinFetchParent) {
                addDetailGroup(parentSourceBinding, idAttrBinding);
            }
        }

        /**
         * Extension getters get an AttrExtBinding first. Components and coalesces try the coalesce
         * path; a component then falls through to per-column handling. Everything else, including
         * propagated rollups, takes the general path.
         */
        private SyntheticBinding processAttrBinding(Binding ancestorQuerySourceBinding, Binding joinFetchAncestorSourceBinding,
                                                    Binding sourceBinding, String targetPath, boolean isNested,
                                                    Binding parentSourceBinding) {
            if (IS_LOG) {
                MessageController.log(FQCN, 1007L, "SOURCE ATTR BINDING: " + sourceBinding, 10);
            }

            String joinFetchTarget = joinFetchAncestorSourceBinding != null ? joinFetchAncestorSourceBinding.target : null;

            AttrExtBinding attrExtBinding;
            if (!sourceBinding.isPropagatedRollup) {
                boolean isAttrExt = sourceBinding.getter != null && sourceBinding.getter instanceof AttrGetterExt;
                attrExtBinding = isAttrExt ? getAttrExtBinding(
                        joinFetchAncestorSourceBinding != null ? joinFetchAncestorSourceBinding : ancestorQuerySourceBinding,
                        sourceBinding ) : null;
                if (sourceBinding.getter != null) {
                    if (sourceBinding.isComponent || sourceBinding.isCoalesce) {
                        SyntheticBinding binding = processCoalesceAttrBinding(ancestorQuerySourceBinding, targetPath,
                                joinFetchTarget, sourceBinding, attrExtBinding, sourceBinding.noSqlBinding, isNested);
                        return binding != null || sourceBinding.isCoalesce ? binding : processComponentAttrBinding(
                                ancestorQuerySourceBinding, sourceBinding, joinFetchTarget, targetPath, attrExtBinding,
                                sourceBinding.noSqlBinding, isNested);
                    }
                }
            } else {
                attrExtBinding = null;
            }

            return processAttrBinding(ancestorQuerySourceBinding, parentSourceBinding,
                    joinFetchAncestorSourceBinding, sourceBinding, attrExtBinding, sourceBinding.noSqlBinding, targetPath, isNested);
        }

        private SyntheticBinding processComponentAttrBinding(Binding ancestorSourceBinding, Binding parentSourceBinding,
                                                             String joinFetchTarget, String targetPath,
                                                             AttrExtBinding attrExtBinding, NoSQLBinding noSqlBinding,
                                                             boolean isNested) {
            AttrGetter parentAttrGetter = (AttrGetter) parentSourceBinding.getter;
            AttributeOverrides overrides = parentAttrGetter.getter.getAnnotation(AttributeOverrides.class);
            SyntheticBinding binding = null;
            AttrBinding[] childBindings = null;

            for (Binding sourceBinding : parentSourceBinding.bindings) {
                if (sourceBinding.isAttr) {
                    String childTargetPath;
                    if (attrExtBinding == null) {
                        AttributeOverride override = getAttributeOverride(sourceBinding, overrides, parentAttrGetter.getAttrName());

                        DomTypeExt domType = ancestorSourceBinding.getDomType();

                        // The ancestor's domain type is used when the component owner's type is
                        // assignable from it, so subclass queries keep the ancestor's qualifier.
                        childTargetPath = ensureTargetPath(
                                parentSourceBinding.isExt ? getTargetPath(targetPath, parentSourceBinding.target) : targetPath,
                                sourceBinding.target, override.column().name(),
                                parentAttrGetter.getDomType().getJavaType().isAssignableFrom(domType.getJavaType()) ?
                                                                domType : parentAttrGetter.getDomType(),
                                getAggregateFunction(ancestorSourceBinding, sourceBinding));
                    } else {
                        childTargetPath = null;
                    }
 
                    binding = processAttr(ancestorSourceBinding, null, sourceBinding, childTargetPath,
                            parentSourceBinding.bindings.length > 1 ? sourceBinding.target : parentSourceBinding.target,
                            null, false, attrExtBinding,
                            attrExtBinding != null ? (AttrGetter) sourceBinding.getter : null,
                            getPostConverter(parentSourceBinding, sourceBinding), noSqlBinding,
                            parentSourceBinding.bindings.length > 1);
                    if (parentSourceBinding.bindings.length > 1) {
                        childBindings = appendElement(AttrBinding.class, childBindings, (AttrBinding) binding);
                    }
                }
            }

            if (parentSourceBinding.isExt && parentSourceBinding.bindings.length > 1) {
                binding = addAttrBinding(ancestorSourceBinding, joinFetchTarget, parentSourceBinding,
                            null, parentSourceBinding.target, targetPath, childBindings, true,
                            false, attrExtBinding, null,
                            null, noSqlBinding, isNested, isNested, -1);
            }

            return binding;
        }

        /**
         * Returns null for non-coalesce bindings so the caller can fall through. For a coalesce,
         * the nvl column keys are registered under the extended path before the binding is
         * created.
         */
        private SyntheticBinding processCoalesceAttrBinding(
                Binding ancestorSourceBinding, String targetPath,
                String joinFetchTarget, Binding sourceBinding, AttrExtBinding attrExtBinding,
                NoSQLBinding noSqlBinding, boolean isNested) {
            if (!sourceBinding.isCoalesce) {
                return null;
            }

            targetPath = getTargetPath(targetPath, sourceBinding.target);

            String coalesce = ((AttrGetter) sourceBinding.getter).getAttrName();
            ensureCoalesceTargetPath(ancestorSourceBinding, targetPath, sourceBinding, coalesce, false);
            ensureCoalesceTargetPath(ancestorSourceBinding, targetPath, sourceBinding,
                                     coalesce, true);

            return processAttr(ancestorSourceBinding, sourceBinding, joinFetchTarget, sourceBinding,
                               null, sourceBinding.target, targetPath, true, attrExtBinding,
                               noSqlBinding, isNested);
        }

        /**
         * Parses the comma-separated paths of the coalesce and builds an nvl key from their
         * qualified columns. When a path is Type.association.id, an alias key also uses the
         * ancestor's foreign-key column. Besides the plain and alias keys, it registers one mixed
         * key per position that takes that position from the plain list and all others from the
         * alias list.
         */
        private boolean ensureCoalesceTargetPath(
                Binding ancestorSourceBinding, String targetPath, Binding sourceBinding,
                String coalesce, boolean isAlias) {
            StringBuilder key = new StringBuilder();
            StringBuilder aliasKey = new StringBuilder();
            boolean hasAlias = false;
            for (String pathName : PathNameUtil.trimLastName(coalesce).split("\\,")) {
                String keyQualifier = null, aliasKeyQualifier = null;
                DomTypeExt domType = null, ancestorDomType = null;
                Class<?> parentJavaType = null;

                String parentAttrName = null;
                AttributeOverrides overrides = null;

                int iLevel = -1;
                String[] names = pathName.split("\\.");
                for (String name : names) {
                    iLevel++;
                    // The first segment names the domain type. In a three-segment path it is kept
                    // as the ancestor for the foreign-key alias.
                    if (iLevel == 0) {
                        domType = MetamodelHelper.getDomType(name);
                        keyQualifier = getQualifier(domType, iType);
                        if (names.length == 3) {
                            ancestorDomType = domType;
                            aliasKeyQualifier = keyQualifier;
                        }
                    } else {
                        Attribute<?, ?> attr = domType.getAttribute(name);
                        boolean isAssociation = MetamodelHelper.isAssociation(attr);
                        // An association switches the qualifier to the associated type. At level 1
                        // of a three-segment path it also records that type for the foreign-id
                        // check.
                        if (isAssociation) {
                            name = attr.getJavaType().getSimpleName();
                            keyQualifier = getQualifier(name, iType);
                            domType = MetamodelHelper.getDomType(attr);
                            if (iLevel == 1 && ancestorDomType != null && domType != null) {
                                parentJavaType = domType.getJavaType();
                            }
                        } else {
                            Method attrGetter = (Method) attr.getJavaMember();
                            // A non-association middle segment is an embedded attribute; its
                            // overrides supply the last segment's column name.
                            if (iLevel < names.length - 1) {
                                domType = MetamodelHelper.getDomType(attr);
                                parentAttrName = attr.getName();
                                overrides = attrGetter.getAnnotation(AttributeOverrides.class);
                            } else {
                                if (key.length() != 0) {
                                    key.append(", ");
                                }
                                StringBuilder qualifiedColumn = new StringBuilder(keyQualifier).append(".")
                                        .append(getSubtypeQualifiedColName(iSubtype,
                                        parentAttrName == null ? getColumnName(attrGetter) :
                                                getAttributeOverride(overrides, parentAttrName, attr.getName()).column().name()));
                                key.append(qualifiedColumn);
                                Method foreignIdGetter = parentJavaType != null && attrGetter != null
                                        ? getForeignIdGetter(ancestorDomType, parentJavaType, attr.getName())
                                        : null;
                                if (foreignIdGetter == null) {
                                    aliasKey.append(qualifiedColumn);
                                } else {
                                    hasAlias = true;
                                    if (aliasKey.length() != 0) {
                                        aliasKey.append(", ");
                                    }
                                    aliasKey.append(aliasKeyQualifier).append(".")
                                            .append(getSubtypeQualifiedColName(iSubtype,
                                                getColumnName(foreignIdGetter))
                                            );
                                }
                            }
                        }
                    }
                }
            }

            ensureCoalesceTargetPath(ancestorSourceBinding, sourceBinding, key, targetPath);
            if (hasAlias) {
                ensureCoalesceTargetPath(ancestorSourceBinding, sourceBinding, aliasKey, targetPath);

                String[] keys = SQLUnionizer.parseNVL(key.toString());
                String[] aliasKeys = SQLUnionizer.parseNVL(aliasKey.toString());
                int n = keys.length;
                for (int i = 0; i < n; i++) {
                    StringBuilder mixedKey = new StringBuilder();
                    for (int j = 0; j < n; j++) {
                        if (mixedKey.length() > 0) {
                            mixedKey.append(", ");
                        }

                        mixedKey.append(j == i ? keys[j] : aliasKeys[j]);
                    }
                    ensureCoalesceTargetPath(ancestorSourceBinding, sourceBinding, mixedKey, targetPath);
                }
            }

            return true;
        }

        /**
         * Wraps the key as "nvl(...)" and, under a DB total, in the aggregate function, e.g.
         * "sum(nvl(...))".
         */
        private void ensureCoalesceTargetPath(Binding ancestorSourceBinding, Binding sourceBinding, StringBuilder key,
                                              String targetPath) {
            String qualifiedColumnName = key.insert(0, "nvl(").append(")").toString();
            AggregateFunction aggregateFunction = getAggregateFunction(ancestorSourceBinding, sourceBinding);
            ensureTargetPath(aggregateFunction != null ?
                    getAggregatedColumnName(qualifiedColumnName, aggregateFunction) : qualifiedColumnName,
                             sourceBinding.target, targetPath);
        }

        private AttributeOverride getAttributeOverride(Binding sourceBinding, AttributeOverrides overrides,
                                                       String parentAttrName) {
            return getAttributeOverride(overrides, parentAttrName, ((AttrGetter) sourceBinding.getter).getAttrName());
        }

        /**
         * The override is matched by attribute name; none matching throws a RuntimeException
         * naming parent and attribute.
         */
        private AttributeOverride getAttributeOverride(AttributeOverrides overrides, String parentAttrName,
                                                       String attrName) {
            for (AttributeOverride override : overrides.value()) {
                if (attrName.equals(override.name())) {
                    return override;
                }
            }

            throw new RuntimeException("Column name not foung for [" + parentAttrName + "." + attrName + "]");
        }

        /**
         * A binding without a getter must have child bindings; otherwise an
         * IllegalArgumentException names the attribute, the domain type and any filter options.
         * With children it is handled as a nesting binding.
         */
        private SyntheticBinding processAttrBinding(Binding ancestorSourceBinding, Binding parentSourceBinding,
                                                    Binding joinFetchAncestorSourceBinding, Binding sourceBinding,
                                                    AttrExtBinding attrExtBinding, NoSQLBinding noSqlBinding,
                                                    String targetPath, boolean isNested) {
            boolean isConstantBinding = sourceBinding instanceof ConstantBinding;
            if (!isConstantBinding && !sourceBinding.isPropagatedRollup && sourceBinding.getter == null) {
                if (sourceBinding.bindings == null) {
                    throw new IllegalArgumentException("Attribute [" + sourceBinding.target + "] doesn't exist in [" +
                    ancestorSourceBinding.getDomType().getJavaTypeName() + "]" + (
                            ancestorSourceBinding.filterOptions != null ? " for filter options " +
                                    Arrays.toString(ancestorSourceBinding.filterOptions) : ""));
                }
                return processNestingAttrBinding(ancestorSourceBinding, sourceBinding, joinFetchAncestorSourceBinding,
                        attrExtBinding, noSqlBinding, targetPath);
            }

            return processAttr(ancestorSourceBinding, parentSourceBinding,
                               joinFetchAncestorSourceBinding != null ? joinFetchAncestorSourceBinding.target : null,
                               sourceBinding, null, null, targetPath, false,
                               attrExtBinding, noSqlBinding, isNested);
        }

        /**
         * Children are processed as nested, so they are not added to the subtype's top-level
         * attributes; the parent then becomes one binding holding them.
         */
        private SyntheticBinding processNestingAttrBinding(Binding ancestorSourceBinding, Binding parentSourceBinding,
                                                           Binding joinFetchAncestorSourceBinding, AttrExtBinding attrExtBinding,
                                                           NoSQLBinding noSqlBinding, String targetPath) {
            int nAttrBindings = parentSourceBinding.bindings.length;
            AttrBinding[] attrBindings = new AttrBinding[nAttrBindings];
            for (int iAttrBinding = 0; iAttrBinding < nAttrBindings; iAttrBinding++) {
                attrBindings[iAttrBinding] = (AttrBinding) processAttrBinding(
                                ancestorSourceBinding, joinFetchAncestorSourceBinding, parentSourceBinding.bindings[iAttrBinding],
                                targetPath, true, parentSourceBinding
                        );
            }

            return processAttr(ancestorSourceBinding, parentSourceBinding,
                    joinFetchAncestorSourceBinding != null ? joinFetchAncestorSourceBinding.target : null, parentSourceBinding,
                    attrBindings, null, targetPath, parentSourceBinding.isCoalesce, attrExtBinding,
                    noSqlBinding, false);
        }

        /**
         * Picks the domain type and target path. A binding that uses the ancestor query as parent
         * climbs back to the ancestor's path segment; join-fetch parents use their own type.
         * Extension components extend the path, extension getters get no path, coalesce paths are
         * already registered, and plain columns register their column and any foreign-key alias.
         */
        private SyntheticBinding processAttr(Binding ancestorSourceBinding, Binding parentSourceBinding,
                                             String joinFetchTarget, Binding sourceBinding,
                                             AttrBinding[] attrBindings, String target, String targetPath,
                                             boolean isCoalesce, AttrExtBinding attrExtBinding, NoSQLBinding noSqlBinding,
                                             boolean isNested) {
            setInMemorySortFlag(ancestorSourceBinding, sourceBinding);
            DomTypeExt domType;
            if (sourceBinding.isUseAncestorQueryBindingAsParent && !parentSourceBinding.isUseAncestorQueryBindingAsParent) {
                targetPath = getAncestorTargetPath(targetPath, ancestorSourceBinding.target);
                domType = ancestorSourceBinding.getDomType();
            } else {
                domType = parentSourceBinding.isJoinFetch ?
                        parentSourceBinding.domType : ancestorSourceBinding.getDomType();
            }

            if (sourceBinding.isComponent && sourceBinding.isExt) {
                targetPath = getTargetPath(targetPath, sourceBinding.target);
            } else if (sourceBinding.getter instanceof AttrGetterExt) {
                targetPath = null;
            } else if (!isCoalesce) {
                AggregateFunction aggregateFunction = getAggregateFunction(ancestorSourceBinding, sourceBinding);
                ensureAliasJoinFetchId(ancestorSourceBinding, parentSourceBinding,
                                       sourceBinding, sourceBinding.target, targetPath, aggregateFunction);
                targetPath = ensureTargetPath(targetPath, sourceBinding.target, sourceBinding, domType,
                        aggregateFunction);
            }

            return processAttr(ancestorSourceBinding, joinFetchTarget, sourceBinding, targetPath,
                               sourceBinding.target, attrBindings, isCoalesce, attrExtBinding,
                               null, null, noSqlBinding, isNested);
        }

        /**
         * Drops trailing segments until the last one equals the target, e.g.
         * "0site.admin.site.audit" with "site" gives "0site.admin.site". The first segment carries
         * the level prefix and is never compared, so no match leaves only that segment.
         */
        private String getAncestorTargetPath(String targetPath, String target) {
            int i;
            while ((i = targetPath.lastIndexOf(".")) != -1 &&
                    !targetPath.substring(i + 1).equals(target)) {
                targetPath = targetPath.substring(0, i);
            }
            return targetPath;
        }

        /**
         * Applies only to plain getters under a single-valued join-fetch on an entity ancestor.
         * When the attribute is the fetched type's id, the ancestor's foreign-key column is
         * registered to the same path as well.
         */
        private void ensureAliasJoinFetchId(Binding ancestorSourceBinding, Binding parentSourceBinding,
                                            Binding sourceBinding, String target, String targetPath,
                                            AggregateFunction aggregateFunction) {
            DomTypeExt ancestorDomType = ancestorSourceBinding.getDomType();
            if (parentSourceBinding == null || !parentSourceBinding.isJoinFetch || parentSourceBinding.isCollection ||
                    !(ancestorDomType instanceof EntityTypeExt) || !(sourceBinding.getter instanceof AttrGetter) ||
                    sourceBinding.getter instanceof AttrGetterExt) {
                return;
            }

            Method foreignIdGetter = getForeignIdGetter(ancestorDomType, parentSourceBinding.domType.getJavaType(),
                                                        ((AttrGetter) sourceBinding.getter).getAttrName());
            if (foreignIdGetter != null) {
                ensureTargetPath(targetPath, target,
                        getColumnName(foreignIdGetter),
                        ancestorDomType, aggregateFunction);
            }
        }

        /**
         * Only the fetched type's id attribute qualifies. The result is the getter of the
         * ancestor's attribute that references that type, or null when none exists.
         */
        private Method getForeignIdGetter(DomTypeExt ancestorDomType, Class<?> parentJavaType,
                                          String attrName) {
            if (!MetamodelHelper.getIdAttribute(parentJavaType).getName().equals(attrName)) {
                return null;
            }

            Attribute<?, ?> foreignIdAttr = MetamodelHelper.getForeignIdAttr(
                           (EntityType) ancestorDomType.managedType, parentJavaType);
            return foreignIdAttr != null ? (Method) foreignIdAttr.getJavaMember() : null;
        }

        private SyntheticBinding processAttr(
                Binding ancestorSourceBinding, String joinFetchTarget, Binding sourceBinding, String targetPath,
                String target, AttrBinding[] attrBindings, boolean isCoalesce,
                AttrExtBinding attrExtBinding, AttrGetter pathAttrGetter,
                Method postConverter, NoSQLBinding noSqlBinding,
                boolean isNested) {
            // A coalesce takes its order index from its first child, or from that child's first
            // child when the child has none.
            int iParentOrder = isCoalesce && sourceBinding.bindings != null && sourceBinding.bindings.length != 0 ?
                    (sourceBinding.bindings[0].iParentOrder != -1 ? sourceBinding.bindings[0].iParentOrder :
                            sourceBinding.bindings[0].bindings != null && sourceBinding.bindings[0].bindings.length > 0 ?
                                    sourceBinding.bindings[0].bindings[0].iParentOrder : -1) : sourceBinding.iParentOrder;
            int iKey = iParentOrder != -1 ? context.getIKey(iType, iParentOrder) : -1;
            Class<?> javaType = getUseJavaType(sourceBinding);

            SyntheticBinding attrBinding;
            // Ordered attributes within the group count become group bindings. Later subtypes
            // reuse the group created by subtype 0 and return null, so the group is listed once.
            if (!sourceBinding.isPropagatedRollup) {
                GroupBinding groupBinding = addGroupBinding(ancestorSourceBinding, sourceBinding, targetPath,
                        javaType, attrBindings, isCoalesce, attrExtBinding,
                        pathAttrGetter, iKey);
                if (groupBinding != null) {
                    int iGroup = getGroupBindingIndex(sourceBinding.target);
                    context.initRunning(sourceBinding.aggregateModifiers != null ? sourceBinding.aggregateModifiers.isRunning :
                                        false, iGroup);
                    initGroupIncludedDetails(sourceBinding, groupBinding, iGroup);
                    return iSubtype == 0 ? groupBinding : null;
                }
            }

            attrBinding = addAttrBinding(ancestorSourceBinding, joinFetchTarget, sourceBinding, javaType,
                    target, targetPath, attrBindings, sourceBinding.isComponent, isCoalesce,
                    attrExtBinding, pathAttrGetter, postConverter, noSqlBinding, isNested,
                    ancestorSourceBinding.isDBTotal, iKey);

            return attrBinding;
        }

        /**
         * Linear search over group slots, skipping empty ones; -1 when no group has the target.
         */
        private int getGroupBindingIndex(String target) {
            int nGroups = groupBindings.length;
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {
                if (groupBindings[iGroup] != null && target.equals(groupBindings[iGroup].target)) {
                    return iGroup;
                }
            }

            return -1;
        }

        /**
         * count results are typed Integer and constants String, whatever the getter returns.
         */
        private Class<?> getUseJavaType(Binding sourceBinding) {
            return sourceBinding.isPropagatedRollup ? sourceBinding.propagatedRollupJavaType :
                            (sourceBinding instanceof ConstantBinding ? String.class :
                                    (sourceBinding.aggregateFunction == Enums.AggregateFunction.count ? Integer.class :
                                CompleteBuild.getJavaType(sourceBinding.getter)));
        }

        /**
         * Order index i maps to slot i + 1 because slot 0 is the type group; with 2 groups the
         * array has 3 slots and order 1, slot 2, is the last group. Later subtypes only add their
         * extension binding and function name to the existing group.
         */
        private GroupBinding addGroupBinding(Binding ancestorSourceBinding, Binding sourceBinding, String targetPath,
                                             Class<?> javaType, AttrBinding[] attrBindings, boolean isCoalesce,
                                             AttrExtBinding attrExtBinding, AttrGetter attrGetter,
                                             int iKey) {
            int iOrder = sourceBinding.iParentOrder;
            if (iOrder == -1 || iOrder >= ancestorSourceBinding.nGroups) {
                return null;
            }

            addConstantColumn(sourceBinding, targetPath);
            int iGroupBinding = iOrder + 1;
            if (iSubtype > 0) {
                GroupBinding groupBinding = groupBindings[iGroupBinding];
                groupBinding.addAttrExtBinding(iSubtype, attrExtBinding);
                groupBinding.setFunctionName(iSubtype, javaType, sourceBinding.attrCastJavaType, sourceBinding.converter,
                                             sourceBinding.attrModifiers);
                return groupBinding;
            }

            Order order = ancestorSourceBinding.orders[iOrder];
            GroupBinding groupBinding = new GroupBinding(sourceBinding.target, targetPath,
                    Enums.JavaTypes.get(javaType).name(),
                    javaType, sourceBinding.converter, sourceBinding.converterJavaTypeParm,
                    context.iGroup++,
                    false, true, iOrder == ancestorSourceBinding.nGroups - 1,
                    context.iIncluded == -1 ? sourceBinding.aggregateModifiers : null,
                    context.iIncluded == -1
                            ? AggregateModifiers.getAggregateModifiers(
                                    context.isRunningDescendant(context.iGroup - 1) ,false) :
                    null,
                    false,
                    false,
                    order.isGroup(), order.isTotal(),
                    Sort.DESC == order.getSort(),
                    attrBindings, isCoalesce, iKey,
                    attrExtBinding, attrGetter);
            groupBinding.javaType = groupBinding.setFunctionName(iSubtype, javaType, sourceBinding.attrCastJavaType,
                    sourceBinding.converter, sourceBinding.attrModifiers);

            int nGroupBindings = ancestorSourceBinding.nGroups + 1;
            if (groupBindings == null) {
                groupBindings = new GroupBinding[nGroupBindings];
            } else if (groupBindings.length <= iGroupBinding) {
                groupBindings = Arrays.copyOf(groupBindings, nGroupBindings);
            }

            // A last order group with totals and no details is shown inline. The group numbered
            // one below it is then marked to return its results as an array; if an empty slot
            // comes first, the slot just before that empty one is marked instead.
            if (groupBinding.isLastGroup && !groupBinding.isType && !groupBinding.isDetail &&
                    !groupBinding.hasDetails && groupBinding.hasTotals) {
                groupBinding.isInlineResultHeader = true;
                int n = groupBindings.length;
                for (int i = 0; i < n; i++) {
                    GroupBinding parentGroupBinding = groupBindings[i];
                    if (parentGroupBinding != null && parentGroupBinding.iGroup == groupBinding.iGroup - 1) {
                        parentGroupBinding.isResultAsArray = true;
                        break;
                    } else {
                        if (parentGroupBinding == null && i > 0) {
                            groupBindings[i - 1].isResultAsArray = true;
                            break;
                        }
                    }
                }
            }

            SQLToJSONBuilder.this.groupBindings[iGroupBinding] = groupBinding;
            // The fill binding learns which group carries this target under the fill key target.
            if (fillBinding != null) {
                fillBinding.setFillAttrExtBinding(ancestorSourceBinding.fillKeyTarget, sourceBinding.target, groupBinding);
            }

            return groupBinding;
        }

        /**
         * Records per included query whether the group is running and has running descendants. The
         * first call creates one-element arrays; later calls extend them to iIncluded + 1 when
         * shorter. Outside an included query nothing is recorded.
         */
        private void initGroupIncludedDetails(Binding sourceBinding, GroupBinding groupBinding,
                                              int iGroup) {
            if (context.iIncluded == -1) {
                return;
            }

            int iIncluded = context.iIncluded;
            if (!groupBinding.target.equals(sourceBinding.target)) {
                return;
            }

            if (groupBinding.isRunningIncluded == null) {
                groupBinding.isRunningIncluded = new boolean[] { sourceBinding.aggregateModifiers != null ?
                        sourceBinding.aggregateModifiers.isRunning : false };
                groupBinding.isRunningDescendants = new boolean[] { context.isRunningDescendant(iGroup) };

                return;
            } else if (groupBinding.isRunningIncluded.length > iIncluded) {
                return;
            }

            groupBinding.isRunningIncluded = Arrays.copyOf(groupBinding.isRunningIncluded, iIncluded + 1);
            groupBinding.isRunningIncluded[iIncluded] = sourceBinding.aggregateModifiers != null ?
                    sourceBinding.aggregateModifiers.isRunning : false;
            groupBinding.isRunningDescendants = Arrays.copyOf(groupBinding.isRunningDescendants, iIncluded + 1);
            groupBinding.isRunningDescendants[iIncluded] = context.isRunningDescendant(iGroup);
        }

        /**
         * Constant bindings are dropped unless the ancestor shows its container. The count binding
         * is resolved among attributes already added, so the counted target must come earlier. A
         * non-nested binding gets iResult equal to its position in the subtype's list, and its
         * result filter condition is keyed by that position.
         */
        private AttrBinding addAttrBinding(
                Binding ancestorSourceBinding, String joinFetchTarget, Binding sourceBinding,
                Class<?> javaType, String target, String targetPath, AttrBinding[] attrBindings,
                boolean isComponent, boolean isCoalesce, AttrExtBinding attrExtBinding,
                AttrGetter attrGetter, Method postConverter, NoSQLBinding noSqlBinding,
                boolean isNested, boolean isDBTotal, int iKey) {
            if (sourceBinding instanceof ConstantBinding && !ancestorSourceBinding.isShowContainer) {
                return null;
            }

            AttrBinding countBinding = sourceBinding.countBinding != null ?
                    getBindingByName(sourceBinding.countBinding.target) : null;
            AttrBinding attrBinding = new AttrBinding(joinFetchTarget, target, targetPath,
                    javaType != null ? Enums.JavaTypes.get(javaType).name() : null,
                    attrExtBinding, attrGetter, noSqlBinding, attrBindings,
                    iKey, isComponent, sourceBinding.isComponentDefaultAttr,
                    isCoalesce, sourceBinding.aggregateModifiers,
                    sourceBinding.isHidden, sourceBinding.iResultFilterCond, sourceBinding.condParam,
                    sourceBinding.converter, postConverter, sourceBinding.converterJavaTypeParm,
                    countBinding
            );
            attrBinding.javaType = attrBinding.setFunctionName(iSubtype, attrBinding.javaType, sourceBinding.attrCastJavaType,
                    sourceBinding.converter, sourceBinding.attrModifiers);
            if (fillBinding != null) {
                fillBinding.setFillAttrExtBinding(ancestorSourceBinding.fillKeyTarget, target, attrBinding);
            }

            // Guarantees the current subtype entry exists before subtypeDetails[iSubtype] is read
            // below.
            ensureSubtypeDetails(sourceBinding);

            if (!isNested) {
                addAggregate(attrBinding, null, sourceBinding);
                attrBinding.iResult = this.attrBindings != null ? this.attrBindings.length : 0;
                if (sourceBinding.iResultFilterCond != -1) {
                    ConditionDef sourceCondDef = ancestorSourceBinding.resultFilterDef.conditionDefs[sourceBinding.iResultFilterCond];
                    if (subtypeDetails[iSubtype].resultFilterDef == null) {
                        subtypeDetails[iSubtype].resultFilterDef = new ResultFilterDef();
                    }
                    subtypeDetails[iSubtype].resultFilterDef.addCondition(attrBinding.iResult,
                            sourceCondDef.op, sourceCondDef.paramName, sourceCondDef.paramType);
                }

                this.attrBindings = appendElement(AttrBinding.class, this.attrBindings, attrBinding);
            }

            addConstantColumn(sourceBinding, attrBinding.targetPath);

            return attrBinding;
        }

        /**
         * Linear search of this subtype's top-level attributes by target.
         */
        private AttrBinding getBindingByName(String target) {
            if (attrBindings == null) {
                return null;
            }

            for (AttrBinding attrBinding : attrBindings) {
                if (target.equals(attrBinding.target)) {
                    return attrBinding;
                }
            }

            return null;
        }

        /**
         * Top-level constants go to the context entry at iSubtype; child levels attach them to the
         * parent SQL details.
         */
        private void addConstantColumn(Binding sourceBinding, String targetPath) {
            if (!(sourceBinding instanceof ConstantBinding)) {
                return;
            }

            if (parentSqlDetails == null) {
                context.sqlDetails[iSubtype].constantCols = appendElement(ConstCol.class,
                        context.sqlDetails[iSubtype].constantCols,
                        getConstantCol((ConstantBinding) sourceBinding, targetPath));
            } else {
                parentSqlDetails.constantCols = appendElement(ConstCol.class,
                        parentSqlDetails.constantCols, getConstantCol((ConstantBinding) sourceBinding, targetPath));
            }
        }

        private ConstCol getConstantCol(ConstantBinding sourceBinding, String targetPath) {
            // The constant's value must be a String.
            ConstCol constCol = new ConstCol(targetPath, (String) sourceBinding.value);
            if (IS_LOG) {
                MessageController.log(FQCN, 1008L, "ADD CONSTANT COLUMN: " + constCol, 10);
            }
            return constCol;
        }

        /**
         * Accessor indexes become the derived arguments' target names, and a fill binding also
         * learns each one as a fill key argument.
         */
        private void processDerivedArgs(Binding sourceBinding, DataAccessor accessor, String targetPath) {
            for (Map.Entry<Integer, DerivedArg> entry : accessor.getDerivedArgsByIndex().entrySet()) {
                DerivedArgBinding derivedArgBinding = addDerivedArgBinding(entry.getValue(), targetPath, entry.getKey());
                if (fillBinding != null) {
                    fillBinding.setFillKeyDerivedArg(sourceBinding.fillKeyAttrPathName, derivedArgBinding);
                }
            }
        }

        /**
         * A component-typed setter gets one binding per overridden column; any other gets a single
         * binding named after its accessor index, e.g. index 3 gives target "3", under the merged
         * path.
         */
        private DerivedArgBinding addDerivedArgBinding(
                DerivedArg derivedArg, String targetPath, int index) {
            int iDomJavaType = getIEntityJavaType(derivedArg.domJavaType, iSubtype);
            ComponentTypeExt componentType = MetamodelHelper.getComponentType(derivedArg.setter.getParameterTypes()[0],
                                                                              false);
            DomTypeExt domType = MetamodelHelper.getDomType(derivedArg.domJavaType);
            Method getter = (Method) MetamodelHelper.getDomType(derivedArg.domJavaType)
                    .getAttribute(derivedArg.attrName).getJavaMember();
            DerivedArgBinding derivedArgBinding;
            if (componentType != null) {
                DerivedArgBinding[] bindings = (DerivedArgBinding[])
                        getComponentColumnBindings(null, derivedArg.attrName, targetPath, domType, getter, true,
                                null, null, derivedArg.aggregateModifiers);
                derivedArgBinding = new DerivedComponentArgBinding(derivedArg.attrName, componentType.getJavaType(),
                                                                   iDomJavaType, derivedArg.setter, bindings);
            } else {
                Class<?> javaType = derivedArg.setter.getParameterTypes()[0];
                derivedArgBinding = new DerivedArgBinding(derivedArg.attrName,
                        ensureTargetPath(mergeTargetPath(targetPath, derivedArg.targetPath),
                                String.valueOf(index), getColumnName(getter), domType, null),
                        javaType.getSimpleName(), iDomJavaType, derivedArg.setter, derivedArg.aggregateModifiers);
            }

            derivedArgBindings = appendElement(DerivedArgBinding.class, derivedArgBindings, derivedArgBinding);

            return derivedArgBinding;
        }

        /*
        targetPath1=0domain.site.adminSetting.site.transactionAudit.container.transaction.transactionBase
        targetPath2=transaction.transactionBase

        return=0domain.site.adminSetting.site.transactionAudit.container.transaction.transactionBase
        NOT 0domain.site.adminSetting.site.transactionAudit.container.transaction.transactionBase.transaction

        targetPath2=transaction.transaction.transactionBase

        return=0domain.site.adminSetting.site.transactionAudit.container.transaction.transactionBase
         */
        private String mergeTargetPath(String targetPath1, String targetPath2) {
            // Each segment of targetPath2 is searched anywhere in targetPath1. The first segment
            // of targetPath1 matches by suffix when at most one character longer, so "0domain"
            // matches "domain". At the first unmatched segment, that segment and all later ones
            // are appended, e.g. "0site.admin" with "admin.setting.x" gives
            // "0site.admin.setting.x"; when all match, targetPath1 is returned.
            String[] targets1 = targetPath1.split("\\.");
            String[] targets2 = targetPath2.split("\\.");

            int n1 = targets1.length;
            int n2 = targets2.length;

            int iTarget2 = 0;
            while (true) {
                boolean isMatch = false;
                for (int iTarget1 = n1 - 1; iTarget1 >= 0; iTarget1--) {
                    if (iTarget1 > 0 && targets1[iTarget1].equals(targets2[iTarget2]) ||
                            iTarget1 == 0 && targets1[iTarget1].length() - 2 < targets2[iTarget2].length() &&
                            targets1[iTarget1].endsWith(targets2[iTarget2])) {
                        isMatch = true;
                        break;
                    }
                }

                if (!isMatch) {
                    StringBuilder b = new StringBuilder(targetPath1);
                    for ( ; iTarget2 < n2; iTarget2++) {
                        b.append(".").append(targets2[iTarget2]);
                    }
                    return b.toString();
                }

                if (++iTarget2 < n2) {
                    continue;
                }

                return targetPath1;
            }
        }

        private Object getComponentColumnBindings(String joinFetchTarget, String target, String targetPath,
                                                  DomTypeExt domType, Method getter, boolean isDerivedArg,
                                                  AttrExtBinding attrExtBinding, NoSQLBinding noSqlBinding,
                                                  AggregateModifiers aggregateModifiers) {
            AttributeOverrides overrides = getter.getAnnotation(AttributeOverrides.class);
            ComponentTypeExt componentType = MetamodelHelper.getComponentType(getter.getReturnType());
            DerivedArgBinding[] derivedArgBindings;
            AttrBinding[] attrBindings;
            if (isDerivedArg) {
                derivedArgBindings = new DerivedArgBinding[overrides.value().length];
                attrBindings = null;
            } else {
                attrBindings = new AttrBinding[overrides.value().length];
                derivedArgBindings = null;
            }

            int iBinding = 0;
            for (AttributeOverride override : overrides.value()) {
                String useTarget = iBinding == 0 ? target : (target + "." + override.name());
                Class<?> javaType = componentType.getAttribute(override.name()).getJavaType();
                if (isDerivedArg) {
                    derivedArgBindings[iBinding++] = new DerivedArgBinding(useTarget,
                            ensureTargetPath(targetPath, useTarget, override.column().name(), domType, null),
                            javaType.getSimpleName(), -1,
                            ReflectionUtil.getMethod(
                                    componentType.getJavaType(),
                                    "set" + PathNameUtil.capitalizeFirst(override.name()), new Class[]{javaType}),
                            aggregateModifiers);
                } else {
                    attrBindings[iBinding++] = new AttrBinding(joinFetchTarget, useTarget, targetPath,
                            javaType.getSimpleName(), attrExtBinding, null, noSqlBinding, null, -1, false,
                                          false, false, null, false, -1,
                                          null, null, null, null, null);
                }
            }

            return isDerivedArg ? derivedArgBindings : attrBindings;
        }

        /**
         * The key joins the Class value, through its toString, with the attribute name.
         */
        private AttrExtBinding getAttrExtBinding(Binding ancestorSourceBinding, Binding sourceBinding) {
            Class<?> domJavaType = ((AttrGetterExt) sourceBinding.getter).domJavaType;
            return new AttrExtBinding(domJavaType + "." + ((AttrGetterExt) sourceBinding.getter).getAttrName(),
                    getIEntityJavaType(domJavaType, iSubtype),
                                         ((AttrGetterExt) sourceBinding.getter).getter,
                                         sourceBinding.converter, sourceBinding.converterJavaTypeParm);
        }

        /**
         * Matches by class identity; a class not found, or no entity types, gives index 0.
         */
        private int getIEntityJavaType(Class<?> javaType, int iSubtype) {
            if (this.entityJavaTypes != null) {
                int n = entityJavaTypes.length;
                for (int i = 0; i < n; i++) {
                    if (javaType == entityJavaTypes[i]) {
                        return i;
                    }
                }
            }

            return 0;
        }

        /**
         * Lists groups (skipping the type group), then attributes, then derived arguments. Subtype
         * 0 takes every group slot after slot 0 but drops the last one when the detail group was
         * added in a later subtype. Other subtypes take just slot 1, and only when the detail
         * group was added in that subtype.
         */
        private SyntheticBinding[] getColumnBindings(int iSubtype) {
            int nAttrs = this.attrBindings != null ? this.attrBindings.length : 0;
            int nArgs = this.derivedArgBindings != null ? this.derivedArgBindings.length : 0;

            // Pay attention, detail group is only one for all subtypes!
            int nGroups = groupBindings != null ? groupBindings.length - 1 : 0;
            if (iSubtype == 0) {
                if (iFirstDetailGroupSubtype > 0) {
                    nGroups--;
                }
            } else {
                nGroups = iFirstDetailGroupSubtype == iSubtype ? 1 : 0;
            }

            SyntheticBinding[] bindings = new SyntheticBinding[nGroups + nArgs + nAttrs];
            int iBinding = 0;
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {
                bindings[iBinding++] = groupBindings[iGroup + 1];
            }

            for (int iAttr = 0; iAttr < nAttrs; iAttr++) {
                bindings[iBinding++] = attrBindings[iAttr];
            }

            for (int iArg = 0; iArg < nArgs; iArg++) {
                bindings[iBinding++] = derivedArgBindings[iArg];
            }

            return bindings;
        }
    }

    /**
     * Recurses to leaf bindings; only ordered leaves count. DB sorting turned off, an extension
     * getter, a constant, or a converter that does not preserve order forces in-memory sorting;
     * the flag is only ever set, never cleared.
     */
    private void setInMemorySortFlag(Binding ancestorSourceBinding, Binding sourceBinding) {
        if (sourceBinding.bindings != null) {
            for (Binding childSourceBinding : sourceBinding.bindings) {
                setInMemorySortFlag(ancestorSourceBinding, childSourceBinding);
            }

            return;
        }

		if (sourceBinding.iParentOrder == -1) {
			return;
		}

        if (!ancestorSourceBinding.isDBSort || sourceBinding.getter instanceof AttrGetterExt ||
                sourceBinding instanceof ConstantBinding ||
                sourceBinding.getter instanceof AttrGetter &&
                        sourceBinding.converter != null && !ConverterHelper.isPreservingOrder(
                                sourceBinding.converter)
        ) {
            context.isInMemorySort = true;
        }
	}

    /**
     * E.g. "START BUILD a.b.Site (0, 1)": the prefix, the domain type name, the parent subtype and
     * this subtype.
     */
    private String getBuildMessage(String prefix, Binding sourceBinding) {
        return new StringBuilder(prefix).append(" BUILD ").append(sourceBinding.
                getDomType().getJavaTypeName()).
                append(" (").append(iParentSubtype).append(", ").append(this.iSubtype).
                append(")").toString();
    }

    /**
     * SQL, parameter map and constant columns of one build call; childSqlDetails links the next
     * level's queries beneath it.
     */
    public static class SQLDetails {
        public static final String CONSTANT_COLUMN = "const_";

        public String sql;
        public int iType;
        public String hql;
        public int iSubtype;
        public int iIncluded;
        public Integer[] nTypeCols;
        public ConstCol[] constantCols;
        public ParamBinding[] params;
        /**
         * Position of each SQL placeholder mapped to an index in the context's parameter binding
         * list.
         */
        public Integer[] iParamsByISqlParam;
        public String[][] colFunctionNames;
        public SQLDetails[] childSqlDetails;
        public String tag;
        public boolean isAdvancedJoin;

        public SQLDetails(String sql, int iType, String mainTableName, String tag) {
            this.sql = sql;
            this.iType = iType;
            this.tag = tag;
        }

        public String toString() {
            return new StringBuilder("SQL: ").append(sql).
                    append("\n  N_COLS :").append(Arrays.toString(nTypeCols)).
                    append("\n  PARAMS ").append(Arrays.toString(params)).toString();
        }
    }

    public static class ConstCol {
        public String target;
        public String value;

        /**
         * The value is wrapped in single quotes as an SQL literal, e.g. A becomes 'A'.
         */
        public ConstCol(String target, String value) {
            this.target = target;
            this.value = "'" + value + "'";
        }

        public String toString() {
            return value + " -> " + target;
        }
    }
}
