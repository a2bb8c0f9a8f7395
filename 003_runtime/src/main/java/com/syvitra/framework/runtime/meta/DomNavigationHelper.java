/*
 * Finds and caches, for a target entity, the shortest single-valued navigation path from each
 * other entity that can reach it. Starting at the target, a recursive walk visits each entity
 * listed as inversely associated with the current one, steps back over that entity's reverse
 * association, and extends the path name. Results go into a static two-level cache keyed by target
 * and then source entity name, so later lookups for the same target reuse the stored map.
 */
package com.syvitra.framework.runtime.meta;

import com.syvitra.framework.runtime.annotation.ExcludeFromAutoNavigation;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.metamodel.Attribute;

public abstract class DomNavigationHelper {

	// cached auto navigation paths by 'to' entity name, then by 'from' entity name
	// path name is a child attribute name relative to parent name
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, String>> pathsByToFromEntityName = new ConcurrentHashMap<>();

	/**
	 * Returns null when the source entity has no qualifying path to the target.
	 */
	public static String getPathName(String fromName, String toName) {

		Map<String, String> paths = getPathsByFromEntityNames(toName);

		return paths != null ? paths.get(fromName) : null;
	}

	public static Map<String, String> getPathsByFromEntityNames(String targetEntityName) {

		ConcurrentHashMap<String, String> pathsByFromEntityName = pathsByToFromEntityName.get(targetEntityName);
		if (pathsByFromEntityName != null)
			return pathsByFromEntityName;

		// for every entity type find path to the other entity type (if such path
		// exists)
		pathsByFromEntityName = new ConcurrentHashMap<>();
		// The walk starts at the target with no path name and no visited names; the filled map is
		// cached before it is returned.
		buildEntityPaths(MetamodelHelper.getEntityType(targetEntityName), targetEntityName, null, null,
				pathsByFromEntityName);
	
		pathsByToFromEntityName.put(targetEntityName, pathsByFromEntityName);

		return pathsByFromEntityName;
	}

	private static void buildEntityPaths(MetamodelHelper.EntityTypeExt parentEntity, String parentEntityName,
			String parentPathName, String parentEntityNamePath, ConcurrentHashMap<String, String> paths) {

		for (String entityName : parentEntity.virtualInverseAssociatedEntityNames) {

			// Skips entities already on the current chain of visited names, which stops cycles in
			// the association graph from recursing forever.
			if (PathNameUtil.isNameContainedInPathName(entityName, parentEntityNamePath))
				continue;

			MetamodelHelper.EntityTypeExt entity = MetamodelHelper.getEntityType(entityName);
			Attribute<?, ?> reverseAssociation = MetamodelHelper.getAssociation(entity.type,
					parentEntity.type.getJavaType());

			// Follows a reverse association only if it exists, is single-valued and its getter
			// lacks ExcludeFromAutoNavigation; the cast assumes the Java member is a method.
			if (!(reverseAssociation == null || reverseAssociation.isCollection() || ((Method) reverseAssociation
					.getJavaMember()).getAnnotation(ExcludeFromAutoNavigation.class) != null)) {

				String pathName = PathNameUtil.prepandToPathName(reverseAssociation.getName(), parentPathName);
				String entityNamePath = PathNameUtil.prepandToPathName(parentEntityName, parentEntityNamePath);

				setEntityPath(entityName, pathName, paths);
				buildEntityPaths(entity, entityName, pathName, entityNamePath, paths);
			}
		}
	}

	private static void setEntityPath(String entityName, String pathName,
			ConcurrentHashMap<String, String> paths) {

		String existingPathName = paths.get(entityName);

		if (existingPathName != null) {
			if (pathName != null) {
				// Keeps the shorter path by string length, so a 7-character path replaces a
				// 10-character one, and on equal length the path found first stays.
				if (existingPathName.length() > pathName.length())
					paths.put(entityName, pathName);
			}

		} else {
			if (pathName != null)
				paths.put(entityName, pathName);
		}
	}

	
}
