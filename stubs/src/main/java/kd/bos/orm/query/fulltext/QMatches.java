// Stand-in for the host platform: full-text filters: a QFilter whose cp is "ftlike", whose property is a
// comma list of fields and whose value is the words (a String or a String[]).
package kd.bos.orm.query.fulltext;

import kd.bos.orm.query.QFilter;

public class QMatches {
    public static boolean isFtlike(QFilter filter) {
        return "ftlike".equals(filter.getCP());
    }

    public static Match __decode(QFilter filter) {
        Object value = filter.getValue();
        String[] values = value instanceof String[] ? (String[]) value : new String[] {String.valueOf(value)};
        return new Match(filter.getProperty().split(","), values);
    }

    public static class Match {
        private final String[] properties;
        private final String[] values;

        Match(String[] properties, String[] values) {
            this.properties = properties;
            this.values = values;
        }

        public String[] getProperties() {
            return properties;
        }

        public String[] getValues() {
            return values;
        }
    }
}
