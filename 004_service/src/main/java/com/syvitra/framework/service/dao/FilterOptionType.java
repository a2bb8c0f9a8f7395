/*
 * Holds, for one entity type and one filter-option type, the option filters that each filter
 * option maps to, along with an optional default set, and can derive equivalent sets for a related
 * entity type reached through a join attribute. Each OptionFilters bundle carries one untagged
 * filter and a map of filters keyed by the entity's tag name; the tag name of the entity type
 * chooses which slot a filter goes into. The copy method builds a new instance for the joined
 * type, while mergeDefaultPathFilterOptionTypeTo writes into an existing target instance and
 * either fills empty slots or merges into filters already there. Both paths rewrite each filter's
 * criteria against the join attribute.
 */
package com.syvitra.framework.service.dao;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.service.dao.OptionFilter.OptionFilters;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.metamodel.Attribute;

public class FilterOptionType {

    /**
     * Package-private. Together with filterOptionJavaType, these are the only fields that equals
     * and hashCode use.
     */
    final Class<? extends IEntity> domJavaType;
    final Class<? extends IFilterOption> filterOptionJavaType;

    /**
     * Keyed by filter option instance. Filled only through addOptionFilterByFilterOption, so it
     * stays in step with the name map below.
     */
    private final Map<IFilterOption, OptionFilters> optionFiltersByFilterOption = new HashMap<IFilterOption, OptionFilter.OptionFilters>();
    /**
     * Keyed by IFilterOption.getName(), so two options with the same name keep only the one
     * registered last.
     */
    private final Map<String, IFilterOption> filterOptionsByFilterOptionName = new HashMap<String, IFilterOption>();

    /**
     * Set by the constructors, and later filled lazily by the merge methods when a copied filter
     * is the default one.
     */
    private OptionFilters defaultOptionFilters;

    private final boolean isMergeWithSuper;
    private final boolean isMergeWithDefaultPath;
    private final boolean isMutuallyExclusiveOptions;
    
    private final Class<? extends IFilterOption> replacesFilterOptionJavaType;

    /**
     * A single-constant filter option whose getName returns the constant's name.
     */
    public enum Default implements IFilterOption {
        DEFAULT; 
        public String getName() { return name(); }
    }

    /**
     * Leaves every type, map entry and default empty, with options mutually exclusive. The early
     * return in the array constructor means no metamodel lookup happens.
     */
    public FilterOptionType() {
        this(null, null, null, null, (OptionFilter)null, false, false, true);
    }

    /**
     * Shorthand for the full OptionFilter-array constructor: no replaced option type, no merging,
     * mutually exclusive options.
     */
    public FilterOptionType(Class<? extends IEntity> domJavaType, Class<? extends IFilterOption> filterOptionJavaType, OptionFilter[] optionFilters, OptionFilter defaultOptionFilter) {
        this(domJavaType, filterOptionJavaType, null, optionFilters, defaultOptionFilter, false, false, true);
    }

    @SuppressWarnings("rawtypes")
    public FilterOptionType(Class<? extends IEntity> domJavaType, Class<? extends IFilterOption> filterOptionJavaType, Class<? extends IFilterOption> replacesFilterOptionJavaType, OptionFilter[] inOptionFilters, OptionFilter defaultOptionFilter, boolean isMergeWithDefaultPath, boolean isMergeWithSuper, boolean isMutuallyExclusiveOptions) {
        // Assigns the final fields first; a null filter array then leaves both maps empty and
        // ignores defaultOptionFilter as well.
        this(domJavaType, filterOptionJavaType, replacesFilterOptionJavaType, isMergeWithDefaultPath, isMergeWithSuper, isMutuallyExclusiveOptions);

        if (inOptionFilters == null)
            return;

        OptionFilters optionFilters;
        IFilterOption filterOption;
        // The tag name decides placement: with no tag, each filter becomes the untagged slot; with
        // a tag, it is stored under that tag.
        String tagName = MetamodelHelper.getDomType((Class)domJavaType).tagName;

        for (OptionFilter optionFilter : inOptionFilters) {

            if (optionFilter != null) {

                filterOption = optionFilter.getFilterOption();
                // Each element gets a fresh bundle, so a later element with the same filter option
                // replaces the earlier bundle rather than adding to it.
                optionFilters = new OptionFilter.OptionFilters(filterOption);

                addOptionFilterByFilterOption(filterOption, optionFilters);
                addOptionFilter(tagName, optionFilter, optionFilters);
            }
        }
        if (defaultOptionFilter != null) {

            defaultOptionFilters = new OptionFilter.OptionFilters(defaultOptionFilter.getFilterOption());
            // Set directly as the untagged filter even when a tag name exists. With a tag, the
            // following call also stores it under that tag, so the default then fills both slots.
            defaultOptionFilters.optionFilter = defaultOptionFilter;                
            addOptionFilter(tagName, defaultOptionFilter, defaultOptionFilters);
        }    		
    }

