package com.syvitra.framework.service.util;

import com.syvitra.framework.common.log.MessageController;

import java.io.FileInputStream;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.xml.XMLSerializer;

/**
 * Utility methods to create, walk and merge JSON objects
 *
 */
public class JSONLIBUtil
{
    //Turns message logging of the builders on or off
    public static boolean IS_LOG = false;
    /**
     * Passed to MessageController.log as the logging class name for every builder message.
     */
    private static final String FQCN = JSONLIBUtil.class.getName();

    /**
     * Behavior that will run on a JSON Object
     *
     * Each new JSONBuilder must implement one method:
     * getResult(parentBuilder)
     * 
     * Lifecycles defined in the json object tree-walkers. If a JSONBuilder has
     * a child JSONBuilder, it must get its child via the on() methods,
     * and if it is not null, the result of the child's
     * getResult() is passed back into the parent Builder via the on...Result() methods.
     */
    public static abstract class JSONBuilder
    {
        /**
         * The method upon seeing a certain JSONObject from JSON Object
         * builder may return a null, in this case onJSONObjectResult will
         * not be called.
         *
         * @param childName Name of the JSONObject we're visiting
         * @param jsonString the next object we're visiting
         * @param builderJavaType type of the builder handling the value; null means no builder exists
         * @return builder of the object we're visiting.
         */
        public JSONBuilder on(String childName, JSONObject jsonString,
                              Class<?> builderJavaType)
        {
            if (builderJavaType == null)
            {
                throw new UnsupportedOperationException(
                    "Missing builder " + getClass().getSimpleName() + ":" + childName +
                    " " + jsonString);
            }
            // IS_LOG is one static flag shared by all builders. Logging happens only after the
            // null check, so a missing builder throws without being logged.
            if (IS_LOG)
            {
                MessageController.log(FQCN, 1000L, builderJavaType.getSimpleName() + " " + childName + ":" +
                                                   jsonString, 10);
            }
            return null;
        }

        /**
         * Will not be called if on returns null
         * 
         * @param jsonObjectName Name of the object just processed
         * @param jsonObjectBuilderResult Result of the object just processed
         */
        public void onJSONObjectResult(String jsonObjectName, Object jsonObjectBuilderResult)
        {
        }

        /**
         * The method upon seeing a certain JSONArray from JSON Object
         * builder may return a null, in this case onJSONArrayResult will
         * not be called.
         * 
         * @param childName Name of the JSONArray object we're visiting
         * @param jsonArray Value of the JSONArray object we're visiting
         * @param builderJavaType type of the builder handling the value; null means no builder exists
         * @return builder of the object we're visiting.
         */
        public JSONBuilder on(String childName, JSONArray jsonArray,
                              Class<?> builderJavaType)
        {
            if (builderJavaType == null)
            {
                throw new UnsupportedOperationException(
                    "Missing builder " + getClass().getSimpleName() + ":" + childName +
                    " " + jsonArray);
            }
            if (IS_LOG)
            {
                MessageController.log(FQCN, 1002L, builderJavaType.getSimpleName() + " " + childName + ":" +
                                                   jsonArray, 10);
            }
            return null;
        }

        /**
         * Will not be called if on returns null
         *
         * @param jsonArrayName Name of the JSONArray object we're visiting
         * @param jsonArrayResult result of the JSONArray object we're visiting
         */
        public void onJSONArrayResult(String jsonArrayName, Object jsonArrayResult)
        {
        }

        /**
         * The method upon seeing a certain String from JSON Object
         * builder may return a null, in this case onStringResult will
         * not be called.
         *
         * @param childName Name of the String object we're visiting
         * @param stringValue Value of the String object we're visiting
         * @param builderJavaType type of the builder handling the value; null means no builder exists
         * @return builder of the object we're visiting.
         */
        public JSONBuilder on(String childName, String stringValue, Class<?> builderJavaType)
        {
            if (builderJavaType == null)
            {
                throw new UnsupportedOperationException(
                    "Missing builder " + getClass().getSimpleName() + " " + childName + ":" +
                    stringValue);
            }
            if (IS_LOG)
            {
                MessageController.log(FQCN, 1003L, builderJavaType.getSimpleName() + " " + childName + ":" +
                                                   stringValue, 10);
            }
            return null;
        }

