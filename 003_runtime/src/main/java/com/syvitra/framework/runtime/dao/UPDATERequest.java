package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.util.List;

/**
 * The class <code>UPDATERequest</code> represents an UPDATE request.
 */
public class UPDATERequest extends DAORequest {

    /**
     * Creates a <code>UPDATERequest</code> with the name of the requested
     * entity.
     *
     * @param resultEntityName The entity name of requested entity.
     */
    public UPDATERequest(String resultEntityName) {
        super(resultEntityName);
    }

    /**
     * Creates a <code>UPDATERequest</code> from another
     * <code>UPDATERequest</code>.
     *
     * @param request Source request.
     */
    public UPDATERequest(UPDATERequest request) {
        super(request);
    }

    /**
     * Creates a <code>UPDATERequest</code> from another
     * <code>UPDATERequest</code> using the given meta model type.
     *
     * @param domType Meta model information for the entity type.
     * @param updateRequest Source update request.
     */
    public UPDATERequest(
            MetamodelHelper.DomTypeExt domType,
            UPDATERequest updateRequest) {
        super(domType, updateRequest);
    }

    /**
     * Creates a <code>UPDATERequest</code> with information of requested
     * entity.
     *
     * @param <T> Subclass of <code>IEntity</code> type.
     * @param resultEntityType Java type of entity to be requested.
     */
    public <T extends IEntity> UPDATERequest(Class<T> resultEntityType) {
        super(resultEntityType);
    }

    /**
     * Creates a <code>UPDATERequest</code> with the parameters of a criteria.
     *
     * @param <T> Subclass of <code>IEntity</code> type.
     * @param resultEntityType Java type of entity to be requested.
     * @param criteria Criteria whose parameters are added.
     */
    public <T extends IEntity> UPDATERequest(Class<T> resultEntityType,
            Criteria criteria) {
        super(resultEntityType);
        // The criteria's parameters go through the addParameters override below and become SET
        // parameters. A null criteria throws NullPointerException here.
        addParameters(criteria.getParameters());
    }

    /**
     * Returns a new request built by the copy constructor, typed as UPDATERequest.
     */
    public UPDATERequest copy() {
        return new UPDATERequest(this);
    }

    @Override
    public DAORequest addParameters(List<Parm> parms) {
        if (parms != null) {
            for (Parm parm : parms) {
                if (parm instanceof SimpleParm) {
                    ensureSetParameters();
                    setParameters.add((SimpleParm) parm);
                } else {
                    // Nested criteria are flattened into simple SET parameters
                    addParameters(((Criteria.CriteriaParm) parm).getCriteria()
                                                                .parameters);
                }
            }
        }

        // Returns this so calls can be chained.
        return this;
    }

    /**
     * Select, join and order operations do not apply to an update; each of them always throws
     * DAOException.
     */
    @Override
    public List<String> getSelectPathNames() {
        throw new DAOException("Method not supported");
    }

    @Override
    public void addSelectPathNames(List<String> selectPathNames) {
        throw new DAOException("Method not supported");
    }

    @Override
    public int addSelectPathName(String selectPathName) {
        throw new DAOException("Method not supported");
    }

    @Override
    public boolean isBuildSelectClause() {
        throw new DAOException("Method not supported");
    }

    @Override
    public void setBuildSelectClause(boolean selectRequired) {
        throw new DAOException("Method not supported");
    }

    @Override
    public List<Join> getJoins() {
        throw new DAOException("Method not supported");
    }

    @Override
    public void addJoin(Join join) {
        throw new DAOException("Method not supported");
    }

    @Override
    public List<OrderItem> getOrderItems() {
        throw new DAOException("Method not supported");
    }

    @Override
    public void addOrderItems(List<OrderItem> orderItems) {
        throw new DAOException("Method not supported");
    }

    @Override
    public void addOrderItem(OrderItem orderItem) {
        throw new DAOException("Method not supported");
    }

}
