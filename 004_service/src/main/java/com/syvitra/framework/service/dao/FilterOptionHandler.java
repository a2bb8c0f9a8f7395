/*
 * Keeps static registries of filter option types per domain class and turns the options chosen for
 * a query into criteria on a DataAccessor. Registration runs through initFilterOptionTypeMap,
 * either directly or through the Enablement and Cobrandable helpers and
 * mergeDefaultPathFilterOptionTypes, and fills lookup maps keyed by domain class, option enum
 * class and names. initNonCombinedFilterOptions then scans the name registry to mark options that
 * must not be combined. At query time resolveFilterOptions gathers the types of a domain class and
 * its superclasses and asks the accessor's adapter for chosen options, falling back to each type's
 * default. It ORs the criteria of options of one enum class and ANDs the groups into the accessor.
 * Because the registries are static HashMaps shared by every caller, lookups only see what
 * registration has already put there.
 */
package com.syvitra.framework.service.dao;

import com.syvitra.common.context.UserContext_;
import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.shared.domx.IFilterOption;
import com.syvitra.framework.service.shared.domx.IFilterOptionAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Holds only static members; the maps below act as process-wide registries, and nothing in this
 * class ever removes an entry from them.
 */
public class FilterOptionHandler {
  private static final String FQCN = FilterOptionHandler.class.getName();

  /**
   * Compared by identity in initFilterOptionJavaTypesByName and getFilterOptionTypeByOptionName;
   * it is stored only in the option-name map, and the lookup turns it into null, so callers never
   * receive it.
   */
  private static final FilterOptionType AMBIGUOUS_FILTER_OPTION_TYPE = new FilterOptionType();// filter
                                                                                             // type
                                                                                             // marker
                                                                                             // for
                                                                                             // ambiguous
                                                                                             // filter
                                                                                             // option

  // NOTE: for use during service metamodel initialization
  private static final Map<Class<?>, Set<Class<? extends IFilterOption>>> IS_SET_FILTER_OPTION_JAVA_TYPE_BY_DOM_JAVA_TYPE_ = new HashMap<>();
  // filter option types by dom java type and filter option java type
  private static final Map<Class<?>, Map<Class<? extends IFilterOption>, FilterOptionType>> FILTER_OPTION_TYPES_BY_DOM_JAVA_TYPE_AND_FILTER_OPTION_JAVA_TYPE = new HashMap<>();
  // filter option types by name and dom java type
  private static final Map<String, Map<Class<?>, FilterOptionType>> FILTER_OPTION_TYPES_BY_NAME_AND_DOM_JAVA_TYPE = new HashMap<>();
  // filter option types by dom java type and option name
  private static final Map<Class<?>, Map<String, FilterOptionType>> FILTER_OPTION_TYPES_BY_BY_DOM_JAVA_TYPE_AND_FILTER_OPTION_NAME = new HashMap<>();

  /**
   * Filled only by initNonCombinedFilterOptions and read by isNotCombineFilterOption; membership
   * uses the options' equals and hashCode, so for enum options it is per constant.
   */
  private static final Set<IFilterOption> IS_NOT_COMBINE_FILTER_OPTIONS = new HashSet<>();

  public static final String CONTAINER = "container";

  /**
   * Gates registration, non-combine and type logging; resolveFilterOptions uses its own isLog
   * argument instead.
   */
  public static boolean IS_LOG;

  /**
   * Options for filtering rows by an enabled state, registered by initEnablementFilterOptionType;
   * getName returns the constant name, which becomes the key in the option-name map.
   */
  public static enum Enablement implements IFilterOption {
    ENABLED, DISABLED, ALL;

    @Override
    public String getName() {
      return name();
    }
  }

  /**
   * Both enums define ALL, so a domain class that registers both makes the name ALL ambiguous in
   * the option-name map.
   */
  public static enum Cobrandable implements IFilterOption {
    COBRAND, ALL;

    @Override
    public String getName() {
      return name();
    }
  }

  @SuppressWarnings("unchecked")
  public static void mergeDefaultPathFilterOptionTypes(Class<?> domJavaType,
                                                       Class<?> toDomJavaType, Attribute<?, ?> joinAttr) {
    Map<Class<? extends IFilterOption>, FilterOptionType>[] toFilterOptionTypeMaps = new Map[] {
        getFilterOptionTypesByDomJavaType(toDomJavaType) };
    // Null when nothing was registered for domJavaType, in which case nothing is merged.
    Collection<FilterOptionType> filterOptionTypes = getFilterOptionTypes(domJavaType);
    if (filterOptionTypes != null) {
      for (FilterOptionType filterOptionType : filterOptionTypes) {
        // The option enum class is the key, so a source type only meets a target type of the same
        // enum class.
        FilterOptionType toFilterOptionType = toFilterOptionTypeMaps[0] != null ? toFilterOptionTypeMaps[0].get(filterOptionType.getFilterOptionJavaType())
            : null;
        if (toFilterOptionType == null) {
          if (hasSuperFilterOptionType(filterOptionType,
              toFilterOptionTypeMaps)) {
            return;
          }
          // Registering with isMerged true skips the per-type registration log.
          toFilterOptionType = filterOptionType.copy(domJavaType, toDomJavaType,
              joinAttr);
          initFilterOptionTypeMap(toDomJavaType,
              new FilterOptionType[] { toFilterOptionType }, true);
        } else {
          filterOptionType.mergeDefaultPathFilterOptionTypeTo(domJavaType,
              toDomJavaType, toFilterOptionType, joinAttr, false);
        }
      }
    }
  }

  /**
   * Checks every map after the first for an entry of the same option enum class; the first map is
   * skipped, so an array holding one map always yields false.
   */
  private static boolean hasSuperFilterOptionType(FilterOptionType filterOptionType,
                                                  Map<Class<? extends IFilterOption>, FilterOptionType>[] filterOptionTypeMaps) {
    for (int i = 1, n = filterOptionTypeMaps.length; i < n; i++)// skip top map
      if (filterOptionTypeMaps[i].get(filterOptionType.getFilterOptionJavaType()) != null) {
        return true;
      }
    return false;
  }

