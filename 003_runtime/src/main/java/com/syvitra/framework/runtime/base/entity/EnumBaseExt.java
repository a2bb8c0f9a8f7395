package com.syvitra.framework.runtime.base.entity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

@MappedSuperclass
public class EnumBaseExt<T extends EnumBaseExt> extends EnumBase<T> {
	private String description;

	/** Initialize the empty enumeration. */
	public EnumBaseExt() {
	}

	/** Initialize by setting the id. */
	public EnumBaseExt(long id) {
		super(id);
	}

	/** Initialize by setting the id and the name. */
	public EnumBaseExt(long id, String name) {
		super(id, name);
	}

	/** Initialize by setting the id, name, and description. */
	public EnumBaseExt(long id, String name, String description) {
		super(id, name);
		this.description = description;
	}

	/** Obtains the description of this enumeration. */
	@Column( length = 400 )
	@XmlTransient
	public String getDescription() {
		return description;
	}

	/** Assigns the description of this enumeration. */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Retrieves the description through the context accessor.
	 */
	@Transient
	public String getDescription_() {
		return getString("description", this.description);
	}

	/**
	 * Assigns the description of this enumeration.
	 */
	public void setDescription_( String value ) {

		this.description = value;
	}

}
