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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.url.UrlService;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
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
    private final Map<String, MainEntityType> entityTypes = new HashMap<>();
    private final Map<String, Map<String, String>> pageCaches = new HashMap<>();
    private final Map<String, Map<String, String>> appCaches = new HashMap<>();
    private final Map<String, Integer> numbers = new HashMap<>();
    private final List<FormView> open = new ArrayList<>();
    private final List<FormView> opening = new ArrayList<>();
    private final List<FormView> binding = new ArrayList<>();
    private final Set<FormView> updated = new LinkedHashSet<>();
    private final Map<FormView, List<FormShowParameter>> pending = new HashMap<>();
    private final FormView home;
    private PrintStream out = System.out;

    private Platform() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("home");
        parameter.setPageId("home");
        home = new FormView(meta("home"), parameter, null);
        home.setModel(new BillModel(home, meta("home"), new DynamicObject(new DynamicObjectType("home"))));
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

    /** The entity type of an entity, with the fields its metadata names. */
    public MainEntityType entityType(String entity) {
        String table = store.table(entity);
        MainEntityType type = entityTypes.get(table);
        if (type == null) {
            type = new MainEntityType(table);
            entityTypes.put(table, type);
            FormMeta meta = meta(table);
            type.registerSimpleProperty(named(new LongProp(), "id"));
            for (String field : meta.fields.keySet()) {
                String kind = String.valueOf(meta.kind(field));
                if ("ref".equals(kind)) {
                    BasedataProp ref = named(new BasedataProp(), field);
                    ref.setBaseEntityId(meta.refEntity(field));
                    ref.setComplexType(entityType(meta.refEntity(field)));
                    type.registerComplexProperty(ref);
                } else if ("entry".equals(kind)) {
                    type.registerCollectionProperty(named(new DynamicCollectionProperty(), field));
                } else {
                    type.registerSimpleProperty(named("date".equals(kind) ? new DateProp()
                            : "locale".equals(kind) ? new MuliLangTextProp() : "boolean".equals(kind) ? new BooleanProp()
                            : "int".equals(kind) ? new IntegerProp() : "long".equals(kind) ? new LongProp() : new TextProp(), field));
                }
            }
        }
        return type;
    }

    private static <T extends DynamicProperty> T named(T property, String name) {
        property.setName(name);
        return property;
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
        for (int i = open.size() - 1; i >= 0; i--) {
            if (!open.get(i).isEmbedded()) {
                return open.get(i);
            }
        }
        return home;
    }

    /** The page shown in container key of a page, or null. */
    public FormView embedded(FormView parent, String key) {
        for (FormView view : open) {
            if (view.getParentView() == parent && view.isEmbedded() && key.equals(view.getFormShowParameter().getOpenStyle().getTargetKey())) {
                return view;
            }
        }
        return null;
    }

    public List<FormView> openViews() {
        return open;
    }

    /** An open page by its page id, or null. */
    public FormView view(String pageId) {
        if (home.getPageId().equals(pageId)) {
            return home;
        }
        for (FormView view : open) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    /** The page cache of a page id. */
    public Map<String, String> pageCache(String pageId) {
        return pageCaches.computeIfAbsent(String.valueOf(pageId), id -> new HashMap<>());
    }

    /** The next number of a numbering: the prefix and a six-digit counter, taken or only read. */
    public String nextNumber(String numbering, String prefix, boolean take) {
        int next = numbers.getOrDefault(numbering, 0) + 1;
        if (take) {
            numbers.put(numbering, next);
        }
        return (prefix == null ? "" : prefix) + String.format("%06d", next);
    }

    /** The application cache of an app id. */
    public Map<String, String> appCache(String appId) {
        return appCaches.computeIfAbsent(appId, id -> new HashMap<>());
    }

    private void plugins(FormView view, List<String> names) {
        for (String name : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the plug-in " + name, e);
            }
        }
    }

    private void opened(FormView view, FormView parent) {
        FormShowParameter parameter = view.getFormShowParameter();
        parameter.setParentPageId(parent.getPageId());
        parameter.setParentFormId(parent.getMeta().id);
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            String target = String.valueOf(parameter.getOpenStyle().getTargetKey());
            FormView before = embedded(parent, target);
            if (before != null) {
                // no longer shown, but not closed: the dialogs it opened still call it back
                dropEmbedded(before);
                open.remove(before);
            }
            view.setEmbedded(true);
        }
        open.add(view);
        say("opened " + view.getMeta().id + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams())
                + " from " + parent.getMeta().id + (view.getMeta().found ? "" : " (no metadata: an empty page)"));
    }

    /**
     * Opens a page from its parent: a stored record when pk is given, else new data. A page shown
     * into a container of a page that is still opening opens right after that page's afterBindData.
     */
    public FormView open(FormShowParameter parameter, FormView parent, Object pk) {
        if (parameter instanceof ListShowParameter && !(parameter instanceof BillShowParameter)) {
            return openList((ListShowParameter) parameter, parent);
        }
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && opening.contains(parent)) {
            pending.computeIfAbsent(parent, p -> new ArrayList<>()).add(parameter);
            return null;
        }
        FormMeta meta = meta(parameter.getFormId());
        if (pk == null && parameter instanceof BillShowParameter) {
            pk = ((BillShowParameter) parameter).getPkId();
        }
        FormView view = new BillView(meta, parameter, parent);
        view.setModel(new BillModel(view, meta, store.newRecord(meta.entity)));
        plugins(view, meta.plugins);
        opened(view, parent);
        opening.add(view);
        EventObject event = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(event);
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, entityType(meta.entity));
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            ((FormDataModel) view.getModel()).setDataEntity(new DynamicObject(typeArgs.getNewEntityType()));
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.loadCustomControlMetas(metas);
        }
        for (Map<String, Object> item : metas.getItems()) {
            view.updateControlMetadata(String.valueOf(item.get(item.containsKey("key") ? "key" : "id")), item);
        }
        DynamicObject stored = pk == null || "".equals(pk.toString()) || "0".equals(pk.toString()) ? null : store.load(meta.entity, pk);
        if (stored != null) {
            ((FormDataModel) view.getModel()).setDataEntity(stored);
            parameter.setStatus(parameter.getStatus() == OperationStatus.ADDNEW ? OperationStatus.EDIT : parameter.getStatus());
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterLoadData(event);
            }
        } else {
            if (pk != null && !"0".equals(pk.toString())) {
                say("no " + meta.entity + " record " + pk + ": a new one opens");
            }
            BizDataEventArgs data = new BizDataEventArgs(view);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.createNewData(data);
            }
            if (data.getDataEntity() instanceof DynamicObject) {
                ((FormDataModel) view.getModel()).setDataEntity((DynamicObject) data.getDataEntity());
            }
            view.getModel().beginInit();
            for (Map.Entry<String, String> value : meta.defaults.entrySet()) {
                view.getModel().setValue(value.getKey(), value.getValue());
            }
            for (String field : meta.fields.keySet()) {
                if ("entry".equals(meta.kind(field)) && meta.refEntity(field) != null) {
                    for (int i = 0; i < Integer.parseInt(meta.refEntity(field)); i++) {
                        view.getModel().createNewEntryRow(field);
                    }
                }
            }
            view.getModel().endInit();
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCreateNewData(event);
            }
        }
        bind(view, event);
        opening.remove(view);
        for (FormShowParameter embedded : pending.getOrDefault(view, new ArrayList<>())) {
            open(embedded, view, null);
        }
        pending.remove(view);
        return view;
    }

    /** A page's update (updateView) takes effect once the request that asked for it has run; not while it binds. */
    public void update(FormView view) {
        if (!binding.contains(view)) {
            updated.add(view);
        }
    }

    /** After a request: binds the pages it updated again from their models (beforeBindData, afterBindData). */
    public void updated() {
        while (!updated.isEmpty()) {
            FormView view = updated.iterator().next();
            updated.remove(view);
            if (!view.isClosed()) {
                bind(view, new EventObject(view));
            }
        }
    }

    private void bind(FormView view, EventObject event) {
        if (binding.contains(view)) {
            return;
        }
        binding.add(view);
        try {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.beforeBindData(event);
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterBindData(event);
            }
            if (view.getMeta().billFormId != null && !(view instanceof ListView)) {
                loadBillLists(view);
            }
        } finally {
            binding.remove(view);
        }
    }

    /** Opens the list page of an entity (or a form showing a list) with its list plug-ins. */
    public ListView openList(ListShowParameter parameter, FormView parent) {
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId(parameter.getFormId());
        }
        if (parameter.getFormId() == null) {
            parameter.setFormId(parameter.getBillFormId());
        }
        FormMeta own = meta(parameter.getFormId());
        FormMeta meta = own.found ? own : meta(parameter.getBillFormId());
        ListView view = new ListView(meta, parameter, parent);
        view.setModel(new BillModel(view, meta, store.newRecord(parameter.getBillFormId())));
        plugins(view, !meta.listPlugins.isEmpty() ? meta.listPlugins : meta(parameter.getBillFormId()).listPlugins);
        opened(view, parent);
        EventObject event = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(event);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) plugin).initializeTree(event);
            }
        }
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : meta.filters) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFieldName(field);
            columns.add(column);
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(view, new FilterContainerInitEvent(columns));
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            ((AbstractListPlugin) plugin).filterContainerInit(init);
        }
        view.setFilterColumns(columns);
        loadList(view);
        bind(view, event);
        return view;
    }

    /** Loads a list's rows: its filters, columns and data provider, then each cell's format. */
    public void loadList(ListView view) {
        FormMeta meta = view.getMeta();
        String entity = store.table(view.getBillFormId());
        List<QFilter> filters = new ArrayList<>(view.getTreeFilters());
        filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        for (FilterColumn column : view.getFilterColumns()) {
            List<Object> defaults = ((CommonFilterColumn) column).getDefaultValues();
            if (defaults != null && !defaults.isEmpty()) {
                // a reference's column (x.name, x.number) filters by the ids of the chosen records
                String field = column.getFieldName().replaceAll("\\.(name|number)$", "");
                filters.add(new QFilter(field, QCP.in, defaults));
            }
        }
        SetFilterEvent filterEvent = new SetFilterEvent(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            ((AbstractListPlugin) plugin).setFilter(filterEvent);
        }
        filters.addAll(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        List<IListColumn> columns = new ArrayList<>();
        for (String field : meta.columns) {
            ListColumn column = new ListColumn();
            column.setKey(field);
            column.setListFieldKey(field);
            columns.add(column);
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(view, columns);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            ((AbstractListPlugin) plugin).beforeCreateListColumns(columnArgs);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
        }
        for (IListColumn column : columns) {
            entityType(entity).ensure(column.getListFieldKey());
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(entity, filters, meta.joins);
        DynamicObjectCollection rows = provider.getData(0, 10000);
        view.setRows(rows);
        say("list " + meta.id + ": " + rows.size() + " rows" + (filters.isEmpty() ? "" : ", filter " + filters));
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("  #" + row.getPkValue());
            for (IListColumn column : columns) {
                String field = column.getListFieldKey();
                PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(field), row, row.get(field));
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    ((AbstractListPlugin) plugin).packageData(cell);
                }
                Object shown = cell.getFormatValue();
                line.append(' ').append(field).append('=').append(shown instanceof DynamicObject ? refText((DynamicObject) shown) : format(shown));
            }
            say(line.toString());
        }
    }

    /** Runs an operation of a page: beforeDoOperation may cancel it; afterDoOperation gets the result. */
    public OperationResult operate(FormView view, String key, OperateOption option) {
        if ("refresh".equals(key) && view instanceof ListView) {
            loadList((ListView) view);
            return new OperationResult();
        }
        if ("refresh".equals(key) && view.data().getLong("id") != 0L) {
            DynamicObject stored = store.load(view.getMeta().entity, view.data().getPkValue());
            if (stored != null) {
                ((FormDataModel) view.getModel()).setDataEntity(stored);
                bind(view, new EventObject(view));
            }
            return new OperationResult();
        }
        if ("refresh".equals(key)) {
            // a page with no stored record (a dynamic form) binds again
            bind(view, new EventObject(view));
            return new OperationResult();
        }
        FormOperate operate = new FormOperate(key, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            say("[" + view.getMeta().id + "] " + key + " cancelled");
            result.setSuccess(false);
            return result;
        }
        String formId = view instanceof ListView ? ((ListView) view).getBillFormId() : view.getMeta().id;
        String pkIds = option == null ? null : option.getVariableValue("opresource_pkids");
        DynamicObject[] records = !(view instanceof ListView) ? new DynamicObject[]{view.data()}
                : pkIds != null ? store.load(formId, JSON.parseArray(pkIds).toArray())
                : store.load(formId, ((ListView) view).getSelectedRows().getPrimaryKeyValues());
        String kind = meta(formId).ops.getOrDefault(key, view.getMeta().ops.getOrDefault(key, key));
        result = operation(formId, key, records);
        say("[" + view.getMeta().id + "] " + key + (result.isSuccess() ? " done" : " failed"));
        if ("submit".equals(kind)) {
            workflow(meta(formId), records);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /**
     * The stand-in operations of a form on records, by the type its metadata gives the operation
     * key (ops; the key itself where none): save stores them; submit, audit, unsubmit and unaudit
     * also set the status field (statusfield) to B, C, A, A, and status=X to X; set=F=V;G=W sets
     * those fields; delete removes them; any other operation does nothing.
     */
    public OperationResult operation(String formId, String key, DynamicObject[] records) {
        FormMeta meta = meta(formId);
        String entity = store.table(formId);
        String type = meta.ops.getOrDefault(key, key);
        OperationResult result = new OperationResult();
        Map<String, String> statuses = new HashMap<>();
        statuses.put("submit", "B");
        statuses.put("audit", "C");
        statuses.put("unsubmit", "A");
        statuses.put("unaudit", "A");
        if (type.startsWith("status=")) {
            statuses.put(type, type.substring("status=".length()));
        }
        for (DynamicObject record : records) {
            if ("delete".equals(type)) {
                store.delete(entity, record.getPkValue());
            } else if ("save".equals(type) || statuses.containsKey(type)) {
                if (statuses.containsKey(type)) {
                    record.set(meta.statusField, statuses.get(type));
                }
                store.save(entity, record);
            } else if (type.startsWith("set=")) {
                for (String assignment : type.substring("set=".length()).split(";")) {
                    String[] fieldValue = assignment.split("=", 2);
                    record.set(fieldValue[0], Kinds.value(meta(entity).kind(fieldValue[0]), meta(entity).refEntity(fieldValue[0]), fieldValue[1]));
                }
                store.save(entity, record);
            }
            result.getSuccessPkIds().add(record.getPkValue());
        }
        for (String registered : meta.opPlugins) {
            String[] opClass = registered.split(":", 2);
            if (opClass[0].equals(key)) {
                try {
                    AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(opClass[1]).getDeclaredConstructor().newInstance();
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(key, records));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create the operation plug-in " + opClass[1], e);
                }
            }
        }
        result.setBillCount(records.length);
        return result;
    }

    /** The user selects list rows (by primary key); the last one is the row clicked. */
    public void select(FormView view, List<Object> ids) {
        ListView list = (ListView) view;
        list.select(ids);
        if (!ids.isEmpty()) {
            ListRowClickEvent event = new ListRowClickEvent(list.getList(), list.getCurrentSelectedRowInfo());
            for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                ((AbstractListPlugin) plugin).listRowClick(event);
            }
        }
    }

    /** The user clicks a hyperlink cell of a list (or of a list control of the page). */
    public void hyperlink(FormView view, String field, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(view, field, row);
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            if (row < list.getRows().size()) {
                list.select(java.util.Collections.singletonList(list.getRows().get(row).getPkValue()));
            }
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list.getList(), field, row));
            for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
            if (!args.isCancel() && row < list.getRows().size()) {
                showBill(list, list.getRows().get(row).getPkValue());
            }
            return;
        }
        for (BillList list : view.controlsOf(BillList.class)) {
            list.selectRows(new int[]{row});
            for (HyperLinkClickListener listener : list.getHyperLinkClickListeners()) {
                listener.hyperLinkClick(new HyperLinkClickEvent(list, field, row));
            }
        }
    }

    /** The user double-clicks a list row: the bill opens unless a plug-in cancels it. */
    public void doubleClick(ListView list, Object id) {
        list.select(java.util.Collections.singletonList(id));
        ListRowClickEvent event = new ListRowClickEvent(list.getList(), list.getCurrentSelectedRowInfo());
        for (AbstractFormPlugin plugin : new ArrayList<>(list.getPlugins())) {
            ((AbstractListPlugin) plugin).listRowDoubleClick(event);
        }
        showBill(list, id);
    }

    private void showBill(ListView list, Object id) {
        BillShowParameter bill = meta(list.getBillFormId()).basedata ? new BaseShowParameter() : new BillShowParameter();
        bill.setFormId(list.getBillFormId());
        bill.setPkId(id);
        bill.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(list, bill);
        for (AbstractFormPlugin plugin : new ArrayList<>(list.getPlugins())) {
            ((AbstractListPlugin) plugin).beforeShowBill(event);
        }
        if (!event.isCancel()) {
            open(bill, list, null);
        }
    }

    /** The user clicks an item of a toolbar; an item bound to an operation (ops) then runs it. */
    public void itemClick(FormView view, String bar, String item) {
        ItemClickEvent event = new ItemClickEvent(view.getControl(bar), item);
        List<ItemClickListener> listeners = new ArrayList<>(view.getItemClickListeners(bar));
        for (ItemClickListener listener : view.getControl(bar).getItemClickListeners()) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        if (view instanceof ListView) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (!listeners.contains(plugin)) {
                    listeners.add(plugin);
                }
            }
        }
        if (listeners.isEmpty()) {
            say("nothing listens to items of " + bar);
        }
        for (ItemClickListener listener : new ArrayList<>(listeners)) {
            listener.itemClick(event);
        }
        if (view.getMeta().ops.containsKey(item)) {
            view.invokeOperation(item);
        }
    }

    /** The user uploads a file to an image or attachment control. */
    public void upload(FormView view, String key, String file) {
        String name = new java.io.File(file).getName();
        String path = "upload/" + store.genLongId() + "/" + name;
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            FileServiceFactory.getImageFileService().upload(new FileItem(name, path, in));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Control control = view.getControl(key);
        List<UploadListener> listeners = control instanceof Image ? ((Image) control).getUploadListeners()
                : control instanceof AttachmentPanel ? ((AttachmentPanel) control).getUploadListeners() : new ArrayList<>();
        Object uploaded = path;
        if (control instanceof AttachmentPanel) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", path);
            attachment.put("name", name);
            attachment.put("url", UrlService.getAttachmentFullUrl(path));
            uploaded = attachment;
        }
        say("uploaded " + name + " as " + path);
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(new UploadEvent(control, new Object[]{uploaded}, key));
        }
    }

    /** The user removes an uploaded attachment (by its uid) from an attachment control. */
    public void removeAttachment(FormView view, String key, String uid) {
        AttachmentPanel panel = view.getControl(key);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", uid);
        attachment.put("name", uid.substring(uid.lastIndexOf('/') + 1));
        for (UploadListener listener : new ArrayList<>(panel.getUploadListeners())) {
            listener.remove(new UploadEvent(panel, new Object[]{attachment}, key));
        }
    }

    /** A custom control raises an event (on a list page, the page is its source). */
    public void customEvent(FormView view, String key, String name, String args) {
        CustomEventArgs event = new CustomEventArgs(view instanceof ListView ? view : view.getControl(key), key, name, args);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.customEvent(event);
        }
    }

    /** The user selects a tab. */
    public void tab(FormView view, String key, String tabKey) {
        Tab tab = view.getControl(key);
        tab.activeTab(tabKey);
        for (TabSelectListener listener : new ArrayList<>(tab.getTabSelectListeners())) {
            listener.tabSelected(new TabSelectEvent(tab, tabKey));
        }
    }

    /** The user clicks a tree node: the tree's listeners, and on a tree list its filter. */
    public void node(FormView view, String key, String nodeId) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(list, nodeId);
            for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                if (plugin instanceof StandardTreeListPlugin) {
                    ((StandardTreeListPlugin) plugin).buildTreeListFilter(event);
                }
            }
            list.getTreeFilters().clear();
            list.getTreeFilters().addAll(event.getQFilters());
            loadList(list);
            return;
        }
        TreeView tree = view.getControl(key);
        String parentId = null;
        for (TreeNode root : tree.getNodes()) {
            TreeNode node = root.getTreeNode(nodeId, 20);
            if (node != null) {
                tree.focusNode(node);
                parentId = node.getParentid();
            }
        }
        for (TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            listener.treeNodeClick(new TreeNodeEvent(tree, parentId, nodeId));
        }
    }

    /** The user drags a tree node under another parent. */
    public void drag(FormView view, String key, String nodeId, String parentId) {
        TreeView tree = view.getControl(key);
        for (TreeNodeDragListener listener : new ArrayList<>(tree.getTreeNodeDragListeners())) {
            listener.treeNodeDragged(new TreeNodeDragEvent(tree, nodeId, parentId));
        }
    }

    /** The user searches in a search box. */
    public void search(FormView view, String key, String text) {
        Search search = view.getControl(key);
        for (SearchEnterListener listener : new ArrayList<>(search.getEnterListeners())) {
            listener.search(new SearchEnterEvent(search, text));
        }
    }

    /** A progress bar ticks. */
    public void progress(FormView view, String key) {
        ProgressBar bar = view.getControl(key);
        for (ProgresssListener listener : new ArrayList<>(bar.getProgressListeners())) {
            listener.onProgress(new ProgressEvent(bar));
        }
    }

    /** A submitted bill starts its workflow: the workflow plug-ins are notified with its id. */
    private void workflow(FormMeta meta, DynamicObject[] records) {
        for (String name : meta.workflow) {
            for (DynamicObject record : records) {
                try {
                    IWorkflowPlugin plugin = (IWorkflowPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                    AgentExecution execution = new AgentExecution(String.valueOf(record.getPkValue()));
                    plugin.notify(execution);
                    say("workflow " + meta.id + " #" + record.getPkValue() + " variables " + execution.getVariables());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create the workflow plug-in " + name, e);
                }
            }
        }
    }

    /** Loads the list controls of a page: the records of its billformid entity passing their filters. */
    private void loadBillLists(FormView view) {
        for (BillList list : view.controlsOf(BillList.class)) {
            SetFilterEvent event = new SetFilterEvent(list);
            for (SetFilterListener listener : new ArrayList<>(list.getSetFilterListeners())) {
                listener.setFilter(event);
            }
            List<QFilter> filters = new ArrayList<>(event.getQFilters());
            filters.addAll(event.getCustomQFilters());
            ListDataProvider provider = new ListDataProvider();
            provider.setQuery(view.getMeta().billFormId, filters, view.getMeta().joins);
            list.setRows(provider.getData(0, 10000));
            say("list " + list.getKey() + " of " + view.getMeta().id + ": " + list.getRows().size() + " rows, filter " + filters);
            for (DynamicObject row : list.getRows()) {
                say("  " + format(row));
            }
        }
    }

    /** A user request reaches a page: as the platform makes plug-ins per request, they initialize again. */
    public void request(FormView view) {
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.initialize();
        }
    }

    /** The user answers the page's message box. */
    public void answer(FormView view, MessageBoxResult answer) {
        ConfirmCallBackListener box = view.getMessageBox();
        if (box == null) {
            say("no message box is open");
            return;
        }
        view.setMessageBox(null);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, box.getCallBackId(), answer);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (box.getPlugin() == null || box.getPlugin() == plugin || plugin.getClass().getName().equals(box.getPlugin())) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** Removes an embedded page, and the pages embedded in it, without their events. */
    private void drop(FormView view) {
        view.setClosed(true);
        dropEmbedded(view);
        open.remove(view);
    }

    private void dropEmbedded(FormView parent) {
        for (FormView view : new ArrayList<>(open)) {
            if (view.getParentView() == parent && view.isEmbedded()) {
                drop(view);
            }
        }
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
        dropEmbedded(view);
        open.remove(view);
        if (view instanceof ListView && ((ListShowParameter) view.getFormShowParameter()).isLookUp() && view.getReturnData() == null) {
            ListSelectedRowCollection selection = ((ListView) view).getSelectedRows();
            view.returnDataToParent(selection.isEmpty() ? null : selection);
        }
        say("closed " + view.getMeta().id + (view.getReturnData() == null ? "" : " returning " + format(view.getReturnData())));
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack == null || parent.isClosed()) {
            return;
        }
        request(parent);
        for (AbstractFormPlugin plugin : new ArrayList<>(parent.getPlugins())) {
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
            Object value = value(meta, field.getKey(), field.getValue());
            String kind = meta.kind(field.getKey());
            record.set(field.getKey(), value instanceof DynamicObject || value instanceof DynamicObjectCollection
                    ? value : Kinds.value(kind, meta.refEntity(field.getKey()), value));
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
