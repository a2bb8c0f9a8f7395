/*
 * A JPA entity for table MEM: a member with a login name who belongs to one cobrand. Column
 * COBRAND_ID is mapped twice. The many-to-one association writes it, and the plain cobrandId
 * property only reads it, so criteria can filter by the id without a join. Two static handles are
 * assigned from outside this class: DAO for plain access, and COBRAND for queries limited to the
 * context's cobrand.
 */
package com.syvitra.framework.service.start.dom;

import com.syvitra.framework.runtime.dao.CobrandDao;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.shared.dom.INotDerivedEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/** A member of a cobrand. */
@Entity
@Table(name = "MEM")
public class Mem implements INotDerivedEntity {

    public static EntityDao<Mem> DAO;
    /**
     * The tests show what this handle does. Its get returns only members of the cobrand set in the
     * current context, and a lookup by login name for a member of another cobrand comes back
     * empty.
     */
    public static CobrandDao<Mem> COBRAND;

    private Long memId;
    private String loginName;
    private Cobrand cobrand;
    /**
     * This mirrors the COBRAND_ID column for reading. It is never written to the database, because
     * setCobrand is what sets the stored value.
     */
    private Long cobrandId;

    @Id
    @SequenceGenerator(name = "MEM_SEQ", sequenceName = "MEM_SEQ", initialValue = 100, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MEM_SEQ")
    @Column(name = "MEM_ID")
    public Long getMemId() {
        return memId;
    }

    public void setMemId(Long memId) {
        this.memId = memId;
    }

    @Column(name = "LOGIN_NAME")
    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * The owning side of the link. Saving a Mem writes COBRAND_ID from the Cobrand set here, so a
     * member needs a loaded Cobrand before it is saved.
     */
    @ManyToOne
    @JoinColumn(name = "COBRAND_ID")
    public Cobrand getCobrand() {
        return cobrand;
    }

    public void setCobrand(Cobrand cobrand) {
        this.cobrand = cobrand;
    }

    /**
     * The column is not insertable or updatable, so calling setCobrandId alone changes nothing in
     * the table. The value only reflects what the association stored.
     */
    @Column(name = "COBRAND_ID", insertable = false, updatable = false)
    public Long getCobrandId() {
        return cobrandId;
    }

    public void setCobrandId(Long cobrandId) {
        this.cobrandId = cobrandId;
    }
}
