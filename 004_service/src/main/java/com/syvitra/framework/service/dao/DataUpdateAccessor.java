package com.syvitra.framework.service.dao;

import com.syvitra.framework.runtime.dao.UPDATERequest;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.service.domx.proxy.MetamodelExtHelper;
import com.syvitra.framework.service.shared.domx.IDomExt;

import java.util.ArrayList;

/**
 * This class represents DAO update accessor
 */
public class DataUpdateAccessor extends UPDATERequest
{
	/**
	 * Current domex type.
	 */
	public MetamodelHelper.DomTypeExt domType;

	/**
	 * Current extension.
	 */
	protected Class<? extends IDomExt<?>> extensionType;

	/**
	 * Constructs new data update accessor for given domex type and variant.
	 * 
	 * @param domType Current domex type.
	 * @param iVariant Variant ID.
	 */
	public <T extends IEntity> DataUpdateAccessor(MetamodelHelper.DomTypeExt domType, Integer iVariant)
	{
		// Raw cast, because the domain type only exposes a wildcard java type.
		super((Class) domType.getJavaType());
		init(domType, iVariant);
	}

	/**
	 * Constructs an update accessor from another.
	 */
	protected DataUpdateAccessor(DataUpdateAccessor from) {
		super(from);
		// The copy shares the same domain type and extension type references as the source.
		this.domType = from.domType;
		this.extensionType = from.extensionType;
	}
	
	/**
	 * Constructs an update accessor from another for given domex type.
	 * 
	 * @param domType Current domex type.
	 * @param from Base update accessor.
	 * @param iVariant Variant ID.
	 */
	public DataUpdateAccessor(MetamodelHelper.DomTypeExt domType, DataUpdateAccessor from, Integer iVariant) {
		
		// The extension type is re-resolved for the new domain type and variant, not taken from
		// the source accessor.
		super(domType, from);
		init(domType, iVariant);
	}
	
	/**
	 * Common initialization routine for constructors.
	 *  
	 * @param domType Current domex type.
	 * @param iVariant Variant ID.
	 */
	private void init(MetamodelHelper.DomTypeExt domType, Integer iVariant) {
		this.domType = domType;
		// The extension depends on both the java type and the variant, so the same type can map to
		// different extensions.
		this.extensionType = MetamodelExtHelper.getExtensionJavaType((Class) domType.getJavaType(), iVariant);
	}
	
	/**
	 * Creates a copy of this accessor.
	 */
	@Override
	public DataUpdateAccessor copy() {
		return new DataUpdateAccessor(this);
	}

	/**
	 * Merges the parameters of another accessor into ours.
	 */
	public void mergeWith(DataUpdateAccessor accessor, MetamodelHelper.DomTypeExt domType, boolean isCopy) {
		
		// Only parameters are merged; this accessor keeps its own domain and extension types. The
		// list is copied so later changes to the source do not show here.
		this.addParameters(new ArrayList<>(accessor.getParameters()));
	}

	/**
	 * Get the domex java type
	 * 
	 * @return The java type of the domex.
	 */
	public Class<?> getDomJavaType() {
		return domType.getJavaType();
	}
	
	/**
	 * Get extension type associated with this accessor.
	 * 
	 * @return The extension type.
	 */
	public Class<? extends IDomExt<?>> getExtensionType() {
		return extensionType;
	}
}
