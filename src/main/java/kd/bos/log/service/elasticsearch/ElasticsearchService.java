/*
 * Searches and creates the log Elasticsearch indexes of the tenant, connecting with the tenant's
 * settings from EsPropertiesUtils. A search is sorted newest opTime first, then by the unique id,
 * so each hit's sort values serve as the next page's search_after.
 */
package kd.bos.log.service.elasticsearch;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * One shared instance holds no connection: each call builds a client from the tenant's current
 * settings and closes it again, so a changed setting takes effect on the next call.
 */
public class ElasticsearchService {
    private static final Log logger = LogFactory.getLog(ElasticsearchService.class);
    private static final ElasticsearchService INSTANCE = new ElasticsearchService();
    /**
     * id and the three codes are keyword fields, so they match and sort as exact text; opTime and
     * userId are long, and opTime holds epoch milliseconds.
     */
    private static final String MAPPING = "{\"properties\":{\"id\":{\"type\":\"keyword\"},\"opTime\":{\"type\":\"long\"},"
            + "\"userId\":{\"type\":\"long\"},\"clientType\":{\"type\":\"keyword\"},\"bizObjId\":{\"type\":\"keyword\"},"
            + "\"bizAppId\":{\"type\":\"keyword\"}}}";

    public static ElasticsearchService getInstance() {
        return INSTANCE;
    }

    /**
     * Runs param's esQueryBuilder on the indexes (a comma list), at most param's limit hits, after
     * param's searchAfter where it is not empty.
     */
    public SearchHits search(Map<String, Object> param, String index) throws IOException {
        // The id sort breaks ties between hits with the same opTime, giving a total order, so
        // search_after neither skips nor repeats hits that share a time. limit must be an Integer,
        // and a missing one fails on unboxing.
        SearchSourceBuilder source = new SearchSourceBuilder().query((QueryBuilder) param.get("esQueryBuilder"))
                .size((Integer) param.get("limit")).sort("opTime", SortOrder.DESC).sort("id", SortOrder.DESC);
        // Null or empty means the first page. Otherwise it must hold the last hit's sort values in
        // sort order, opTime then id: for example {time, "d4"} returns the hits that come after
        // d4.
        Object[] searchAfter = (Object[]) param.get("searchAfter");
        if (searchAfter != null && searchAfter.length > 0) {
            source.searchAfter(searchAfter);
        }
        // The hits are taken from the response before the client closes at the end of the block.
        try (RestHighLevelClient client = createClient()) {
            // A comma list such as "a,b" searches both indexes as one.
            return client.search(new SearchRequest(index.split(",")).source(source), RequestOptions.DEFAULT).getHits();
        }
    }

    /**
     * Creates the index with the log mapping; false where Elasticsearch refuses it or does not
     * acknowledge it.
     */
    public boolean createIndex(String index) throws IOException {
        // Only a refusal is turned into false; missing settings and I/O failures propagate to the
        // caller.
        try (RestHighLevelClient client = createClient()) {
            CreateIndexRequest request = new CreateIndexRequest(index).mapping(MAPPING, XContentType.JSON);
            return client.indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
        } catch (ElasticsearchStatusException e) {
            // Elasticsearch answered with an error status, as it does for example for an index
            // that already exists.
            logger.error("上机操作日志ES索引创建被拒绝：" + index, e);
            return false;
        }
    }

    private RestHighLevelClient createClient() {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        // A tenant with no settings fails here, before any connection is tried.
        if (properties == null) {
            throw new IllegalStateException("no log Elasticsearch settings for this tenant");
        }
        RestClientBuilder builder = RestClient.builder(new HttpHost(properties.getString("host"),
                properties.getIntValue("port"), properties.getString("schema")));
        // Credentials are set only when the user name is not blank; a password without a user name
        // sends none.
        if (StringUtils.isNotBlank(properties.getString("userName"))) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(properties.getString("userName"), properties.getString("passwd")));
            builder.setHttpClientConfigCallback(http -> http.setDefaultCredentialsProvider(credentials));
        }
        return new RestHighLevelClient(builder);
    }
}
