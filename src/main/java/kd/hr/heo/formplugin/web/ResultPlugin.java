/*
 * Builds a result page at metadata-load time from custom parameters: a success count with its text
 * and a fail count with its text. These are laid out as a centered row, or, when "hasoperation" is
 * true, as a column in which a clickable link follows the fail text for each key of "failopmap".
 * The link index-to-name mapping is written to a page cache keyed by the page id. onGetControl
 * later reads it back to find the clicked link's class, method and parameters, which execuOpera
 * invokes by reflection before closing the page. Clicking "viewdetails" instead turns the
 * "excelname", "exportdatalist" and "headdatalist" parameters into an Excel file and asks the
 * client to download it.
 */
package kd.hr.heo.formplugin.web;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRTypesContainer;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ResultPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(ResultPlugin.class);
    private static final String VIEWDETAILS = "viewdetails";
    private static final String OPFLEXPANELAP0 = "opflexpanelap0";
    private static final String OPFLEXPANELAP1 = "opflexpanelap1";
    /**
     * Keys for the success and fail sub-panels, shared by the row and the column layout.
     */
    private static final String SUCCESSFLEXPANELAP  = "successflexpanelap";
    private static final String FAILFLEXPANELAP  = "failflexpanelap";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        //初始化成功人数label,成功人数操作label,失败人数label,失败人数操作label
        String successPerson = (String)formShowParameter.getCustomParam("successperson");
        String successOperation = (String)formShowParameter.getCustomParam("successoperation");
        String failPerson = (String)formShowParameter.getCustomParam("failperson");
        String failOperation = (String)formShowParameter.getCustomParam("failoperation");
        // The value is unboxed directly, so the caller must supply it; a missing value throws
        // NullPointerException here.
        boolean hasOperation = (boolean)formShowParameter.getCustomParam("hasoperation");
        FlexPanelAp opFlexPanelAp;
        // The cache is tied to the page id, so link names stored while building the page can be
        // read back in onGetControl on a later request.
        PageCache pageCache = new PageCache(formShowParameter.getPageId());
        if(hasOperation){
            Map<String, Object> failOpMap = (Map<String, Object>)formShowParameter.getCustomParam("failopmap");
            opFlexPanelAp = this.getHasOpPage(successPerson, successOperation, failPerson, failOperation, failOpMap,pageCache);
        }else{
            opFlexPanelAp = this.getPage(successPerson, successOperation, failPerson, failOperation,pageCache);
        }
        // The inner panel becomes the only item of an outer panel keyed "opflexpanelap0". What is
        // handed to the framework is a map holding that id and the items list produced by the
        // outer panel's createControl.
        FlexPanelAp opFlexPanelAp0 = new FlexPanelAp();
        opFlexPanelAp0.setKey("opflexpanelap0");
        opFlexPanelAp0.getItems().add(opFlexPanelAp);
        //最外层容器
        Map<String, Object> opFlexMap = new HashMap<>();
        opFlexMap.put("id", "opflexpanelap0");
        opFlexMap.put("items", opFlexPanelAp0.createControl().get("items"));
        e.getItems().add(opFlexMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "viewdetails" control is registered, so click() sees no other control.
        this.addClickListeners(new String[]{"viewdetails"});
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control)evt.getSource();
        if (sControl.getKey().equals("viewdetails")) {
            exportExcel();
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        PageCache pageCache = new PageCache(formShowParameter.getPageId());
        // Link keys are "failoperation" plus an index. The plain "failoperation" text label also
        // passes this check, but it equals no indexed key in the loop and so does nothing.
        if(key.contains("failoperation")){
            Map<String, Object> failOpMap = (Map<String, Object>)formShowParameter.getCustomParam("failopmap");
            for(int i=0;i< failOpMap.size();i++){
                if(key.equals("failoperation"+i)){
                    // The display name comes from the page cache rather than from re-walking
                    // failOpMap, so the index stays tied to the name recorded when the links were
                    // built; that name is then the key into failOpMap. With links built from keys
                    // A and B, "failoperation1" reads B and runs B's classname, methodname and
                    // parameters.
                    Map<String, Object> opParam = (Map<String, Object>)failOpMap.get(pageCache.get("failoperation"+i));
                    //通过反射调用失败操作的执行业务
                    execuOpera(opParam.get("classname").toString(),opParam.get("methodname").toString(),opParam.get("parameters"),this.getView());
                    return;
                }
            }
        }
    }

    private void exportExcel(){
        String excelName = (String)this.getView().getFormShowParameter().getCustomParam("excelname");
        List<Map<String,Object>> exportDataList = (List<Map<String,Object>>)this.getView().getFormShowParameter().getCustomParam("exportdatalist");
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        try {
            // The head list arrives as a JSON string and is parsed into HRExportHeadObject items;
            // an IOException is logged and the export goes on with an empty head list.
            headDataList = (List<HRExportHeadObject>) HRJSONUtils.cast(
                    this.getView().getFormShowParameter().getCustomParam("headdatalist").toString(),
                    List.class,new Class[]{HRExportHeadObject.class});
        } catch (IOException e) {
            logger.error(e);
        }
        String exportUrl = null;
        try {
            // An IOException here is logged and leaves exportUrl null, so no download is sent.
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName,exportDataList,headDataList);
        } catch (IOException e) {
            logger.error(e);
        }
        if(!HRStringUtils.isEmpty(exportUrl)){
            // The download works by queuing a client action that carries the file URL.
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    private void execuOpera(String className,String methodName,Object parameters,IFormView formView){
        try {
            //通过反射调用失败操作的执行业务
            Class<?> cls = HRTypesContainer.getOrRegister(className);
            // The target must be declared on that class itself with exactly the parameters
            // (Object, IFormView); getDeclaredMethod does not find inherited methods.
            Method method = cls.getDeclaredMethod(methodName, Object.class,IFormView.class);
            int modifiers = method.getModifiers();
            // A static method is invoked with the class as receiver, which Java ignores; otherwise
            // a fresh instance is made through the no-argument constructor on every call.
            if (Modifier.isStatic(modifiers)) {
                method.invoke(cls, parameters,formView);
            } else {
                method.invoke(cls.newInstance(), parameters,formView);
            }
            // The callback is set and the page closed only when the invoked method returns
            // normally; any exception, including one thrown by the target, is logged and leaves
            // the page open.
            this.getView().getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "heo_result"));
            this.getView().close();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Row layout used without operations: the success and fail panels sit side by side. Each holds
     * its count label (size 16, green or red, 5px right gap) followed by its text label.
     */
    private FlexPanelAp getPage(String successPerson,String successOperation,String failPerson,String failOperation,PageCache pageCache){
        //第一个容器,行布局
        FlexPanelAp opFlexPanelAp = new FlexPanelAp();
        opFlexPanelAp.setKey("opflexpanelap1");
        opFlexPanelAp.setDirection("row");//子元素按行排列
        opFlexPanelAp.setAlignItems("stretch");//侧轴的排列方式拉伸对齐
        opFlexPanelAp.setJustifyContent("center");//主轴的排列方式居中对齐
        opFlexPanelAp.setWrap(false);//不换行
        //初始化成功人数页面信息容器，子元素按行排列
        FlexPanelAp successflexpanelap = createRowPanel(SUCCESSFLEXPANELAP);
        LabelAp lblSuccessPerson = createLabel("successperson",successPerson);
        lblSuccessPerson.setFontSize(16);
        lblSuccessPerson.setForeColor("#26B175");
        lblSuccessPerson.setStyle(createNumStyle());
        LabelAp lblSuccessOperation = createLabel("successoperation",successOperation);
        successflexpanelap.getItems().add(lblSuccessPerson);
        successflexpanelap.getItems().add(lblSuccessOperation);

        //初始化失败人数页面信息容器，子元素按行排列
        FlexPanelAp failflexpanelap = createRowPanel(FAILFLEXPANELAP);
        LabelAp lblFailPerson = createLabel("failperson",failPerson);
        lblFailPerson.setFontSize(16);
        lblFailPerson.setForeColor("#FF3737");
        lblFailPerson.setStyle(createNumStyle());
        LabelAp lblFailOperation = createLabel("failoperation",failOperation);
        failflexpanelap.getItems().add(lblFailPerson);
        failflexpanelap.getItems().add(lblFailOperation);

        opFlexPanelAp.getItems().add(successflexpanelap);
        opFlexPanelAp.getItems().add(failflexpanelap);
        return opFlexPanelAp;
    }

    /**
     * Column layout used when operations exist: the success panel sits above the fail panel. After
     * the fail text, each key of failOpMap becomes a clickable blue label keyed "failoperation"
     * plus its position, with an "或" label between consecutive links. For three keys the fail
     * panel holds: count, text, failoperation0, failperson0, failoperation1, failperson1,
     * failoperation2.
     */
    private FlexPanelAp getHasOpPage(String successPerson,String successOperation,String failPerson,String failOperation
            ,Map<String, Object> failOpMap,PageCache pageCache){
        //第一个容器，列布局
        FlexPanelAp opFlexPanelAp = new FlexPanelAp();
        opFlexPanelAp.setKey("opflexpanelap1");
        opFlexPanelAp.setDirection("column");//子元素按列布局
        opFlexPanelAp.setAlignItems("flex-start");//侧轴的排列方式按照侧轴的起点对齐
        opFlexPanelAp.setWrap(false);//不换行
        //初始化成功人数页面信息容器，子元素按列排列
        LabelAp lblSuccessPerson = createLabel("successperson",successPerson);
        lblSuccessPerson.setFontSize(16);
        lblSuccessPerson.setForeColor("#26B175");
        lblSuccessPerson.setStyle(createNumStyle());
        LabelAp lblSuccessOperation = createLabel("successoperation",successOperation);
        FlexPanelAp successflexpanelap = createColumnPanel(SUCCESSFLEXPANELAP);
        successflexpanelap.getItems().add(lblSuccessPerson);
        successflexpanelap.getItems().add(lblSuccessOperation);

        //初始化失败人数页面信息容器，子元素按列排列
        LabelAp lblFailPerson = createLabel("failperson",failPerson);
        lblFailPerson.setFontSize(16);
        lblFailPerson.setForeColor("#FF3737");
        lblFailPerson.setStyle(createNumStyle());
        LabelAp lblFailOperation = createLabel("failoperation",failOperation);
        FlexPanelAp failflexpanelap = createColumnPanel(FAILFLEXPANELAP);
        failflexpanelap.getItems().add(lblFailPerson);
        failflexpanelap.getItems().add(lblFailOperation);
        //失败操作label,如果多个用"或"连接，每个操作是一个链接可以点击，默认颜色蓝色
        Set<String> nameSet = failOpMap.keySet();
        Iterator<String> iterator = nameSet.iterator();
        // The counter and the iterator advance together, so index i always names the i-th key in
        // keySet iteration order.
        for(int i=0;i< failOpMap.size();i++){
            String name = iterator.next();
            LabelAp lblFailOp = createLabel("failoperation"+i,name);
            lblFailOp.setForeColor("#007fff");//蓝色
            lblFailOp.setClickable(true);
            failflexpanelap.getItems().add(lblFailOp);
            // Storing index to name lets onGetControl map a clicked key back to this entry without
            // relying on iteration order again.
            pageCache.put("failoperation"+i,name);
            // No separator follows the last link.
            if(i<failOpMap.size()-1){
                failflexpanelap.getItems().add(createLabel("failperson"+i,ResManager.loadKDString("或","ResultPlugin_0", "hr-heo-formplugin", new Object[0])));
            }
        }
        opFlexPanelAp.getItems().add(successflexpanelap);
        opFlexPanelAp.getItems().add(failflexpanelap);
        return opFlexPanelAp;
    }


    /**
     * Every label starts at size 14; callers override size or color afterwards.
     */
    private LabelAp createLabel(String key,String name){
        LabelAp lbl = new LabelAp();
        lbl.setKey(key);
        lbl.setName(new LocaleString(name));
        lbl.setFontSize(14);//字号
        return lbl;
    }

    private Style createNumStyle(){
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("5px");//添加右边界，让数字和后面的文字隔开
        style.setMargin(margin);
        return style;
    }

    /**
     * Centered panel with a 120px left margin; direction is left unset here.
     */
    private FlexPanelAp createColumnPanel(String key){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setAlignItems("center");//侧轴的排列方式居中对齐
        flexPanelAp.setJustifyContent("center");//主轴的排列方式居中对齐
        //margin-left:120px;
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("120px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * Centered row panel that stretches across its parent's cross axis.
     */
    private FlexPanelAp createRowPanel(String key){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setAlignSelf("stretch");//拉伸填充整个交叉轴
        flexPanelAp.setJustifyContent("center");
        flexPanelAp.setDirection("row");
        return flexPanelAp;
    }
}
