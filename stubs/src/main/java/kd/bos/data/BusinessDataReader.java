// Stand-in for the host platform: the cached business data reader; this stand-in reads the database each time.
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : ORM.create().query(type, null, filters, null, 0, 0)) {
            rows.put(row.get("id"), row);
        }
        return rows;
    }
}
