// Stand-in for the host platform: what a list page queries: its entity type, fields, filters and order.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final DynamicObjectType returnEntityType;
    private final QFilter[] filters;
    private final String orderBy;
    private String selectFields;

    public QueryBuilder(DynamicObjectType returnEntityType, String selectFields, QFilter[] filters, String orderBy) {
        this.returnEntityType = returnEntityType;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