        /**
         * Will not be called if on returns null
         *
         * @param stringName Name of the String object we're visiting
         * @param stringResult result of the String object we're visiting
         */
        public void onStringResult(String stringName, Object stringResult)
        {
        }

        /**
         * The method upon seeing a certain Long from JSON Object
         * builder may return a null, in this case onLongResult will
         * not be called.
         *
         * @param childName Name of the Long object we're visiting
         * @param longValue Value of the Long object we're visiting
         * @param builderJavaType type of the builder handling the value; null means no builder exists
         * @return builder of the object we're visiting.
         */
        public JSONBuilder on(String childName, Long longValue, Class<?> builderJavaType)
        {
            if (builderJavaType == null)
            {
                throw new UnsupportedOperationException(
                    "Missing builder " + getClass().getSimpleName() + " " + childName + ":" +
                    longValue);
            }
            if (IS_LOG)
            {
                MessageController.log(FQCN, 1004L, builderJavaType.getSimpleName() + " " + childName + ":" +
                                                   longValue, 10);
            }
            return null;
        }

        /**
         * Will not be called if on returns null
         *
         * @param longName Name of the Long object we're visiting
         * @param longResult result of the Long object we're visiting
         */
        public void onLongResult(String longName, Object longResult)
        {
        }

        /**
         * The method upon seeing a certain JSONObject from its' parent JSON Object
         * builder may return a null, in this case onJSONObjectResult will
         * not be called.
         * 
         * This variation is used in arrays where the name can't be derived.
         *
         * @param jsonString the next object we're visiting
         * @param builderJavaType type of the builder handling the value; null means no builder exists
         * @return builder of the object we're visiting.
         */
        public JSONBuilder on(JSONObject jsonString,
                              Class<?> builderJavaType)
        {
            if (builderJavaType == null)
            {
                throw new UnsupportedOperationException(
                    "Missing builder " + getClass().getSimpleName() + " " + jsonString);
            }
            if (IS_LOG)
            {
                MessageController.log(FQCN, 1006L, builderJavaType.getSimpleName() + " " + jsonString, 10);
            }
            return null;
        }

        /**
         * Will not be called if on returns null
         *
         * @param jsonObjectBuilderResult Result of the object just processed
         */
        public void onJSONObjectResult(Object jsonObjectBuilderResult)
        {
        }

        /**
         * The method upon seeing a certain JSONArray from its' parent JSON Object
         * builder may return a null, in this case onJSONArrayResult will
         * not be called.
         *
         * This variation is used in arrays where the name can't be derived.
         * 
         * @param jsonArray Value of the JSONArray object we're visiting
         * @param builderJavaType type of the builder handling the value; null means no builder exists
         * @return builder of the object we're visiting.
         */
        public JSONBuilder on(JSONArray jsonArray, Class<?> builderJavaType)
        {
            if (builderJavaType == null)
            {
                throw new UnsupportedOperationException(
                    "Missing builder " + getClass().getSimpleName() + " " + jsonArray);
            }
            if (IS_LOG)
            {
                MessageController.log(FQCN, 1007L, builderJavaType.getSimpleName() + " " + jsonArray, 10);
            }
            return null;
        }

        /**
         * Will not be called if on returns null
         *
         * @param jsonArrayResult result of the JSONArray object we're visiting
         */
        public void onJSONArrayResult(Object jsonArrayResult)
        {
        }

        /**
         * The method upon seeing a certain String from its' parent JSON Object
         * builder may return a null, in this case onStringResult will
         * not be called.
         *
         * This variation is used in arrays where the name can't be derived.
         * 
         * @param stringValue Value of the String object we're visiting
         * @param builderJavaType type of the builder handling the value; null means no builder exists
         * @return builder of the object we're visiting.
         */
        public JSONBuilder on(String stringValue, Class<?> builderJavaType)
        {
            if (builderJavaType == null)
            {
                throw new UnsupportedOperationException(
                    "Missing builder " + getClass().getSimpleName() + " " + stringValue);
            }
            if (IS_LOG)
            {
                MessageController.log(FQCN, 1008L, builderJavaType.getSimpleName() + " " + stringValue, 10);
            }
            return null;
        }

