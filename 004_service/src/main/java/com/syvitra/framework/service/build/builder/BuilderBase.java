/*
 * Shared state and vocabulary for builders: enums for builder kinds, groups and container-match
 * status, and string constants for query keywords, brackets, delimiters and sub-binding keys. It
 * also holds the public fields each builder instance carries. There is no behaviour here; builder
 * code such as CompoundBuilder reads and writes the fields directly.
 */
package com.syvitra.framework.service.build.builder;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.util.DateIntervalUtil;

import java.util.List;
import java.util.Map;

public abstract class BuilderBase {
	/**
	 * A CompoundBuilder adopts the type of its first child. Its doOn treats a child of type
	 * CONTAINER like a new scope.
	 */
	public enum BuilderType {
		ROOT, CALL, TYPE, ATTR, CONTAINER, FILTER, ENUM, CRITERIA, SET
	}
	public enum BuilderGroup {
		SELECT, CONTAINER, FILTER
	}
	/**
	 * CompoundBuilder.doOn sets this on builders whose isContainerToken is true: MATCHED once any
	 * token produced a child, never reset after that, and UNMATCHED while none has.
	 * CompoundBuilder skips UNMATCHED builders when completing and collecting results.
	 */
	public enum BuilderContainerStatus {
		MATCHED, UNMATCHED;
	}
	/**
	 * These two keywords have a space on each side, as AS, INTO and IN below do, unlike the bare
	 * keyword constants.
	 */
	public static final String INCLUDE = " INCLUDE ";
	public static final String INCLUDEX = " INCLUDEX ";
	public static final String SELECT = "SELECT";
	public static final String SET = "SET";
	public static final String CRITERIA = "CRITERIA";
	public static final String WHERE = "WHERE";
	public static final String WHEREID = "WHEREID";
	public static final String CONTAINER = "CONTAINER";
	public static final String GROUP = "GROUP";
	public static final String RUNNING = "RUNNING";
	public static final String CROSS = "CROSS";
	public static final String ROLLUP = "ROLLUP";
	public static final String GRAND = "GRAND";
	public static final String LAST = "LAST";
	public static final String NEXT = "NEXT";
	public static final String SKIP = "SKIP";
	public static final String TOP = "TOP";
	public static final String DISTINCT = "DISTINCT";
	public static final String HIDE = "HIDE";
	public static final String UP = "UP";
	/**
	 * Each of as, into and in appears in three forms: spaced, after an opening bracket, and as a
	 * one-character internal marker.
	 */
	public static final String AS = " as ";
	public static final String OPEN_BRACKET_AS = "[as ";
	public static final String INTERNAL_AS = "&";
	public static final String INTO = " into ";
	public static final String OPEN_BRACKET_INTO = "[into ";
	public static final String INTERNAL_INTO = "@";
	public static final String EXT = "ext";
	public static final String INTERNAL_EXT = "^";
	public static final String IN = " in ";
	public static final String OPEN_BRACKET_IN = "[in ";
	public static final String INTERNAL_IN = "#";
	public static final String OPEN_PARENTHESIS = "(";
	public static final String CLOSE_PARENTHESIS = ")";
	public static final String OPEN_BRACKET = "[";
	public static final String CLOSE_BRACKET = "]";
	public static final String OPEN_CURLY = "{";
	public static final String CLOSE_CURLY = "}";
	public static final String COLON = ":";
	public static final String OPERAND_DELIM = "|";
	/**
	 * Regex-escaped forms of | and ?, which are metacharacters in java.util.regex, for places that
	 * expect a pattern rather than a literal.
	 */
	public static final String OPERAND_DELIM_REGEX = "\\|";
	public static final String QUESTION_MARK = "?";
	public static final String QUESTION_MARK_REGEX = "\\?";
	/**
	 * The sub-binding keys start with the distinct digits 0, 1, 3, 4, 5 and 6; filters are given
	 * only the prefix 1.
	 */
	public static final String CONTAINER_SUB_BINDING_KEY = "0" + CONTAINER;
	public static final String FILTER_SUB_BINDING_KEY_PREFIX = "1";
	public static final String CRITERIA_SUB_BINDING_KEY = "3" + CRITERIA;
	public static final String ID_CRITERIA_SUB_BINDING_KEY = "4" + CRITERIA;
	public static final String SET_SUB_BINDING_KEY = "5" + SET;
	public static final String FILL_SUB_BINDING_KEY = "6FILL";
	/**
	 * CompoundBuilder strips this suffix from a compound type token to get the target of each of
	 * its builders; for example, token Item_ gives target Item.
	 */
	public static final String TYPE_NAME_DISCRIMINATOR_SUFFIX = "_";
	public boolean               isAddedToParent;
	public Builder               parentBuilder;
	public List<Builder>         childBuilders;
	public Map<String,Builder>   attrPathRootChildBuildersByName;
	public String                token;
	/**
	 * For compound type builders, CompoundBuilder sets target and binding.target to the same
	 * value.
	 */
	public String                target;
	public String                parentTarget;
	public String                units;
	public String                conversion;
	public SdmType               sdmType;
	public MetamodelHelper.DomTypeExt domType;
	public SdmType               sdmComponentType;
	public MetamodelHelper.ComponentTypeExt componentType;
	public Context               context;
	public Binding               binding;
	public boolean               isRoot;
	public BuilderType           builderType;
	public BuilderGroup          builderGroup;
	public FilterOptionType      filterOptionType;
	public boolean               isAddFilterOptionName;
	public Map<String,Criteria>  containerCriterias;
	public BindingDef.Sort       sort;
	public BindingDef.Sort       sortOneOff;
	public boolean               isGroup;
	public boolean               isGroupOneOff;
	public boolean 				 isTotal;
	public boolean 				 isTotalOneOff;
	public boolean               isRunning;
	public boolean               isRunningOneOff;
	public boolean				 isCross;
	public boolean				 isCrossOneOff;
	public boolean				 isRollup;
	public boolean               isExt;
	public boolean               isExtOneOff;
	public boolean               isFill;
	public DateIntervalUtil.Interval fillInteval;
	public Enums.AggregateFunction aggregateFunction;
	public Enums.AggregateFunction aggregateFunctionOneOff;
	public boolean               isSkip;
	public boolean               isTop;
	public boolean               isShowContainer;
	public Object                qualifiers;
	/**
	 * CompoundBuilder checks this on its first child: if no child matched a token under strict
	 * container matching, the token is retried without it.
	 */
	public boolean               isContainerToken;
	public BuilderContainerStatus containerStatus;
}
