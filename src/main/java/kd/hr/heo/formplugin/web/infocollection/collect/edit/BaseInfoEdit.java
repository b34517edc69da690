/*
 * Loads and saves a person's basic information on a collection template page, and keeps dependent
 * fields consistent while the user edits. getDataFromDb merges values from three records (personal
 * base data, certificate data and per-region data) into one map and keeps only the fields
 * configured on the current page. save writes the main page to heo_personalinfo, then sends
 * certificate fields to QueryPersonData.updatePernontsprop and per-region fields to a second save
 * on heo_perregion, each only when the saved fields include some of them. beforeBindData and
 * propertyChanged toggle visibility, enablement and must-input rules: work experience drives
 * beginservicedate, nationality drives folk, political status, native place and residence name,
 * political status and party drive the party fields, and birthday drives age.
 */
package kd.hr.heo.formplugin.web.infocollection.collect.edit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.common.util.CalculateAgeUtil;
import kd.hr.heo.formplugin.web.infocollection.collect.AbstractCollTemplateViewPlugin;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

/**
 * 基础信息模板编辑插件
 */
public class BaseInfoEdit extends AbstractCollTemplateViewPlugin {

    private static final Log logger = LogFactory.getLog(BaseInfoEdit.class);

    private static final String NATIONALITY = "nationality";
    private static final String FOLK = "folk";
    private static final String BIRTHDAY = "birthday";
    private static final String NATIONALITY_CHINA = "1010";
    private static final String FOLK_HAN = "1010";

    private static final String KEY_IS_WORK_EXP = "isworkexp";
    private static final String KEY_PARTY = "party";
    private static final String KEY_POLITICAL_STATUS = "politicalstatus";
    private static final String KEY_NATIVE_PLACE = "nativeplace";
    private static final String KEY_REGRESI_DENCENA = "regresidencena";

    /**
     * Used only by changeBirthday to turn the birthday Date into a "yyyy-MM-dd" string, the form
     * CalculateAgeUtil.getAgeByBirth is given here.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 老分录（个人其他信息）的字段
     */
    private static final String[] perRegions = new String[] {
            "nativeplace", "politicalstatus", "party", "joinpartydate", "religion", "birthplace", "regresidence",
            "regresidencena"};

    /**
     * 个人基础信息的字段
     */
    private static final String[] perNontsprops = new String[] {
            "name", "nameen", "formername", "nativename", "title", "birthday", "height", "bloodtype",
            "beginservicedate", "healthstatus", "marriagestatus", "procreatstatus", "gender", "age", "constellation",
            "zodiac", "nationality", "folk", "isworkexp", "nativenameen"};

    /**
     * 证件相关字段
     */
    private static final String[] CERT_FIELD = new String[] {"credentialstype", "code"};

    @Override
    protected Map<String, Object> getDataFromDb(List<Map<String, String>> currentFieldList, Map<String, String> pageMap,
        IPageCache pageCache) {

        // Takes the "field" entry of each non-null page field map; a map without that key adds a
        // null element, which never matches a key in the contains check below.
        List<String> fieldList = currentFieldList.stream().filter(Objects::nonNull).map(fieldMap -> fieldMap.get("field")).collect(Collectors.toList());
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());

        // All three lookups use the same person id read from the form show parameter, the id
        // getQueryFilter also filters on.
        DynamicObject personInfo = QueryPersonData.queryPernontsprop(personId);
        DynamicObject identityInfo = QueryPersonData.queryPeridentity(personId);
        DynamicObject perRegion = QueryPerregionData.queryPerregion(personId);

        // The three name arrays share no names, so the later putAll calls only add keys and do not
        // replace values from the earlier records.
        Map<String, Object> personMap = this.getValueMap(personInfo, perNontsprops);
        personMap.putAll(getValueMap(identityInfo, CERT_FIELD));
        personMap.putAll(getValueMap(perRegion, perRegions));

