/*
 * The example: plays the user of the log forms at the console, one action a line (or a program
 * argument), and prints what the view shows after each: the list's rows and total, tips, the forms
 * it opened with their parameters, hidden controls, and whether it closed. It does the host's part
 * and no more. The actions:
 *   lang en_US                     the request's language
 *   tenant ID                      the request's tenant
 *   open FORM [key=value ...]      open a form from the main page, with custom parameters
 *   set FIELD VALUE                set a field of the form
 *   click KEY | item KEY | op KEY  click a button, click a toolbar item, run an operation
 *   select PK ...                  select list rows
 *   search FILTER ...              search with filters: f=v, f>=v, f<=v, f=from..to, f1,f2~words
 *   next | prev | page N | rows N  go to the next, previous or Nth page, or show N rows a page
 *   chat                           send the list a chat event
 *   sql STATEMENT                  put input rows into the database
 *   config KEY [VALUE]             change (or clear) a setting of the configuration centre
 *   es                             start the Elasticsearch node on loopback, point the tenant at it
 *   doc JSON                       put a log document into the tenant's newest log index
 */
package kd.bos.log.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.log.utils.EsSearchPluginCacheUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

public class LogConsole {
    private static final Pattern FILTER = Pattern.compile("([\\w.,]+)(>=|<=|=|~)(.*)");
    private static ElasticsearchClusterRunner runner;
    private final FormView main;
    private FormView view;

