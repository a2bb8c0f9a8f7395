package com.syvitra.framework.runtime.shared.context;

import java.util.Map;

/**
 * <p>
 * The coBrandContext object provides a declarative interface to store
 * and retrieve values associated with web request event.
 * </p>
 */
public interface ICobrandContext extends IContext 
{

	/**
	 * Retrieve the cobrand Id.
	 *
	 * @return cobrand id
	 */
	public long getCobrandId();

	/**
	 * Retrieve the channel id.
	 *
	 * @return channel id
	 */
	public long getChannelId();

	/**
	 * Retrieve the user Id.
	 *
	 * @return member id
	 */
	public long getMemId();

	/**
	 * Retrieve the application Id.
	 *
	 * @return String application id
	 */
	public String getApplicationId();

	/**
	 * Retrieve the cobrand name.
	 *
	 * @return cobrand name
	 */
	public String getCobrandName();

	/**
	 * Is channel active for the coBrandContext session.
	 *
	 * @return true if channel, false otherwise
	 */
	public boolean isChannel();

	/**
	 * Get application objects map to share among executions.
	 *
	 * @return map
	 */
	public Map<String, Object> getSharedObjects();

    /**
     * Returned untyped, so callers must know what type was stored.
     */
    public Object getUserCache();

}
