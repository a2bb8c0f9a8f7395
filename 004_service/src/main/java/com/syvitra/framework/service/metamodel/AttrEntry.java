/*
 * Holds one attribute's entry from the service metamodel, keeping either its own DOM names and
 * cast type or a list of qualified child entries, and picks the matching entry at runtime. The
 * constructor and add route entries without qualifiers into this entry's own fields and entries
 * with qualifiers into appended children. assertDomLinkNames replaces the DOM names with parsed
 * link details. At runtime the static getAttrEntry finds the entry by tag name, and the instance
 * getAttrEntry returns the first child whose qualifiers all pass against the filter options and
 * query parameters.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.shared.domx.IFilterOption;

/**
 * - attribute will be filled from a child entry if  child qualifiers match
 * - from here fill attribute only if no child qualifiers present
 * 
 * - see getAttrEntry (MetamodelHelper.DomTypeExt, IFilterOption [], boolean, Context)
 */
public final class AttrEntry {
    
    //////////////////////////////// FIELDS ///////////////////////////////////
    
    /*
     * DOM names of the attribute; set to null once a link is resolved - see assertDomLinkNames
     */
    public Object domNames;
    
    /**
     * Specify any attribute - nested object or simple - 
     * that must be either included or absent for a particular SdmParam value.
     * 
     * Specified as:
     *   <FILTER_OPTION>-name
     *   <PARAM>PARAM-NAME
     *   
     * Single string or array of strings
     *   leading <FILTER_OPTION> can be omitted for filter options
     *   
     */
    public Object qualifiers;
    
    /**
     * Set only by assertDomLinkNames, and only when the link description parses and resolves;
     * otherwise left null.
     */
    public LinkDetails linkDetails;
    
    public String countAttrName;
    
    /**
     * Appended in the order add is called, which sets the priority when a child is picked at
     * runtime.
     */
    public AttrEntry [] childAttrEntries;
    
    /*
     * Java type the value is cast to; null if no type or a "<"-prefixed type is given.
     */
    public Class<?> castJavaType;
    
    ////////////////////////////////// INTERFACE /////////////////////////////////
    
    public AttrEntry (Object domNames, Object qualifiers, String countAttrName, String castDateType, boolean isChild) {
        // Child entries skip the qualifier routing, so a child built by addChild stores its own
        // qualifiers instead of nesting again.
        if (isChild)
            init (domNames, qualifiers, countAttrName, castDateType);
        else 
            add (domNames, qualifiers, countAttrName, castDateType);
    }
    
    /**
     * Called repeatedly on one top-level entry: an unqualified call overwrites this entry's own
     * fields, and each qualified call appends one more child.
     */
    public void add (Object domNames, Object qualifiers, String countAttrName, String castDateType) {
        if (qualifiers == null)
            init (domNames, qualifiers, countAttrName, castDateType);
        else
            addChild (domNames, qualifiers, countAttrName, castDateType);
    }
    
    private void init (Object domNames, Object qualifiers, String countAttrName, String castDateType) {
        this.domNames = domNames;
        this.qualifiers = qualifiers;
        this.countAttrName = countAttrName;
        // castDateType must not be null. Otherwise the name is lowercased and its first letter
        // capitalized before the enum lookup, so "DATE" looks up a constant named "Date", and a
        // name with no matching constant makes valueOf throw.
        this.castJavaType = castDateType.isEmpty () || castDateType.startsWith ("<") ? null :
                                        Enums.JavaTypes.valueOf (PathNameUtil.capitalizeFirst (castDateType.toLowerCase())).javaType;        

    }
    
    private void addChild (Object domNames, Object qualifiers, String countAttrName, String castDateType) {
        // The child gets isChild true, so its qualifiers land in its own fields rather than
        // creating a grandchild.
        childAttrEntries = ArrayUtil.appendElement (AttrEntry.class, childAttrEntries, 
                                                                new AttrEntry (domNames, qualifiers, countAttrName, castDateType, true));
    }  
    
    //////////////////////////////// PRIVATE /////////////////////////////
    
    boolean assertDomLinkNames (MetamodelHelper.DomTypeExt domType, String linkDescr) {
         linkDetails = new LinkDetails ();
         
         if (linkDetails.init (domType, linkDescr)) {
             // Leaving domNames null here also means the instance getAttrEntry returns null, not
             // this entry, when no child matches and the caller does not ask for the parent.
             this.domNames = null; // no longer needed
             return true;
         }
         
         // The error message cites ServiceMetamodelHelper.iLine, the line currently being read.
         linkDetails = null;
         ServiceMetamodelHelper.handleError ("Line " + ServiceMetamodelHelper.iLine + ": Wrong attribute link [" + linkDescr + "] for DOM type  [" + domType.getJavaTypeName() + "]");
         return false;
    }
        
