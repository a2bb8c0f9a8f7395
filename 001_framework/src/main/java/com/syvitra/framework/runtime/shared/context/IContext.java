package com.syvitra.framework.runtime.shared.context;

import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.shared.meta.DerivedAttribute_;

import java.util.Set;

import org.springframework.web.method.HandlerMethod;

public interface IContext
{
	public static final String GET_DATE_SHIFTED_BY_DAYS = "getDateShiftedByDays";

	/** 
	 * Get attribute value.
     * 
	 * @param derivedAttr
	 * @return value
	 */
	
	public Object getValue(DerivedAttribute_<?> derivedAttr);

	/**
	 * String-keyed overloads address an attribute by name instead of by a DerivedAttribute_
	 * descriptor.
	 */
	public Object getValue(String attributeName);


	/**
	 * Get attribute display value as String.
	 *
	 * @param derivedAttr
	 * @return value
	 */
	public String getValueAsString(DerivedAttribute_<?> derivedAttr);

	public String getValueAsString(String attributeName);
	
	/**
	 * Get the attribute value as String and if null return the provided String.
	 *
	 * @param entity
	 * @param attributeName
	 * @param defaultStr
	 * @return String
	 */
	public String getString(IEntity entity, String attributeName, String defaultStr);

	/**
	 * Get the attribute value as a String or value of parameter 'defaultValue'
	 *
	 * @param attributeName
	 * @param attributeType
	 * @param defaultValue
	 *
	 * @return String
	 */
	public String getString(String attributeName, Class<?> attributeType, String defaultValue);
	

	/**
	 * Parameters of the current execution, with tracking of which ones were used.
	 */
	public ContextParms getParms();

	/**
	 * Get view tags.
     *
	 * @return tags
	 */
	public Set<String> getTagNames();

	/**
	 * Set view tags.
     *
	 * @param tagNames
	 */
	public void setTagNames(Set<String> tagNames);

    /**
     * Get attribute.
     *
     * @param key
     * @return attribute value
     */
    public Object getAttribute(String key);
    

    /**
     * Remove Attribute
     * @param key
     */
    
    public void removeAttribute(String key);
    
    /**
     * Set attribute.
     *
     * @param key
     * @param value
     */
    public void setAttribute(String key, Object value);
	
    /**
     * Cleanup any specific data.
     *   
     */
    public void cleanup();

    /**
     * @param key
     * @return object stored under the key
     */
    public Object getObject(Object key);
    /**
     * 
     * @param key
     * @return whether the key is present
     */
    public boolean containsObject(Object key);
    
    /**
     * @param key
     * @param value
     * @return the previous value
     */
    public Object setObject(Object key, Object value);
    
    /**
     * Removes object from context.
     * 
     * @param key
     * @return removed value
     */
    public Object removeObject(Object key);

    
    /**
     * Ties implementations to Spring MVC request handling; the handler is the controller method
     * serving the request.
     */
    public HandlerMethod getHandlerMethod();
    
    /**
     * Returns a single value; use getParameterValues when a name can occur more than once.
     */
    public String getParameter(String name);
   
    public String[] getParameterValues (String name);

}
