/*
 * Tests the log setting dialogs opened from the app-setting form and from the admin list. They
 * check the values shown, the checks on retention days, the rows saved in T_LOG_APPSETTING and
 * t_log_settings, and the format that UserFormatCache returns after a save. Each test starts from
 * empty setting and log tables.
 */
package kd.bos.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.log.service.util.UserFormatCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest extends ConsoleTest {

    @BeforeEach
    void rows() throws Exception {
        act("sql delete from T_LOG_APPSETTING", "sql delete from t_log_settings", "sql delete from t_log_operation");
    }

    @Test
    void appSettingShowsTheStoredDaysOr180() throws Exception {
        act("open bos_log_appsetting");
        // With no stored row, the days default to 180 and no user format is shown.
        assertEquals(Map.of("applogretaindays", 180), view().getValues());
        act("sql insert into T_LOG_APPSETTING values (7, 45, 'name')", "open bos_log_appsetting");
        // A stored row gives its days as a Long and adds its user format.
        assertEquals(Map.of("applogretaindays", 45L, "opuserformat", "name"), view().getValues());
    }

    @Test
    void appSettingSavesDaysFrom1To720() throws Exception {
        act("open bos_log_appsetting", "set applogretaindays", "click bar_app_setting_save",
                "set applogretaindays 0", "click bar_app_setting_save", "set applogretaindays 721",
                "click bar_app_setting_save", "set applogretaindays 30", "set opuserformat", "click bar_app_setting_save");
        // Blank days, 0 and 721 each add a tip. The fourth save, with 30 days but a blank format,
        // adds no tip.
        assertEquals(List.of("日志保留天数不能为空。", "请输入1至720范围内的整数。", "请输入1至720范围内的整数。"), view().getTips());
        // None of the four saves stored a row.
        assertEquals(List.of(), query("select fid from T_LOG_APPSETTING"));
        FormView dialog = view();
        act("set applogretaindays 30", "set opuserformat name", "click bar_app_setting_save");
        // A valid save closes the dialog, and the success tip lands on the view shown after it.
        assertTrue(dialog.isClosed());
        assertEquals(List.of("保存成功。"), view().getTips());
        assertEquals(List.of("30|name"), query("select concat_ws('|', FAPPLOGRETAINDAYS, FOPUSERFORMAT) from T_LOG_APPSETTING"));
        act("open bos_log_appsetting", "set opuserformat number", "click bar_app_setting_save");
        // Saving again updates the single row rather than adding one, and the cache returns the
        // new format.
        assertEquals(List.of("30|number"), query("select concat_ws('|', FAPPLOGRETAINDAYS, FOPUSERFORMAT) from T_LOG_APPSETTING"));
        assertEquals("number", UserFormatCache.getUserFormat());
    }

    @Test
    void adminListShowsItsUserTypeAndSetsThatTypesFormat() throws Exception {
        act("sql insert into t_log_operation (fid,fusertype,foptime) values (1,'1',current_timestamp),(2,'2',current_timestamp)",
                "sql insert into t_log_settings values (8,'old','2')", "open bos_log_operation_admin usertype=1");
        ListView admin = list();
        // Opened with usertype=1, the admin list shows only the log row of that user type.
        assertEquals(List.of("1"), column("id"));
        act("item bar_set");
        assertEquals("1", admin.getShownForms().get(0).getCustomParam("usertype"));
        // The save with a blank format adds no tip. The save with name(number) closes the dialog
        // and returns to the admin list.
        act("set opuserformat", "click bar_app_setting_save", "set opuserformat name(number)", "click bar_app_setting_save");
        assertSame(admin, view());
        assertEquals(List.of("保存成功。"), admin.getTips());
        // The format is cached per user type.
        assertEquals("name(number)", UserFormatCache.getUserFormat("1"));
        act("item bar_set");
        assertEquals(Map.of("usertype", "1", "opuserformat", "name(number)"), view().getValues());
        act("set opuserformat number", "click bar_app_setting_save");
        // Saving for type 1 adds its row and leaves the stored type 2 row as it was.
        assertEquals(List.of("number|1", "old|2"),
                query("select concat_ws('|', fopuserformat, fusertype) from t_log_settings order by fusertype"));
    }
}
