/*
 * Hosts a selection dialog: on first data binding it embeds the heo_collabmodelf7left form in the
 * leftpanel container, and when btnok is clicked it returns the model id held under the page-cache
 * key pagecache to the parent as one selected row and closes. That id is written into this page's
 * cache by OnBrdModelPanelPlugin, which uses its parent view's page id.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRStringUtils;

public class OnBrdModelF7Plugin extends AbstractFormPlugin {

    private static final String ISLOAD = "isLoad";
    private static final String YES = "yes";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The isLoad marker lives in this page's cache, so the left form is embedded once per page
        // even if beforeBindData runs again.
        PageCache pCache = new PageCache(this.getView().getPageId());
        if (pCache.get(ISLOAD) != null) {
            return;
        }
        FormShowParameter collabTypeParameter = new FormShowParameter();
        collabTypeParameter.getOpenStyle().setShowType(ShowType.InContainer);
        collabTypeParameter.getOpenStyle().setTargetKey("leftpanel");
        collabTypeParameter.setFormId("heo_collabmodelf7left");
        this.getView().showForm(collabTypeParameter);
        // The flag is set only after showForm, so if opening throws, the flag stays unset and the
        // next bind tries again.
        pCache.put(ISLOAD, YES);
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String clkKey = control.getKey();
        switch (clkKey) {
            case "btnok":
                PageCache cache = new PageCache(this.getView().getPageId());
                String pageCache =  cache.get("pagecache");
                // If no model has been chosen yet (key absent or empty), the click is ignored and
                // the dialog stays open.
                if(HRStringUtils.isEmpty(pageCache)){
                    return;
                }
                ListSelectedRow selectedRow = new ListSelectedRow();
                // The cached string is used directly as the primary key value, so the parent
                // receives exactly one row.
                selectedRow.setPrimaryKeyValue(pageCache);
                ListSelectedRowCollection collection = new ListSelectedRowCollection();
                collection.add(selectedRow);
                this.getView().returnDataToParent(collection);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
