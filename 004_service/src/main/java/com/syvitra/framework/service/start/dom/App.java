/*
 * A JPA entity for table APP: a sequence-generated id plus a name. The mapping annotations sit on
 * the getters, so JPA reads and writes the state through these getters and setters. The static DAO
 * field is the class-wide handle that callers use to query and save App rows.
 */
package com.syvitra.framework.service.start.dom;

import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.shared.dom.INotDerivedEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/** An application that calls the service. */
@Entity
@Table(name = "APP")
public class App implements INotDerivedEntity {

    /**
     * This field is public and not final, so code outside this class assigns it. Until that
     * happens it is null.
     */
    public static EntityDao<App> DAO;

    private Long appId;
    private String name;

    /**
     * Ids come from sequence APP_SEQ. It starts at 100 and hands out one value per insert, because
     * allocationSize is 1.
     */
    @Id
    @SequenceGenerator(name = "APP_SEQ", sequenceName = "APP_SEQ", initialValue = 100, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "APP_SEQ")
    @Column(name = "APP_ID")
    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
