// Stand-in for the host platform: a list's data provider.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);
}
