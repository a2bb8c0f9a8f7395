/*
 * Derives a JSON header for a binding tree and gives each binding the ordinal of its column in
 * that header. getHeadersByTarget folds the tree into a sorted map: keys are a one-digit kind
 * prefix plus the target, and values are {label or nested map, ordinal}. setBindingOrdinals then
 * numbers each map level in key order and copies those numbers onto the bindings, and getHeader
 * turns the map into nested JSON arrays and objects. If two same-keyed collections conflict, or a
 * binding finds no entry, the root gets no header.
 */
package com.syvitra.framework.service.build;

import com.syvitra.framework.service.binding.Binding;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public abstract class HeaderSetter  {

	/**
	 * The digit prefixes fix the TreeMap order within a level: hidden collections, then
	 * attributes, then flattened paths, then collections, then upward collections.
	 */
	private static final String HIDDEN_COLLECTION_PREFIX = "0";
	private static final String ATTR_PREFIX = "1";
	private static final String PATH_PREFIX = "2";
	private static final String COLLECTION_PREFIX = "3";
	private static final String UP_COLLECTION_PREFIX = "4";

	public static void setHeader(Binding rootBinding) {
		SortedMap<String,Object[]> headersByTarget = getHeadersByTarget(rootBinding);
		if (headersByTarget == null) {
			return;
		}
		if (!setBindingOrdinals(rootBinding, null, headersByTarget)) {
			return;
		}
		rootBinding.ordinal = -2;
		rootBinding.header = getHeader(headersByTarget);
	}

	private static SortedMap<String,Object[]> getHeadersByTarget(Binding parentBinding) {
		SortedMap<String,Object[]> headersByTarget = new TreeMap<String,Object[]>();
		for (Binding binding : parentBinding.bindings) {
			if (binding.isGroup(parentBinding)) {
				continue;
			}
			if (binding.bindings == null || binding.isCoalesceBindings) {
				if (!binding.isAncestorCollectionHidden) {
					put(headersByTarget, ATTR_PREFIX + binding.target, binding.target);
				}
				continue;
			}
			SortedMap<String,Object[]> headers = getHeadersByTarget(binding);
			if (!binding.isCollection) {
				if (!binding.isAncestorCollectionHidden) {
					for (Map.Entry<String,Object[]> entry : headers.entrySet()) {
						Object header = entry.getValue()[0];
						String prefix = (binding.isHidden ? "" : binding.target + ".");
						// Child entries of a non-collection binding are lifted into this level
						// under 2 + target + "." + the child key without its prefix. For example,
						// target addr with child key 1city gives key 2addr.city and label
						// addr.city, while a hidden binding keeps the child's bare label.
						put(headersByTarget,
							PATH_PREFIX + binding.target + "." + entry.getKey().substring(1),
							(header instanceof String && prefix.length() > 0 &&
							 !((String)header).startsWith(prefix) ? prefix + header : header));
					}
				}
				continue;
			}
			String prefix = (binding.isHidden ?
				HIDDEN_COLLECTION_PREFIX:
				(binding.isUp ? UP_COLLECTION_PREFIX : COLLECTION_PREFIX));
			Object[] collectionDetail = headersByTarget.get(prefix + binding.target);
			// Collection bindings with the same kind and target share one entry, and their nested
			// maps are merged; any conflict makes this whole level null.
			if (collectionDetail == null) {
				put(headersByTarget, prefix + binding.target, headers);
			} else {
				if (!(collectionDetail[0] instanceof SortedMap)) {
					return null;
				}
				SortedMap<String,Object[]> mergedHeaders =
					merge((SortedMap<String,Object[]>)collectionDetail[0], headers);
				if (mergedHeaders == null) {
					return null;
				}
				put(headersByTarget, prefix + binding.target, mergedHeaders);
			}
		}
		return headersByTarget;
	}

	private static boolean setBindingOrdinals(
		Binding parentBinding, String parentTarget, SortedMap<String,Object[]> headersByTarget) {
		// Numbering stops at the first entry already numbered, so when the recursion for
		// non-collection paths revisits the same map, that map keeps its first numbering.
		setOrdinals(headersByTarget);
		for (Binding binding : parentBinding.bindings) {
			binding.ordinal = -2;
			if (binding.isGroup(parentBinding)) {
				continue;
			}
			if (binding.bindings == null || binding.isCoalesceBindings) {
				if (binding.isAncestorCollectionHidden) {
					continue;
				}
				// A leaf at the top of a level looks up its 1-prefixed key, and a leaf inside a
				// flattened path looks up its 2-prefixed path key; a missing entry aborts the
				// whole pass.
				Object[] detail = headersByTarget.get(
					(parentTarget == null ? ATTR_PREFIX : PATH_PREFIX + parentTarget + ".") + binding.target);
				if (detail == null) {
					return false;
				}
				setBindingOrdinals(binding, (Integer)detail[1]);
				continue;
			}
			if (!binding.isCollection) {
				if (!binding.isAncestorCollectionHidden) {
					setBindingOrdinals(binding,
						(parentTarget == null ? "" : parentTarget + ".") + binding.target, headersByTarget);
				}
				continue;
			}
			String prefix = (binding.isUp ? UP_COLLECTION_PREFIX : COLLECTION_PREFIX);
			Object[] detail = headersByTarget.get(prefix + binding.target);
			// A collection's entry is looked up first under its visible prefix, then under the
			// hidden one. Its size is the entry count of its nested map, whose own numbering
			// restarts at zero.
			if (detail == null) {
				prefix = HIDDEN_COLLECTION_PREFIX;
				detail = headersByTarget.get(prefix + binding.target);
				if (detail == null) {
					return false;
				}
			}
			binding.ordinal = (Integer)detail[1];
			binding.size = ((SortedMap<String,Object[]>)detail[0]).size();
			setBindingOrdinals(binding, null,
				(SortedMap<String,Object[]>)headersByTarget.get(prefix + binding.target)[0]);
		}
		return true;
	}

	/**
	 * All leaves under a coalesced binding share one ordinal, and the inner nodes get -2.
	 */
	private static void setBindingOrdinals(Binding binding, int ordinal) {
		if (binding.bindings == null) {
			binding.ordinal = ordinal;
			return;
		}
		binding.ordinal = -2;
		for (Binding childBinding : binding.bindings) {
			if (childBinding.bindings == null) {
				childBinding.ordinal = ordinal;
			} else {
				setBindingOrdinals(childBinding, ordinal);
			}
		}
	}

	private static void setOrdinals(SortedMap<String,Object[]> headersByTarget) {
		int i = 0;
		for (Object[] detail : headersByTarget.values()) {
			// Ordinals are positions in the sorted map, so upward collections still take a number
			// even though getHeader leaves them out.
			if ((Integer)detail[1] != -1) {
				return;
			}
			detail[1] = i++;
		}
	}

	private static SortedMap<String,Object[]> merge(
			SortedMap<String,Object[]> map1, SortedMap<String,Object[]> map2) {
		for (Map.Entry<String,Object[]> entry : map2.entrySet()) {
			String key = entry.getKey();
			// Keys missing from map1 are added. Two labels must be equal, a label never matches a
			// nested map, and two nested maps are merged recursively; map1 is changed in place.
			Object[] value1 = map1.get(key);
			Object[] value2 = entry.getValue();
			if (value1 == null) {
				map1.put(key, value2);
			} else if (value1[0] instanceof String || value2[0] instanceof String) {
				if (!value1[0].equals(value2[0])) {
					return null;
				}
			} else {
				SortedMap<String,Object[]> merged =
					merge((SortedMap<String,Object[]>)value1[0], (SortedMap<String,Object[]>)value2[0]);
				if (merged == null) {
					return null;
				}
				value1[0] = merged;
				map1.put(key, value1);
			}
		}
		return map1;
	}

	private static JSONArray getHeader(SortedMap<String,Object[]> headersByTarget) {
		JSONArray header = new JSONArray();
		for (Map.Entry<String,Object[]> entry : headersByTarget.entrySet()) {
			Object value = entry.getValue()[0];
			if (value instanceof String) {
				header.add(value);
			} else if (entry.getKey().startsWith(UP_COLLECTION_PREFIX)) {
				// skip
			} else if (entry.getKey().startsWith(HIDDEN_COLLECTION_PREFIX)) {
				// Because 0 sorts first, a hidden collection is reached before any other entry,
				// and its nested header is returned as this whole level's header.
				return getHeader((SortedMap<String,Object[]>)value);
			} else {
				// A visible collection becomes an object that maps its target (the key without its
				// prefix) to the nested header.
				JSONObject o = new JSONObject();
				o.put(entry.getKey().substring(1), getHeader((SortedMap<String,Object[]>)value));;
				header.add(o);
			}
		}
		return header;
	}

	private static void put(SortedMap<String,Object[]> headersByTarget, String key, Object value) {
		headersByTarget.put(key, new Object[]{value, -1});
	}
}
