/*
 * Supplies a cobrand context holding only a cobrand id on top of DefaultContext's no-op behaviour.
 * Member and channel ids read 0, isChannel is false, and the application id, tags, shared objects
 * and cobrand name are null.
 */
package com.syvitra.framework.runtime.shared.context;

import java.util.Map;
import java.util.Set;

/**
 * Thin default implementation of ICobrandContext that only carries a cobrand
 * id. The other values are defaulted; getUserCache throws
 * UnsupportedOperationException.
 */
public class DefaultCobrandContext extends DefaultContext implements ICobrandContext {

	private long cobrandId;
	private Long channelId;

	public DefaultCobrandContext(long cobrandId) {
		this.cobrandId = cobrandId;
	}

	@Override
	public long getCobrandId() {
		return cobrandId;
	}

	public long getChannelId() {
		return 0;
	}

	@Override
	public String getApplicationId() {
		return null;
	}

	@Override
	public Set<String> getTagNames() {
		return null;
	}

	@Override
	public void setTagNames(Set<String> tagNames) {

	}

	@Override
	public long getMemId() {
		return 0;
	}

	@Override
	public boolean isChannel() {
		return false;
	}
	
	@Override
	public Map<String, Object> getSharedObjects() {
		return null;
	}

	public String getCobrandName() {
		return null;
	}

	@Override
	public Object getUserCache() {
		// ContextAccessorUtil's tag and parameter helpers call getUserCache, so with this context
		// they throw whenever UserCache.IS_ENABLE is set.
		throw new UnsupportedOperationException("Method not supported");
	}
	
}
