// Stand-in for the host platform: a form's data model.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    void setDataChanged(boolean changed);
}
