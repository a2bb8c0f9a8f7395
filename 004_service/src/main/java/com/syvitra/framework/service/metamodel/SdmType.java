/*
 * Describes one service metamodel type and binds it either to a JSON/NoSQL source or to a domain
 * type resolved through MetamodelHelper. The constructor parses the mapped name, then init
 * registers the instance in ServiceMetamodelHelper's shared static maps so that lookups by domain
 * type or Java type find it. Callers add attributes, filters and filter-value bindings afterwards.
 * initDefaultOrders resolves order names through getAttr, so it needs the attributes to be added
 * first.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.metamodel.Attribute;

public final class SdmType extends SdmCompoundType {
	public boolean isNoSql;
	
	// If a type is declared as JSON, the type can be bound with resource name or collection name
	private String providerName;
	private String resourceName;
	private String collectionName;
	private String relativePathName; // for JSON the end of the path, can be defined in addition to resourceName
	
	public boolean isComponent;
	
	// For non-JSON types
	private String domName;
	MetamodelHelper.DomTypeExt domType; // null if the type is resolved through the entity ext java type
	Class<?> domJavaType;
	SdmProperty qualifier;
	/**
	 * Keyed by SdmAttr.sdmName; addAttr keeps it in step with attrs, so each name appears once in
	 * both.
	 */
	private Map<String, SdmAttr> attrsByName = new HashMap<String, SdmAttr>();
	
	/**
	 * List of SdmAttr that is added by addAttr
	 */
	private List<SdmAttr> attrs = new ArrayList<SdmAttr>();
	
	SdmAttr defaultAttr;
	Attribute<?, ?> valueKeyAttr;
	Attribute<?, ?> valueAttr;
	
	/**
	 * Maps a filter value to the attribute/property pair it selects, or to
	 * ServiceMetamodelHelper.AMBIGUOUS once a second registration for the same value arrives.
	 */
	private Map<String, Object[]> sdmAttrAndSdmPropertyBySdmFilterValue = new HashMap<String, Object[]>();
	
	Map<String, SdmFilter> filters = new HashMap<String, SdmFilter>();
	
	public boolean isUseAncestorQueryBindingTagName;
	public boolean isUseAncestorQueryBindingFilterOptions;
	
	public SdmType(String name, String originalName, String qualifierName, String mappedName, boolean isComponent, String defaults, String description, int iLine) {
		super(name, description, defaults);
		this.qualifier = ServiceMetamodelHelper.getQualifier(this.name, qualifierName);
		
		// A mapped name beginning with <JSON> selects the NoSQL path, which leaves domName,
		// domType and domJavaType null.
		if(mappedName.startsWith("<JSON>")) {
			initJSON(originalName, mappedName, iLine);
		} else {
			// An empty mapped name falls back to the type's own name.
			domName = PathNameUtil.getCanonicalName(mappedName.isEmpty() ? name : mappedName);
			this.domType = MetamodelHelper.getDomType(domName, false);
			if(this.domType != null) {
				this.domJavaType = this.domType.getJavaType();
			} else {
				// Falls back to the entity ext Java type when no domain type matches; domType then
				// stays null, which init uses to choose the Java-type registry.
				this.domJavaType = MetamodelHelper.getEntityExtJavaType(domName, false);
			}
			if(this.domJavaType == null) {
				// Neither lookup found a class, so construction fails instead of leaving the type
				// without a Java class.
				throw new RuntimeException("Class [" + PathNameUtil.capitalizeFirst(domName) + "] not found");
			}
		}
		
		this.isComponent = isComponent;
		
		init();
	}
	
	/**
	 * <COLLECTION> is checked before <PROVIDER>; when neither marker is present, the text after
	 * <JSON> is the relative path.
	 */
	private void initJSON(String originalName, String mappedName, int iLine) {
		isNoSql = true;
		
		int iCollection = mappedName.indexOf("<COLLECTION>");
		if(iCollection != -1) {
			this.collectionName = mappedName.substring(iCollection + "<COLLECTION>".length());
			// e.g. "<JSON><COLLECTION>" with nothing after the marker binds the collection to
			// originalName.
			if(this.collectionName.isEmpty()) {
				this.collectionName = originalName;
			}
		} else {
			int iProvider = mappedName.indexOf("<PROVIDER>");
			if(iProvider != -1) {
				int iResource = mappedName.indexOf("<RESOURCE>");
				// Provider and resource markers may come in either order:
				// "<JSON><PROVIDER>p<RESOURCE>r" and "<JSON><RESOURCE>r<PROVIDER>p" both give
				// provider "p" and resource "r", each segment ending at the other marker or at the
				// end of the string.
				this.providerName = mappedName.substring(iProvider + "<PROVIDER>".length(), iResource > iProvider ? iResource : mappedName.length());
				this.resourceName = iResource != -1 ? mappedName.substring(iResource + "<RESOURCE>".length(), iProvider > iResource ? iProvider : mappedName.length()) : originalName;
				// Without <RESOURCE> the resource defaults to originalName; on this error path
				// relativePathName is never set and stays null.
				if(this.resourceName.isEmpty()) {
					ServiceMetamodelHelper.handleError("Line " + iLine + ": Resource name not specified");
					return;
				}
				this.relativePathName = originalName;
			} else {
				// Plain "<JSON>" uses originalName, while "<JSON>a/b" gives "a/b".
				this.relativePathName = mappedName.equals("<JSON>") ? originalName : mappedName.substring("<JSON>".length());
			}
		}
	}
	
	private void init() {
		// No domain type was found, so the type is registered by its Java type only.
		if(this.domType == null) {
			ServiceMetamodelHelper.sdmTypesByDomxJavaType.put(domJavaType, this);
			return;
		}
		ServiceMetamodelHelper.sdmTypesByDomType.put(domType, ArrayUtil.appendElement(SdmType.class, ServiceMetamodelHelper.sdmTypesByDomType.get(domType), this));
		// A mapped superclass also registers this type under each descendant entity type, so
		// lookups from concrete entities find it too.
		if(domType instanceof MetamodelHelper.MappedSuperclassTypeExt) {
			for(MetamodelHelper.EntityTypeExt entityType : ((MetamodelHelper.MappedSuperclassTypeExt)domType).descendantEntityTypesByTagName.values()) {
				ServiceMetamodelHelper.sdmTypesByDomType.put(entityType, ArrayUtil.appendElement(SdmType.class, ServiceMetamodelHelper.sdmTypesByDomType.get(entityType), this));
			}
		}
	}
	
	public void initDefaultOrders(String strDefaultOrders) {
		// Returns at once when orders already exist, so once defaultOrders is built, later calls
		// change nothing.
		if(this.defaultOrders != null) {
			return;
		}
		
		boolean hasId = false;
		
		if(strDefaultOrders != null) {
			// Entries are separated by ';' and each is either "attr" (ascending) or "asc
			// attr"/"desc attr"; e.g. "desc name;age" yields name descending, then age ascending.
			for(String strDefaultOrder : strDefaultOrders.split("\\;")) {
				String[] split = strDefaultOrder.split(" ");
				if(split.length > 2) {
					// Each error returns immediately, keeping orders appended from earlier entries
					// and skipping the id fallback.
					ServiceMetamodelHelper.handleError("Wrong default order [" + strDefaultOrder + "] for [" + getName() + "]");
					return;
				}

				Boolean isDesc = null;
				String sdmAttrName;
				if(split.length == 1) {
					sdmAttrName = split[0];
					isDesc = false;
				} else {
					sdmAttrName = split[1];
					isDesc = "desc".equalsIgnoreCase(split[0]) ? Boolean.TRUE : "asc".equalsIgnoreCase(split[0]) ? Boolean.FALSE : null;
					if(isDesc == null) {
						ServiceMetamodelHelper.handleError("Wrong default order [" + strDefaultOrder + "] for [" + getName() + "]");
						return;
					}
				}
				SdmAttr sdmAttr = getAttr(sdmAttrName);
				if(sdmAttr == null) {
					ServiceMetamodelHelper.handleError("Wrong default order [" + strDefaultOrder + "] for [" + getName() + "]");
					return;
				}
				// The test ignores case, so any entry that getAttr resolves under a name like "ID"
				// also suppresses the id fallback.
				if("id".equalsIgnoreCase(sdmAttrName)) {
					hasId = true;
				}
				this.defaultOrders = ArrayUtil.appendElement(DefaultOrder.class, this.defaultOrders, new DefaultOrder(sdmAttr, isDesc));
			}
		}

		// The id attribute is appended as a tie-breaker: descending (isDesc true) when it is the
		// only order, otherwise with a null direction, so "desc name;age" ends with (id, null).
		if(!hasId) {
			SdmAttr sdmIdAttr = getAttr("id");
			if(sdmIdAttr != null) {
				this.defaultOrders = ArrayUtil.appendElement(DefaultOrder.class, this.defaultOrders, new DefaultOrder(sdmIdAttr, this.defaultOrders == null ? true : null));
			}
		}
	}
	
	public Class<?> getDomJavaType() {
		return domJavaType;
	}
	
	public String getDomName() {
		return domName;
	}
	
	public String getProviderName() {
		return providerName;
	}
	
	public String getResourceName() {
		return resourceName;
	}
	
	public String getCollectionName() {
		return collectionName;
	}
	
	public String getRelativePathName() {
		return relativePathName;
	}
	
	public void addAttr(SdmAttr attr) {
		// The first attribute with a given sdmName wins and later ones are ignored; attrs keeps
		// insertion order.
		if(attrsByName.get(attr.sdmName) != null) {
			return;
		}
		attrs.add(attr);
		attrsByName.put(attr.sdmName, attr);
	}
	
	public void addSdmAttrByDomType(MetamodelHelper.DomTypeExt domType, String attrName) {
		// Appends to the shared per-domain-type name list and creates it on first use; duplicate
		// names are not filtered.
		List<String> attrNames = ServiceMetamodelHelper.sdmAttrNamesByDomType.get(domType);
		if(attrNames == null) {
			attrNames = new ArrayList<String>();
			ServiceMetamodelHelper.sdmAttrNamesByDomType.put(domType, attrNames);
		}
		if(ServiceMetamodelHelper.IS_LOG) {
			MessageController.log(ServiceMetamodelHelper.FQCN, 1007L,
				"sdmType " + name + " CONTAINER " +
				(domType == null || domType.tagName == null ? "" : domType.tagName) + " ATTRIBUTE " + attrName,
				10);
		}
		attrNames.add(attrName);
	}
	
	public void addSdmAttrByDomxJavaType(Class<?> domxJavaType, String attrName) {
		// Same as addSdmAttrByDomType, but keyed by the Java type used for types without a domain
		// type.
		List<String> attrNames = ServiceMetamodelHelper.sdmAttrNamesByDomxJavaType.get(domxJavaType);
		if(attrNames == null) {
			attrNames = new ArrayList<String>();
			ServiceMetamodelHelper.sdmAttrNamesByDomxJavaType.put(domxJavaType, attrNames);
		}
		if(ServiceMetamodelHelper.IS_LOG) {
			MessageController.log(ServiceMetamodelHelper.FQCN, 1009L,
				"sdmType " + name + " ATTRIBUTE " + attrName,
				10);
		}
		attrNames.add(attrName);
	}
	
	public List<SdmAttr> getAttrs() {
		return attrs;
	}
	
	public SdmAttr getAttr(String name) {
		return attrsByName.get(name);
	}
	
	public SdmAttr getFirstAttr() {
		// Throws IndexOutOfBoundsException when no attribute has been added.
		return attrs.get(0);
	}
	
	public void addFilter(SdmFilter filter) {
		this.filters.put(filter.sdmName, filter);
	}
	
	public SdmFilter getFilter(String name) {
		return this.filters.get(name);
	}
	
	public void addAttrAndSdmPropertyBySdmFilterValue(String sdmValue, Object[] attrAndSdmProperty) {
		// The first registration of a value is stored, a second one replaces it with the AMBIGUOUS
		// marker, and any later ones leave the marker in place. The check compares by identity, so
		// registering the very same array twice also marks the value ambiguous.
		Object[] existingAttrAndSdmProperty = this.sdmAttrAndSdmPropertyBySdmFilterValue.get(sdmValue);
		if(existingAttrAndSdmProperty == null) {
			if(ServiceMetamodelHelper.IS_LOG) {
				MessageController.logInline(ServiceMetamodelHelper.FQCN, 1009L,
					" " + sdmValue,
					10);
			}
			this.sdmAttrAndSdmPropertyBySdmFilterValue.put(sdmValue, attrAndSdmProperty);
		} else {
			if(existingAttrAndSdmProperty != ServiceMetamodelHelper.AMBIGUOUS) {
				if(ServiceMetamodelHelper.IS_LOG) {
					MessageController.logInline(ServiceMetamodelHelper.FQCN, 1009L,
						" [" + sdmValue + " AMBIGUOUS]",
						10);
				}
				this.sdmAttrAndSdmPropertyBySdmFilterValue.put(sdmValue, ServiceMetamodelHelper.AMBIGUOUS);
			}
		}
	}
	
	public Object[] getAttrAndSdmPropertyBySdmFilterValue(String enumSdmValue) {
		// Returns null for an unknown value and AMBIGUOUS for one bound more than once, so callers
		// must test for the marker.
		return this.sdmAttrAndSdmPropertyBySdmFilterValue.get(enumSdmValue);
	}
	
	public Attribute<?, ?> getValueKeyAttr() {
		return valueKeyAttr;
	}
	
	public Attribute<?, ?> getValueAttr() {
		return valueAttr;
	}
	
	public SdmAttr getDefaultAttr() {
		return defaultAttr;
	}
}
