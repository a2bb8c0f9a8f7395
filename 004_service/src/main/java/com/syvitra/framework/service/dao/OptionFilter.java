/*
 * Pairs a filter option with a criteria and three fixed flags (copied, disjunctive, ignore),
 * keeping only the criteria changeable. The overloaded constructors all chain to the five-argument
 * one, with each omitted flag set to false. The merge method creates or extends another filter's
 * criteria from this one's criteria through FilterOptionType.copy and then logs the result through
 * FilterOptionHandler. The nested holder ties one filter option to a single filter plus filters
 * keyed by tag name.
 */
package com.syvitra.framework.service.dao;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.util.Map;

import javax.persistence.metamodel.Attribute;

public class OptionFilter implements Cloneable

{

	final private IFilterOption filterOption;

	/**
	 * Not final because mergeDefaultPathOptionFilterTo assigns a new Criteria to a target filter
	 * whose criteria is still null.
	 */
	private Criteria criteria;

	final private boolean  isCopied;
	final private boolean  isDisjunctive;
	final private boolean  isIgnore;

	// constructors
	public OptionFilter
	(
	IFilterOption filterOption,
	Criteria               criteria
	)

		{
		this(filterOption, criteria, false, false, false);
		}



	public OptionFilter
	(
		IFilterOption	filterOption,
	Criteria               criteria,
	boolean                isDisjunctive
	)

		{
		this(filterOption, criteria, false, isDisjunctive);
		}



	public OptionFilter
	(
		IFilterOption	filterOption,
	Criteria               criteria,
	boolean                isCopied,
	boolean                isDisjunctive
	)

		{
		this(filterOption, criteria, isCopied, isDisjunctive, false);
		}



	public OptionFilter
	(
		IFilterOption	filterOption,
	Criteria               criteria,
	boolean                isCopied,
	boolean                isDisjunctive,
	boolean                isIgnore
	)

		{

		this.filterOption = filterOption;

		this.criteria        = criteria;
		this.isCopied        = isCopied;
		this.isDisjunctive   = isDisjunctive;
		this.isIgnore        = isIgnore;
		}



	public IFilterOption getFilterOption()

		{
		return filterOption;
		}



	public Criteria getCriteria()

		{
		return criteria;
		}



	public boolean isDisjunctive()

		{
		return isDisjunctive;
		}



	public boolean isIgnore()

		{
		return isIgnore;
		}


	/**
	 * Object.clone makes a shallow copy, so the clone shares the same filterOption and criteria
	 * instances, and a later merge into that shared criteria is seen through both filters.
	 */
	@Override
	public Object clone ()

		{
		try
			{
			return super.clone();
			}
		catch (CloneNotSupportedException e)
			{
			// The exception is not expected because the class implements Cloneable; it is wrapped
			// as unchecked so callers need not declare it.
			throw new RuntimeException(e);
			}
		}



	// called for default path (for default option filter value)
	public void mergeDefaultPathOptionFilterTo
	(
	Class<?>                  domJavaType,
	Class<?>                  toDomJavaType,
	OptionFilter           toOptionFilter,
	boolean                isDefaultOptionFilter,
	String                 tagName,
	boolean                isMerge,
	Attribute<?, ?> joinAttr
	)

		{
		// an existing target criteria is only extended when merging
		if (toOptionFilter.criteria == null)

			toOptionFilter.criteria = new Criteria();

		else
		if (!isMerge)

			return;

		// merge shared criterias
		FilterOptionType.copy
		(
		toOptionFilter,
		criteria,
		toDomJavaType,
		joinAttr,
		toOptionFilter.criteria,
		true
		);

		// Logging runs after the copy, so it shows the merged target criteria; it runs both when
		// the target criteria was just created and when an existing one was extended.
		FilterOptionHandler.logOptionFilters
		(
		domJavaType,
		toDomJavaType,
		toOptionFilter,
		isDefaultOptionFilter,
		tagName,
		2
		);
		}



	public boolean isCopied()

		{
		return isCopied;
		}


	@Override
	public String toString ()

		{
		// The criteria is optional, and a null criteria adds only an empty string after the
		// separating space.
		return new StringBuilder
		(" FilterOption").append(" [")

		.append(filterOption.toString())

		.append(" ").append(criteria != null ? criteria.toString() : "").toString()

		;
		}


	/**
	 * Plain holder whose filter option is fixed at construction, while its two public fields are
	 * left for callers to fill.
	 */
	public static class OptionFilters

		{

		private final IFilterOption filterOption;

		public OptionFilter  optionFilter;
		public Map<String, OptionFilter>  optionFiltersByTagName;

		public OptionFilters
		(
		IFilterOption filterOption
		)
			{
			this.filterOption = filterOption;
			}


		public IFilterOption getFilterOption()

			{
			return filterOption;
			}


		}

	}
