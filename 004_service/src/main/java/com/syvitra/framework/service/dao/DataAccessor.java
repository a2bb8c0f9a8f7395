/*
 * Builds and runs a projection query for one domain type, extending the request base class so the
 * accessor itself serves as the criteria. Callers register selected attributes through the
 * getIndex overloads. These add select columns, record each column's position by key and tag it
 * with the entity type it belongs to, while addAssociation adds further entity types plus a setter
 * that links them. getResult then hands names, types and per-type column sets to QueryDef and, for
 * multi-type projections, wires associated entities into each returned row. mergeWith and the copy
 * paths combine or duplicate accessors, and getAncestorRestrictor turns a query into a restriction
 * on a parent query.
 */
package com.syvitra.framework.service.dao;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.GETRequest;
import com.syvitra.framework.runtime.dao.QueryDef;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.dao.ICriteria;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.BindingDef.AggregateModifiers;
import com.syvitra.framework.service.domx.proxy.MetamodelExtHelper;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.IGetter;
import com.syvitra.framework.service.shared.domx.IDomExt;
import com.syvitra.framework.service.shared.domx.IFilterOptionAdapter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.metamodel.SingularAttribute;
import javax.ws.rs.core.Response;

import static com.syvitra.framework.service.binding.Binding.IS_LOG;

public class DataAccessor extends GETRequest
{
    /**
     * Class name passed to MessageController as the logging source.
     */
    static final String FQCN= DataAccessor.class.getName();

    public DomTypeExt            domType;
    /**
     * Extension class resolved in init from the domain type and variant; the copy constructor
     * carries it over unchanged.
     */
    protected Class<? extends IDomExt<?>> extensionType;


    /**
     * Maps each selected key (an attribute path, optionally suffixed with an aggregate name) to
     * its select position, so repeated requests for the same key reuse one column; a copy starts
     * with this map empty.
     */
    private Map<String, Integer>                attrIndexesByName= new HashMap<>();
    /**
     * Derived-argument data keyed by select position; only the first registration for a position
     * is kept.
     */
    private Map<Integer, DerivedArg>            derivedArgsByIndex= new HashMap<>();

    /**
     * Inverse of attrIndexesByName, filled by setAttrNames and handed to QueryDef as the column
     * names.
     */
    protected String[]                          attrNames;
    /**
     * Parallel to entityJavaTypes: bit n of entry i is set when select position n belongs to
     * entity type i.
     */
    protected BitSet[]                          isUseAttrNames;
    /**
     * Entity types of the projection; position 0 is the domain type set in init, later positions
     * come from addEntityJavaType, and each result row's Object[] follows this order.
     */
    protected Class<?>[]                        entityJavaTypes;
    /**
     * Links between entity positions, applied to every result row; null until the first
     * association is added.
     */
    protected Association[]                     associations;

    private boolean                             hasAggregateFunction;

    /**
     * Carried over to copies together with isUseEntity and the filter adapter.
     */
    private boolean                             isSingle;
    public IFilterOptionAdapter         filterOptionAdapter;

    /**
     * Only ever switched on, by setUseEntity; both copying constructors carry it over.
     */
    private boolean isUseEntity;


    //======================================================================================================================
    public DataAccessor(DomTypeExt domType, Integer iVariant)
    {
        // The raw cast lets the wildcard Java type pass to the superclass constructor.
        super((Class) domType.getJavaType());
        init(domType, iVariant);
    }

    //======================================================================================================================
    protected DataAccessor(DataAccessor from)
    {
        super(from);
        this.domType= from.domType;
        this.extensionType= from.extensionType;
        init(from);
        // Arrays are copied so that appending types, column sets or associations to the copy
        // leaves the source untouched; the BitSet and Association elements themselves stay shared.
        attrNames=              (from.attrNames != null ? Arrays.copyOf(from.attrNames, from.attrNames.length) : null);
        // These two arrays are copied without a null check, so the source must have them set.
        isUseAttrNames=         Arrays.copyOf(from.isUseAttrNames, from.isUseAttrNames.length);
        entityJavaTypes=        Arrays.copyOf(from.entityJavaTypes, from.entityJavaTypes.length);
        associations=           (from.associations != null ? Arrays.copyOf(from.associations, from.associations.length) : null);
    }

    //======================================================================================================================
    public DataAccessor(DomTypeExt domType, DataAccessor from, Integer iVariant)
    {
        super(domType, from);
        // Types and column sets start fresh with only the new domain type, then flags and a copy
        // of the filter adapter come from the other accessor.
        init(domType, iVariant);
        init(from);
    }

