/*
 * Wraps one reflected MethodDef as a customizable entry that can carry variant definitions, so
 * Variant.getUseVariant can choose which entry applies for a given variant index.
 */
package com.syvitra.framework.runtime.domx;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.custom.ICustomizable;
import com.syvitra.framework.runtime.custom.Variant;
import com.syvitra.framework.runtime.util.ReflectionUtil.MethodDef;

import java.util.BitSet;

public class DomxMethodDef implements ICustomizable<DomxMethodDef> {
    private MethodDef methodDef;
    
    /**
     * Null until the first addVariant; each call replaces it with the array that
     * ArrayUtil.appendElement returns.
     */
    private DomxMethodDef[] methodDefVariants;
    /**
     * Null when the entry is built with the one-argument constructor.
     */
    private Integer iVariant;

    /*
     * Constructors...
     */
    public DomxMethodDef(MethodDef methodDef) {
        this.methodDef = methodDef;
    }

    public DomxMethodDef(MethodDef methodDef, Integer iVariant) {
        this(methodDef);
        this.iVariant = iVariant;
    }

    @Override
    public void addVariant(DomxMethodDef methodDef) {
        this.methodDefVariants = ArrayUtil.appendElement(DomxMethodDef.class,
                                                                      this.methodDefVariants,
                                                                      methodDef);
    }
    
    @Override
    public Integer getVariantIndex() {
        return this.iVariant;
    }

    @Override
    public DomxMethodDef[] getVariants() {
        return this.methodDefVariants;
    }
    
    @Override
    public DomxMethodDef getUseVariant(Integer iVariant, BitSet hasVariants) {
        // May return null when no variant applies; DomxHelper then reports the method as not
        // found.
        return Variant.getUseVariant(this, iVariant, hasVariants);
    }

    /*
     * Getters...
     */
    public MethodDef getMethodDef() {
        return this.methodDef;
    }
}
