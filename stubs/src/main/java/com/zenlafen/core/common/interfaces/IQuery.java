// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import java.util.List;

/**
 * A query tree for ICollection.query(): either a predicate leaf or and/or/not over sub-queries,
 * plus sort, paging (from/size) and count-only settings. The store sets the result count.
 */
public class IQuery {

    private final IQueryType type;
    private final List<IQuery> subQueries;
    private final IPredicate predicate;
    private List<IQuery.SortParam> sortParams;
    private int from = 0;
    private int size = Integer.MAX_VALUE;
    private boolean countOnly = false;
    private long resultCount = 0;

    public IQuery(IPredicate predicate) {
        this.type = predicate.getType();
        this.subQueries = null;
        this.predicate = predicate;
    }

    public IQuery(IQueryType type, List<IQuery> subQueries) {
        this.type = type;
        this.subQueries = subQueries;
        this.predicate = null;
    }

    public IQueryType getType() {
        return type;
    }

    /** The operands of and/or/not, null for a leaf. */
    public List<IQuery> getSubQueries() {
        return subQueries;
    }

    /** The condition of a leaf, null for and/or/not. */
    public IPredicate getPredicate() {
        return predicate;
    }

    public List<IQuery.SortParam> getSortParams() {
        return sortParams;
    }

    public void setSortParams(List<IQuery.SortParam> sortParams) {
        this.sortParams = sortParams;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isCountOnly() {
        return countOnly;
    }

    public void setCountOnly(boolean countOnly) {
        this.countOnly = countOnly;
    }

    public long getResultCount() {
        return resultCount;
    }

    public void setResultCount(long resultCount) {
        this.resultCount = resultCount;
    }

    public static class SortParam {

        private String field;
        private boolean ascending;

        public SortParam() {
        }

        public SortParam(String field, boolean ascending) {
            this.field = field;
            this.ascending = ascending;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public boolean isAscending() {
            return ascending;
        }

        public void setAscending(boolean ascending) {
            this.ascending = ascending;
        }
    }
}
