/*
 * Checks the login-log list on three rows: user 42 now on web, user 42 ten days ago on wxqy, and
 * user 43 three days ago on pad. Client types are shown by name in each language, and the userId
 * and limitDate parameters narrow the rows.
 */
package kd.bos.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoginLogListTest extends ConsoleTest {

    @BeforeEach
    void rows() throws Exception {
        act("sql delete from t_log_login", "sql insert into t_log_login (fid,fuserid,fopdate,fclienttype) values"
                + " (1,42,current_timestamp,'web'), (2,42,dateadd('DAY',-10,current_timestamp),'wxqy'),"
                + " (3,43,dateadd('DAY',-3,current_timestamp),'pad')");
    }

    @Test
    void showsEachClientTypeByItsNameInTheRequestLanguage() throws Exception {
        act("open bos_log_login");
        // pad has no name in either language, so it keeps its code.
        assertEquals(Set.of("网页端", "企业微信", "pad"), Set.copyOf(column("clienttype")));
        act("lang en_US", "open bos_log_login");
        assertEquals(Set.of("Web", "WeCom", "pad"), Set.copyOf(column("clienttype")));
    }

    @Test
    void narrowsByUserAndByDays() throws Exception {
        act("open bos_log_login userId=42");
        assertEquals(Set.of("1", "2"), Set.copyOf(column("id")));
        // Seven days keep rows 1 and 3 and drop row 2, which is ten days old.
        act("open bos_log_login limitDate=7");
        assertEquals(Set.of("1", "3"), Set.copyOf(column("id")));
        // Both parameters together keep only the rows that match both: row 1.
        act("open bos_log_login userId=42 limitDate=7");
        assertEquals(List.of("1"), column("id"));
    }
}
