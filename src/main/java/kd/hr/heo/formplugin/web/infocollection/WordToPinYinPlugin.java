/*
 * Keeps the pinyin fields in step with the Chinese name field: when chinesename changes, the full
 * spelling goes to chinesetopinyin and the initials to pinyinacronym, which is disabled and hidden
 * when the form binds data.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class WordToPinYinPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger=LogFactory.getLog(WordToPinYinPlugin.class);
    private static final String KEY_CHINESE_NAME="chinesename";
    private static final String CHINESE_TO_PINYIN="chinesetopinyin";
    private static final String PINYIN_ACRONYM="pinyinacronym";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //隐藏拼音首字母字段
        this.getView().setEnable(Boolean.FALSE, PINYIN_ACRONYM);
        this.getView().setVisible(Boolean.FALSE, PINYIN_ACRONYM);
    }

    private void setPinyin(){
        String chinese= this.getModel().getDataEntity().getString(KEY_CHINESE_NAME);
        if (HRStringUtils.isEmpty(chinese)){
            return;
        }
        try {
            // Both conversions run before either setValue, so an HZPinyin error is logged as a
            // warning and leaves both fields unchanged; an empty name skips the update.
            String pinyin= HZPinyin.getFullSpell(chinese);
            String pinyinacronym= HZPinyin.getFirstSpell(chinese);
            this.getModel().setValue(CHINESE_TO_PINYIN,pinyin);
            this.getModel().setValue(PINYIN_ACRONYM,pinyinacronym);
        }catch (Exception excption){
            logger.warn("change chinese to pinyin error:",excption);
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to chinesename trigger conversion; changes to other fields are ignored.
        String key=e.getProperty().getName();
        if (KEY_CHINESE_NAME.equals(key)){
            setPinyin();
        }
    }
}
