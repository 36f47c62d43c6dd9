// Stand-in for the host platform: the ORM, on the DB stand-in. One naming rule joins entities and
// tables: entity "bos_x" is table "t_x", field "f" is column "ff", a basedata field "user" is column
// "fuserid", and a path such as "user.name" joins the referenced table.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.fulltext.QMatches;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(EntityMetadataCache.getDataEntityType(entity), fields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Reads the rows of the type's entity; null fields means all fields, limit 0 means all rows. */
    public DynamicObjectCollection query(DynamicObjectType type, String fields, QFilter[] filters, String orderBy,
            int start, int limit) {
        List<String> keys = new ArrayList<>();
        for (String field : fields == null ? type.getProperties().stream().map(DynamicSimpleProperty::getName)
                .collect(Collectors.toList()) : Arrays.asList(fields.split(","))) {
            keys.add(field.trim());
            if (field.contains(".")) {
                keys.add(field.trim().split("\\.")[0] + "_id");
            }
        }
        Set<String> joins = new LinkedHashSet<>();
        List<Object> params = new ArrayList<>();
        String columns = keys.stream().map(key -> column(type, key, joins)).collect(Collectors.joining(","));
        String where = where(type, filters, joins, params);
        String order = StringUtils.isBlank(orderBy) ? "" : " order by " + Arrays.stream(orderBy.split(","))
                .map(String::trim).map(part -> column(type, part.split(" ")[0], joins) + part.substring(part.split(" ")[0].length()))
                .collect(Collectors.joining(","));
        String sql = "select " + columns + " from " + table(type) + " t" + String.join("", joins) + where + order
                + (limit > 0 ? " limit " + limit + " offset " + start : "");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        // Every entity's SQL goes to DBRoute.log here, whatever the entity, whereas the platform
        // ORM takes the route from the entity's metadata.
        try (DataSet dataSet = DB.queryDataSet(ORM.class.getName(), DBRoute.log, sql, params.toArray())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                DynamicObject obj = rows.addNew();
                for (int i = 0; i < keys.size(); i++) {
                    obj.set(keys.get(i), row.get(i));
                }
            }
        }
        return rows;
    }

    public int count(DynamicObjectType type, QFilter[] filters) {
        Set<String> joins = new LinkedHashSet<>();
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, joins, params);
        String sql = "select count(*) from " + table(type) + " t" + String.join("", joins) + where;
        try (DataSet dataSet = DB.queryDataSet(ORM.class.getName(), DBRoute.log, sql, params.toArray())) {
            return dataSet.next().getLong(0).intValue();
        }
    }

    /** Inserts the row, or updates it where its id is stored already; a row without id gets one. */
    public void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        Object id = obj.get("id");
        if (StringUtils.isBlank(id) || "0".equals(id.toString())) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Only the type's own non-null properties become columns of its one table, so an update
        // never clears a field to null; the platform ORM also writes entry rows to their own
        // tables.
        for (DynamicSimpleProperty property : type.getProperties()) {
            Object value = obj.get(property.getName());
            if (value != null && !"id".equals(property.getName())) {
                columns.add(column(type, property.getName(), null).substring(2));
                values.add(value);
            }
        }
        values.add(id);
        if (count(type, new QFilter[] {new QFilter("id", "=", id)}) > 0) {
            DB.execute(DBRoute.log, "update " + table(type) + " set "
                    + columns.stream().map(c -> c + " = ?").collect(Collectors.joining(", ")) + " where fid = ?", values.toArray());
        } else {
            columns.add("fid");
            DB.execute(DBRoute.log, "insert into " + table(type) + " (" + String.join(",", columns) + ") values ("
                    + columns.stream().map(c -> "?").collect(Collectors.joining(",")) + ")", values.toArray());
        }
    }

    public int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        return DB.execute(DBRoute.log, "delete from " + table(type) + " t" + where(type, filters, null, params), params.toArray());
    }

    private static String table(DynamicObjectType type) {
        return type.getName().startsWith("bos_") ? "t_" + type.getName().substring(4) : type.getName();
    }

    private static String column(DynamicObjectType type, String path, Set<String> joins) {
        String[] parts = path.split("\\.");
        String name = parts[0].endsWith("_id") ? parts[0].substring(0, parts[0].length() - 3) : parts[0];
        DynamicSimpleProperty property = type.getProperties().get(name);
        if (!(property instanceof BasedataProp)) {
            return "t.f" + path;
        }
        if (parts.length == 1 || "id".equals(parts[1])) {
            return "t.f" + name + "id";
        }
        String alias = "j_" + name;
        joins.add(" left join " + table(((BasedataProp) property).getComplexType()) + " " + alias + " on " + alias
                + ".fid = t.f" + name + "id");
        return alias + ".f" + parts[1];
    }

    private static String where(DynamicObjectType type, QFilter[] filters, Set<String> joins, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                sql.append(sql.length() == 0 ? " where " : " and ").append(condition(type, filter, joins, params));
            }
        }
        return sql.toString();
    }

    private static String condition(DynamicObjectType type, QFilter filter, Set<String> joins, List<Object> params) {
        String sql;
        Object value = filter.getValue();
        if (QMatches.isFtlike(filter)) {
            QMatches.Match match = QMatches.__decode(filter);
            List<String> parts = new ArrayList<>();
            for (String property : match.getProperties()) {
                for (String word : match.getValues()) {
                    parts.add(column(type, property, joins) + " like ?");
                    params.add((filter.getQFilterHint() == QFilterHint.FTLIKE_STARTWITH ? "" : "%") + word + "%");
                }
            }
            sql = "(" + String.join(" or ", parts) + ")";
        } else if ("in".equalsIgnoreCase(filter.getCP())) {
            Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value;
            params.addAll(Arrays.asList(values));
            sql = values.length == 0 ? "1 = 0" : column(type, filter.getProperty(), joins) + " in ("
                    + Arrays.stream(values).map(v -> "?").collect(Collectors.joining(",")) + ")";
        } else {
            sql = column(type, filter.getProperty(), joins) + " " + filter.getCP() + " ?";
            params.add(value);
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sql = "(" + sql + " " + nest.getOp() + " " + condition(type, nest.getFilter(), joins, params) + ")";
        }
        return sql;
    }
}
