/*
 * Top-level builder of a build. It gives tokens starting with CALL a new child builder and passes
 * all others to the base Builder. complete finishes the binding tree and packs it, with the DAPI
 * builder, result style and variant data from the context, into a Call. The nested Call gathers
 * request parameters through addCallParams and addParam, and execute hands its binding and a
 * Context built from those parameters to Processor.execute. getResult returns the Call, which
 * stays null until complete or setCall has run.
 */
package com.syvitra.framework.service.build.builder;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.StringUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.HeaderSetter;
import com.syvitra.framework.service.build.complete.CompleteBuild;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIBuilder;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.rest.JSONResource;

import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class RootBuilder extends Builder {
    /**
     * Null until complete or setCall runs; getResult and getCall return it.
     */
    private Call call;
    /**
     * Updates skip the positional header in complete.
     */
    private final boolean isUpdate;
    private final ResultStyle resultStyle;

    private String[][] queryTokens;
    private static final String FQCN = RootBuilder.class.getName();

    public RootBuilder(final boolean isSdmRequired, final boolean isUpdate, final ResultStyle resultStyle, Context context) {
        super(resultStyle, context);
        this.isUpdate = isUpdate;
        this.resultStyle = resultStyle;
    }

    @Override
    public Builder on(String token, boolean isInAttrPath, boolean isLastInAttrPath, boolean isInCompoundBuilder, boolean isStrictContainerToken, boolean isJoinFetch, boolean isNotAddChildBuilder, boolean isExt, Binding ancestorQueryBinding, boolean isCheckSdm, Context context) {
        // Matches any token whose upper-case form starts with CALL, such as "call" or "CALLX", and
        // adds a child with no builder given.
        return (token.toUpperCase().startsWith("CALL")) ? (addChildBuilder(null, ancestorQueryBinding, isInAttrPath, isLastInAttrPath)) :
                super.on(token, isInAttrPath, isLastInAttrPath, isInCompoundBuilder, isStrictContainerToken, isJoinFetch, isNotAddChildBuilder, isExt, ancestorQueryBinding, isCheckSdm, context);
    }

    @Override
    public void complete() {
        // Base completion runs first so that the child builders exist. The check that follows
        // expects at least one child.
        super.complete();
        // The compound flag is set on the context before completeBindings receives it.
        if (childBuilders.get(0) instanceof CompoundBuilder) context.isCompoundBuilder = true;
        CompleteBuild.completeBindings(binding, context);
        // A header is set only for reads that use a positional result.
        if (!isUpdate && context.isPositionalResult()) HeaderSetter.setHeader(binding);
        // The single sequence-number map is wrapped in a one-element array. Because null is passed
        // as queryTokens, the full Call constructor is used, with a null name.
        setCall(binding, new Map[]{context.targetPathSequenceNumbers}, context.dapiBuilder, resultStyle, context.hasVariants, context.convertersByParamName, null);
    }

    @Override
    public Object getResult() {
        return call;
    }

    public void setCall(final Binding rootBinding, final Map<String, Integer>[] targetPathSequenceNumbers, final DAPIBuilder dapiBuilder, final ResultStyle resultStyle, final BitSet hasVariants, final Map<String, Method> convertersByParamName, String[][] queryTokens) {
        // Given query tokens, a token-only Call is built and every other field is left null.
        call = queryTokens != null ? new Call(queryTokens) : new Call(null, rootBinding, targetPathSequenceNumbers, dapiBuilder, resultStyle, hasVariants, convertersByParamName);
    }

    /**
     * *************************************************************
     * CLASS CALL
     * *************************************************************
     */
    public static class Call {
        private final String name;
        private final Binding binding;
        private final DAPIBuilder dapiBuilder;
        private final ResultStyle resultStyle;

        private Map<String, Object> parameters;
        private boolean isPositionalParameters;

        private BitSet hasVariants;
        private final Map<String, Integer>[] targetPathSequenceNumbers;

        private final Map<String, Method> convertersByParamName;

        private String[][] queryTokens;

        public Call(final String[][] queryTokens) {
            this.name = null;
            this.binding = null;
            this.dapiBuilder = null;
            this.targetPathSequenceNumbers = null;
            this.resultStyle = null;
            this.hasVariants = null;
            this.convertersByParamName = null;
            this.queryTokens = queryTokens;
        }

        public Call(final String name, final Binding binding, final Map<String, Integer>[] targetPathSequenceNumbers, final DAPIBuilder dapiBuilder, final ResultStyle resultStyle, final BitSet hasVariants, final Map<String, Method> convertersByParamName) {
            this.name = name;
            this.binding = binding;
            this.dapiBuilder = dapiBuilder;
            this.targetPathSequenceNumbers = targetPathSequenceNumbers;
            // A null style falls back to the binding's own result style.
            this.resultStyle = resultStyle != null ? resultStyle : binding.getResultStyle();
            this.hasVariants = hasVariants;
            this.convertersByParamName = convertersByParamName;
        }


        public JSONObject execute(final boolean isUpdate, final boolean isCreate, boolean isSuppressLogResult, final Integer iVariant) {
            // When execution is switched off, an empty JSONObject is returned and nothing is run.
            if (JSONResource.IS_NOT_EXECUTE) return new JSONObject();
            final long t = System.currentTimeMillis();
            // Without parameters, the context carries iVariant. With parameters, their entries are
            // passed as an array together with the positional flag.
            final JSONObject result = Processor.execute(getName(), getBinding(), parameters == null ? new Context(false, false, iVariant, resultStyle, null, null, false)
                    : new Context(parameters.entrySet().toArray(new Map.Entry[parameters.size()]), isPositionalParameters, false, resultStyle, false), isSuppressLogResult);
            // Execution time is logged only when both logging flags are on.
            if (Processor.IS_LOG && Processor.IS_LOG_TIME)
                MessageController.log(FQCN, 1000, "Execute time = " + (System.currentTimeMillis() - t), 10);
            return result;
        }


        public void addCallParams(final DAPI dapi, final Object[][] params) {
            // Each param is a [name, value] pair.
            if (params == null) return;
            for (Object[] param : params) {
                final Object name = param[0];
                Object value = param[1];
                // A comma-containing string is split with splitCSVExt and written back into
                // param[1], so convertParamValue sees the split form.
                if ((value instanceof String) && ((String) value).contains(","))
                    value = param[1] = StringUtil.splitCSVExt((String) value);
                value = dapi != null ? dapi.convertParamValue(param) :
                        param[1];

                // Integer names are positional. A string name has its dots replaced, so "a.b"
                // becomes "a_b", and names the DAPI reports as options are dropped.
                if (name instanceof Integer) {
                    addParam(((Integer) name).intValue(), value);
                } else if (dapi == null || !dapi.isOption((String) name)) {
                    addParam(((String) name).replace(".", "_"), value);
                }
            }
        }


        @SuppressWarnings("unchecked")
        public void addParam(String key, Object value) {
            if (parameters == null) parameters = new HashMap<>();

            Object oldValue = parameters.get(key);
            if (oldValue != null) {
                if (!value.getClass().isArray()) {
                    if (!oldValue.getClass().isArray()) oldValue = new Object[]{oldValue};
                    value = ArrayUtil.appendElement(Object.class, (Object[]) oldValue, value);
                } else {
                    if (!oldValue.getClass().isArray()) oldValue = new Object[]{oldValue};
                    if (!((Object[]) oldValue)[0].getClass().isArray()) oldValue = new Object[][]{(Object[]) oldValue};
                    value = ArrayUtil.appendElement(Object[].class, (Object[][]) oldValue, (Object[]) value);
                }
            }
            // "field_id" and "field_value" are always stored as arrays, so "5" becomes ["5"].
            if (
                    (key.equalsIgnoreCase("field_id") || key.equalsIgnoreCase("field_value")) && !value.getClass().isArray())
                value = new Object[]{value}; // these parameters are always passed as arrays
            parameters.put(key, value);
        }


        public void addParam(int iParam, Object value) {
            // Any integer-named parameter marks the whole call positional. The index is stored
            // under its decimal string, such as "0".
            isPositionalParameters = true;
            addParam(Integer.toString(iParam), value);
        }


        public Binding getBinding() {
            return binding;
        }


        public boolean isPositionalParameters() {
            return isPositionalParameters;
        }


        public String getName() {
            return name;
        }


        public DAPIBuilder getDapiBuilder() {
            return dapiBuilder;
        }


        public Map<String, Integer>[] getTargetPathSequenceNumbers() {
            return targetPathSequenceNumbers;
        }

        public Map<String, Method> getConvertersByParamName() {
            return convertersByParamName;
        }

        public BitSet hasVariants() {
            return hasVariants;
        }

        public String[][] getQueryTokens() {
            return queryTokens;
        }

        public void setQueryTokens(String[][] queryTokens) {
            this.queryTokens = queryTokens;
        }

        public String getPersistenceUnitName() {
            // For an EXTERNAL_COMPOUND root, the first nested binding is used. The unit then comes
            // from its first child binding's dom type, or is null when there are no children.
            Binding binding = this.binding.rootType == BindingDef.RootType.EXTERNAL_COMPOUND ? this.binding.bindings[0] : this.binding;
            return binding.bindings != null && binding.bindings.length > 0 ? binding.bindings[0].getDomType().persistenceUnitName : null;
        }
    }


    public Call getCall() {
        return call;
    }


    /**
     * *************************************************************
     * ENUM ResultStyle
     * *************************************************************
     */
    public enum ResultStyle {
        KEYED, POSITIONAL
    }

    public String[][] getQueryTokens() {
        return queryTokens;
    }
}
