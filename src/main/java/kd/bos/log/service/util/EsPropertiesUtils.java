/*
 * Reads the tenant's log Elasticsearch settings from the tenant config "mc.tenant.<tenantId>.data",
 * a JSON object whose "logEs" holds host, port, userName, passwd, schema and indexTep, and whose
 * "logEsIndexStrategy" holds the index strategy (time, capacity). Each is null where the tenant has
 * none.
 */
package kd.bos.log.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.ConfigurationUtil;

public class EsPropertiesUtils {

    public static JSONObject getTenantEsProperties() {
        return getTenantData("logEs");
    }

    public static JSONObject getTenantEsIndexStrategy() {
        return getTenantData("logEsIndexStrategy");
    }

    private static JSONObject getTenantData(String key) {
        String data = ConfigurationUtil.getString(String.format("mc.tenant.%s.data", RequestContext.get().getTenantId()), null);
        return StringUtils.isBlank(data) ? null : JSON.parseObject(data).getJSONObject(key);
    }
}
