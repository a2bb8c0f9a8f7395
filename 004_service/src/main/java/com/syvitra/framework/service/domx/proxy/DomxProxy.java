/*
 * Builds JDK dynamic proxies over DOM extension interfaces and lets cacheable extensions share one
 * caching proxy per entity id. getDomxProxy returns a proxy whose handler holds a new extension
 * instance. Calling init on it initializes that instance and, if it is cacheable, binds a
 * DomxByEntityIdProxy-backed view that is looked up in, or added to, a static map keyed by entity
 * id. Calls made before init, or made on non-cacheable extensions, go straight to the instance;
 * after binding, they go through the view.
 */
package com.syvitra.framework.service.domx.proxy;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IDomObject;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.shared.domx.IDomExt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomxProxy<E extends IDomObject, X extends IDomExt<E>> implements InvocationHandler {
    public static final String IS_PROXY = "isProxy"; 
    public static final String INIT = "init";
    public static final String INIT_PARENT = "initParent";
    
    /**
     * The proxies will be stored by entity id.
     */
    private static final Map<Object, IDomExt<?>> PROXIES_BY_ENTITY_ID = new ConcurrentHashMap<>();
    
    protected Class<E> domJavaType;
    protected Class<X> domxJavaType;
    protected X domExt;    
    /**
     * Null until init finds the extension cacheable; once it is set, invoke routes calls through
     * it.
     */
    protected X domxByEntityIdProxy;

    private DomxProxy(Class<E> domJavaType, Class<X> domxJavaType) {
        super();
        this.domJavaType = domJavaType;
        this.domxJavaType = domxJavaType;
        this.domExt = ReflectionUtil.createInstance(domxJavaType);
    }

    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (INIT.equals(method.getName())) {
            // Expects init to be called with the DOM implementation first and the DOM object
            // second.
            init((E)args[0], args[1]);
            return null;
        } else if (domxByEntityIdProxy != null) {
            if (INIT_PARENT.equals(method.getName())) {
                // Once a cached view is bound, initParent calls are dropped and return null
                // instead of reaching it.
                return null;
            }
            return ReflectionUtil.invokeMethod(method, domxByEntityIdProxy, args);
        } else {
            return ReflectionUtil.invokeMethod(method, domExt, args);
        }
    }

    private void init(E domImpl, Object domObj) {
        domExt.init(domImpl, domObj);

        if (domExt.isCacheable()) {
            // The id is read with the entity's metamodel id getter. ConcurrentHashMap rejects null
            // keys, so a null id makes the lookup throw NullPointerException.
            Object entityId = ReflectionUtil.invokeGetter(MetamodelHelper.getIdGetter((Class) domJavaType), domImpl);
            IDomExt<?> cachedProxy = getProxyByEntityId(entityId);
            // A cached proxy of a different extension type under the same id is ignored. A new
            // view is built, but because that slot is taken it is not registered.
            domxByEntityIdProxy = domxJavaType.isInstance(cachedProxy) ? (X) cachedProxy : null;
            if (domxByEntityIdProxy == null) {
                domxByEntityIdProxy = (X) Proxy.newProxyInstance(DomxByEntityIdProxy.class.getClassLoader(),
                        new Class<?>[] { domxJavaType },
                        new DomxByEntityIdProxy<E, X>(domxJavaType, domExt, entityId));

                // Only fills an empty slot, so this path never replaces an existing registration.
                if (getProxyByEntityId(entityId) == null) {
                    setProxyByEntityId(entityId, domxByEntityIdProxy);
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public static <E extends IDomObject, X extends IDomExt<E>> X getDomxProxy(Class<E> domJavaType, Class<X> domxJavaType) {
        return (X) Proxy.newProxyInstance(DomxProxy.class.getClassLoader(), new Class<?>[] { domxJavaType }, new DomxProxy<E, X>(domJavaType,
                domxJavaType));
    }
    
    public static IDomExt<?> getProxyByEntityId(Object entityId) {
        return PROXIES_BY_ENTITY_ID.get(entityId);
    }

    public static void setProxyByEntityId(Object entityId, IDomExt<?> proxy) {
        PROXIES_BY_ENTITY_ID.put(entityId, proxy);
    }
}
