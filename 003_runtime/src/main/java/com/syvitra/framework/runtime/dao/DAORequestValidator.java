/*
 * Static checks for DAO requests, each of which throws a DAOException whose message starts with
 * REQUEST_ERROR. Some methods test a condition and return quietly when it holds. Others throw on
 * every call, so a caller reaches them only after it has detected the failure itself:
 * assertAttribute(String, Class), assertPeriod, assertMethod, assertEntity(Class, String) and
 * assertSingleIdValue. Value checks parse strings through SimpleTypeUtil and turn a
 * NumberFormatException into a DAOException.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.jpqlgen.QueryGenerator;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request assertions
 */
public abstract class DAORequestValidator {
    
    /**
     * Prefix placed at the start of every message thrown by this class.
     */
    static final String REQUEST_ERROR = "REQUEST ERROR: ";

    public static void assertRequest(Criteria request) {
        // A request is addressed either by id values or by conditions, not both. Ids with no
        // parameters pass, and so do parameters with an empty id array.
        if (request.getIdValues().length != 0 && !request.getParameters().isEmpty()) {
            throw new DAOException(REQUEST_ERROR + "Request has both id values and conditions");
        }
    }
    
    public static void assertEntity(Object entity, String entityName) {
        if (entity == null) {
            throw new DAOException(REQUEST_ERROR + "Entity [" + entityName + "] doesn't exist.");
        }
    }

    /**
     * Throws unconditionally. Overload resolution picks it by argument types: this one reports a
     * missing attribute, while the boolean overload tests for an association.
     */
    public static void assertAttribute(String attributeName, Class<?> parentJavaType) {
        throw new DAOException(REQUEST_ERROR + "Attribute [" + attributeName + "] doesn't exist in class [" + parentJavaType.getSimpleName() + "]");
    }
    
    public static void assertAttribute(String attributePathName, boolean isAssociation) {
        if (isAssociation) {
            throw new DAOException(REQUEST_ERROR + "Attribute [" + attributePathName + "] is an association");
        }
    }

    public static void assertName(String name) {
        // Null and the empty string are both rejected; a whitespace-only name passes.
        if (name == null || name.length() == 0) {
            throw new DAOException(REQUEST_ERROR + "Empty name");
        }
    }

    public static void assertEntityName(String entityName) {
        if (entityName == null || entityName.length() == 0) {
            throw new DAOException(REQUEST_ERROR + "Empty entity name");
        }
    }

    public static void assertEmbeddedAttributeNamePathPosition(int iFromLast, String attributeName, String entityName) {
        // iFromLast counts steps back from the end of the path. 0 (the last element) and 1 (next
        // to last) pass, while 2 or more throws.
        if (iFromLast > 1) {
            throw new DAOException(REQUEST_ERROR + "Entity [" + entityName + "] : Embedded Attribute [" + attributeName + "] - is only allowed at or next to the end of a path.");
        }
    }
    
    public static void assertAttributeNamePathPosition(boolean isNotAtEnd, String attributeName, String entityName) {
        if (isNotAtEnd) {
            throw new DAOException(REQUEST_ERROR + "Entity [" + entityName + "] : Attribute [" + attributeName + "] - not association is only allowed at the end of a path.");
        }
    }
    
    /**
     * Only NumberFormatException is translated here. The parsed value is discarded, so this serves
     * purely as a format check on the id.
     */
    public static void assertIdValue(SimpleTypeUtil.SimpleType type, String idValue) {
        try {
            assertSimpleTypeValue(type, idValue);
        } catch(NumberFormatException e) {  
            throw new DAOException(REQUEST_ERROR + "Id has a wrong value: " + idValue);
        }
    }
    
    /**
     * Returns the typed value parsed from the string, so a caller validates and converts in one
     * call. The parse exception is kept as the cause.
     */
    public static Object assertValue(String pathName, SimpleTypeUtil.SimpleType type, String value, String extendedPathName) {
        try {
            return assertSimpleTypeValue(type, value);
        } catch(NumberFormatException e) {  
            throw new DAOException(REQUEST_ERROR + "Condition [" + extendedPathName + "] has a wrong value: " + value, e);
        }
    }
    
    public static void assertNullCondition(String pathName, Enums.Op op, boolean isOptionalAttribute) {
        // The checks run in order. A required attribute fails whatever the operation. An optional
        // one then accepts only equals, eq or not, so an lt NULL condition on an optional
        // attribute throws with the operation name.
        if (!isOptionalAttribute) {
            throw new DAOException(REQUEST_ERROR + "[" + pathName + "] NULL condition on a required attribute");
        } else if (op != Enums.Op.equals && op != Enums.Op.eq && op != Enums.Op.not) {
            throw new DAOException(REQUEST_ERROR + "[" + pathName + "] wrong NULL condition operation [" + op.name() + "]");
        }
    }