      /////////////////////////////// CALLED AT RUNTIME ///////////////////////
    
    /**
     * @return AttrEntry - so can get QUALIFIER from it
     *            may be null if attribute has no attribute name/key
     */
    public static AttrEntry getAttrEntry (SdmAttr sdmAttr, MetamodelHelper.DomTypeExt domType, String tagName, 
                                                                 IFilterOption [] filterOptions, Context  context,
                                                                 boolean isReturnParentIfChildNotFound) {
        AttrEntry attrEntry = null;
        
        // When no tag name is given, an entity type supplies its own tag name for the lookup.
        if (tagName == null && domType instanceof MetamodelHelper.EntityTypeExt)
            tagName = ((MetamodelHelper.EntityTypeExt) domType).tagName;
        
        if (tagName != null)
            attrEntry = sdmAttr.getAttrEntryByTagName (tagName);
        
        // Falls back to the attribute's default entry only when the attribute has no entries keyed
        // by container names.
        attrEntry = attrEntry == null && sdmAttr.isNoAttrEntryByContainerNames () ? sdmAttr.getAttrEntry () : attrEntry;        
        
        return attrEntry != null ? 
                        attrEntry.getAttrEntry (domType, filterOptions, isReturnParentIfChildNotFound, context) : 
                        null;
    }
    
    public AttrEntry getAttrEntry (MetamodelHelper.DomTypeExt domType, IFilterOption [] filterOptions, 
                                                    boolean isReturnParentIfChildNotFound, Context context) {
        if (childAttrEntries == null)
            return this;
        
        // Children are tried in insertion order, so the first one whose qualifiers all pass wins,
        // even if a later child also matches.
        for (AttrEntry ae : childAttrEntries) {
            if (ae.checkQualifiers (domType, filterOptions, context))
                return ae;
        }
        
        // The condition reads (flag || domNames != null) ? this : null, so without the flag a
        // parent is returned only if an unqualified add gave it its own DOM names.
        return isReturnParentIfChildNotFound ||
                 domNames != null ? this : null;        
    }
    
    public boolean checkQualifiers (MetamodelHelper.DomTypeExt domType, IFilterOption [] filterOptions, Context context) {
        if (qualifiers == null)
            return true;
        
        if (! qualifiers. getClass().isArray()) 
            return checkQualifier (domType, filterOptions, (String) qualifiers, context);
        
        // Qualifiers in an array are ANDed, so one failing qualifier rejects the entry; an empty
        // array passes.
        for (String qualifier : (String []) qualifiers)
            if (! checkQualifier (domType, filterOptions, qualifier, context))
                return false;
        
        return true;
    }
    
    /*
     * Returns the SDM param of the <PARAM> qualifier, provided all other qualifiers match
     */
    public SdmParam getCondParam (MetamodelHelper.DomTypeExt domType, IFilterOption [] filterOptions, Context  context) {
        if (qualifiers == null)
            return null;
        
        // If several <PARAM> qualifiers are present, the last one is kept.
        String nonPassedParamQuals = null;
        
        if (! qualifiers. getClass().isArray()) {
            if (((String) qualifiers).startsWith ("<PARAM>"))
                nonPassedParamQuals = (String) qualifiers;
        } else {
            for (String qualifier : (String []) qualifiers) {
                if (qualifier.startsWith ("<PARAM>"))
                    nonPassedParamQuals = qualifier;
                else if (! checkQualifier (domType, filterOptions, qualifier, context))
                    return null;
            }
        }
        
        // A single qualifier without the <PARAM> prefix gives null here without being checked.
        return nonPassedParamQuals != null ?  
                        ServiceMetamodelHelper.getSdmParam (SdmParam.parseParamKey (nonPassedParamQuals.substring ("<PARAM>".length())).name) :
                        null;
    }
    
    public boolean checkQualifier (MetamodelHelper.DomTypeExt domType, IFilterOption [] filterOptions, String qualifier, Context context) {
        // A <PARAM> qualifier is checked against the query parameters only when context.dapi is
        // null; otherwise it always passes.
        if (qualifier.startsWith ("<PARAM>"))
            return context.dapi == null ?
                            SdmParam.checkParamValue (SdmParam.parseParamKey (qualifier.substring ("<PARAM>".length())),
                                                                    context.queryParams) :
                            true; 
        
        // Without filter options no filter-option qualifier can match.
        if (filterOptions == null)
            return false;
        
        if (qualifier.startsWith ("<FILTER_OPTION>"))
            qualifier = qualifier.substring ("<FILTER_OPTION>".length());
        
        // Names are compared ignoring case, and null options are skipped.
        for (IFilterOption fo : filterOptions) {
            if (fo != null && qualifier.equalsIgnoreCase (fo.getName()))
                return true;
        }
        
        return false;
    }
}
