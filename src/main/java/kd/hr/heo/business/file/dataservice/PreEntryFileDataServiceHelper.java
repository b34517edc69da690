package kd.hr.heo.business.file.dataservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QuerySocialData;
import kd.hr.heo.business.infocollection.AnchorRelatePageServiceHelper;

/**
 * Gathers the data of an onboarding person's pre-entry file for the file checks: one entry per
 * edit page of the file (heo_personalinfo_update, heo_percre_update, heo_careerexp_update ...),
 * holding that page's records. A page with one record per person (personal data, region,
 * certificate, contact) gets a one-element collection with the record, or null in it where the
 * person has none; a page with many records gets them all, or null where there are none.
 */
public class PreEntryFileDataServiceHelper {

    /**
     * The page key that asks for the whole file in the register (file audit) checks.
     */
    private static final String REGISTER_FILE = "heo_reoebpFile";

    /**
     * The page key that asks for the whole file in the information collection checks.
     */
    private static final String COLLECTION_FILE = "heo_infocollection";

    /**
     * The collection page of the templates, whose anchors are the sections a template can have.
     */
    private static final String TEMPLATE_COLLECT = "heo_colltemplate_collect";

    /**
     * The edit page of the contact message in the register pages.
     */
    private static final String REGISTER_CONTACT = "heo_contactmsg_update";

    /**
     * The edit page of the contact message in the information collection pages.
     */
    private static final String COLLECTION_CONTACT = "heo_collcontactmsg_update";

    /**
     * The file data of the register checks: for "heo_reoebpFile" every page, for the view page of
     * one section (heo_personinfo_view, heo_percre_view, heo_contact_view ...) that section only.
     */
    public static Map<String, Object> pageDataMap(String pageKey, Long onbrdId) {
        // Copied into a new LinkedHashMap, so the caller gets its own map in file order.
        return new LinkedHashMap<>(sections(pageKey, REGISTER_FILE, REGISTER_CONTACT, onbrdId));
    }

    /**
     * The file data of the information collection checks: for "heo_infocollection" every page,
     * for the view page of one section that section only. Each anchor of the collection page
     * (heo_anchorrelatepage) whose base entity holds records of the person also gets them under
     * its own edit page, the key the collection page looks its sections up by.
     */
    public static Map<String, Object> collectionPageDataMap(String pageKey, Long onbrdId) {
        Map<String, Object> dataMap = new LinkedHashMap<>(
            sections(pageKey, COLLECTION_FILE, COLLECTION_CONTACT, onbrdId));
        // Runs after the sections, so a section already in the map keeps its records over an
        // anchor with the same edit page.
        putAnchorRecords(dataMap, COLLECTION_FILE, pageKey, onbrdId);
        return dataMap;
    }

