/*
 * Parses a link description such as "ENTITY.FROM(ATTR.SUBATTR)->TO" into names, then resolves each
 * name to a JPA singular attribute of the link entity and of the entities reached through it. init
 * fills the name fields via parseAttrAttrPath and then calls assertLinkDetails, which looks up the
 * types. When an attribute-of-attribute is given, its value is mapped to a "CONTEXT$." name taken
 * from the persistence unit's defaults. Each step returns false on the first name that fails to
 * parse or resolve, leaving the fields already set in place.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.defaults.Defaults;
import com.syvitra.framework.runtime.util.PathNameUtil;

import javax.persistence.metamodel.SingularAttribute;

/*
 * contains JPA attributes and attribute names
 * 
 * format: <LINK-ENTITY>.<FROM>[(<attrAttr>[.<attrAttrAttr>])]-><TO>[(<attrAttr>[.<attrAttrAttr>])]
 * isToAttrAttr indicates that "attrAttr" belongs to the "to" attribute rather than to the "from" attribute
 */
public final class LinkDetails {
    
    public String linkEntityName;
    public MetamodelHelper.EntityTypeExt linkEntityType;
   
    public String fromAttrName;
    public SingularAttribute<?,?> fromAttr;
    
    public String toAttrName;
    public SingularAttribute<?,?> toAttr;
    
    public String attrAttrName;
    public SingularAttribute<?,?> attrAttr;
 
    public String attrAttrAttrName;
    public SingularAttribute<?,?> attrAttrAttr;
    
    public boolean isToAttrAttr; // true if attrAttr belongs to TO, otherwise to FROM
    /**
     * Left unchanged if already set when assertLinkDetails runs; otherwise filled from the context
     * attribute names, for example "CONTEXT$.tenantId".
     */
    public String value;
    
    public boolean init (MetamodelHelper.DomTypeExt domType, String linkDescr ) {
        /*
         * spaces are ignored
         */
        String [] details = linkDescr.replace (" ", "").split ("->");
        // String.split drops trailing empty parts, so "A.B->" yields one part and is rejected, as
        // is a description with two arrows.
        if (details.length != 2)
            return false;
        
        // Only the first dot separates the entity name, so "ORDER.CUSTOMER(REGION.COUNTRY)" leaves
        // "CUSTOMER(REGION.COUNTRY)" for attribute parsing.
        int iDot = details [0]. indexOf (".");
        if (iDot != -1) {
            linkEntityName = details [0].substring (0, iDot);
            details [0] = details [0].substring (iDot + 1);
            
            fromAttrName = parseAttrAttrPath (details [0]); // null if error
            if (fromAttrName == null)
                return false;
            
            // parseAttrAttrPath writes attrAttrName on the instance, so a null here means the FROM
            // part had no parenthesized path and the TO part may carry one; if FROM had one, the
            // TO text is taken as it is.
            if (attrAttrName == null) {
                toAttrName = parseAttrAttrPath (details [1]);
                if (toAttrName == null)
                    return false;
                // just parsed
                if (attrAttrName != null)
                    isToAttrAttr = true;
            } else
                toAttrName = details [1];
        }
        
        // Reached even when the FROM part has no dot, with the link entity and attribute names
        // still null.
        return assertLinkDetails (domType);      
    }
    
