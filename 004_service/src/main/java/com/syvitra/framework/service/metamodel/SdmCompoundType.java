/*
 * Holds a compound type's canonical name, its description, its includes and the defaults parsed
 * from one string. That string has optional "<ORDER BY>" and "<TOP>" sections in either order, and
 * the order text is kept raw in strDefaultOrders.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.util.PathNameUtil;

 public class SdmCompoundType {
	public String name;
    protected String description;
    
    public String strDefaultOrders;

    protected DefaultOrder[] defaultOrders;
    protected int defaultTop = 0;

    public SdmTypeInclude[] sdmTypeIncludes;

    /**
     * For "<ORDER BY>name desc<TOP>10", iOrderBy is 0 and iDefaultTop is 19, so the orders become
     * "name desc" and the top becomes 10. Text before the first marker is ignored, and without
     * either marker nothing is set.
     */
    SdmCompoundType(final String name, final String description, final String defaults) {
        this.name = PathNameUtil.getCanonicalName(name);
        this.description = description;
        
        if (defaults != null && !defaults.isEmpty()) {
            final int iOrderBy = defaults.indexOf("<ORDER BY>");
            final int iDefaultTop = defaults.indexOf("<TOP>");
            
            String strDefaultTop = null;

            if (iDefaultTop > iOrderBy) {
                strDefaultTop = defaults.substring(iDefaultTop + "<TOP>".length());
                if (iOrderBy != -1) {
                    strDefaultOrders = defaults.substring(iOrderBy + "<ORDER BY>".length(), iDefaultTop);
                }
            }
            else if (iOrderBy > iDefaultTop) {
                strDefaultOrders = defaults.substring(iOrderBy + "<ORDER BY>".length());
                if (iDefaultTop != -1) {
                    strDefaultTop = defaults.substring(iDefaultTop + "<TOP>".length(), iOrderBy);
                }
            }
            
            if (strDefaultTop != null) {
                try {
                    defaultTop = Integer.parseInt(strDefaultTop);
                }
                catch(NumberFormatException e) {
                    // A non-numeric top is reported, and defaultTop stays 0.
                    ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + "Wrong defaultTop [" + strDefaultTop + "]");
                }
            }
        }
    }


    /**
     * Each include records this type's canonical name as its owner.
     */
    public void addSdmTypeInclude(final String sdmIncludeTypeName, final String[] containerNames, final String[] qualifiers) {
        sdmTypeIncludes = ArrayUtil.appendElement(SdmTypeInclude.class, sdmTypeIncludes, new SdmTypeInclude(this.name, sdmIncludeTypeName, containerNames, qualifiers));
    }

    public String getName() {
        return name;
    }

    public DefaultOrder[] getDefaultOrders() {
        return defaultOrders;
    }

    public int getDefaultTop() {
        return defaultTop;
    }

    protected void setDefaultTop(int defaultTop) {
        this.defaultTop = defaultTop;
    }

    public String getDescription() {
        return description;
    }
}