    /**
     * Puts optionFilter into the untagged slot when tagName is null, otherwise into the tag map,
     * creating that map on first use.
     */
    private void addOptionFilter(String tagName, OptionFilter optionFilter, OptionFilters optionFilters) {
        if (tagName == null) {
            optionFilters.optionFilter = optionFilter;
        } else {
            if (optionFilters.optionFiltersByTagName == null)
                optionFilters.optionFiltersByTagName = new HashMap<String, OptionFilter>();
            optionFilters.optionFiltersByTagName.put(tagName, optionFilter);
        }
    }

    /**
     * Used by copy to rebuild an instance from bundles already built. The array itself must not be
     * null; null elements are skipped. The default bundle is kept as given and is not registered
     * in the option maps. Mutual exclusivity is always set to true here.
     */
    @SuppressWarnings("rawtypes")
    public FilterOptionType(Class<? extends IEntity> domJavaType, Class<? extends IFilterOption> filterOptionJavaType, Class<? extends IFilterOption> replacesFilterOptionJavaType, OptionFilters[] inOptionFilters, OptionFilters defaultOptionFilters, boolean isMergeWithDefaultPath, boolean isMergeWithSuper) {

        this(domJavaType, filterOptionJavaType, replacesFilterOptionJavaType, isMergeWithDefaultPath, isMergeWithSuper, true);

        OptionFilters optionFilters;
        IFilterOption filterOption;

        for (OptionFilters optionFilters2 : inOptionFilters) {

            optionFilters = optionFilters2;
            if (optionFilters != null) {
                filterOption = optionFilters.getFilterOption();
                addOptionFilterByFilterOption(filterOption, optionFilters);
            }
        }
        this.defaultOptionFilters = defaultOptionFilters;
    }

    /**
     * Only assigns the final fields; the maps start empty, and the default stays null until a
     * public constructor or a merge sets it.
     */
    private FilterOptionType(Class<? extends IEntity> domJavaType, Class<? extends IFilterOption> filterOptionJavaType, Class<? extends IFilterOption> replacesFilterOptionJavaType, boolean isMergeWithDefaultPath, boolean isMergeWithSuper, boolean isMutuallyExclusiveOptions) {

        this.domJavaType = domJavaType;
        this.filterOptionJavaType = filterOptionJavaType;
        this.replacesFilterOptionJavaType = replacesFilterOptionJavaType;
        this.isMergeWithDefaultPath = isMergeWithDefaultPath;
        this.isMergeWithSuper = isMergeWithSuper;
        this.isMutuallyExclusiveOptions = isMutuallyExclusiveOptions;
    }

    @SuppressWarnings("rawtypes")
    public Class<? extends IFilterOption> getReplacesFilterOptionJavaType() {
        return replacesFilterOptionJavaType;
    }

    public boolean isMergeWithSuper() {
        return isMergeWithSuper;
    }

    public boolean isMergeWithDefaultPath() {
        return isMergeWithDefaultPath;
    }

    public boolean isMutuallyExclusiveOptions() {
        return isMutuallyExclusiveOptions;
    }

    @SuppressWarnings("rawtypes")
    public Class<? extends IFilterOption> getFilterOptionJavaType() {
        return filterOptionJavaType;
    }

    /**
     * Returns the live internal map, so changes made by callers alter this instance; the merge
     * method relies on that when it looks up target bundles.
     */
    public Map<IFilterOption, OptionFilters> getOptionFiltersByFilterOption() {
        return optionFiltersByFilterOption;
    }

