/*
 * Records a tree of a query's data entries and their parameters while builders are visited; each
 * entry gets a name and, from the service metamodel, a Java type, description and enum values.
 * Recording happens only between isAdd(true) and isAdd(false), and switching it off logs the tree.
 * add makes the first entry the root and hangs later ones under the nearest non-hidden ancestor
 * builder's entry, so parents must be added before children. setAttr presets the target and
 * attribute for the next add, which then clears them, and getParams flattens all parameters.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.build.builder.BuilderBase;
import com.syvitra.framework.service.build.builder.CriteriaBuilder;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryModel {
        
  private static final String FQCN = QueryModel.class.getName();
  
  /**
   * Tree node; children and params stay null until the first one is added.
   */
  public static class QueryModelEntry {
    public String name;
    public Class<?> javaType;
    public String description;
    public String[] values;
    public List<QueryModelEntry> children; 
    public List<QueryModelEntry> params;
    public QueryModelEntry(String name, Class<?> javaType, String description, String[] values) {
      this.name = name;
      this.javaType = javaType;
      this.description = description;
      this.values = values;
    }
    
    public void addChild(QueryModelEntry child) {
      if (children == null) {
        children = new ArrayList<QueryModelEntry>();
      }
      children.add(child);
    }
    
    public void addParam(QueryModelEntry param) {
      if (params == null) {
        params = new ArrayList<QueryModelEntry>();
      }
      params.add(param);
    }
    
    /**
     * Logs this entry, then its params, then its children, each level indented by one more blank.
     */
    public void log(String offset, boolean isParam) {
      MessageController.log(FQCN, 1001L, "QUERY MODEL " + (isParam ? "PARM " : "DATA ") + offset + this.toString(), 18);
      if (this.params != null) {
        for (QueryModelEntry param : this.params) {
          param.log(offset + " ", true);
        }
      }
      if (this.children != null) {
        for (QueryModelEntry child : this.children) {
          child.log(offset + " ", false);
        }
      }
    }
    
    /**
     * Adds this entry's params before recursing, so the list is depth-first, with a parent's
     * params ahead of its children's.
     */
    public void getParams(List<QueryModelEntry> params) {
      if (this.params != null) {
        params.addAll(this.params);
      }
      if (this.children != null) {
        for (QueryModelEntry child : this.children) {
          child.getParams(params);
        }
      }
    }
    
    @Override
    public String toString() {
      StringBuilder b = new StringBuilder("[").append(name);
      if (javaType != null) {
        b.append(" ").append(javaType.getSimpleName());
      }
      if (description != null) {
        b.append(" ").append(description);
      }
      if (values != null) {
        b.append(" ").append(Arrays.toString(values));
      }
      return b.append("]").toString();
    }
  }

  public QueryModelEntry root;
  /**
   * Only non-attribute builders become keys, so only they can be parents of later entries.
   */
  public Map<Builder,QueryModelEntry> entriesByBuilder = new HashMap<Builder,QueryModelEntry>();
  public boolean isAdd;
  private String target;
  private SdmAttr sdmAttr;

  
  public void isAdd(boolean isAdd) {
    this.isAdd = isAdd;
    if (!isAdd && root != null) {
      root.log("", false);
    }
  }

  /**
   * Records only when there are exactly two operands and the second starts with '$'. The first
   * names an attribute of the parent builder's type, which gives the entry's type, description and
   * enum values. The name is the text after ' as ' in the second operand if there is one, else the
   * first operand: {"status", "$s as st"} gives "st".
   */
  public void addParam(Builder builder, Enums.Op op, String[] operands) {
    String op1 = null;
    String op2 = null;
    if (isAdd) {
      if (operands != null && operands.length == 2 && (op2 = operands[1]).startsWith("$")) {
        op1 = operands[0];
        SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(getDomType(builder.parentBuilder.binding));
        SdmAttr sdmAttr = sdmType.getAttr(op1);
        int iAs = op2.indexOf(" as ");
        QueryModelEntry entry = new QueryModelEntry(iAs != -1 ? op2.substring(iAs + " as ".length()) : op1,
            sdmAttr.getJavaType(), sdmAttr.description, sdmAttr.getEnumValues());
        // Attaches to the nearest non-hidden ancestor's entry, which must already exist.
        entriesByBuilder.get(getAncestorBuilder(builder)).addParam(entry);
      }
    }
  }
  
  public void add(Builder builder, boolean isInAttrPath) {
    if (!isAdd) {
      return;
    }
    if (builder instanceof CriteriaBuilder) {
      return; //don't add criteria boolean-op parent builders
    }
    Binding binding = builder.binding;
    // Hidden bindings, and join-fetch bindings within an attribute path, get no entry.
    if (binding.isHidden || (isInAttrPath && binding.isJoinFetch)) {
      return;
    }
    SdmType sdmType;
    boolean isAttr = builder.builderType == BuilderBase.BuilderType.ATTR;
    // An attribute preset through setAttr needs no type lookup; other attributes use their parent
    // binding's type.
    if (!isAttr || sdmAttr == null) {
      MetamodelHelper.DomTypeExt domType = getDomType(isAttr ? builder.parentBuilder.binding : binding);
      sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
    } 
    else {
      sdmType = null; //avoid looking up sdmType when not needed
    }
    Class<?> javaType;
    String description;
    // Scope builders take their type's description and no Java type; all others take both from the
    // preset or the looked-up attribute.
    if (builder.isScope()) {
      javaType = null;
      description = sdmType.getDescription();
    }
    else {
      SdmAttr sdmAttr = this.sdmAttr != null ? this.sdmAttr : sdmType.getAttr(binding.sdmAttrName);
      javaType = sdmAttr.getJavaType();
      description = sdmAttr.description;
    }
    // A preset target overrides the binding's target as the entry name.
    QueryModelEntry entry = new QueryModelEntry(target != null ? target : binding.target, javaType, description, null);
    if (root == null) {
      root = entry;
    }
    else {
      entriesByBuilder.get(getAncestorBuilder(builder)).addChild(entry);
    }
    if (!isAttr) {
      entriesByBuilder.put(builder, entry);
    }
    // Clears the preset so it applies to this entry only.
    setAttr(null, null);
  }

  private Object getAncestorBuilder(Builder builder) {
    // Walks up past parents with hidden bindings and returns the first parent whose binding is
    // visible.
    return !builder.parentBuilder.binding.isHidden ? builder.parentBuilder : getAncestorBuilder(builder.parentBuilder);
  }

  public void setAttr(String target, SdmAttr sdmAttr) {
    if (target != null && this.target != null) {
      return; //get target only for first attr in path
    }
    // A null target always gets here, clearing both fields, as add does after each entry.
    this.target = target;
    this.sdmAttr = sdmAttr;
  }

  private MetamodelHelper.DomTypeExt getDomType(Binding binding) {
    MetamodelHelper.DomTypeExt domType = binding.getDomType();
    return domType != null ? domType : binding.domType; // fall back to structured type
  }

  public List<QueryModelEntry> getParams() {
    List<QueryModelEntry> params = new ArrayList<QueryModelEntry>();
    // Needs at least one added entry, since root is read without a check.
    this.root.getParams(params);
    return params;
  }
  
}
