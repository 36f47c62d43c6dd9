// Stand-in for the host platform: the list's data provider: it reads a page of the list's entity through the
// ORM stand-in, with the list's fields, filters and order.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.ORM;

public class ListDataProvider implements IListDataProvider {
    private final QueryResult queryResult = new QueryResult();
    private QueryBuilder queryBuilder;

    void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    protected boolean isRegisterProperty() {
        return false;
    }

    protected void initContext(int start, int limit) {
    }

    public IQuery getQuery() {
        return () -> queryResult;
    }

    public QueryResult getQueryResult() {
        return getQuery().getQueryResult();
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        initContext(start, limit);
        DynamicObjectCollection rows = ORM.create().query(queryBuilder.getReturnEntityType(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBy(), start, limit);
        queryResult.setCollection(rows);
        queryResult.setDataCount(getBillDataCount());
        return rows;
    }

    /** The count of rows the list's filters match, which the pager shows. */
    public int getBillDataCount() {
        return ORM.create().count(queryBuilder.getReturnEntityType(), queryBuilder.getFilters());
    }
}
