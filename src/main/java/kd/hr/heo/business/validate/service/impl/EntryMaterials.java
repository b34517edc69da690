package kd.hr.heo.business.validate.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The entry materials to collect from onboarding persons and their acceptance.
 * <ul>
 * <li>heo_attachtype: the materials, one record each: "number", "name", "icon", the originals
 * ("originalnum") and copies ("copynum") to hand in, and a "remark";</li>
 * <li>heo_attachcollect: a person's material accepted or not: "person" (the onboarding bill id),
 * "attachtype" (the material id), "status" (1 accepted, 0 not), "modifier", "modifytime".</li>
 * </ul>
 */
final class EntryMaterials {

    private static final String ATTACH_TYPE = "heo_attachtype";

    private static final String ATTACH_COLLECT = "heo_attachcollect";

    private static final int STATUS_ACCEPTED = 1;

    private EntryMaterials() {
    }

    /**
     * Every material, in number order, with the person's acceptance of it.
     */
    static List<Map<String, Object>> items(Long personId) {
        Map<Long, DynamicObject> collected = new HashMap<>();
        QFilter[] byPerson = {new QFilter("person", "=", personId)};
        for (DynamicObject collect : new HRBaseServiceHelper(ATTACH_COLLECT).query("id,attachtype,status", byPerson)) {
            collected.put(Long.valueOf(collect.getLong("attachtype")), collect);
        }
        DynamicObject[] types = new HRBaseServiceHelper(ATTACH_TYPE).query("id,number,name,icon,originalnum,copynum,remark",
            new QFilter[0], "number");
        List<Map<String, Object>> items = new ArrayList<>(types.length);
        for (DynamicObject type : types) {
            Long typeId = Long.valueOf(type.getLong("id"));
            DynamicObject collect = collected.get(typeId);
            Map<String, Object> item = new HashMap<>(10);
            item.put("attTypeId", typeId);
            item.put("attTypeName", orEmpty(PersonCheckData.text(type, "name")));
            item.put("icon", orEmpty(PersonCheckData.text(type, "icon")));
            item.put("actualNum", Integer.valueOf(type.getInt("originalnum")));
            item.put("copyNum", Integer.valueOf(type.getInt("copynum")));
            item.put("remark", orEmpty(PersonCheckData.text(type, "remark")));
            item.put("id", Long.valueOf(collect == null ? 0L : collect.getLong("id")));
            item.put("status", Boolean.valueOf(collect != null && collect.getInt("status") == STATUS_ACCEPTED));
            items.add(item);
        }
        return items;
    }

    /**
     * Records the person's material as accepted (1) or not (0): in the given collection record
     * when it exists, else in the person's record of the material, made when there is none.
     *
     * @return the id of the collection record
     */
    static long updateStatus(Long personId, Long attachTypeId, Long collectId, int status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ATTACH_COLLECT);
        DynamicObject collect = collectId == null || collectId.longValue() == 0L ? null : serviceHelper.loadSingle(collectId);
        if (collect == null) {
            QFilter[] filters = {new QFilter("person", "=", personId), new QFilter("attachtype", "=", attachTypeId)};
            DynamicObject[] found = serviceHelper.loadDynamicObjectArray(filters);
            collect = found.length > 0 ? found[0] : null;
        }
        if (collect == null) {
            collect = serviceHelper.generateEmptyDynamicObject();
            collect.set("person", personId);
            collect.set("attachtype", attachTypeId);
        }
        collect.set("status", Integer.valueOf(status));
        collect.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
        collect.set("modifytime", new Date());
        return Long.parseLong(String.valueOf(serviceHelper.saveOne(collect)));
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }
}
