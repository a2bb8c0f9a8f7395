/*
 * Value object that groups a key, a value and a query string so that the three together identify a
 * cached entry; two instances match when all three strings match, with nulls included.
 */
package com.syvitra.framework.service.cache;

import java.io.Serializable;
import java.util.Objects;

public class CacheKey implements Serializable {

    private String key;
    private String value;
    private String query;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public boolean equals(Object obj) {
        CacheKey cache = (CacheKey) obj;
        // Compares the fields with Objects.equals, so two null fields count as equal.
        if (Objects.equals(cache.getKey(), key) && Objects.equals(cache.getValue(), value)
                && Objects.equals(cache.getQuery(), query)) {
            return true;
        }
        return false;

    }

    @Override
    public int hashCode() {
        // The hash is the sum of the three string lengths, and a null field adds zero, so equal
        // objects always hash alike; for example, key "ab", value "c" and query null give 3, the
        // same as any other triple whose lengths add up to 3.
        int count = 0;
        if (key != null)
            count += key.length();

        if (value != null)
            count += value.length();

        if (query != null)
            count += query.length();
        return count;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("key " + key + "\n").append("value " + value + "\n")
                .append("query " + query);
        return str.toString();
    }

}
