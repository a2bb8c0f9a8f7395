/*
 * Records the extension class and the filer extension class for a domain type, plus variant
 * definitions that can override both. The two getters return the base class for a null or zero
 * index. For any other index they ask Variant.getUseVariant for the matching variant, passing no
 * hasVariants set.
 */
package com.syvitra.framework.runtime.domx;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.custom.ICustomizable;
import com.syvitra.framework.runtime.custom.Variant;

import java.util.BitSet;

public class DomxTypeDef implements ICustomizable<DomxTypeDef> {
    public Class<?> extensionJavaType;
    public Class<?> filerExtensionJavaType;

    /**
     * Null until the first addVariant adds an entry.
     */
    private DomxTypeDef[] domxTypeDefVariants;
    public Integer iVariant;

    public DomxTypeDef(Class<?> extensionJavaType, Class<?> filerExtensionJavaType) {
        this.extensionJavaType = extensionJavaType;
        this.filerExtensionJavaType = filerExtensionJavaType;
    }
    
    public DomxTypeDef(Class<?> extensionJavaType, Class<?> filerExtensionJavaType, Integer iVariant) {
        this(extensionJavaType, filerExtensionJavaType);
        this.iVariant = iVariant;
    }

    /**
     * Index 0 and null both mean the base definition, so getExtensionJavaType(0) returns
     * this.extensionJavaType without reading the variants; a nonzero index must resolve to a
     * variant, because the result is dereferenced.
     */
    public Class<?> getExtensionJavaType(Integer iVariant) {
        DomxTypeDef variant
            = ((iVariant == null) || (iVariant == 0))
                ? this
                : this.getUseVariant(iVariant, null);
        
        return variant.extensionJavaType;
    }
    
    /**
     * Same index rule as getExtensionJavaType, applied to the filer class.
     */
    public Class<?> getFilerExtensionJavaType(Integer iVariant) {
        DomxTypeDef variant
            = ((iVariant == null) || (iVariant == 0))
                ? this
                : this.getUseVariant(iVariant, null);
        
        return variant.filerExtensionJavaType;
    }

    @Override
    public void addVariant(DomxTypeDef domxTypeDef) {
        this.domxTypeDefVariants = ArrayUtil.appendElement(DomxTypeDef.class,
                                                                      this.domxTypeDefVariants,
                                                                      domxTypeDef);
    }
    
    @Override
    public Integer getVariantIndex() {
        return this.iVariant;
    }

    @Override
    public DomxTypeDef[] getVariants() {
        return this.domxTypeDefVariants;
    }
    
    @Override
    public DomxTypeDef getUseVariant(Integer iVariant, BitSet hasVariants) {
        return Variant.getUseVariant(this, iVariant, hasVariants);
    }
}