    /**
     * called after invocation of init (LinkDetails)
     */
    private boolean assertLinkDetails (MetamodelHelper.DomTypeExt domType) {
        try {
            linkEntityType = MetamodelHelper.getEntityType (PathNameUtil.getCanonicalName (linkEntityName), false);

            if (linkEntityType == null)
                return false;
            
            fromAttr =(SingularAttribute) linkEntityType.getAttribute (this.fromAttrName);
            
            // The FROM attribute must have the same Java type as the DOM type, since it links back
            // to that type.
            if (fromAttr == null || 
                    fromAttr.getJavaType () != domType.getJavaType ())
                return false;
            
            toAttr =(SingularAttribute) linkEntityType.getAttribute (this.toAttrName);
            
            if (toAttr == null)
                return false;
                    
            if (attrAttrName == null) // no <ATTR-ATTR>
                return true;
            
            // The attribute-of-attribute is looked up on the entity type of whichever side owns
            // it, as recorded in isToAttrAttr.
            MetamodelHelper.EntityTypeExt attrEntityType = MetamodelHelper.getEntityType (
                                              isToAttrAttr ? toAttr.getJavaType () : fromAttr.getJavaType (), false);
            if (attrEntityType == null)
                return false;
            
            attrAttr = (SingularAttribute) attrEntityType.getAttribute (attrAttrName);
            
            if (attrAttr == null)
                return false;
            
            if (attrAttrAttrName == null) {
                // With one path level, the value comes from the attrAttr name; with two levels, it
                // comes from attrAttrAttr further down.
                if (value == null) {
                    value = getValue (attrAttrName);
                    if (value == null)
                        return false;
                }
                
                return true;
            }
                
            MetamodelHelper.EntityTypeExt attrAttrEntityType = MetamodelHelper.getEntityType (attrAttr.getJavaType (), false);
            if (attrAttrEntityType == null)
                return false;
            
            attrAttrAttr = (SingularAttribute) attrAttrEntityType.getAttribute (attrAttrAttrName);
            
            if (attrAttrAttr == null)
                return false;
            
            if (value != null)
                return true;
            
            value = getValue (attrAttrAttrName);
						if (value != null)
							return true;
						
						return false;
        } catch (ClassCastException ex) {
            // A raw cast to SingularAttribute throws when getAttribute returns another kind of
            // attribute, and that is reported as a failed link.
            return false;
        }
    }    
    
    /**
     * Parse "CORNERS(MAX_GAI)" = ("CORNERS", "MAX_GAI")
     *             MAX_GAI = attrAttrName
     * @return attribute name if ok; null if error
     */
    private String parseAttrAttrPath (String s) {
        // For "CORNERS(MAX_GAI)" the split gives "CORNERS" and "MAX_GAI)"; the closing parenthesis
        // is trimmed below, leaving attrAttrName "MAX_GAI".
        String [] split = s.split ("\\(");
        
        if (split.length == 1) // no <ATTR-ATTR> =  attribute key's name now
            return s;
        
        if (split.length != 2)
            return null;
        
        String [] attrAttrNamePath = split [1].split ("\\.");
        
        
        // At most two levels are allowed, so "A(B.C.D)" is rejected.
        if (attrAttrNamePath.length > 2)
            return null;
        
        attrAttrName = attrAttrNamePath [0];

        // For "REGION.COUNTRY)" the parenthesis is on the second part, so the first part keeps
        // "REGION" and the second becomes "COUNTRY".
        if (attrAttrNamePath.length == 1 && attrAttrName.endsWith (")"))
            attrAttrName = attrAttrName.substring (0, attrAttrName.length () - 1);

        if (attrAttrNamePath.length == 2) {
            attrAttrAttrName = attrAttrNamePath [1];
            if (attrAttrAttrName.endsWith (")"))
                attrAttrAttrName = attrAttrAttrName.substring (0, attrAttrAttrName.length () - 1);
        }
        
        return split [0];
    }
    
    private String getValue (String attrName) {
    	Defaults defaults =  MetamodelHelper.getDefaults (MetamodelHelper.getPersistenceUnitName (MetamodelHelper.getDomObjectName (linkEntityType.getJavaType ())));
		
		// The names are split on commas without trimming, so a space next to a comma stops that
		// name from matching.
		for (String contextAttrName : defaults.getContextAttrNames ().split ("\\,")) {
			// The name matches directly or with "id" added, ignoring case: "TENANT" matches
			// "tenantId" and returns "CONTEXT$.tenantId".
			if (attrName. equalsIgnoreCase (contextAttrName) || (attrName  + "id"). equalsIgnoreCase (contextAttrName))
				return "CONTEXT$." + contextAttrName;
		}
		
		return null;
    }
    
    @Override
    public String toString () {
        // Names are joined with spaces, and isToAttrAttr is printed only when an
        // attribute-of-attribute exists.
        StringBuilder b = new StringBuilder ("LINKED [").append (" ").append (linkEntityName).append (" ").append (fromAttrName).append (" ").append (toAttrName);
        
        if (attrAttrName != null)
            b.append (" ").append (attrAttrName);
        if (attrAttrAttrName != null)
        	b.append (" ").append (attrAttrAttrName);
        
        if (attrAttrName != null)
            b.append (" ").append (isToAttrAttr);
        
        if (value != null)
        		b.append (" ").append (value);
        
        return b.append ("]").toString ();
    }
		
}
