/*
 * Confirmation dialog for deleting one item of a group in the info-collection pages. Before
 * binding, the label "changelabel2" receives a group name. That name comes first from the parent
 * view's anchor-relate map; otherwise it is looked up by the "pageid" custom parameter against the
 * grandparent view's entity. Clicking "delete" passes "pageid", "parentPageId" and "editstring" to
 * AnchorRelatePageServiceHelper.deleteMultiData, refreshes the grandparent when the page cache
 * holds "refresh", hands TRUE back to the parent and closes.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.infocollection.AnchorRelatePageServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

/**
 *
 * 描述: 删除提示框
 */
public class DeleteWindowsPlugin extends AbstractFormPlugin {
    private static final String KEY_DELETE = "delete";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        guideTips(getGroupName());
    }

    /**
     * 描述: 拼接提示信息
     */
    private void guideTips(String name) {
        Label changeLabel2 = getView().getControl("changelabel2");
        changeLabel2.setText(changeName(name));
    }

    private String changeName(String name) {
        if (HRStringUtils.isEmpty(name)) {
            return "";
        }
        // When the name ends with the localized suffix, String.replace removes every occurrence of
        // that suffix, not only the trailing one; an empty or null name yields "", and a name
        // without the suffix is returned unchanged.
        if (name.endsWith(ResManager.loadKDString("信息", "DeleteWindowsPlugin_0", "hr-heo-formplugin", new Object[0]))) {
            return name.replace(ResManager.loadKDString("信息", "DeleteWindowsPlugin_0", "hr-heo-formplugin", new Object[0]),
                    "");
        }
        return name;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_DELETE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (KEY_DELETE.equals(key)) {
            delete();
        }
    }

    /**
     * 描述: 删除
     */
    private void delete() {
        String page = (String) getView().getFormShowParameter().getCustomParam("pageid");
        String base = (String) getView().getFormShowParameter().getCustomParam("parentPageId");
        // editString is turned into a Long below, so it must hold a decimal long; null or other
        // text throws NumberFormatException before anything is deleted.
        String editString = (String) getView().getFormShowParameter().getCustomParam("editstring");
        // 删除
        AnchorRelatePageServiceHelper.deleteMultiData(getView(), page, base, Long.valueOf(editString),
                getPageCache());
        // The grandparent is reloaded and its queued actions are sent only when the page cache,
        // which deleteMultiData also receives, holds a "refresh" entry.
        if (getPageCache().get("refresh") != null) {
            getView().getParentView().getParentView().updateView();
            getView().sendFormAction(getView().getParentView().getParentView());
        }
        // The parent receives TRUE as return data, and the view closes only after that, so the
        // value travels with the close.
        getView().returnDataToParent(Boolean.TRUE);
        getView().close();
    }

    private String getGroupName() {

        final String page = (String) getView().getFormShowParameter().getCustomParam("pageid");

        @SuppressWarnings("unchecked")
        Map<String, String> map = InfoCollectionUtils.getAnchorRelateByNumber(getView().getParentView());
        String name = map.get("name");
        // A non-null name from the parent view's map wins. The lookup by page id runs only when
        // that name is missing, and "" is shown when the lookup also finds nothing.
        if (name != null) {
            return name;
        }

        IFormView outSideView = getView().getParentView().getParentView();
        DynamicObject dynamicObject =
                InfoCollectionUtils.getAnchorRelateByNumber(page, outSideView.getEntityId(), outSideView);
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("name");
    }
}
