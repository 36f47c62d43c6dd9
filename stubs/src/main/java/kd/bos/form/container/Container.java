// Stand-in for the host platform: a container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private String customeStyles;

    public Container(String key) {
        super(key);
    }

    public String getCustomeStyles() {
        return customeStyles;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }
}
