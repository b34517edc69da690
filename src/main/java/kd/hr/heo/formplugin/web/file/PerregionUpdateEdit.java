/*
 * Edits a person's political and address fields, with the form's own save button hidden once data
 * is bound. Each click that reaches this plugin saves the fields in perRegions through
 * QueryPerregionData.updatePerregion, for the person id passed in the "person" custom parameter.
 * The party and party-join-date fields are shown or hidden from the politicalstatus value, both
 * after binding and whenever that property changes.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryPerregionData;

/**
 * @Description 政治及地址信息编辑插件
 * kd.hr.heo.formplugin.web.file.PerregionUpdateEdit
 */
public class PerregionUpdateEdit extends HRDataBaseEdit {
    private static final String BTN_SAVE = "btnsave";//保存按钮
    /**
     * Keys passed to the update call together with the heo_perregion entity name, so each one
     * names a field on this form whose value is saved.
     */
    private static final String[] perRegions = new String[]{"nativeplace", "politicalstatus", "party",
            "joinpartydate", "religion", "birthplace", "regresidence", "regresidencena"
    };//政治信息属性
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // 注册事件
        this.addClickListeners(BTN_SAVE);
	}
	
	@Override
	public void click(EventObject evt) {
	    // Every click event handled here triggers a save, whichever registered control raised it.
	    super.click(evt);
	    //保存
	    updatePersonInfo();
	}
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置保存隐藏
        getView().setVisible(Boolean.FALSE, BTN_SAVE);
        //政治面貌校验
        changePoliticalstatus();
    }
	
	/**
     * @Description : 保存更新数据
     */
    private void updatePersonInfo() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        // Without a person id, nothing is saved and no message is shown.
        if (personId != null) {
            QueryPerregionData.updatePerregion(personId, "heo_perregion", perRegions, this.getView());
        }
    }
	
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("politicalstatus".equals(key)) {
            changePoliticalstatus();
        }
    }

    /**
     * @Description : 政治面貌校验
     */
    private void changePoliticalstatus() {
        DynamicObject politicalstatus = (DynamicObject) getModel().getValue("politicalstatus");
        // Party fields are hidden only when the selected status number is exactly "1010_S"; an
        // empty status keeps them visible.
        boolean flga = politicalstatus != null && "1010_S".equals(politicalstatus.getString("number"));
        this.getView().setVisible(!flga, new String[]{"party", "joinpartydate"});
    }
}
