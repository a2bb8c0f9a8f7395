/*
 * Setter tied to a DataUpdateAccessor and a service context. Its identity is an integer hash key:
 * equals and hashCode compare only that key.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.service.dao.DataUpdateAccessor;

public class QuerySetter implements ISetter {

	private final int hashKey;
	public DataUpdateAccessor accessor;
	private final IServiceContext context;
	
	public QuerySetter(DataUpdateAccessor accessor, int hashKey, IServiceContext context) {
		this.hashKey = hashKey;
		this.accessor = accessor;
		this.context = context;
	}
	
	/**
	 * The copy gets its own copy of the accessor and reads its hash key from the context, so it
	 * equals the source only when the context's key matches the source's key.
	 */
	public QuerySetter(QuerySetter from) {
		this.context = from.context;
		this.hashKey = this.context.getHashKey();
		this.accessor = from.accessor.copy();
	}

	@Override
	public void set(Object o, Object value, IServiceContext context) {
	}

	/**
	 * The hash is 31 + hashKey; for example, key 5 gives 36. This stays consistent with equals,
	 * which compares only hashKey.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hashKey;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QuerySetter other = (QuerySetter) obj;
		if (hashKey != other.hashKey)
			return false;
		return true;
	}

	@Override
	public ISetter copy() {
		return new QuerySetter(this);
	}

}
