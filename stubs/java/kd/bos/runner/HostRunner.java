// The host runner, the program's start: it plays the platform and the user. It reads commands,
// one a line, from the file named on the command line or from standard input, runs them against
// the platform stand-in and prints what the user would see. The README lists the commands.
package kd.bos.runner;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class HostRunner {
    /** The commands that reach a page as a user request. */
    private static final List<String> REQUESTS = java.util.Arrays.asList("set", "click", "item", "op", "f7", "pick",
        "select", "dblclick", "link", "answer", "upload", "remove", "event", "tab", "node", "drag", "search", "progress");

    private final Platform platform;

    public HostRunner(Platform platform) {
        this.platform = platform;
    }

    public static void main(String[] args) throws IOException {
        Reader reader = args.length > 0
                ? new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        new HostRunner(Platform.get()).run(new BufferedReader(reader));
    }

    public void run(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            run(line);
        }
    }

    /** Runs one command, then binds the pages it updated again; a failure is printed and the next command runs. */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        platform.say("> " + line);
        try {
            command(line, split(line), platform.current());
        } catch (RuntimeException e) {
            platform.say("error: " + describe(e));
        }
        try {
            platform.updated();
        } catch (RuntimeException e) {
            platform.say("error: " + describe(e));
        }
    }

    private void command(String line, List<String> words, FormView view) {
        String name = words.get(0);
        if (REQUESTS.contains(name)) {
            platform.request(view);
        }
        switch (name) {
            case "in":
                FormView inner = platform.embedded(view, words.get(1));
                if (inner == null) {
                    platform.say("no page is shown in " + words.get(1) + " of " + view.getMeta().id);
                    return;
                }
                command(line, words.subList(2, words.size()), inner);
                break;
            case "data":
                DynamicObject record = platform.record(words.get(1), JSON.parseObject(line.substring(line.indexOf('{'))));
                platform.store().save(words.get(1), record);
                platform.say("stored " + words.get(1) + " #" + record.getPkValue());
                break;
            case "user":
                RequestContext.get().setUserId(Long.parseLong(words.get(1)));
                break;
            case "open":
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(words.get(1));
                for (String pair : words.subList(2, words.size())) {
                    String[] kv = pair.split("=", 2);
                    if ("pk".equals(kv[0])) {
                        parameter.setPkId(Long.valueOf(kv[1]));
                    } else {
                        parameter.setCustomParam(kv[0], param(kv[1]));
                    }
                }
                platform.open(parameter, view, null);
                break;
            case "set":
                Object value = words.get(2).startsWith("text:") ? shown(view, words.get(2).substring(5)) : parse(words.get(2));
                if (words.size() > 3) {
                    view.getModel().setValue(words.get(1), value, Integer.parseInt(words.get(3)));
                } else {
                    view.getModel().setValue(words.get(1), value);
                }
                break;
            case "click":
                Control control = view.getControl(words.get(1));
                if (control.getClickListeners().isEmpty()) {
                    platform.say("nothing listens to clicks on " + words.get(1));
                }
                Map<String, Object> params = new HashMap<>();
                for (String pair : words.subList(2, words.size())) {
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], param(kv[1]));
                }
                for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                    listener.click(params.isEmpty() ? new EventObject(control) : new ClickEvent(control, params));
                }
                break;
            case "remove":
                platform.removeAttachment(view, words.get(1), words.get(2));
                break;
            case "f7":
                f7(view, words.get(1));
                break;
            case "pick":
                pick(view, words.get(1), words.subList(2, words.size()));
                break;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setFormId(words.get(1));
                for (String pair : words.subList(2, words.size())) {
                    String[] kv = pair.split("=", 2);
                    list.setCustomParam(kv[0], param(kv[1]));
                }
                platform.openList(list, view);
                break;
            case "select":
                if (!(view instanceof ListView)) {
                    int[] rows = new int[words.size() - 2];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = Integer.parseInt(words.get(i + 2));
                    }
                    EntryGrid grid = view.getControl(words.get(1));
                    grid.selectRows(rows, rows.length == 0 ? 0 : rows[rows.length - 1]);
                    break;
                }
                List<Object> ids = new ArrayList<>();
                for (String id : words.subList(1, words.size())) {
                    ids.add(parse(id));
                }
                platform.select(view, ids);
                break;
            case "link":
                platform.hyperlink(view, words.get(1), Integer.parseInt(words.get(2)));
                break;
            case "dblclick":
                platform.doubleClick((ListView) view, parse(words.get(1)));
                break;
            case "op":
                OperationResult result = view.invokeOperation(words.get(1));
                platform.say("result " + (result.isSuccess() ? "success" : "failure") + (result.getMessage() == null ? "" : ": " + result.getMessage()));
                break;
            case "item":
                platform.itemClick(view, words.get(1), words.get(2));
                break;
            case "answer":
                platform.answer(view, MessageBoxResult.valueOf(words.get(1)));
                break;
            case "upload":
                platform.upload(view, words.get(1), words.get(2));
                break;
            case "event":
                platform.customEvent(view, words.get(1), words.get(2), words.size() > 3 ? String.join(" ", words.subList(3, words.size())) : null);
                break;
            case "tab":
                platform.tab(view, words.get(1), words.get(2));
                break;
            case "node":
                platform.node(view, words.get(1), words.get(2));
                break;
            case "drag":
                platform.drag(view, words.get(1), words.get(2), words.get(3));
                break;
            case "search":
                platform.search(view, words.get(1), words.size() > 2 ? words.get(2) : "");
                break;
            case "progress":
                platform.progress(view, words.get(1));
                break;
            case "close":
                view.close();
                break;
            case "show":
                show(view);
                break;
            case "store":
                for (DynamicObject stored : platform.store().all(words.get(1))) {
                    platform.say(Platform.format(stored));
                }
                break;
            default:
                platform.say("unknown command " + name);
        }
    }

    /** Chooses records in a field's picker: the value is set, then afterF7Select fires. */
    private void pick(FormView view, String field, List<String> ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String id : ids) {
            rows.add(new ListSelectedRow(parse(id)));
        }
        view.getModel().setValue(field, ids.size() == 1 ? parse(ids.get(0)) : rows.getPrimaryKeyValues());
        Control control = view.getControl(field);
        if (control instanceof BasedataEdit) {
            for (AfterF7SelectListener listener : ((BasedataEdit) control).getAfterF7SelectListeners()) {
                listener.afterF7Select(new AfterF7SelectEvent(control, rows));
            }
        }
    }

    private void f7(FormView view, String field) {
        BasedataEdit edit = view.getControl(field);
        ListShowParameter parameter = new ListShowParameter();
        String refEntity = view.getMeta().refEntity(field);
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(refEntity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, () -> field, parameter, -1);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            platform.say("picker for " + field + " cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        platform.say("picker for " + field + " (" + refEntity + "), filter " + filters);
        List<String> choices = new ArrayList<>();
        for (DynamicObject row : platform.store().all(refEntity)) {
            boolean pass = true;
            for (QFilter filter : filters) {
                pass &= filter.test(row);
            }
            if (pass) {
                choices.add("#" + row.getPkValue() + (row.get("name") == null ? "" : "(" + row.get("name") + ")"));
            }
        }
        platform.say("choices: " + choices);
    }

    private void show(FormView view) {
        platform.say("page " + view.getMeta().id + " " + view.getFormShowParameter().getCustomParams());
        platform.say("model " + Platform.format(view.getModel().getDataEntity()));
        for (Map.Entry<String, Map<String, Object>> state : view.getStates().entrySet()) {
            if (!state.getValue().isEmpty()) {
                platform.say("control " + state.getKey() + " " + state.getValue());
            }
        }
        for (String message : view.getMessages()) {
            platform.say("shown " + message);
        }
        List<String> pages = new ArrayList<>();
        for (FormView open : platform.openViews()) {
            pages.add(open.getMeta().id);
        }
        platform.say("open pages " + pages);
    }

    /** A custom parameter: 12L is a Long, json:VALUE the JSON value (true, 3, [..], {..}), else the text. */
    static Object param(String text) {
        if (text.startsWith("json:")) {
            return JSON.parse(text.substring(5));
        }
        return text.matches("-?\\d{1,18}L") ? (Object) Long.valueOf(text.substring(0, text.length() - 1)) : text;
    }

    /** The texts a page shows in these controls (KEY+KEY...), joined, as a user reads them. */
    private static String shown(FormView view, String keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys.split("\\+")) {
            Object shown = view.state(key).get("text");
            text.append(shown == null ? "" : shown);
        }
        return text.toString();
    }

    /** A typed value: null, a whole number (one with a leading zero stays text), or the text itself. */
    static Object parse(String text) {
        if ("null".equals(text)) {
            return null;
        }
        return text.matches("-?([1-9]\\d{0,17}|0)") ? (Object) Long.valueOf(text) : text;
    }

    /** Words split at spaces; "double quotes" keep spaces inside a word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"' && (quoted || word.length() == 0 || word.charAt(word.length() - 1) == '=')) {
                quoted = !quoted;
                any = true;
                continue;
            }
            if (c == ' ' && !quoted) {
                if (word.length() > 0 || any) {
                    words.add(word.toString());
                }
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0 || any) {
            words.add(word.toString());
        }
        return words;
    }

    private static String describe(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StackTraceElement[] trace = root.getStackTrace();
        String where = trace.length > 0 ? " at " + trace[0].getClassName() + "." + trace[0].getMethodName() + ":" + trace[0].getLineNumber() : "";
        return root + where;
    }
}
