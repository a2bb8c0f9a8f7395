package com.syvitra.framework.runtime.util;

import com.syvitra.framework.common.log.MessageController;

import java.util.Collections;

import javax.persistence.EntityManager;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.hql.internal.ast.ASTQueryTranslatorFactory;
import org.hibernate.hql.spi.QueryTranslator;
import org.hibernate.stat.SessionStatistics;
import org.hibernate.stat.Statistics;

/**
 * This class is used to provide hibernate utility methods.
 *
 */
public class HibernateUtil {

    /** The fully-qualified class name for logging. */
    private static final String FQCN = HibernateUtil.class.getName();

    /**
     * Converts the given HQL query into a SQL query.
     *
	 * @param hqlQuery        the HQL query to convert
     * @param em              the entity manager
     * @param isLog           whether to log the query for debug purposes
     * @return the converted SQL query
     */
    public static String toSql(String hqlQuery, EntityManager em, boolean isLog) {
        // Works only when the entity manager is backed by Hibernate, because getSession casts its
        // delegate to Session.
        return toSql(hqlQuery, getSession(em).getSessionFactory(), isLog);
    }

    /**
     * Converts the given HQL query into a SQL query.
     *
	 * @param hqlQuery            the HQL query to convert
     * @param sessionFactory      the session factory
     * @param isLog               whether to log the query for debug purposes
     * @return the converted SQL query
     */
    public static String toSql(String hqlQuery, SessionFactory sessionFactory, boolean isLog) {
        QueryTranslator translator = toSqlTranslator(hqlQuery, sessionFactory, isLog);
        return translator != null ? translator.getSQLString() : null;
    }

    /**
     * Constructs and compiles the SQL query translator for the given HQL query.
     *
	 * @param hqlQuery        the HQL query to convert
     * @param em              the entity manager
     * @param isLog           whether to log the query for debug purposes
     * @return the converted SQL query translator
     */
    public static QueryTranslator toSqlTranslator(String hqlQuery, EntityManager em, boolean isLog) {
        return toSqlTranslator(hqlQuery, getSession(em).getSessionFactory(), isLog);
    }

    /**
     * Constructs and compiles the SQL query translator for the given HQL query.
     *
	 * @param hqlQuery            the HQL query to convert
     * @param sessionFactory      the session factory
     * @param isLog               whether to log the query for debug purposes
     * @return the converted SQL query translator
     */
    public static QueryTranslator toSqlTranslator(String hqlQuery, SessionFactory sessionFactory, boolean isLog) {
        // A null or blank query returns null without logging or translating. toSql then also
        // returns null.
        if (hqlQuery == null || hqlQuery.trim().length() <= 0) {
            return null;
        }
        if (isLog)
            MessageController.log(FQCN, 1000L, "HQL QUERY: " + hqlQuery, 10);
        // The HQL text also serves as the translator's query identifier. No filters are enabled.
        // The factory must be a SessionFactoryImplementor or the cast fails.
        QueryTranslator translator =
            new ASTQueryTranslatorFactory().createQueryTranslator(hqlQuery, hqlQuery, Collections.EMPTY_MAP,
                                                                  (SessionFactoryImplementor) sessionFactory);
        // Compiling is required before getSQLString can be read. Passing false requests a full,
        // not shallow, compile with no substitutions. Invalid HQL surfaces here as a Hibernate
        // exception.
        translator.compile(Collections.EMPTY_MAP, false);
        return translator;
    }

    /**
     * Gets the current session statistics.
     * @param em
     */
    public static SessionStatistics getSessionStatistics(EntityManager em) {
        return getSession(em).getStatistics();
    }

    /**
     * Gets the session factory statistics.
     * @param em
     */
    public static Statistics getStatistics(EntityManager em) {
        return getSession(em).getSessionFactory().getStatistics();
    }

    /**
     * Gets the hibernate session from a given entity manager.
     * @param em
     */
    public static Session getSession(EntityManager em) {
        // The cast throws ClassCastException for non-Hibernate JPA providers.
        return (Session) em.getDelegate();
    }
}
