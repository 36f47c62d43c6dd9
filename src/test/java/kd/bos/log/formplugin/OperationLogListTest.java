/*
 * Tests drive the operation-log lists through ConsoleTest's act commands: config and sql prepare
 * settings and tables, open shows a form, and the other commands page, search, select, run
 * operations and pick items. Each test then checks what the list or its view holds, such as its
 * rows, columns, hidden items, tips and the forms it showed. The rows set up before each test give
 * fixed cases for ordering, language, anonymous users and detail text.
 */
package kd.bos.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OperationLogListTest extends ConsoleTest {

    @BeforeEach
    void rows() throws Exception {
        // Three log rows with times on successive December days, so newest-first order is 3, 2, 1.
        // Row 1 has a known user (42) and business object. Row 2 has user 0 and a description '%s
        // 登录' with argument zs. Row 3 names user 77, who has no t_user row.
        act("config mc.tenant.demo.data", "config kd.portal.initailversion.7 false",
                "sql delete from t_log_operation", "sql delete from t_user", "sql delete from t_entityobject",
                "sql insert into t_user (fid,fname) values (42,'张三')",
                "sql insert into t_entityobject (fid,fnumber,fname) values ('obj1','bos_user','人员')",
                "sql insert into t_log_operation (fid,fuserid,fbizobjid,fkeyword,fopname,fopkey,foptime,fopdesc)"
                        + " values (1,42,'obj1','保存人员','保存','save','2026-12-01 10:00:00','保存了人员')",
                "sql insert into t_log_operation (fid,fuserid,fkeyword,fopname,fopkey,fopproj,fopres,foptime,fopdesc,"
                        + "fopdescproj,fopdescres,fopdescargs) values (2,0,'人员登录','登录','login','bos-log-test',"
                        + "'op_login','2026-12-02 10:00:00','%s 登录','bos-log-test','desc_login','[\"zs\"]')",
                "sql insert into t_log_operation (fid,fuserid,fkeyword,fopname,fopkey,foptime)"
                        + " values (3,77,'删除','删除','delete','2026-12-03 10:00:00')");
    }

    @Test
    void opensNewestFirstAndPagesAtMost100Rows() throws Exception {
        // Adds 105 rows with fid 101 to 205, one minute apart in November, so all of them sort
        // after the three December rows.
        act("sql insert into t_log_operation (fid,foptime) select x + 100,"
                + " dateadd('MINUTE', x, timestamp '2026-11-01 00:00:00') from system_range(1, 105)",
                "open bos_log_operation");
        // 3 setup rows plus 105 added rows.
        assertEquals(108, list().getTotal());
        // The December rows come first, then 205, the latest of the November minutes.
        assertEquals(List.of("3", "2", "1", "205"), column("id").subList(0, 4));
        assertTrue(list().getHidden().isEmpty());
        assertTrue(list().chat());
        // Asks for 200 rows a page, but the list shows at most 100.
        act("rows 200");
        assertEquals(100, list().getRows().size());
        // The second page holds the 8 rows left of 108, ids 108 down to 101; subtracting 100 gives
        // 8 down to 1.
        act("next");
        assertEquals(List.of("8", "7", "6", "5", "4", "3", "2", "1"), column("id").stream()
                .map(id -> String.valueOf(Long.parseLong(id) - 100)).collect(Collectors.toList()));
        // With this config on, the list hides the history_operation_log item.
        act("config kd.portal.initailversion.7 true", "open bos_log_operation");
        assertEquals(List.of("history_operation_log"), List.copyOf(list().getHidden()));
    }

    @Test
    void namesOperationsInTheRequestLanguage() throws Exception {
        // In en_US, row 3's opname stays 'delete' as stored, while the other two are shown in
        // English. The opname fast filter is offered only in zh_CN.
        act("lang en_US", "open bos_log_operation");
        assertEquals(List.of("delete", "Log in", "Save"), column("opname"));
        assertFalse(fastFilters().contains("opname"));
        act("lang zh_CN", "open bos_log_operation");
        assertEquals(List.of("删除", "登录", "保存"), column("opname"));
        assertTrue(fastFilters().contains("opname"));
    }

    /**
     * Field names of the fast filter columns in the list's filter container.
     */
    private List<String> fastFilters() {
        FilterContainer filters = list().getControl("filtercontainerap");
        return filters.getFastFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
    }

    @Test
    void searchLimitsTimeToThreeMonthsAndMatchesWordsByPrefix() throws Exception {
        act("open bos_log_operation");
        // January 1 to December 1 spans eleven months, over the three-month limit.
        KDBizException e = assertThrows(KDBizException.class, () -> act("search optime=2026-01-01..2026-12-01"));
        assertEquals("操作时间查询范围不能超过3个月。", e.getMessage());
        // Only row 2 matches, since its keyword '人员登录' starts with 人员. Row 1's keyword '保存人员' only
        // contains it.
        act("search keyword,opname~人员");
        assertEquals(List.of("2"), column("id"));
        // A two-month range is accepted and gives the same single match.
        act("search keyword,opname~人员 optime=2026-11-01..2026-12-31");
        assertEquals(List.of("2"), column("id"));
        BillList billList = list().getControl("billlistap");
        ListDataProvider provider = (ListDataProvider) billList.getListModel().getProvider();
        // The time condition becomes the first filter of the query.
        assertEquals("optime", provider.getQueryBuilder().getFilters()[0].getProperty());
    }

    @Test
    void blankNameCellsShowAnonymousLabelsOrTheUserId() throws Exception {
        act("open bos_log_operation");
        // Rows in order 3, 2, 1: user 77 has no name, so its id shows. User 0 shows the anonymous
        // label.
        assertEquals(List.of("77", "匿名用户", "张三"), column("user.name"));
        assertEquals(List.of("空对象", "空对象", "人员"), column("bizobj.name"));
        // Index 2 is row 1, whose app and org cells are blank and show their labels.
        assertEquals(List.of("空应用", "匿名组织"), List.of(column("bizapp.name").get(2), column("org.name").get(2)));
    }

    @Test
    void viewDetailShowsTheDescriptionOfTheSelectedRow() throws Exception {
        // viewdetail runs three times: before any selection, with row 2 selected, and with row 1
        // selected.
        act("open bos_log_operation", "op viewdetail", "select 2", "op viewdetail", "select 1", "op viewdetail");
        // The first detail form gets empty content. Row 2's template is filled with its argument
        // zs, and row 1 shows its stored description.
        assertEquals(List.of("", "zs 登录", "保存了人员"), view().getShownForms().stream()
                .map(form -> form.getCustomParam("content")).collect(Collectors.toList()));
        assertEquals("bos_log_operation_detail", view().getShownForms().get(0).getFormId());
    }

    @Test
    void exportNeedsASelectionOfAtMost100000RowsOnEachList() throws Exception {
        for (String form : List.of("bos_log_operation", "bos_log_operation_admin usertype=1", "bos_log_login")) {
            act("open " + form);
            // Each of the three list forms refuses export with nothing selected.
            assertFalse(list().doOperation("exportlist"));
            // 100001 selected rows is one over the limit.
            list().select(new Object[100001]);
            assertFalse(list().doOperation("exportlist"));
            list().select(1L);
            assertTrue(list().doOperation("exportlist"));
            // One tip for the empty selection and one for the oversized selection. The single-row
            // export adds none.
            assertEquals(List.of("请选择要导出的数据。", "单次最多支持导出10万条日志，请合理设置过滤条件后再操作。"), list().getTips());
        }
    }

    @Test
    void archiveAndHistoryOpenTheirPagesAndTheHistoryTabOnce() throws Exception {
        // The history item is chosen twice but its form is shown only once, so three forms appear
        // in total.
        act("open bos_log_operation", "op logarchive", "op archive_search", "item history_operation_log",
                "item history_operation_log");
        List<FormShowParameter> shown = view().getShownForms();
        assertEquals(List.of("bos_log_etl_page", "bos_log_archive_v3", "bos_log_operation_web"),
                shown.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        // The history form's view is activated.
        assertTrue(((FormView) view().getViewNoPlugin(shown.get(2).getPageId())).isActivated());
    }
}
