/*
 * Wraps a domain extension object in an invocation handler that caches the results of its
 * no-argument methods. The constructor calls each public no-argument method once while the shared
 * ContextParms tracks which context parameters it reads. Results that read none are returned
 * as-is; the others are kept per parameter set and reused only when ContextParms.check accepts
 * that set.
 */
package com.syvitra.framework.service.domx.proxy;

import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.ContextParms;
import com.syvitra.framework.runtime.shared.dom.IDomObject;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.shared.domx.IDomExt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy will contain a value for the method specified by a ContextParms (or parms == null): 
 * all parms not used, or used and the value matches those of this proxy) 
 */
public class DomxByEntityIdProxy<E extends IDomObject, X extends IDomExt<E>> implements InvocationHandler {
    /**
     * Only zero-parameter methods are stored, so a lookup miss in invoke means the call is
     * delegated uncached.
     */
    private Map<Method, ValueDetails> returnValuesByMethod = new HashMap<>();
    private X domImplExt;

    /**
     * Holds either one context-independent value (parms stays null) or up to N_VALUES pairs of
     * used-parameter arrays and results, newest at index 0.
     */
    private static class ValueDetails {
        Object value;
        
        static int N_VALUES = 10;
        Object[][] parms;
        Object[] values;
        int nValues;
        
        ValueDetails(Object[] parms, Object value) {
            if (parms == null) {
                this.value = value;
            } else {
                add(parms, value);
            }
        }
        synchronized void add(Object[] parms, Object value) {
            if (this.parms == null) {
                this.parms = new Object[N_VALUES][] ;
                this.values = new Object[N_VALUES];
            }
            // The first push advances nValues, so it is reset so that both pushes use the same
            // count and parms[i] stays paired with values[i].
            int n = nValues;
            push(this.parms, parms);
            nValues = n;
            push(this.values, value);
        }

        <T> void push(T[] array, T value) {
            int n = 0;
            if (nValues < N_VALUES) {
                n = nValues++;
            } else {
                n = nValues - 1;
            }
            // Shifts the first n entries right and inserts at index 0; when full, n is nValues -
            // 1, so with 10 entries indices 0..8 move to 1..9 and the old index 9 is dropped.
            System.arraycopy(array, 0, array, 1, n);
            array[0] = value;
        }
    }
    
    @SuppressWarnings("unchecked")
    public DomxByEntityIdProxy(Class<X> domxJavaType, X domImplExt, Object entityId) {
        this.domImplExt = domImplExt;
        ContextParms parms = ContextAccessorUtil.getContextAccessor().getParms();

        Method[] methods = domxJavaType.getMethods();
        if (methods != null) {
            for (Method m : methods) {
                try {
                    if (m.getParameterTypes() == null || m.getParameterTypes().length == 0) {
                        // Paired with endUsed in finally, so getUsed reports only what this getter
                        // read.
                        parms.initUsed();
                        Object returnValue = ReflectionUtil.invokeGetter(m, domImplExt);
                        returnValuesByMethod.put(m, new ValueDetails(parms.isUsed()? parms.getUsed() : null, returnValue));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw new RuntimeException(t);
                } finally {
                    parms.endUsed();
                }
            }
        }
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        ValueDetails value = returnValuesByMethod.get(method);
        if (value == null) {
            return method.invoke(domImplExt, args);
        }
        if (value.parms == null) {
            return value.value;
        } 
    
        ContextParms parms = ContextAccessorUtil.getContextAccessor().getParms();

        // Scans newest first under the same lock as add.
        synchronized (value) {
            for (int i=0; i<value.nValues; i++) {
                if (parms.check(value.parms[i])) {
                    return value.values[i];
                }
            }
        }
        
        try {
            // On a miss the getter runs again with tracking and the new pair is cached at the
            // front.
            parms.initUsed();
            Object returnValue = ReflectionUtil.invokeGetter(method, domImplExt);
            value.add(parms.getUsed(), returnValue);
            return returnValue;
        } catch (Throwable t) {
                t.printStackTrace();
                throw new RuntimeException(t);
        } finally {
            parms.endUsed();
        }
    }



}
