/*
 * Describes one option parameter: its option type names, the DOM type names it applies to, its
 * option index, and whether its values are container names. The constructor derives a name for
 * each given value, using getName for IFilterOption values and a String cast otherwise.
 * getOptionValues returns the explicit values when they exist. Otherwise it builds names from the
 * service metamodel's containers or from the filter option types of each DOM type. OptionValueDef
 * resolves one value to its SDM filter value definition and its condition parameters, and check
 * reports whether any of those conditions holds.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.metamodel.SdmFilter;
import com.syvitra.framework.service.metamodel.SdmParam;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.util.Arrays;
import java.util.Map;

public class DAPIOptionDetails extends DAPI.VariableDetails
{
    private static final long   serialVersionUID = 1L;
    public String               paramName;
    public String               optionTypeSdmName;
    public String               optionTypeDomName;
    /**
     * Always a single element as set by the constructor. setFilterOptionValues iterates over it.
     */
    public String[]             domTypeNames;
    public int                  iOption;

    public boolean              isContainer;

    public Map<String, Object>  optionValuesByOptionName;
    public Object[]             optionValues;

    public String               defaultOptionValueName;

    public String[]             optionValueNames;
    public boolean              isAllValues;

    public DAPIOptionDetails( String paramName, String optionTypeSdmName, String optionTypeDomName, String domTypeName,
        int iOption, boolean isContainer, Object[] optionValues, String defaultOptionValueName, boolean isAllValues )
    {
        this.paramName = paramName;

        this.optionTypeSdmName = optionTypeSdmName;
        this.optionTypeDomName = optionTypeDomName;
        // Wraps the single DOM type name so the field can be iterated like a list of names.
        this.domTypeNames = new String[] { domTypeName };
        this.iOption = iOption;

        this.isContainer = isContainer;

        this.optionValues = optionValues;
        this.defaultOptionValueName = defaultOptionValueName;

        // A null optionValues array yields an empty names array rather than null.
        int nOptionValues = optionValues != null ? optionValues.length : 0;
        this.optionValueNames = new String[nOptionValues];
        for ( int iOptionValue = 0; iOptionValue < nOptionValues; iOptionValue++ )
        {
            Object optionValue = optionValues[iOptionValue];
            // A value that is neither an IFilterOption nor a String makes this cast throw
            // ClassCastException.
            optionValueNames[iOptionValue] =
                optionValue instanceof IFilterOption ? ( (IFilterOption) optionValue ).getName()
                                : (String) optionValue;
        }
        this.isAllValues = isAllValues;
    }

    private String getOptionName()
    {
        // option type can be either sdm option type or dom option type
        return optionTypeSdmName != null ? optionTypeSdmName : optionTypeDomName;
    }

    /**
     * Compares by name and ignores case, so a filter option named "asc" matches the value "ASC".
     * After the first pass, value holds a String, so it is converted only once.
     */
    public boolean hasOptionValue( Object value )
    {
        for ( Object optionValue : optionValues )
        {
            if ( value instanceof IFilterOption )
            {
                value = ( (IFilterOption) value ).getName();
            }
            if ( optionValue instanceof IFilterOption )
            {
                optionValue = ( (IFilterOption) optionValue ).getName();
            }
            if ( ( (String) value ).equalsIgnoreCase( (String) optionValue ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Explicit values take precedence. Otherwise the array is rebuilt on each call and is not
     * stored back into the field.
     */
    Object[] getOptionValues()
    {
        if ( optionValues != null )
        {
            return optionValues;
        }
        // Local array that shadows the field. It starts as null and is grown by the helper
        // methods.
        String[] optionValues = null;
        if ( isContainer )
        {
            optionValues = setContainerOptionValues( optionValues );
        }
        else
        {
            optionValues = setFilterOptionValues( optionValues );
        }
        return optionValues;
    }

    private String[] setContainerOptionValues( String[] optionValues )
    {
        // Appends every container name in the iteration order of the map's values.
        for ( String containerName : ServiceMetamodelHelper.getContainersByTagName().values() )
        {
            optionValues = ArrayUtil.appendElement( String.class, optionValues, containerName );
        }
        return optionValues;
    }

    /**
     * For each DOM type, the filter option type is looked up by optionTypeDomName and that DOM
     * type's Java type, and each option name is appended. The existence check runs against a copy
     * taken on entry, so only names present before the loop are skipped.
     */
    private String[] setFilterOptionValues( String[] optionValues )
    {
        String[] existingOptionValues = optionValues != null ? optionValues.clone() : null;
        for ( String domTypeName : this.domTypeNames )
        {
            for ( IFilterOption filterOption : FilterOptionHandler
                .getFilterOptionTypeByNameAndDomJavaType( optionTypeDomName,
                    MetamodelHelper.getDomType( domTypeName ).javaType )
                .getFilterOptions() )
            {
                if ( !isOptionValueExists( filterOption.getName(), existingOptionValues ) )
                {
                    optionValues =
                        ArrayUtil.appendElement( String.class, optionValues, filterOption.getName() );
                }
            }
        }
        return optionValues;
    }

    /**
     * Uses equals on the candidate value. A null array counts as containing nothing.
     */
    public static boolean isOptionValueExists( Object optionValue, Object[] existingOptionValues )
    {
        if ( existingOptionValues == null )
        {
            return false;
        }
        for ( Object existingValue : existingOptionValues )
        {
            if ( optionValue.equals( existingValue ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs a single option value with its SDM filter value definition and the parameters that
     * condition it. Both stay null for values that are not filter options.
     */
    public static class OptionValueDef
    {
        public final SdmFilter.SdmFilterValueDef sdmFilterValueDef;
        public final String            optionTypeDomName;
        public final Object            optionValue;
        public final String            optionValueName;
        final SdmParam[]               condParams;

        public OptionValueDef( SdmFilter.SdmFilterValueDef sdmFilterValueDef, String optionTypeDomName,
            Object optionValue, SdmParam[] condParams, boolean isFilter )
        {
            this.sdmFilterValueDef = sdmFilterValueDef;
            this.optionTypeDomName = optionTypeDomName;
            this.optionValue = optionValue;
            optionValueName = isFilter ? ( (IFilterOption) optionValue ).getName() : (String) optionValue;
            this.condParams = condParams;
        }

        /**
         * Non-filter values return a plain definition without any metamodel lookup. For a filter
         * option, the filter is found by DOM name, the value definition by the option's name, and
         * the condition parameters are taken from its qualifiers. Null is returned, dropping the
         * value, only when there are no conditions, the DAPI has this option, and the DAPI's
         * option under the canonical filter option type name does not contain the value.
         */
        public static OptionValueDef getOptionValueDef( String optionTypeDomName, Object optionValue, DAPI dapi )
        {
            boolean isFilter = optionValue instanceof IFilterOption;
            if ( !isFilter )
            {
                return new OptionValueDef( null, optionTypeDomName, optionValue, null, isFilter );
            }
            String optionValueName = DAPI.getOptionName( optionValue );
            SdmFilter sdmFilter = ServiceMetamodelHelper.getFilterByDomName( optionTypeDomName );
            SdmFilter.SdmFilterValueDef sdmFilterValueDef =
                sdmFilter != null ? sdmFilter.getSdmValueDefByDomValue( optionValueName ) : null;
            SdmParam[] condParams = getCondParams( sdmFilterValueDef );
            boolean hasOption = dapi.hasOption( optionTypeDomName );
            return condParams == null && hasOption && !dapi.hasOptionValue(
                PathNameUtil.getCanonicalName(
                    ServiceMetamodelHelper
                        .getFilterOptionTypeNameByFilterOption( (IFilterOption) optionValue ) ),
                optionValue )
                                ? null
                                : new OptionValueDef( sdmFilterValueDef, optionTypeDomName, optionValue, condParams,
                                    isFilter );
        }

        /**
         * Each qualifier carries a "<PARAM>" prefix that is cut off to get the parameter name, so
         * "<PARAM>status" looks up "status". Returns null when there is no definition or it has no
         * qualifiers.
         */
        private static SdmParam[] getCondParams( SdmFilter.SdmFilterValueDef sdmFilterValueDef )
        {
            if ( sdmFilterValueDef != null && sdmFilterValueDef.qualifiers != null )
            {
                int n = sdmFilterValueDef.qualifiers.length;
                SdmParam[] condParams = new SdmParam[n];
                for ( int i = 0; i < n; i++ )
                {
                    condParams[i] = ServiceMetamodelHelper
                        .getSdmParam(
                            sdmFilterValueDef.qualifiers[i].substring( "<PARAM>".length() ) );
                }
                return condParams;
            }
            return null;
        }

        /**
         * With no conditions, the value always applies. Otherwise the conditions are ORed, so one
         * passing parameter is enough, and an empty array gives false.
         */
        public boolean check()
        {
            if ( condParams == null )
            {
                return true;
            }
            for ( SdmParam condParam : condParams )
            {
                if ( condParam.check() )
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString()
        {
            // Prints the DOM option type, a dot, and then the SDM value definition if there is
            // one, else the raw value.
            return optionTypeDomName + "."
                            + ( sdmFilterValueDef != null ? sdmFilterValueDef.toString() : optionValue );
        }

    }

    @Override
    public String toString()
    {
        // Fields are space-separated, and a null field prints as "null". " CONTAINER" and the
        // values are appended only when present.
        StringBuilder b = new StringBuilder( paramName ).
            append( " " ).append( optionTypeSdmName ).
            append( " " ).append( optionTypeDomName ).
            append( " " ).append( Arrays.toString( this.domTypeNames ) ).
            append( " " ).append( this.iOption );
        if ( isContainer )
        {
            b.append( " CONTAINER" );
        }
        if ( optionValues != null )
        {
            b.append( " " ).append( Arrays.toString( optionValues ) );
        }
        return b.toString();
    }
}
