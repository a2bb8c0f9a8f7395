/*
 * Holds one attribute of a service data model type and binds it to names on the underlying DOM
 * type while the metamodel definition is parsed. The public init reads the definition strings: the
 * default marker, the format, a value key, the inverse marker, a count suffix and container tag
 * names. For each tag name it then resolves DOM names and qualifiers and stores them in an
 * AttrEntry, either the single base entry or one entry per container tag. Validation helpers check
 * each DOM name against a JPA attribute, a getter or an attribute path, and record the resulting
 * Java type. Errors go through ServiceMetamodelHelper.handleError with its current line number and
 * make init return false. Attributes named in a reference must already hold an entry, or the
 * lookup yields null and init fails.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.custom.ICustomizable;
import com.syvitra.framework.runtime.custom.Variant;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.ConverterHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

public final class SdmAttr extends SdmProperty implements ICustomizable<SdmAttr> {
    /**
     * Owning type. Init assigns it before setFormatType runs, because setFormatType reads its
     * isNoSql flag.
     */
    public SdmType sdmType;
    /**
     * Set only for NoSql types: the DOM name definition, or the source when that definition is
     * empty.
     */
    private String relativePathName;
    private String alias;
    /**
     * Base mapping used when no container tag applies. It is created by the first successful base
     * binding, and later base bindings with identical DOM names extend it.
     */
    private AttrEntry attrEntry;

    private boolean isInverse;
    /**
     * Index handed to Variant to find the configurations this attribute applies to; it may be
     * null.
     */
    private Integer iVariant; // Variant

    private SdmAttr[] sdmAttrVariants; // Variants


    /**
     * Per-container mappings keyed by tag name. The map stays null until the first container entry
     * is stored.
     */
    private Map<String, AttrEntry> attrEntriesByTagName;
    private SdmEnum sdmEnum;

    private Enums.AggregateFunction aggregateFunction;


    /**
     * Text after a leading "#" in the DOM name definition; the DOM name then becomes the type's
     * value attribute.
     */
    private Object valueKeyValue;
    private Object qualifiers;


    private boolean isCollection;
    private boolean isMultiValued;
    /**
     * Set when the DOM name definition starts with "<DEFAULT>"; the owning type's defaultAttr then
     * points at this attribute.
     */
    private boolean isDefault;
    private boolean isSkip;
    /**
     * Java type found during DOM name validation; it is String for enum-backed attributes.
     */
    private Class<?> attrJavaType;
    private Class<?> attrFormatType;
    private boolean isMongoConstant;
 
    public SdmAttr(final String name, final String description, final SdmEnum sdmEnum) {
        super(name, description);
        this.sdmEnum = sdmEnum;
    }

    public SdmAttr(final String name, final String alias, final String description,
            final boolean isSkip, final SdmEnum sdmEnum, final Integer iVariant) {
        this(name, description, sdmEnum);
        this.alias = alias;
        this.isSkip = isSkip;
        this.iVariant = iVariant;
    }

    /**
     * Returns false as soon as any tag name fails to bind, and entries already stored for earlier
     * tag names stay in place. NoSql types stop after setting relativePathName, skip DOM
     * validation and always succeed.
     */
    public boolean init(SdmType sdmType, String source, String tagNamesDefinitions, String qualifierDefinition, String referenceDefinition, String domNameDefinition, String definition) {

        // The inherited init derives the entity, collection and component flags from the
        // definition and reference strings.
        final boolean[] flags = init(definition, referenceDefinition);
        final boolean isEntity = flags[0];
        isCollection = flags[1];
        isComponent = flags[2];

        this.sdmType = sdmType;
        // The assignment inside the condition records the default marker, and the body strips it,
        // so "<DEFAULT>code" becomes "code".
        if (isDefault = domNameDefinition.startsWith("<DEFAULT>")) {
            domNameDefinition = domNameDefinition.substring("<DEFAULT>".length());
        }
        if (isDefault) {
            sdmType.defaultAttr = this;
        }
        
        // Must follow the sdmType assignment, because setFormatType checks sdmType.isNoSql.
        setFormatType(definition);

        if (sdmType.isNoSql) {
            // An attribute whose enum is a component becomes a component itself and borrows the
            // enum's target type; every other NoSql attribute keeps its flags.
            if (isComponent || sdmEnum == null || !sdmEnum.isComponent) {
                relativePathName = domNameDefinition.isEmpty() ? source : domNameDefinition;
                return true;
            }

            isComponent = true;
            targetSdmType = sdmEnum.targetSdmType;
            relativePathName = domNameDefinition.isEmpty() ? source : domNameDefinition;
            return true;
        }

        String countAttrName = null;

        // "#total" stores "total" as the value key and maps the attribute to the type's value
        // attribute instead.
        if (domNameDefinition.startsWith("#")) {
            this.valueKeyValue = domNameDefinition.substring("#".length());
            domNameDefinition = sdmType.getValueAttr().getName();
        }
        else if (domNameDefinition.equals("<INVERSE>")) {
            // Inverse attributes carry an empty DOM name, so getDomNames falls back to the
            // attribute's own name unless a reference is given.
            isInverse = true;
            domNameDefinition = "";
        }
        else {
            // "items<COUNT>itemCount" yields the DOM name "items" and the count attribute
            // "itemCount". Any other number of parts leaves the definition untouched.
            final String[] names = domNameDefinition.split("<COUNT>");
            final int n = names.length;
            if (n == 2) {
                domNameDefinition = names[0];
                countAttrName = names[1];
            }
        }

        // A leading ".." sets a flag on the owning type that makes container binding skip its
        // container checks. Because the flag lives on the type, every later attribute of that type
        // skips them too.
        if (tagNamesDefinitions.startsWith("..")) {
            sdmType.isUseAncestorQueryBindingTagName = true;
            tagNamesDefinitions = tagNamesDefinitions.substring("..".length());
        }

        final String[] tagNames = ServiceMetamodelHelper.getTagNames(tagNamesDefinitions);
        // No tag names means a single base binding with an empty tag name.
        if (tagNames == null) {
            return init(source, "", sdmType.isUseAncestorQueryBindingTagName, qualifierDefinition, referenceDefinition, domNameDefinition, definition, countAttrName);
        }

        for (int i = 0, n = tagNames.length; i < n; ++i) {
            if (!init(source, tagNames[i], sdmType.isUseAncestorQueryBindingTagName, qualifierDefinition, referenceDefinition, domNameDefinition, definition, countAttrName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only definitions starting with "<FORMAT>" carry a format, and the rest of the string names a
     * converter format looked up in ConverterHelper. An unknown name is reported and leaves
     * attrFormatType null, but init still continues.
     */
    private void setFormatType(String definition) {
		if(!definition.startsWith("<FORMAT>")) {
			return;
		}
		String formatName = definition.substring("<FORMAT>".length());
		// "Constant" on a NoSql type, in any letter case, also marks the attribute as a Mongo
		// constant; the format lookup still runs.
		if(sdmType.isNoSql && formatName.equalsIgnoreCase("Constant")) {
			isMongoConstant = true;
		}

		attrFormatType = ConverterHelper.getFormat(formatName);
		if(attrFormatType==null) {
			ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": Format [" + formatName + "] doesn't exist for sdmAttr [" + ServiceMetamodelHelper.attrName + "]");
		}
	}

	public void setSdmEnum(final SdmEnum sdmEnum) {
        this.sdmEnum = sdmEnum;
    }

    public Class<?> getFormatType() {
		return attrFormatType;
	}

	public boolean isMongoConstant() {
		return isMongoConstant;
	}

	public void setIsMongoConstant(boolean isMongoConstant) {
		this.isMongoConstant = isMongoConstant;
	}
	
	public Class<?> getAttrFormatType() {
		return attrFormatType;
	}

	public void setAttrFormatType(Class<?> attrFormatType) {
		this.attrFormatType = attrFormatType;
	}

    /**
     * Resolves DOM names and qualifiers for one tag name, then dispatches: an empty tag name
     * selects the base binding, any other selects the container binding.
     */
    private boolean init(String source, String tagName, boolean isUseAncestorQueryBindingTagName, String qualifierDefinition, String referenceDefinition, String domNameDefinition, String definition, String countAttrName) {
        final Object domNames = getDomNames(sdmType, tagName, referenceDefinition, domNameDefinition, definition);

        // Null means the names could not be resolved. The lookup has already reported it, unless a
        // referenced attribute had no single-name entry.
        if (domNames == null) {
            return false;
        }

        final Object qualifiers = getQualifiers(qualifierDefinition);

        return tagName.isEmpty() ?
            init(sdmType, source, domNames, qualifiers, countAttrName, definition) :
            init(sdmType, source, tagName, isUseAncestorQueryBindingTagName, domNames, qualifiers, countAttrName, definition);
    }

    /**
     * Binds the base entry. A later call for the same attribute must produce the same DOM names;
     * its qualifiers, count attribute and definition are then added to the existing entry.
     */
    private boolean init(SdmType sdmType, String source, Object domNames, Object qualifiers, String countAttrName, String definition) {
        if (source == null) {
            return false;
        }

        // Qualifiers are resolved against the type's filters and parameters; a failed resolution
        // leaves them null here.
        if (qualifiers != null) {
            qualifiers = getUseQualifiers(sdmType, source, qualifiers);
        }

        if (attrEntry != null) {
            // Wrapping both sides in one-element arrays lets deepEquals compare a String with a
            // String, or a String[] element by element.
            if (domNames != null && attrEntry.domNames != null && !Arrays.deepEquals(new Object[] {domNames}, new Object[] {attrEntry.domNames})) {
                ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": sdmAttr  [" + sdmName + "] domNames mismatch");
                return false;
            }

            attrEntry.add(domNames, qualifiers, countAttrName, definition);
            if (ServiceMetamodelHelper.IS_LOG) {
                MessageController.log(ServiceMetamodelHelper.FQCN, 1014L, ("ATTRIBUTE " + sdmName) + " ignore", 10);
            }
            return true;
        }

        attrEntry = new AttrEntry(domNames, qualifiers, countAttrName, definition, false);

        // A mapped superclass registers the attribute with the descendant entity type found under
        // each known tag name. A plain DOM type registers once, and a type without a DOM type
        // registers by its Java type.
        if (sdmType.domType instanceof MetamodelHelper.MappedSuperclassTypeExt) {
            for (final String tagName : MetamodelHelper.getTagNames()) {
                sdmType.addSdmAttrByDomType(
                    ((MetamodelHelper.MappedSuperclassTypeExt)sdmType.domType).descendantEntityTypesByTagName.get(tagName), source);
            }
        }
        else if (sdmType.domType != null) {
            sdmType.addSdmAttrByDomType(sdmType.domType, source);
        }
        else {
            sdmType.addSdmAttrByDomxJavaType(sdmType.domJavaType, source);
        }

        if (ServiceMetamodelHelper.IS_LOG) {
            MessageController.log(ServiceMetamodelHelper.FQCN, 1014L, ("ATTRIBUTE " + sdmName + " " + (domNames.getClass().isArray() ? Arrays.toString((String[])domNames) : (String)domNames)), 10);
        }
        return true;
    }

    /**
     * Binds the entry for one container tag. Unless ancestor tag binding is on, the type must be a
     * mapped superclass with a descendant entity type for the tag, and the qualifiers must
     * resolve. Unqualified DOM names are then checked against that entity type before the
     * attribute is registered with it.
     */
    private boolean init(SdmType sdmType, String source, String tagName, boolean isUseAncestorQueryBindingTagName, Object domNames, Object qualifiers, String countAttrName, String definition) {

        AttrEntry containerAttrEntry = null;
        if (!isUseAncestorQueryBindingTagName) {
            if (!(sdmType.domType instanceof MetamodelHelper.MappedSuperclassTypeExt)) {
                ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": sdmType  [" + sdmType.name + "] doesn't have containers");
                return false;
            }

            final MetamodelHelper.EntityTypeExt containerEntityTypeType = ((MetamodelHelper.MappedSuperclassTypeExt)sdmType.domType).descendantEntityTypesByTagName.get(tagName);
            if (containerEntityTypeType == null) {
                ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": Container [" + tagName + "] doesn't exist for sdmType [" + sdmType.name + "]");
                return false;
            }

            if (qualifiers != null && (qualifiers = getUseQualifiers(sdmType, source, qualifiers)) == null) {
                return false;
            }
            containerAttrEntry = new AttrEntry(domNames, qualifiers, countAttrName, definition, false);
            // Qualified entries skip DOM name validation. The check may rewrite the entry's
            // domNames for "<JSON>" names.
            if (qualifiers == null && !assertDomNames(containerEntityTypeType, containerEntityTypeType.getJavaType(), domNames, containerAttrEntry)) {
                return false;
            }

            sdmType.addSdmAttrByDomType(containerEntityTypeType, source);
        }

        if (attrEntriesByTagName == null) {
            attrEntriesByTagName = new HashMap<String, AttrEntry>();
        }

        if (ServiceMetamodelHelper.IS_LOG) {
            MessageController.log(ServiceMetamodelHelper.FQCN, 1014L, ("ATTRIBUTE " + sdmName + " CONTAINER " + tagName + " " + (domNames.getClass().isArray() ? Arrays.toString((String[])domNames) : (String)domNames)), 10);
        }

        // In ancestor mode the stored entry keeps its qualifiers unresolved. A repeated tag name
        // replaces the earlier entry.
        attrEntriesByTagName.put(tagName, containerAttrEntry != null ? containerAttrEntry : new AttrEntry(domNames, qualifiers, countAttrName, definition, false));
        return true;
    }

    /**
     * Returns null when there is no qualifier or the type's qualifier is an enum. Otherwise it
     * returns a single String when there is no ";" and a String[] for "a;b". Each part goes
     * through getQualifier, so "..status" becomes "<FILTER_OPTION>status".
     */
    private Object getQualifiers(String qualifier) {
        if (qualifier.isEmpty() || sdmType.qualifier instanceof SdmEnum) {
            return null;
        }

        if (!qualifier.contains(";")) {
            return getQualifier(qualifier);
        }
        final String[] qualifiers = qualifier.split(";");
        for (int i = 0, n = qualifiers.length; i < n; ++i) {
            qualifiers[i] = getQualifier(qualifiers[i]);
        }

        return qualifiers;
    }

    /**
     * A ".." prefix turns on ancestor filter-option binding for the whole type and adds the
     * "<FILTER_OPTION>" marker without doubling it.
     */
    private String getQualifier(String qualifier) {
        if (qualifier.startsWith("..")) {
            sdmType.isUseAncestorQueryBindingFilterOptions = true;
            qualifier = qualifier.substring("..".length());

            return (qualifier.startsWith("<FILTER_OPTION>")) ? qualifier : "<FILTER_OPTION>" + qualifier;
        }

        return qualifier;
    }

    public Object getQualifiers() {
        return qualifiers;
    }

    /**
     * Produces a String or a String[]. With no reference it comes from the DOM name definition;
     * otherwise it comes from the DOM names already bound to the referenced attributes of the same
     * type. Null signals failure.
     */
    private Object getDomNames(SdmType sdmType, String tagName, String referenceDefinition, String domNameDefinition, String definition) {
        Object domNames;
        if (referenceDefinition.isEmpty()) {
            if (domNameDefinition.isEmpty()) {
                domNameDefinition = this.sdmName;
            }
            // Semicolon lists become arrays of canonical names. An "<ENUM>" definition appends
            // capitalizeFirst of "id" to the name, mapping to the enum's id column.
            domNames = domNameDefinition.contains(";") ?
                getNames(domNameDefinition, false) :
                ("<ENUM>".equalsIgnoreCase(definition) ? getEnumIdDomName(sdmType, domNameDefinition) : domNameDefinition);
        }
        else if (referenceDefinition.contains(";")) {
            final String[] referenceNames = getNames(referenceDefinition, true);
            if (referenceNames == null) {
                return null;
            }

            final int n = referenceNames.length;
            domNames = new String[n];
            for (int i = 0; i < n; ++i) {
                // One unresolved reference fails the whole list.
                final String name = getDomName(sdmType, referenceNames[i], tagName);
                if (name == null) {
                    return null;
                }
                ((String[])domNames)[i] = name;
            }
        }
        else {
            domNames = getDomName(sdmType, referenceDefinition, tagName);
            if (domNames == null) {
                return null;
            }
        }
        return domNames;
    }

    private String getEnumIdDomName(SdmType sdmType, String domNameDefinition) {
        return domNameDefinition + PathNameUtil.capitalizeFirst("id");
    }

    /**
     * Resolves a single qualifier, or each array element in place, so the caller's array is
     * changed. The first failing element makes the result null.
     */
    public static Object getUseQualifiers(SdmType sdmType, String source, Object qualifiers) {
        final Collection<SdmFilter> filters = sdmType.filters.values();
        if (!qualifiers.getClass().isArray()) {
            return getUseQualifier(sdmType.domType, source, filters, (String)qualifiers, false);
        }

        for (int i = 0, n = ((String[]) qualifiers).length; i < n; ++i) {
            final String useQualifier = getUseQualifier(sdmType.domType, source, filters, ((String[]) qualifiers)[i], false);
            if (useQualifier == null) {
                return null;
            }
            ((String[]) qualifiers)[i] = useQualifier;
        }
        return qualifiers;
    }

    /**
     * Attribute qualifiers (isFilter false) accept a "<FILTER_OPTION>" value, returned with the
     * marker removed, or any filter value matched case-insensitively, returned unchanged.
     * Otherwise, and always for filters, the qualifier must be a valid parameter of the DOM type;
     * it then comes back with a "<PARAM>" prefix. Anything else is reported and yields null.
     */
    public static String getUseQualifier(MetamodelHelper.DomTypeExt domType, String sdmName, Collection<SdmFilter> filters, String qualifier, boolean isFilter) {
        if (!isFilter) {
            if (qualifier.startsWith("<FILTER_OPTION>")) {
                return qualifier.substring(("<FILTER_OPTION>").length());
            }

            if (filters != null) {
                for (final SdmFilter filter : filters) {
                    for (String value : filter.getSdmValues()) {
                        if (qualifier.equalsIgnoreCase(value))
                            return qualifier;
                    }
                }
            }
        }

        if (SdmParam.assertParam(domType, SdmParam.parseParamKey(qualifier))) {
            return "<PARAM>" + qualifier;
        }

        ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": " + (isFilter ? "sdmFilter " : "sdmAttr") + " [" + sdmName + "] wrong qualifier [" + qualifier + "]");
        return null;
    }

    /**
     * Checks each name of an array, stopping at the first failure.
     */
    private boolean assertDomNames(MetamodelHelper.DomTypeExt domType, Class<?> domJavaType, Object domNames, AttrEntry attrEntry) {
        if (domNames.getClass().isArray()) {
            for (final String domName : (String[])domNames) {
                if (!assertDomName(domType, domJavaType, domName, attrEntry)) {
                    return false;
                }
            }
        }
        else if (!assertDomName(domType, domJavaType, (String)domNames, attrEntry)) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the form of the name. A bare "<JSON>" stores the current attribute name from
     * ServiceMetamodelHelper as the entry's DOM name, while "<JSON>data" stores "data". Names with
     * "->" are link paths checked by the entry, and names starting with "." pass unchecked. Other
     * dotted names are attribute paths, and plain names are looked up directly.
     */
    private boolean assertDomName(MetamodelHelper.DomTypeExt domType, Class<?> domJavaType, String domName, AttrEntry attrEntry) {
        if (domName.startsWith("<JSON>")) {
           attrEntry.domNames = domName.equals("<JSON>") ? ServiceMetamodelHelper.attrName : domName.substring("<JSON>".length());
           return true;
        }
        if (domName.contains("->")) {
            return attrEntry.assertDomLinkNames(domType, domName);
        }
        if (domName.startsWith(".")) {
            return true;
        }
        if(domName.contains(".")) {
            return assertDomPathName(domType, domName);
        }

        return doAssertDomName(domType, domJavaType, domName);
    }

    /**
     * The lookup result is an array whose first element is either a getter Method or a JPA
     * Attribute. Its return type or Java type becomes the attribute's Java type.
     */
    private boolean assertDomPathName(MetamodelHelper.DomTypeExt domType, String attrPathName) {
        Object result = ServiceMetamodelHelper.getAttrOrAttrGetterExtByPathName(domType, attrPathName);
        if(result != null) {
            setAttrJavaType(((Object[])result)[0] instanceof Method ? ((Method)((Object[])result)[0]).getReturnType() : ((Attribute<?, ?>)((Object[])result)[0]).getJavaType());
            return true;
        }

    	ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": Wrong attribute path [" + attrPathName + "] for DOM type  [" + domType.getJavaTypeName() + "]");
        return false;
    }

    /**
     * For DOMX types without a metamodel, it tries a getter by name alone, then a getter on the
     * Java type. Otherwise it tries the JPA attribute first and falls back to a getter.
     */
    private boolean doAssertDomName(MetamodelHelper.DomTypeExt domType, Class<?> domJavaType, String domName) {
        Attribute<?, ?> attr = null;
        Method getter = null;

        if (domType == null) {
            getter = DomxHelper.getGetter(null, domName, null, null, false, false);
            if (getter == null) {
                getter = DomxHelper.getGetter(domJavaType, domName, null, null, false);
            }
        }
        else {
            attr = domType.getAttribute(domName);
            if (attr == null) {
                getter = DomxHelper.getGetter(domType, domName, null, null);
            }
        }

        // An "id" on a mapped superclass is accepted even when neither lookup finds it, and its
        // Java type then defaults to Long.
        if (attr == null && getter == null && (!"id".equals(domName) || !(domType instanceof MetamodelHelper.MappedSuperclassTypeExt)) ) {
            // For attributes listed in targetSdmTypeNamesBySdmProperty, a name that is itself a
            // DOM type associated with this type is accepted without recording a Java type.
            if (  ServiceMetamodelHelper.targetSdmTypeNamesBySdmProperty.get(this) != null){
            	//This is an Associated Attribute used in a sdmactionAurgument
            	//In such cases, the referred sdmAttr's Dom Type is the argument Dom Type
            	//and the actual domName of the associated Dom Type is the attribute
            	//under validation.			
            	MetamodelHelper.DomTypeExt attrDomType = MetamodelHelper.getDomType(domName,false);
            	if(attrDomType !=null && MetamodelHelper.hasAssociation(attrDomType, domType)){
            		return true;
            	}
            }
            ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": DOM Attr [" + domName + "] doesn't exist for DOM type  [" + domJavaType.getSimpleName() + "]");
            return false;
        }

        setAttrJavaType(attr != null ? attr.getJavaType() : (getter != null ? getter.getReturnType() : Long.class));
        return true;
    }


    /**
     * Enum-backed attributes are exchanged as their String values, so the found type is ignored
     * whenever an enum is set.
     */
    private void setAttrJavaType(Class<?> javaType) {
        attrJavaType = sdmEnum != null ? String.class : javaType;
    }

    /**
     * Splits on ";" and canonicalizes each name. checkQualifier receives the whole definition on
     * every pass, so for references any dot in it fails the list on the first pass.
     */
    private String[] getNames(String definition, final boolean isReference) {
        final String[] names = definition.split(";");
        String qualifier = null;
        for (int i = 0, n = names.length; i < n; ++i) {
            qualifier = checkQualifier(qualifier, definition, isReference);
            if (qualifier == null) {
                return null;
            }
            names[i] = PathNameUtil.getCanonicalName(names[i]);
        }
        return names;
    }

    /**
     * For references, any dot in the definition is an error, and the result is otherwise the empty
     * string. For other names, the prefix before the last dot is compared, ignoring case, with the
     * prefix from the previous call; the first call just records it. Null signals failure.
     */
    private String checkQualifier(String qualifier, final String definition, final boolean isReference) {
        final int iLastDot = definition.lastIndexOf(".");
        if (isReference) {
            if (iLastDot != -1) {
                ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": Reference [" + definition + "] is qualified");
                return null;
            }
            return "";
        }

        final String q = iLastDot != -1 ? definition.substring(0, iLastDot) : "";
        if (qualifier == null) {
            qualifier = q;
        }
        else if (!qualifier.equalsIgnoreCase(q)) {
            ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": DOM [" + definition + "] contains different entity paths");
            return null;
        }
        return qualifier;
    }

    /**
     * Returns the referenced attribute's DOM name, preferring its entry for the tag name over its
     * base entry. It returns null when the attribute is missing (reported), has no entry yet, or
     * maps to several names (not reported).
     */
    private String getDomName(SdmType sdmType, String sdmAttrName, String tagName) {
        final SdmAttr attr = sdmType.getAttr(sdmAttrName);
        if (attr == null) {
            ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": Sdm Attribute [" + sdmAttrName + "] not found for sdm sdmType [" + sdmType.name + "]");
            return null;
        }

        if (tagName.isEmpty()) {
            return attr.attrEntry != null && attr.attrEntry.domNames instanceof String ? (String)attr.attrEntry.domNames : null;
        }

        final AttrEntry attrEntryForContainer = attr.getAttrEntryByTagName(tagName);
        final AttrEntry useAttrEntry = attrEntryForContainer != null ? attrEntryForContainer : attr.attrEntry;
        return useAttrEntry != null && useAttrEntry.domNames instanceof String ? (String)useAttrEntry.domNames : null;
    }

    public String getRelativePathName() {
        return relativePathName;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isSkip() {
        return isSkip;
    }

    public void setRelativePathName(String relativePathName) {
        this.relativePathName = relativePathName;
    }

    public Enums.AggregateFunction getAggregateFunction() {
        return null;
    }

    @Override
    public void addVariant(final SdmAttr sdmAttr) {
        sdmAttrVariants = ArrayUtil.appendElement(SdmAttr.class, sdmAttrVariants, sdmAttr);
    }

    @Override
    public SdmAttr[] getVariants() {
        return sdmAttrVariants;
    }

    public Integer getVariantIndex() {
        return iVariant;
    }

    @Override
    public SdmAttr getUseVariant(final Integer iVariant, final BitSet hasVariants) {
        return Variant.getUseVariant(this, iVariant, hasVariants);
    }

    /**
     * Looks up the configuration bits for this attribute's variant index and tests the given
     * configuration.
     */
    public boolean isApplicableConfig(final int iConfig) {
        return Variant.getApplicableConfigsByVariantIndex(iVariant).get(iConfig);
    }

    public AttrEntry getAttrEntry() {
        return attrEntry;
    }

    public AttrEntry getAttrEntryByTagName(final String tagName) {
        return attrEntriesByTagName != null ? attrEntriesByTagName.get(tagName) : null;
    }

    /**
     * True until the first container entry is stored.
     */
    public boolean isNoAttrEntryByContainerNames() {
        return attrEntriesByTagName == null;
    }

    public SdmType getTargetSdmType() {
        return targetSdmType;
    }

    public Class<?> getEnumJavaType() {
        if (sdmEnum == null) {
            return null;
        }
        return sdmEnum.getEnumJavaType();
    }

    /**
     * The enum's Java type takes precedence over the format type as the converter type.
     */
    public Class<?> getConverterJavaType() {
        final Class<?> converterJavaType = getEnumJavaType();
        return converterJavaType != null ? converterJavaType : getFormatType();
    }

    /**
     * Attributes expose no value set of their own; enum values come from getEnumValues.
     */
    @Override
    public Set<String> getSdmValues() {
        throw new UnsupportedOperationException("Method not supported");
    }

    public Object getValueKeyValue() {
        return valueKeyValue;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public boolean isComponent() {
        return isComponent;
    }

    public boolean isMultiValued() {
        return isMultiValued;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Class<?> getJavaType() {
        return attrJavaType;
    }

    /**
     * Returns a sorted copy of the enum's values, so {"B","A"} becomes ["A","B"], or null when
     * there is no enum.
     */
    public String[] getEnumValues() {
        if (sdmEnum == null) {
            return null;
        }

        final Set<String> valueSet = sdmEnum.getSdmValues();
        final String[] values = valueSet.toArray(new String[valueSet.size()]);
        Arrays.sort(values);

        return values;
    }
}
