package kd.bos.log.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.example.LogConsole;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

import org.junit.jupiter.api.BeforeEach;

/** Drives the forms through the example's console, as a user would. */
abstract class ConsoleTest {
    LogConsole console;

    @BeforeEach
    void newConsole() throws Exception {
        console = new LogConsole();
        act("lang zh_CN", "tenant demo");
    }

    void act(String... actions) throws Exception {
        for (String action : actions) {
            console.act(action);
        }
    }

    FormView view() {
        return console.view();
    }

    ListView list() {
        return console.list();
    }

    /** The shown cells of one list column, as text. */
    List<String> column(String key) {
        return list().getRows().stream().map(row -> String.valueOf(row.get(key))).collect(Collectors.toList());
    }

    /** The first column of each row the SQL selects, as text. */
    static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("test", DBRoute.log, sql)) {
            dataSet.forEachRemaining(row -> rows.add(row.getString(0)));
        }
        return rows;
    }
}
