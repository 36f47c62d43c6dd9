// Stand-in for the host platform: a form's view.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getService(Class<T> type);

    IFormView getMainView();

    String getPageId();

    IFormView getViewNoPlugin(String pageId);

    void activate();

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void close();
}
