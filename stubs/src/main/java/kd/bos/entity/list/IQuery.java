// Stand-in for the host platform: a list query.
package kd.bos.entity.list;

public interface IQuery {
    QueryResult getQueryResult();
}
