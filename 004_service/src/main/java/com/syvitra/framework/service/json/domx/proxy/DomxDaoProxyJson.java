package com.syvitra.framework.service.json.domx.proxy;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.dao.GETRequest;
import com.syvitra.framework.runtime.jpqlgen.QueryGenerator;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.ContextParms;
import com.syvitra.framework.runtime.shared.dao.IEntityDao;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataAccessorHelper;
import com.syvitra.framework.service.handlers.IServiceContext;
import com.syvitra.framework.service.handlers.QueryGetter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * JSON-ONLY class
 * An attribute may be an array of entites instead of a single entity.
 * Correspondingly, the attribute can be mapped to an Entity DAO instead of a single Entity.
 * <p>
 * This class is a proxy of methods of an entity DAO mapped to DomX attribute of the above type.
 * 
 * Each distinct method call (method and arguments) gets its own query getter, built once from the
 *   criteria of the entity DAO, the criteria of the ancestor accessor and the joins to the parent type,
 *   and reused for later calls with the same arguments.
 * Method getSingle () returns a single object, all other methods return the result set.
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DomxDaoProxyJson<E extends IEntity, D extends IEntityDao<E>, E1 extends IEntity>
        implements InvocationHandler {

    /*
     * Query getters cached per method call (method and arguments).
     */
    private final Map<ReflectionUtil.MethodCall, QueryGetter> gettersByMethodCall = new HashMap<ReflectionUtil.MethodCall, QueryGetter>();
    
    private final Class<E> domJavaType;   
    private final MetamodelHelper.DomTypeExt domType;  
    private final EntityDao<E> entityDao;
    private final DataAccessor ancestorAccessor;
    private final Class<? extends IEntity> parentDomJavaType;
    
    // added after instance creation from parent DOM object //
    private Object from;
    private IServiceContext serviceContext;
    
    /**
     * Config passed to the query generation that produces the used context params.
     */
    private final static GETRequest.GETRequestConfig REQUEST_CONFIG_STUB = new GETRequest.GETRequestConfig (true);
    
    public DomxDaoProxyJson (Class<E> domJavaType, 
                                                 EntityDao<E> entityDao,
                                                 DataAccessor ancestorAccessor,
                                                 Class<? extends IEntity> parentDomJavaType) {        
        this.domJavaType = domJavaType;
        this.domType = MetamodelHelper.getDomType (domJavaType);
        this.entityDao = entityDao;
        this.ancestorAccessor = ancestorAccessor;        
        this.parentDomJavaType = parentDomJavaType;
    }

    /**
     * Returns:
     * <table>
     * <tr><td><i>Method</i><td><i>Is served from</i>
     * <tr><td>{@code isProxy}<td>{@code true}
     * <tr><td>{@code init}<td>{@code this} - stores {@code from} and the service context
     * <tr><td>{@code getSingle}<td>the single object of the cached query getter
     * <tr><td>any other<td>the result of the cached query getter
     * </table>
     */
    @Override
    public Object invoke (Object proxy, Method method, Object[] args) throws Throwable {
        Object ret;
        
        // Answering here lets callers check whether a DAO is this proxy instead of the real DAO.
        if ("isProxy".equals (method.getName())) // was proxied and the call arrived here
            return true;
        
        // init must run before any DAO call; until then from and serviceContext stay null and are
        // passed as null to the getter. args[0] is not used.
        if ("init".equals (method.getName())) { // method of Nested Query Proxy, not of the mapped Entity DAO
            from = args[1];
            serviceContext = (IServiceContext) args [2];
            return null;
        }
        
        // The cache key is the method together with its argument values, so different arguments
        // get their own getter.
        ReflectionUtil.MethodCall methodCall = new ReflectionUtil.MethodCall (method, args);
        QueryGetter getter;
        
        if ((getter = gettersByMethodCall.get (methodCall)) == null) {           
            DataAccessor accessor = new DataAccessor (domType, null);
            accessor.setUseEntity ();
            getter = new QueryGetter (accessor, null);
            
            // accessor or null
            boolean isParentAccessor = ancestorAccessor.getDomJavaType () == parentDomJavaType;           
            // Only a direct parent accessor supplies key getters; otherwise the link to the parent
            // is made through the explicit join below.
            getter.setKeyGetters (isParentAccessor ? ancestorAccessor : null,
                                              parentDomJavaType,
                                              null,
                                              null);
            
            // The DAO must declare getCriteria with the same parameter types as the proxied
            // method; it is called with the same arguments to get the criteria for this call.
            Criteria criteria = (Criteria)
                    ReflectionUtil.invokeMethod (ReflectionUtil.getMethod (entityDao.getClass (), "getCriteria", method.getParameterTypes()), 
                                       entityDao,
                                       args);
            // A null result means the DAO adds no restriction; an empty Criteria still lets the
            // ancestor criteria and joins be added.
            if (criteria == null)
                criteria = new Criteria ();
            
            criteria.and ((Criteria) ancestorAccessor.getCriteria ());
            
            // This join from the element type to the parent type is always added.
            DataAccessorHelper.addJoin (criteria, domJavaType, parentDomJavaType, false);
            // With no key getters from the ancestor, the ancestor type is joined to the parent
            // type here instead.
            if (! isParentAccessor) { // otherwise it's added by the getter              
                DataAccessorHelper.addJoin (criteria, ancestorAccessor.getDomJavaType (), parentDomJavaType, false);
            }
            
            // Set on the accessor only after all conditions and joins are in the criteria, then
            // cached, so later calls skip this setup.
            accessor.and (criteria);
            
            gettersByMethodCall.put (methodCall, getter);
        }       
        
        /*
         *  suppress context params used in getter.accessor preliminary query  
         */
        ContextParms parms = produceUsedContextParams (getter.accessor);
        
        try {        
            ret = "getSingle".equals (method.getName()) ? getter.getSingle (from, serviceContext) : getter.get (from, serviceContext);
        } finally {
            // In finally, so the suspended params are resumed even when the query throws.
            parms.resumeUsed ();
        }
    
        return ret;
    }
    
    /**
     * Generates the query of the accessor so that the context params it uses are registered,
     *   then suspends them; the caller resumes them afterwards.
     */
    private ContextParms produceUsedContextParams (DataAccessor accessor) { 
        // Generated only so that the context params it uses are registered; the query text itself
        // is discarded.
        QueryGenerator.generate (accessor, REQUEST_CONFIG_STUB, null);
        ContextParms parms = ContextAccessorUtil.getContextAccessor().getParms ();
        parms.suspendUsed ();
        return parms;
    }
    
    public static <E extends IEntity, D extends IEntityDao<E>, E1 extends IEntity> D getDomxDaoProxy
            (Class<E> domJavaType, Class<IEntityDao> entityDaoInterface, EntityDao<E> entityDao, 
                    DataAccessor ancestorAccessor, Class<?extends IEntity> parentEntityJavaType) {            
        // The proxy implements only the given DAO interface; every call on it goes to invoke.
        return (D) Proxy.newProxyInstance
                (DomxDaoProxyJson.class.getClassLoader(), 
                        new Class[] { entityDaoInterface }, 
                        new DomxDaoProxyJson<E, D, E1> (domJavaType, entityDao, ancestorAccessor, parentEntityJavaType));        
    }
}
