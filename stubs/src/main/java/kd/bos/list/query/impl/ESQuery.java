// Stand-in for the host platform: the base of Elasticsearch list queries.
package kd.bos.list.query.impl;

import kd.bos.entity.list.IQuery;

public abstract class ESQuery implements IQuery {
}