    //======================================================================================================================
    private void init(DomTypeExt domType, Integer iVariant)
    {
        this.domType=           domType;
        this.extensionType=     MetamodelExtHelper.getExtensionJavaType((Class) domType.getJavaType(), iVariant);
        // Every accessor starts with the domain type at position 0 and an empty column set for it,
        // the position getIndex uses when no entity type is given.
        this.entityJavaTypes=   new Class[] { domType.getJavaType() };
        this.isUseAttrNames=    new BitSet[] { new BitSet() };
    }

    //======================================================================================================================
    private void init(DataAccessor from)
    {
        isSingle=               from.isSingle;
        isUseEntity=            from.isUseEntity;
        // The adapter is copied so that merging into this accessor's adapter cannot change the
        // source's.
        filterOptionAdapter= (from.filterOptionAdapter != null ? from.filterOptionAdapter.copy() : null);
    }

    //======================================================================================================================
    public void mergeWith(DataAccessor accessor, DomTypeExt domType, boolean isCopy, boolean isDeepMergeFilterOptionAdapters)
    {
        // An accessor is never merged with itself.
        if (accessor == this)
            return;

        // With isCopy the other accessor is copied first, so the adapter adopted below is a
        // private copy rather than shared with the source.
        DataAccessor accessor1= (isCopy ? accessor.copy() : accessor);

        and(accessor1);

        // Paging keeps the larger value of each pair: max results 10 here and 50 there leave 50;
        // parameter names are replaced only when the other accessor sets them.
        if (getMaxResults() < accessor1.getMaxResults())
            setMaxResults(accessor1.getMaxResults());

        if (accessor1.getTopParamName() != null)
            setTopParamName(accessor1.getTopParamName());

        if (getFirstResult() < accessor1.getFirstResult())
            setFirstResult(accessor1.getFirstResult());

        if (accessor1.getSkipParamName() != null)
            setSkipParamName(accessor1.getSkipParamName());

        // Without an own adapter the other's is adopted as is; otherwise it is merged in only when
        // the original argument has one, with the deep-merge flag passed through.
        if (filterOptionAdapter == null)
        {
            filterOptionAdapter= accessor1.filterOptionAdapter;
        }
        else if (accessor.filterOptionAdapter != null)
        {
            filterOptionAdapter.mergeWith(accessor1.filterOptionAdapter, isDeepMergeFilterOptionAdapters);
        }
    }

    //===========================================================================================================
    public boolean isUseEntity()
    {
        return isUseEntity;
    }

    //===========================================================================================================
    public void setUseEntity()
    {
        isUseEntity= true;
    }

    //===========================================================================================================
    public Class<?> getDomJavaType()
    {
        return domType.getJavaType();
    }

    //===========================================================================================================
    public Class<? extends IDomExt<?>> getExtensionType()
    {
        return extensionType;
    }

    //===========================================================================================================
    public boolean isSingle()
    {
        return isSingle;
    }

    //===========================================================================================================
    public void setSingle(boolean isSingle)
    {
        this.isSingle= isSingle;
    }

    //===========================================================================================================
    public IFilterOptionAdapter getFilterOptionAdapter()
    {
        return filterOptionAdapter;
    }

    //===========================================================================================================
    public void setFilterOptionAdapter(IFilterOptionAdapter filterOptionAdapter)
    {
        this.filterOptionAdapter= filterOptionAdapter;
    }

    //===========================================================================================================
    public Response getResource()
    {
        return getResource(null);
    }

    //===========================================================================================================
    public Response getResource(String viewContextName)
    {
        // Both getResource overloads end in this DAOException.
        throw new DAOException("Method not supported");
    }

    //===========================================================================================================
    public ICriteria getCriteria()
    {
        // The accessor serves as its own criteria, since it extends the request class.
        return this;
    }

    //---------------------------------------------------------------------------------------------------------------------
    protected <E extends IEntity, T extends Comparable<?>> void setAscending(Class<?> domJavaType, SingularAttribute<?, ?> attr)
    {
        // Raw casts let the wildcard type and attribute reach the generic ascending call.
        ascending((Class) domJavaType, (SingularAttribute) attr);
    }

