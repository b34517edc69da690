/*
 * Drives a confirmation dialog whose texts and behaviour come from custom parameters on its show
 * parameter. After data binding, afterBindData reads six text parameters, and updatePage rebuilds
 * the matching labels through createLabel. Clicking confirm either opens another form through
 * jumpPage when the isjump parameter is true, or calls a configured method by reflection through
 * execuOpera. The export button turns parameter-supplied rows and headers into an Excel download.
 * When a form opened by jumpPage closes with data, closedCallBack passes that data on to this
 * dialog's parent.
 */
package kd.hr.heo.formplugin.web;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRTypesContainer;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ConfirmPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(ConfirmPlugin.class);
    /**
     * Keys of the two buttons: registerListener subscribes to exactly these and click switches on
     * them, so renaming a control means changing the constant used in both places.
     */
    private static final String CONFIRM = "confirm";
    private static final String EXPORTEXCEL = "exportexcel";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 用于文字展示的参数
        String allPerson = (String) this.getView().getFormShowParameter().getCustomParam("allperson");
        String fitPerson = (String) this.getView().getFormShowParameter().getCustomParam("fitperson");
        String noFitPerson = (String) this.getView().getFormShowParameter().getCustomParam("nofitperson");
        String unit = (String) this.getView().getFormShowParameter().getCustomParam("unit");
        String operation = (String) this.getView().getFormShowParameter().getCustomParam("operation");
        String fitOperation = (String) this.getView().getFormShowParameter().getCustomParam("fitoperation");
        // The six values go to updatePage without checks, so whatever the opener stored under each
        // key becomes that label's text.
        updatePage(allPerson, fitPerson, noFitPerson, unit, operation, fitOperation);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations click is never called for the two buttons.
        this.addClickListeners(CONFIRM);
        this.addClickListeners(EXPORTEXCEL);
    }

    @Override
    public void click(EventObject evt) {
        // Only the two registered keys reach a branch; any other key goes to default and does
        // nothing.
        Control sControl = (Control) evt.getSource();
        switch (sControl.getKey()) {
            // 确定
            case CONFIRM:
                // 是否需要跳转页面
                boolean isJump = (boolean) this.getView().getFormShowParameter().getCustomParam("isjump");
                // The isjump parameter is unboxed into a primitive boolean, so the opener must set
                // it as a Boolean; if it is absent, unboxing null throws a NullPointerException.
                if (isJump) {
                    // 跳转页面
                    this.jumpPage();
                } else {
                    // 执行操作
                    execuOpera();
                }
                break;
            case EXPORTEXCEL:
                // Unlike confirm, export never closes the dialog, so the user can export several
                // times.
                exportExcel();

            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // This runs when the form opened by jumpPage closes, because that form's CloseCallBack
        // points at this plugin.
        super.closedCallBack(closedCallBackEvent);
        // 弹窗关闭传递参数
        if (closedCallBackEvent.getReturnData() != null) {
            // Only non-null return data is forwarded, so a child closed without data leaves the
            // parent uninformed.
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
        }
    }

    // 跳转到页面
    private void jumpPage() {
        // formid names the form to open, and closecallbackpage becomes the action id of its close
        // callback, which closedCallBack later receives.
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
        String closeCallBackPage = (String) this.getView().getFormShowParameter().getCustomParam("closecallbackpage");
        final FormShowParameter formShowParameter = new FormShowParameter();
        // The form opens modally in the _submaintab_ target.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId(formId);
        String caption = (String) this.getView().getFormShowParameter().getCustomParam("caption");
        if (!HRStringUtils.isEmpty(caption)) {
            // 页面标题
            formShowParameter.setCaption(caption);
        }

        // Every custom parameter of this dialog is copied to the new form, including the ones this
        // dialog used itself such as formid and isjump, so the new form sees the same inputs.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for(Map.Entry<String, Object> entry : customParams.entrySet()){
            // 添加自定义参数
            formShowParameter.setCustomParam(entry.getKey(),entry.getValue());
        }

        // 添加回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackPage));
        // 由于还在弹窗层级，所以sendFormAction方法第一个参数就填this.getView().getParentView()
        this.getView().getParentView().showForm(formShowParameter);
        // The parent's actions are sent only after showForm was called on the parent, and this
        // dialog closes last, so the new form is requested before its opener disappears.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    // 执行业务操作
    private void execuOpera() {
        // The target class must declare a method that takes exactly (Object, IFormView);
        // getDeclaredMethod matches those parameter types and does not look in superclasses.
        String className = (String) this.getView().getFormShowParameter().getCustomParam("classname");
        String methodName =  (String) this.getView().getFormShowParameter().getCustomParam("methodname");
        Object parameters = this.getView().getFormShowParameter().getCustomParam("parameters");
        try {
            // 使用反射执行
            Class<?> cls = HRTypesContainer.getOrRegister(className);
            Method method = cls.getDeclaredMethod(methodName, Object.class, IFormView.class);
            int modifiers = method.getModifiers(); // 方法修饰符
            // For a static method the receiver argument is ignored. Otherwise a new instance is
            // created through the no-argument constructor on every call, so no instance state
            // carries over between confirms.
            if (Modifier.isStatic(modifiers)) {
                // static方法
                method.invoke(cls, parameters, this.getView());
            } else {
                // 非static方法
                method.invoke(cls.newInstance(), parameters, this.getView());
            }
            // 刷新列表
            this.getView().getFormShowParameter().setCloseCallBack(new CloseCallBack(
                    "kd.hr.heo.formplugin.web.processing.EnrollProceduresList", "heo_confirm"));
            // 关闭当前页面
            this.getView().close();
        } catch (Exception e) {
            // Any failure ends up here: class lookup, a missing method, the constructor, or an
            // exception thrown inside the invoked method. In that case the close callback is not
            // set and the dialog is not closed, and a localized error is shown instead.
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("操作执行失败。", "ConfirmPlugin_0", "hr-heo-formplugin", new Object[0]));
        }
    }

    // 导出excel
    private void exportExcel(){
        String excelName = (String) this.getView().getFormShowParameter().getCustomParam("excelname");
        // This is an unchecked cast, so a value of the wrong type only fails later, when the
        // export helper reads the rows.
        List<Map<String, Object>> exportDataList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("exportdatalist");
        // 传递过来的是json字符串
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        try {
            // headdatalist arrives as a JSON string and is parsed into HRExportHeadObject entries.
            // If parsing fails, the error is logged and the empty list is kept, so the helper
            // still runs, just with no header objects.
            headDataList = HRJSONUtils.cast(this.getView().getFormShowParameter().getCustomParam("headdatalist").toString(), List.class, HRExportHeadObject.class);
        } catch (IOException io) {
            logger.error(io);
        }
        String exportUrl = null;
        try {
            // A failed export is logged and leaves exportUrl null.
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            logger.error(e);
        }
        // Only a non-empty URL adds the client download action, so any earlier failure leaves the
        // user without feedback.
        if(!HRStringUtils.isEmpty(exportUrl)){
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * 更新界面
     * */
    private void updatePage(String allPerson, String fitPerson, String noFitPerson, String unit,
                            String operation, String fitOperation){
        // 整个文字描述
        LabelAp lblAllPerson = createLabel("allperson", allPerson);
        // Each label is built as new metadata under the same key and swapped in, which replaces
        // the design-time text with the passed value.
        this.getView().updateControlMetadata("allperson", lblAllPerson.createControl());

        LabelAp lblOperation = createLabel("operation", operation);
        this.getView().updateControlMetadata("operation", lblOperation.createControl());
        // 适合人员
        LabelAp lblFitPerson = createLabel("fitperson", fitPerson);
        this.getView().updateControlMetadata("fitperson", lblFitPerson.createControl());

        LabelAp lblFitOperation = createLabel("fitoperation", fitOperation);
        this.getView().updateControlMetadata("fitoperation", lblFitOperation.createControl());
        // 不适合人员
        LabelAp lblNoFitPerson = createLabel("nofitperson", noFitPerson);
        this.getView().updateControlMetadata("nofitperson", lblNoFitPerson.createControl());
        // 每行标签
        for(int i = 0; i < 3; i++){
            LabelAp lblUnit = createLabel("unit" + i, unit);
            this.getView().updateControlMetadata("unit" + i, lblUnit.createControl());
        }
    }

    /**
     * Only the key and the name are set, and the name is a LocaleString built directly from the
     * raw value.
     */
    private LabelAp createLabel(String key, String name){
        LabelAp lbl = new LabelAp();
        lbl.setKey(key);
        lbl.setName(new LocaleString(name));
        return lbl;
    }
}
