// Stand-in for the host platform: the base of log list plugins.
package kd.bos.form.plugin.logbill;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogBillListPlugin extends AbstractListPlugin {
}
