package com.syvitra.framework.service.binding;

import com.syvitra.framework.common.util.SortUtil;

import net.sf.json.JSON;

/**
 * Attribute binding for a constant. It simply assigns the value to the target.
 *
 */
public final class ConstantBinding extends Binding {

	public final Object value;
	/**
	 * Basic Constructor.
	 * @param target the target
	 * @param value the value
	 */
	public ConstantBinding(String target, Object value) {
		super(target, true);
		this.value = value;
		log(false);
	}

	/**
	 * The copy shares the same value object as the original; only the reference is copied.
	 */
	public ConstantBinding(ConstantBinding that) {
		super(that.target, true);
		this.value = that.value;
		log(false);
	}

	/** {@inheritDoc} */
	@Override
    public boolean convertView(Object from, Object toKeys, JSON to,
			Object resultKeys, JSON result, SortUtil.Key key, Binding parentBinding, Context context) {
		// The value written is always the stored constant, whatever the source object holds.
		putAttrTo(from, key, value, to, parentBinding, context);
		return true;
	}

	/** {@inheritDoc} */
	@Override
    public Binding copy() {
		return new ConstantBinding(this);
	}

	/** {@inheritDoc} */
	@Override
    public String toString() {
		return new StringBuilder().append("[").append(target).append(" ").append(value).append("]").toString();
	}
}