    //===========================================================================================================
    public IGetter getObjectGetter(Class<?> domJavaType, String[] keyAttrNames, boolean isSort)
    {
        DomTypeExt domType=                     MetamodelHelper.getDomType(domJavaType);
        // Key attributes are resolved from the given names on the domain type; with isSort each
        // key also becomes an ascending sort, in key order.
        SingularAttribute<?, ?>[] keyAttrs=           DataAccessorHelper.getKeyAttrs(domType, keyAttrNames);
        Method[] methods=                       DataAccessorHelper.getKeyGetters(keyAttrs);

        // A single key yields a single-attribute getter; composite keys fall through to a
        // multi-attribute getter.
        if (methods.length == 1)
        {
            if (isSort)
                setAscending(domJavaType, keyAttrs[0]);

            return new AttrGetter(domType, keyAttrs[0].getName(), methods[0], null);
        }

        // When the resolved count differs from the names given, a fresh array sized to the keys is
        // made; otherwise the caller's array is overwritten in place with the resolved names.
        if (keyAttrs.length != keyAttrNames.length)
            keyAttrNames= new String[keyAttrs.length];

        int i= 0;
        for (SingularAttribute<?, ?> keyAttr : keyAttrs)
        {
            keyAttrNames[i++]= keyAttr.getName();

            if (isSort)
                setAscending(domJavaType, keyAttr);
        }

        return new AttrGetter(domType, keyAttrNames, methods);
    }

    //===========================================================================================================
    public boolean isAncestorIds()
    {
        // Any max-results value other than -1 counts as set.
        return getMaxResults() != -1;
    }

    //===========================================================================================================
    public String getAncestorRestrictor(String query, String entityName)
    {
        // With ancestor ids the restrictor is only the id path, for example Order plus its id
        // name; otherwise the whole query is rewritten as a subquery tied to entityName.
        return (isAncestorIds() ? getAncestorIdPathName() : getAncestorSubQuery(query, entityName));
    }

    //===========================================================================================================
    private String getAncestorIdPathName()
    {
        String entityName=  getResultEntityName();
        // Path is the result entity name, a dot, and that entity's id attribute name.
        return new StringBuilder(entityName).append(".").append(MetamodelHelper.getEntityIdName(entityName)).toString();
    }

    //===========================================================================================================
    // Rewrites the query as a correlated subquery whose aliases get a "1" suffix, joined on the entity id
    private String getAncestorSubQuery(String query, String entityName)
    {
        String rightQuery;
        String select;
        String selectEntityName;
        String attrName;
        String entityName1;

        // The order-by tail is dropped because it has no place in the subquery.
        int iOrderBy=   query.indexOf(" order by ");
        if (iOrderBy != -1)
            query=      query.substring(0, iOrderBy).trim();

        // The query must contain " from ", otherwise the -1 index makes substring throw.
        int iFrom=      query.indexOf(" from ");
        select=         query.substring(0, iFrom).trim();

        // Only the first select item is kept, and its last word (the selected alias) is then cut
        // off, leaving a prefix such as "select" or "select distinct" to which the renamed alias
        // is appended.
        int iComma=     select.indexOf(",");
        if (iComma != -1)
            select=     select.substring(0, iComma).trim();

        int iLastBlank= select.lastIndexOf(" ");
        if (iLastBlank != -1)
            select=     select.substring(0, iLastBlank).trim();

        selectEntityName=   getResultEntityName();
        // The "1" suffix keeps the subquery's aliases apart from the outer query's.
        entityName1=        selectEntityName+ "1";
        attrName=           MetamodelHelper.getEntityIdName(selectEntityName);
        rightQuery=         query.substring(iFrom);
        rightQuery=         replace(rightQuery, selectEntityName, entityName1);
        rightQuery=         replaceJoinedNames(rightQuery);

        // Example: for query "select Order from Order where Order.total > 5 order by Order.total",
        // result entity Order and entityName Parent, the result is "select Order1 from Order1
        // where Order1.total > 5 and Order1.X = Parent.X", X being Order's id name; a query
        // without " where " gets " where " instead of " and ".
        return new StringBuilder(select)
                .append(" ")
                .append(entityName1)
                .append(rightQuery)
                .append(query.indexOf(" where ") == -1 ? " where " : " and ")
                .append(entityName1)
                .append(".")
                .append(attrName)
                .append(" = ")
                .append(entityName)
                .append(".")
                .append(attrName)
                .toString();
    }

    //===========================================================================================================
    public void setAttrNames()
    {
        // Inverts attrIndexesByName by position; positions must run from 0 to size-1 without gaps,
        // or the array store throws.
        attrNames= new String[attrIndexesByName.size()];
        for (Map.Entry<String, Integer> entry : attrIndexesByName.entrySet())
            attrNames[entry.getValue()]= entry.getKey();
    }

