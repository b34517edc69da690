/*
 * Base for onboarding information-collection subforms, each of which shows one group of collected
 * entries. Before binding, it reads the person id from the show parameter and asks the subclass
 * for that person's entries. With entries, it renders the subclass's content panel in view status;
 * with none, it shows an empty-data panel in edit status with a yes/no checkbox. The group name,
 * page sequence and must-input flag come from the current page map when the map has entries, and
 * otherwise from an anchor record looked up by this view's and the parent's entity ids. Subclasses
 * supply getEntryData and getFlexContext.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.view.CollMultiPageView;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

/**
 * 入职信息收集-信息单据抽象插件
 */
public abstract  class AbstractInfoCollExpViewPlugin extends HRDynamicFormBasePlugin {
	
	private static final Log logger = LogFactory.getLog(AbstractInfoCollExpViewPlugin.class);
	
	//布局控制面板
	private static final String KEY_FLEX_CONTEXT = "flexcontext";
	//判断是否对于流程是或否 面板
	private static final String KEY_FLEX_PANELAP1 = "flexpanelap1";
	//多选框
	private static final String KEY_CHECKBOX  ="checkbox";
	
	/**
	 * Controls shown together with the checkbox in the empty state, and hidden together in the
	 * filled state and for must-input groups.
	 */
	private static final String[] KEY_HIDDEN_ARRAY = new String[]{
		    "labelap1",
			"titlelabel",
			"lbltitle",
			"checkbox"
			};
	
    public AbstractInfoCollExpViewPlugin() {

    }
	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long  onbrdId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        // Without a person id nothing is rendered, and the form keeps its designed layout.
        if (onbrdId == null){
            return;
        }

        Map<String, String> map = InfoCollectionUtils.getCurrentPageMap(this.getView());
            DynamicObject[] dynamicObjects = getEntryData(onbrdId);
            //有数据时展示数据，没数据时展示空面板
            if (!ObjectUtils.isEmpty(dynamicObjects)) {
                showCollExpViewWhenNotEmpty(dynamicObjects, map);
            } else {
                showCollExpViewWhenEmpty(map);
            }
    }
    /**
     * Called only with a non-empty array; a null return makes the filled view log a warning and
     * change nothing.
     */
    abstract FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects);
    /**
     * A null or empty result leads to the empty view.
     */
    abstract DynamicObject[] getEntryData(Long onbrdId);

    public void showCollExpViewWhenEmpty(Map<String, String> map) {
        IPageCache pageCache  = InfoCollectionUtils.getPageCache(this.getView());
        //必填缓存
        Map<String,Boolean> isHaddenMap = InfoCollectionUtils.getMustInputCache(pageCache,"isHaddenInput");
        String groupName = getGroupName(map);
        CollMultiPageView collMultiPageView = new CollMultiPageView();
        // true here builds the yes/no panel for the empty state; the filled view passes false.
        FlexPanelAp flexPanelAp = collMultiPageView.createIsCheckFlex(groupName,true);
        this.getView().updateControlMetadata(KEY_FLEX_PANELAP1,flexPanelAp.createControl());

        FlexPanelAp flexContext = collMultiPageView.createNoDataFlex(groupName);
        this.getView().updateControlMetadata(KEY_FLEX_CONTEXT,flexContext.createControl());
        //设置为编辑
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(Boolean.TRUE,KEY_FLEX_PANELAP1);

        String key = "inputimage" + getGroupSeq(map);
        // The checkbox logic runs only when the model defines a "checkbox" property.
        if (this.getModel().getProperty(KEY_CHECKBOX)!=null) {
            Boolean checkFlag = isHaddenMap.get(key);
            //必填项
            if (checkFlag != null && !checkFlag) {
                this.getModel().setValue(KEY_CHECKBOX,1);
                this.getView().setVisible(Boolean.FALSE, KEY_FLEX_CONTEXT);
            } else {
                this.getModel().setValue(KEY_CHECKBOX,0);
                this.getView().setVisible(Boolean.TRUE, KEY_FLEX_CONTEXT);
            }

            this.getView().setVisible(Boolean.TRUE, KEY_HIDDEN_ARRAY);
            //根据采集模板是否必填项判断 checkbox 显示隐藏
            setCheckboxVisibleByPageMap(map);
        }


    }

    public void showCollExpViewWhenNotEmpty( DynamicObject[] dynamicObjects, Map<String, String> map) {
        FlexPanelAp flexContext = getFlexContext(dynamicObjects);
        if(flexContext==null){
            logger.warn(" getFlexPanelAp function  return null  ,please check code" );
            return ;
        }
        String groupName = getGroupName(map);
        CollMultiPageView collMultiPageView = new CollMultiPageView();
        FlexPanelAp flexPanelAp = collMultiPageView.createIsCheckFlex(groupName,false);
        //是或者否
        this.getView().updateControlMetadata(KEY_FLEX_PANELAP1,flexPanelAp.createControl());
        this.getView().updateControlMetadata(KEY_FLEX_CONTEXT,flexContext.createControl());
        // Filled groups are read-only, and the checkbox controls are hidden.
        this.getView().setStatus(OperationStatus.VIEW);
        this.getView().setVisible(Boolean.FALSE, KEY_HIDDEN_ARRAY);
    }

    private  String getGroupName(Map<String, String> map){
        String groupName;
        // A null or empty map falls back to the anchor record; if none is found, the name is an
        // empty string.
        if(map!=null&&!map.isEmpty()){
            groupName = map.get("name");
        }else{
            DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(),
                    this.getView().getParentView().getEntityId(),this.getView().getParentView());
            groupName = dynamicObject==null?"":dynamicObject.getString("name");
        }
        return groupName;
    }
    private  String getGroupSeq(Map<String, String> map){
        String seq;
        if(map!=null&&!map.isEmpty()){
            seq = map.get("nodeid");
        }else{
            DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(),
                    this.getView().getParentView().getEntityId(),this.getView().getParentView());
            seq = dynamicObject==null?"":dynamicObject.getString("pageseq");
        }
        return seq;
    }
    /**
     * 根据采集模板是否必填项判断 checkbox 显示隐藏
     *
     * @param map
     */
    private void setCheckboxVisibleByPageMap(Map<String, String> map) {
        boolean hiddenFlag = false;
        if (map != null && !map.isEmpty()) {
            // A map value of "true" in any letter case marks the group must-input; the anchor
            // fallback instead compares an integer field with 1, and with no anchor record the
            // visibility is left as is.
            hiddenFlag = Boolean.TRUE.toString().equalsIgnoreCase(map.get("ismustinput")) ? true : false;
        } else {
            DynamicObject dynamicObject = InfoCollectionUtils.getAnchorRelateByNumber(this.getView().getEntityId(),
                    this.getView().getParentView().getEntityId(), this.getView().getParentView());
            if (dynamicObject == null) {
                return;
            }
            hiddenFlag = HRObjectUtils.equals(Integer.valueOf(1), dynamicObject.getInt("ismustinput"));
        }
        // For must-input groups, the checkbox controls are hidden, the checkbox is reset to 0 and
        // the content panel is shown, overriding the cached choice applied just before.
        if (hiddenFlag) {
            this.getView().setVisible(Boolean.FALSE, KEY_HIDDEN_ARRAY);
            //默认否
            this.getModel().setValue(KEY_CHECKBOX,0);
            //N展示动态控件
            this.getView().setVisible(Boolean.TRUE, KEY_FLEX_CONTEXT,"newlabel");
        }

    }

}