    /**
     * A live values view of the name map. It holds one option per distinct name.
     */
    public Collection<IFilterOption> getFilterOptions() {
        return filterOptionsByFilterOptionName.values();
    }

    public Map<String, IFilterOption> getFilterOptionsByFilterOptionName() {
        return filterOptionsByFilterOptionName;
    }

    /**
     * The option must be non-null because its name is read. Registering the same option again
     * replaces its bundle in both maps.
     */
    public void addOptionFilterByFilterOption(IFilterOption filterOption, OptionFilters optionFilters) {
        filterOptionsByFilterOptionName.put(filterOption.getName(), filterOption);
        optionFiltersByFilterOption.put(filterOption, optionFilters);
    }

    /**
     * Resolves the name to an option and then its bundle. A null tag selects the untagged filter;
     * a non-null tag looks only in the tag map, with no fallback. For example, ("A", null) returns
     * the untagged filter of option A, and ("A", "x") returns null when A has only an untagged
     * filter.
     */
    public OptionFilter getOptionFilter(String filterOptionName, String tagName) {

        IFilterOption filterOption = filterOptionsByFilterOptionName.get(filterOptionName);

        if (filterOption == null)
            return null;

        return getOptionFilter(optionFiltersByFilterOption.get(filterOption), tagName);
    }

    private OptionFilter getOptionFilter(OptionFilters optionFilters, String tagName) {

        if (optionFilters == null)
            return null;

        return (tagName == null ? optionFilters.optionFilter 
                : optionFilters.optionFiltersByTagName != null ? optionFilters.optionFiltersByTagName.get(tagName) 
                        : null);                
    }

    /**
     * Uses the same slot rules as getOptionFilter, applied to the default bundle, and returns null
     * when there is no default.
     */
    public OptionFilter getDefaultOptionFilter(String tagName) {    	
        return getOptionFilter(getDefaultOptionFilters(), tagName);
    }

    public OptionFilters getDefaultOptionFilters() {
        return defaultOptionFilters;
    }

    /**
     * Returns true when no option is registered under the name "ALL" or "all". Other spellings
     * such as "All" do not count, because the lookup is case-sensitive.
     */
    public boolean isALLUnion() {

        Map<String, IFilterOption> filterOptions = getFilterOptionsByFilterOptionName();

        return (filterOptions.get("ALL") == null 
                && filterOptions.get("ALL".toLowerCase()) == null);    	
    }


    @SuppressWarnings("rawtypes")
    public FilterOptionType copy(Class domJavaType, Class toDomJavaType, Attribute joinAttr) {

        Collection<OptionFilters> optionFilterCollection = getOptionFiltersByFilterOption().values();
        OptionFilters[] toOptionFiltersArray = new OptionFilters[optionFilterCollection.size()];
        OptionFilters[] toOptionFilters = null;
        OptionFilters toDefaultOptionFilters = null;

        int i = 0;
        // Iterates over an array snapshot of the values. Slots whose result is null stay null in
        // toOptionFiltersArray, and the rebuilding constructor then skips them.
        for (OptionFilters optionFilters : optionFilterCollection.toArray(new OptionFilters[optionFilterCollection.size()])) {

            String tagName = MetamodelHelper.getDomType(domJavaType).tagName;
            String toTagName = MetamodelHelper.getDomType(toDomJavaType).tagName;            
            boolean isDefaultOptionFilter = isDefaultOptionFilter(optionFilters);

            // When the target type has a tag but the source has none, the source's untagged filter
            // is stored under the target tag. Otherwise untagged copies stay untagged and each
            // tagged entry keeps its own tag.
            if (toTagName != null && tagName == null) {
                
                toOptionFilters = copy(null, toTagName, optionFilters.optionFilter, isDefaultOptionFilter, domJavaType, toDomJavaType, joinAttr);
            } else {

                toOptionFilters = copy(optionFilters, isDefaultOptionFilter, domJavaType, toDomJavaType, joinAttr);
                
                if (optionFilters.optionFiltersByTagName != null) {        
                    for (Map.Entry<String, OptionFilter> entry : optionFilters.optionFiltersByTagName.entrySet()) {
                        // Default-ness is checked per tag by identity against the default bundle's
                        // filter for that same tag.
                        isDefaultOptionFilter = isDefaultOptionFilter(entry.getKey(), entry.getValue());
                        
                        toOptionFilters = copy(toOptionFilters, entry.getKey(), entry.getValue(), isDefaultOptionFilter, domJavaType, toDomJavaType, joinAttr);
                    }
                }
            }
            toOptionFiltersArray[i++] = toOptionFilters[0];
            // When several bundles yield a default, the last one found in iteration order becomes
            // the new instance's default.
            if (toOptionFilters[1] != null)
                toDefaultOptionFilters = toOptionFilters[1];
        }

        return new FilterOptionType(domJavaType, getFilterOptionJavaType(), getReplacesFilterOptionJavaType(), toOptionFiltersArray, toDefaultOptionFilters, isMergeWithDefaultPath(), isMergeWithSuper());		    	
    }

