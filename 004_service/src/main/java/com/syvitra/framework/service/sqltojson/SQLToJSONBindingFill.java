package com.syvitra.framework.service.sqltojson;

import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.sqltojsonbuild.SQLUnionizerFill;
import com.syvitra.framework.service.util.DateIntervalUtil;

/**
 * A FILL_KEY annotation within a RET type.
 */
public class SQLToJSONBindingFill
{
    /**
     * The binding index within RET type included bindings.
     */
    public int iIncluded;

    public int iType;

    /**
     * The parent group index if defined; -1 otherwise.
     */
    public int iParentGroup;

    /**
     * The RET attribute binding for FILL_KEY.
     */
    public SQLToJSONBinding.SyntheticBinding fillKeyBinding;

    /**
     * Whether the FILL_KEY annotation target is a group attribute.
     */
    public boolean isFillGroupAttr;

    /**
     * The appropriate Java type for conversion (java.util.Date for DateBind and TimeBind).
     */
    public Class<?> fillKeyAttrJavaType;

    /** 
     * Fill key attribute path name/alias.
     */ 
    public String fillKeyAttrPathName;

    /**
     * Target attribute name.
     */
    public String fillKeyTarget;
    
    public String fillKeyTargetPath;
    
    public DateIntervalUtil.Interval fillInterval;

    /**
     * Whether to add FILL_SQL in generated SPDB shell. 
     */
    public boolean isAddFillSql;

    /**
     * Is fill in descending order if FILL_KEY target is a group attribute and is declared in descending order.
     */
    public boolean isFillDesc;
    
    /**
     * Min fill range parameter index and exclusive flag (concrete type).
     */
    public Integer fillMinParameterIndex;
    /**
     * Only operator index 0 makes the lower bound exclusive. setEnd sets this together with the
     * min parameter index.
     */
    public boolean isFillMinExclusive;
    
    /**
     * Max fill range parameter index and exclusive flag (concrete type).
     */
    public Integer fillMaxParameterIndex;
    /**
     * Operator index 2 makes the upper bound exclusive. Index 3 leaves it inclusive.
     */
    public boolean isFillMaxExclusive;
    
    /**
     * Key SPDB (and previous) attribute value type derived argument (interface type) or null (concrete type).
     */
    public SQLToJSONBinding.DerivedArgBinding fillDerivedArgBinding;

    /**
     * Key SPDB getter extension (interface type) or null (concrete type).
     */
    public SQLToJSONBinding.AttrExtBinding fillAttrExtBinding;

    /**
     * Only the fill key names and the interval come from the source binding. The key binding,
     * parent group and Java type stay unset until setFillKey runs.
     */
    public SQLToJSONBindingFill(Binding sourceBinding, int iType, int iIncluded)
    {
        this.iIncluded = iIncluded;
        this.iType = iType;
        this.fillKeyTarget = sourceBinding.fillKeyTarget;
        this.fillKeyAttrPathName = sourceBinding.fillKeyAttrPathName;
        this.fillInterval = sourceBinding.fillInterval;
    }

    /**
     * Operator indexes 0 and 1 set the lower end of the fill range, and any other index sets the
     * upper end. Indexes 0 and 2 are the exclusive variants.
     */
    public void setEnd(int iParam, int iOp)
    {
        if (iOp < 2)
        {
            this.fillMinParameterIndex = iParam;
            this.isFillMinExclusive = (iOp == 0);
        }
        else
        {
            this.fillMaxParameterIndex = iParam;
            this.isFillMaxExclusive = (iOp == 2);
        }
    }

    public void setFillKeyDerivedArg(String fillKeyAttrPathName, SQLToJSONBinding.DerivedArgBinding derivedArgBinding)
    {
        // The derived argument is accepted only when the fill key path ends with "." plus its
        // target. For example, "a.day" matches target "day" but "aday" does not.
        if (fillKeyAttrPathName.endsWith("." + derivedArgBinding.target))
        {
            this.fillDerivedArgBinding = derivedArgBinding;
        }
    }

    public void setFillAttrExtBinding(String fillKeyTargetPathName, String target, SQLToJSONBinding.SyntheticBinding binding)
    {
        // The existing extension is kept when the binding has none or the names differ.
        if (binding.attrExtBinding != null && fillKeyTargetPathName.equals(target))
        {
            this.fillAttrExtBinding = binding.attrExtBinding;
        }
    }

