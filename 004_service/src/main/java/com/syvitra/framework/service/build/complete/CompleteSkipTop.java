/*
 * Removes or moves paging limits (first result or skip, max results or top) on collection query
 * bindings so that nested or repeated queries fetch complete results. It walks a parent's bindings
 * in order, treating each run of consecutive bindings with the same target as one group led by a
 * collection binding loaded by a plain QueryGetter. Limits are either cleared on the query
 * accessors or, for a top-level DB-sorted query, moved onto the group's first binding. Child
 * bindings are then handled recursively with isNested set to true.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;

/**
 * CompleteSkipTop disable query limits - first_result and max_result.
 */
abstract public class CompleteSkipTop {
    private static final String FQCN = CompleteSkipTop.class.getName();

    public static void completeSkipTop(Binding parentBinding, boolean isNested) {
        if (parentBinding.bindings == null)
            return;
        int nBindings = parentBinding.bindings.length;
        if (nBindings == 0)
            return;

        // State of the current run: the index of its first binding, or -1 when later bindings of
        // the run need no work, plus the run's target and the first binding's accessor.
        int iFirstTargetBinding = -1;
        String target = null;
        DataAccessor firstTargetAccessor = null;
        for (int iBinding = 0; iBinding < nBindings; iBinding++) {
            Binding binding = parentBinding.bindings[iBinding];

            // Strings are compared by reference, so a different target instance starts a new run.
            if (binding.target != target) { // IS_FIRST_BINDING_FOR_TARGET
                target = binding.target;

                if (binding.isCollection && binding.getter instanceof QueryGetter && !(binding.getter instanceof QueryGetterExt)) {
                    // A first binding with no skip or top values and no parameter names has no
                    // limits, so only its children are processed.
                    if (binding.skip == 0 && binding.top == 0 && binding.skipParamName == null && binding.topParamName == null) {
                        iFirstTargetBinding = -1;
                        // else - fetch join without limit - nothing to disable
                        completeSkipTop(binding, true);
                    } else {
                        iFirstTargetBinding = iBinding;
                        firstTargetAccessor = ((QueryGetter) binding.getter).accessor;
                        // Nested queries, and top-level ones not sorted in the database, lose
                        // their accessor limits; a top-level DB-sorted query keeps them and drops
                        // the binding's skip and top instead.
                        if (isNested || !binding.isDBSort){
                            firstTargetAccessor.setFirstResult(0);
                            firstTargetAccessor.setSkipParamName(null);
                            firstTargetAccessor.setMaxResults(0);
                            firstTargetAccessor.setTopParamName(null);
                            if (Binding.IS_LOG)
                                MessageController.log(FQCN, 1000L, "DISABLE QUERY LIMITS for [" + target + "]", 10);
                        } else {
                            binding.skip = 0;
                            binding.skipParamName = null;
                            binding.top = 0;
                            binding.topParamName = null;
                            if (Binding.IS_LOG)
                                MessageController.log(FQCN, 1000L, "DISABLE SKIP TOP for [" + target + "]", 10);
                        }
                    }
                } else
                    iFirstTargetBinding = -1;
            } else if (iFirstTargetBinding != -1) {
                // Later bindings of the run are cast to QueryGetter like the first one.
                DataAccessor accessor = ((QueryGetter) binding.getter).accessor;
                if (isNested || !binding.isDBSort) {
                    if (Binding.IS_LOG)
                        MessageController.log(FQCN, 1000L, "DISABLE QUERY LIMITS for [" + target + "]", 10);

                    // disable all limits for query
                    accessor.setFirstResult(0);
                    accessor.setSkipParamName(null);
                    accessor.setMaxResults(-1);
                    accessor.setTopParamName(null);
                } else {
                    if (Binding.IS_LOG)
                        MessageController.log(FQCN, 1000L, "DISABLE QUERY FIRST RESULT AND (RE)ENABLE SKIP TOP for [" + target + "]", 10);

                    // set skip & top on the first binding
                    parentBinding.bindings[iFirstTargetBinding].skip = binding.skip;
                    parentBinding.bindings[iFirstTargetBinding].skipParamName = binding.skipParamName;
                    // skip parameter is used only to extend max results of the query
                    if (accessor.getSkipParamName() != null) {
                        accessor.setUseSkipParamForMaxResultsOnly(true);
                        firstTargetAccessor.setUseSkipParamForMaxResultsOnly(true);
                    }

                    // Each query keeps all rows up to the end of its page: first result 20 with
                    // max 10 becomes max 30 from row 0, and the first accessor gets the same max.
                    if (accessor.getMaxResults() > 0) {
                        accessor.setMaxResults(accessor.getFirstResult() + accessor.getMaxResults());
                        firstTargetAccessor.setMaxResults(accessor.getMaxResults());
                    }
                    accessor.setFirstResult(0);
                    firstTargetAccessor.setFirstResult(0);

                    parentBinding.bindings[iFirstTargetBinding].top = binding.top;
                    parentBinding.bindings[iFirstTargetBinding].topParamName = binding.topParamName;
                }

                // Children are visited here for later bindings of a run; a limited first binding
                // is not recursed into.
                completeSkipTop(binding, true);
            }
        }
    }
}