    //===========================================================================================================
    public List<?> getResult(Map.Entry<String, Object>[] externalParameterValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, boolean isNotExecute)
    {
        // Short form with no restrictor requests, returned query text, ancestor data, and not run
        // as a restrictor.
        return getResult(null, null, null, null, externalParameterValues, isPositionalExternalParameters, isIgnoreExtraParameters, false, isNotExecute);
    }

    //===========================================================================================================
    public List<?> getResult(List<GETRequest> restrictorRequests, String[] returnQueryStr, List<String> ancestorRestrictors, List<?> ancestorIds,
                               Map.Entry<String, Object>[] externalParameterValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, boolean isRestrictor,
                                boolean isNotExecute)
    {
        List<?>     results;


        // Without entity types the QueryDef overload taking isNotExecute runs, and rows come back
        // without association wiring.
        if (entityJavaTypes == null)
        {
            return QueryDef.getResult(this, restrictorRequests, returnQueryStr, ancestorRestrictors, ancestorIds, externalParameterValues, isPositionalExternalParameters,
                    isIgnoreExtraParameters, isNotExecute, attrNames);
        }

        results=  QueryDef.getResult(this, restrictorRequests, returnQueryStr, ancestorRestrictors, ancestorIds, externalParameterValues, isPositionalExternalParameters,
                        isIgnoreExtraParameters, attrNames, (Class<? extends IEntity>[]) entityJavaTypes, isUseAttrNames);

        return setAssociations(results);
    }

    //===========================================================================================================
    private List<?> setAssociations(List<?> results)
    {
        if (associations == null)
            return results;

        for (Object entry : results)
        {
            for (Association association : associations)
            {
                // Each row is an Object[] laid out by entity position; for an association (0, 1,
                // setCustomer) this calls row[0].setCustomer(row[1]).
                ReflectionUtil.invokeSetter(association.associationSetter, ((Object[]) entry)[association.iSrcJavaType], ((Object[]) entry)[association.iTgtJavaType]);
            }
        }

        return results;
    }

    //===========================================================================================================
    public DataAccessor copy()
    {
        // The copy keeps settings and arrays but starts with empty key and derived-argument maps.
        return new DataAccessor(this);
    }

    //===========================================================================================================
    public Integer getIndex(String attrName)
    {
        // Null for a key never selected, which the private getIndex uses to decide whether to add
        // a column.
        return attrIndexesByName.get(attrName);
    }

    //=========================================================================================================
    public int getIndex(String attrName, AttrGetter attrGetter, String targetPath)
    {
        return getIndex(attrName, attrGetter, null, false, targetPath);
    }

    //=========================================================================================================
    public int getIndex(String attrName, AttrGetter attrGetter, String aggregateFunctionName, boolean isDerivedArg, String targetPath)
    {
        // Position 0 is the domain type.
        return getIndex(attrName, attrGetter, 0, aggregateFunctionName, isDerivedArg, targetPath, null);
    }

    //=========================================================================================================
    public int getIndex(String attrName, Class<?> entityJavaType, AttrGetter attrGetter, String aggregateFunctionName, boolean isDerivedArg,
                        String targetPath, AggregateModifiers aggregateModifiers)
    {
        // A given entity type is found or appended first, and its position decides which column
        // set the new column is tagged in.
        return getIndex(attrName, attrGetter, (entityJavaType != null ? addEntityJavaType(entityJavaType, attrGetter) : 0), aggregateFunctionName, isDerivedArg, targetPath, aggregateModifiers);

    }

