package com.syvitra.framework.service.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ws.rs.core.MultivaluedMap;

public abstract class JSONUtil {

	private static final String DOUBLE_QUOTE = "\"";
	private static final String COLON = ":";
	private static final String COMMA = ",";
	/**
	 * Order matters. The backslash is doubled first so the backslashes added by later entries are
	 * not doubled again. "\r\n" is replaced before "\n" so a Windows line break becomes a single
	 * "\n" escape.
	 */
	private static final String[][] ESCAPE_MAP = { { "\\", "\\\\" },
			{ DOUBLE_QUOTE, "\\" + DOUBLE_QUOTE },
			{ "\r\n", "\\n" }, { "\n", "\\n" } };

	/******************************************** Object related functions *********************************************************/

	public static final StringBuilder createJSONObject() {
		return new StringBuilder("{}");
	}

	/******************************************** Array related functions *********************************************************/

	public static final StringBuilder createJSONArray() {
		return new StringBuilder("[]");
	}

	public static boolean isJSONArray(Object object) {
		StringBuilder builder;
		return (object instanceof StringBuilder
				&& (builder = (StringBuilder) object).charAt(0) == '['
				&& (builder.charAt(builder.length() - 1) == ']'));
	}

	public static boolean isJSONObject(Object object) {
		StringBuilder builder;
		return (object instanceof StringBuilder
				&& (builder = (StringBuilder) object).charAt(0) == '{'
				&& (builder.charAt(builder.length() - 1) == '}'));
	}

	/******************************************** Put related functions *********************************************************/

	public static final void putx(StringBuilder json, String name, Object value) {
		// Only Strings are quoted and escaped; any other value is written raw by put.
		if (value instanceof String)
			putString(json, name, (String) value);
		else
			put(json, name, value);

	}

	public static final void put(StringBuilder json, String name, Object value) {
		char closingBracket = putName(json, name);
		// The value goes in through its toString without quotes or escaping, so another builder
		// made here can be nested as an object or array value.
		json.append(value).append(closingBracket);
	}

	public static final void putString(StringBuilder json, String name,
			String value) {
		char closingBracket = putName(json, name);
		json.append(DOUBLE_QUOTE).append(escape(value))
				.append(DOUBLE_QUOTE)
				.append(closingBracket);
	}

	/******************************************** Add related functions ********************************************************/

	public static final void add(StringBuilder json, Object value) {
		char closingBracket = startAppend(json);
		json.append(value).append(closingBracket);
	}

	public static final void addString(StringBuilder json, String value) {
		char closingBracket = startAppend(json);
		json.append(DOUBLE_QUOTE).append(escape(value))
				.append(DOUBLE_QUOTE)
				.append(closingBracket);
	}

	public static final String getStringValue(String value) {
		return new StringBuilder(DOUBLE_QUOTE).append(value).append(
				DOUBLE_QUOTE).toString();
	}

	/******************************************** Name related functions ********************************************************/

	private static final char putName(StringBuilder json, String name) {
		char closingBracket = startAppend(json);
		appendNameExt(json, name);
		return closingBracket;
	}

	private static void appendNameExt(StringBuilder json, String name) {
		json.append(DOUBLE_QUOTE).append(name).append(DOUBLE_QUOTE)
				.append(COLON);
	}

	/******************************************** Merge related functions *********************************************************/

	public static final void merge(StringBuilder json1, StringBuilder json2) {
		char closingBracket1 = startAppend(json1);
		// json2 must be the same kind of container as json1, judged by its last character. Its
		// content without the brackets is appended after json1's entries.
		if (closingBracket1 != json2.charAt(json2.length() - 1))
			throw new RuntimeException("Cannot merge");
		if (json2.length() > 2)
			json1.append(json2.substring(1, json2.length() - 1)).append(
					closingBracket1);
		else
			json1.append(closingBracket1);
	}

	/******************************************** Get related functions *********************************************************/

	public static final Object getValue(String json, String name, Class<?> javaType) {
		// The value runs from just past "name": up to the next comma, or up to but not including
		// the final character. Example: for {"a":5,"b":7} and "b", the text "7" is converted. The
		// first match anywhere in the string wins, nested levels included, and a value containing
		// a comma is cut at that comma.
		int index = getIndexOfValue(json, name);
		if (index == -1)
			return null;
		int end = json.indexOf(COMMA, index);
		if (end == -1)
			end = json.length() - 1;
		return To.fromString(json.substring(index, end), javaType);
	}

    public static final String replaceValue(String json, String name, Object value, Class<?> javaType) {
        int index = getIndexOfValue(json, name);
        if (index == -1)
            return json;
        int end = json.indexOf(COMMA, index);
        if (end == -1)
            end = json.length() - 1;
        // Uses the same span as getValue. The new value is spliced in through its toString,
        // without quotes or escaping.
        return json.substring(0, index) + value + json.substring(end);
    }

