// Stand-in for the host platform: the delete service, on the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return ORM.create().delete(entity, filters);
    }
}