    public static void assertNullSetValue(String pathName, boolean isOptionalAttribute) {
        if (!isOptionalAttribute) {
            throw new DAOException(REQUEST_ERROR + "[" + pathName + "] set a required attribute to NULL");
        }
    }

    public static void assertConflictingOptionNames(String pathName, String optionName, Set<String> optionNames) {
        // Option names that don't map to a comparison operator come back as null and are not
        // checked at all.
        Enums.Op op = QueryGenerator.getComparisonOp(optionName);
        if (op == null) {
            return;      
        }
        // Each other name that is itself a comparison is tested with isConflicting, and the first
        // conflict found throws.
        for (String otherOptionName : optionNames) {
            Enums.Op otherOp = QueryGenerator.getComparisonOp(otherOptionName);
            if (otherOp != null && op.isConflicting(otherOp)) {
                throw new DAOException(REQUEST_ERROR + "[" + pathName + "] [" + optionName + "] conflicts with [" + otherOptionName + "]");
            }
        }
    }
    
    public static void assertPeriodBase(String pathName, String fromValue, String toValue, String equalsValue, String periodName) {
        // A period can't be combined with equals, and it may be combined with at most one of from
        // and to. For example, from alone passes, but from plus to throws.
        if (equalsValue != null) {
            throw new DAOException(REQUEST_ERROR + "[" + pathName + "] [equals] conflicts with [" + periodName + "]");
        }
        if (fromValue != null && toValue != null) {
            throw new DAOException(REQUEST_ERROR + "[" + pathName + "] both [from] and [to] conditions along with [" + periodName + "] are specified");
        }
    }
    
    public static void assertPeriod(String pathName, Enums.Period period) {
        throw new DAOException(REQUEST_ERROR + "[" + pathName + "] wrong period granularity " + period.name());
    }

    public static void assertDateTypeForPeriodValue(Map.Entry<String,String> condition, String typeName) {
        // The type name is compared, ignoring case, with the realName of the date_ type. Any other
        // type throws, and the message names the condition key.
        if (!(typeName.equalsIgnoreCase(SimpleTypeUtil.SimpleType.date_.realName))) {
            throw new DAOException(REQUEST_ERROR + "Period should not be used with a non-date attribute [" + condition.getKey() + "]");
        }
    }

    public static Object assertSimpleTypeValue(SimpleTypeUtil.SimpleType type, String value) {
        return SimpleTypeUtil.parseSimpleTypeValue(type, value);
    }
    
    public static void assertSimpleTypeValueRange(SimpleTypeUtil.SimpleType type, String pathName, String fromValue, String toValue) {
        // The ordering test is delegated to SimpleTypeUtil, and a false result is reported as from
        // being greater than to.
        if (!SimpleTypeUtil.checkSimpleTypeValueRange(type, fromValue, toValue)) {
            throw new DAOException(REQUEST_ERROR + "[" + pathName + ".from = " + fromValue + "] is greater than [" + pathName + ".to = " + toValue + "]");
        }
    }    

    
    public static void assertMethod(String className, String methodName, Class<?>[] arguments) {
        // Arrays.toString renders the argument types inside brackets, so a null array prints as
        // "null".
        throw new DAOException(REQUEST_ERROR + "Method [" + methodName + "(" + Arrays.toString(arguments) + ")] doesn't exist in class [" + className + "]");
    }

    public static void assertEntity(Class<?> javaType, String id) {
        throw new DAOException(REQUEST_ERROR + "Entity of class [" + javaType + "] with id [" + id + "] doesn't exist");
    }

    public static void assertSingleIdValue() {
        throw new DAOException(REQUEST_ERROR + "Multiple ids on an update request");
    }
    
    public static void assertSelect(List<String> selectList) {
        if (selectList.size() == 0) {
            throw new DAOException(REQUEST_ERROR + "Empty select");
        }
    }

    public static void assertSimpleParm(DAORequest.Parm parm) {
        // instanceof is false for null, so a null parm is rejected along with any Parm subtype
        // other than SimpleParm.
        if (!(parm instanceof DAORequest.SimpleParm)) {
            throw new DAOException(REQUEST_ERROR + "Not a simple parameter");
        }
    }

}
