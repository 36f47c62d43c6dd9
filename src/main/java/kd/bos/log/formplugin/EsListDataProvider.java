/*
 * Serves the same operation-log list from an Elasticsearch index instead of the database, paging
 * with search-after cursors kept in the form's page cache. queryData compares the grid's page
 * index with the cached one to choose the step. It then reads that step's cursor, runs the query
 * through EsListDataQuery, and caches the total and the next cursor. Outside zh_CN, getData wraps
 * this with the parent's column registration and name rewriting. qFiltersToEsQueryBuilder turns
 * the list's QFilters into a bool filter query.
 */
package kd.bos.log.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.BillList;
import kd.bos.log.utils.EsSearchPluginCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;

public class EsListDataProvider extends DBListDataProvider {

    private Log logger = LogFactory.getLog(EsListDataProvider.class);
    private IFormView formView;
    private IQuery query;

    /**
     * Replaces the query with a new EsListDataQuery whenever it is null or of another type, so the
     * casts in loadSingle and queryData hold.
     */
    public IQuery getQuery() {
        if (query == null || !(query instanceof EsListDataQuery)) {
            this.query = new EsListDataQuery(isZHCNEnv());
        }
        return query;
    }

    public EsListDataProvider(IFormView formView) {
        this.formView = formView;
        this.query = new EsListDataQuery(isZHCNEnv());
    }

    @Override
    protected boolean isRegisterProperty() {
        return super.isRegisterProperty();
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        if (isZHCNEnv()){
            return queryData(start, limit);
        }
        beginGetData();
        DynamicObjectCollection rows = queryData(start, limit);
        if (rows != null) {
            handDataCollection(rows);
        }
        return rows;
    }

    /**
     * Fetches one log entry by id. It uses the cached CURRENT cursor, a limit of 1 and an ids
     * filter on the configured index. It returns null when no Elasticsearch configuration can be
     * built from the page cache.
     */
    public DynamicObject loadSingle(String pkId) {
        Map<String, Object> param = new HashMap<>(16);
        IPageCache pageCache = formView.getPageCache();
        Properties properties = EsSearchPluginCacheUtils.buildEsConfig(pageCache);
        if (properties == null) {
            return null;
        }
        Object[] searchAfterCurrent = EsSearchPluginCacheUtils.getSearchAfterFromCache(pageCache, EsSearchPluginCacheUtils.Step.CURRENT);
        param.put("searchAfter", searchAfterCurrent);
        param.put("limit", 1);
        param.put("esQueryBuilder", qFiltersToEsQueryBuilder(new QFilter[]{new QFilter("id", "=", pkId)}));
        String searchIndex = properties.getProperty("index");
        param.put("searchIndex", searchIndex);
        EsListDataQuery esQuery = (EsListDataQuery) query;
        // The entity type comes from the bill form id, which requires the view to be a ListView.
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(((ListView) formView).getBillFormId());
        return esQuery.loadSingle(dynamicObjectType, param);
    }

    /**
     * Returns null when there is no Elasticsearch configuration. It returns an empty collection of
     * the return entity type when the query throws.
     */
    private DynamicObjectCollection queryData(int start, int limit){
        initContext(start, limit);
        IPageCache pageCache = formView.getPageCache();
        QueryBuilder queryBuilder = getQueryBuilder();
        Properties properties = EsSearchPluginCacheUtils.buildEsConfig(pageCache);
        if (properties == null) {
            return null;
        }
        String searchIndex = properties.getProperty("index");
        try {
            Map<String, Object> param = new HashMap<>(16);
            BillList billList = formView.getControl("billlistap");
            AbstractGrid.GridState entryState = billList.getEntryState();
            int lastPageIndex = EsSearchPluginCacheUtils.getCurrentPageIndex(pageCache);
            Integer currentPageIndex = entryState.getCurrentPageIndex();
            EsSearchPluginCacheUtils.Step step = EsSearchPluginCacheUtils.Step.INIT;
            // Picks the paging step. If the cache holds page 2 and the grid now shows page 3, the
            // step is NEXT; if the grid shows page 1, it is PREVIOUS. An equal index means INIT.
            if (currentPageIndex > lastPageIndex) {
                step = EsSearchPluginCacheUtils.Step.NEXT;
            } else if (currentPageIndex < lastPageIndex) {
                step = EsSearchPluginCacheUtils.Step.PREVIOUS;
            }
            // The cached page index is updated before the cursor is read, so the cursor matches
            // the step just chosen.
            EsSearchPluginCacheUtils.updatePageIndex(pageCache, step);
            Object[] searchAfterCurrent = EsSearchPluginCacheUtils.getSearchAfterFromCache(pageCache, step);

            param.put("searchAfter", searchAfterCurrent);
            param.put("limit", limit);
            param.put("esQueryBuilder", qFiltersToEsQueryBuilder(queryBuilder.getFilters()));
            param.put("searchIndex", searchIndex);
            EsListDataQuery esQuery = (EsListDataQuery) query;
            DynamicObjectCollection data = esQuery.getData(queryBuilder, param);
            // Saves the total and both cursors after the query, so the next call can move forward
            // or back from this page.
            EsSearchPluginCacheUtils.saveTotalCountToCache(pageCache, esQuery.getTotalCount());

            EsSearchPluginCacheUtils.updateSearchAfterToCache(pageCache, searchAfterCurrent,
                    esQuery.getSearchAfterNext());
            return data;
        } catch (Exception e) {
            logger.error("上机操作日志elasticsearch日志查询出现异常：", e);
            return new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
        }
    }

