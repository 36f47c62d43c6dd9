// Stand-in for the host platform: the parameter a list is shown with; its form is the bill form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    public void setBillFormId(String billFormId) {
        setFormId(billFormId);
    }
}