    public static String delete(String json, String name) {
        int index = getIndexOf(json, name);
        if (index == -1)
            return json;

        // When the removed entry is the last one, the comma before it goes instead. Example:
        // deleting "b" from {"a":1,"b":2} finds index 7 with no comma after it, so end is 12 and
        // index moves back to 6, giving {"a":1}. Otherwise the comma after the value is removed
        // with it.
        int end = json.indexOf(COMMA, index);
        if (end == -1) {
            end = json.length() - 1;
            if (index > 0 && json.charAt(index - 1) == ',')
                index -= 1;
        } else
            end += 1;

        return json.substring(0, index) + json.substring(end);
    }

    /**
     * Removes the closing bracket so an entry can go in before it, and returns it for the caller
     * to put back. A comma is added only when content remains after the opening bracket: "{}"
     * becomes "{", while {"a":1} becomes {"a":1, before the next entry. Every builder passed here
     * must end in its closing bracket.
     */
    private static final char startAppend(StringBuilder json) {
		try {
			char closingBracket = json.charAt(json.length() - 1);
			json.setLength(json.length() - 1);
			if (json.length() != 1)
				json.append(COMMA);
			return closingBracket;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/******************************************** Misc functions ********************************************************/

	public static final boolean isEmpty(StringBuilder result) {
        // Length 2 means only the brackets remain, as in "{}" or "[]".
        return result.length() == 2;
	}

	public static final void clear(StringBuilder result) {
		// Keeps the container type: anything not opened with '{' is reset to an array.
		char openBracket = result.charAt(0);
		result.setLength(0);
		if (openBracket == '{')
			result.append("{}");
		else
			result.append("[]");
	}

	private static int getIndexOf(String json, String name) {
        if (json == null || name == null)
            return -1;
        StringBuilder builder = new StringBuilder();
        appendNameExt(builder, name);
        return json.indexOf(builder.toString());
    }

	private static int getIndexOfValue(String json, String name) {
		if (json == null || name == null)
			return -1;
		StringBuilder builder = new StringBuilder();
		appendNameExt(builder, name);
        // The result is the position just past the colon of "name":, that is, the match position
        // plus the name length plus 3.
        int index = getIndexOf(json, name);
        if (index == -1)
            return -1;
        else
            return index + builder.length();
	}

	public static String escape(String value) {
		if (value == null)
			return null;

		for (String[] entry : ESCAPE_MAP)
			value = value.replace(entry[0], entry[1]);

		return value;
	}

	/** This method reads a JSON String and returns a Map of key,value pair
	 * For example, JSON String :
	 * [
            {
                "field": {
                    "flag": "2",
                    "id": "4224",
                    "category": "cobrand",
					"value": "test"
                }
            },
            {
                "field": {
                    "flag": "2",
                    "id": "21642",
                    "category": "contactinfo",
                    "value": "test2"
                }
            }
          ]
          Returns Map with following key value pairs:
          {[0].field.flag = 2,
           [0].field.id = 4224,
           [0].field.category = cobrand,
           [0].field.value = test,        
           [1].field.flag = 2,
           [1].field.id = 21642,
           [1].field.category = contactinfo,
           [1].field.value = test2} 
	 */
	public static Map<String, String> getMapFromJson(String requestKey,
			String jsonRequest) {
		Map<String, String> output = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		// Parse failures are logged and an empty map is returned. requestKey is not used.
		try {
			JsonNode node;

			node = mapper.readTree(jsonRequest);
			StringBuffer path = new StringBuffer();
			HashMap<String, String> jsonMap = new HashMap<String, String>();
			populateNodeMap(node, path, jsonMap);
			return jsonMap;
		} catch (JsonProcessingException jsonProcessingException) {
			MessageController.log("abcd", 34L, "JsonProcessing Exception"
					+ jsonProcessingException.getMessage(),
					18);
		} catch (IOException ioException) {
			MessageController.log(
					"", 34L,
					"JsonProcessing IOException" + ioException.getMessage(),
					18);
		}
		return output;

	}

	/** This method reads a JsonNode and populates the JsonMap keeping the
	 * path intact.
	 * 
	 * @param node
	 *            : JsonNode of a json string
	 * @param path
	 *            : String object to keep track of the path
	 * @param jsonMap
	 *            : Map with the path as key and the value as value. All other
	 *            values should be ignored except Text node value.
	 */

	private static void populateNodeMap(JsonNode node, StringBuffer path,
			HashMap<String, String> jsonMap) {
		// Checking the type of the node
		JsonNodeType nodeType = node.getNodeType();
		if (nodeType == JsonNodeType.ARRAY) {
			// If it is ArrayNode iterating thru all the elements
			Iterator<JsonNode> datasetElements = node.iterator();
			// Captured before the first element so each element's path restarts from the array's
			// own prefix, giving "[0]." and then "[1].".
			String temppath = path.toString();
			int count = 0;
			while (datasetElements.hasNext()) {
				JsonNode datasetElement = datasetElements.next();
				path.append("[" + count + "].");
				populateNodeMap(datasetElement, path, jsonMap);
				path = new StringBuffer(temppath);
				count++;
			}

		} else if (nodeType == JsonNodeType.OBJECT) {
			// If it is an ObjectNode then iterating thru all the key and value
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {

				Map.Entry<String, JsonNode> nextNode = fields.next();
				// Handling the scenario where the value of the node is not a
				// leaf node
				if (nextNode.getValue().isContainerNode()) {

					// Extend the path with the key and a trailing period,
					// then cut it back after descending
					path.append(nextNode.getKey() + ".");
					populateNodeMap(nextNode.getValue(), path, jsonMap);
					// Keeps only what precedes the last occurrence of key + ".". This also
					// discards anything the recursive call appended to the shared buffer.
					path = new StringBuffer(path.substring(0, path
							.lastIndexOf(nextNode.getKey() + ".")));
				} else {
					// Numbers and booleans are stored in their text form; only leaf values become
					// map entries.
					String value = nextNode.getValue().asText();
					if (value != "") {
						// Removing trailing period '.' if any
						jsonMap.put(trunc(path + nextNode.getKey()), value);
					}
				}

			}
		} else {
			String value = node.asText();
			if (value != "") {
				// Removing trailing period '.' if any
				jsonMap.put(trunc(path.toString()), value);
			}
		}
	}

	private static String trunc(String text) {
		// Drops one trailing period, so a scalar array element at path "[0]." is stored under
		// "[0]".
		if (text.charAt(text.length() - 1) == '.') {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	/**
	 * To Create a Multivalued Map of field ids and values from a flattened JSON map
	 * @param fileName
	 * @param extFileName
	 * @param jsonMap
	 * @return MultivaluedMap
	 */
	public static MultivaluedMap<String, String> populateMultiMap(String fileName, String extFileName, Map<String, String> jsonMap) {

		String dirName = "";
		MultivaluedMapImpl pathMap = new MultivaluedMapImpl();
		MultivaluedMapImpl valueMap = new MultivaluedMapImpl();
		MultivaluedMapImpl idValueMap = new MultivaluedMapImpl();
		String key = null;
		String value = null;
		byte [] encoded = null;
		DAPI dapi=null;
		dapi = DAPIManager.getDAPI(extFileName);

		Set<String> keys = getKeys(dapi.getSrcQuery());
		// Sorting groups the entries of each index together and, within one index, puts ".id"
		// before ".value". Index order is textual, so "[10]" sorts before "[2]".
		Map<String, String> sortedMap = new TreeMap<String, String>(jsonMap);
		Map<Long, Integer> keyPositionMap = new HashMap<Long, Integer>();
		int i =0;

		for (Map.Entry<String, String> e : sortedMap.entrySet()) {
			key = e.getKey();
			// Example: "[1].field.id" gives start 0, end 2, prefix "" and suffix "field.id", so
			// finalKey is "field.id". Only finalKeys named inside brackets in the source query are
			// kept.
			int start = key.lastIndexOf("[");
			int end = key.lastIndexOf("]");
			// if character is [<num>].key , ex: [0].langId
			if (key.length() - end >= 2 && start != -1 && end != -1) {
				// if key is of pattern boptions[0].[0].value, skip past the earlier "]."
				int penalty = key.substring(0,start).lastIndexOf("]");
				penalty = (penalty == -1) ? 0 : penalty + 2;
				// extracting leaf element in path as in the case of field.value
				// it is "field"
				String prefix = key.substring(penalty, start);
				// extracting key and index as in the case of field.value it is
				// ".value"
				String suffix = key.substring(end + 2, key.length());

				// concatenate both prefix and suffix
				String finalKey = prefix + suffix;

				if (!keys.contains(finalKey.trim())) {
					continue;
				}
				// A key whose suffix is exactly "id" is kept only if the same path ending in
				// "value" is also present.
				String beforeKey = key.substring(0, key.indexOf(suffix))+"value";
				if (suffix.equals("id") && ! sortedMap.containsKey(beforeKey)) {
					continue;
				}
				
				
				value = e.getValue();
				valueMap.add(finalKey, value);

				if (pathMap.getFirst(prefix) == null
						|| !pathMap.getFirst(prefix)
								.equals(finalKey)) {
					// adding elements in Map pathMap for keeping tract where
					// multivalued nodes are presented. Added the prefix
					pathMap.add(prefix, finalKey);
				}
				
				if(key.endsWith(".id") && sortedMap.get(key.replace("id", "value"))!=null)
				{
					// Each id with a matching value gets the next position i. That position later
					// indexes the "field.value" list, so the pairing relies on both being
					// collected in the same sorted order. The id must parse as a long, and a
					// repeated id keeps its last position.
					keyPositionMap.put(Long.valueOf(value), i++);
				}

			}
		}
		// Ordering by numeric id sets the order of the returned pairs.
		Map<Long, Integer> sortedPositionMap = new TreeMap<Long, Integer>(keyPositionMap);

		for (Map.Entry<Long, Integer> e : sortedPositionMap.entrySet()) {
			String idkey = e.getKey() + "";
			Integer position = e.getValue();
			String cred = null;
			if (valueMap.get("field.value") != null && valueMap.get("field.value").size() > position) {
				cred = valueMap.get("field.value").get(position);
			}
			if(cred != null && cred.contains(","))
			{
				cred = cred.replace(",", "%5C");
			}
			// An id is emitted only when a value exists at its position. The result holds only
			// "field.id" and "field.value".
			if (cred != null) {
				idValueMap.add("field.id", idkey);
				idValueMap.add("field.value",cred);
			}
		}

		String outerKey = null;

		for (Iterator<String> it1 = pathMap.keySet().iterator(); it1.hasNext();) {

			outerKey = it1.next();
			Integer occur = pathMap.get(outerKey).size();

			if (occur < 2) {
				continue;
			}

			String theKey = null;
			Integer occurInMult = 0;
			Integer nextOccurInMult = 0;

			for (Iterator<String> it = valueMap.keySet().iterator(); it.hasNext();) {

				theKey = it.next();
				if (!theKey.startsWith(outerKey)) {
					continue;
				}

				nextOccurInMult = valueMap.get(theKey).size();
				if (occurInMult.intValue() != 0 && occurInMult != nextOccurInMult) {
					occurInMult = nextOccurInMult;
				}
			}
		}
		return idValueMap;
	}
	
	/**
	 * To Create a Multivalued Map from a flattened JSON map
	 * @param fileName
	 * @param extFileName
	 * @param jsonMap
	 * @return MultivaluedMap
	 */
	public static MultivaluedMap<String, String> populateMultiMapForAccVer(String fileName, String extFileName, Map<String, String> jsonMap) {

		MultivaluedMapImpl result = new MultivaluedMapImpl();
		String key = null;
		String value = null;
		DAPI dapi=null;
		dapi = DAPIManager.getDAPI(extFileName);

		Set<String> keys = getKeys(dapi.getSrcQuery());
		Map<String, String> sortedMap = new TreeMap<String, String>(jsonMap);

		for (Map.Entry<String, String> e : sortedMap.entrySet()) {
			key = e.getKey();
			value = e.getValue();
			// Id entries pass through under their full path, without the query-key filter.
			if(key.endsWith(".id"))
			{
				result.add(key, value);
				continue;
			}
			int start = key.lastIndexOf("[");
			int end = key.lastIndexOf("]");
			// if character is [<num>].key , ex: [0].langId 
			if (key.length() - end >= 2 && start != -1 && end != -1) {
				// if key is of pattern boptions[0].[0].value, skip past the earlier "]."
				int penalty = key.substring(0,start).lastIndexOf("]");
				penalty = (penalty == -1) ? 0 : penalty + 2;
				// extracting leaf element in path as in the case of field.value
				// it is "field"
				String prefix = key.substring(penalty, start);
				// extracting key and index as in the case of field.value it is
				// ".value"
				String suffix = key.substring(end + 2, key.length());
				String finalKey = prefix + suffix;
	
				// Other entries are reduced to prefix plus suffix, so "[0].field.value" becomes
				// "field.value", and are kept only when the query names that key.
				if (keys.contains(finalKey.trim())) {
					result.add(finalKey, value);
				}
			}
		}
		return result;
	}

	/**
	 * Collects the text inside each [...] pair of the query, skipping contents over 50 characters.
	 * Example: "[t field.value]" yields "field.value".
	 */
	public static Set<String> getKeys(String s) {
		int start = s.indexOf("[");
		String key = null;
		Set<String> keys = new HashSet<String>();
		while (start != -1) {
			int end = s.indexOf("]", start);
			// If no "]" follows the last "[", end is -1 and the scan stops.
			if (start > end) {
				break;
			}
			key = s.substring(start + 1, end);
			// The scan position is advanced before the length check, so a skipped key still moves
			// it on.
			start = s.indexOf("[", start + 1);
			if (key.length() > 50) {
				continue;
			}
			// When the brackets hold a space, the second word is taken as the key.
			if (key.contains(" ")) {
				key = key.split(" ")[1];
			}
			keys.add(key.trim());
		}
		return keys;
	}
}
