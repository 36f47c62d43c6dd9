// Stand-in for the host platform: the query service, on the ORM stand-in.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ORM.create().query(EntityMetadataCache.getDataEntityType(entity), fields, filters, null, 0, 0);
    }
}
