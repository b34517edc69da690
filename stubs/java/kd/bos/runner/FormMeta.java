// Part of the platform stand-in: a form's metadata, read from forms/FORMID.properties on the
// class path. Keys: plugins, listplugins, workflow (class names in order), entity (the stored
// entity the page edits), controls (key:Type), fields ([entry.]name:kind[:entity]; kinds ref,
// date, locale, entry), ops (key:type), for a list page filters and columns (field names),
// billformid (the entity a page's list controls show), coderule (the prefix of the entity's
// numbers), statusfield (the bill status field of submit and audit, default billstatus),
// defaults (field:value of new data), joins (alias:field: on a list, alias.x reads field.x) and
// basedata (true: a list opens the entity's records as base data), entityid (the entity number
// the page reports, default entity), opplugins (op:class, the operation service plug-ins of an
// operation key), items (container:key;key, the controls inside a container). An entry's third
// part is the number of rows a new page's entry starts with.
package kd.bos.runner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FormMeta {
    public final String id;
    public final boolean found;
    public final String entity;
    public final String entityId;
    public final List<String> plugins;
    public final List<String> listPlugins;
    public final List<String> workflow;
    public final List<String> opPlugins;
    public final Map<String, String> controls;
    public final Map<String, String[]> fields;
    private final Map<String, String> entries = new LinkedHashMap<>();
    public final Map<String, String> ops;
    public final List<String> filters;
    public final List<String> columns;
    public final String codeRule;
    public final String billFormId;
    public final String statusField;
    public final boolean basedata;
    public final Map<String, String> defaults;
    public final Map<String, String> joins;
    public final Map<String, String> items;

    FormMeta(String id) {
        this.id = id;
        Properties props = new Properties();
        boolean exists = false;
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("forms/" + id + ".properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                exists = true;
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + id, e);
        }
        found = exists;
        entity = props.getProperty("entity", id).trim();
        entityId = props.getProperty("entityid", entity).trim();
        plugins = list(props.getProperty("plugins"));
        listPlugins = list(props.getProperty("listplugins"));
        workflow = list(props.getProperty("workflow"));
        opPlugins = list(props.getProperty("opplugins"));
        controls = pairs(props.getProperty("controls"));
        ops = pairs(props.getProperty("ops"));
        filters = list(props.getProperty("filters"));
        columns = list(props.getProperty("columns"));
        codeRule = props.getProperty("coderule", "").trim();
        billFormId = props.getProperty("billformid");
        statusField = props.getProperty("statusfield", "billstatus").trim();
        basedata = Boolean.parseBoolean(props.getProperty("basedata", "false").trim());
        defaults = pairs(props.getProperty("defaults"));
        joins = pairs(props.getProperty("joins"));
        items = pairs(props.getProperty("items"));
        fields = new LinkedHashMap<>();
        for (String field : list(props.getProperty("fields"))) {
            String[] parts = field.split(":");
            int dot = parts[0].indexOf('.');
            if (dot > 0) {
                entries.put(parts[0].substring(dot + 1), parts[0].substring(0, dot));
                parts[0] = parts[0].substring(dot + 1);
            }
            fields.put(parts[0], parts);
        }
    }

    /** The kind of a field (ref, date, locale, entry), or null where the metadata names none. */
    public String kind(String field) {
        String[] parts = fields.get(field);
        return parts == null || parts.length < 2 ? null : parts[1];
    }

    /** The entry a field belongs to (metadata "entry.field"), or null for a field of the record. */
    public String entryOf(String field) {
        return entries.get(field);
    }

    /** The entity a reference field points to. */
    public String refEntity(String field) {
        String[] parts = fields.get(field);
        return parts == null || parts.length < 3 ? null : parts[2];
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static Map<String, String> pairs(String value) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String item : list(value)) {
            String[] parts = item.split(":");
            map.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
        }
        return map;
    }
}
