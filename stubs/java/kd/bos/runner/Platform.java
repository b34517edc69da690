// Part of the platform stand-in: the one running platform. It holds the store and the form
// metadata, opens pages with their plug-ins and fires the events in the platform's order, closes
// them with their callbacks, and writes what the user would see.
package kd.bos.runner;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class Platform {
    private static Platform instance = new Platform();

    private final Store store = new Store();
    private final Map<String, FormMeta> metas = new HashMap<>();
    private final List<FormView> open = new ArrayList<>();
    private final FormView home;
    private PrintStream out = System.out;
    private int pages;

    private Platform() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("home");
        parameter.setPageId("home");
        home = new FormView(meta("home"), parameter, null);
        home.setModel(new FormDataModel(home, meta("home"), new DynamicObject(new DynamicObjectType("home"))));
    }

    public static Platform get() {
        return instance;
    }

    /** A fresh platform: an empty store and no open pages. */
    public static Platform reset() {
        instance = new Platform();
        return instance;
    }

    public Store store() {
        return store;
    }

    public FormMeta meta(String formId) {
        return metas.computeIfAbsent(formId, FormMeta::new);
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    public void say(String line) {
        out.println(line);
    }

    /** The main page, the parent of the pages the user opens first. */
    public FormView home() {
        return home;
    }

    /** The page the user is on: the last one opened that is still open. */
    public FormView current() {
        return open.isEmpty() ? home : open.get(open.size() - 1);
    }

    public List<FormView> openViews() {
        return open;
    }

    /** Opens a page from its parent: a stored record when pk is given, else new data. */
    public FormView open(FormShowParameter parameter, FormView parent, Object pk) {
        FormMeta meta = meta(parameter.getFormId());
        parameter.setPageId(parameter.getFormId() + "-" + (++pages));
        parameter.setParentPageId(parent.getPageId());
        FormView view = new FormView(meta, parameter, parent);
        view.setModel(new FormDataModel(view, meta, store.newRecord(meta.entity)));
        for (String name : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the plug-in " + name, e);
            }
        }
        open.add(view);
        say("opened " + meta.id + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams())
                + " from " + parent.getFormShowParameter().getFormId()
                + (meta.found ? "" : " (no metadata: an empty page)"));
        EventObject event = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(event);
        }
        DynamicObject stored = pk == null ? null : store.load(meta.entity, pk);
        if (stored != null) {
            ((FormDataModel) view.getModel()).setDataEntity(stored);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterLoadData(event);
            }
        } else {
            if (pk != null) {
                say("no " + meta.entity + " record " + pk + ": a new one opens");
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCreateNewData(event);
            }
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(event);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(event);
        }
        return view;
    }

    /** Closes a page: beforeClosed may cancel; then the opener's close callback gets the return data. */
    public void close(FormView view) {
        if (view.isClosed() || view == home) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            say("[" + view.getMeta().id + "] stays open");
            return;
        }
        view.setClosed(true);
        open.remove(view);
        say("closed " + view.getMeta().id + (view.getReturnData() == null ? "" : " returning " + format(view.getReturnData())));
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack == null || parent.isClosed()) {
            return;
        }
        for (AbstractFormPlugin plugin : parent.getPlugins()) {
            if (plugin == callBack.getPlugin() || plugin.getClass().getName().equals(callBack.getPlugin())) {
                plugin.closedCallBack(new ClosedCallBackEvent(plugin, callBack.getActionId(), view.getReturnData()));
            }
        }
    }

    /**
     * A record of an entity from JSON: an object with an id alone is a reference, an array of
     * objects an entry, a text like 2026-01-31 (or today, today+3, today-1) a date.
     */
    public DynamicObject record(String entity, JSONObject json) {
        FormMeta meta = meta(store.table(entity));
        DynamicObject record = store.newRecord(entity);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            record.set(field.getKey(), value(meta, field.getKey(), field.getValue()));
        }
        return record;
    }

    private Object value(FormMeta meta, String name, Object value) {
        if (value instanceof JSONObject) {
            String refEntity = meta.refEntity(name);
            DynamicObject inner = new DynamicObject(new DynamicObjectType(refEntity == null ? name : refEntity));
            for (Map.Entry<String, Object> field : ((JSONObject) value).entrySet()) {
                inner.set(field.getKey(), value(meta, field.getKey(), field.getValue()));
            }
            return inner;
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (JSONArray) value) {
                rows.add((DynamicObject) value(meta, name, row));
            }
            return rows;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String) {
            Date date = parseDate((String) value);
            return date != null ? date : value;
        }
        return value;
    }

    /** A date from yyyy-MM-dd[ HH:mm[:ss]], or today[+N|-N] for N days from today at 00:00; else null. */
    public static Date parseDate(String text) {
        if (text.matches("today([+-]\\d+)?")) {
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            day.add(Calendar.DATE, text.length() > 5 ? Integer.parseInt(text.substring(5).replace("+", "")) : 0);
            return day.getTime();
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (text.length() == pattern.length() && text.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                try {
                    return new SimpleDateFormat(pattern).parse(text);
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** A value as the runner prints it: a reference by id and name, a date by day (and time). */
    public static String format(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<String, Object> field : record.values().entrySet()) {
                Object inner = field.getValue();
                String shown = inner instanceof DynamicObject ? refText((DynamicObject) inner) : format(inner);
                text.append(text.length() > 1 ? ", " : "").append(field.getKey()).append('=').append(shown);
            }
            return text.append('}').toString();
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(format(row));
            }
            return rows.toString();
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return String.valueOf(value);
    }

    private static String refText(DynamicObject ref) {
        Object name = ref.get("name");
        return "#" + ref.getPkValue() + (name == null ? "" : "(" + name + ")");
    }
}
