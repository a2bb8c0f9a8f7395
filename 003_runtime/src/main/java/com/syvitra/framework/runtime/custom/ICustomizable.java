/*
 * Contract for an object holding per-variant alternatives of itself, which Variant.getUseVariant
 * resolves.
 */
package com.syvitra.framework.runtime.custom;

import java.util.BitSet;

public interface ICustomizable <T>
{
    T getUseVariant(Integer iVariant, BitSet bsHasVariants);
    Integer getVariantIndex();
    T[] getVariants();
    void addVariant(T variant);
}
