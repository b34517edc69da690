// Stand-in for the platform's attachment service: attachments per form, record and panel,
// kept in the store as bos_attachment records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Platform;
import kd.bos.runner.Store;

public class AttachmentServiceHelper {
    private static final String ATTACHMENT = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject record : find(formId, pk, panelKey)) {
            Map<String, Object> attachment = new HashMap<>();
            // Only uid, name and url are returned here. The platform's attachment maps carry more,
            // such as size and type.
            attachment.put("uid", record.getString("uid"));
            attachment.put("name", record.getString("name"));
            attachment.put("url", record.getString("url"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** Saves uploaded attachments: the map holds the panel key to a list of {uid, name, url} maps. */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pk, String appId, Map<String, Object> attachments) {
        Store store = Platform.get().store();
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject record = store.newRecord(ATTACHMENT);
                record.set("formid", formId);
                record.set("pk", String.valueOf(pk));
                record.set("panel", panel.getKey());
                record.set("uid", file.get("uid"));
                record.set("name", file.get("name"));
                record.set("url", file.get("url"));
                store.save(ATTACHMENT, record);
            }
        }
    }

    /** Removes one attachment (by uid) of a record. */
    public static void remove(String formId, Object pk, Object uid) {
        Store store = Platform.get().store();
        for (DynamicObject record : store.all(ATTACHMENT)) {
            if (formId.equals(record.getString("formid")) && String.valueOf(pk).equals(record.getString("pk"))
                    && String.valueOf(uid).equals(record.getString("uid"))) {
                store.delete(ATTACHMENT, record.getPkValue());
            }
        }
    }

    private static List<DynamicObject> find(String formId, Object pk, String panelKey) {
        List<DynamicObject> found = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("pk", "=", String.valueOf(pk)))
                .and(new QFilter("panel", "=", panelKey));
        for (DynamicObject record : Platform.get().store().all(ATTACHMENT)) {
            if (filter.test(record)) {
                found.add(record);
            }
        }
        return found;
    }
}
