/*
 * Supplies list rows for an operation-log list and, outside a zh_CN session, rewrites each row's
 * "opname" into a display name for the current language. When the language is not zh_CN, getData
 * first calls beginGetData to add three extra string columns to the query. It then fetches the
 * page and passes the rows to handDataCollection. That method resolves the name from a resource
 * key, from entity operation metadata, or from the raw op key. In zh_CN the parent's rows are
 * returned untouched.
 */
package kd.bos.log.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.CollectionUtils;

public class DBListDataProvider extends ListDataProvider {

    private Log logger = LogFactory.getLog(getClass());
    /**
     * Extra columns fetched only outside zh_CN; handDataCollection reads them to choose the
     * display name.
     */
    private static String[] queryKeys = {"opkey", "opproj", "opres"};

    /**
     * Reads the language of the current request, so the same provider can behave differently per
     * request.
     */
    public static boolean isZHCNEnv(){
        return RequestContext.get().getLang() == Lang.zh_CN;
    }

    @Override
    protected boolean isRegisterProperty() {
        if(isZHCNEnv()){
            return super.isRegisterProperty();
        }
        return true;
    }

    /**
     * Maps null or blank values to "", so the comparisons below never see null.
     */
    protected String valueOf(Object val){
        if (StringUtils.isNotBlank(val)){
            return (String) val;
        }
        return "";
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        if (isZHCNEnv()){
            return super.getData(start, limit);
        }
        beginGetData();
        DynamicObjectCollection rows = super.getData(start, limit);
        handDataCollection(rows);
        return rows;
    }

    /**
     * Registers each key as a String property on the return entity type and appends it to the
     * select list, so the fetched rows carry opkey, opproj and opres.
     */
    protected void beginGetData(){
        QueryBuilder queryBuilder = super.getQueryBuilder();
        String selectFields = queryBuilder.getSelectFields();
        DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
        StringBuilder builder = new StringBuilder();
        builder.append(selectFields);
        for (String key : queryKeys) {
            DynamicSimpleProperty simpleProperty = new DynamicSimpleProperty(key, String.class, "");
            returnEntityType.registerSimpleProperty(simpleProperty);
            builder.append(",").append(key);
        }
        queryBuilder.setSelectFields(builder.toString());
    }

    /**
     * Makes two passes. The first collects the entity numbers that need an operation-metadata
     * lookup, so one batch call serves the whole page. The second pass sets each row's "opname".
     */
    protected void handDataCollection(DynamicObjectCollection rows){
        Set<String> entityNums = new HashSet<>();
        for (DynamicObject row : rows) {
            String entityNum = valueOf(row.get("bizobj.number"));
            String opkey = valueOf(row.get("opkey"));
            String opproj = valueOf(row.get("opproj"));
            String opres = valueOf(row.get("opres"));
            // Only rows with an op key that the resource branch below cannot resolve need the
            // metadata lookup; the others are resolved locally or fall back.
            if (!(StringUtils.isNotBlank(opproj) && StringUtils.isNotBlank(opres)
                    && StringUtils.isNotBlank(row.get("opname"))) && StringUtils.isNotBlank(opkey)){
                entityNums.add(entityNum);
            }
        }
        long t3 = System.currentTimeMillis();
        Map<String, List<Map<String, Object>>> operateMap;
        // Skips the metadata call when no row needs it and uses an empty map instead.
        if (entityNums.isEmpty()){
            operateMap = new HashMap<>(4);
        }else {
            operateMap = EntityMetadataCache.getDataEntityOperations(entityNums);
        }
        long t4 = System.currentTimeMillis();
        logger.debug("getDataEntityOperations耗时：" + (t4 - t3));

        for (DynamicObject row : rows) {
            String opname = valueOf(row.get("opname"));
            String entityNum = valueOf(row.get("bizobj.number"));
            String opkey = valueOf(row.get("opkey"));
            String opproj = valueOf(row.get("opproj"));
            String opres = valueOf(row.get("opres"));
            // Default is the op key if present, else the stored name; the branches below may
            // replace it.
            String displayOpName = StringUtils.isNotBlank(opkey)?opkey:opname;
            // With project "p", resource id "r" and name "Save", the name becomes
            // ResManager.loadKDString("Save", "r", "p").
            if (StringUtils.isNotBlank(opproj) && StringUtils.isNotBlank(opres)
                    && StringUtils.isNotBlank(opname)){
                displayOpName = ResManager.loadKDString(opname, opres,
                        opproj);
            } else if (!StringUtils.isBlank(opkey) && !StringUtils.isBlank(entityNum)) {
                List<Map<String, Object>> maps = operateMap.get(entityNum);
                if (CollectionUtils.isNotEmpty(maps)) {
                    // Finds an operation of this entity whose "key" equals the row's op key.
                    Optional<Map<String, Object>> option = maps.stream().filter(item -> {
                        return StringUtils.equals(String.valueOf(item.get("key")), opkey);
                    }).findAny();
                    if (option.isPresent()) {
                        Object name = option.get().get("name");
                        if (name instanceof Map) {
                            Map localName = (Map) name;
                            // The operation name is a map keyed by the language's string form; if
                            // that language has no entry, the default from above is kept.
                            Object localValue = localName.get(RequestContext.get().getLang().toString());
                            if (localValue != null) {
                                displayOpName = valueOf(localValue);
                            }
                        }
                    }
                }
            }
            row.set("opname", displayOpName);
        }
        long t5 = System.currentTimeMillis();
        logger.debug("组织数据耗时：" + (t5 - t4));

    }
}
