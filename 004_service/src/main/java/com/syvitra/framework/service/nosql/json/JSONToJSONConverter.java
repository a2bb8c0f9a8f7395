package com.syvitra.framework.service.nosql.json;

import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.util.JSONLIBUtil;
import com.syvitra.framework.service.util.JSONUtil;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Converts a JSON source into a JSON result.
 */
public class JSONToJSONConverter
{
    private JSONObject sourceRoot;
    
    public JSONToJSONConverter(JSONObject sourceRoot) 
    {
        this.sourceRoot=sourceRoot;
    }
    
    /**
     * The source root is looked up through JSONCache from the topmost binding's provider and
     * resource names for the current member.
     */
    public static Object convert(NoSQLBinding binding)
    {
        return new JSONToJSONConverter(getSourceRoot(binding)).doConvert(binding);
    }
    
    /**
     * Attribute bindings return the converted value as is. Otherwise the StringBuilder text built
     * by convert is parsed back into json-lib objects.
     */
    public Object doConvert(NoSQLBinding binding)
    {
        Object result= convert(binding, getSource(binding), false); /* Recursively convert the source JSON into target JSON. */
        if (binding.isAttr)
            return result;
        else if (JSONUtil.isJSONObject(result))
            return JSONObject.fromObject(result.toString()); /* Copy result by parsing it so that it can be used independently of the source JSON. */
        else
        {
            StringBuilder o = JSONUtil.createJSONObject(); /* Create an object with one attribute and copy the result to it. */
            JSONUtil.put(o, "Object", result);
            return JSONObject.fromObject(o.toString()).get("Object"); /* Extract the attribute's value directly out of the JSON object. */
        }
    }
    
    /**
     * An array binding is first handled as a whole with isInstance false. Each element then comes
     * back with isInstance true and goes to the attribute or object branch. A leaf attribute has
     * isAttr set and no child bindings.
     */
    public Object convert(NoSQLBinding parentBinding, Object parentSource, boolean isInstance)
    {
        return parentBinding.isArray && !isInstance ? convertArray(parentBinding, (JSONArray)parentSource)
            : parentBinding.isAttr && parentBinding.bindings == null ? convertAttr(parentBinding, parentSource)
            : convertObject(parentBinding, (JSONObject)parentSource);
    }

    private StringBuilder convertArray(NoSQLBinding parentBinding, JSONArray parentSource)
    {
        StringBuilder result = JSONUtil.createJSONArray(); /* Create a JSON array to hold all the elements of the given array. */
        for (Object source : parentSource)
            JSONUtil.add(result, convert(parentBinding, source, true)); /* Convert each element in the array into equivalent target element using the parent binding, and add it to the result. */
        
        return result;
    }

    /**
     * A child binding with no source value is written as null under its target.
     */
    public StringBuilder convertObject(NoSQLBinding parentBinding, JSONObject parentSource)
    {
        StringBuilder result = JSONUtil.createJSONObject(); /* Create JSON object, which will hold all the child bindings as attributes. */
        for (NoSQLBinding binding : parentBinding.bindings) /* Convert each child binding. */
        {
            Object source = JSONLIBUtil.getSource(parentSource, binding.getRelativeSourcePath()); /* Get the source value for this binding. */
            Object childResult = source != null ? convert(binding, source, false) : null; /* If there is a source for this binding, convert it. */
            
            // Promotion replaces the whole result with the child's value instead of nesting it.
            // String sources pass through JSONUtil.getStringValue first.
            if ((binding.isHidden || binding.target == null) && parentBinding.bindings.length == 1 && !JSONUtil.isJSONArray(childResult)) /* Promote the child if it is the only child and is not an array. */
                result = new StringBuilder().append(source instanceof String ? JSONUtil.getStringValue((String)childResult) : childResult);
            else
                JSONUtil.putx(result, binding.target, childResult); /* Add the child result into the target JSON object. */
        }
        return result;
    }
    
    /**
     * A null source gives null, and without a converter the value passes through unchanged.
     */
    public Object convertAttr(NoSQLBinding binding, Object source) 
    {
        return source == null ? null
            : binding.converter != null ? binding.convert(source)
            : source;
    }

    
    private static JSONObject getSourceRoot(NoSQLBinding binding)
    {
        return binding.parentBinding != null ? getSourceRoot(binding.parentBinding)
            : JSONCache.getJSON(binding.providerName, binding.resourceName);
    }
    
    /**
     * Resolves the relative path against the parent's resolved source, recursing up to sourceRoot.
     * Each parent's source is cast to JSONObject, so a parent path that resolves to an array
     * throws ClassCastException.
     */
    private Object getSource(NoSQLBinding binding) 
    {
        return JSONLIBUtil.getSource(binding.parentBinding != null ? (JSONObject)getSource(binding.parentBinding) : sourceRoot, binding.getRelativeSourcePath());
    }
}
