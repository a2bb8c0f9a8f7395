/*
 * Describes a filter property of the service metamodel: its value definitions, keyed by name, and
 * default filter options built from a semicolon-separated defaults string. The constructor only
 * splits that string. completeFilterOptionDefaults must run after the values are added through
 * addValue, because it checks each default value against valueDefsBySdmValue and resolves option
 * names through FilterOptionHandler for domName. The resolved defaults are kept in
 * defaultFilterOptions in the order they were written, and getDefaultFilterOptions returns the
 * first one whose condition matches the current parameters.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SdmFilter extends SdmProperty {

    public String domName;
    public Map<String, SdmFilterValueDef> valueDefsBySdmValue = new HashMap<>();
    public Map<String, SdmFilterValueDef> valueDefsByDomValueName = new HashMap<>();
    /**
     * Ordered pairs of condition key and options, in the order of the defaults string; an
     * unconditional entry keyed by DFT_DEFAULT always matches, so it acts as the fallback when it
     * is last.
     */
    public List<Map.Entry<Misc.NameValue, IFilterOption[]>> defaultFilterOptions = new ArrayList<>();

    /**
     * Raw default entries: for example "mode.fast A B;C" gives ["mode.fast A B", "C"]. The field
     * is null when no defaults were given.
     */
    private String[] defaults;

    public SdmFilter(String sdmName, String domName, String description, String values, String defaults) {
        super(sdmName, description);
        this.domName = domName;
        this.defaults = defaults != null ? defaults.split(";") : null;
        if (ServiceMetamodelHelper.IS_LOG) {
            MessageController.logInline(ServiceMetamodelHelper.FQCN, 1013L, new StringBuilder("FILTER ").append(sdmName)
                    .append(" ").append(domName).toString(), 10);
        }
    }

    /**
     * Leaves domName and defaults null, so completeFilterOptionDefaults returns at once.
     */
    public SdmFilter() {}

    /**
     * Returns the options of the first entry whose key passes SdmParam.checkParamValue, which also
     * adds the matched key to queryParams when that set is non-null; returns null when nothing
     * matches.
     */
    public IFilterOption[] getDefaultFilterOptions(MetamodelHelper.DomTypeExt domType, Set<Misc.NameValue> queryParams) {
        for (Map.Entry<Misc.NameValue, IFilterOption[]> entry : defaultFilterOptions) {
            if (SdmParam.checkParamValue(entry.getKey(), queryParams)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Turns each default entry into a condition key and one merged options array. For example,
     * "mode.fast A B" gives the condition "mode.fast" (name mode, value fast), and the options for
     * A and B are merged under that key. A one-word entry such as "C" has no condition and is
     * reported unless it is the last entry.
     */
    public void completeFilterOptionDefaults() {
        if (defaults == null) {
            return;
        }
        Map<Misc.NameValue, IFilterOption[]> defaultFilterOptionMap = new HashMap<>();
        int nDfts = defaults.length;
        for (int iDft = 0; iDft < nDfts; iDft++) {
            // optional condition followed by the default values, separated by spaces
            String[] split = defaults[iDft].split(" ");
            String condition;
            int iFirstValue;
            if (split.length == 1) {
                condition = null;
                iFirstValue = 0;
                if (iDft != nDfts - 1) {
                    ServiceMetamodelHelper.handleError("Non-conditional default  [" + defaults[iDft]
                            + "] should be the last for filter [" + sdmName + "]");
                }
            }
            else {
                condition = split[0];
                iFirstValue = 1;
            }
            IFilterOption[] filterOptions = null;
            int nValues = split.length;
            for (int iValue = iFirstValue; iValue < nValues; iValue++) {
                String value = split[iValue];
                // "ALL" is accepted without being a declared value, because getFilterOptions
                // expands it to every option.
                if (!"ALL".equalsIgnoreCase(value) && !valueDefsBySdmValue.containsKey(value)) {
                    ServiceMetamodelHelper.handleError("Default value [" + value + "] not among values for filter [" + sdmName + "]");
                }
                IFilterOption[] valueFilterOptions = getFilterOptions(value);
                // If handleError returns, this value adds nothing and the options merged so far
                // are kept.
                if (valueFilterOptions == null) {
                    ServiceMetamodelHelper.handleError("Failed to set default filter options for [" + value
                            + "] of filter [" + sdmName + "]");
                }
                else {
                    // The running array is null before the first value is merged.
                    filterOptions = ArrayUtil.mergeArrays(IFilterOption.class, filterOptions, valueFilterOptions);
                }
            }// for value
            addDefaultFilterOptions(condition, filterOptions, defaultFilterOptionMap);
        }// for default
    }

    /**
     * The scratch map holds only the new entry, so each call appends exactly one pair to
     * defaultFilterOptions, and clearing it readies the map for the next default.
     */
    private void addDefaultFilterOptions(String condition, IFilterOption[] filterOptions,
            Map<Misc.NameValue, IFilterOption[]> defaultFilterOptionMap) {
        defaultFilterOptionMap.put(getDefaultFilterOptionsKey(condition), filterOptions);
        for (Map.Entry<Misc.NameValue, IFilterOption[]> entry : defaultFilterOptionMap.entrySet()) {
            defaultFilterOptions.add(entry);
        }
        defaultFilterOptionMap.clear();
    }

    /**
     * No condition maps to the shared DFT_DEFAULT key. A condition that parseParamKey rejects,
     * because it has more than one ':' or '.', is reported and yields null.
     */
    private Misc.NameValue getDefaultFilterOptionsKey(String condition) {
        if (condition == null) {
            return ServiceMetamodelHelper.DFT_DEFAULT;
        }
        else {
            Misc.NameValue key = SdmParam.parseParamKey(condition);
            if (key != null) {
                return key;
            }
        }
        ServiceMetamodelHelper.handleError("Wrong default condition [" + condition + "] for filter [" + sdmName + "]");
        return null;
    }

    /**
     * @param filterOptionName - name of the filter option, or "ALL" for all filter options of the filter's types
     * @return the matching filter options, or null if none found
     */
    public IFilterOption[] getFilterOptions(String filterOptionName) {
        // The set is created only for "ALL", so an option listed under several types appears once.
        // Any option whose name equals the argument, ignoring case, is returned at once as a
        // one-element array.
        Set<IFilterOption> filterOptions = null;

        for (FilterOptionType filterOptionType : FilterOptionHandler.getFilterOptionTypesByName(domName).values()) {
            if ("ALL".equals(filterOptionName)) {
                if (filterOptions == null) {
                    filterOptions = new HashSet<>();
                }
                filterOptions.addAll(filterOptionType.getFilterOptions());
            }

            for (IFilterOption filterOption : filterOptionType.getFilterOptions()) {
                if (filterOptionName.equalsIgnoreCase(filterOption.getName())) {
                    return new IFilterOption[] { filterOption };
                }
            }
        }
        return (filterOptions != null) ? filterOptions.toArray(new IFilterOption[filterOptions.size()]) : null;
    }

    /**
     * Stores valueDef under both sdmValueName and domValueName in valueDefsBySdmValue, so either
     * name is found by getSdmValueDefBySdmValue and both appear in getSdmValues. The log shows
     * only the name when the DOM value equals it and there are no qualifiers.
     */
    void addValue(String sdmValueName, String domValueName, SdmFilterValueDef valueDef) {
        valueDefsBySdmValue.put(sdmValueName, valueDef);
        valueDefsBySdmValue.put(domValueName, valueDef);
        if (ServiceMetamodelHelper.IS_LOG) {
            MessageController.logInline(ServiceMetamodelHelper.FQCN, 1014L, " "
                    + (valueDef.domValue.equals(sdmValueName) && valueDef.qualifiers == null ? sdmValueName
                            : (sdmValueName + ":" + valueDef)),
                    10);
        }
    }

    @Override
    public Set<String> getSdmValues() {
        return valueDefsBySdmValue.keySet();
    }

    public SdmFilterValueDef getSdmValueDefBySdmValue(String sdmValue) {
        return valueDefsBySdmValue.get(sdmValue);
    }

    public SdmFilterValueDef getSdmValueDefByDomValue(String domValue) {
        return valueDefsBySdmValue.get(domValue);
    }

    public static class SdmFilterValueDef {

        public String sdmValue, domValue;
        public String[] qualifiers;

        public SdmFilterValueDef(String sdmValue, String domValue, String qualifier) {
            this.sdmValue = sdmValue;
            this.domValue = domValue;
            qualifiers = getQualifiers(qualifier);
        }

        /**
         * Empty input gives null, and the argument must not be null. A leading <PARAM> marker is
         * removed before splitting and then put back on each part, so "<PARAM>a;b" gives
         * ["<PARAM>a", "<PARAM>b"], while "a;b" gives ["a", "b"].
         */
        private String[] getQualifiers(String qualifier) {
            if (qualifier.isEmpty()) {
                return null;
            }
            boolean isParam = qualifier.startsWith("<PARAM>");
            if (isParam) {
                qualifier = qualifier.substring("<PARAM>".length());
            }
            String[] qualifiers = qualifier.split(";");
            if (isParam) {
                int n = qualifiers.length;
                for (int i = 0; i < n; i++) {
                    qualifiers[i] = "<PARAM>" + qualifiers[i];
                }
            }
            return qualifiers;
        }

        @Override
        public String toString() {
            // Prints, for example, "x?[a, b]", or only the sdm value when there are no qualifiers.
            return sdmValue + (qualifiers != null ? "?" + Arrays.toString(qualifiers) : "");
        }

    }

}
