/*
 * Holds a tree of descriptive nodes, each carrying a name, Java type, description and optional
 * children. EntityDetail adds parameters and a collection flag, AttrDetail adds a sample value,
 * and ParamDetail adds attribute modifiers and allowed values. Nodes are filled in through
 * complete, which keeps a name or description that is already set but always replaces the Java
 * type. Children and parameters are deduplicated by name. EntityDetail.log walks its subtree
 * depth-first, indenting each level by one more space and tagging parameter lines PARM and all
 * other lines DATA.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.service.binding.BindingDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DAPIModel {
    public abstract static class Detail
    {
        /**
         * Name of the outer class, passed as the source argument to MessageController.log.
         */
        private static final String FQCN = DAPIModel.class.getName();
        public String                 name;
        public Class<?>               javaType;
        public String                 description;
        /**
         * Created lazily by addChild, so it stays null for a leaf node and readers must check for
         * null.
         */
        public List<Detail>           children;
        public boolean                isHidden;

        public Detail()
        {
        }

        public Detail( String name, String description, Class<?> javaType )
        {
            this.name = name;
            this.description = description;
            this.javaType = javaType;
        }

        /**
         * A name or description already set, for example by the three-argument constructor, wins
         * over the one passed here. The Java type is overwritten on every call.
         */
        public void complete( String name, Class<?> javaType, String description, String sampleName )
        {
            if ( this.name == null )
            {
                this.name = name;
            }
            this.javaType = javaType;
            if ( this.description == null )
            {
                this.description = description;
            }
        }

        /**
         * A child whose name matches an existing child is silently ignored, so the first one added
         * wins. For example, adding "id" twice keeps the first "id" node.
         */
        public void addChild( Detail child )
        {
            if ( isExistChild( child ) )
            {
                return;
            }
            if ( children == null )
            {
                children = new ArrayList<Detail>();
            }
            children.add( child );
        }

        private boolean isExistChild( Detail candidateChild )
        {
            if ( children == null )
            {
                return false;
            }
            for ( Detail childDetail : children )
            {
                // Names are compared with equals, so the match is exact and case-sensitive.
                if ( childDetail.name.equals( candidateChild.name ) )
                {
                    return true;
                }
            }
            return false;
        }

        public void log( String offset, boolean isParam )
        {
            MessageController.log( FQCN, 1001L, "DAPI MODEL " + ( isParam ? "PARM " : "DATA " ) + offset + toString(),
                18 );
        }

        @Override
        public String toString()
        {
            // Joins the name, the simple type name and the description with single spaces,
            // skipping null parts. For example, a node with name "id", type Long and description
            // "key" gives "id Long key".
            StringBuilder b = new StringBuilder( name );
            if ( javaType != null )
            {
                b.append( " " ).append( javaType.getSimpleName() );
            }
            if ( description != null )
            {
                b.append( " " ).append( description );
            }
            return b.toString();
        }
    }

    public static class EntityDetail extends Detail
    {
        public List<ParamDetail> params; // parms - can be only at entity level
        public boolean           isCollection;

        /**
         * Name, type and description are left unset here and are filled in later through complete.
         */
        public EntityDetail( boolean isCollection )
        {
            this.isCollection = isCollection;
        }

        /**
         * As with addChild, a parameter whose name is already present is ignored. The list is
         * created on the first call.
         */
        public void addParam( ParamDetail param )
        {
            if ( params == null )
            {
                params = new ArrayList<ParamDetail>();
            }
            for ( ParamDetail parm : params )
            {
                if ( parm.name.equals( param.name ) )
                {
                    return;
                }
            }
            params.add( param );
        }

        /**
         * Appends into the caller's list in pre-order: this entity's parameters come first, then
         * those of each EntityDetail child in turn. Non-entity children are skipped. Names are not
         * deduplicated across levels.
         */
        public void getParams( List<ParamDetail> params )
        {
            if ( this.params != null )
            {
                params.addAll( this.params );
            }
            if ( children != null )
            {
                for ( Detail child : children )
                {
                    if ( child instanceof EntityDetail )
                    {
                        ( (EntityDetail)child ).getParams( params );
                    }
                }
            }
        }

        @Override
        public void log( String offset, boolean isParam )
        {
            // Logs this node first, then its parameters, then its children, each one space deeper.
            // Children that are EntityDetail instances recurse through this override.
            super.log( offset, isParam );
            if ( params != null )
            {
                for ( Detail param : params )
                {
                    param.log( offset + " ", true );
                }
            }
            if ( children != null )
            {
                for ( Detail child : children )
                {
                    child.log( offset + " ", false );
                }
            }
        }
    }

    public static class AttrDetail extends Detail
    {
        public String sampleValue;

        @Override
        public void complete( String name, Class<?> javaType, String description, String sampleValue )
        {
            super.complete( name, javaType, description, null );
            // Passes null as the base sample argument, and falls back to "value" when no sample is
            // given.
            this.sampleValue = sampleValue != null ? sampleValue : "value";
        }
    }

    public static class ParamDetail extends Detail
    {
        public BindingDef.AttrModifiers attrModifiers;
        public Object[]                 values;

        public ParamDetail()
        {
        }

        public ParamDetail( String name, String description, BindingDef.AttrModifiers attrModifiers, Class<?> javaType,
            Object[] values )
        {
            super( name, description, javaType );
            this.attrModifiers = attrModifiers;
            this.values = values;
        }

        /**
         * Overload taking the allowed values as String[]. A null argument leaves the current
         * values untouched. If no values are held yet, the new ones are stored. Otherwise the new
         * values are checked against the existing ones through DAPIBuilder.assertValues, and the
         * existing array is kept.
         */
        public void complete( String name, Class<?> javaType, String description, String[] values )
        {
            super.complete( name, javaType, description, null );
            if ( values == null )
            {
                return;
            }
            if ( this.values == null )
            {
                this.values = values;
            }
            else
            {
                DAPIBuilder.assertValues( this.name, this.values, values, false );
            }
        }

        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder( super.toString() );
            if ( attrModifiers != null )
            {
                // Modifiers are labelled " UNITS ", and values are printed with Arrays.toString,
                // for example " VALUES [A, B]".
                b.append( " UNITS " ).append( attrModifiers );
            }
            if ( values != null && values.length > 0 )
            {
                b.append( " VALUES " ).append( Arrays.toString( values ) );
            }
            return b.toString();
        }
    }
}
