// Stand-in for the host platform: the time filter limit. A filter on one of the fields spans from its lower
// bound (">=" or ">", in it or its nested filters) to its upper bound ("<=" or "<"), or to now
// without one; check fails when that span is over 3 months.
package kd.bos.svc.util;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TimeFilterLimitUtils {
    public static boolean check(List<QFilter> filters, List<String> fields) {
        for (QFilter filter : filters) {
            if (!fields.contains(filter.getProperty())) {
                continue;
            }
            List<QFilter> parts = new ArrayList<>();
            parts.add(filter);
            filter.getNests(false).forEach(nest -> parts.add(nest.getFilter()));
            Date from = null;
            Date to = new Date();
            for (QFilter part : parts) {
                if (part.getValue() instanceof Date && part.getCP().startsWith(">")) {
                    from = (Date) part.getValue();
                } else if (part.getValue() instanceof Date && part.getCP().startsWith("<")) {
                    to = (Date) part.getValue();
                }
            }
            if (from != null && from.toInstant().atZone(ZoneId.systemDefault()).plusMonths(3).toInstant().isBefore(to.toInstant())) {
                return false;
            }
        }
        return true;
    }
}
