/*
 * Implements ICobrandContext for one request's ids. The cobrand, member and application ids are
 * fixed at construction, and a map of shared objects supplies fallbacks. The member, cobrand and
 * channel id getters return the stored value when positive; otherwise they read REQUEST_MEM_ID,
 * REQUEST_COBRAND_ID or CHANNEL_ID from the shared map and give -1 when that entry is missing or
 * not positive. Lookups by attribute name also mark the matching parameter as used in the
 * ContextParms built from the constructor arguments.
 */
package com.syvitra.framework.runtime.shared.context;

import com.syvitra.framework.runtime.shared.context.cache.UserCache;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.shared.meta.DerivedAttribute_;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.web.method.HandlerMethod;

/**
 * Simple cobrand context backed by a map of shared objects.
 * @see ContextAccessorUtil
 */
class ContextStub implements ICobrandContext {
	
	// Get the cobrand Id and member Id and application Id from request
	private final String appId;
	private final Long cobrandId;
	private Long memId;
	private Long channelId;
	private String cobrandName;


	/**
	 * getValue passes the ordinals of memId, cobrandId and applicationId to ContextParms.useParm.
	 */
	static enum Parms {
		memId, cobrandId, cobrandName,applicationId
	}
	private ContextParms parms;
	/**
	 * The four- and five-argument constructors replace this with the caller's own map, not a copy,
	 * so setAttribute and setObject write into that map.
	 */
	protected Map<String, Object> sharedObjects = new HashMap<String, Object>();
	private UserCache userCache;

	/** no-arg constructor */
	public ContextStub() {
		memId = null;
		cobrandId = null;
		appId = null;
	}

	/**
	 * Constructor setting memId, cobrandId and appId -
	 */
	public ContextStub(Long cobrandId, Long memId, String appId) {
		// This runs before any caller map is installed, so validateMemId sees the empty default
		// map and a null or non-positive memId is stored as -1. getMemId retries the shared-map
		// lookup later.
		this.appId = appId;
		this.cobrandId = cobrandId;
				
		
		// fall back to the request member id when none is given
		if(memId != null && memId > 0)
		this.memId = memId;
		else
		this.memId = validateMemId();
		
		
		// Records the constructor arguments as passed, so a memId replaced by the fallback appears
		// here in its original form.
		this.parms = new ContextParms(new Object[] { memId,  cobrandId, appId });
		// Uses the argument, not the field. For example, memId 7 with the cache enabled creates a
		// cache, while null leaves getUserCache returning null.
		initUserCache(memId);
	}
	
	/**
	 *  Constructor that also sets the shared objects
	 */
	public ContextStub(Long cobrandId, Long memId, String appId, Map<String, Object> sharedObjects) {
		this(cobrandId, memId, appId);
		this.sharedObjects = sharedObjects;
		// The name field is still null here, so validateCobrandName returns the COBRAND_NAME entry
		// of the new map, or null if it is absent.
		this.cobrandName = validateCobrandName();
	}

	// Constructor that also sets the cobrand name
	public ContextStub(Long cobrandId, Long memId, String appId, String cobrandName, Map<String, Object> sharedObjects) {
		this(cobrandId, memId, appId, sharedObjects);
		// An explicit cobrand name takes precedence over the shared-map entry.
		this.cobrandName = cobrandName != null ? cobrandName : validateCobrandName();
	}
		
	private void initUserCache(Long memId) {
		if (!UserCache.IS_ENABLE || memId == null || memId == -1) {
			return;
		}
		userCache = new UserCache();
	}

	@Override
	public UserCache getUserCache() {
		return userCache;
	}

	public Object getValue(DerivedAttribute_<?> attr) {
		// Matches whole names ignoring case, and uses "appId" where the String overload uses
		// "applicationId".
		if (attr.getName().equalsIgnoreCase("memId")) {
			parms.useParm(Parms.memId.ordinal());
			return memId;
		}
		if (attr.getName().equalsIgnoreCase("cobrandId")) {
			parms.useParm(Parms.cobrandId.ordinal());
			return cobrandId;
		}
		if (attr.getName().equalsIgnoreCase("appId")) {
			parms.useParm(Parms.applicationId.ordinal());
			return appId;
		}
		return null;
	}

