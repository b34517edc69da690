/*
 * Builds the information-collection page with content panels on the left and an anchor sidebar on
 * the right, driven by the anchor relation records cached for this form. loadCustomControlMetas
 * supplies the left panel layout. beforeBindData opens each record's view page in its own
 * container and passes the container and anchor keys to a custom control. onGetControl turns every
 * key containing "rightlabel" into a clickable Label, and each click redraws "rightflex".
 * isHaddenInput is restored from the page cache in initialize and handed to the sidebar builder on
 * each click.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.view.RightAnchorView;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

/**
* @Description 信息采集右侧锚点页面加载的插件
*/
public class RightAnchorPlugin extends AbstractFormPlugin {
    private HashMap<String,Boolean> isHaddenInput = new HashMap<>();
    private static final Log logger = LogFactory.getLog(RightAnchorPlugin.class);
    @Override
    public void initialize() {
        super.initialize();
        // The cache is read only when this page has a parent view; otherwise isHaddenInput keeps
        // its empty default.
        if(getView().getParentView() != null){
            IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
            if(pageCache.get("isHaddenInput") != null){
                try {
                    // If the cast throws, the error is logged and the map stays empty.
                    isHaddenInput = (HashMap) HRJSONUtils.cast(pageCache.get("isHaddenInput"), HashMap.class, new Class[]{String.class,Boolean.class});
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        DynamicObject[] dynamicObjects = InfoCollectionUtils.getAnchorRelateFromCache(formShowParameter.getFormId(),getView());
        RightAnchorView rightAnchorView = new RightAnchorView();
        FlexPanelAp flexPanel = rightAnchorView.createLeftFlex(dynamicObjects);
        //有FlexPanel切换FlexPanel
        Map<String, Object> leftMap = new HashMap<>(2);
        leftMap.put("id", "leftflex");
        // Only the generated panel's items are kept, registered under the control id "leftflex".
        leftMap.put("items", flexPanel.createControl().get("items"));
        e.getItems().add(leftMap);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DynamicObject[] dynamicObjects = InfoCollectionUtils.getAnchorRelateFromCache(formShowParameter.getFormId(),getView());
        //动态创建页面
        for(DynamicObject dynamicObject : dynamicObjects){
            Integer pageSeq = dynamicObject.getInt("pageseq");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The target key is "leftcontentflex" plus pageseq, e.g. pageseq 2 targets
            // "leftcontentflex2". This matches the names dyToArray builds for flexList.
            showParameter.getOpenStyle().setTargetKey("leftcontentflex"+pageSeq);
            showParameter.setFormId(dynamicObject.getString("viewpage"));
            showParameter.setStatus(OperationStatus.VIEW);
            // Each child page opens in VIEW status and gets this page's "id" custom parameter,
            // plus this page's own page id as parentPageId.
            showParameter.setCustomParam("id", formShowParameter.getCustomParam("id"));
            showParameter.setSendToClient(true);
            showParameter.setCustomParam("parentPageId", getView().getFormShowParameter().getPageId());
            getView().showForm(showParameter);
        }
        // Both arrays follow the order of dynamicObjects, so index i in flexList and in flexAnchor
        // names the content container and the anchor of the same record.
        String[] flexList = dyToArray(dynamicObjects, "leftcontentflex");
        String[] flexAnchor = dyToArray(dynamicObjects, "rightanchorleftflex");
        //静态锚点策略
        staticAnchor(flexList,flexAnchor);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // This is a substring match, so any key containing "rightlabel" gets a new Label with this
        // plugin as its click listener, which routes its clicks to click.
        if(e.getKey().contains("rightlabel")){
            Label container = new Label();
            container.setKey(e.getKey());
            container.addClickListener(this);
            e.setControl(container);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(key.contains("rightlabel")){
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            DynamicObject[] dynamicObjects = InfoCollectionUtils.getAnchorRelateFromCache(formShowParameter.getFormId(),getView());
            RightAnchorView rightAnchorView = new RightAnchorView();
            // The whole sidebar is rebuilt from the cached records, the clicked key and
            // isHaddenInput, then pushed as the new metadata of "rightflex".
            FlexPanelAp flexPanel = rightAnchorView.createSidebarFlex(dynamicObjects, key, isHaddenInput);
            getView().updateControlMetadata("rightflex", flexPanel.createControl());
        }
    }

    //将子页面生成的锚点名拼接后返回
    private String[] dyToArray(DynamicObject []dynamicObjects,String type){
        String []strings = new String[dynamicObjects.length];
        int i=0;
        for(DynamicObject dynamicObject : dynamicObjects){
            Integer pageSeq = dynamicObject.getInt("pageseq");
            // For example, type "rightanchorleftflex" with pageseq 5 gives "rightanchorleftflex5";
            // an empty record array yields an empty array.
            strings[i] = type+pageSeq;
            i++;
        }
        return strings;
    }
    /**
     * Sends the custom control "customcontrolap" the container keys, the anchor keys, the parent
     * panel key "leftflexpanel", this page's id, and this page's form id, which fills both
     * anchorListPage and parentPage.
     */
    private void staticAnchor(String []flexList,String []flexAnchor){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        CustomControl customControl = (CustomControl) getView().getControl("customcontrolap");
        Map<String,Object> data = new HashMap<>();
        data.put("flexList",flexList);
        data.put("anchorListPage",formShowParameter.getFormId());
        data.put("flexAnchor",flexAnchor);
        data.put("parentFlex","leftflexpanel");
        data.put("parentPageId",formShowParameter.getPageId());
        data.put("parentPage",formShowParameter.getFormId());
        customControl.setData(data);
    }
}
