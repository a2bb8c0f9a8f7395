/*
 * Collects filter options per FilterOptionType, plus the set of types whose defaults must not be
 * applied, and combines such collections. addFilterOption records either an option or, when given
 * null, the type's opt-out of defaults, and the two getters read these back. mergeWith folds
 * another adapter into this one, either replacing option arrays per type or concatenating them.
 * copy builds a new adapter through a replacing merge.
 */
package com.syvitra.framework.service.build;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.shared.domx.IFilterOption;
import com.syvitra.framework.service.shared.domx.IFilterOptionAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FilterOptionAdapter implements IFilterOptionAdapter {
	private Map<FilterOptionType,IFilterOption[]>
		filterOptionsByFilterOptionJavaType = new HashMap<FilterOptionType,IFilterOption[]>();
	private Set<FilterOptionType> isNotApplyDefaultForFilterOptionType = new HashSet<FilterOptionType>();
	public FilterOptionAdapter() {
	}
	/**
	 * The copy shares option arrays with the source by reference, because this constructor merges
	 * shallowly.
	 */
	private FilterOptionAdapter(FilterOptionAdapter filterOptionAdapter) {
			mergeWith(filterOptionAdapter, false);
	}
	public void addFilterOption(FilterOptionType filterOptionType, IFilterOption filterOption) {
		if (filterOption != null) {
			// An option is kept only when the type's option-filter map has an entry for it;
			// otherwise the call does nothing. A kept option replaces, rather than extends, any
			// array stored earlier for the type.
			if (filterOptionType.getOptionFiltersByFilterOption().get(filterOption) != null) {
				filterOptionsByFilterOptionJavaType.put(filterOptionType, new IFilterOption[]{filterOption});
			}
		} else {
			isNotApplyDefaultForFilterOptionType.add(filterOptionType);
		}
	}
	public IFilterOption[] getFilterOptions(FilterOptionType filterOptionType) {
		return filterOptionsByFilterOptionJavaType.get(filterOptionType);
	}
	public FilterOptionType[] getFilterOptionTypesWithNotApplicableDefaults() {
		return isNotApplyDefaultForFilterOptionType.toArray(
			new FilterOptionType[isNotApplyDefaultForFilterOptionType.size()]);
	}
	public void mergeWith(IFilterOptionAdapter filterOptionAdapter, boolean isDeep) {
		if (filterOptionAdapter == null) {
			return;
		}
		// The argument is cast to FilterOptionAdapter throughout, so any other
		// IFilterOptionAdapter implementation throws ClassCastException.
		if (this.isNotApplyDefaultForFilterOptionType == null) {
			this.isNotApplyDefaultForFilterOptionType =
				((FilterOptionAdapter)filterOptionAdapter).isNotApplyDefaultForFilterOptionType;
		} else {
			this.isNotApplyDefaultForFilterOptionType.addAll(
				((FilterOptionAdapter)filterOptionAdapter).isNotApplyDefaultForFilterOptionType);
		}
		if (!isDeep) {
			// Shallow merge: the other adapter's arrays overwrite ours per type and are shared by
			// reference, not copied.
			filterOptionsByFilterOptionJavaType.putAll(
				((FilterOptionAdapter)filterOptionAdapter).filterOptionsByFilterOptionJavaType);
		} else {
			for (Map.Entry<FilterOptionType,IFilterOption[]> entry :
					((FilterOptionAdapter)filterOptionAdapter).filterOptionsByFilterOptionJavaType.entrySet()) {
				this.filterOptionsByFilterOptionJavaType.put(entry.getKey(),
					ArrayUtil.mergeArrays(IFilterOption.class,
						this.filterOptionsByFilterOptionJavaType.get(entry.getKey()), entry.getValue()));
			}
		}
	}
	public IFilterOptionAdapter copy() {
		return new FilterOptionAdapter(this);
	}
}
