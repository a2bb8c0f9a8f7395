/*
 * Implements IContext with inert defaults: every getter returns null or false, and every setter or
 * remover does nothing, so subclasses override only what they carry. Attribute and object writes
 * are discarded, so a later read of the same key still returns null.
 */
package com.syvitra.framework.runtime.shared.context;

import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.shared.meta.DerivedAttribute_;

import java.util.Set;

import org.springframework.web.method.HandlerMethod;

public class DefaultContext implements IContext{

	public Object getValue(DerivedAttribute_<?> attr) {
		return null;
	}

	@Override
	public Object getValue(String attrName) {
		return null;
	}

	public String getValueAsString(DerivedAttribute_<?> attr) {
		return null;
	}

	/**
	 * Returns null rather than the text "null", unlike ContextStub's String overload.
	 */
	public String getValueAsString(String attrName) {
		return null;
	}

	public String getString(IEntity entity, String attrName, String attrValue) {
		return null;
	}

	public String getString(String attributeName, Class<?> clz, String attrValue) {
		return null;
	}

	/**
	 * No parameters are tracked, so callers that use ContextParms must handle null.
	 */
	public ContextParms getParms() {
		return null;
	}

	public Set<String> getTagNames() {
		return null;
	}

	public void setTagNames(Set<String> tagNames) {

	}

	public Object getAttribute(String attributeName) {
		return null;
	}

	public void removeAttribute(String attributeName) {

	}

	public void setAttribute(String attributeName, Object attributeObject) {
		
	}

	public void cleanup() {
	}

	public Object getObject(Object key) {
		return null;
	}

	public boolean containsObject(Object key) {
		return false;
	}

	public Object setObject(Object key, Object value) {
		return null;
	}

	public Object removeObject(Object key) {
		return null;
	}

	public HandlerMethod getHandlerMethod() {
		return null;
	}

	public String getParameter(String parameterKeyName) {
		return null;
	}

	public String[] getParameterValues(String parameterKeyName) {
		return null;
	}
}
