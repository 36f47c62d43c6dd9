// Stand-in for the host platform: the event before a button's click.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