	@Override
	public Object getValue(String attrName) {
		// Uses a case-sensitive substring test checked in order, so "memIdList" returns memId.
		// Only "applicationId" must match exactly.
		if (attrName.contains(Parms.memId.name())) {
			parms.useParm(Parms.memId.ordinal());
			return memId;
		}
		if (attrName.contains(Parms.cobrandId.name())) {
			parms.useParm(Parms.cobrandId.ordinal());
			return cobrandId;
		}
		if (Parms.applicationId.name().equals(attrName)) {
			parms.useParm(Parms.applicationId.ordinal());
			return appId;
		}
		
		return null;
	}

	public String getString(String text, Class<?> javaClass, String attrName) {
		return text;
	}

	public String getValueAsString(DerivedAttribute_<?> attr) {
		// Gives null for a null value, whereas the String overload below returns the text "null".
		return Objects.toString(getValue(attr), null);
	}

	public String getValueAsString(String attrName) {
		return String.valueOf(getValue(attrName));
	}

	@Override
	public String getString(IEntity entity, String attrName, String attrValue){
		 	return null; 
	 	 }

	public Set<String> getTagNames() {
		return null;
	}

	public void setTagNames(Set<String> tagNames) {
	}

	@Override
	public long getCobrandId() {
		// Example: a stored cobrandId of 0 makes this read REQUEST_COBRAND_ID, and it returns -1
		// if that entry is absent.
		return cobrandId!=null && cobrandId>0 ? cobrandId : validateCobrandId(); 
	}

	public ContextParms getParms() {
		return parms;
	}

	public long getChannelId() {
		return channelId!=null && channelId>0 ? channelId : validateChannelId();
	}

	@Override
	public String getApplicationId() {
		return appId;
	}

	@Override
	public long getMemId() {
		return memId!=null && memId>0 ? memId : validateMemId();
		
	}

	public Object getAttribute(String attributeName) {
		return sharedObjects.get(attributeName);
	}

	public void removeAttribute(String attributeName) {
		sharedObjects.remove(attributeName);
	}

	public void setAttribute(String attributeName, Object attributeObject) {
		sharedObjects.put(attributeName, attributeObject);
	}

	// Reset sharedObjects
	public void cleanup() {
		sharedObjects.clear();
	}

	public Object getObject(Object key) {
		return sharedObjects.get(key);
	}

	// check contain object 
	public boolean containsObject(Object key) {
		return sharedObjects.containsKey(key);
	}

	public Object setObject(Object key, Object value) {
		// The key is cast to String, so a key of any other type throws ClassCastException.
		return sharedObjects.put((String) key, value);
	}

	public Object removeObject(Object key) {
		return sharedObjects.remove(key);
	}

	// Get Handler Method
	public HandlerMethod getHandlerMethod() {
		// Reads the entry stored under HandlerMethod's class name.
		return (HandlerMethod) sharedObjects.get(HandlerMethod.class.getName());
	}

	// Get Parameter
	public String getParameter(String parameterKeyName) {
		return null;
	}

	// Get Parameter Value 
	public String[] getParameterValues(String parameterKeyName) {
		return null;
	}

	@Override
	public boolean isChannel() {
		// True when the stored channel id or the CHANNEL_ID shared entry is positive.
		return channelId!=null && channelId>0 ? true : validateChannelId()>0 ;
	}
	
	public long validateMemId(){
		// A value of another type under this key throws ClassCastException.
		Long requestMemId=(Long)getObject("REQUEST_MEM_ID");
		return (requestMemId!=null && requestMemId>0)? requestMemId : -1L ;
	}
	
	public String validateCobrandName(){
		String cobrandNames=(String)getObject("COBRAND_NAME");
		// Returns the field once it is set; otherwise returns the COBRAND_NAME shared entry.
		return (cobrandName!=null)? cobrandName : cobrandNames;
	}
	
	public long validateCobrandId(){
		Long requestcobrandId=(Long)getObject("REQUEST_COBRAND_ID");
		return (requestcobrandId!=null && requestcobrandId>0)? requestcobrandId: -1L;
	}
	
	public long validateChannelId() {
		Long requestChannelId=(Long)getObject("CHANNEL_ID");
		return (requestChannelId!=null && requestChannelId>0)? requestChannelId : -1L;
	}

	@Override
	public Map<String, Object> getSharedObjects() {
		return sharedObjects;
	}
	public String getCobrandName() {
		return cobrandName;
	}
}