    public LogConsole() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("main");
        main = FormView.create(parameter, null);
        view = main;
    }

    public static void main(String[] args) throws Exception {
        LogConsole console = new LogConsole();
        List<String> actions = args.length > 0 ? Arrays.asList(args)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList();
        for (String action : actions) {
            System.out.println("> " + action);
            try {
                System.out.println(console.act(action));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        if (runner != null) {
            runner.close();
        }
    }

    /** The view the next action goes to: the form opened last, or the page under a closed dialog. */
    public FormView view() {
        return view;
    }

    public ListView list() {
        return (ListView) view;
    }

    /** Runs one action and returns what the view shows after it. */
    public String act(String action) throws Exception {
        String[] words = action.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] pair = rest.split("\\s+", 2);
        String second = pair.length > 1 ? pair[1] : null;
        FormView acting = words[0].equals("open") ? main : view;
        int shown = acting.getShownForms().size();
        switch (words[0]) {
            case "lang" -> RequestContext.get().setLang(Lang.valueOf(rest));
            case "tenant" -> RequestContext.get().setTenantId(rest);
            case "open" -> main.showForm(parameter(rest));
            case "set" -> view.getModel().setValue(pair[0], second);
            case "click" -> view.click(rest);
            case "item" -> view.itemClick(rest);
            case "op" -> view.doOperation(rest);
            case "select" -> list().select(Arrays.stream(rest.split("\\s+")).map(LogConsole::value).toArray());
            case "search" -> list().search(filters(rest));
            case "next" -> list().page(state().getCurrentPageIndex() + 1, state().getPageRows());
            case "prev" -> list().page(state().getCurrentPageIndex() - 1, state().getPageRows());
            case "page" -> list().page(Integer.parseInt(rest), state().getPageRows());
            case "rows" -> list().page(1, Integer.parseInt(rest));
            case "chat" -> {
                return "chat " + (list().chat() ? "cancelled" : "sent");
            }
            case "sql" -> DB.execute(DBRoute.log, rest);
            case "config" -> ConfigurationUtil.setString(pair[0], second == null ? "" : second);
            case "es" -> startElasticsearch();
            case "doc" -> putDocument(JSON.parseObject(rest));
            default -> throw new IllegalArgumentException("unknown action " + words[0]);
        }
        String out = "";
        if (view.isClosed()) {
            out = view.getPageId() + " closed\n";
            view = (FormView) main.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        } else if (acting.getShownForms().size() > shown) {
            FormShowParameter opened = acting.getShownForms().get(acting.getShownForms().size() - 1);
            if (EntityMetadataCache.getForm(opened.getFormId()) != null) {
                view = (FormView) main.getViewNoPlugin(opened.getPageId());
            }
        }
        return out + show(view);
    }

    private AbstractGrid.GridState state() {
        return ((BillList) list().getControl("billlistap")).getEntryState();
    }

    private static String show(FormView shown) {
        StringBuilder out = new StringBuilder("[" + shown.getPageId() + "]");
        if (shown instanceof ListView list) {
            out.append(" total ").append(list.getTotal());
            list.getRows().forEach(row -> out.append("\n  ").append(row));
        } else if (!shown.getValues().isEmpty()) {
            out.append(" ").append(shown.getValues());
        }
        shown.getTips().forEach(tip -> out.append("\n  tip: ").append(tip));
        shown.getShownForms().forEach(form -> out.append("\n  opened: ").append(form));
        if (!shown.getHidden().isEmpty()) {
            out.append("\n  hidden: ").append(shown.getHidden());
        }
        if (shown.isActivated()) {
            out.append("\n  activated");
        }
        return out.toString();
    }

    private static FormShowParameter parameter(String words) {
        FormShowParameter parameter = new FormShowParameter();
        String[] parts = words.split("\\s+");
        parameter.setFormId(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            parameter.setCustomParam(parts[i].split("=", 2)[0], parts[i].split("=", 2)[1]);
        }
        return parameter;
    }

    private static List<QFilter> filters(String words) throws ParseException {
        List<QFilter> filters = new ArrayList<>();
        for (String word : words.isBlank() ? new String[0] : words.split("\\s+")) {
            Matcher m = FILTER.matcher(word);
            if (!m.matches()) {
                throw new IllegalArgumentException("not a filter: " + word);
            }
            String[] range = m.group(3).split("\\.\\.");
            if (m.group(2).equals("~")) {
                filters.add(new QFilter(m.group(1), "ftlike", m.group(3)));
            } else if (range.length == 2) {
                filters.add(new QFilter(m.group(1), ">=", value(range[0])).and(new QFilter(m.group(1), "<=", value(range[1]))));
            } else {
                filters.add(new QFilter(m.group(1), m.group(2), value(m.group(3))));
            }
        }
        return filters;
    }

    /** A word as a value: a date (yyyy-MM-dd or yyyy-MM-ddTHH:mm:ss), a number, or the text. */
    private static Object value(String word) {
        try {
            if (word.matches("\\d{4}-\\d{2}-\\d{2}(T.*)?")) {
                return new SimpleDateFormat(word.contains("T") ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd").parse(word);
            }
            return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : word;
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Starts one Elasticsearch node on loopback, on a free port, and points the tenant's config at it. */
    private static void startElasticsearch() throws Exception {
        if (runner == null) {
            ElasticsearchClusterRunner node = new ElasticsearchClusterRunner();
            node.onBuild((index, settings) -> settings.put("network.host", "127.0.0.1"))
                    .build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).clusterName("kdlog-example")
                            .basePath(Files.createTempDirectory("kdlog-es").toString()).disableESLogger());
            node.ensureYellow();
            runner = node;
        }
        JSONObject es = new JSONObject();
        es.put("host", "127.0.0.1");
        es.put("port", runner.node().settings().get("http.port"));
        es.put("userName", "");
        es.put("passwd", "");
        es.put("schema", "http");
        es.put("indexTep", "kdlog_" + RequestContext.get().getTenantId() + "_" + RequestContext.get().getAccountId() + "_*");
        JSONObject data = new JSONObject();
        data.put("logEs", es);
        data.put("logEsIndexStrategy", JSON.parseObject("{\"time\":\"1M\"}"));
        ConfigurationUtil.setString("mc.tenant." + RequestContext.get().getTenantId() + ".data", data.toJSONString());
    }

    /** Puts the document under its id into the newest index that t_log_index records. */
    private static void putDocument(JSONObject doc) {
        String index = EsSearchPluginCacheUtils.getEsConfig().getProperty("index").split(",")[0];
        runner.insert(index, "_doc", doc.getString("id"), doc.toJSONString());
        runner.refresh();
    }
}
