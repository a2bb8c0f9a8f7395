/*
 * Copies child bindings up into a parent binding during the complete step. For each child of the
 * parent, an up child contributes its own child bindings and a rollup child contributes its total
 * bindings. Each one is copied, marked as a propagated rollup, stripped of its getter, given the
 * parent's dom type and appended to the parent's bindings. A candidate is skipped when the parent
 * already holds a binding with the same target, ignoring case, so the first binding for a target
 * wins.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.service.binding.Binding;

/**
 * CompleteRollUp propagates up and rollup bindings of child bindings to the parent binding.
 */
abstract public class CompleteRollUp {
    private static final String FQCN = CompleteRollUp.class.getName();

    /**
     * The enhanced for keeps the array it started with, so copies appended during the loop are not
     * visited, while the duplicate check reads the updated array. A child flagged up with non-null
     * bindings is handled as up only; with null bindings it falls through to the rollup test.
     */
    static void propagateUpAndRollupBindings(Binding parentBinding) {
        for (Binding binding : parentBinding.bindings) {
            if (binding.isUp && binding.bindings != null)
                propagateUpBindings(parentBinding, binding);
            else if (binding.isRollup && binding.totalBindings != null)
                propagateRollupBindings(parentBinding, binding);
        }
    }

    private static void propagateUpBindings(Binding parentBinding, Binding binding) {
        for (Binding upBinding : binding.bindings)
            if (isPropagateBinding(parentBinding, upBinding)) {
                Binding propagatedBinding = upBinding.copy();

                // propagate to parent binding
                propagatedBinding.isPropagatedRollup = true;
                propagatedBinding.getter = null;
                propagatedBinding.domType = parentBinding.getDomType();

                // Up copies never take a slot in the parent's totals, so their index is -1.
                propagatedBinding.iParentTotal = -1;
                // add upBinding to the parent binding
                if (Binding.IS_LOG)
                    MessageController.log(FQCN, 1000L, "ADD PROPAGATED UP BINDING " + propagatedBinding + " TO " + parentBinding, 10);
                parentBinding.bindings = ArrayUtil.appendElement(Binding.class, parentBinding.bindings, propagatedBinding);
            }
    }

    static void propagateRollupBindings(Binding parentBinding, Binding binding) {
        for (Binding rollupBinding : binding.totalBindings)
            if (parentBinding.totalBindings == null || isPropagateBinding(parentBinding, rollupBinding)) {
                Binding propagatedBinding = rollupBinding.copy();
                // propagate to parent binding
                propagatedBinding.isPropagatedRollup = true;
                // The java type is read from the original binding's getter, because the copy's
                // getter is cleared next.
                propagatedBinding.propagatedRollupJavaType = CompleteBuild.getJavaType(rollupBinding.getter);
                propagatedBinding.getter = null;
                propagatedBinding.domType = parentBinding.getDomType();

                //  update parentBinding.totals array
                if (parentBinding.totalBindings != null) {
                    parentBinding.totalBindings = ArrayUtil.appendElement(Binding.class, parentBinding.totalBindings, propagatedBinding);
                    // Example: parent totals of length 2 grow to 3, and the copy gets index 2.
                    propagatedBinding.iParentTotal = parentBinding.totalBindings.length - 1; // iParentTotal is index to totalBindings array
                } else
                    propagatedBinding.iParentTotal = -1;

                // add rollupBinding to the parent binding
                if (Binding.IS_LOG)
                    MessageController.log(FQCN, 1003L, "ADD PROPAGATED ROLLUP BINDING " + propagatedBinding + " TO " + parentBinding, 10);
                parentBinding.bindings = ArrayUtil.appendElement(Binding.class, parentBinding.bindings, propagatedBinding);
            }
    }

    static boolean isPropagateBinding(Binding parentBinding, Binding propagatedBinding) {
        // Returns false on the first binding whose target matches ignoring case; the candidate's
        // target must not be null.
        for (Binding binding : parentBinding.bindings)
            if (propagatedBinding.target.equalsIgnoreCase(binding.target)) {
                return false;
            }
        return true;
    }

}
