/*
 * A JPA entity for table COBRAND, holding a sequence-generated id and a name, with property access
 * through the getters. @Cacheable makes it eligible for the shared cache, and the master cache
 * tests rely on that. Those tests read Acme as id 1 and Globex as id 2 from the seed rows.
 */
package com.syvitra.framework.service.start.dom;

import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.shared.dom.INotDerivedEntity;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/** A cobrand: the tenant that members belong to. */
@Entity
@Cacheable
@Table(name = "COBRAND")
public class Cobrand implements INotDerivedEntity {

    /**
     * Assigned from outside this class, like the DAO handles of the other entities, and null until
     * then.
     */
    public static EntityDao<Cobrand> DAO;

    private Long cobrandId;
    private String name;

    /**
     * The sequence starts at 100 and is read once per insert, so new cobrands never take the seed
     * ids 1 and 2.
     */
    @Id
    @SequenceGenerator(name = "COBRAND_SEQ", sequenceName = "COBRAND_SEQ", initialValue = 100, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "COBRAND_SEQ")
    @Column(name = "COBRAND_ID")
    public Long getCobrandId() {
        return cobrandId;
    }

    public void setCobrandId(Long cobrandId) {
        this.cobrandId = cobrandId;
    }

    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
