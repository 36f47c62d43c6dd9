// Stand-in for the host platform: a control of a form; it keeps the plugins that listen to its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.IFormPlugin;

public class Control {
    private final String key;
    private final List<IFormPlugin> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<IFormPlugin> getClickListeners() {
        return clickListeners;
    }
}
