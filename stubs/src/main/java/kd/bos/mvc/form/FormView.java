// Stand-in for the host platform: a form's view. It holds the page cache, the model, the controls and the
// plugins that forms.json names for the form, fires the plugins' events in the platform's order,
// and keeps what it showed: its field values, the forms it opened, its tips, its hidden controls, the control
// metadata pushed to it, and whether it was activated or closed.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new HashMap<>();
    private static int pages;
    private final FormShowParameter parameter;
    private final IFormView mainView;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private boolean activated;
    private boolean closed;

    protected FormView(FormShowParameter parameter, IFormView mainView, JSONObject form) {
        this.parameter = parameter;
        this.mainView = mainView == null ? this : mainView;
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + ++pages);
        }
        VIEWS.put(parameter.getPageId(), this);
        for (Object plugin : form == null ? List.of() : form.getJSONArray("plugins")) {
            try {
                plugins.add((IFormPlugin) Class.forName((String) plugin).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            plugins.get(plugins.size() - 1).setView(this);
        }
    }

    /** A view of the form the parameter names: a list view where forms.json gives the form an entity. */
    public static FormView create(FormShowParameter parameter, IFormView mainView) {
        JSONObject form = EntityMetadataCache.getForm(parameter.getFormId());
        return form != null && form.containsKey("entity") ? new ListView(parameter, mainView, form)
                : new FormView(parameter, mainView, form);
    }

    /** Opens the form: initialize, registerListener, (filterContainerInit), afterCreateNewData, afterBindData. */
    public void open() {
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(e));
        initFilterContainer();
        fire(plugin -> plugin.afterCreateNewData(e));
        fire(plugin -> plugin.afterBindData(e));
    }

    protected void initFilterContainer() {
    }

    protected void fire(Consumer<IFormPlugin> event) {
        plugins.forEach(event);
    }

    /** A button: beforeClick on every plugin, then click on the plugins that listen to it. */
    public void click(String key) {
        Control control = getControl(key);
        fire(plugin -> plugin.beforeClick(new BeforeClickEvent(control)));
        control.getClickListeners().forEach(plugin -> plugin.click(new EventObject(control)));
    }

    public void itemClick(String key) {
        fire(plugin -> plugin.itemClick(new ItemClickEvent(getControl(key), key)));
    }

    /** An operation: initOperateOption, beforeDoOperation, then afterDoOperation unless cancelled. */
    public boolean doOperation(String key) {
        FormOperate operate = new FormOperate(key);
        fire(plugin -> plugin.initOperateOption(new InitOperateOptionEventArgs(operate)));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (!before.isCancel()) {
            fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate)));
        }
        return !before.isCancel();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTips() {
        return tips;
    }

    public Set<String> getHidden() {
        return hidden;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, Control::new);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public Object getValue(String key) {
                return values.get(key);
            }

            @Override
            public void setValue(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void setDataChanged(boolean changed) {
                // this stand-in asks no one to save changed data
            }
        };
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(new FormViewPluginProxy(plugins));
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public void activate() {
        activated = true;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in has no client to send the view's actions to
    }

    /** Opens the form with its plugins as a child of this view, and keeps the parameter. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
        create(parameter, mainView).open();
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        tips.add(message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public void updateView(String key) {
        // the stand-in has no client to refresh
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    @Override
    public void close() {
        closed = true;
        VIEWS.remove(getPageId());
    }
}
