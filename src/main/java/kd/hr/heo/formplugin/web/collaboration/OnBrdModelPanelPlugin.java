/*
 * Renders one clickable label per collaboration model with status C and enable 1 into the
 * colorpanel container, and keeps the chosen one highlighted. loadCustomControlMetas builds the
 * labels and records the first model id as the firstkey show parameter. Both afterBindData and
 * click store the chosen id under pagecache in the parent view's page cache and then call filter.
 * filter repaints every label plain, redraws the chosen one highlighted, and refills the parent's
 * entryentity rows with that model's assignments. Model data is queried again on each repaint
 * rather than kept in fields.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class OnBrdModelPanelPlugin extends AbstractFormPlugin {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        buildInitialLabels(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = (FormShowParameter)this.getView().getFormShowParameter();
        // firstkey is null when no model qualified, because buildInitialLabels returns before
        // setting it. filter then stops after the plain repaint, since getModelName returns an
        // empty name.
        String firstKey =  (String)formShowParameter.getCustomParam("firstkey");
        // This writes to the parent's page cache, not this view's, so the parent form can read the
        // current choice.
        PageCache pageCache = new PageCache(this.getView().getParentView().getPageId());
        pageCache.put("pagecache", firstKey);
        filter(firstKey);
    }


    @Override
    public void onGetControl(OnGetControlArgs e){
        super.onGetControl(e);
        // A Label is returned for every requested key, each with this plugin as click listener.
        // This is how clicks on the dynamically added labels, whose keys are model ids, reach
        // click.
        Label label = new Label();
        label.setKey(e.getKey());
        label.setView(this.getView());
        label.addClickListener(this);
        e.setControl(label);
    }

    private DynamicObject[] getAsgn(String clkKey){
        // clkKey must be a numeric model id, because Long.valueOf throws NumberFormatException on
        // any other string.
        QFilter filter = new QFilter("modelid.id", QCP.equals, Long.valueOf(clkKey));
        QFilter[] qFilter = {filter};
        String selectProperties = "assignment";
        return HRBaseDaoFactory.getInstance("heo_modelselasgn").query(selectProperties, qFilter);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        Label label = (Label)control;
        String labelKey = label.getKey();
        PageCache pageCache = new PageCache(this.getView().getParentView().getPageId());
        pageCache.put("pagecache", labelKey);
        filter(labelKey);
    }



    /**
     * 根据当前点击的模型id动态修改对应label的颜色
     * @param clkKey
     */
    private void filter(String clkKey){


        // All labels are reset first, so the previously highlighted one loses its colours before
        // the chosen key is redrawn.
        setPlainStyle();
        String modelName = getModelName(clkKey);
        // An empty or unknown id stops here, after the reset. No label stays highlighted and the
        // parent's rows are left as they were.
        if(HRStringUtils.isEmpty(modelName)){
            return;
        }
        // The label is rebuilt with the same key and name as in buildInitialLabels, so
        // updateControlMetadata targets the existing label.
        LabelAp labelAp = createIniLabelAp(modelName, clkKey);
        labelAp.setStyle(getColorfulStyle());
        labelAp.setForeColor("#5582F3");
        labelAp.setBackColor("#aad4ff");
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());

        IFormView fView = this.getView().getParentView();
        // Existing rows are removed before filling, so the grid lists only the chosen model's
        // assignments. A model with no assignments leaves it empty.
        fView.getModel().deleteEntryData("entryentity");
        DynamicObject[] dy = getAsgn(clkKey);
        for(int i =0; i<dy.length; i++){
            int rowIndex = fView.getModel().createNewEntryRow("entryentity");
            fView.getModel().setValue("collabtext", dy[i].get("assignment.name"), rowIndex);
            fView.getModel().setValue("typetext", dy[i].get("assignment.collabtype.name"), rowIndex);
        }
        // This sends the parent view's queued changes with this response, since those changes were
        // made from this child view.
        this.getView().sendFormAction(fView);

    }
    /**
     * 动态新增协单模型名称标签集
     */
    private void buildInitialLabels(LoadCustomControlMetasArgs e){
        Map<String, String> modelData = getModelData();
        if(modelData.size() == 0){
            return;
        }

        FlexPanelAp flexPanelAp = createPanelAp();
        int count = 0;
        // HashMap iteration order decides both the label order and which id becomes firstkey; it
        // does not follow the query order.
        for(Map.Entry<String, String> map: modelData.entrySet()){
            LabelAp labelAp = createIniLabelAp(map.getValue(), map.getKey());
            labelAp.setStyle(getPlainStyle());
            flexPanelAp.getItems().add(labelAp);
            if(count == 0){
                // Storing the id on the show parameter lets afterBindData read it back as
                // firstkey.
                FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
                formShowParameter.setCustomParam("firstkey", map.getKey());
            }
            count++;
        }


        Map<String, Object> collabTypeMap = new HashMap<>();
        collabTypeMap.put("id", "colorpanel");
        // Only the built panel's items are kept, and the colorpanel id attaches them to that
        // container rather than adding the flexPanelName panel itself.
        collabTypeMap.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }

    private Map<String, String> getModelData(){
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter[] qFilter = {statusFilter, enableFilter};
        String selectProperties = "name,id";
        DynamicObject [] object = HRBaseDaoFactory.getInstance("heo_collabmodel").query(selectProperties, qFilter);
        // Keys are ids as strings. They become the label keys and later the clkKey parsed by
        // getAsgn and getModelName.
        Map<String, String> map = new HashMap<>(object.length * 2);
        for(int i =0; i < object.length; i++){
            DynamicObject dy = object[i];
            String fid = dy.getString("id");
            String name = dy.getString("name");
            map.put(fid, name);
        }
        return map;
    }

    private String getModelName(String modelFid){
        if(HRStringUtils.isEmpty(modelFid)){
            return "";
        }
        QFilter filter = new QFilter("id", QCP.equals, Long.valueOf(modelFid));
        QFilter[] qFilter = {filter};
        String selectProperties = "name";
        DynamicObject object = HRBaseDaoFactory.getInstance("heo_collabmodel").queryOne(selectProperties, qFilter);
        return object == null ? "" : object.getString("name");
    }

    private LabelAp createIniLabelAp(String labelName, String key){
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(labelName));
        labelAp.setGrow(1);
        labelAp.setHeight(new LocaleString("60px"));
        labelAp.setWidth(new LocaleString("158px"));
        labelAp.setFontSize(14);
        labelAp.setClickable(true);
        labelAp.setTextAlign("center");
        return  labelAp;
    }

    private FlexPanelAp createPanelAp() {
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey("flexPanelName");
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("column");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setGrow(1);
        relatePanelAp.setAlignItems("stretch");

        Style style = new Style();

        Border border = new Border();
        String borderStyle = "1px_solid_#CCCCCC";
        border.setRight(borderStyle);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }

    /**
     * 点击事件后重设所有label的style
     */
    private void setPlainStyle(){

        Map<String, String> modelData = getModelData();

        for(Map.Entry<String, String> map: modelData.entrySet()){
            LabelAp labelAp = createIniLabelAp(map.getValue(), map.getKey());
            labelAp.setStyle(getPlainStyle());
            labelAp.setForeColor("#333333");
            labelAp.setBackColor("#ffffff");
            this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
        }
    }

    /**
     * The highlight differs from getPlainStyle only in the left border: 4px blue instead of 3px
     * white. Padding and the other borders are the same.
     */
    private Style getColorfulStyle(){
        Style style = new Style();
        Padding padding = new Padding();
        Border border = new Border();
        padding.setTop("20px");
        String borderStyle = "1px_solid_#CCCCCC";
        border.setBottom(borderStyle);
        borderStyle = "1px_solid_#ffffff";
        border.setRight(borderStyle);
        borderStyle = "4px_solid_#5582F3";
        border.setLeft(borderStyle);
        style.setPadding(padding);
        style.setBorder(border);
        return style;

    }
    private Style getPlainStyle(){
        Style style = new Style();
        Padding padding = new Padding();
        Border border = new Border();
        padding.setTop("20px");
        String borderStyle = "1px_solid_#CCCCCC";
        border.setBottom(borderStyle);
        borderStyle =  "1px_solid_#ffffff";
        border.setRight(borderStyle);
        borderStyle = "3px_solid_#ffffff";
        border.setLeft(borderStyle);
        style.setPadding(padding);
        style.setBorder(border);
        return style;

    }
}