    // Returns { copied option filters, copied default option filters }
    @SuppressWarnings("rawtypes")
    private OptionFilters[] copy(OptionFilters optionFilters, boolean isDefaultOptionFilter, Class domJavaType, Class toDomJavaType, Attribute joinAttr) {

        OptionFilters toOptionFilters = null;
        OptionFilters toDefaultOptionFilters = null;
        // Returns null when the untagged filter is null or already marked as copied, and then both
        // array entries stay null.
        OptionFilter toOptionFilter = copy(optionFilters.optionFilter, isDefaultOptionFilter, null, domJavaType, toDomJavaType, joinAttr);

        if (toOptionFilter != null) {
            
            toOptionFilters = new OptionFilters(optionFilters.getFilterOption());
            toOptionFilters.optionFilter = toOptionFilter;
            
            if (isDefaultOptionFilter) {
                // The default bundle is separate from the option bundle, but both hold the same
                // copied filter in their untagged slot.
                if (toDefaultOptionFilters == null)
                    toDefaultOptionFilters = new OptionFilters(optionFilters.getFilterOption());

                toDefaultOptionFilters.optionFilter = toOptionFilter;
            }
        }

        return new OptionFilters[]{ toOptionFilters, toDefaultOptionFilters };
    }

    @SuppressWarnings("rawtypes")
    private OptionFilters[] copy(OptionFilters[] inToOptionFilters, String tagName, OptionFilter optionFilter, boolean isDefaultOptionFilter, Class domJavaType, Class toDomJavaType, Attribute joinAttr) {

        // A null array starts a fresh {options, default} pair; otherwise results are added into
        // the bundles already in the pair, so tagged entries accumulate across calls.
        if (inToOptionFilters == null)
            inToOptionFilters = new OptionFilters[2];

        OptionFilters toOptionFilters = inToOptionFilters[0];
        OptionFilters toDefaultOptionFilters = inToOptionFilters[1];
        OptionFilter toOptionFilter = copy(optionFilter, isDefaultOptionFilter, tagName, domJavaType, toDomJavaType, joinAttr);

        if (toOptionFilter != null) {
            
            // Bundles are created only once a copy succeeds, so a pair whose filters were all
            // skipped stays {null, null}.
            if (toOptionFilters == null)
                toOptionFilters = new OptionFilters(optionFilter.getFilterOption());
            if (toOptionFilters.optionFiltersByTagName == null) 
                toOptionFilters.optionFiltersByTagName = new HashMap<String, OptionFilter>();
            toOptionFilters.optionFiltersByTagName.put(tagName, toOptionFilter);

            if (isDefaultOptionFilter) {
                
                if (toDefaultOptionFilters == null)
                    toDefaultOptionFilters = new OptionFilters(optionFilter.getFilterOption());
                if (toDefaultOptionFilters.optionFiltersByTagName == null) 
                    toDefaultOptionFilters.optionFiltersByTagName = new HashMap<String, OptionFilter>();

                toDefaultOptionFilters.optionFiltersByTagName.put(tagName, toOptionFilter);
            }
        }
        return new OptionFilters[]{ toOptionFilters, toDefaultOptionFilters };
    }

