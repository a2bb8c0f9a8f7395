/*
 * Base for service metamodel properties, holding the canonical name, the description and the
 * results of initialization. init classifies a target type name by its prefix (<ENTITY>[] for a
 * collection, <ENTITY>, or <COMPONENT>). Failing those, it copies the target already recorded for
 * a referenced attribute of the current type. The chosen target name is stored for this property
 * in ServiceMetamodelHelper.targetSdmTypeNamesBySdmProperty.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.runtime.util.PathNameUtil;

import java.util.Set;

public abstract class SdmProperty {

    public String sdmName;
    public String description;

    // result of initialization
    public SdmType targetSdmType;
    public boolean isComponent;

    public abstract Set<String> getSdmValues();

    /**
     * Returns {isEntity, isCollection, isComponent}. A collection is also an entity, because
     * isEntity is assigned from the result that sets isCollection.
     */
    protected boolean[] init(String targetSdmTypeName, String referenceName) {
        boolean isComponent = false;
        boolean isCollection, isEntity;
        if (isEntity = (isCollection = targetSdmTypeName.startsWith("<ENTITY>[]"))
                || targetSdmTypeName.startsWith("<ENTITY>")) {
            addTargetSdmTypeNameBySdmProperty(targetSdmTypeName, isCollection ? "<ENTITY>[]" : "<ENTITY>");
        }
        else if (isComponent = targetSdmTypeName.startsWith("<COMPONENT>")) {
            addTargetSdmTypeNameBySdmProperty(targetSdmTypeName, "<COMPONENT>");
        }
        else if (referenceName != null && referenceName.length() > 0) {
            SdmAttr refAttr = ServiceMetamodelHelper.sdmType.getAttr(referenceName);
            if (refAttr != null) {
                String refTargetSdmTypeName = ServiceMetamodelHelper.targetSdmTypeNamesBySdmProperty.get(refAttr);
                if (refTargetSdmTypeName != null) {
                    addTargetSdmTypeNameBySdmProperty(refTargetSdmTypeName, "");
                }
            }
        }
        return new boolean[] {isEntity, isCollection, isComponent};
    }

    public SdmProperty() {
    }

    public SdmProperty(String sdmName, String description) {
        this.sdmName = PathNameUtil.getCanonicalName(sdmName);
        this.description = description;
    }

    /**
     * A bare prefix uses the property's own name: "<ENTITY>[]Order" records "Order", while
     * "<ENTITY>" alone records sdmName.
     */
    private final void addTargetSdmTypeNameBySdmProperty(String targetSdmTypeName, String prefix) {
        ServiceMetamodelHelper.targetSdmTypeNamesBySdmProperty.put(this, PathNameUtil.getCanonicalName(
                targetSdmTypeName.equals(prefix) ? sdmName : targetSdmTypeName.substring(prefix.length())));
    }
}
