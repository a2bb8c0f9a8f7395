package com.syvitra.framework.runtime.base.entity;

import com.syvitra.framework.runtime.shared.dom.IDomEnum;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.persistence.metamodel.SingularAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The base class for all enumeration entities.
 * 
 * 
 * 
 * @param <T> the type that is being extended by extending this class.
 */
@MappedSuperclass
@Inheritance( strategy = InheritanceType.SINGLE_TABLE )
public class EnumBase<T extends EnumBase> extends EntityBase implements Serializable {

    private static final String GET_ENUM = "getEnum";
	private long id;
    private String name;
    
    /** Initialize the empty enumeration. */
    public EnumBase() {}
    
    /** Initialize by setting the id. */
    public EnumBase(long id) {
        this.id = id;
    }
    
    /** Initialize by setting the id and the name. */
    public EnumBase(long id, String name) {
        this.id = id;
        this.name = name;
    }
    
    /** Returns the ID. */
    @Id @Column(unique = true, nullable = false, precision = 11, scale = 0)
    public long getId() {
        return id;
    }
    
    /** Sets the ID. */
    public void setId(long id) {
        this.id = id;
    }
    
    /** Returns the name of this enumeration. */
    @Column(length = 400)
    @XmlTransient
    public String getName() {
        return name;
    }
    
    /** Sets the name of the enumeration. */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Retrieves the name through the context accessor.
     */
    @Transient
	public String getName_() {
		return getString("name", this.name);
	}
	
	/**
	 * Sets the name of the enumeration.
	 */
	public void setName_( String value ) {

		this.name = value;
	}

	/**
	 * Not supported yet; always throws {@link UnsupportedOperationException}.
	 * 
	 * @param listPointer the entity list.
	 * @param strPropertyName the enum property.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IEntity, T3 extends EnumBase> 
	List<IDomEnum<T3>> getEnum$(List<T> listPointer, SingularAttribute<? super T, T3> strPropertyName) {
		throw new UnsupportedOperationException("TODO");
	}
  
}