    /**
     * Reads the total that queryData cached from esQuery.getTotalCount() and narrows it to int; the
     * maximum and real counts report the same value.
     */
    public int getBillDataCount() {
        return (int) EsSearchPluginCacheUtils.getTotalCountFromCache(getView().getPageCache());
    }

    public int getMaxCount() {
        return this.getBillDataCount();
    }

    public int getRealCount() {
        return this.getBillDataCount();
    }

    @Override
    public QueryResult getQueryResult() {
        return this.getQuery().getQueryResult();
    }

    private IFormView getView() {
        return formView;
    }

    /**
     * Every query is limited to clientType "web" or "mobile". Each supported filter is added as a
     * non-scoring filter clause; filters on other properties are ignored. A null array yields only
     * the client-type filter.
     */
    private org.elasticsearch.index.query.QueryBuilder qFiltersToEsQueryBuilder(QFilter[] qFilters) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        //只查web和mobile
        TermsQueryBuilder clientType = QueryBuilders.termsQuery("clientType", new String[]{"web", "mobile"});
        boolQueryBuilder.filter(clientType);
        if (qFilters == null) {
            return boolQueryBuilder;
        }
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            Object value = qFilter.getValue();
            if ("optime".equals(property)) {
                // An optime filter whose value is not a Date adds no clause. For optime >= D1 with
                // a nested <= D2, this builds a range on opTime with gte D1.getTime() and lte
                // D2.getTime().
                if (value instanceof Date) {
                    Date date = (Date) value;
                    RangeQueryBuilder queryBuilder = QueryBuilders.rangeQuery("opTime");
                    setBound(queryBuilder, qFilter.getCP(), date.getTime(), false);
                    List<QFilter.QFilterNest> nests = qFilter.getNests(false);
                    // Only the first nested filter is read; its value supplies the bound that its
                    // comparison names, by default the upper one.
                    if (nests != null && nests.size() > 0) {
                        QFilter filter = nests.get(0).getFilter();
                        if (filter != null && (value = filter.getValue()) != null) {
                            date = (Date) value;
                            setBound(queryBuilder, filter.getCP(), date.getTime(), true);
                        }
                    }
                    boolQueryBuilder.filter(queryBuilder);
                }
            } else if ("user.id".equals(property)) {
                TermQueryBuilder queryBuilder = QueryBuilders.termQuery("userId", value);
                boolQueryBuilder.filter(queryBuilder);
            } else if ("bizobj.id".equals(property)) {
                TermQueryBuilder queryBuilder = QueryBuilders.termQuery("bizObjId", value);
                boolQueryBuilder.filter(queryBuilder);
            } else if (QMatches.isFtlike(qFilter)) {
                QMatches.Match match = QMatches.__decode(qFilter);
                String[] properties = match.getProperties();
                String[] values = match.getValues();
                if (properties != null && properties.length > 0 && values != null && values.length > 0) {
                    BoolQueryBuilder tempQuery = new BoolQueryBuilder();
                    property = properties[0];
                    if ("opname".equals(property)) {
                        property = "opName";
                    }
                    for (String val : values) {
                        tempQuery.should(QueryBuilders.matchPhraseQuery(property, val).slop(0));
                    }
                    boolQueryBuilder.filter(tempQuery);
                }
            } else if ("id".equals(property)){
                // The id value is turned into a string and matched against document ids.
                IdsQueryBuilder idsQueryBuilder = QueryBuilders.idsQuery()
                        .addIds(String.valueOf(value));
                boolQueryBuilder.filter(idsQueryBuilder);
            }
        }
        return boolQueryBuilder;
    }

    /**
     * Sets the bound that the comparison names; any other comparison sets the inclusive lower
     * bound, or the inclusive upper one where upper is true.
     */
    private static void setBound(RangeQueryBuilder range, String cp, long time, boolean upper) {
        if (">".equals(cp)) {
            range.gt(time);
        } else if ("<".equals(cp)) {
            range.lt(time);
        } else if ("<=".equals(cp) || (upper && !">=".equals(cp))) {
            range.lte(time);
        } else {
            range.gte(time);
        }
    }
}
