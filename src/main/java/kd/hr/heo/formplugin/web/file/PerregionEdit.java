/*
 * Edit form for a person's regional and political details. Before binding, it fills eight fields
 * from the person's stored regional record, found through the person custom parameter, then shows
 * or hides party and join date according to the political status. After binding, it replaces the
 * regresidence value with the full name of that administrative division.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryPerregionData;

/**
 * @desc :编辑政治面貌等信息插件
 *
 */
public class PerregionEdit extends HRDataBaseEdit {

    private static final String BTN_EDIT = "btnedit";
    private static final String[] perRegions = new String[]{"nativeplace", "politicalstatus",
                                                            "party", "joinpartydate",
                                                             "religion","birthplace",
                                                             "regresidence",
                                                             "regresidencena"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_EDIT:

                break;

            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The fields are filled first, so changePoliticalstatus reads the political status that
        // was just loaded.
        setPersonInfo();
        changePoliticalstatus();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel=getModel();
        // The stored division id is looked up and its fullname string is written back into the
        // same regresidence field.
        dataModel.setValue("regresidence",getAdminDivisionName( dataModel.getValue("regresidence").toString()));
    }

    // 取出行政地址的名称
    private String getAdminDivisionName(String adminId) {
        String adminName="";
        // A null or empty id returns "" without a query; a non-numeric id makes parseLong throw.
        // Of the rows found, only the first by ascending id is used, and no match also gives "".
        if (HRStringUtils.isEmpty(adminId)) return adminName;
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", Long.parseLong(adminId));
        QFilter[] filters = {filter};

        List<DynamicObject> dynamicObjects = orm.query("bd_admindivision",
                "id,name,fullname,country.id,country.name", filters, "id asc");
        if (!dynamicObjects.isEmpty()) {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            adminName= dynamicObject.getString("fullname");
        }
        return adminName;
    }

    /**
     * 取得员工数据并填充默认值
     */
    private void setPersonInfo() {
        // Without a person parameter, or with no stored record, the fields keep whatever the form
        // already holds.
        final Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        if (personId != null) {
            final DynamicObject perRegion = QueryPerregionData.queryPerregion(personId);
            if (perRegion != null) {
                putValueToMap(perRegion, perRegions);
            }
        }
    }

    /**
     * Per field: null becomes "", a referenced object is set by its id, and any other value is set
     * as is. For example, a politicalstatus object is written as its id.
     */
    private void putValueToMap(final DynamicObject dy, final String fileds[]) {
        for (int i = 0; i < fileds.length; i++) {
            final Object value = dy.get(fileds[i]);
            if (value == null) {
                this.getView().getModel().setValue(fileds[i],"");
            } else if (value instanceof DynamicObject) {
                Long id = ((DynamicObject) value).getLong("id");
                this.getView().getModel().setValue(fileds[i], id);
            } else {
                this.getView().getModel().setValue(fileds[i], value);
            }
        }
    }

    /**
     * 政治面貌编码为1010_S时隐藏党派和入党日期
     */
    private void changePoliticalstatus() {
        Boolean flga = false;
        // A null political status keeps party and join date visible, since flga stays false.
        DynamicObject politicalstatus = (DynamicObject) this.getModel().getValue("politicalstatus");//政治面貌
        if (politicalstatus != null && "1010_S".equals(politicalstatus.getString("number"))) {
            flga = true;
        }
        getView().setVisible(!flga, new String[]{"party", "joinpartydate"});
    }
}
