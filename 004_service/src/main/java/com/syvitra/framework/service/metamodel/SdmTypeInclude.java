/*
 * Records that a compound type includes another type, limited to given containers and checked
 * against filter-option qualifiers. The constructor resolves container names to tag names and
 * validates the qualifiers against the registered filters. It then queues the canonical target
 * type name in ServiceMetamodelHelper, keyed by this include, and leaves sdmType for other code to
 * fill in.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.util.HashSet;
import java.util.Set;

public final class SdmTypeInclude {
	public final String sdmCompoundTypeName;
	public final Set<String> tagNames; // null if empty
	public SdmType sdmType;

	public SdmTypeInclude(
	String sdmCompoundTypeName,
	String sdmTypeName,
	String[] containerNames,
	String[] qualifiers) {
		this.sdmCompoundTypeName = sdmCompoundTypeName;
		this.tagNames = getTagNames(containerNames);
		assertFilterOptions(qualifiers);
		ServiceMetamodelHelper.targetSdmTypeNamesBySdmTypeInclude.put(this, PathNameUtil.getCanonicalName(sdmTypeName));
	}
	
	private Set<String> getTagNames(String[] containerNames) {
		// A lone empty string means no containers and yields null; otherwise the tag names of
		// every known container are merged, and unknown containers are reported and skipped.
		if(containerNames.length == 1 && containerNames[0].length() == 0) {
			return null;
		} else {
			Set<String> tagNames = new HashSet<String>();
			for(String containerName : containerNames) {
				String[] names = ServiceMetamodelHelper.tagNamesBySdmName.get(containerName);
				if(names != null) {
					for(String name : names) {
						tagNames.add(name);
					}
				} else {
					ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": Wrong container name [" + containerName + "]");
				}
			}
			return tagNames;
		}
	}
	
	private Set<IFilterOption> assertFilterOptions(String[] qualifiers) {
		if(qualifiers.length == 1 && qualifiers[0].length() == 0) {
			return null;
		} else {
			Set<IFilterOption> filterOptions = new HashSet<IFilterOption>();
			next:
			for(String qualifier : qualifiers) {
				// The <FILTER_OPTION> prefix is optional, so "<FILTER_OPTION>x" and "x" look up
				// the same name.
				String filterOptionName = qualifier.startsWith("<FILTER_OPTION>") ? qualifier.substring("<FILTER_OPTION>".length()) : qualifier;
				// Only the first filter that knows the option name contributes its options
				for(SdmFilter sdmFilter : ServiceMetamodelHelper.sdmFilters.values()) {
					IFilterOption[] filterFilterOptions = sdmFilter.getFilterOptions(filterOptionName);
					if(filterFilterOptions == null) {
						continue;
					}
					for(IFilterOption filterOption : filterFilterOptions) {
						filterOptions.add(filterOption);
					}
					continue next;
				}
				// Reached only when no filter knows the name, because a match jumps straight to
				// the next qualifier.
				ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": Wrong filter option name [" + filterOptionName + "]");
			}
			return filterOptions;
		}
	}
}