        // Removing through the iterator is required; removing from personMap inside a for-each
        // would throw ConcurrentModificationException. Example: if the page lists only name and
        // code, every per-region key is dropped and at most those two remain.
        Iterator<Map.Entry<String, Object>> iterator = personMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            if (fieldList.contains(key) == false) {
                // 过滤掉当前分录没加入的字段
                iterator.remove();
            }
        }

        return personMap;
    }

    @Override
    protected QFilter getQueryFilter() {
        // 过滤条件为person
        return new QFilter("person", "=", TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter()));
    }

    @Override
    protected boolean save(String basePage, List<String> fields) {

        // The main save always targets heo_personalinfo with the full field list, whatever
        // basePage holds.
        super.save("heo_personalinfo", fields);

        // 获取证件相关字段
        List<String> cerFields = Stream.of(CERT_FIELD).filter(fields::contains).collect(Collectors.toList());
        if (!cerFields.isEmpty()) {
            Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
            // 更新证件相关字段
            QueryPersonData.updatePernontsprop(
                personId,
                "heo_percre",
                cerFields.toArray(new String[cerFields.size()]),
                this.getView());
        }

        // 获取老字段
        List<String> otherField = Stream.of(perRegions).filter(fields::contains).collect(Collectors.toList());
        if (!otherField.isEmpty()) {
            super.save("heo_perregion", otherField);
        }

        // The nested save calls' results are not consulted, so this always reports true.
        return true;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<Map<String, String>> currentField = getCurrentPageFields();

        // Work experience is set up without caching its must-input change, while nationality below
        // passes true.
        this.setWorkExp(currentField, false);
        this.setNationality(currentField, true);
        this.changePoliticalstatus();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        switch (name) {
            case BIRTHDAY:
                this.changeBirthday();
                break;
            case KEY_IS_WORK_EXP:
                this.changeWorkExp(getCurrentPageFields(), true);
                break;
            case NATIONALITY:
                this.changeNationality(getCurrentPageFields(), true);
                break;
            case KEY_PARTY:
                this.changeParty(getCurrentPageFields(), true);
                break;
            case KEY_POLITICAL_STATUS:
                this.changePoliticalstatus();
                break;
            default:
        }
    }

    /**
     * Runs on bind: a null isworkexp hides beginservicedate just as false does, so a blank record
     * starts with that field hidden.
     */
    private void setWorkExp(List<Map<String, String>> list, boolean isCacheFlag) {
        if (!isModelContainsField(KEY_IS_WORK_EXP)) {
            return;
        }
        Boolean isworkexp = (Boolean) this.getView().getModel().getValue(KEY_IS_WORK_EXP);
        this.getView().setVisible(isworkexp != null && isworkexp, "beginservicedate");
        this.setFielMustInput("beginservicedate", isworkexp, list, isCacheFlag);
        this.getView().setEnable(isworkexp, "beginservicedate");

        // 年龄不可输入
        this.getView().setEnable(Boolean.FALSE, "age");
    }

    /**
     * On bind, an empty nationality counts as China, so the four dependent fields start required
     * and visible; changeNationality treats null as not China, so clearing the nationality later
     * hides them.
     */
    private void setNationality(List<Map<String, String>> fieldList, boolean isCacheFlag) {
        if (!isModelContainsField(NATIONALITY)) {
            return;
        }
        DynamicObject nationalityObject = (DynamicObject) this.getModel().getValue(NATIONALITY);
        boolean isChina = true;
        if (nationalityObject != null) {
            isChina = HRStringUtils.equals(nationalityObject.getString("id"), NATIONALITY_CHINA);
        }
        // 民族、政治面貌、籍贯、户籍所在地
        this.setFielMustInput(FOLK, isChina, fieldList, isCacheFlag);
        this.setFielMustInput(KEY_POLITICAL_STATUS, isChina, fieldList, isCacheFlag);
        this.setFielMustInput(KEY_NATIVE_PLACE, isChina, fieldList, isCacheFlag);
        this.setFielMustInput(KEY_REGRESI_DENCENA, isChina, fieldList, isCacheFlag);

        // Political status, native place and residence name are only shown for China;
        // changeNationality hides them again and updates their must-input rules in the same way.
        this.getView().setVisible(isChina, FOLK, KEY_POLITICAL_STATUS, KEY_NATIVE_PLACE, KEY_REGRESI_DENCENA);
    }

    private void changePoliticalstatus() {
        if (!isModelContainsField(KEY_POLITICAL_STATUS)) {
            return;
        }
        // A null political status leaves the party and join-date fields visible.
        DynamicObject politicalstatus = (DynamicObject) this.getModel().getValue(KEY_POLITICAL_STATUS);
        boolean flag = politicalstatus != null && "1010_S".equals(politicalstatus.getString("number"));
        // 政治面貌编码为1010_S时，隐藏所属党派和入党时间
        this.getView().setVisible(!flag, KEY_PARTY, "joinpartydate");
    }

    /**
     * An empty birthday resets age to 0; otherwise age is computed from the formatted date. If
     * CalculateAgeUtil throws ParseException, the error is logged and age keeps its old value.
     */
    private void changeBirthday() {
        if (!isModelContainsField(BIRTHDAY)) {
            return;
        }
        Object birthday = this.getModel().getValue(BIRTHDAY);
        if (ObjectUtils.isEmpty(birthday)) {
            this.setValueByCheck("age", 0);
            return;
        }

        try {
            // Assumes the model holds a java.util.Date for birthday; another type would fail the
            // cast here, not in the catch.
            this.setValueByCheck("age", CalculateAgeUtil.getAgeByBirth(format.format((Date) birthday)));
        } catch (ParseException e1) {
            logger.error(e1);
        }
    }

    private void changeWorkExp(List<Map<String, String>> fieldList, boolean isCacheFlag) {
        if (!isModelContainsField(KEY_IS_WORK_EXP)) {
            return;
        }
        // When the box is unchecked the start date is cleared first, then it becomes optional,
        // disabled and hidden, so no stale date is kept with a hidden field.
        boolean isWorkExp = (Boolean) getModel().getValue(KEY_IS_WORK_EXP);
        if (!isWorkExp) {
            this.setValueByCheck("beginservicedate", null);
        }
        this.setFielMustInput("beginservicedate", isWorkExp, fieldList, isCacheFlag);
        this.getView().setEnable(isWorkExp, "beginservicedate");
        this.getView().setVisible(isWorkExp, "beginservicedate");
    }

    private void changeNationality(List<Map<String, String>> fieldList, boolean isCacheFlag) {
        if (!isModelContainsField(NATIONALITY)) {
            return;
        }
        DynamicObject nationality = (DynamicObject) this.getModel().getValue(NATIONALITY);
        // Here a missing nationality means not China, unlike setNationality's default.
        boolean isChina = nationality != null && HRStringUtils.equals(nationality.getString("id"), NATIONALITY_CHINA);

        // 民族
        this.setFielMustInput(FOLK, isChina, fieldList, isCacheFlag);
        this.setFielMustInput(KEY_POLITICAL_STATUS, isChina, fieldList, isCacheFlag);
        this.setFielMustInput(KEY_NATIVE_PLACE, isChina, fieldList, isCacheFlag);
        this.setFielMustInput(KEY_REGRESI_DENCENA, isChina, fieldList, isCacheFlag);

        // Choosing China sets folk to FOLK_HAN; any other nationality clears folk. Political
        // status, native place and residence name keep their values while hidden.
        if (isChina) {
            this.setValueByCheck(FOLK, FOLK_HAN);
        } else {
            this.setValueByCheck(FOLK, null);
        }

        this.getView().setVisible(isChina, FOLK, KEY_POLITICAL_STATUS, KEY_NATIVE_PLACE, KEY_REGRESI_DENCENA);
    }

    /**
     * Join date is required only while a party is chosen; clearing the party makes it optional but
     * does not erase an entered date.
     */
    private void changeParty(List<Map<String, String>> fieldList, boolean isCacheFlag) {
        if (!isModelContainsField(KEY_PARTY)) {
            return;
        }
        DynamicObject party = (DynamicObject) this.getModel().getValue(KEY_PARTY);
        // 入党时间
        this.setFielMustInput("joinpartydate", party != null, fieldList, isCacheFlag);
    }
}
