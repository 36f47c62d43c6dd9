// Stand-in for the host platform: the save service, on the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            ORM.create().save(obj);
        }
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
