/*
 * Shows or hides input images on the parent view for one section of the info-collection form.
 * initialize reads the "isHaddenInput" map from the parent's page cache. beforeBindData then finds
 * the anchor relation for this entity and the parent entity, and loads the check data for
 * "heo_infocollection" and this person. It passes the negation of the flag stored under the
 * relation's "editpage" key to modifyInputImageFlex.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

public class InfoModifyInputImagePlugin extends AbstractFormPlugin {

    private Map<String, Boolean> isHaddenInput = new HashMap<>();

    @Override
    public void initialize() {
        super.initialize();
        // Without a parent view the map stays the empty HashMap from the field initializer.
        if (this.getView().getParentView() == null) {
            return;
        }
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView outSideView = this.getView().getParentView();
        DynamicObject dynamicObject
                = InfoCollectionUtils.getAnchorRelateByNumber(getView().getEntityId(), outSideView.getEntityId(),outSideView);
        Object customObject = getView().getFormShowParameter().getCustomParam("id");
        Long personId = HRJSONUtils.getLongValOfCustomParam(customObject);

        Map<String, Object> handleCheckResult =
                InfoCollectionUtils.getCheckDataByPageKey("heo_infocollection", personId, this.getView());
        // A null or empty check result leaves the images unchanged.
        if (handleCheckResult != null && handleCheckResult.size() > 0) {
            // A missing entry counts as false, so !flag is true for a page that has no check
            // result.
            boolean flag = handleCheckResult.get(dynamicObject.getString("editpage")) == null ? false :
                    (Boolean) handleCheckResult.get(dynamicObject.getString("editpage"));
            InfoCollectionUtils.modifyInputImageFlex(!flag, this.getView().getParentView(), this.getView(), isHaddenInput);
        }
    }
}
