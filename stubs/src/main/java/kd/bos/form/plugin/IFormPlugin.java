// Stand-in for the host platform: a form plugin and the form events the view fires on it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }

    default void initOperateOption(InitOperateOptionEventArgs e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs args) {
    }
}
