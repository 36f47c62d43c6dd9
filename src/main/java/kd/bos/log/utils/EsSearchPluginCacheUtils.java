/*
 * Keeps the paging state of an Elasticsearch log search in a form's page cache, so that moving
 * between pages can continue with search_after values instead of offsets. Every cache key starts
 * with the current account id, so separate accounts never share state. The search_after entry is a
 * JSON object with "current", "next" and a "previous" map keyed by page number, and it is read
 * against the page index stored under its own key. The connection settings are built once from
 * tenant properties plus active index names, then served from the cache as JSON.
 */
package kd.bos.log.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IPageCache;
import kd.bos.log.formplugin.LogOperactionListPluginV3Es;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EsSearchPluginCacheUtils {

    private static Log logger = LogFactory.getLog(EsSearchPluginCacheUtils.class);

    private static final String PREVIOUS_KEY = "previous";
    private static final String NEXT_KEY = "next";
    private static final String CURRENT_KEY = "current";

    /**
     * Navigation action that decides which search_after array is returned and how the page index
     * moves.
     */
    public enum Step{

        /**
         * 初始化
         */
        INIT(1),
        /**
         * 下一页
         */
        NEXT(2),
        /**
         * 上一页
         */
        PREVIOUS(3),
        /**
         * 当前页
         */
        CURRENT(4),
        ;

        private int value;

        Step(int value){
            this.value = value;
        }
    }

    /**
     * 缓存key
     * 条件查询key
     * @return String
     */
    public static String searchConditionKey(){
        // The account id prefix keeps one account's cached search conditions apart from another's
        // on the same cache.
        return CacheKeyUtil.getAcctId() + "log-search-elasticsearch";
    }

    /**
     * 缓存key
     * es的配置参数key
     * @return String
     */
    public static String propertiesCacheKey(){
        return CacheKeyUtil.getAcctId() + "log-search-elasticsearch-properties";
    }

    /**
     * 缓存key
     * es的search_after参数key
     * @return String
     */
    public static String propertiesSearchAfterKey(){
        return CacheKeyUtil.getAcctId() + "log-search-elasticsearch-search-after-properties";
    }

    /**
     * 缓存key
     * 页容器key，标记当前页
     * @return String
     */
    public static String propertiesPageIndexKey(){
        return CacheKeyUtil.getAcctId() +  "log-search-elasticsearch-page-index-properties";
    }

    /**
     * 缓存key
     * 页容器key，标记总条数
     * @return String
     */
    public static String propertiesTotalCountKey(){
        return CacheKeyUtil.getAcctId() +  "log-search-elasticsearch-page-total-properties";
    }

    /**
     * 初始化ES的search_after参数到缓存中
     * @param cache
     */
    public static void initSearchAfterToCache(IPageCache cache){
        // Resets to empty arrays, with page "1" mapped to an empty array, so going back to page
        // one searches from the start.
        JSONObject data = new JSONObject();
        data.put(CURRENT_KEY,new Object[0]);
        data.put(NEXT_KEY,new Object[0]);

        JSONObject previous = new JSONObject();
        previous.put("1",new Object[0]);
        data.put(PREVIOUS_KEY,previous);

        cache.put(propertiesSearchAfterKey(), data.toJSONString());
    }

    /**
     * ES的search_after参数放进缓存中
     * @param cache
     * @param current
     * @param next
     */
    public static void updateSearchAfterToCache(IPageCache cache, Object[] current, Object[] next) {
        // The cached object is rebuilt each time, so "current" and "next" are overwritten while
        // the "previous" map is carried over and extended.
        JSONObject data = new JSONObject();
        data.put(CURRENT_KEY,current);
        data.put(NEXT_KEY,next);

        String cacheValue = cache.get(propertiesSearchAfterKey());
        JSONObject previous;
        if (StringUtils.isNotEmpty(cacheValue)) {
            JSONObject cached = JSON.parseObject(cacheValue);
            previous = cached.getJSONObject(PREVIOUS_KEY);
            // The previous entry is filed under the page index plus one, the same key the PREVIOUS
            // step reads; with index 3 the array is stored under "4".
            long currentPage = getCurrentPageIndex(cache);
            previous.put(String.valueOf(currentPage + 1),current);
        }else{
            // With nothing cached yet, the map starts with the current page index itself (not plus
            // one) mapped to an empty array.
            previous = new JSONObject();
            previous.put(String.valueOf(getCurrentPageIndex(cache)),new Object[0]);
        }
        data.put(PREVIOUS_KEY,previous);
        cache.put(propertiesSearchAfterKey(), data.toJSONString());
    }

    /**
     * 根据step从缓存中取出当前页的search_after参数或下一页的search_after参数
     * @param cache
     * @param currentStep
     * @return
     */
    public static Object[] getSearchAfterFromCache(IPageCache cache, Step currentStep) {
        // Every path returns a new Object[] copied element by element from the JSON array, or an
        // empty array when the entry is missing or empty.
        String cacheValue = cache.get(propertiesSearchAfterKey());
        Object[] searchAfter;
        if (Step.INIT == currentStep) {
            // INIT ignores the cache, so a fresh search always starts without a search_after
            // value.
            return new Object[0];
        }else if (Step.NEXT == currentStep) {
            if (StringUtils.isNotEmpty(cacheValue)) {
                JSONObject cached = JSON.parseObject(cacheValue);
                JSONArray array = cached.getJSONArray(NEXT_KEY);
                if (array != null && array.size() > 0) {
                    searchAfter = new Object[array.size()];
                    for (int i = 0; i < array.size(); i++) {
                        searchAfter[i] = array.get(i);
                    }
                    return searchAfter;
                }
            }
            return new Object[0];
        }else if (Step.PREVIOUS == currentStep) {
            if (StringUtils.isNotEmpty(cacheValue)) {
                JSONObject cached = JSON.parseObject(cacheValue);
                JSONObject previous = cached.getJSONObject(PREVIOUS_KEY);
                // Reads the key written by updateSearchAfterToCache, the stored page index plus
                // one; with index 2 it looks up previous["3"].
                long index = getCurrentPageIndex(cache) + 1L;
                JSONArray array = previous.getJSONArray(String.valueOf(index));
                if (array != null && array.size() > 0) {
                    searchAfter = new Object[array.size()];
                    for (int i = 0; i < array.size(); i++) {
                        searchAfter[i] = array.get(i);
                    }
                    return searchAfter;
                }
            }
        }else {//当前页
            if (StringUtils.isNotEmpty(cacheValue)) {
                JSONObject cached = JSON.parseObject(cacheValue);
                JSONArray array = cached.getJSONArray(CURRENT_KEY);
                if (array != null && array.size() > 0) {
                    searchAfter = new Object[array.size()];
                    for (int i = 0; i < array.size(); i++) {
                        searchAfter[i] = array.get(i);
                    }
                    return searchAfter;
                }
            }
        }
        return new Object[0];
    }

    /**
     * 获取当前页的索引
     * @param cache
     * @return
     */
    public static int getCurrentPageIndex(IPageCache cache) {
        // Stored as a decimal string; a missing or empty value means page 1, and a non-numeric
        // value makes Integer.parseInt throw.
        String pageIndex = cache.get(propertiesPageIndexKey());
        if (StringUtils.isNotEmpty(pageIndex)) {
            return Integer.parseInt(pageIndex);
        }
        return 1;
    }

    /**
     * 根据Step更新当前页的索引
     * @param cache
     * @param currentStep
     */
    public static void updatePageIndex(IPageCache cache, Step currentStep) {
        int currentPage;
        // INIT sets 1, NEXT adds one to the stored index, and all remaining steps subtract one, so
        // 3 becomes 2.
        if (Step.INIT == currentStep) {
            currentPage = 1;
        }else if (Step.NEXT == currentStep) {
            int last = getCurrentPageIndex(cache);
            currentPage = last + 1;
        }else {
            int last = getCurrentPageIndex(cache);
            currentPage = last - 1;
        }
        cache.put(propertiesPageIndexKey(), String.valueOf(currentPage));
    }

    /**
     * 保存总条数
     * @param cache
     * @param totalCount
     */
    public static void saveTotalCountToCache(IPageCache cache, long totalCount) {
        cache.put(propertiesTotalCountKey(), String.valueOf(totalCount));
    }

    /**
     * 获取当前总条数
     * @param cache
     * @return
     */
    public static long getTotalCountFromCache(IPageCache cache) {
        // Returns 0 when no total has been saved.
        String total = cache.get(propertiesTotalCountKey());
        if (StringUtils.isNotEmpty(total)) {
            return Long.parseLong(total);
        }
        return 0;
    }

    /**
     * 获取ES配置
     * 用于获取ES的host、port、userName、password等配置
     * @return
     */
    public static Properties getEsConfig(){
        // A null or empty tenant property set yields null instead of a partial configuration.
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        if (properties == null || properties.size() <= 0) {
            return null;
        }
        Properties config = new Properties();
        config.put("hostname",properties.getString("host"));
        config.put("port",properties.getString("port"));
        config.put("userName",properties.getString("userName"));
        // The tenant keys "passwd" and "schema" are stored under "password" and "scheme".
        config.put("password",properties.getString("passwd"));
        config.put("scheme",properties.getString("schema"));

        // Rows with fstatus '1' are taken newest first, so the joined index list begins with the
        // most recently created index.
        String sql = "select top 6,0 fid,fname from t_log_index where fstatus='1' order by fcreatetime desc";
        try(DataSet dataSet = DB.queryDataSet(LogOperactionListPluginV3Es.class.getName(), DBRoute.log, sql);){
            List<String> indices = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The name read at column index 1 is appended, and the names are joined with
                // commas, e.g. "a,b".
                indices.add(row.getString(1));
            }
            // With no matching rows the "index" property is left unset and the configuration is
            // still returned.
            if(CollectionUtils.isNotEmpty(indices)){
                config.put("index", String.join(",", indices));
            }
        } catch (Exception e) {
            // Any failure in the query or row reading is logged, and null is returned instead of a
            // configuration without indexes.
            logger.error(e);
            return null;
        }
        return config;
    }

    /**
     * 构建ES的配置
     * 并加入到缓存中
     * @param pageCache
     * @return
     */
    public static Properties buildEsConfig(IPageCache pageCache) {
        String cache = pageCache.get(EsSearchPluginCacheUtils.propertiesCacheKey());
        // A null result is not cached, so the next call reads the tenant properties and index
        // table again.
        if (StringUtils.isEmpty(cache)) {
            Properties properties = getEsConfig();
            if (null != properties) {
                pageCache.put(EsSearchPluginCacheUtils.propertiesCacheKey(), JSON.toJSONString(properties));
                return properties;
            } else {
                return null;
            }
        } else {
            // The cached JSON is parsed back into Properties, so later calls skip the database
            // query.
            return JSON.parseObject(cache,Properties.class);
        }
    }

}