  /**
   * Meaningful only after initNonCombinedFilterOptions has run; before that it returns false for
   * every option.
   */
  public static boolean isNotCombineFilterOption(IFilterOption filterOption) {
    return IS_NOT_COMBINE_FILTER_OPTIONS.contains(filterOption);
  }

  /**
   * Must run after registration, since it reads FILTER_OPTION_TYPES_BY_NAME_AND_DOM_JAVA_TYPE. For
   * each type, its option filters are grouped by tag and then by the set of domain paths their
   * criteria touch. Within a tag that has two or more such groups, every option outside the
   * largest group is added to IS_NOT_COMBINE_FILTER_OPTIONS. Example: under tag null, options P
   * and Q reference [A.b] and option R references [A.c]; [A.b] holds 2 options, so R is marked.
   */
  public static void initNonCombinedFilterOptions() {
    for (Map<Class<?>, FilterOptionType> filterOptionTypesByDomJavaType : FILTER_OPTION_TYPES_BY_NAME_AND_DOM_JAVA_TYPE.values()) {
      for (FilterOptionType filterOptionType : filterOptionTypesByDomJavaType.values()) {
        // Built fresh per type, so groups never mix options of different types.
        Map<String, Map<String, IFilterOption[]>> filterOptionsByTagNameAndByCriteriaDomTypeNames = new HashMap<>();

        populateFilterOptionsByTagNameAndByCriteriaDomTypeNames(filterOptionType,
            filterOptionsByTagNameAndByCriteriaDomTypeNames);

        for (Map<String, IFilterOption[]> filterOptionsByCriteriaDomTypeNames : filterOptionsByTagNameAndByCriteriaDomTypeNames.values()) {
          // A single group means all options of the tag touch the same paths, so none of them is
          // marked.
          if (filterOptionsByCriteriaDomTypeNames.size() < 2) {
            continue;
          }
          // options outside the group with the most options are not combined
          Map.Entry<String, IFilterOption[]> entryWithMaxNumberOfFilterOptions = null;
          for (Map.Entry<String, IFilterOption[]> entry : filterOptionsByCriteriaDomTypeNames.entrySet()) {
            // Strict < keeps the first group met on a tie, and HashMap iteration order decides
            // which group that is.
            if (entryWithMaxNumberOfFilterOptions == null
                || entryWithMaxNumberOfFilterOptions.getValue().length < entry.getValue().length) {
              entryWithMaxNumberOfFilterOptions = entry;
            }
          }
          for (Map.Entry<String, IFilterOption[]> entry : filterOptionsByCriteriaDomTypeNames.entrySet()) {
            if (!entry.getKey().equals(entryWithMaxNumberOfFilterOptions.getKey())) {
              for (IFilterOption filterOption : entry.getValue()) {
                // The contains check limits the log to one line per option, even when the option
                // turns up again under another tag or type.
                if (!IS_NOT_COMBINE_FILTER_OPTIONS.contains(filterOption)) {
                  IS_NOT_COMBINE_FILTER_OPTIONS.add(filterOption);
                  if (IS_LOG) {
                    MessageController.log(FQCN,
                        1010L,
                        "NOT COMBINE FILTER OPTION ["
                            + ServiceMetamodelHelper.getFilterOptionTypeNameByFilterOption(filterOption)
                            + " " + filterOption.getName() + "] ",
                        10);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Untagged filters go under the null key and tagged ones under their tag, so
   * initNonCombinedFilterOptions compares each tag on its own.
   */
  private static void populateFilterOptionsByTagNameAndByCriteriaDomTypeNames(FilterOptionType filterOptionType,
                                                                              Map<String, Map<String, IFilterOption[]>> filterOptionsByTagNameAndByCriteriaDomTypeNames) {
    for (Map.Entry<IFilterOption, OptionFilter.OptionFilters> entry : filterOptionType.getOptionFiltersByFilterOption().entrySet()) {
      IFilterOption filterOption = entry.getKey();
      OptionFilter.OptionFilters optionFilters = entry.getValue();

      if (optionFilters.optionFilter != null) {
        addToFilterOptionsByCriteriaDomTypeNames(null, filterOption,
            optionFilters.optionFilter,
            filterOptionsByTagNameAndByCriteriaDomTypeNames);
      }
      if (optionFilters.optionFiltersByTagName != null) {
        for (Map.Entry<String, OptionFilter> tagEntry : optionFilters.optionFiltersByTagName.entrySet()) {
          addToFilterOptionsByCriteriaDomTypeNames(tagEntry.getKey(),
              filterOption, tagEntry.getValue(),
              filterOptionsByTagNameAndByCriteriaDomTypeNames);
        }
      }
    }
  }

  /**
   * The tag's map is created even when the filter's criteria name no parameters; such a filter is
   * then left out of every group. ArrayUtil.appendElement grows a key's array by one per option,
   * in the order the options are met.
   */
  private static void addToFilterOptionsByCriteriaDomTypeNames(String tagName,
                                                               IFilterOption filterOption,
                                                               OptionFilter optionFilter,
                                                               Map<String, Map<String, IFilterOption[]>> filterOptionsByTagNameAndByCriteriaDomTypeNames) {
    Map<String, IFilterOption[]> filterOptionsByCriteriaDomTypeNames = filterOptionsByTagNameAndByCriteriaDomTypeNames.get(tagName);
    if (filterOptionsByCriteriaDomTypeNames == null) {
      filterOptionsByTagNameAndByCriteriaDomTypeNames.put(tagName,
          filterOptionsByCriteriaDomTypeNames = new HashMap<>());
    }
    String criteriaDomTypeNames = getOptionFilterCriteriaDomTypeNames(optionFilter);
    if (criteriaDomTypeNames != null) {
      filterOptionsByCriteriaDomTypeNames.put(criteriaDomTypeNames,
          ArrayUtil.appendElement(IFilterOption.class,
              filterOptionsByCriteriaDomTypeNames.get(criteriaDomTypeNames),
              filterOption));
    }
  }

  /**
   * Sorting before Arrays.toString makes the key independent of parameter order: names b and a
   * both give [a, b]. Returns null when the criteria hold no simple parameter at any depth.
   */
  private static String getOptionFilterCriteriaDomTypeNames(OptionFilter optionFilter) {
    String[] names = null;
    names = addNames(optionFilter.getCriteria(), names);
    if (names == null) {
      return null;
    }
    Arrays.sort(names);
    return Arrays.toString(names);
  }

  /**
   * Walks the parameters depth first, descending into nested criteria, and adds each distinct
   * domain path name once by linear scan; names stays null until the first simple parameter is
   * met. getDomTypeName casts every parameter that is not a CriteriaParm to SimpleParm.
   */
  private static String[] addNames(Criteria criteria, String[] names) {
    for (DAORequest.Parm parm : criteria.getParameters()) {
      if (parm instanceof Criteria.CriteriaParm) {
        names = addNames(((Criteria.CriteriaParm) parm).getCriteria(), names);
      } else {
        String name = getDomTypeName(parm);
        if (names == null) {
          names = new String[] { name };
        } else {
          boolean hasName = false;
          for (String existingName : names) {
            if (name.equals(existingName)) {
              hasName = true;
              break;
            }
          }
          if (!hasName) {
            names = ArrayUtil.appendElement(String.class, names, name);
          }
        }
      }
    }
    return names;
  }

  // leading part of the parameter path that resolves through dom types and associations
  private static String getDomTypeName(DAORequest.Parm parm) {
    // The first character of the path never belongs to a segment. The first segment runs from
    // index 1 to the first dot and is looked up as a domain type. Each later segment must be an
    // association of the previous type, and the walk stops at the first segment that fails.
    String pathName = ((DAORequest.SimpleParm) parm).getName();
    int iPrevDot = 0;
    int iDot;
    MetamodelHelper.DomTypeExt prevDomType = null;
    // Trace: a first character c followed by Account.owner.name, with owner an association.
    // Account resolves, then owner resolves, and no dot follows name, so iDot ends at -1 and the
    // result is c plus Account.owner. If owner were a plain attribute, the break would leave iDot
    // at the dot after owner, giving the same prefix.
    while ((iDot = pathName.indexOf(".", iPrevDot + 1)) != -1) {
      String name = pathName.substring(iPrevDot + 1, iDot);
      if (iPrevDot == 0) {
        prevDomType = MetamodelHelper.getDomType(name, false);
      } else {
        Attribute<?, ?> attr = prevDomType.getAttribute(name);
        if (attr != null && MetamodelHelper.isAssociation(attr)) {
          prevDomType = MetamodelHelper.getDomType(
              ((SingularAttribute<?, ?>) attr).getJavaType(), false);
        } else {
          break;
        }
      }
      if (prevDomType == null) {
        break;
      }
      iPrevDot = iDot;
    }
    // A path with no dot after index 0 comes back whole; when the first segment is not a domain
    // type, the result stops at the first dot.
    return (iDot != -1 ? pathName.substring(0, iDot)
        : iPrevDot > 0 ? pathName.substring(0, iPrevDot) : pathName);
  }

  /**
   * Marks the accessor as having had its filter options set. It resolves against the parent's
   * types for a join fetch and against the accessor's own domain type otherwise.
   */
  public static IFilterOption[] resolveFilterOptions(DataAccessor dataAccessor,
                                                     Class<?> parentDomJavaType,
                                                     Set<Misc.NameValue> queryParams,
                                                     boolean isJoinFetch,
                                                     boolean isLog,
                                                     Context context) {
    dataAccessor.setFilterOptionsSet(true);

    return resolveFilterOptions(dataAccessor, parentDomJavaType, isJoinFetch,
        getFilterOptionTypesExt(
            isJoinFetch ? parentDomJavaType : dataAccessor.getDomJavaType()),
        isLog, queryParams, context);
  }

  /**
   * Returns null at once for a null type collection. Otherwise it returns the default options that
   * were applied, or null when every type had explicitly chosen options.
   */
  public static IFilterOption[] resolveFilterOptions(DataAccessor dataAccessor,
                                                     Class<?> parentDomJavaType,
                                                     boolean isJoinFetch,
                                                     Collection<FilterOptionType> filterOptionTypes,
                                                     boolean isLog,
                                                     Set<Misc.NameValue> queryParams,
                                                     Context context) {
    if (filterOptionTypes == null) {
      return null;
    }
    IFilterOption[] defaultFilterOptions = null;
    IFilterOptionAdapter filterOptionAdapter = dataAccessor.getFilterOptionAdapter();
    // Groups by option enum class: a type and its super types with the same enum class share one
    // inner map, so their criteria for one option end up in one Criteria.
    Map<Class<?>, Map<IFilterOption, Criteria>> criteriaByFilterOptionJavaType = new HashMap<>();
    for (FilterOptionType filterOptionType : filterOptionTypes) {
      Map<IFilterOption, Criteria> criteriaByFilterOptionJavaTypeAndFilterOption = criteriaByFilterOptionJavaType.get(filterOptionType.getFilterOptionJavaType());
      if (criteriaByFilterOptionJavaTypeAndFilterOption == null) {
        criteriaByFilterOptionJavaType.put(
            filterOptionType.getFilterOptionJavaType(),
            criteriaByFilterOptionJavaTypeAndFilterOption = new HashMap<>());
      }
      // Without an adapter, every type falls back to its default option.
      IFilterOption[] filterOptions = filterOptionAdapter != null ? getFilterOptions(filterOptionType,
          filterOptionAdapter.getFilterOptions(filterOptionType),
          filterOptionAdapter, dataAccessor.getDomJavaType()) : null;
      // The tag of the accessor's domain type wins, and the parent's tag is used only when the
      // accessor's is null; a null tag means every tagged filter applies.
      String tagName = MetamodelHelper.getDomType(dataAccessor.getDomJavaType()).tagName;
      if (tagName == null && parentDomJavaType != null) {
        tagName = MetamodelHelper.getDomType(parentDomJavaType).tagName;
      }
      // No chosen options: the type's default option filters are mandatory, and the default option
      // is added to the returned array. Default criteria are passed as not explicit, so they never
      // get demarcation markers.
      if (filterOptions == null) {
        OptionFilter.OptionFilters defaultOptionFilters = filterOptionType.getDefaultOptionFilters();
        if (defaultOptionFilters == null) {
          throw new RuntimeException("Default option filter not specified for ["
              + filterOptionType.filterOptionJavaType.getSimpleName() + " "
              + filterOptionType.domJavaType.getSimpleName() + "]");
        }
        defaultFilterOptions = ArrayUtil.appendElement(IFilterOption.class,
            defaultFilterOptions, defaultOptionFilters.getFilterOption());
        addFilterOption(criteriaByFilterOptionJavaTypeAndFilterOption,
            defaultOptionFilters, false, tagName, dataAccessor, isLog, context);
      } else {
        // Each chosen option must have option filters in this type, otherwise an
        // IllegalArgumentException names the type and the option.
        for (IFilterOption filterOption : filterOptions) {
          OptionFilter.OptionFilters optionFilters = filterOptionType.getOptionFiltersByFilterOption().get(filterOption);
          if (optionFilters == null) {
            throw new IllegalArgumentException(
                "Cannot find option filters for type ["
                    + filterOptionType.domJavaType.getSimpleName()
                    + "] option [" + filterOption.getName() + "] of ["
                    + filterOptionType + "]");
          }
          addFilterOption(criteriaByFilterOptionJavaTypeAndFilterOption,
              optionFilters, true, tagName, dataAccessor, isLog, context);
        }
      }
    }
    Criteria wrapperCriteria = null;
    for (Map<IFilterOption, Criteria> criteriaByFilterOptionJavaTypeAndFilterOption : criteriaByFilterOptionJavaType.values()) {
      // Options of one enum class are ORed, so choosing ENABLED and DISABLED selects rows that
      // match either; different enum classes are then ANDed through the accessor.
      Criteria criteria = new Criteria();
      for (Criteria criteriaByIFilterOption : criteriaByFilterOptionJavaTypeAndFilterOption.values()) {
        criteria.or(criteriaByIFilterOption);
      }
      // determine whether the parent path of filter option is already in from
      // clause as
      // outer join, in which case it will have to be added as left outer join
      if (isJoinFetch
          && MetamodelHelper.isOptionalAssoc((MetamodelHelper.EntityTypeExt) dataAccessor.domType,
              parentDomJavaType)
          && Criteria.getExistingJoinType(dataAccessor, dataAccessor.domType,
              MetamodelHelper.getDomType(parentDomJavaType)) != QueryBuilder.JoinType.INNER) {
        // The wrapper is built once as parent-id IS NULL OR wrapper and ANDed into the accessor.
        // wrapperCriteria is created inside that or call, and every group, this one included, is
        // ANDed into that same object. Rows whose optional parent is absent survive, while present
        // parents must meet all groups.
        if (wrapperCriteria == null) {
          dataAccessor.and(new Criteria().andNull(
              MetamodelHelper.getAttributePathName(MetamodelHelper.getIdAttribute(parentDomJavaType)))
              .or(wrapperCriteria = new Criteria()));
        }
        wrapperCriteria.and(criteria);
      } else {
        // Inner or non-optional path: the group restricts the rows directly.
        dataAccessor.and(criteria);
      }
    }
    return defaultFilterOptions;
  }

  /**
   * Uses the options the adapter chose for this type. When none were chosen, it takes the nearest
   * superclass type's options instead. When the type merges with its super, it adds those options
   * to the chosen ones. Example: nothing chosen on the class and DISABLED chosen for a superclass
   * Enablement type gives [DISABLED].
   */
  private static IFilterOption[] getFilterOptions(FilterOptionType filterOptionType,
                                                  IFilterOption[] filterOptions,
                                                  IFilterOptionAdapter filterOptionAdapter,
                                                  Class<?> domJavaType) {
    if (filterOptions == null || filterOptionType.isMergeWithSuper()) {
      IFilterOption[] superFilterOptions = getSuperTypeFilterOptions(
          domJavaType.getSuperclass(), filterOptionType, filterOptionAdapter);
      if (superFilterOptions != null) {
        if (filterOptions == null) {
          filterOptions = superFilterOptions;
        } else {
          filterOptions = ArrayUtil.mergeArrays(IFilterOption.class,
              filterOptions, superFilterOptions);
        }
      }
    }
    return filterOptions;
  }

  /**
   * Climbs the superclass chain to the first class that registered a type of the same enum class
   * and asks the adapter for that type's options; returns null once it passes the top of the
   * chain.
   */
  private static IFilterOption[] getSuperTypeFilterOptions(Class<?> superDomJavaType,
                                                           FilterOptionType filterOptionType,
                                                           IFilterOptionAdapter filterOptionAdapter) {
    if (superDomJavaType == null || filterOptionType == null) {
      return null;
    }
    FilterOptionType superFilterOptionType = getFilterOptionType(filterOptionType.filterOptionJavaType,
        superDomJavaType);
    return superFilterOptionType != null ? filterOptionAdapter.getFilterOptions(superFilterOptionType)
        : getSuperTypeFilterOptions(superDomJavaType.getSuperclass(),
            filterOptionType, filterOptionAdapter);
  }

  /**
   * Each option gets one Criteria, created on first use and then reused, so the filters of that
   * option from several types all land in it.
   */
  private static void addFilterOption(Map<IFilterOption, Criteria> criteriaByFilterOptionJavaTypeAndFilterOption,
                                      OptionFilter.OptionFilters optionFilters,
                                      boolean isExplicitFilterOption,
                                      String tagName,
                                      DataAccessor dataAccessor,
                                      boolean isLog,
                                      Context context) {
    Criteria filterOptionCriteria = criteriaByFilterOptionJavaTypeAndFilterOption.get(optionFilters.getFilterOption());
    if (filterOptionCriteria == null) {
      criteriaByFilterOptionJavaTypeAndFilterOption.put(
          optionFilters.getFilterOption(), filterOptionCriteria = new Criteria());
    }
    // No tag: the untagged filter and every tagged filter are all added to the same Criteria, each
    // with its own and or or connective.
    if (tagName == null) {
      addFilterOptionCriteria(optionFilters.optionFilter, isExplicitFilterOption,
          filterOptionCriteria, dataAccessor, isLog, context);
      if (optionFilters.optionFiltersByTagName != null) {
        for (OptionFilter optionFilter : optionFilters.optionFiltersByTagName.values()) {
          addFilterOptionCriteria(optionFilter, isExplicitFilterOption,
              filterOptionCriteria, dataAccessor, isLog,
              context);
        }
      }
    } else {
      // With a tag, only the filter for that tag is used, falling back to the untagged one when no
      // tagged filter matches.
      OptionFilter optionFilter, optionFilter1 = optionFilters.optionFiltersByTagName != null
          && (optionFilter = optionFilters.optionFiltersByTagName.get(tagName)) != null ? optionFilter
              : optionFilters.optionFilter;
      addFilterOptionCriteria(optionFilter1, isExplicitFilterOption,
          filterOptionCriteria, dataAccessor, isLog, context);
    }
  }

  private static void addFilterOptionCriteria(OptionFilter optionFilter,
                                              boolean isExplicitFilterOption,
                                              Criteria criteria,
                                              DataAccessor dataAccessor,
                                              boolean isLog,
                                              Context context) {
    // Null or empty filter criteria add nothing, which is how an ALL option with an empty Criteria
    // leaves rows unrestricted.
    if (optionFilter == null || optionFilter.getCriteria().isEmpty()) {
      return;
    }
    if (criteria == null) {
      criteria = new Criteria();
    }
    if (isLog) {
      MessageController.log(FQCN,
          1000L,
          "ADD FILTER OPTION CRITERIA ["
              + optionFilter.getFilterOption().getName() + "] "
              + optionFilter.getCriteria() + " TO " + dataAccessor,
          10);
    }
    // Wraps the filter's criteria in a new Criteria before handing it to the public overload.
    addFilterOptionCriteria(optionFilter, isExplicitFilterOption, criteria,
        new Criteria(optionFilter.getCriteria()), context);
  }

  /**
   * Joins criteria into toCriteria with or when the filter is disjunctive and with and otherwise.
   * When demarcation applies, literal marker comparisons carrying the option name go just before
   * and after it, with the same connective.
   */
  public static void addFilterOptionCriteria(OptionFilter optionFilter,
                                             boolean isExplicitFilterOption,
                                             Criteria toCriteria,
                                             Criteria criteria,
                                             Context context) {
    if (optionFilter.getCriteria().isEmpty()) {
      return;
    }
    // demarcate explicit, non-fixed options with start/end markers
    boolean isDemarcate = DAPI.IS_DEMARCATE_FILTER_OPTION_CRITERIA
        && isExplicitFilterOption && context != null && context.dapi != null
        && context.isSQLToJSON
        && !isFixedFilterOption(optionFilter.getFilterOption(), context.dapi);
    // Markers need all of these: the global DAPI flag, an explicitly chosen option, a context with
    // a dapi, SQL-to-JSON mode, and an option that isFixedFilterOption does not treat as fixed.
    if (optionFilter.isDisjunctive()) {
      if (isDemarcate) {
        toCriteria.or("'$S!D#'", Enums.Op.eq, optionFilter.getFilterOption().getName());
      }
      toCriteria.or(criteria);
      if (isDemarcate) {
        toCriteria.or("'$E!D#'", Enums.Op.eq, optionFilter.getFilterOption().getName());
      }
    } else {
      if (isDemarcate) {
        toCriteria.and("'$S!D#'", Enums.Op.eq, optionFilter.getFilterOption().getName());
      }
      toCriteria.and(criteria);
      if (isDemarcate) {
        toCriteria.and("'$E!D#'", Enums.Op.eq, optionFilter.getFilterOption().getName());
      }
    }
  }

  /**
   * An option counts as fixed when the dapi has no option under its type's canonical name and the
   * filter's value definition for the option name has no qualifiers.
   */
  private static boolean isFixedFilterOption(IFilterOption filterOption, DAPI dapi) {
    String optionTypeDomName = PathNameUtil.getCanonicalName(
        ServiceMetamodelHelper.getFilterOptionTypeNameByFilterOption(filterOption));
    return !dapi.hasOption(optionTypeDomName)
        && ServiceMetamodelHelper.getFilter(optionTypeDomName).getSdmValueDefByDomValue(filterOption
            .getName()).qualifiers == null;
  }

  /**
   * Drops each type that another type on the same domain class declares it replaces; the replacing
   * type itself stays. Example: if a class lists Enablement and a type R that replaces Enablement,
   * the class's Enablement type is dropped. A superclass Enablement type in the list stays,
   * because its domJavaType differs.
   */
  public static Collection<FilterOptionType> getFilterOptionTypesExt(Class<?> domJavaType) {
    Collection<FilterOptionType> filterOptionTypes = doGetFilterOptionTypesExt(domJavaType);
    List<FilterOptionType> removeFilterOptionTypes = new ArrayList<>();
    for (FilterOptionType filterOptionType : filterOptionTypes) {
      if (filterOptionType.getReplacesFilterOptionJavaType() != null) {
        removeFilterOptionTypes.add(filterOptionType);
      }
    }
    // Common case: nothing is replaced, so the merged list is returned as it is.
    if (removeFilterOptionTypes.isEmpty()) {
      return filterOptionTypes;
    }
    List<FilterOptionType> resultFilterOptionTypes = new ArrayList<>();
    for (FilterOptionType filterOptionType : filterOptionTypes) {
      boolean isResultFilterOptionType = true;
      for (FilterOptionType removeFilterOptionType : removeFilterOptionTypes) {
        if (removeFilterOptionType.getReplacesFilterOptionJavaType().equals(
            filterOptionType.filterOptionJavaType)
            && removeFilterOptionType.domJavaType.equals(
                filterOptionType.domJavaType)) {
          isResultFilterOptionType = false;
          break;
        }
      }
      if (isResultFilterOptionType) {
        resultFilterOptionTypes.add(filterOptionType);
      }
    }
    return resultFilterOptionTypes;
  }

  /**
   * Copies the registry values into a new list, so adding super types never changes the registry
   * map; the result is never null.
   */
  public static Collection<FilterOptionType> doGetFilterOptionTypesExt(Class<?> domJavaType) {
    List<FilterOptionType> filterOptionTypes = new ArrayList<>();
    Collection<FilterOptionType> tmpFilterOptionTypes = getFilterOptionTypes(domJavaType);
    if (tmpFilterOptionTypes != null) {
      filterOptionTypes.addAll(tmpFilterOptionTypes);
    }
    return mergeSuperFilterOptionTypes(domJavaType.getSuperclass(),
        filterOptionTypes);
  }

  /**
   * Recurses to the top of the class chain. A super type is skipped only when it does not merge
   * with super and the list already has a type of its enum class, so the nearest class wins. A
   * type that merges with super is always added, next to any subclass type of the same enum class.
   */
  private static Collection<FilterOptionType> mergeSuperFilterOptionTypes(Class<?> superDomJavaType,
                                                                          Collection<FilterOptionType> filterOptionTypes) {
    if (superDomJavaType == null) {
      return filterOptionTypes;
    }
    Collection<FilterOptionType> superFilterOptionTypes = getFilterOptionTypes(superDomJavaType);
    if (superFilterOptionTypes != null) {
      OuterLoop: for (FilterOptionType superFilterOptionType : superFilterOptionTypes) {
        if (!superFilterOptionType.isMergeWithSuper()) {
          for (FilterOptionType filterOptionType : filterOptionTypes) {
            if (filterOptionType.getFilterOptionJavaType() == superFilterOptionType.getFilterOptionJavaType()) {
              // no merge with super if sub type already has such option
              // definition
              continue OuterLoop;
            }
          }
        }
        try {
          filterOptionTypes.add(superFilterOptionType);
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
    return mergeSuperFilterOptionTypes(superDomJavaType.getSuperclass(),
        filterOptionTypes);
  }

  /**
   * Returns the values view of the registry map, or null when the class has none; callers copy it
   * before adding to it, as doGetFilterOptionTypesExt does.
   */
  public static Collection<FilterOptionType> getFilterOptionTypes(Class<?> domJavaType) {
    Map<Class<? extends IFilterOption>, FilterOptionType> filterOptionTypesByFilterOptionJavaType = getFilterOptionTypesByDomJavaType(domJavaType);
    return (filterOptionTypesByFilterOptionJavaType != null ? filterOptionTypesByFilterOptionJavaType.values()
        : null);
  }

  /**
   * Exact lookup for one class; superclasses are not consulted.
   */
  public static FilterOptionType getFilterOptionType(Class<?> filterOptionJavaType,
                                                     Class<?> domJavaType) {
    Map<Class<? extends IFilterOption>, FilterOptionType> filterOptionTypesByFilterOptionJavaType = getFilterOptionTypesByDomJavaType(domJavaType);
    return (filterOptionTypesByFilterOptionJavaType != null ? filterOptionTypesByFilterOptionJavaType.get(filterOptionJavaType)
        : null);
  }

  /**
   * Walks up the domain type's superclasses until the map has an entry. If getDomType with false
   * yields null for a superclass, the next call throws IllegalArgumentException rather than
   * returning null.
   */
  public static FilterOptionType getFilterOptionType(Map<Class<?>, FilterOptionType> filterOptionTypesByDomJavaType,
                                                     MetamodelHelper.DomTypeExt domType) {
    if (domType == null) {
      throw new IllegalArgumentException("Dom type is null");
    }
    FilterOptionType filterOptionType = filterOptionTypesByDomJavaType.get(domType.getJavaType());
    if (filterOptionType != null) {
      return filterOptionType;
    }
    return getFilterOptionType(filterOptionTypesByDomJavaType,
        MetamodelHelper.getDomType(domType.getJavaType().getSuperclass(), false));
  }

  /**
   * Null for an unknown class or name, and also when two types of the class share the option name.
   */
  public static FilterOptionType getFilterOptionTypeByOptionName(Class<?> domJavaType,
                                                                 String filterOptionName) {
    Map<String, FilterOptionType> filterOptionTypesByOptionName = FILTER_OPTION_TYPES_BY_BY_DOM_JAVA_TYPE_AND_FILTER_OPTION_NAME.get(domJavaType);
    if (filterOptionTypesByOptionName == null) {
      return null;
    }
    FilterOptionType filterOptionType = filterOptionTypesByOptionName.get(filterOptionName);
    return filterOptionType != AMBIGUOUS_FILTER_OPTION_TYPE ? filterOptionType
        : null;
  }

  /**
   * Logs only the types registered directly on the class, not inherited ones.
   */
  public static void logFilterOptionTypes(MetamodelHelper.DomTypeExt domType) {
    Collection<FilterOptionType> filterOptionTypes = getFilterOptionTypes(
        domType.getJavaType());
    if (filterOptionTypes != null && IS_LOG) {
      MessageController.log(FQCN, 1002L,
          "Filter option types for dom type [" + domType.getJavaTypeName()
              + "]",
          10);
      for (FilterOptionType filterOptionType : filterOptionTypes) {
        MessageController.logInline(FQCN,
            1002L, "    "
                + filterOptionType.toString(),
            10);
      }
    }
  }

  /**
   * Test-and-set: records the pair and returns false the first time, then true on every later
   * call, so a second registration of the same class and enum is dropped silently.
   */
  private static boolean isFilterOptionTypeMap(Class<? extends IEntity> domJavaType,
                                               Class<? extends IFilterOption> filterOptionType) {
    Set<Class<? extends IFilterOption>> filterOptionTypes = IS_SET_FILTER_OPTION_JAVA_TYPE_BY_DOM_JAVA_TYPE_.get(domJavaType);
    if (filterOptionTypes == null) {
      filterOptionTypes = new HashSet<>();
      IS_SET_FILTER_OPTION_JAVA_TYPE_BY_DOM_JAVA_TYPE_.put(domJavaType,
          filterOptionTypes);
    }
    if (filterOptionTypes.contains(filterOptionType)) {
      return true;
    }
    filterOptionTypes.add(filterOptionType);
    return false;
  }

  /**
   * optionFilters[0] is the default slot. A null there is dropped and the next filter becomes the
   * default: (null, A, B) registers [A, B] with A as default. A non-null first filter is both the
   * default and a member. An empty array or a lone null throws ArrayIndexOutOfBoundsException.
   */
  public static void initFilterOptionTypeMap(Class<? extends IEntity> domJavaType,
                                             Class<? extends IFilterOption> filterOptionType,
                                             Class<? extends IFilterOption> replacesFilterOptionJavaType,
                                             boolean isMergeWithDefaultPath,
                                             boolean isMergeWithSuper,
                                             boolean isMutuallyExclusiveOptions,
                                             OptionFilter... optionFilters) {
    if (isFilterOptionTypeMap(domJavaType, filterOptionType)) {
      // already registered for this dom type
      return;
    }
    OptionFilter defaultOptionFilter = optionFilters[0];
    if (defaultOptionFilter == null) {
      optionFilters = Arrays.copyOfRange(optionFilters, 1, optionFilters.length);
    }
    initFilterOptionTypeMap(
        new FilterOptionType[] { new FilterOptionType(domJavaType,
            filterOptionType, replacesFilterOptionJavaType, optionFilters,
            optionFilters[0], isMergeWithDefaultPath, isMergeWithSuper,
            isMutuallyExclusiveOptions) });
  }

  /**
   * Unlike the longer overload, a null first filter is dropped but defaultOptionFilter, still
   * null, is passed on as the default instead of the next filter.
   */
  public static void initFilterOptionTypeMap(Class<? extends IEntity> domJavaType,
                                             Class<? extends IFilterOption> filterOptionType,
                                             OptionFilter... optionFilters) {
    if (isFilterOptionTypeMap(domJavaType, filterOptionType)) {
      // already registered for this dom type
      return;
    }
    OptionFilter defaultOptionFilter = optionFilters[0];
    if (defaultOptionFilter == null) {
      optionFilters = Arrays.copyOfRange(optionFilters, 1, optionFilters.length);
    }
    initFilterOptionTypeMap(
        new FilterOptionType[] { new FilterOptionType(domJavaType,
            filterOptionType, optionFilters, defaultOptionFilter) });
  }

  /**
   * Requires every type in the array to share the first one's domain class by identity, otherwise
   * it throws a RuntimeException; it registers them as not merged, so each type is logged.
   */
  private static void initFilterOptionTypeMap(FilterOptionType[] filterOptionTypes) {
    if (filterOptionTypes == null || filterOptionTypes.length == 0) {
      return;
    }
    Class<?> domJavaType = filterOptionTypes[0].domJavaType;
    for (FilterOptionType filterOptionType : filterOptionTypes) {
      if (filterOptionType.domJavaType != domJavaType) {
        throw new RuntimeException("Different java type");
      }
    }
    initFilterOptionTypeMap(domJavaType, filterOptionTypes, false);
  }

  /**
   * Registers in the class and enum map first, so a duplicate can throw before the name maps are
   * touched.
   */
  public static void initFilterOptionTypeMap(Class<?> domJavaType,
                                             FilterOptionType[] filterOptionTypes,
                                             boolean isMerged) {
    initFilterOptionTypesByDomJavaTypeAndFilterOptionJavaType(domJavaType,
        filterOptionTypes, isMerged);
    initFilterOptionTypesByNameAndDomJavaType(domJavaType, filterOptionTypes);
  }

  /**
   * A second type of the same enum class on one domain class is ignored for Enablement and
   * Cobrandable, which keeps the first, and throws for any other enum class. Only non-merged
   * registrations are logged.
   */
  private static void initFilterOptionTypesByDomJavaTypeAndFilterOptionJavaType(Class<?> domJavaType,
                                                                                FilterOptionType[] filterOptionTypes,
                                                                                boolean isMerged) {
    Map<Class<? extends IFilterOption>, FilterOptionType> filterOptionTypesByFilterOptionJavaType = getFilterOptionTypesByDomJavaType(domJavaType);
    if (filterOptionTypesByFilterOptionJavaType == null) {
      filterOptionTypesByFilterOptionJavaType = new HashMap<>();
      FILTER_OPTION_TYPES_BY_DOM_JAVA_TYPE_AND_FILTER_OPTION_JAVA_TYPE.put(
          domJavaType, filterOptionTypesByFilterOptionJavaType);
    }
    for (FilterOptionType filterOptionType : filterOptionTypes) {
      FilterOptionType existingFilterOptionType = filterOptionTypesByFilterOptionJavaType.get(filterOptionType.getFilterOptionJavaType());
      if (existingFilterOptionType != null) {
        if (filterOptionType.getFilterOptionJavaType() == Enablement.class
            || filterOptionType.getFilterOptionJavaType() == Cobrandable.class) {
          continue;
        }
        throw new RuntimeException(
            "Duplicate filterOptionType ["
                + filterOptionType.getFilterOptionJavaType().getName() + "] for ["
                + domJavaType.getName() + "]");
      }
      if (!isMerged) {
        logFilterOptionType(filterOptionType, domJavaType);
      }
      filterOptionTypesByFilterOptionJavaType.put(
          filterOptionType.getFilterOptionJavaType(), filterOptionType);
    }
  }

  /**
   * Keys on the canonical form of the enum's simple name. The put overwrites any earlier entry for
   * the same class, even for an Enablement or Cobrandable type that the class and enum map kept
   * out.
   */
  private static void initFilterOptionTypesByNameAndDomJavaType(Class<?> domJavaType,
                                                                FilterOptionType[] filterOptionTypes) {
    for (FilterOptionType filterOptionType : filterOptionTypes) {
      String filterOptionName = PathNameUtil.getCanonicalName(
          filterOptionType.getFilterOptionJavaType().getSimpleName());
      Map<Class<?>, FilterOptionType> filterOptionTypesByDomJavaType = getFilterOptionTypesByName(
          filterOptionName);
      if (filterOptionTypesByDomJavaType == null) {
        filterOptionTypesByDomJavaType = new HashMap<>();
        FILTER_OPTION_TYPES_BY_NAME_AND_DOM_JAVA_TYPE.put(filterOptionName,
            filterOptionTypesByDomJavaType);
      }
      filterOptionTypesByDomJavaType.put(domJavaType, filterOptionType);
      initFilterOptionJavaTypesByName(domJavaType, filterOptionType);
    }
  }

  /**
   * Maps each option name of the type to that type. A name already owned by a different type
   * becomes AMBIGUOUS_FILTER_OPTION_TYPE and stays so for every later type. Example: Enablement
   * and then Cobrandable on one class both hold ALL, so ALL turns ambiguous while ENABLED and
   * COBRAND still resolve.
   */
  private static void initFilterOptionJavaTypesByName(Class<?> domJavaType,
                                                      FilterOptionType filterOptionType) {
    Map<String, FilterOptionType> filterOptionTypesByOptionName = FILTER_OPTION_TYPES_BY_BY_DOM_JAVA_TYPE_AND_FILTER_OPTION_NAME.get(domJavaType);
    if (filterOptionTypesByOptionName == null) {
      filterOptionTypesByOptionName = new HashMap<>();
      FILTER_OPTION_TYPES_BY_BY_DOM_JAVA_TYPE_AND_FILTER_OPTION_NAME.put(
          domJavaType, filterOptionTypesByOptionName);
    }
    for (IFilterOption filterOption : filterOptionType.getFilterOptions()) {
      String name = filterOption.getName();
      FilterOptionType existingFilterOptionType = filterOptionTypesByOptionName.get(name);
      if (existingFilterOptionType == null) {
        filterOptionTypesByOptionName.put(name, filterOptionType);
      }
      if (existingFilterOptionType == null
          || existingFilterOptionType == AMBIGUOUS_FILTER_OPTION_TYPE
          || existingFilterOptionType == filterOptionType) {
        continue;
      }
      filterOptionTypesByOptionName.put(name, AMBIGUOUS_FILTER_OPTION_TYPE);
    }
  }

  /**
   * ENABLED, listed first, is the default; DISABLED uses the negated criteria, and ALL an empty
   * one that adds nothing. The flags set merge with default path, no merge with super and mutually
   * exclusive options.
   */
  public static void initEnablementFilterOptionType(Class<? extends IEntity> domJavaType,
                                                    Criteria criteria) {
    initFilterOptionTypeMap(domJavaType, Enablement.class, null, true, false, true,
        new OptionFilter[] {
            new OptionFilter(Enablement.ENABLED, criteria),
            new OptionFilter(Enablement.DISABLED, new Criteria().andNot(criteria), true),
            new OptionFilter(Enablement.ALL, new Criteria()) });
  }

  /**
   * Does nothing when the domain type has no attribute of the given name. COBRAND, the default,
   * compares that attribute with the user context's cobrandId, and ALL is empty. Options here are
   * not mutually exclusive.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void initCobrandableFilterOptionType(MetamodelHelper.DomTypeExt domType,
                                                     Class<? extends IEntity> domJavaType,
                                                     String cobrandIdAttrName) {
    Attribute<?, ?> cobrandIdAttr = domType.getAttribute(cobrandIdAttrName);
    if (cobrandIdAttr == null) {
      return;
    }
    initFilterOptionTypeMap(domJavaType, Cobrandable.class, null, true, false, false,
        new OptionFilter[] {
            new OptionFilter(Cobrandable.COBRAND, new Criteria(
                (Attribute) cobrandIdAttr, UserContext_.cobrandId, false)),
            new OptionFilter(Cobrandable.ALL, new Criteria()) });
  }

  /**
   * Returns the registry's own map for one class without copying, or null when none is registered.
   */
  public static Map<Class<? extends IFilterOption>, FilterOptionType> getFilterOptionTypesByDomJavaType(Class<?> domJavaType) {
    return FILTER_OPTION_TYPES_BY_DOM_JAVA_TYPE_AND_FILTER_OPTION_JAVA_TYPE.get(domJavaType);
  }

  public static Map<Class<?>, FilterOptionType> getFilterOptionTypesByName(String filterOptionTypeName) {
    return FILTER_OPTION_TYPES_BY_NAME_AND_DOM_JAVA_TYPE.get(filterOptionTypeName);
  }

  /**
   * Null when either the name or the class is unknown; there is no superclass fallback.
   */
  public static FilterOptionType getFilterOptionTypeByNameAndDomJavaType(String filterOptionTypeName,
                                                                         Class<?> domJavaType) {
    Map<Class<?>, FilterOptionType> filterOptionTypes = getFilterOptionTypesByName(
        filterOptionTypeName);
    return (filterOptionTypes != null ? filterOptionTypes.get(domJavaType) : null);
  }

  /**
   * Logs each option's untagged filter when it has one and otherwise every tagged filter, so
   * optionFiltersByTagName must be non-null whenever the untagged filter is null.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static void logFilterOptionType(FilterOptionType filterOptionType,
                                          Class domJavaType) {
    if (!IS_LOG) {
      return;
    }

    for (OptionFilter.OptionFilters optionFilters : filterOptionType.getOptionFiltersByFilterOption().values()) {
      boolean isDefaultOptionFilter = filterOptionType.getDefaultOptionFilters() == optionFilters;
      if (optionFilters.optionFilter != null) {
        logOptionFilters(null, domJavaType, optionFilters.optionFilter,
            isDefaultOptionFilter, null, 0);
      } else {
        for (Map.Entry<String, OptionFilter> entry : optionFilters.optionFiltersByTagName.entrySet()) {
          logOptionFilters(null, domJavaType, entry.getValue(),
              isDefaultOptionFilter, entry.getKey(), 0);
        }
      }
    }
  }

  /**
   * Writes one line per filter: the ordinal, an optional source class with an arrow, the target
   * class, an optional tag in parentheses, DFT for the default, then the option name and the
   * criteria.
   */
  @SuppressWarnings("rawtypes")
  public static void logOptionFilters(Class domJavaType,
                                      Class toDomJavaType,
                                      OptionFilter optionFilter,
                                      boolean isDefaultOptionFilter,
                                      String tagName,
                                      int ordinal) {
    if (!IS_LOG) {
      return;
    }
    MessageController.log(FQCN, 1001L,
        "" + ordinal + " "
            + (domJavaType != null ? domJavaType.getSimpleName() + " -> " : "")
            + toDomJavaType.getSimpleName()
            + (tagName != null ? " (" + tagName + ") " : " ")
            + (isDefaultOptionFilter ? " DFT " : " ")
            + optionFilter.getFilterOption().getName() + " : "
            + optionFilter.getCriteria(),
        10);
  }
}
