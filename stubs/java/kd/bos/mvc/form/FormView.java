// Part of the platform stand-in: one open page. It holds the page's plug-ins, model, controls and
// their states, the messages shown to the user, the message box waiting for an answer and the
// data returned to the opener; opening, closing and operations go through the Platform.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Platform;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.ext.form.control.", "kd.bos.form.chart."};

    private final FormMeta meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private FormDataModel model;
    private Object returnData;
    private ConfirmCallBackListener messageBox;
    private boolean closed;
    private boolean embedded;

    public FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(FormDataModel model) {
        this.model = model;
    }

    public Map<String, Map<String, Object>> getStates() {
        return states;
    }

    /** The state the page keeps for one control: text, visible, enabled, mustinput ... */
    public Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public List<String> getMessages() {
        return messages;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /** Whether the page is shown inside a container of its parent (ShowType.InContainer). */
    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    /** The message box waiting for the user's answer, or null. */
    public ConfirmCallBackListener getMessageBox() {
        return messageBox;
    }

    public void setMessageBox(ConfirmCallBackListener messageBox) {
        this.messageBox = messageBox;
    }

    public void addItemClickListener(String barKey, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(barKey, k -> new ArrayList<>()).add(listener);
    }

    public List<ItemClickListener> getItemClickListeners(String barKey) {
        return itemClickListeners.getOrDefault(barKey, new ArrayList<>());
    }

    /** Shows the user a message of the given kind and keeps it on the page. */
    public void say(String kind, String text) {
        messages.add(kind + ": " + text);
        Platform.get().say("[" + meta.id + "] " + kind + ": " + text);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.onGetControl(args);
            }
            control = args.getControl() != null ? args.getControl() : newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            for (String item : meta.items.getOrDefault(key, "").split(";")) {
                if (!item.isEmpty()) {
                    ((Container) control).getItems().add(getControl(item));
                }
            }
        }
        return (T) control;
    }

    private Control newControl(String key) {
        String type = meta.controls.get(key);
        if (type == null || type.isEmpty()) {
            String kind = meta.kind(key);
            if ("ref".equals(kind)) {
                return new BasedataEdit();
            }
            if ("mulref".equals(kind)) {
                return new MulBasedataEdit();
            }
            if ("date".equals(kind)) {
                return new DateEdit();
            }
            return meta.fields.containsKey(key) ? new FieldEdit() : new Control();
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control type " + type + " for " + key);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return meta.id;
    }

    @Override
    public String getEntityId() {
        return meta.entityId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Platform.get().view(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IDataModel.class) {
            return (T) model;
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                // Records the action as a message on the page, while the platform sends it to the
                // client.
                @Override
                public void addAction(String action, Object value) {
                    say("client " + action, String.valueOf(value));
                }

                // Does nothing in this stub, while the platform calls the named method on the
                // control in the client.
                @Override
                public void invokeControlMethod(String key, String method, Object... args) {
                }
            };
        }
        if (type == IFormController.class) {
            return (T) new IFormController(this);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        Platform.get().open(showParameter, this, null);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        Platform.get().close(this);
    }

    @Override
    public void updateView() {
        Platform.get().say("[" + meta.id + "] refreshed");
        Platform.get().update(this);
    }

    /**
     * Does nothing in this stub, while the platform sends that control's current value and state
     * to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Does nothing in this stub, while the platform sends the given page's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Does nothing in this stub, while the platform stores the show parameter, with its changes,
     * in the page's cache.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(key).putAll(metadata);
        state(key).remove("key");
    }

    /** Registers a control made by the platform under its key. */
    protected void index(Control control) {
        controls.put(control.getKey(), control);
    }

    /** Registers runtime controls (built from metadata) so that the page finds them by key. */
    @Override
    public void createControlIndex(List<?> items) {
        for (Object item : items) {
            Control control = (Control) item;
            OnGetControlArgs args = new OnGetControlArgs(this, control.getKey());
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.onGetControl(args);
            }
            if (args.getControl() != null && args.getControl() != control) {
                args.getControl().setKey(control.getKey());
                control = args.getControl();
            }
            control.setView(this);
            Control before = controls.put(control.getKey(), control);
            if (before != null && before != control) {
                control.takeListeners(before);
            }
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    /** The page's controls of a type, among those looked up so far and those the metadata names. */
    public <T extends Control> List<T> controlsOf(Class<T> type) {
        for (String key : meta.controls.keySet()) {
            getControl(key);
        }
        List<T> found = new ArrayList<>();
        for (Control control : controls.values()) {
            if (type.isInstance(control)) {
                found.add(type.cast(control));
            }
        }
        return found;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        setState("visible", visible, keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setState("enabled", enable, keys);
    }

    private void setState(String name, Object value, String... keys) {
        for (String key : keys) {
            state(key).put(name, value);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Platform.get().operate(this, operateKey, option);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
            say("success", result.getMessage() == null ? (operateName == null ? "" : operateName) + "成功" : result.getMessage());
            return;
        }
        List<String> texts = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            texts.add(info.getMessage());
        }
        say("error", result.getMessage() == null ? String.join("; ", texts) : result.getMessage() + (texts.isEmpty() ? "" : " " + texts));
    }

    @Override
    public void showMessage(String message) {
        say("message", message);
    }

    @Override
    public void showErrorNotification(String message) {
        say("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        say("success", message);
    }

    @Override
    public void showTipNotification(String message) {
        say("tip", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messageBox = listener;
        say("confirm " + options, message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + " " + detail, options, listener);
    }

    /**
     * Does nothing in this stub, while the platform hides the loading mask in the client.
     */
    @Override
    public void hideLoading() {
    }

    /**
     * Only records the address as a message, while the platform opens it in the user's browser.
     */
    @Override
    public void openUrl(String url) {
        say("open url", url);
    }

    /** The record the page shows. */
    public DynamicObject data() {
        return model.getDataEntity();
    }
}