        /**
         * Will not be called if on returns null
         *
         * @param stringResult result of the String object we're visiting
         */
        public void onStringResult(Object stringResult)
        {
        }

        /**
         * The method upon seeing a certain Long from its' parent JSON Object
         * builder may return a null, in this case onLongResult will
         * not be called.
         *
         * This variation is used in arrays where the name can't be derived.
         * 
         * @param longValue Value of the Long object we're visiting
         * @param builderJavaType type of the builder handling the value; null means no builder exists
         * @return builder of the object we're visiting.
         */
        public JSONBuilder on(Long longValue, Class<?> builderJavaType)
        {
            if (builderJavaType == null)
            {
                throw new UnsupportedOperationException(
                    "Missing builder " + getClass().getSimpleName() + " " + longValue);
            }
            if (IS_LOG)
            {
                MessageController.log(FQCN, 1010L, builderJavaType.getSimpleName() + " " + longValue, 10);
            }
            return null;
        }

        /**
         * Will not be called if on returns null
         *
         * @param longResult result of the Long object we're visiting
         */
        public void onLongResult(Object longResult)
        {
        }

        /**
         * The result of a subtree walk, handed back to the parent builder.
         */
        public abstract Object getResult(JSONBuilder parentBuilder);

    }

    /**
     * Accepts any tree. Each on override hands the base method its own class, so the
     * missing-builder check never throws and IS_LOG logging still runs. Objects and arrays return
     * this, so the walk descends into every nested value. Strings and longs return the base null,
     * so no result callback fires for leaves.
     */
    public static class JSONBuilderVerifier extends JSONBuilder
    {
        public JSONBuilder on(String childName, JSONObject jsonString, Class<?> builderJavaType)
        {
            super.on(childName, jsonString, JSONBuilderVerifier.class);
            return this;
        }

        public JSONBuilder on(String childName, JSONArray jsonArray, Class<?> builderJavaType)
        {
            super.on(childName, jsonArray, JSONBuilderVerifier.class);
            return this;
        }

        public JSONBuilder on(String childName, String stringValue, Class<?> builderJavaType)
        {
            return super.on(childName, stringValue, JSONBuilderVerifier.class);
        }

        public JSONBuilder on(String childName, Long longValue, Class<?> builderJavaType)
        {
            return super.on(childName, longValue, JSONBuilderVerifier.class);
        }

        public JSONBuilder on(JSONObject jsonString, Class<?> builderJavaType)
        {
            super.on(jsonString, JSONBuilderVerifier.class);
            return this;
        }

        public JSONBuilder on(JSONArray jsonArray, Class<?> builderJavaType)
        {
            super.on(jsonArray, JSONBuilderVerifier.class);
            return this;
        }

        public JSONBuilder on(String stringValue, Class<?> builderJavaType)
        {
            return super.on(stringValue, JSONBuilderVerifier.class);
        }

        public JSONBuilder on(Long longValue, Class<?> builderJavaType)
        {
            return super.on(longValue, JSONBuilderVerifier.class);
        }

        /**
         * Returns null for every subtree, so a walk with this builder only checks (and optionally
         * logs) the tree and yields null.
         */
        public Object getResult(JSONBuilder parentBuilder)
        {
            return null;
        }
    }

    /**
     * Make sure the named child JSONObject is created and returned
     */
    public static JSONObject ensureChildJSONObject(JSONObject parent, String name)
    {
        // Throws ClassCastException if name already holds a non-object value. An existing object
        // is returned as is, not replaced.
        final JSONObject child = (JSONObject) parent.get(name);
        if (child != null)
        {
            return child;
        }
        parent.put(name, new JSONObject());
        // Read back from parent so the caller gets the value parent now holds rather than the
        // local instance.
        return parent.getJSONObject(name);
    }

    /**
     * Make sure the named child JSONArray is created and returned
     */
    public static JSONArray ensureChildJSONArray(JSONObject parent, String name)
    {
        // Throws ClassCastException if name already holds a non-array value. An existing array is
        // returned as is.
        final JSONArray child = (JSONArray) parent.get(name);
        if (child != null)
        {
            return child;
        }
        parent.put(name, new JSONArray());
        return parent.getJSONArray(name);
    }