    /**
     * Puts the records of each anchor of the collection page (heo_anchorrelatepage) that the page
     * key asks for (the whole page, or the anchor's view page) under the anchor's edit page,
     * where its base entity holds records of the person.
     */
    private static void putAnchorRecords(Map<String, ? super DynamicObjectCollection> dataMap, String collectionPage,
                                         String pageKey, Long onbrdId) {
        for (DynamicObject anchor : AnchorRelatePageServiceHelper.selAnchorRelate(collectionPage)) {
            DynamicObject[] records = AnchorRelatePageServiceHelper.selectMultiData(anchor.getString("basepage"),
                onbrdId);
            // An anchor is asked for when the key is the whole collection page or that anchor's
            // view page.
            boolean asked = collectionPage.equals(pageKey) || pageKey.equals(anchor.getString("viewpage"));
            // Anchors with no records add nothing, and an existing key is never replaced.
            if (records.length > 0 && asked && !dataMap.containsKey(anchor.getString("editpage"))) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                Collections.addAll(collection, records);
                dataMap.put(anchor.getString("editpage"), collection);
            }
        }
    }

    /**
     * The pages of the information collection that hold saved data for the person, each with
     * its records; empty where the person has saved nothing yet. The records of each anchor of
     * the template collection page are also kept under the anchor's edit page, the key that a
     * template's collection page looks its sections up by.
     */
    public static Map<String, DynamicObjectCollection> collectionPageDataMap(Long personId) {
        Map<String, DynamicObjectCollection> dataMap = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicObjectCollection> page
            : sections(COLLECTION_FILE, COLLECTION_FILE, COLLECTION_CONTACT, personId).entrySet()) {
            DynamicObjectCollection records = page.getValue();
            // Drops pages whose collection is null or holds only null. A one-record page where the
            // person has none ([null]) is left out.
            if (records != null && records.stream().anyMatch(record -> record != null)) {
                dataMap.put(page.getKey(), records);
            }
        }
        // The template page is passed as both page and key, so every one of its anchors is asked
        // for.
        putAnchorRecords(dataMap, TEMPLATE_COLLECT, TEMPLATE_COLLECT, personId);
        return dataMap;
    }

    /**
     * The sections that the page key asks for, in the order of the file, keyed by their edit
     * pages.
     */
    private static Map<String, DynamicObjectCollection> sections(String pageKey, String wholeFile, String contactPage,
                                                                 Long onbrdId) {
        // With the whole-file key every section is built. Otherwise only the section whose view
        // page equals the key is built, and an unknown key gives an empty map.
        boolean all = wholeFile.equals(pageKey);
        Map<String, DynamicObjectCollection> dataMap = new LinkedHashMap<>();
        if (all || "heo_personinfo_view".equals(pageKey)) {
            // The certificate appears here under "heo_percre_update_single", and under
            // "heo_percre_update" for heo_percre_view. The whole file gets both keys from the same
            // query.
            dataMap.put("heo_percre_update_single", single(QueryPersonData.queryPercre(onbrdId)));
            dataMap.put("heo_personalinfo_update", single(QueryPersonData.queryPernontsprop(onbrdId)));
            dataMap.put("heo_perregion_update", single(QueryPerregionData.queryPerregion(onbrdId)));
        }
        if (all || "heo_percre_view".equals(pageKey)) {
            dataMap.put("heo_percre_update", single(QueryPersonData.queryPercre(onbrdId)));
        }
        if (all || "heo_contact_view".equals(pageKey)) {
            // The contact key differs by flow: REGISTER_CONTACT for the register,
            // COLLECTION_CONTACT for the collection.
            dataMap.put(contactPage, single(QueryContactData.queryPerContactInfo(onbrdId)));
        }
        putMany(dataMap, all, pageKey, Arrays.asList("heo_socialrel_view"), "heo_socialrel_update",
            QuerySocialData::getAllDataByEnrollId, onbrdId);
        putMany(dataMap, all, pageKey, Arrays.asList("heo_educationexp_view"), "heo_educationexp_update",
            QueryEducationData::getAllDataByEnrollId, onbrdId);
        putMany(dataMap, all, pageKey, Arrays.asList("heo_projectexp_view"), "heo_projectexp_update",
            ProjectExperienceServiceHelper::getAllDataByEnrollId, onbrdId);
        // Both spellings of the career view page select this section.
        putMany(dataMap, all, pageKey, Arrays.asList("heo_careerexp_view", "heo_carrerexp_view"),
            "heo_careerexp_update", CareerExperienceServiceHelper::getAllDataByEnrollId, onbrdId);
        putMany(dataMap, all, pageKey, Arrays.asList("heo_languages_view"), "heo_languages_update",
            LanguagesServiceHelper::getAllDataByEnrollId, onbrdId);
        putMany(dataMap, all, pageKey, Arrays.asList("heo_trainexp_view"), "heo_trainexp_update",
            TrainExpServiceHelper::getAllDataByEnrollId, onbrdId);
        putMany(dataMap, all, pageKey, Arrays.asList("heo_preprotitle_view"), "heo_preprotitle_update",
            PositionTitleServiceHelper::getAllDataByEnrollId, onbrdId);
        putMany(dataMap, all, pageKey, Arrays.asList("heo_preocpqual_view"), "heo_preocpqual_update",
            PositionQualServiceHelper::getAllDataByEnrollId, onbrdId);
        putMany(dataMap, all, pageKey, Arrays.asList("heo_bankcard_view"), "heo_bankcard_update",
            BankInfoServiceHelper::getAllDataByEnrollId, onbrdId);
        return dataMap;
    }

    private static void putMany(Map<String, DynamicObjectCollection> dataMap, boolean all, String pageKey,
                                List<String> viewPages, String editPage, Function<Long, DynamicObject[]> query,
                                Long onbrdId) {
        // The query runs only when the section is asked for.
        if (all || viewPages.contains(pageKey)) {
            DynamicObject[] records = query.apply(onbrdId);
            DynamicObjectCollection collection = null;
            // With no records the key is still put, but with null rather than an empty collection.
            if (records.length > 0) {
                collection = new DynamicObjectCollection();
                Collections.addAll(collection, records);
            }
            dataMap.put(editPage, collection);
        }
    }

    private static DynamicObjectCollection single(DynamicObject record) {
        DynamicObjectCollection records = new DynamicObjectCollection();
        // A null record is added as is, giving a one-element collection holding null.
        records.add(record);
        return records;
    }
}
