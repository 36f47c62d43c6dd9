/*
 * Drives the Elasticsearch-backed operation-log list and the log index list through the console.
 * Once for the class, the setup clears t_log_index, starts the node, creates the month's index
 * from the index list and puts six documents, d1 to d6, each newer than the one before. Each test
 * then points the tenant at the node again and checks index records and tips, filters, paging by
 * search_after, the paging cache, names, lost config, the archive setting and detail text.
 */
package kd.bos.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.YearMonth;
import java.util.List;

import kd.bos.form.IPageCache;
import kd.bos.log.example.LogConsole;
import kd.bos.log.utils.EsSearchPluginCacheUtils;
import kd.bos.log.utils.EsSearchPluginCacheUtils.Step;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EsLogListTest extends ConsoleTest {
    /**
     * With no value this clears the tenant's data; with a JSON value it replaces the whole data.
     */
    private static final String TENANT_CONFIG = "config mc.tenant.demo.data";

    /** The index list creates the month's index when the tenant has ES settings but no index yet. */
    @BeforeAll
    static void createIndexAndPutDocuments() throws Exception {
        // A console of its own, since this static setup runs before any test's console exists.
        LogConsole console = new LogConsole();
        console.act("lang zh_CN");
        console.act("sql delete from t_log_index");
        console.act("es");
        console.act("open bos_log_index");
        // No index is recorded yet, so the create-index item is still shown.
        assertFalse(console.view().getHidden().contains("inites"));
        console.act("item inites");
        // Single quotes keep the JSON readable here; they become double quotes before each put. In
        // d5 the arguments come out as the JSON text ["zs"].
        String[] docs = {
            "'id':'d1','userId':42,'userName':'张三','orgId':5,'orgName':'研发部','bizAppId':'app1','bizAppName':'基础',"
                    + "'bizObjId':'obj1','bizObjName':'人员','keyword':'保存 人员','opName':'保存','opKey':'save',"
                    + "'clientType':'web','opDescription':'保存了人员'",
            "'id':'d2','userId':42,'keyword':'登录 系统','clientType':'mobile'",
            "'id':'d3','userId':43,'userName':'李四','bizObjId':'obj2','keyword':'删除 人员','clientType':'web'",
            "'id':'d4','userId':42,'keyword':'修改','clientType':'web'",
            "'id':'d5','userId':42,'keyword':'查看','clientType':'web','opDescription':'%s 查看',"
                    + "'opDescProj':'bos-log-test','opDescRes':'desc_view','opDescArgs':'[\\\"zs\\\"]'",
            "'id':'d6','userId':42,'keyword':'接口','clientType':'api'"};
        for (int i = 0; i < docs.length; i++) {
            // Document i gets day i+1 of the same month at ten o'clock, so d1 is the oldest and d6
            // the newest.
            long opTime = Timestamp.valueOf("2026-12-0" + (i + 1) + " 10:00:00").getTime();
            console.act("doc {" + docs[i].replace('\'', '"') + ",\"opTime\":" + opTime + "}");
        }
    }

    @BeforeEach
    void pointTheTenantAtElasticsearch() throws Exception {
        // The node is already running, so this only rewrites the tenant config, undoing any config
        // an earlier test cleared or replaced.
        act("es");
    }

    @Test
    void indexListRecordsTheCreatedIndexAndTipsWhereItCannot() throws Exception {
        // One row: the name follows the template kdlog_<tenant>_<account>_ plus the month and a -1
        // suffix, with status 1 and strategy 1, the value of StrategyEnum.TIME.
        assertEquals(List.of("kdlog_demo_1001_" + YearMonth.now() + "-1|1|1"),
                query("select concat_ws('|', fname, fstatus, fstrategy) from t_log_index"));
        act("open bos_log_index");
        assertTrue(view().getHidden().contains("inites"));
        // Three clicks: with the index already there, creation fails; with a template for another
        // tenant, the template is rejected; with the config cleared, it is reported empty. Each
        // click adds one tip, in that order.
        act("item inites", TENANT_CONFIG + " {\"logEs\":{\"indexTep\":\"other_*\"}}", "item inites",
                TENANT_CONFIG, "item inites");
        assertEquals(List.of("操作日志ES索引创建失败，请联系管理员处理。", "操作日志ES配置索引模板的租户ID和数据中心ID与当前环境不一致，请联系管理员处理。",
                "操作日志ES配置为空，请联系管理员处理。"), view().getTips());
        // The failed attempts add no index record.
        assertEquals(1, list().getTotal());
        act("open bos_log_index");
        assertTrue(view().getHidden().contains("inites"));
    }

    @Test
    void listsWebAndMobileDocumentsThroughItsFilters() throws Exception {
        act("open bos_log_operation");
        // Five of the six documents: d6, whose client type is api, is not counted. The list is
        // newest first.
        assertEquals(5, list().getTotal());
        assertEquals(List.of("d5", "d4", "d3", "d2", "d1"), column("id"));
        act("search user.id=43");
        assertEquals(List.of("d3"), column("id"));
        assertEquals(1, list().getTotal());
        // A range is >= from and <= to. A bare date parses to midnight, so the upper bound
        // excludes d4, which falls at ten on that day.
        act("search optime=2026-12-02..2026-12-04");
        assertEquals(List.of("d3", "d2"), column("id"));
        // A bound with a time keeps d2, whose ten o'clock falls before noon that day, and d1.
        act("search optime<=2026-12-02T12:00:00");
        assertEquals(List.of("d2", "d1"), column("id"));
        // ~ runs a full-text match over both fields; only d3 and d1 have the word in their
        // keyword.
        act("search keyword,opname~人员");
        assertEquals(List.of("d3", "d1"), column("id"));
        act("search bizobj.id=obj2");
        assertEquals(List.of("d3"), column("id"));
    }

    @Test
    void pagesForwardAndBackWithSearchAfter() throws Exception {
        act("open bos_log_operation", "rows 2");
        StringBuilder pages = new StringBuilder(column("id").toString());
        // Traced with two rows a page: [d5,d4], next [d3,d2], next [d1], back twice, then forward.
        // rows 3 returns to page 1, next gives [d2,d1], and an empty search starts again from the
        // first page.
        for (String step : List.of("next", "next", "prev", "prev", "next", "rows 3", "next", "search")) {
            act(step);
            pages.append(column("id"));
        }
        assertEquals("[d5, d4][d3, d2][d1][d3, d2][d5, d4][d3, d2][d5, d4, d3][d2, d1][d5, d4, d3]", pages.toString());
    }

    @Test
    void pagingCacheStepsKeepEachPagesSearchAfter() {
        // No form is opened, so this is the main page's cache, used here only as storage.
        IPageCache cache = view().getPageCache();
        EsSearchPluginCacheUtils.initSearchAfterToCache(cache);
        EsSearchPluginCacheUtils.updatePageIndex(cache, Step.INIT);
        // Each update pairs the searchAfter that opened the current page with the one for the page
        // after it; page 1 was opened with none, and page 2 follows "b".
        EsSearchPluginCacheUtils.updateSearchAfterToCache(cache, new Object[0], new Object[] {"b"});
        EsSearchPluginCacheUtils.updatePageIndex(cache, Step.NEXT);
        assertEquals(2, EsSearchPluginCacheUtils.getCurrentPageIndex(cache));
        assertArrayEquals(new Object[] {"b"}, EsSearchPluginCacheUtils.getSearchAfterFromCache(cache, Step.NEXT));
        EsSearchPluginCacheUtils.updateSearchAfterToCache(cache, new Object[] {"b"}, new Object[] {"d"});
        EsSearchPluginCacheUtils.updatePageIndex(cache, Step.NEXT);
        EsSearchPluginCacheUtils.updateSearchAfterToCache(cache, new Object[] {"d"}, new Object[] {"e"});
        // Page 3 was opened with "d"; "e" is only the start of a page 4 that is never visited.
        assertArrayEquals(new Object[] {"d"}, EsSearchPluginCacheUtils.getSearchAfterFromCache(cache, Step.CURRENT));
        EsSearchPluginCacheUtils.updatePageIndex(cache, Step.PREVIOUS);
        assertArrayEquals(new Object[] {"b"}, EsSearchPluginCacheUtils.getSearchAfterFromCache(cache, Step.PREVIOUS));
        EsSearchPluginCacheUtils.updatePageIndex(cache, Step.PREVIOUS);
        // Going back to page 1 gives the empty searchAfter of the first page again.
        assertArrayEquals(new Object[0], EsSearchPluginCacheUtils.getSearchAfterFromCache(cache, Step.PREVIOUS));
        assertArrayEquals(new Object[0], EsSearchPluginCacheUtils.getSearchAfterFromCache(cache, Step.INIT));
    }

    @Test
    void namesComeFromTheDocumentsInChineseAndFromBasedataElsewhere() throws Exception {
        // With the basedata tables emptied, the Chinese list takes the names stored in d1, the
        // fifth row of the newest-first list.
        act("sql delete from t_user", "sql delete from t_org", "sql delete from t_devportal_bizapp",
                "sql delete from t_entityobject", "open bos_log_operation");
        assertEquals(List.of("张三", "研发部", "基础", "人员", "保存"), cells(4));
        // With basedata rows for d1's user, org, app and object, the English list shows the names
        // from those rows.
        act("sql insert into t_user (fid,fname) values (42,'Zhang San')", "sql insert into t_org values (5,'R&D')",
                "sql insert into t_devportal_bizapp values ('app1','Base')",
                "sql insert into t_entityobject values ('obj1','bos_user','User')", "lang en_US", "open bos_log_operation");
        assertEquals(List.of("Zhang San", "R&D", "Base", "User", "Save"), cells(4));
    }

    @Test
    void anEnglishListShowsNoRowsOnceItsPageCacheLosesTheConfig() throws Exception {
        act("lang en_US", "open bos_log_operation", "config mc.tenant.demo.data");
        // A blank properties entry in the list's page cache, with the tenant config also cleared,
        // makes the next page empty rather than an error.
        view().getPageCache().put(EsSearchPluginCacheUtils.propertiesCacheKey(), "");
        act("next");
        assertEquals(List.of(), list().getRows());
    }

    /**
     * The five name cells of one row, counted from 0 at the top of the newest-first list.
     */
    private List<String> cells(int row) {
        return List.of("user.name", "org.name", "bizapp.name", "bizobj.name", "opname").stream()
                .map(key -> column(key).get(row)).toList();
    }

    @Test
    void openingStylesThePagerHidesArchivingAndStoresTheArchiveSettingOncePerTenantConfig() throws Exception {
        act("open bos_log_operation");
        assertNotNull(view().getControlMetadata().get("billlistap").get("cstyles"));
        assertEquals(List.of("logarchive", "history_operation_log"), List.copyOf(view().getHidden()));
        // The setting row includes fid, which each delete-and-insert regenerates, so a rewritten
        // setting never equals the old one, even with the same content.
        List<String> setting = query("select concat_ws('|', fid, fstatus, fday, ftablename) from t_log_archivesetting");
        assertTrue(setting.get(0).endsWith("|true|-1|t_log_app_archive_v3"));
        // The same tenant config on reopening leaves the row as it was.
        act("open bos_log_operation");
        assertEquals(setting, query("select concat_ws('|', fid, fstatus, fday, ftablename) from t_log_archivesetting"));
        act("es", "open bos_log_operation");
        // The arguments are evaluated left to right, so the old rows are compared first and
        // setting then holds the new rows for the next check.
        assertNotEquals(setting, setting = query("select concat_ws('|', fid, fstatus, fday, ftablename) from t_log_archivesetting"));
        act("tenant other", "es", "open bos_log_operation");
        assertNotEquals(setting, setting = query("select concat_ws('|', fid, fstatus, fday, ftablename) from t_log_archivesetting"));
        act("es", "open bos_log_operation");
        assertNotEquals(setting, query("select concat_ws('|', fid, fstatus, fday, ftablename) from t_log_archivesetting"));
    }

    @Test
    void viewDetailLoadsTheDescriptionFromElasticsearch() throws Exception {
        // The view stays on the list, so both opened detail forms are recorded on it, d5's first.
        act("open bos_log_operation", "select d5", "op viewdetail", "select d1", "op viewdetail");
        // d5 names a resource, so its text is loaded and %s is filled with "zs"; d1 names none, so
        // its description is shown as stored.
        assertEquals(List.of("zs 查看", "保存了人员"),
                view().getShownForms().stream().map(form -> form.getCustomParam("content")).toList());
    }
}
