/*
 * Adjusts a designed single-result page after data binding. On failure it swaps in an error image;
 * the "successword" and "aftersuccessop" labels get the passed texts; and the "nextopflexpanelap"
 * panel is rebuilt as a text label followed by clickable links, one per key of the "nextopmap"
 * JSON parameter. Link names are stored by index in the page cache. When the framework asks for a
 * link control, onGetControl parses the map again, resolves the name, calls the linked class
 * method by reflection, then closes the page with a callback.
 */
package kd.hr.heo.formplugin.web;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRTypesContainer;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class SingleResultPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(SingleResultPlugin.class);
    private static final String NEXTOPPANEL = "nextopflexpanelap";
    private static final String IMAGEAP = "imageap";
    /**
     * Image path shown in place of the designed image when the result is a failure.
     */
    private final String failImageKey = "/images/pc/emotion/emotional_wrong_120_120.png";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Any exception, such as a missing "issuccess" value or an unparsable nextopmap, is
        // logged, and the updates not yet applied are skipped.
        try{
            boolean isSuccess = (boolean)this.getView().getFormShowParameter().getCustomParam("issuccess");
            String successWord = (String)this.getView().getFormShowParameter().getCustomParam("successword");
            String afterSuccessOp = (String)this.getView().getFormShowParameter().getCustomParam("aftersuccessop");
            String nextOperation = (String)this.getView().getFormShowParameter().getCustomParam("nextoperation");
            // nextopmap is a JSON string parsed into a LinkedHashMap, so its keys iterate in
            // insertion order; the link indexes follow that order.
            LinkedHashMap<String, Object> nextOpMap = (LinkedHashMap<String, Object>) HRJSONUtils.cast(
                    (String)this.getView().getFormShowParameter().getCustomParam("nextopmap"),LinkedHashMap.class
                    ,new Class[]{String.class,Object.class});
            updatePage(isSuccess, successWord, afterSuccessOp, nextOperation, nextOpMap);
        }catch (Exception ex){
            logger.error(ex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The plain "nextoperation" text label also contains this word; it equals no indexed key
        // and triggers nothing.
        if(key.contains("nextoperation")){
            LinkedHashMap<String, Object> nextOpMap;
            try {
                nextOpMap = (LinkedHashMap<String, Object>) HRJSONUtils.cast(
                        (String)this.getView().getFormShowParameter().getCustomParam("nextopmap"),LinkedHashMap.class
                        ,new Class[]{String.class,Object.class});
                for(int i=0;i< nextOpMap.size();i++){
                    if(key.equals("nextoperation"+i)){
                        // The clicked index is turned back into its display name through the page
                        // cache. That name is the key of the operation's classname, methodname and
                        // parameters in the freshly parsed map.
                        Map<String, Object> opParam = (Map<String, Object>)nextOpMap.get(this.getPageCache().get("nextoperation"+i));
                        //通过反射调用下一步操作的执行业务
                        execuOpera(opParam.get("classname").toString(),opParam.get("methodname").toString(),opParam.get("parameters"),this.getView());
                        return;
                    }
                }
            } catch (IOException ex) {
                logger.error(ex);
            }
        }
    }

    private void execuOpera(String className, String methodName, Object parameters, IFormView formView){
        try {
            //通过反射调用下一步操作的执行业务
            Class<?> cls = HRTypesContainer.getOrRegister(className);
            // Only a method declared on the class itself with parameters (Object, IFormView) is
            // found; a non-static one runs on a new instance made through the no-argument
            // constructor.
            Method method = cls.getDeclaredMethod(methodName, Object.class,IFormView.class);
            int modifiers = method.getModifiers();
            if (Modifier.isStatic(modifiers)) {
                method.invoke(cls, parameters,formView);
            } else {
                method.invoke(cls.newInstance(), parameters,formView);
            }
            // The page closes only after the target method returns normally; any exception is
            // logged and the page stays open.
            this.getView().getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "heo_singleresult"));
            this.getView().close();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void updatePage(boolean isSuccess, String successWord, String afterSuccessOp, String nextOperation, LinkedHashMap<String, Object> nextOpMap){
        if(!isSuccess){
            //更改图片,改为失败的图片
            ImageAp imageAp = createFailImage(IMAGEAP);
            // Each updateControlMetadata call replaces the designed control that has the same key
            // with the newly built metadata.
            this.getView().updateControlMetadata("imageap",imageAp.createControl());
        }
        //更新word,动态替换可操作人数
        LabelAp lblSuccessWord = createLabel("successword",successWord);
        this.getView().updateControlMetadata("successword",lblSuccessWord.createControl());
        //更新afterSuccessOp,动态替换操作
        LabelAp lblAfterSuccessOp = createLabel("aftersuccessop",afterSuccessOp);
        this.getView().updateControlMetadata("aftersuccessop",lblAfterSuccessOp.createControl());
        //更新nextoperation，动态替换操作
        FlexPanelAp nextopflexpanelap = createNextOpPanel(NEXTOPPANEL,nextOperation,nextOpMap);
        this.getView().updateControlMetadata("nextopflexpanelap",nextopflexpanelap.createControl());
    }

    private FlexPanelAp createNextOpPanel(String key,String nextOp,LinkedHashMap<String, Object> nextOpMap){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setDirection("row");//子元素按行排列
        flexPanelAp.setAlignItems("center");//侧轴的排列方式居中
        flexPanelAp.setJustifyContent("center");//主轴的排列方式居中
        // The fixed text comes first, then the links; for two keys the panel holds nextoperation,
        // nextoperation0, or0, nextoperation1.
        flexPanelAp.getItems().add(createLabel("nextoperation",nextOp));
        //下一步操作label,如果多个用"或"连接，每个操作是一个链接可以点击，默认颜色蓝色
        Set<String> nameSet = nextOpMap.keySet();
        Iterator<String> iterator = nameSet.iterator();
        for(int i=0;i< nextOpMap.size();i++){
            String name = iterator.next();
            LabelAp lblNextOp = createLabel("nextoperation"+i,name);
            lblNextOp.setForeColor("#007fff");//蓝色
            lblNextOp.setClickable(true);
            flexPanelAp.getItems().add(lblNextOp);
            // Stores index to name so onGetControl can tell which operation a clicked key stands
            // for.
            this.getPageCache().put("nextoperation"+i,name);
            if(i<nextOpMap.size()-1){
                flexPanelAp.getItems().add(createLabel("or"+i, ResManager.loadKDString("或","SingleResultPlugin_0", "hr-heo-formplugin", new Object[0])));
            }
        }
        return flexPanelAp;
    }

    private LabelAp createLabel(String key, String name){
        LabelAp lbl = new LabelAp();
        lbl.setKey(key);
        lbl.setName(new LocaleString(name));
        lbl.setFontSize(14);//字号
        return lbl;
    }

    private ImageAp createFailImage(String apKey){
        ImageAp imageAp = new ImageAp();
        // Id and key both equal the designed image key, so updatePage's replacement targets that
        // control.
        imageAp.setId(apKey);
        imageAp.setKey(apKey);
        imageAp.setImageKey(failImageKey);
        return imageAp;
    }
}