    @SuppressWarnings("rawtypes")
    private OptionFilter copy(OptionFilter optionFilter, boolean isDefaultOptionFilter, String tagName, Class domJavaType, Class toDomJavaType, Attribute joinAttr) {

        // Skipping filters that report isCopied stops a filter from being copied again.
        if (optionFilter == null || optionFilter.isCopied()) {
            return null;
        }

        OptionFilter toOptionFilter = copy(optionFilter, toDomJavaType, joinAttr);

        // Logged at level 0 here, while the merge path logs at level 1.
        FilterOptionHandler.logOptionFilters(domJavaType, toDomJavaType, toOptionFilter, isDefaultOptionFilter, tagName, 0);

        return toOptionFilter;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static OptionFilter copy(OptionFilter optionFilter, Class toDomJavaType, Attribute joinAttr) {

        Criteria criteria = optionFilter.getCriteria();
        Criteria toCriteria = new Criteria();
        OptionFilter toOptionFilter = new OptionFilter(optionFilter.getFilterOption(), toCriteria, optionFilter.isDisjunctive());

        copy(optionFilter, criteria, toDomJavaType, joinAttr, toCriteria, true);

        return toOptionFilter; 
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void copy(OptionFilter optionFilter, Criteria criteria, Class toDomJavaType, Attribute joinAttr, Criteria toCriteria, boolean isMandatory) {
        boolean isOptional;

        // addImplicitJoin receives the target type's managed type, the join attribute and the
        // target criteria; its boolean result selects which of the two branches below runs.
        isOptional = MetamodelHelper.addImplicitJoin(MetamodelHelper.getDomType(toDomJavaType).managedType, joinAttr, toCriteria, isMandatory);

        if (isOptional) {

            // In the optional case, the source criteria is not added alone. It is or'ed with a
            // condition on the join attribute's path that has a null value, and that combined
            // criteria is added to the target criteria.
            Criteria c = new Criteria();

            c.and(MetamodelHelper.getAttributePathName(toDomJavaType, joinAttr), null)
            .or(criteria);

            FilterOptionHandler.addFilterOptionCriteria(optionFilter, false, toCriteria, c, null);

        } else {

            FilterOptionHandler.addFilterOptionCriteria(optionFilter, false, toCriteria, criteria, null);
        }
    }

    @SuppressWarnings("rawtypes")
    public void mergeDefaultPathFilterOptionTypeTo(Class<?> domJavaType, Class<?> toDomJavaType, FilterOptionType toFilterOptionType, Attribute<?, ?> joinAttr, boolean isForceCopy) {

        Collection<OptionFilters> optionFilterCollection = getOptionFiltersByFilterOption().values();
        OptionFilters toOptionFilters;

        // The snapshot keeps this loop independent of the map; that matters when the target is
        // this same instance, because registrations then change the map being read.
        for (OptionFilters optionFilters : optionFilterCollection.toArray(new OptionFilters[optionFilterCollection.size()])) {

            if (optionFilters == null)
                continue;

            toOptionFilters = toFilterOptionType.getOptionFiltersByFilterOption().get(optionFilters.getFilterOption());
            String tagName = MetamodelHelper.getDomType(domJavaType).tagName;    			
            String toTagName = MetamodelHelper.getDomType(toDomJavaType).tagName;            
            boolean isDefaultOptionFilter = isDefaultOptionFilter(optionFilters);

            if (toTagName != null && tagName == null) {

                toOptionFilters = mergeDefaultPathFilterOptionTypeTo(toTagName, optionFilters.optionFilter, isDefaultOptionFilter, toOptionFilters, domJavaType, toDomJavaType, toFilterOptionType, joinAttr, isForceCopy);
            } else {

                toOptionFilters = mergeDefaultPathFilterOptionTypeTo(optionFilters, isDefaultOptionFilter, toOptionFilters, domJavaType, toDomJavaType, toFilterOptionType, joinAttr, isForceCopy);
                if (optionFilters.optionFiltersByTagName != null) {        
                    for (Map.Entry<String, OptionFilter> entry : optionFilters.optionFiltersByTagName.entrySet()) {
                        isDefaultOptionFilter = isDefaultOptionFilter(entry.getKey(), entry.getValue());
                        toOptionFilters = mergeDefaultPathFilterOptionTypeTo(entry.getKey(), entry.getValue(), isDefaultOptionFilter, toOptionFilters, domJavaType, toDomJavaType, toFilterOptionType, joinAttr, isForceCopy);
                    }
                }
            }
            // The result is registered even when the bundle already existed, so the name map also
            // sees the option.
            if (toOptionFilters != null)
                toFilterOptionType.addOptionFilterByFilterOption(optionFilters.getFilterOption(), toOptionFilters);
        }
    }

    @SuppressWarnings("rawtypes")
    private OptionFilters mergeDefaultPathFilterOptionTypeTo(OptionFilters optionFilters, boolean isDefaultOptionFilter, OptionFilters toOptionFilters, Class<?> domJavaType, Class<?> toDomJavaType, FilterOptionType toFilterOptionType, Attribute<?, ?> joinAttr, boolean isForceCopy) {
    	
        // isCopy decides whether this slot takes part at all. With forcing on, it passes only when
        // the target slot is empty, so the merge branch below is reached only when forcing is off.
        if (optionFilters.optionFilter != null && isCopy(optionFilters.optionFilter, toOptionFilters, null, isForceCopy)) {

            if (toOptionFilters == null)
                toOptionFilters = new OptionFilters(optionFilters.getFilterOption());

            if (toOptionFilters.optionFilter == null) {

                toOptionFilters.optionFilter = copy(optionFilters.optionFilter, toDomJavaType, joinAttr);    
                toFilterOptionType.addOptionFilterByFilterOption(optionFilters.getFilterOption(), toOptionFilters);                         

                if (isDefaultOptionFilter) {

                    // The target's default is created on demand, and its untagged slot is filled
                    // only if still empty, so the first default filter merged in is kept.
                    if (toFilterOptionType.defaultOptionFilters == null)
                        toFilterOptionType.defaultOptionFilters = new OptionFilters(toOptionFilters.optionFilter.getFilterOption());

                    if (toFilterOptionType.defaultOptionFilters.optionFilter == null)
                        toFilterOptionType.defaultOptionFilters.optionFilter = toOptionFilters.optionFilter;
                }
                FilterOptionHandler.logOptionFilters(domJavaType, toDomJavaType, toOptionFilters.optionFilter, isDefaultOptionFilter, null, 1);
            } else {

                // The slot already holds a filter, so the source filter merges into it, under the
                // target's merge-with-default-path flag.
                optionFilters.optionFilter.mergeDefaultPathOptionFilterTo(domJavaType, toDomJavaType, toOptionFilters.optionFilter, isDefaultOptionFilter, null, toFilterOptionType.isMergeWithDefaultPath(), joinAttr);    
            }
        } 
    	
        return toOptionFilters; 
    }

    /**
     * The tagged counterpart of the method above: it works on the target bundle's entry for
     * tagName, creating the bundle and its tag map when they are missing.
     */
    @SuppressWarnings("rawtypes")
    private OptionFilters mergeDefaultPathFilterOptionTypeTo(String tagName, OptionFilter optionFilter, boolean isDefaultOptionFilter, OptionFilters toOptionFilters, Class<?> domJavaType, Class<?> toDomJavaType, FilterOptionType toFilterOptionType, Attribute<?, ?> joinAttr, boolean isForceCopy) {

        if (isCopy(optionFilter, toOptionFilters, tagName, isForceCopy)) { 

            if (toOptionFilters == null)
                toOptionFilters = new OptionFilters(optionFilter.getFilterOption());

            if (toOptionFilters.optionFiltersByTagName == null)
                toOptionFilters.optionFiltersByTagName = new HashMap<String, OptionFilter>();   			

            OptionFilter toOptionFilter = toOptionFilters.optionFiltersByTagName.get(tagName);

            if (toOptionFilter == null) {

                toOptionFilter = copy(optionFilter, toDomJavaType, joinAttr);    
                toOptionFilters.optionFiltersByTagName.put(tagName, toOptionFilter);	
                toFilterOptionType.addOptionFilterByFilterOption(optionFilter.getFilterOption(), toOptionFilters);

                if (isDefaultOptionFilter) {

                    if (toFilterOptionType.defaultOptionFilters == null)
                        toFilterOptionType.defaultOptionFilters = new OptionFilters(toOptionFilters.getFilterOption());
                    if (toFilterOptionType.defaultOptionFilters.optionFiltersByTagName == null) 
                        toFilterOptionType.defaultOptionFilters.optionFiltersByTagName = new HashMap<String, OptionFilter>();

                    // As in the untagged case, an existing default for this tag is never replaced.
                    if (toFilterOptionType.defaultOptionFilters.optionFiltersByTagName.get(tagName) == null)
                        toFilterOptionType.defaultOptionFilters.optionFiltersByTagName.put(tagName, toOptionFilter);
                }                

                FilterOptionHandler.logOptionFilters(domJavaType, toDomJavaType, toOptionFilter, isDefaultOptionFilter, tagName, 1);
            } else {

                optionFilter.mergeDefaultPathOptionFilterTo(domJavaType, toDomJavaType, toOptionFilter, isDefaultOptionFilter, tagName, toFilterOptionType.isMergeWithDefaultPath(), joinAttr);	
            }                
        } 

        return toOptionFilters; 
    }

    /**
     * Without forcing, the result is true only for a filter not marked as copied. With forcing,
     * the copied mark is ignored and the result is true only when the target slot is empty: a null
     * bundle, or a missing untagged filter (tagName null), or a missing tag map or tag entry.
     */
    private boolean isCopy(OptionFilter optionFilter, OptionFilters toOptionFilters, String tagName, boolean isForceCopy) {
        return ((!isForceCopy && !optionFilter.isCopied())
                || (isForceCopy 
                        && (toOptionFilters == null
                        || (tagName == null && toOptionFilters.optionFilter == null)
                        || (tagName != null 
                        && (	  toOptionFilters.optionFiltersByTagName == null
                        || toOptionFilters.optionFiltersByTagName.get(tagName) == null
                        )
                        )
                        )
                        )
                );
    }

    /**
     * Compares by reference, so an equal but distinct filter is not treated as the default.
     */
    private boolean isDefaultOptionFilter(OptionFilters optionFilters) {
        return (getDefaultOptionFilters() != null
                && optionFilters.optionFilter == getDefaultOptionFilters().optionFilter);
    }

    private boolean isDefaultOptionFilter(String tagName, OptionFilter optionFilter) {
        return (getDefaultOptionFilters() != null
                && getDefaultOptionFilters().optionFiltersByTagName != null 
                && optionFilter == getDefaultOptionFilters().optionFiltersByTagName.get(tagName));
    }

    @Override
    public String toString() { 

        // Lists each option as " NAME[...]", then the default as DEFAULT.
        StringBuilder b = new StringBuilder("FilterOptionType [").append(filterOptionJavaType.getSimpleName()).append("] ");

        for (OptionFilters optionFilters : optionFiltersByFilterOption.values()) {
            toString(optionFilters.getFilterOption().getName(), optionFilters, b);
        }
        if (defaultOptionFilters != null)
            toString("DEFAULT", defaultOptionFilters, b);

        return b.toString();
    }

    private void toString(String filterOptionName, OptionFilters optionFilters, StringBuilder b) { 

        b.append(" ").append(filterOptionName).append("[");

        if (optionFilters.optionFilter != null)
            b.append(optionFilters.optionFilter.toString());

        // Tagged entries are written as tag:filter with no separator between entries.
        if (optionFilters.optionFiltersByTagName != null)
            for (Map.Entry<String, OptionFilter> entry : optionFilters.optionFiltersByTagName.entrySet())
                b.append(entry.getKey()).append(":").append(entry.getValue());

        b.append("]");
    }

    @Override
    public int hashCode() {
        // Only the two Java types take part, so a copy with the same types hashes alike. With both
        // types null, the result is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((domJavaType == null) ? 0 : domJavaType.hashCode());
        result = prime * result + ((filterOptionJavaType == null) ? 0 : filterOptionJavaType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class. Filters, defaults and flags are ignored, matching
        // hashCode.
        if (getClass() != obj.getClass())
            return false;
        FilterOptionType other = (FilterOptionType) obj;
        if (domJavaType == null) {
            if (other.domJavaType != null)
                return false;
        } else if (!domJavaType.equals(other.domJavaType))
            return false;
        if (filterOptionJavaType == null) {
            if (other.filterOptionJavaType != null)
                return false;
        } else if (!filterOptionJavaType.equals(other.filterOptionJavaType))
            return false;
        return true;
    }

}
