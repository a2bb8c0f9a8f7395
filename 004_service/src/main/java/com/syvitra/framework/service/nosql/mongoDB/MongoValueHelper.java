/*
 * Converts condition operands into values for MongoDB queries. The operand-array getValue resolves
 * the attribute name, which may be plain or a dotted path, into a Builder and rejects unknown or
 * derived attributes. It then walks that builder's child tree, converting the value only at leaf
 * bindings that are not attributes. The three-argument getValue separately rewrites dotted field
 * references into "$a_b_c" form when the binding is in entity upsert mode.
 */
package com.syvitra.framework.service.nosql.mongoDB;

import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.binding.ConverterHelper;
import com.syvitra.framework.service.build.builder.AttributeBuilder;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.metamodel.SdmType;

import java.util.List;

public class MongoValueHelper
{
    /**
     * Returns the operand value converted for the attribute named by the first operand,
     * or null if the attribute is skipped.
     */
	public static String getValue(Binding binding, String[]   operands, SdmType sdmType, Context context)
	{
		// first operand is attribute name, second operand is value
		String paramName = operands[0];
		String paramValue = operands[1];

        Builder anyBuilder;
		// Names without a dot resolve as a single attribute; dotted names resolve as a path.
		if (paramName.indexOf(".") == -1)
			anyBuilder = (Builder)Builder.getAttrBuilder(null, sdmType, null, null, null, paramName, paramName, null,
					null, binding.filterOptions, binding.tagName, false, false, false, false, context, false, true, false);
		else
		{
			Object builder = Builder.getAttrPathBindingOrBuilder(null, sdmType, null, null, paramName, paramName, paramName, null, null, null,
					null, null, null, context, false, false, false, true, false, false, false);
			// Path resolution can return an array, in which case its first element is used as the
			// builder.
			anyBuilder = (Builder)(builder.getClass().isArray() ? ((Object[])builder)[0] : builder);
		}
        
		// The skip marker is tested before the null check, so a skipped attribute yields null
		// rather than an exception.
		if (anyBuilder == AttributeBuilder.SKIP_BUILDER) return null;
		if (anyBuilder == null)
			throw new IllegalArgumentException("Wrong operand ["+paramName+"]");
		
		// A getter of type AttrGetterExt anywhere in the builder tree counts as derived, and such
		// attributes are refused as conditions.
		if (isDerivedAttr(anyBuilder))
			throw new IllegalArgumentException("Derived attribute ["+paramName + "] not allowed in condition");

		return String.valueOf(getValue(binding, anyBuilder.binding, paramValue, anyBuilder.childBuilders, context));
	}

	public static String getLikeValue( String value)
	{
		throw new UnsupportedOperationException("sjr TODO Like " );
	}

	// converts the value for a leaf binding, otherwise passes it through the child builders
	public static String getValue(Binding parentBinding, Binding binding, String value, List<Builder> childBuilders, Context context)
	{ 
		// Conversion happens only at a leaf, meaning no child builders, whose binding is not an
		// attribute; other levels pass the value through unchanged.
		if (!binding.noSqlBinding.isAttr && childBuilders == null) 
			value = String.valueOf(ConverterHelper.ensureParamValueConversion(parentBinding, binding, value, true, context));

		if (childBuilders == null)
			return value;

		// Children are applied in list order, and each one receives the result of the previous
		// child, so the value is threaded through the whole subtree.
		for (Builder builder : childBuilders)
			value = getValue(parentBinding, builder.binding, value, builder.childBuilders, context);
		return value;
	}
	
	static boolean isDerivedAttr(Builder anyBuilder)
	{
		if (anyBuilder.binding != null && anyBuilder.binding.getter instanceof AttrGetterExt)
			return true;
		if (anyBuilder.childBuilders != null)
			for (Builder builder : anyBuilder.childBuilders)
				if (isDerivedAttr(builder)) return true;
		return false;
	}

    static String getValue(Binding binding, String mongoValue, Context context)
    {
		// Values starting with "$" are left alone. Example: "a.b.c" becomes "$a_b_c", while "1.5"
		// parses as a number and is kept as is.
		if (binding.isEntityUpsertMode && mongoValue != null && !mongoValue.startsWith("$$") && !mongoValue.startsWith("$")) {
	        // if parameter is of kind "a.b.c" replace dots to underscores, i.e. $a_b_c for MongoDB parameter
			if (mongoValue.contains(".") && !isNumericWithDot(mongoValue)) {
				String fieldParamName = mongoValue.replace(".", "_");
				mongoValue = "$"+fieldParamName; 
			}
		}
        return mongoValue;
    }
    
    /**
     * True for any string that Double.parseDouble accepts, including "1.5" and "1e3", not only
     * plain decimals.
     */
    static boolean isNumericWithDot( String testString) 
    { 
        try { 
            Double.parseDouble(testString);
            return true; 
        } 
        catch (NumberFormatException e){ 
            return false; 
        }        
    }
}
