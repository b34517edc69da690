// Part of the platform stand-in: one open page. It holds the page's plug-ins, model, controls and
// their states, the messages shown to the user and the data returned to the opener; opening and
// closing other pages goes through the Platform.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Platform;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.ext.form.control."};

    private final FormMeta meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private FormDataModel model;
    private Object returnData;
    private boolean closed;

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
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        String type = meta.controls.get(key);
        if (type == null || type.isEmpty()) {
            if ("ref".equals(meta.kind(key))) {
                return new BasedataEdit();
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
    public String getEntityId() {
        return meta.entity;
    }

    @Override
    public IFormView getParentView() {
        return parent;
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
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(key).putAll(metadata);
        state(key).remove("key");
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state(key).put("enabled", enable);
        }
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

    /** The record the page shows. */
    public DynamicObject data() {
        return model.getDataEntity();
    }
}
