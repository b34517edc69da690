/*
 * Handles a scan-code dialog: the user types or scans a barcode, and confirming looks up
 * heo_onbrdbill rows with exactly that barcode. Each match is passed by id to
 * WorkTableUtil.checkBelongPage against the parent view, then the dialog closes and the parent
 * view's actions are sent to the client; when nothing matches, the two error labels are shown
 * instead. The clear image empties the text, and each change to the text field toggles the clear
 * image and hides the error labels when the text is empty.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
 * <p>扫码添加的动态表单插件
 */
public class ProceesScanCodePlugin extends HRDataBaseEdit {

    private static final String KEY_TXTSCANCODE = "txtscancode";
    private static final String KEY_LBLERRORLINE = "lblerrorline";
    private static final String KEY_LBLERRORTEXT = "lblerrortext";
    private static final String KEY_BTNCONFIRM = "btnconfirm";
    private static final String KEY_IMGCLEAN = "imgclean";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_BTNCONFIRM});

        // The clear image needs its own click listener because addClickListeners is given only the
        // confirm button.
        Image image = this.getControl(KEY_IMGCLEAN);
        image.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * The error labels start hidden and the input gets focus, so the first scan goes into the text
     * box.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setIsvisible(false);
        setTextFocus(true);
    }

    private void setTextFocus(boolean isFocus) {
        TextEdit edit = (TextEdit) this.getView().getControl(KEY_TXTSCANCODE);
        edit.setFocus(isFocus);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        switch (fieldKey) {
            // Focus returns to the text box on each click so the next scan lands there; empty text
            // shows a tip and skips the query.
            case KEY_BTNCONFIRM: {
                setTextFocus(true);
                String searchText = (String) this.getModel().getValue(KEY_TXTSCANCODE);
                if (HRStringUtils.isEmpty(searchText)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入搜索内容", "ProceesScanCodePlugin_0", "hr-heo-formplugin", new Object[0]));
                    return;
                }
                searchOpration(searchText);
                break;
            }
            case KEY_IMGCLEAN: {
                setTextFocus(true);
                this.getModel().setValue(KEY_TXTSCANCODE, "");
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_IMGCLEAN});
                setIsvisible(false);
            }
            default:
                break;
        }
    }

    private void searchOpration(String searchText) {
        if (HRStringUtils.isEmpty(searchText)) {
            setIsvisible(false);
        }

        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdbill");
        // The filter is exact equality on barcode; if several bills share the barcode, each one is
        // passed on.
        QFilter filter = new QFilter("barcode", "=", searchText);
        QFilter[] filters = {filter};
        DynamicObject[] dynamicObjects = baseServiceHelper.query("id,preenrollstatus",filters);
        if(null != dynamicObjects && dynamicObjects.length > 0){
            setIsvisible(false);

            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                WorkTableUtil.checkBelongPage(getView().getParentView(), id);
            }
            // The dialog closes only when at least one bill matched; sendFormAction then pushes
            // the parent view's pending actions to the client.
            this.getView().close();
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        // Reaching this line means no bill has that barcode, so the error labels are shown and the
        // dialog stays open.
        setIsvisible(true);
    }

    /**
     * The error line and the error text always share the same visibility.
     */
    private void setIsvisible(boolean isvisible) {
        this.getView().setVisible(isvisible, new String[]{KEY_LBLERRORLINE});
        this.getView().setVisible(isvisible, new String[]{KEY_LBLERRORTEXT});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        setLabelIsvisible(e);
    }

    /**
     * Only txtscancode changes matter: empty text hides the clear image and the error labels, and
     * non-empty text shows the clear image and leaves the labels as they are.
     */
    private void setLabelIsvisible(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals(KEY_TXTSCANCODE, fieldKey)) {
            String text = (String) this.getModel().getValue(KEY_TXTSCANCODE);
            if (HRStringUtils.isEmpty(text)) {
                setIsvisible(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_IMGCLEAN});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{KEY_IMGCLEAN});
            }
        }
    }
}