    /**
     * Make sure the indexed child JSONObject is created and returned
     */
    public static JSONObject ensureChildJSONObject(JSONArray parent, int index)
    {
        // Index -1 means append a new JSONObject at the end, which is then the element at size -
        // 1.
        if (index == -1)
        {
            parent.add(new JSONObject());
            return parent.getJSONObject(parent.size() - 1);
        }
        // The cast throws ClassCastException if the slot holds something other than a JSONObject.
        // An existing object is returned as is, not replaced.
        final JSONObject child = (JSONObject) parent.get(index);
        if (child != null)
        {
            return child;
        }
        parent.set(index, new JSONObject());
        return parent.getJSONObject(index);
    }

    /**
     * Make sure the indexed child JSONArray is created and returned
     */
    public static JSONArray ensureChildJSONArray(JSONArray parent, int index)
    {
        // Index -1 means append a new JSONArray at the end, which is then the element at size - 1.
        if (index == -1)
        {
            parent.add(new JSONArray());
            return parent.getJSONArray(parent.size() - 1);
        }
        else
        {
            // The cast throws ClassCastException if the slot holds something other than a
            // JSONArray.
            final JSONArray child = (JSONArray) parent.get(index);
            if (child != null)
            {
                return child;
            }
            parent.set(index, new JSONArray());
            return parent.getJSONArray(index);
        }
    }

    /**
     * This just converts XML to JSON format String using JSONLIB.
     */
    public static String convertXMLToJSON(String xml)
    {
        final XMLSerializer xmlSerializer = new XMLSerializer();
        final JSON json = xmlSerializer.read(xml);
        // The 2 is the indent width of the pretty-printed output.
        return json.toString(2);
    }

    public static Object processJSONFile(String jsonFileName, JSONBuilder builder)
    {
        final String jsonString = fileToString(jsonFileName);
        return processJSON(jsonString, builder);
    }

    /**
     * Process a complete JSON 
     */
    public static Object processJSON(String jsonString, JSONBuilder builder)
    {
        // The root has no parent builder, so the root builder's getResult receives null, and its
        // value is what this method returns.
        return processJSONObject(JSONObject.fromObject(jsonString), null, builder,
                                 "");
    }

    /**
     * Walk children and call desired builder to handle the call.
     */
    public static Object processJSONObject(
            JSONObject jsonObject, JSONBuilder parentBuilder, JSONBuilder builder, String indent)
    {
        // Members are visited in the key order of jsonObject. Each one is dispatched and its
        // result handed to builder before the next key is read.
        for (Object keyObject : jsonObject.keySet())
        {
            final String key = keyObject.toString();
            JSONBuilder childBuilder;
            try
            {
                final String value = jsonObject.getString(key);
                // A nested object or array comes back from getString as its JSON text, so the
                // first character decides which branch handles the value.
                if (value.startsWith("{"))
                {
                    final JSONObject childJSONObject = jsonObject.getJSONObject(key);
                    // The walker always passes a null builder type, so the base on methods throw
                    // UnsupportedOperationException here. Every JSONBuilder subclass must override
                    // each on overload for the value kinds its input can contain.
                    childBuilder = builder.on(key, childJSONObject, null);
                    // The child subtree is walked completely before this result callback, so a
                    // parent sees a child's result only after all of the child's own callbacks
                    // have run.
                    if (childBuilder != null)
                        builder.onJSONObjectResult(key,
                                                   processJSONObject(childJSONObject, builder, childBuilder,
                                                                     indent));
                }
                else if (value.startsWith("["))
                {
                    final JSONArray childJSONArray = jsonObject.getJSONArray(key);
                    childBuilder = builder.on(key, childJSONArray, null);
                    if (childBuilder != null)
                        builder.onJSONArrayResult(key,
                                                  processJSONArray(childJSONArray, builder, childBuilder,
                                                                   indent + " "));
                }
                else if (value.length() > 0)
                {
                    // Empty strings never reach this point, so no builder is asked about them and
                    // they produce no callback.
                    childBuilder = builder.on(key, value, null);
                    if (childBuilder != null)
                        builder.onStringResult(key,
                                               childBuilder.getResult(builder));
                }
            }
            // Values that can't be handled as String are handled as Long.
            catch (JSONException e)
            {
                // A JSONException thrown by getLong here is not caught and ends the whole walk.
                childBuilder = builder.on(key,
                                          jsonObject.getLong(key),
                                          null);
                if (childBuilder != null)
                    builder.onLongResult(key,
                                         childBuilder.getResult(builder));
            }
        }
        // The parent builder is passed so a result can depend on who receives it. For the root
        // builder it is null.
        return builder.getResult(parentBuilder);
    }

