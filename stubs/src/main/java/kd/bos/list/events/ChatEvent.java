// Stand-in for the host platform: a list's chat event.
package kd.bos.list.events;

public class ChatEvent {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