    //=========================================================================================================
    private int getIndex(String attrName, AttrGetter attrGetter, int i, String aggregateFunctionName, boolean isDerivedArg,
                         String targetPath, AggregateModifiers aggregateModifiers)
    {
        boolean     isAddSelect;
        String      baseAttrName= attrName;

        // Aggregates get their own key: "amount" with "AVG" becomes "amount.sum" while "MAX"
        // becomes "amount.MAX", so each function gets a separate column and avg shares the sum
        // column.
        if (aggregateFunctionName != null)
            attrName +=           "." + (AggregateFunction.avg.name().equalsIgnoreCase(aggregateFunctionName) ? AggregateFunction.sum.name() : aggregateFunctionName);

        Integer index= getIndex(attrName);
        if (index == null)
        {
            // "count(*)" is added verbatim, bypassing the path resolution in select.
            isAddSelect= "count(*)".equals(baseAttrName);

            if (aggregateFunctionName != null)
            {
                hasAggregateFunction= true;
            }

            index= (isAddSelect ? addSelect(attrName) : select(attrName));
            // Registering the key makes later calls with the same key reuse this position.
            attrIndexesByName.put(attrName, index);
            this.isUseAttrNames[i].set(index);
            if (IS_LOG)
                MessageController.log(FQCN, 1001L, "Add select [" + attrName + "] of [" + this.entityJavaTypes[i] +"]", 10);
        }

        // The getter learns which entity position it reads from, even when the column already
        // existed.
        setAttrGetterIFrom(attrGetter, i);

        // attrGetter must be non-null here, since its Java type determines where the setter is
        // looked up.
        if (isDerivedArg)
            setDerivedArg(baseAttrName, index, i, targetPath, attrGetter.getJavaType(), aggregateModifiers);

        return index;
    }

    //=========================================================================================================
    private int addEntityJavaType(Class<?> entityJavaType, AttrGetter attrGetter)
    {
        int     i;

        i= getEntityJavaTypeIndex(entityJavaType);
        if (i != -1)
            return i;

        // The two arrays grow together, so position i in both refers to the same entity type.
        this.entityJavaTypes= (Class<?>[]) ArrayUtil.appendElement(Class.class, this.entityJavaTypes, entityJavaType);
        this.isUseAttrNames= ArrayUtil.appendElement(BitSet.class, this.isUseAttrNames, new BitSet());

        i= this.entityJavaTypes.length-1;
        setAttrGetterIFrom(attrGetter, i);

        return i;
    }

    //===========================================================================================================
    public int getEntityJavaTypeIndex(Class<?> entityJavaType)
    {
        // Types compare by identity, so addEntityJavaType adds each class at most once.
        int n=      this.entityJavaTypes.length;

        for (int i=0; i<n; i++)
        {
            if (this.entityJavaTypes[i] == entityJavaType)
                return i;
        }

        return -1;
    }

    //===========================================================================================================
    public Class<?>[] getEntityJavaTypes()
    {
        return entityJavaTypes;
    }

    //=========================================================================================================
    public void addAssociation(Class<?> srcJavaType, Class<?> tgtJavaType, Method associationSetter, String associationName, String targetPath)
    {
        int     i, iSrc, iTgt;


        // An association is identified by its setter, so adding the same setter twice has no
        // effect.
        if (isAssociationExists(associationSetter))
            return;

        for (iSrc= 0, i= this.entityJavaTypes.length; iSrc<i; iSrc++)
        {
            if (srcJavaType == this.entityJavaTypes[iSrc])
            {
                // The target type is found or appended, then its id is selected along the
                // association path, e.g. "customer" to type Customer selects "customer." plus
                // Customer's id name, tagged under the target's position.
                iTgt= addEntityJavaType(tgtJavaType, null);
                this.associations= ArrayUtil.appendElement(Association.class, this.associations, new Association(iSrc, iTgt, associationSetter));

                getIndex(associationName +"."+ MetamodelHelper.getEntityIdName(PathNameUtil.getCanonicalName(tgtJavaType.getSimpleName())), null,
                        iTgt, null, false, targetPath, null);
                return;
            }
        }

        // The source type must already be part of the projection.
        throw new RuntimeException("Source type ["+ srcJavaType.getSimpleName() +"] not found in a projection accessor");
    }

    //=========================================================================================================
    private boolean isAssociationExists(Method associationSetter)
    {
        if (this.associations != null)
        {
            for (Association association : this.associations)
            {
                if (association.associationSetter == associationSetter)
                    return true;
            }
        }

        return false;
    }

    //=========================================================================================================
    public Association[] getAssociations()
    {
        return this.associations;
    }

    //=========================================================================================================
    private void setAttrGetterIFrom(AttrGetter attrGetter, int i)
    {
        if (attrGetter != null)
            attrGetter.setIFrom(i);
    }