    public static Object processJSONArray(
            JSONArray jsonArray, JSONBuilder parentBuilder, JSONBuilder builder, String indent)
    {
        final int arraySize = jsonArray.size();
        for (int i = 0; i < arraySize; i++)
        {
            JSONBuilder childBuilder;
            try
            {
                // Array elements follow the same dispatch as object members, but through the
                // nameless on overloads, since an element has no key.
                final String value = jsonArray.getString(i);
                if (value.startsWith("{"))
                {
                    JSONObject childJSONObject = jsonArray.getJSONObject(i);
                    childBuilder =
                    builder.on(childJSONObject, null);
                    if (childBuilder != null)
                        builder.onJSONObjectResult(
                                processJSONObject(childJSONObject, builder, childBuilder, indent));
                }
                else if (value.startsWith("["))
                {
                    JSONArray childJSONArray = jsonArray.getJSONArray(i);
                    childBuilder = builder.on(childJSONArray, null);
                    if (childBuilder != null)
                        builder.onJSONArrayResult(
                                processJSONArray(childJSONArray, builder, childBuilder, indent + " "));
                }
                else if (value.length() > 0)
                {
                    childBuilder = builder.on(value, (Class) null);
                    if (childBuilder != null)
                        builder.onStringResult(childBuilder.getResult(builder));
                }
            }
            // Values that can't be handled as String are handled as Long.
            catch (JSONException e)
            {
                // A JSONException thrown by getLong here is not caught and ends the whole walk.
                childBuilder = builder.on(jsonArray.getLong(i),
                                          null);
                if (childBuilder != null)
                    builder.onLongResult(childBuilder.getResult(builder));
            }
        }
        return builder.getResult(parentBuilder);
    }

    public static void merge(JSONObject to, JSONObject from)
    {
        for (Object entry : from.entrySet())
        {
            // Shallow merge: a key already in to is overwritten by the value from from, and nested
            // objects are replaced whole, not merged.
            to.put(((Map.Entry) entry).getKey(),
                   ((Map.Entry) entry).getValue());
        }
    }

    public static void merge(JSONArray to, Object from)
    {
        // A JSONArray source is flattened one level into to. Any other value, including a
        // JSONObject, is appended as a single element.
        if (from instanceof JSONArray)
        {
            for (Object e : (JSONArray) from)
            {
                to.add(e);
            }
        }
        else
        {
            to.add(from);
        }
    }

    public static String fileToString(String fileName)
    {
        try
        {
            final FileInputStream input = new FileInputStream(fileName);
            final byte[] fileData = new byte[input.available()];
            input.read(fileData);
            input.close();
            // Bytes are decoded as UTF-8 whatever the platform default charset.
            return new String(fileData, "UTF-8");
        }
        catch (Exception e)
        {
            e.getStackTrace();
            // Any I/O or decoding failure is rethrown unchecked, so callers such as
            // processJSONFile need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses source from a path from the root JSON Object.
     */
    public static Object getSource(JSONObject rootSource, String[] sourcePath)
    {
        // Starts at segment 0. The private overload recurses one level per segment.
        return getSource(rootSource, sourcePath, 0);
    }

    private static Object getSource(JSONObject source, String[] sourcePath, int
            pathIndex)
    {
        final Object childSource = source.get(sourcePath[pathIndex]);
        // Every segment before the last must name a JSONObject, or the cast fails. A missing
        // intermediate key yields null and fails on the next lookup, and an empty path fails on
        // sourcePath[0]. Example: path {"a","b"} on {"a":{"b":5}} returns 5, and path {"a"}
        // returns the object {"b":5}.
        return pathIndex < sourcePath.length - 1 ?
               getSource((JSONObject) childSource, sourcePath, pathIndex + 1) :
               childSource;
    }
}
