package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Generates Swagger YAML file **/
public class SwaggerGenerator {

    public static final String FQCN = SwaggerGenerator.class.getName();
    public static boolean IS_LOG = false;

    /**
     * One space per nesting level, so level n renders as n spaces and level 4 is four spaces.
     */
    public static final String SHIFT = " ";

    /**
     * Every add and addKey call writes here. It points either at base (header and paths) or at one
     * schema segment per definition.
     */
    private StringBuilder current;

    private StringBuilder base = new StringBuilder();
    /**
     * Definition segments are appended to base in list order, and only when write logs.
     */
    private List<StringBuilder> schemas = new ArrayList<>();


    public void addHeader(String dapiName, String description, String version,
                               String hostname, String basePath) {
        current = base;
        // Quoted so YAML reads the version as a string, not as the number 2.0.
        add(0, "swagger", "'2.0'");
        addKey(0, "info");        
        add(1, "title", dapiName);
        add(1, "description", description);
        add(1, "version", version);        
        add(0, "host", hostname);        
        addKey(0, "schemes");
        add(1, "- https");        
        add(0, "basePath", "/" + basePath);        
        addKey(0, "produces");
        add(1, "- application/json");
        addKey(0, "paths");
    }

    /** 
     * Composes portion of YAML that describes DAPI resource 
     */
    public void addDAPI(String name, String label, String description,
                             DAPIModel.EntityDetail rootResponse, List<DAPIModel.ParamDetail> params){

        String level1Prop;
        current = base;
        // Path entries sit at level 1 under the "paths" key written by addHeader, so addHeader
        // must run first.
        addKey( 1, "/" + name );

        // describe Get
        addKey(2, "get");
        add( 3, "summary", label );
        addExt( 3, "description", description );
        // input parameters
        addParams( params );
        // tags
        addKey( 3, "tags" );
        add( 4, "- " + PathNameUtil.capitalizeFirst( name ));
        // response
        addKey(3, "responses");
        addKey(4, "200");
        // description
        add(5, "description", rootResponse.name );
        // reference to response schema
        addKey(5, "schema");
        addKey(6, "items");
        level1Prop = PathNameUtil.capitalizeFirst( rootResponse.name );
        // Quoted because an unquoted '#' after a space starts a YAML comment.
        add(7, "$ref", "'#/definitions/" + level1Prop + "'");
        // default response
        addKey(4, "default");
        add(5, "description", "Unexpected error");
        addKey(5, "schema");
        add(6, "$ref", "'#/definitions/Error'");
        // example of successful response
        addResponseExample(level1Prop, rootResponse); 
        // describe schema
        addSchemaDef(rootResponse);
        // Each addDAPI call ends by writing, which also appends the Error definition.
        write();
    }
    
    /** 
     * Called by addDAPI to add schema definition for one entity (passed as EntityDetails) 
     */
    private void addSchemaDef(DAPIModel.EntityDetail entityDetail) {
        String refName;
        // reset the stream
        schemas.add( current = new StringBuilder());
        // Only the first segment opens the "definitions" map. Later segments continue it at level
        // 1.
        if (schemas.size() == 1) { // first entity gets "definitions" label to frame multiple definitions
            addKey(0, "definitions");
        }
        
        // add reference to entity definition
        addKey(1, PathNameUtil.capitalizeFirst( entityDetail.name ));
        add( 2, "type", entityDetail.isCollection? "array" : "object" );
        addKey(2, "properties");
        
        // An entity without children still gets an empty "properties" key.
        if ( entityDetail.children == null ) {
            return;
        }
        
        for (DAPIModel.Detail prop: entityDetail.children) {
            if (prop instanceof DAPIModel.EntityDetail) {
                
                // child entities are referenced here and get their own full definition
                refName = PathNameUtil.capitalizeFirst( prop.name );
                addKey( 3, refName );
                add( 4, "$ref", "'#/definitions/" + refName + "'");
                
                // recursive call will define one level deeper
                StringBuilder parent = current;
                // The recursive call points current at the child's new segment. Restoring it keeps
                // the remaining properties in this entity's segment, and the child's segment is
                // listed after the parent's.
                addSchemaDef((DAPIModel.EntityDetail)prop);
                current = parent;
            } else {
                addKey( 3, prop.name );
                if ( prop.javaType != null ) {
                    // The type is the lowercased simple class name, so Integer becomes "integer".
                    add( 4, "type", prop.javaType.getSimpleName().toLowerCase() );
                }
                add( 4, "description", prop.description );
            }
        }
    }    
    
    /**
     * Add definition of default error schema
     */
    private void addDefaultSchemaDef() {
        schemas.add( current = new StringBuilder() );
        addKey(1, "Error");
        addKey(2, "properties");
        addKey(3, "code");
        add(4, "type", "integer");
        add(4, "format", "int32");

        addKey(3, "message");
        add(4, "type", "string");

        addKey(3, "fields");
        add(4, "type", "string");
    }
    
