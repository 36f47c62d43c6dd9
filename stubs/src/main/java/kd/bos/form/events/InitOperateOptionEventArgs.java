// Stand-in for the host platform: the event that sets an operation's options up.
package kd.bos.form.events;

import java.util.EventObject;

public class InitOperateOptionEventArgs extends EventObject {
    public InitOperateOptionEventArgs(Object source) {
        super(source);
    }
}