    //===========================================================================================================
    private void setDerivedArg(String attrName, Integer index, int i, String targetPath, Class<?> getterJavaType,
                               AggregateModifiers aggregateModifiers)
    {
        DerivedArg      derivedArg= derivedArgsByIndex.get(index);

        // The first registration for a position wins; later ones for the same column return here.
        if (derivedArg != null)
            return;

        DomTypeExt  getterDomType= MetamodelHelper.getDomType(getterJavaType);
        // Only the last path segment names the setter: "order.total" gives setTotal, looked up on
        // the getter's type with the attribute's Java type as parameter.
        if (attrName.contains("."))
            attrName= attrName.substring(attrName.lastIndexOf(".") + 1);

        derivedArgsByIndex.put(index, new DerivedArg(attrName, ReflectionUtil.getMethod(getterJavaType, "set"+ PathNameUtil.capitalizeFirst(attrName),
                                new Class[] { getterDomType.getAttribute(attrName).getJavaType() } ), getterJavaType, targetPath, aggregateModifiers));
    }

    //===========================================================================================================
    public Map<Integer, DerivedArg> getDerivedArgsByIndex()
    {
        return derivedArgsByIndex;
    }

    //===========================================================================================================
    private <E extends IEntity> int select(String attrName)
    {
        // Names containing ".coalesce" in any letter case pass through as is; all others become
        // attribute path names on the domain type.
        return addSelect(attrName.toLowerCase().contains(".coalesce") ? attrName : MetamodelHelper.getAttributePathName((Class) getDomJavaType(), attrName));
    }

    //===========================================================================================================
    public boolean isSingularProjection()
    {
        // True when exactly one key has been selected.
        return (this.attrIndexesByName.size() == 1);
    }

    //===========================================================================================================
    private String replaceJoinedNames(String tail)
    {
        String  from, entityName, entityName1, str;
        int     iWhere, iJoin, iNextJoin, iLastBlank;

        // Only the part before " where " is scanned; each join's alias, the last word before the
        // next join or the end of that part, is renamed with a "1" suffix from there on, so "join
        // Order1.customer c where c.name" becomes "join Order1.customer c1 where c1.name".
        iWhere= tail.indexOf(" where ");
        from= (iWhere != -1 ? tail.substring(0, iWhere).trim() : tail.trim());

        // The update restarts the search just after the next join found, ending once none is left.
        for (iJoin= from.indexOf(" join "); iJoin != -1; iJoin= (iNextJoin != -1 ? ++iNextJoin : -1))
        {
            iNextJoin=  from.indexOf(" join ", iJoin+1);
            str=        (iNextJoin != -1 ? from.substring(0, iNextJoin).trim() : from);

            iLastBlank=  str.lastIndexOf(" ");
            entityName=  str.substring(iLastBlank+1);
            entityName1= entityName+ "1";
            tail=        tail.substring(0, iLastBlank) + replace(tail.substring(iLastBlank), entityName, entityName1);
        }

        return tail;
    }

    //===========================================================================================================
    private String replace(String s, String str, String str1)
    {
        // A name is replaced only when preceded by a blank or "(" and followed by a blank, comma
        // or dot, so "Order" inside "OrderLine" or after "x." stays as it is.
        return s.replace(" "+ str +" ", " "+ str1+ " ")
                .replace(" "+ str +",", " "+ str1 +",")
                .replace(" "+ str +".", " "+ str1 +".")
                .replace("("+ str +" ", "("+ str1 +" ")
                .replace("("+ str +".", "("+ str1 +".");
    }

    //===========================================================================================================
    public static class Association
    {
        /**
         * Positions into entityJavaTypes and into each result row's Object[]; the setter is
         * invoked on the source element with the target element as argument.
         */
        public final int        iSrcJavaType;
        public final int        iTgtJavaType;
        public final Method     associationSetter;

        private Association(int iSrcJavaType, int iTgtJavaType, Method associationSetter)
        {
            this.iSrcJavaType=      iSrcJavaType;
            this.iTgtJavaType=      iTgtJavaType;
            this.associationSetter= associationSetter;
        }
    }


    //===========================================================================================================
    public static class DerivedArg
    {
        /**
         * Setter data for one selected column as built by setDerivedArg: the last attribute
         * segment, its setter on domJavaType, the target path and the aggregate modifiers.
         */
        public final String         attrName;
        public final Method         setter;
        public final Class<?>       domJavaType;
        public final String         targetPath;
        public final AggregateModifiers aggregateModifiers;

        public DerivedArg(String attrName, Method setter, Class<?> domJavaType, String targetPath, AggregateModifiers aggregateModifiers)
        {
            this.attrName=      attrName;
            this.setter=        setter;
            this.domJavaType=   domJavaType;
            this.targetPath=    targetPath;
            this.aggregateModifiers= aggregateModifiers;
        }
    }
}