    /** Adds example of expected response from the service */
      private void addResponseExample(String refName, DAPIModel.EntityDetail rootResponse) {
        addKey(5, "examples");
        addResponseExample(rootResponse, 6);
      }
    
      /**
       * Recursively adds example of expected response, using the sample values of the attributes.
       */
      private void addResponseExample(DAPIModel.Detail domNode, int level) {
        // A hidden node emits no key, and its children stay at the same level instead of one
        // deeper.
        if ( !domNode.isHidden ) {
            addKey(level, domNode.name);
        }
        
        if ( domNode.children == null ) {
            return;
        }
        // Parameter children are skipped. Entities and attributes with children recurse, and every
        // other child is cast to AttrDetail for its sample value.
        for (DAPIModel.Detail child: domNode.children) {
            if ( child instanceof DAPIModel.ParamDetail ) {

                // this is only response example
                continue;
            }
            
            // react depending on type of child's children 
            if ( child instanceof DAPIModel.EntityDetail || (child instanceof DAPIModel.AttrDetail && child.children != null) ) {

                // any nested entity type takes line in example
                addResponseExample(child, domNode.isHidden? level : level + 1);
            } else { 
                // list all attributes in one example 
                add(domNode.isHidden? level : level + 1, 
                    child.name,
                    ((DAPIModel.AttrDetail)child).sampleValue);
            }
        }
      }
      
    /** Finishes definitions and logs the YAML */
    public void write() {

        addDefaultSchemaDef();
        // finish definitions
        
        if (IS_LOG) {
            
            // dump everything. TODO: output to file
            MessageController.log(FQCN, 1001L, "YAML: ");
            
            // finalize - collect all segments into one
            for (StringBuilder schema: schemas) {
                base.append(schema);
            }

            MessageController.log(FQCN, 1002L, base.toString());
        }
    }
    
    private void addParams(List<DAPIModel.ParamDetail> params) {
        // params must be non-null. An empty list writes no "parameters" key, and null entries are
        // skipped.
        if (params.isEmpty()) { 
            return;
        }
        
        addKey(3, "parameters");
        
        for (DAPIModel.ParamDetail param: params) {
            if (param == null) {
                continue;
            }
            
            // Level 4 plus "- " makes six columns, so the keys at level 6 line up as siblings of
            // name in the same list item.
            add(4, "- name", param.name);
            add(6, "in", "query"); // TODO: may not be true e.g. File param!
            
            if ( param.description != null && !param.description.isEmpty() ) {
                add(6, "description", param.description);
            }
            
            add(6, "required", "true");

            // Any non-String type is reported as "number". BigDecimal gets format "double", other
            // types get their lowercased simple name, and a null type gets no format.
            boolean isString = (param.javaType == String.class);
            add(6, "type", isString? "string" : "number");
            if (!isString && param.javaType != null) {
                add(6, "format", param.javaType == BigDecimal.class? "double" : param.javaType.getSimpleName().toLowerCase());
            }
            if (param.values == null) {
                continue;
            }
            // Values go out as a YAML flow sequence, one per line, with a comma after all but the
            // last: {A, B} renders as "[", "A,", "B", "]".
            add( 6, "enum", "[" );
            for ( int i = 0, n = param.values.length; i < n; i++ ) {
                add(7, param.values[i] + (i < n - 1 ? "," : ""));
            }
            add(5, "]");
        }
    
    }
    
    /** render line with no tag **/
    private void add(int padding, String value) {
        current.append(getLevelPrefix(padding)).append(value);
    }
    
    /** render line with KEY: and no value in it */
    private void addKey(int padding, String key) {
        current.append(getLevelPrefix(padding)).append(key).append(":");
    }

    /** render key: value for general case */
    private void add(int padding, String key, String value) {
        current.append(getLevelPrefix(padding)).append(key).append(": ").append(value);
    }

    /** renders long text with new lines */
    private void addExt(int padding, String key, String value) {
        // Literal block: the text starts on the next line one space deeper than the key, and each
        // embedded newline is replaced by that same prefix. A null value renders as the text
        // "null".
        String levelPrefix = getLevelPrefix(padding);
        current.append(levelPrefix)
            .append(key).append(": | ")
            .append(levelPrefix).append(" ")
            .append(value != null? value.replace("\n", levelPrefix+ " ") : "null");
    }
    
    private static String getLevelPrefix(int padding) {
        // Every line starts with a carriage return rather than ending with a line break, so the
        // first line of base also begins with "\r".
        StringBuilder prefix = new StringBuilder("\r") ;
        for (int i=0; i<padding; i++) {
            prefix.append(SHIFT);
        }
        return prefix.toString();
    }
}
