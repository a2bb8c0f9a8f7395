/*
 * Holds a category and a plain attribute name, and builds a qualified name from the two once, at
 * construction. The name comes either from a given string or from a JPA SingularAttribute's
 * getName. The Class and attribute type arguments only fix the generic type and are not kept. All
 * fields are final, so an instance does not change after it is built.
 */
package com.syvitra.framework.runtime.shared.meta;

import javax.persistence.metamodel.SingularAttribute;

/**
 * Superclass for derived attributes, which are not exposed in the JPA meta-model.
 */
public class DerivedAttribute_<T> {

	// ---------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------
	
	private final Category category;
	private final String name;
	private final String qualifiedName;
	
	// ---------------------------------------------------------------------------------------------
	// Enums
	// ---------------------------------------------------------------------------------------------
	
	public enum Category {
		CONTEXT,
		DOMX,
		CALENDAR
	}
	
	// ---------------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------------
	
	public DerivedAttribute_(Category category, String name, Class<T> type) {
		this.category = category;
		this.name = name;
		
		// This call must come after category and name are assigned, because initQualifiedName
		// reads both; a null category throws a NullPointerException here.
		this.qualifiedName = initQualifiedName(); 
	}

	public DerivedAttribute_(Category category, SingularAttribute<?, T> attr) {
		this.category = category;
		this.name = attr.getName();
		
		this.qualifiedName = initQualifiedName(); 
	}
	
	/**
	 * The javaType argument only binds T1 for the compiler; it is neither stored nor checked.
	 */
	public <T1> DerivedAttribute_(Category category, SingularAttribute<T, T1> attr, Class<T1> javaType) {
		this.category = category;
		this.name = attr.getName();
		
		this.qualifiedName = initQualifiedName(); 
	}
	
	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * @return The attribute category.	
	 */
	public Category getCategory() {
		return category;
	}
	
	/**
	 * @return The attribute name (without category qualifier).	
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return The attribute name including category qualifier.	
	 */
	public String getQualifiedName() {
		return qualifiedName;
	}
	
	private String initQualifiedName() {
		// Example: category CALENDAR and name start give "CALENDAR$.start"; a null name gives
		// "CALENDAR$.null".
		return category.name() + "$." + name;
	}
}