    /**
     * Sets fill key parameter in case of concrete type.
     */
    public void addFillKeyParam(String hqlQuery, String name, int iParam, Binding sourceBinding)
    {
        // Operators are tried in array order and the first qualifying match returns, so at most
        // one range end is set per call.
        int nOps = SQLUnionizerFill.OPS.length;
        for (int iOp = 0; iOp < nOps; iOp++)
        {
            String comp = SQLUnionizerFill.OPS[iOp] + name;
            int iComp = -1;
            while ((iComp = hqlQuery.indexOf(comp, iComp + 1)) != -1)
            {
                // A comparison counts only if the fill key path starts fewer than (path length +
                // 3) characters before it. That leaves room for at most two characters, such as
                // spaces, between path and operator. For a 3-character path the distance must be
                // under 6.
                int iAttr = hqlQuery.lastIndexOf(sourceBinding.fillKeyAttrPathName, iComp);
                if (iAttr != -1 && (iComp - iAttr) < (sourceBinding.fillKeyAttrPathName.length() + 3))
                {
                    setEnd(iParam, iOp);
                    return;
                }
            }
        }
    }
    
    /**
     * Throws when the target matches neither a plain attribute nor a group attribute.
     */
    public void setFillKey(SQLToJSONBinding.TypeBinding typeBinding)
    {
        // an attribute match takes priority over a group match
        if (setFillKeyAttr(typeBinding) || setFillGroupAttr(typeBinding))
        {
            return;
        }

        throw new RuntimeException("Fill key attribute binding not found");
    }

    private boolean setFillKeyAttr(SQLToJSONBinding.TypeBinding typeBinding)
    {
        // Only the first subtype's attributes are searched.
        for (SQLToJSONBinding.AttrBinding attrBinding : typeBinding.subtypeDetails[0].attrBindings)
        {
            if (this.fillKeyTarget.equals(attrBinding.target))
            {
                this.fillKeyBinding = attrBinding;
                // The parent index comes from the last group, minus one. With no groups it is -1.
                this.iParentGroup = (typeBinding.groups != null) ? typeBinding.groups[typeBinding.groups.length - 1].iGroup - 1 : -1;
                this.isFillGroupAttr = false;
                // Type precedence is the getter extension return type, then the converter type
                // parameter, then the plain getter return type.
                this.fillKeyAttrJavaType = 
                    attrBinding.attrExtBinding != null ? attrBinding.attrExtBinding.getter.getReturnType() :
                        attrBinding.converterJavaTypeParm != null ? attrBinding.converterJavaTypeParm : // DateBind and TimeBind
                            attrBinding.getter.getReturnType();
                return true;
            }
        }
        return false;
    }

    private boolean setFillGroupAttr(SQLToJSONBinding.TypeBinding typeBinding)
    {
        for (SQLToJSONBinding.GroupBinding groupBinding : typeBinding.groups)
        {
            if (this.fillKeyTarget.equals(groupBinding.target))
            {
                this.iParentGroup = groupBinding.iGroup - 1;
                this.fillKeyBinding = groupBinding;
                this.isFillDesc = groupBinding.isDesc;
                this.isFillGroupAttr = true;
                this.fillKeyAttrJavaType = 
                    groupBinding.attrExtBinding != null ? groupBinding.attrExtBinding.getter.getReturnType() :
                        groupBinding.converterJavaTypeParm != null ? groupBinding.converterJavaTypeParm : // DateBind and TimeBind
                            groupBinding.getter.getReturnType();
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder("FILL BINDING:");
        b.append(" ").append(this.fillKeyTarget);
        b.append(" ").append(this.fillKeyTargetPath);
        b.append(" ").append(this.fillKeyAttrJavaType);
        if (this.isFillGroupAttr)
        {
            b.append(" GROUP");
        }

        // A range end with no matching parameter prints as null.
        b.append(" MIN_INDEX ").append(this.fillMinParameterIndex);
        if (this.isFillMinExclusive)
        {
            b.append(" MIN_EXCLUSIVE");
        }
        
        b.append(" MAX_INDEX ").append(this.fillMaxParameterIndex);
        if (this.isFillMaxExclusive)
        {
            b.append(" MAX_EXCLUSIVE");
        }
        
        if (this.fillDerivedArgBinding != null)
        {
            b.append(" DERIVED");
        }

        if (this.fillAttrExtBinding != null)
        {
            b.append(" EXT");
        }
        
        return b.toString();
    }
}
