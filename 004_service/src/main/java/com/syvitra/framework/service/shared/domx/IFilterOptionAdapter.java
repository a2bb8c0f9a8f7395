/*
 * Holds filter options grouped by FilterOptionType. It can list the types whose defaults do not
 * apply, merge in another adapter and produce a copy.
 */
package com.syvitra.framework.service.shared.domx;

import com.syvitra.framework.service.dao.FilterOptionType;

public interface IFilterOptionAdapter {
	public void addFilterOption(FilterOptionType fot,IFilterOption fo);
	
	public IFilterOption[] getFilterOptions(FilterOptionType ot);
	
	public FilterOptionType[] getFilterOptionTypesWithNotApplicableDefaults();
	
	public void mergeWith(IFilterOptionAdapter af,boolean copyOccurance);
	
	public IFilterOptionAdapter copy();
}
