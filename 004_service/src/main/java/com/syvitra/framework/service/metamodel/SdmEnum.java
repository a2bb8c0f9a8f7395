/*
 * Holds one enumerated property of the service metamodel: its DOM enum name, the Java type passed
 * to its converter, and a map from service-side value names to DOM enum constants that addValue
 * fills. Lookups and getSdmValues only read that map, and when metamodel logging is on,
 * construction and each added value are logged inline.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.shared.dom.IDomEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SdmEnum extends SdmProperty {

    public String domName;
    public Class<?> converterJavaTypeParm;
    public Map<String, IDomEnum<?>> valuesBySdmValue = new HashMap<>();

    public SdmEnum(String sdmName, String description, String enumDomName, Class<?> converterJavaTypeParm) {
        super(sdmName, description);
        domName = enumDomName;
        this.converterJavaTypeParm = converterJavaTypeParm;
        if (ServiceMetamodelHelper.IS_LOG) {
            StringBuilder b = new StringBuilder("ENUM ");
            if (converterJavaTypeParm != null) {
                b.append(converterJavaTypeParm.getName());
            }
            MessageController.logInline(ServiceMetamodelHelper.FQCN, 1009L, b.append(" ").append(enumDomName).toString(), 10);
        }
    }

    void addValue(String sdmValue, IDomEnum<?> value) {
        // A repeated sdmValue replaces the constant stored earlier, so the last call wins.
        valuesBySdmValue.put(sdmValue, value);
        if (ServiceMetamodelHelper.IS_LOG) {
            // Logs only the name when it equals the constant's own name, otherwise
            // "sdmValue:constantName".
            MessageController.logInline(ServiceMetamodelHelper.FQCN, 1010L, " "
                    + (value.getName$().equals(sdmValue) ? sdmValue : (sdmValue + ":" + value.getName$())), 10);
        }
    }

    public IDomEnum<?> getValueBySdmValue(String sdmValue) {
        return valuesBySdmValue.get(sdmValue);
    }

    public Class<?> getEnumJavaType() {
        return converterJavaTypeParm;
    }

    @Override
    public Set<String> getSdmValues() {
        return valuesBySdmValue.keySet();
    }
}
