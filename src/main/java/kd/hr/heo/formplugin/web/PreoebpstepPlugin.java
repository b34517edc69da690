/*
 * After each save operation on this form, clears the page cache kept for heo_preoebpstep under heo
 * and then calls PreoebpstateCache.getPageCahe(); other operations leave both caches alone.
 */
package kd.hr.heo.formplugin.web;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.service.PreoebpstateCache;
import kd.hr.heo.business.service.PreoebpstepCache;

/**
 * @description: 保存后刷新预入职步骤缓存
 */
public class PreoebpstepPlugin extends HRDynamicFormBasePlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        setCache(args);
    }

    private void setCache(AfterDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the save operation key triggers the refresh; the event source is cast to
        // FormOperate so that key can be read.
        if ("save".equals(formOperate.getOperateKey())){
            PreoebpstepCache.cleanPageCache("heo_preoebpstep", "heo");
            PreoebpstateCache.getPageCahe();
        }
    }
}
