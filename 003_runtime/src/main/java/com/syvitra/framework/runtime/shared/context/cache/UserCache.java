/*
 * Caches, per named dom type, a map from id text to tag and a map from a filters-and-tags key to
 * grouped id lists, plus a flat map of string parameters. A type's slot is created only by
 * addTagsById. Every other per-type accessor looks the slot up and throws a RuntimeException when
 * it is missing, so addTagsById must run first for each type. IS_ENABLE is one static switch
 * shared by all instances.
 */
package com.syvitra.framework.runtime.shared.context.cache;

import com.syvitra.framework.runtime.db.SQLExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCache extends SQLExecutor {

  public static boolean IS_ENABLE = false;

  public class TypeCache {
    public Map<String, String> tagsById = new HashMap<String, String>();
    public Map<String, Map<String, List<Object>>> idsByFiltersAndTags = new HashMap<String, Map<String, List<Object>>>();
  }

  private Map<String, TypeCache> typeCachesByEntityTypeName = new HashMap<String, TypeCache>();
  private Map<String, String> paramValues = new HashMap<String, String>();

  public String getParamValue(String key) {
    return paramValues.get(key);
  }

  public void setParamName(String key, String value) {
    this.paramValues.put(key, value);
  }

  /**
   * Replaces any earlier tag map for the type rather than merging into it, and stores the caller's
   * map itself, so later changes to that map show through.
   */
  public void addTagsById(String domTypeName, Map<String, String> tagsById) {
    ensureTypeCache(domTypeName).tagsById = tagsById;
  }

  /**
   * Looks the tag up by id.toString(), so a Long 7 and the string "7" hit the same entry. A null
   * id returns null before the type check, but an unknown type still throws.
   */
  public String getTagById(String domTypeName, Object id) {
    if (id == null) {
      return null;
    }
    TypeCache typeCache = getTypeCache(domTypeName);
    return typeCache != null && typeCache.tagsById != null
        ? typeCache.tagsById.get(id.toString()) : null;
  }

  public Map<String, String> getTagsById(String domTypeName) {
    return getTypeCache(domTypeName).tagsById;
  }

  public Map<String, List<Object>> getIdsByTags(String domTypeName, String filtersAndTags) {
    Map<String, Map<String, List<Object>>> idsByTags = getTypeCache(domTypeName).idsByFiltersAndTags;
    return idsByTags != null ? idsByTags.get(filtersAndTags) : null;
  }

  public void setIdsByTags(String domTypeName, String filtersAndTags, Map<String, List<Object>> ids) {
    getTypeCache(domTypeName).idsByFiltersAndTags.put(filtersAndTags, ids);
  }

  private TypeCache getTypeCache(String domTypeName) {
    TypeCache typeCache = typeCachesByEntityTypeName.get(domTypeName);
    if (typeCache == null) {
      throw new RuntimeException("Type cache not found for dom type [" + domTypeName + "]");
    }
    return typeCache;
  }

  private TypeCache ensureTypeCache(String domTypeName) {
    TypeCache typeCache = typeCachesByEntityTypeName.get(domTypeName);
    if (typeCache != null) {
      return typeCache;
    }
    typeCachesByEntityTypeName.put(domTypeName, typeCache = new TypeCache());
    return typeCache;
  }

  public static void enable(boolean isEnable) {
    IS_ENABLE = isEnable;
  }
}
