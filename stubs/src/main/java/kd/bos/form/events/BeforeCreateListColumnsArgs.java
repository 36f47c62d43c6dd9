// Stand-in for the host platform: the event before the list's columns are created.
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs {
}
