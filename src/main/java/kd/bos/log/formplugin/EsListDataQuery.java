/*
 * Reads operation-log records from an Elasticsearch index through ElasticsearchService and turns
 * the hits into DynamicObject rows for a list view. getData maps each hit's source fields onto the
 * list's return entity type and stores the total hit count and a QueryResult that wraps the rows.
 * It also keeps the sort values of the last hit so the caller can ask for the next page with
 * search-after. loadSingle reads only the first hit, into one detail row. The reference fields
 * user, org, bizapp and bizobj are filled by an EsDataHandler picked in the constructor: one
 * builds objects from names stored in each hit, the other loads cached base data by id before the
 * rows are built, which is why reset and preHandle run before the per-row handle calls.
 */
package kd.bos.log.formplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.list.query.impl.ESQuery;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class EsListDataQuery extends ESQuery {

    private Log logger = LogFactory.getLog(EsListDataQuery.class);

    /**
     * Held only for the accessor pair; neither query method reads it.
     */
    private List<IDataEntityType> _dataEntityTypes;
    /**
     * Starts as an empty result and is replaced on every getData call that reaches the search,
     * including one that fails, so getQueryResult reflects the latest query.
     */
    private QueryResult _queryResult = new QueryResult();
    /**
     * Sort values of the last hit read by getData; null until a page with hits has been read, and
     * left unchanged when a later page returns no hits.
     */
    private Object[] searchAfterNext = null;
    /**
     * Count of all matching documents, not the page size; set to 0 when getData fails.
     */
    private long totalCount;

    private EsDataHandler esDataHandler;

    public long getTotalCount() {
        return totalCount;
    }
	
	/**
	 * The flag fixes, for the lifetime of this instance, how reference fields are filled: true
	 * builds them from names carried in each hit, false loads base data by id.
	 */
	public EsListDataQuery(boolean isZhCNEnv) {
		if(isZhCNEnv) {
			esDataHandler = new ZhCNEsDataHandler();
		}else {
			esDataHandler = new EnEsDataHandler();
		}
	}

    public Object[] getSearchAfterNext() {
        return searchAfterNext;
    }

    public List<IDataEntityType> getDataEntityTypes() {
        return _dataEntityTypes;
    }

    public void setDataEntityTypes(List<IDataEntityType> list) {
        _dataEntityTypes = list;
    }

    @Override
    public QueryResult getQueryResult() {
        return this._queryResult;
    }

    /**
     * Searches the index named by the "searchIndex" entry of searchParam and copies the
     * description fields of the first hit only into a new row. With no hits, or on any exception,
     * which is only logged, the row comes back with none of these fields set. The id here comes
     * from the source's "id" field as a string, whereas getData uses the hit id.
     */
    public DynamicObject loadSingle(DynamicObjectType dynamicObjectType, Map<String, Object> searchParam) {
        ElasticsearchService service = ElasticsearchService.getInstance();
        DynamicObject row = new DynamicObject(dynamicObjectType);
        try {
            String searchIndex = (String) searchParam.get("searchIndex");
            SearchHits result = service.search(searchParam, searchIndex);
            if (result != null) {
                SearchHit[] hits = result.getHits();
                if (hits != null && hits.length > 0) {
                    SearchHit hit = hits[0];
                    Map<String, Object> source = hit.getSourceAsMap();
                    row.set("id", esDataHandler.valueOf(source.get("id") ));
                    row.set("opdescproj", esDataHandler.valueOf(source.get("opDescProj")));
                    row.set("opdescres", esDataHandler.valueOf(source.get("opDescRes")));
                    row.set("opdescargs", esDataHandler.valueOf(source.get("opDescArgs")));
                    row.set("opdesc", esDataHandler.valueOf(source.get("opDescription")));
                }
            }
        } catch (Exception e) {
            logger.error("上机操作日志elasticsearch日志查询出现异常：",e);
        }
        return row;
    }

    /**
     * Returns an empty collection without searching when the return type has no properties.
     * Otherwise it builds one row per hit of the current page, and both the returned collection
     * and getQueryResult reflect this call. On an exception the error is logged, the count is
     * zeroed and an empty collection is returned.
     */
    public DynamicObjectCollection getData(QueryBuilder queryBuilder, Map<String, Object> searchParam) {
        DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
        DataEntityPropertyCollection properties = returnEntityType.getProperties();
        DynamicObjectCollection doc = new DynamicObjectCollection(returnEntityType, null);
        if (CollectionUtils.isEmpty(properties))
            return doc;
        ElasticsearchService service = ElasticsearchService.getInstance();
        try {
            String searchIndex = (String) searchParam.get("searchIndex");
            SearchHits result = service.search(searchParam, searchIndex);
            if (null != result) {
                SearchHit[] hits = result.getHits();
                // The handler keeps per-page lookup state, so it is cleared and then rebuilt from
                // this page's hits before any row is handled; handle depends on preHandle having
                // seen the same hits.
                esDataHandler.reset();
                esDataHandler.preHandle(returnEntityType, hits);

                // Total matching documents, used for paging, so the data count set below can
                // exceed the number of rows on this page.
                totalCount = result.getTotalHits();
                // The extension columns are written only when the list declares all three of
                // opkey, opproj and opres; if any one is missing, none is set, so row.set is never
                // called for an absent property.
                boolean addExtField = properties.containsKey("opkey") && properties.containsKey("opproj")
                        && properties.containsKey("opres");

                // A null hits array gives zero rows, while the total count above is still
                // recorded.
                int length =hits != null?hits.length:0;
                for (int i = 0; i < length; i++) {
                    SearchHit hit = hits[i];
                    Map<String, Object> source = hit.getSourceAsMap();
                    DynamicObject row = doc.addNew();
                    row.set("id", hit.getId());
                    // Position within this page, restarting at 0 on each page rather than counting
                    // across pages.
                    row.set("fseq", (long)i);
                    // opTime must be epoch milliseconds; a missing value becomes the string
                    // "null", and parseLong then throws, which sends the whole page to the catch
                    // block and an empty collection.
                    Date date = new Date(Long.parseLong(String.valueOf(source.get("opTime"))));
                    row.set("keyword", esDataHandler.valueOf(source.get("keyword")));
                    row.set("opname", esDataHandler.valueOf(source.get("opName")));
                    row.set("status", esDataHandler.valueOf(source.get("status")));
                    row.set("optime", date);
                    row.set("clienttype", esDataHandler.valueOf(source.get("clientType")));
                    row.set("clientip", esDataHandler.valueOf(source.get("clientIp")));

                    // 扩展字段处理
                    if (addExtField) {
                        row.set("opkey", esDataHandler.valueOf(source.get("opKey")));
                        row.set("opproj", esDataHandler.valueOf(source.get("opProj")));
                        row.set("opres", esDataHandler.valueOf(source.get("opRes")));
                    }
                    // Runs after the fixed fields so the handler fills user, org, bizapp and
                    // bizobj on the same row.
                    esDataHandler.handle(row, source);
                    
                    // 记录最后一条记录的排序值，供 search after 深度分页使用
                    if (i == hits.length - 1) {
                        searchAfterNext = hit.getSortValues();
                    }
                }
            }

            // A new result object is built instead of updating the old one, so rows from a
            // previous page are never mixed in.
            this._queryResult = new QueryResult();
            this._queryResult.setDataCount((int)totalCount);
            this._queryResult.setBillDataCount((int)totalCount);
            this._queryResult.setCollection(doc);

            return this._queryResult.getCollection();
        } catch (Exception e) {
            logger.error("上机操作日志elasticsearch日志查询出现异常：", e);
            totalCount = 0;
            this._queryResult = new QueryResult();
            this._queryResult.setCollection(new DynamicObjectCollection(returnEntityType, null));
            return this._queryResult.getCollection();
        }
    }
    
    /**
     * Strategy for the four reference fields; for each page getData calls reset, then preHandle,
     * then handle once per row. The helpers turn null or unparsable input into 0 or "" so a
     * missing source field never throws; for example parseLong("abc") gives 0 and valueOf(null)
     * gives "".
     */
    private interface EsDataHandler {
    	default long parseLong(Object obj) {
    		if(obj == null) {
    			return 0L;
    		}
            
    		try {
    			return Long.parseLong(obj.toString());
			} catch (Exception ignore) {
				return 0L;
			}
		}
    	
    	default String valueOf(Object obj) {
    		if(obj == null) {
    			return "";
    		}
            return obj.toString();
		}
    		
    	void reset();
    	
    	/** 预处理接口 */
    	default void preHandle(DynamicObjectType dynamicObjectType, SearchHit[] hits) {
    	}
    	
    	void handle(DynamicObject row, Map<String, Object> sourceData);
    }
    
    /**
     * Builds a fresh user, org, bizapp and bizobj object for each row from the ids and display
     * names stored in the log document, loading no base data. It keeps no per-page state, so reset
     * does nothing and preHandle keeps the default no-op. Each of the four properties must be a
     * BasedataProp whose complex type is a DynamicObjectType, or the casts throw.
     */
    private static class ZhCNEsDataHandler implements EsDataHandler{

		@Override
		public void handle(DynamicObject row, Map<String, Object> sourceData) {
			IDataEntityType dataEntityType = row.getDataEntityType();

			BasedataProp basedataProp = (BasedataProp) dataEntityType.getProperties().get("user");
			IDataEntityType complexType = basedataProp.getComplexType();
			DynamicObjectType complexObjType = (DynamicObjectType)complexType;
			DynamicObject user = new DynamicObject(complexObjType);
			// A missing userId becomes 0, and every name is wrapped in a LocaleString.
			user.set("id", parseLong(sourceData.get("userId")));
			user.set("name", new LocaleString(valueOf(sourceData.get("userName"))));
			user.set("username", new LocaleString(valueOf(sourceData.get("account"))));
			user.set("number", new LocaleString(valueOf(sourceData.get("number"))));
			row.set("user", user);
			
			basedataProp = (BasedataProp) dataEntityType.getProperties().get("org");
			complexType = basedataProp.getComplexType();
			complexObjType = (DynamicObjectType)complexType;
			DynamicObject org = new DynamicObject(complexObjType);
			org.set("id", parseLong(sourceData.get("orgId")));
			org.set("name", new LocaleString(valueOf(sourceData.get("orgName"))));
			row.set("org", org);
			
			basedataProp = (BasedataProp) dataEntityType.getProperties().get("bizapp");
			complexType = basedataProp.getComplexType();
			complexObjType = (DynamicObjectType)complexType;
            DynamicObject bizApp = new DynamicObject(complexObjType);
            bizApp.set("id", parseLong(sourceData.get("bizAppId")));
            bizApp.set("name", new LocaleString(valueOf(sourceData.get("bizAppName"))));
            row.set("bizapp", bizApp);
            
            basedataProp = (BasedataProp) dataEntityType.getProperties().get("bizobj");
			complexType = basedataProp.getComplexType();
			complexObjType = (DynamicObjectType)complexType;
            DynamicObject bizObj = new DynamicObject(complexObjType);
            bizObj.set("id", parseLong(sourceData.get("bizObjId")));
            bizObj.set("name", new LocaleString(valueOf(sourceData.get("bizObjName"))));
            row.set("bizobj", bizObj);
		}

		@Override
		public void reset() {
		}

    }
    
    /**
     * Fills reference fields from base data loaded through BusinessDataReader.loadFromCache, one
     * query per field per page, filtered by the ids found in that page's hits.
     */
    private static class EnEsDataHandler implements EsDataHandler{
    	
    	/**
    	 * Per-page lookup tables filled by preHandle and cleared by reset; a map stays null when
    	 * the field's complex type is not a DynamicObjectType, and handle then leaves that field
    	 * unset.
    	 */
    	Map<Object,DynamicObject> userMapping;
    	Map<Object,DynamicObject> orgMapping;
    	Map<Object,DynamicObject> bizAppMapping;
    	Map<Object,DynamicObject> bizObjMapping;

    	@Override
    	public void reset() {
    		userMapping = null;
    		orgMapping = null;
    		bizAppMapping = null;
    		bizObjMapping = null;
    	}
    	
		@Override
		public void preHandle(DynamicObjectType entityType, SearchHit[] hits) {
			// The sets collapse duplicate ids so each id is queried once; a hit without an id adds
			// 0 or "" instead. Example: three hits from user 5 and one without userId give the set
			// {5, 0}.
			Set<Long> userIds = new HashSet<>(16);
			Set<Long> orgIds = new HashSet<>(16);
			Set<String> bizAppIds = new HashSet<>(16);
			Set<String> bizObjIds = new HashSet<>(16);

			for (int i = 0; i < hits.length; i++) {
				SearchHit hit = hits[i];
				Map<String, Object> sourceData = hit.getSourceAsMap();
				// User and org ids are collected as Long, bizapp and bizobj ids as String; handle
				// later looks each map up with a key of the same type as collected here.
				userIds.add(parseLong(sourceData.get("userId")));
				orgIds.add(parseLong(sourceData.get("orgId")));
				bizAppIds.add(valueOf(sourceData.get("bizAppId")));
				bizObjIds.add(valueOf(sourceData.get("bizObjId")));
			}
			
			BasedataProp basedataProp = (BasedataProp) entityType.getProperties().get("user");
			IDataEntityType complexType = basedataProp.getComplexType();
			if(complexType instanceof DynamicObjectType) {
				userMapping = BusinessDataReader.loadFromCache((DynamicObjectType)complexType, new QFilter[] {new QFilter("id", "in", userIds.toArray())});
			}
			
			basedataProp = (BasedataProp) entityType.getProperties().get("org");
			complexType = basedataProp.getComplexType();
			if(complexType instanceof DynamicObjectType) {
				orgMapping = BusinessDataReader.loadFromCache((DynamicObjectType)complexType, new QFilter[] {new QFilter("id", "in", orgIds.toArray())});
			}
			
			basedataProp = (BasedataProp) entityType.getProperties().get("bizapp");
			complexType = basedataProp.getComplexType();
			if(complexType instanceof DynamicObjectType) {
				bizAppMapping = BusinessDataReader.loadFromCache((DynamicObjectType)complexType, new QFilter[] {new QFilter("id", "in", bizAppIds.toArray())});
			}
			
			basedataProp = (BasedataProp) entityType.getProperties().get("bizobj");
			complexType = basedataProp.getComplexType();
			if(complexType instanceof DynamicObjectType) {
				bizObjMapping = BusinessDataReader.loadFromCache((DynamicObjectType)complexType, new QFilter[] {new QFilter("id", "in", bizObjIds.toArray())});
			}
		}

		@Override
		public void handle(DynamicObject row, Map<String, Object> sourceData) {
            // A row whose id is missing from the loaded map keeps that field unset instead of
            // failing.
            long userId = parseLong(sourceData.get("userId"));
            if(userMapping != null) {
            	DynamicObject dynamicObject = userMapping.get(userId);
            	if(dynamicObject != null) {
            		row.set("user",dynamicObject);
            	}
            }

            long orgId = parseLong(sourceData.get("orgId"));
            if(orgMapping != null) {
            	DynamicObject dynamicObject = orgMapping.get(orgId);
            	if(dynamicObject != null) {
            		row.set("org",dynamicObject);
            	}
            }

            String bizAppId = valueOf(sourceData.get("bizAppId"));
            if(bizAppMapping != null) {
            	DynamicObject dynamicObject = bizAppMapping.get(bizAppId);
            	if(dynamicObject != null) {
            		row.set("bizapp",dynamicObject);
            	}
            }

            String bizObjId = valueOf(sourceData.get("bizObjId"));
            if(bizObjMapping != null) {
            	DynamicObject dynamicObject = bizObjMapping.get(bizObjId);
            	if(dynamicObject != null) {
            		row.set("bizobj",dynamicObject);
            	}
            }
            
		}
    	
    }



}
