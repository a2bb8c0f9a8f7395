/*
 * Keeps one-, two- or three-level nested maps whose leaf values are lists, so one key path can
 * collect several values. put walks the levels and creates any missing HashMap or ArrayList on the
 * way. get and getSingle walk the same levels read-only and return null as soon as a level is
 * absent. remove drops a whole leaf list and then prunes each child map left empty.
 */
package com.syvitra.framework.runtime.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides util methods for manipulating with maps.
 *
 */
public class MapUtil {

    @SuppressWarnings("unchecked")
	public static List get(Map map, Object key) {
    	// A missing key and a null map both give null, never an empty list.
    	return map == null ? null : (List) map.get(key);
    }

    @SuppressWarnings("unchecked")
	public static Object getSingle(Map map, Object key) {
    	if (map == null)
    		return null;
    	List list = (List) map.get(key);
    	// Only the first element is returned; a missing or empty list gives null.
    	return list == null || list.size() == 0 ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
	public static List get(Map map, Object key1, Object key2) {
    	// getMap passes null down when key1 is absent, and get then returns null.
    	return get(getMap(map, key1), key2);
    }

    @SuppressWarnings("unchecked")
	public static Object getSingle(Map map, Object key1, Object key2) {
    	return getSingle(getMap(map, key1), key2);
    }

    @SuppressWarnings("unchecked")
	public static List get(Map map, Object key1, Object key2, Object key3) {
    	return get(getMap(getMap(map, key1), key2), key3);
    }

    @SuppressWarnings("unchecked")
	public static Object getSingle(Map map, Object key1, Object key2, Object key3) {
    	return getSingle(getMap(getMap(map, key1), key2), key3);
    }

    @SuppressWarnings("unchecked")
	private static Map getMap(Map map, Object key) {
    	// The value stored under key must itself be a Map, or the cast throws ClassCastException.
    	return map == null ? null : (Map) map.get(key);
    }

    @SuppressWarnings("unchecked")
    public static void put(Map map, Object key, Object value) {
    	// Unlike the getters, map must not be null here.
    	List childList = (List) map.get(key);
    	if (childList == null)
    		map.put(key, childList = new ArrayList());
    	// Values are appended, not replaced: put(m,"a",1) twice leaves m = {a=[1,1]}.
    	childList.add(value);
    }

    @SuppressWarnings("unchecked")
    public static void put(Map map, Object key1, Object key2, Object value) {
    	Map childMap = (Map) map.get(key1);
    	if (childMap == null)
    		map.put(key1, childMap = new HashMap());
    	put(childMap, key2, value);
    }

    @SuppressWarnings("unchecked")
    public static void put(Map map, Object key1, Object key2, Object key3, Object value) {
    	Map childMap = (Map) map.get(key1);
    	if (childMap == null)
    		map.put(key1, childMap = new HashMap());
    	put(childMap, key2, key3, value);
    }

    @SuppressWarnings("unchecked")
    public static void remove(Map map, Object key1, Object key2) {
    	Map childMap = (Map) map.get(key1);
        if (childMap == null)
        	return;
        // This drops the entire list under key2, not a single value.
        childMap.remove(key2);
        if (childMap.isEmpty())
        	map.remove(key1);
    }

    @SuppressWarnings("unchecked")
    public static void remove(Map map, Object key1, Object key2, Object key3) {
    	Map childMap = (Map) map.get(key1);
        if (childMap == null)
        	return;
        // The inner level is pruned first, so an emptied middle map also removes key1 from the
        // outer map.
        remove(childMap, key2, key3);
        if (childMap.isEmpty())
        	map.remove(key1);
    }
}
