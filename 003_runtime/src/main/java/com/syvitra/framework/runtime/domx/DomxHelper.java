/*
 * Looks up reflected methods, mostly property getters, for a domain type's extension class through
 * two name-keyed maps of DomxMethodDef: one for regular methods and one for filer methods. Static
 * helpers take a DomTypeExt and fetch its DomxHelper. They pick the map by isFiler and let the
 * entry choose a variant from iVariant and hasVariants before returning its MethodDef or Method.
 * Getter lookups try "get" plus the capitalized property name first and fall back to "is", so
 * "active" is tried as getActive, then isActive. Misses give null; only the overload with
 * isExceptionWhenNotFound throws a DAOException instead.
 */
package com.syvitra.framework.runtime.domx;

import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil.MethodDef;

import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.Map;

public class DomxHelper {
    public DomxTypeDef domxTypeDef;
    /**
     * Keyed by exact method name such as getActive; every instance lookup and the non-filer static
     * path read it directly, so it must be set before any lookup.
     */
    public Map<String, DomxMethodDef> domxMethodVariantDefsByName;
    
    public DomxTypeDef filerDomxTypeDef;
    /**
     * Read instead of the regular map when isFiler is true; must be set before any filer lookup.
     */
    public Map<String, DomxMethodDef> filerMethodVariantDefsByName;
   
    /*
     * Method getters...
     */
    public MethodDef getDomxGetterDefByPropertyName(String propName) {
        propName = PathNameUtil.capitalizeFirst(propName);

        MethodDef methodDef = getDomxMethodDef("get"+propName);
        if (methodDef != null) {
            return methodDef;
        }

        return getDomxMethodDef("is"+propName);
    }

    public Method getDomxGetterByPropertyName(String propName) {
        MethodDef methodDef = getDomxGetterDefByPropertyName(propName);
        return (methodDef != null)
               ? methodDef.getMethod()
               : null;
    }
    
    /**
     * Reads only the regular map and returns the base entry's MethodDef without variant selection,
     * unlike the static path through getMethodDef.
     */
    public MethodDef getDomxMethodDef(String methodName) {
        DomxMethodDef methodVariantDef = this.domxMethodVariantDefsByName.get(methodName);
        return (methodVariantDef != null)
               ? methodVariantDef.getMethodDef()
               : null;
    }
    
    public static boolean IS_USE_DOMX_PROXIES = false;

    public Method getDomxMethod(String methodName) {
        MethodDef methodDef = this.getDomxMethodDef(methodName);
        return (methodDef != null)
               ? methodDef.getMethod()
               : null;
    }
   
    /**
     * A null domType gives null; the cast throws ClassCastException if the stored helper is of
     * another class.
     */
    public static DomxHelper getDomxHelper(DomTypeExt domType) {
        return (domType != null)
               ? (DomxHelper)domType.getDomxHelper()
               : null;
    }
    
    /**
     * Resolves through the five-argument DomTypeExt overload with isFiler false, so only the
     * regular map is searched and a miss yields null.
     */
    public static Method getGetter(DomTypeExt domType, String attrName, Integer iVariant, BitSet hasVariants) {
        return getGetter(domType, attrName, iVariant, hasVariants, false);
    }

    /**
     * Adds the not-found policy: with isExceptionWhenNotFound, a null domType or a missing getter
     * throws DAOException; otherwise both give null.
     */
    public static Method getGetter(DomTypeExt domType, String propertyName,
                                   Integer iVariant, BitSet hasVariants,
                                   boolean isExceptionWhenNotFound,
                                   boolean isFiler,
                                   Class<?>...argTypes) {
        if (domType == null) {
            if (isExceptionWhenNotFound) {
                if (isExceptionWhenNotFound) {
                    throw new DAOException("JavaType not specified for getter not found for ["+
                                           propertyName+"]");
                }
            }
            
            return null;
        }
        
        Method getter = getGetter(domType, propertyName, iVariant, hasVariants, isFiler);
        if (getter != null) {
            return getter;
        }

        if (isExceptionWhenNotFound) {
            throw new DAOException("Getter not found for ["+propertyName+"] "+
                                   "of type ["+domType.typeName+"]");
        } else {
            return null;
        }
    }

    /**
     * Works on a plain Class by reflection rather than on the helper's maps, trying get and then
     * is with the given argTypes.
     */
    public static Method getGetter(Class<?> javaType, String propertyName,
                                   Integer iVariant, BitSet hasVariants,
                                   boolean isFiler,
                                   Class<?>...argTypes) {

        String getterMethodName = propertyName;

        getterMethodName = PathNameUtil.capitalizeFirst(getterMethodName);

        Method getter = ReflectionUtil.getMethod(javaType, "get"+getterMethodName, false, argTypes);
        if (getter == null) {
            getter = ReflectionUtil.getMethod(javaType, "is"+getterMethodName, false, argTypes);
        }

        return getter;
    }
    
    public static Method getGetter(DomTypeExt domType, String propertyName,
                                   Integer iVariant, BitSet hasVariants, boolean isFiler) {
        MethodDef methodDef = getMethodDefByPropertyName(domType, propertyName, iVariant, hasVariants, isFiler);

        return (methodDef != null)
               ? methodDef.getMethod()
               : null;
    }

    /**
     * Variant selection runs separately for each name, so a get entry with no usable variant still
     * lets the is entry answer.
     */
    public static MethodDef getMethodDefByPropertyName(DomTypeExt domType, String propertyName,
                                                       Integer iVariant, BitSet hasVariants, boolean isFiler) {
        propertyName = PathNameUtil.capitalizeFirst(propertyName);

        MethodDef getter = getMethodDefByMethodName(domType, "get"+propertyName, iVariant, hasVariants, isFiler);
        if (getter == null) {
            getter = getMethodDefByMethodName(domType, "is"+propertyName, iVariant, hasVariants, isFiler);
        }

        return getter;
    }

    public static Method getMethod(DomTypeExt domType, String methodName,
                                   Integer iVariant, BitSet hasVariants, boolean isFiler) {
        MethodDef methodDef = getMethodDefByMethodName(domType, methodName, iVariant, hasVariants, isFiler);

        return (methodDef != null)
               ? methodDef.getMethod()
               : null;
    }

    /**
     * Null when domType is null or carries no helper.
     */
    public static MethodDef getMethodDefByMethodName(DomTypeExt domType, String methodName,
                                                     Integer iVariant, BitSet hasVariants, boolean isFiler) {
        DomxHelper domxHelper = DomxHelper.getDomxHelper(domType);
        
        return (domxHelper != null)
               ? domxHelper.getMethodDef(methodName, iVariant, hasVariants, isFiler)
               : null;
    }

    /**
     * Two ways to return null: no entry under the name in the chosen map, or getUseVariant finding
     * no variant for iVariant and hasVariants.
     */
    private MethodDef getMethodDef(String methodName,
                                   Integer iVariant, BitSet hasVariants, boolean isFiler) {
        DomxMethodDef methodVariantDef = (isFiler
                                          ? this.filerMethodVariantDefsByName
                                          : this.domxMethodVariantDefsByName)
                                         .get(methodName);

        if (methodVariantDef == null) {
            return null;
        }

        methodVariantDef = methodVariantDef.getUseVariant(iVariant, hasVariants);
        if (methodVariantDef == null) {
            return null;
        }

        return methodVariantDef.getMethodDef();
    }
}
