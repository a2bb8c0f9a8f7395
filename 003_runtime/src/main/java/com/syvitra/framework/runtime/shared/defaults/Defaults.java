package com.syvitra.framework.runtime.shared.defaults;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.SingularAttribute;

/**
 * This class centralizes all default attributes/settings. Some of these settings could be overwritten
 * by a registered defaults singleton instance derived from this class. Some attributes could only be
 * set to true or false (such as a single boolean flag like isEnabled), or a string of comma separated
 * attribute names (such as ENABLED_ATTR_NAMES), or unchangeable (such as IEntity.ID).
 *
 */
public class Defaults {

    // comma separated list of single boolean flag attribute names
    // that represent whether an object is enabled
    private static final String ENABLED_ATTR_NAMES = ",isEnabled,isReady,";

    // comma separated list of single boolean flag attribute names
    // that represent whether an object is disabled
    private static final String DISABLED_ATTR_NAMES = ",isDisabled,isDeleted,";

    // comma separated list of attribute names that represent a CobrandId
    private static final String COBRAND_ID_ATTR_NAME = "cobrandId";

    // comma separated list of attribute names that represent the time of the entity creation
    private static final String TIME_CREATED_ATTR_NAME = "created,rowCreated,createDate";

    // comma separated list of attribute names that represent the time of last update
    private static final String TIME_LAST_UPDATED_ATTR_NAME = "lastUpdated,rowLastUpdated";

    /** The only instance of this singleton bean. */
    private static final Defaults INSTANCE = new Defaults();

    /** This class is designed to be pure run-time & application context independent. */
    protected Defaults() {}



    /**
     * Initializes this application specific default implementation.
     *
     * @param contextAttributes the context attributes defined by this application
     */
    public void init(SingularAttribute<?, ?>[] contextAttributes) {
    }

    /**
     * Gets the values for the application specific attributes that define the application context.
     *
     * @return the context attributes defined by this application
     */
    public SingularAttribute<?, ?>[] getContextBoundAttributes() {
        // The default declares no context attributes, so this is an empty array, never null.
        return new SingularAttribute<?, ?>[0];
    }

    /**
     * Adds a condition (indicating whether the given entity shall be enabled or disabled)
     * to the given AND criteria.
     *
     * @param type  an Entity type
     * @param attr  to check
     * @param and   the AND criteria to append the criterion to
     * @param <E>   the object type to query
     * @return whether the AND criteria is modified, that is whether the given attribute represents a flag
     */
    public <E extends IEntity> boolean addConditionForEnablementFilter(ManagedType<?> type, Attribute<?, ?> attr,
                                                                       Criteria and) {
        // Only Boolean or boolean attributes can act as enablement flags; any other type leaves
        // the criteria untouched.
        if (attr.getJavaType() != Boolean.class && attr.getJavaType() != boolean.class) {
            return false;
        }
        // Wrapping the name in commas makes contains() match whole list entries only. For example,
        // "Ready" becomes ",Ready," and does not match inside ",isEnabled,isReady,". Overriding
        // lists must therefore keep their leading and trailing commas.
        String token = "," + attr.getName() + ",";
        // The enabled list is checked first, so a name in both lists counts as an enabled flag. A
        // name in neither list gives null and no condition.
        Boolean isInclude = getEnabledAttrNames().contains(token) ? Boolean.TRUE
                : getDisabledAttrNames().contains(token) ? Boolean.FALSE : null;
        if (isInclude != null) {
            if (isInclude) {
                and.and((Class) type.getJavaType(), (Attribute) attr); // [attr IS TRUE]
            } else if (MetamodelHelper.isOptional(attr)) {
                // The OR lives in its own nested group so it only widens this flag's test: (attr =
                // false OR attr IS NULL). Placed directly on the outer AND, it would loosen the
                // whole filter.
                Criteria c = new Criteria();
                and.and(c); // add the nested AND criteria to the outer AND criteria
                c.andNot((Class) type.getJavaType(), (Attribute) attr); // [attr = false]
                c.or((Class) type.getJavaType(), (Attribute) attr, (Boolean) null); // OR [attr IS NULL]
            } else {
                and.andNot((Class) type.getJavaType(), (Attribute) attr); // [attr IS FALSE]
            }
            return true;
        }
        return false;
    }

    /** @return a comma separated list of single boolean flag attribute names that represent a flag that an object is enabled */
    protected String getEnabledAttrNames() {
        return ENABLED_ATTR_NAMES;
    }

    /** @return a comma separated list of single boolean flag attribute names that represent a flag that an object is disabled */
    protected String getDisabledAttrNames() {
        return DISABLED_ATTR_NAMES;
    }

    /** @return a comma separated list of attribute names that represent a CobrandId */
    public String getCobrandIdAttrName() {
        return COBRAND_ID_ATTR_NAME;
    }

    /** @return a comma separated list of attribute names that represent the time of the entity creation */
    public String getTimeCreatedAttrName() {
        // Unlike the flag lists, these lists have no surrounding commas, so the comma token match
        // used for flags does not apply to them.
        return TIME_CREATED_ATTR_NAME;
    }

    /** @return a comma separated list of attribute names that represent the time of last update */
    public String getTimeLastUpdatedAttrName() {
        return TIME_LAST_UPDATED_ATTR_NAME;
    }

    /** Context attribute names are not supported. */
    public String getContextAttrNames() {
        // The base class does not support this; only a subclass overriding it can supply names.
        throw new UnsupportedOperationException("Method not supported");
    }

    /** @return the only instance of this singleton bean. */
    public static Defaults getInstance() {
        // Always returns the base-class instance created when the class loads.
        return INSTANCE;
    }
}
