/*
 * Stand-in for the maker's context metamodel com.syvitra.common.context.UserContext_ (outside code, not served by
 * any registry): the derived context attributes that the framework's context providers answer by name.
 */
package com.syvitra.common.context;

import com.syvitra.framework.runtime.shared.meta.DerivedAttribute_;
import com.syvitra.framework.runtime.shared.meta.DerivedAttribute_.Category;

public class UserContext_ {

    public static DerivedAttribute_<Long> memId = new DerivedAttribute_<Long>(Category.CONTEXT, "memId", Long.class);

    public static DerivedAttribute_<Long> cobrandId = new DerivedAttribute_<Long>(Category.CONTEXT, "cobrandId", Long.class);
}
