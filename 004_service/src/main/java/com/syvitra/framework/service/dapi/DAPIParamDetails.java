/*
 * Describes one parameter bound to an attribute of an SDM entity type. The constructor only stores
 * names. init resolves the SdmAttr and the SimpleType and records whether the attribute maps to
 * the supertype id of a mapped-superclass parent DOM type. convertParamValue relies on simpleType,
 * so init must run first, including after deserialization, because both resolved fields are
 * transient.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;

public class DAPIParamDetails extends DAPI.VariableDetails
{
    private static final long       serialVersionUID = 1L;
    public final String             javaTypeName;

    private final String            parentSdmTypeName;
    final String                    parentDomTypeName;
    private final String            sdmAttrName;
    public boolean                  isSupertypeId;

    /**
     * Transient, so these fields are not serialized and stay unset until init runs again.
     */
    public transient SimpleTypeUtil.SimpleType simpleType;
    public transient SdmAttr        sdmAttr;

    public DAPIParamDetails( String javaTypeName, String parentDomTypeName, String parentSdmTypeName,
        String sdmAttrName )
    {
        this.javaTypeName = javaTypeName;
        this.parentDomTypeName = parentDomTypeName;
        this.parentSdmTypeName = parentSdmTypeName;
        this.sdmAttrName = sdmAttrName;
    }

    public boolean init()
    {
        sdmAttr = ServiceMetamodelHelper.getEntitySdmType( parentSdmTypeName ).getAttr( sdmAttrName );
        // The simple type is looked up by the lower-cased Java type name.
        simpleType = SimpleTypeUtil.getSimpleType( javaTypeName.toLowerCase() );
        // Stores the flag and also returns it.
        return isSupertypeId = isSupertypeId( sdmAttr );
    }

    /**
     * Returns true only when the attribute has an entry, the parent DOM type is a mapped
     * superclass with a non-null supertypeIdName, and the attribute's DOM name matches that id.
     * For a path, the last segment is compared, so domNames {"parent","id"} with supertypeIdName
     * "id" gives true.
     */
    private boolean isSupertypeId( SdmAttr sdmAttr )
    {
        if ( sdmAttr.getAttrEntry() == null )
        {
            return false;
        }
        MetamodelHelper.DomTypeExt parentDomType = MetamodelHelper.getDomType( parentDomTypeName );
        if ( !( parentDomType instanceof MetamodelHelper.MappedSuperclassTypeExt ) )
        {
            return false;
        }
        String supertypeIdName = ( (MetamodelHelper.MappedSuperclassTypeExt) parentDomType ).supertypeIdName;
        if ( supertypeIdName == null )
        {
            return false;
        }
        Object domNames = sdmAttr.getAttrEntry().domNames;
        if ( domNames.getClass().isArray() )
        {
            String[] names = (String[]) domNames;
            return names[names.length - 1].equals( supertypeIdName );
        }
        else
        {
            return ( (String) domNames ).equals( supertypeIdName );
        }
    }

    /**
     * Arrays are converted element by element to the simple type's wrapper type. Any other value
     * must be a String, which is parsed, and a non-String value throws ClassCastException.
     */
    public Object convertParamValue( Object value )
    {
        return value.getClass().isArray()
                        ? ReflectionUtil.convertArray( value, simpleType.wrapperJavaType, simpleType )
                        : SimpleTypeUtil.parseSimpleTypeValue( simpleType, (String) value );
    }
}
