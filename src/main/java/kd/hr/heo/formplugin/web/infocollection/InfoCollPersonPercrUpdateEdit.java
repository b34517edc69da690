/*
 * Drives a credential-update form. When the form binds, it loads the person's major credential
 * from heo_percre_update. That record decides which upload panels and hint labels show, and the
 * current credential type decides whether the country code field shows. Field edits lock or unlock
 * the expiry date, check date order and relabel panels. Uploads on the two card-side image
 * controls are sent, base64-encoded with a side flag, to a cloud recognition API, and its name,
 * address, authority and validity values are written into the model. Uploads on the three passport
 * image controls are shown in place and saved onto an htd_intshpbill record inside a transaction.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRKDCloudAPIServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

public class InfoCollPersonPercrUpdateEdit extends HRDataBaseEdit implements UploadListener {
    private static final Log logger = LogFactory.getLog(InfoCollPersonPercrUpdateEdit.class);
    /**
     * Model field keys for the issue and expiry dates; calcCarrerLen reads them and setCardBack
     * writes them from recognition results.
     */
    private static final String STARTDATE = "issuedate";
    private static final String ENDDATE = "expirationdate";
    /**
     * Path passed to HRKDCloudAPIServiceHelper.doPost for card recognition.
     */
    private static final String API_IDCARDRECOGNIZE = "/idcard/recognize/image";
    private static final String KEY_REVERSEFLEX = "reverseflex";
    /**
     * Callback keys of the two card-side image controls; upload routes only these to recognition,
     * and getCardSide maps them to BACK and FRONT.
     */
    private static final String KEY_BACKIMAGEAP = "backimageap";
    private static final String KEY_FRONTIMAGEAP = "frontimageap";
    private static final String COUNTRYCODE="countrycode";
    @Override
    public void registerListener(EventObject e) {
        // Subscribes this form to uploads on five image controls; addImageListener skips any key
        // whose control getControl does not return, so a form lacking one of them still opens.
        super.registerListener(e);
        addImageListener(e,"backimageap");
        addImageListener(e,"frontimageap");
        addImageListener(e,"passportendor");
        addImageListener(e,"passportvisa");
        addImageListener(e,"passportfirst");
    }

    /**
     * 添加图片上传监听
     * @param e
     */
    private void addImageListener(EventObject e,String key){
        Image image = (Image) this.getControl(key);
        if (image!=null){
            image.addUploadListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Panels are set from the stored credential first, then the country code field from the
        // current model value, then the hint label text.
        this.setImageAp();
        setCountryCodeVisible();
        setLableText();
    }

    public void setImageAp() {

        // Loads the person's major credential to pick which upload panels to show; queryOne may
        // return null when none exists, and then typeCode is null and only "otherflex" shows.
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        HRBaseServiceHelper percreInfoHelper = new HRBaseServiceHelper("heo_percre_update");
        QFilter percreInfoIdFilter = new QFilter("person", "=", personId);
        QFilter isMajorFilter = new QFilter("ismajor", "=", "1");
        percreInfoIdFilter.and(isMajorFilter);
        QFilter[] idFilterArray = {percreInfoIdFilter};
        DynamicObject dObject = percreInfoHelper.queryOne("credentialstype,code", idFilterArray);
        String typeCode = dObject == null ? null : dObject.getString("credentialstype.number");
        if("1010_S".equals(typeCode)){
            this.getView().setVisible(Boolean.TRUE, "frontflex","reverseflex");
            this.getView().setVisible(Boolean.FALSE, "passportflex","visapageflex","endorsementflex");
            this.getView().setVisible(Boolean.FALSE, "otherflex");
        }else if("1020_S".equals(typeCode)){
            this.getView().setVisible(Boolean.FALSE, "frontflex","reverseflex");
            this.getView().setVisible(Boolean.TRUE, "passportflex","visapageflex","endorsementflex");
            this.getView().setVisible(Boolean.FALSE, "otherflex");
        }else{
            this.getView().setVisible(Boolean.FALSE, "frontflex","reverseflex");
            this.getView().setVisible(Boolean.FALSE, "passportflex","visapageflex");
            this.getView().setVisible(Boolean.TRUE, "otherflex");
        }
        // Independently of the branch above, the extra panel and both hint labels show only for
        // 1010_S; for any other or missing type they are hidden.
        this.getView().setVisible("1010_S".equals(typeCode),"flexpanelap1");
        this.getView().setVisible("1010_S".equals(typeCode),"labelap","labelap1");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // The flag is read on every property change, before checking which property changed,
        // because the date check below also depends on it.
        boolean isworkexp = (Boolean) this.getView().getModel().getValue("ispermanent");
        if ("ispermanent".equals(e.getProperty().getName())) {
            // A permanent credential keeps no expiry date, so the field is locked and emptied;
            // unticking only unlocks it and leaves it empty.
            if (isworkexp) {
                this.getView().setEnable(Boolean.FALSE, "expirationdate");
                this.getView().getModel().setValue("expirationdate", null);
            } else {
                this.getView().setEnable(Boolean.TRUE, "expirationdate");
            }
        }
        // 校验签发日期与有效日期
        if(arrayStringEquals(e.getProperty().getName(), STARTDATE,ENDDATE)&&!isworkexp){
            calcCarrerLen();
        }

        // A new credential type relabels the upload panels and recomputes country code visibility;
        // it does not rerun setImageAp.
        if("credentialstype".equals(e.getProperty().getName()))
        {
            this.changeCrendentialsType();
            setCountryCodeVisible();
        }
    }

    /**
     * 证件类型修改后改变面板
     */
    private void changeCrendentialsType() {
        DynamicObject credentialstype=(DynamicObject) this.getView().getModel().getValue("credentialstype");
        // Only the type's number decides the labels: for 1020_S the reverse panel is hidden and
        // only the front label changes, while 1010_S and any other or empty type show it with
        // their own texts.
        if(credentialstype!=null&&"1020_S".equals(credentialstype.getString("number")))
        {
            Label frontlabelap = (Label) this.getControl("frontlabelap");
            frontlabelap.setText(ResManager.loadKDString("护照", "InfoCollPersonPercrUpdateEdit_0", "hr-heo-formplugin",new Object[] {}));
            this.getView().setVisible(Boolean.FALSE, "reverseflex");//不显示反面
        }else if (credentialstype!=null&&"1010_S".equals(credentialstype.getString("number"))){
            Label frontlabelap = (Label) this.getControl("frontlabelap");
            frontlabelap.setText(ResManager.loadKDString("点击上传国徽面（正面）", "InfoCollPersonPercrUpdateEdit_1", "hr-heo-formplugin",new Object[] {}));
            Label reverselabelap = (Label) this.getControl("reverselabelap");
            reverselabelap.setText(ResManager.loadKDString("点击上传人像面（反面）", "InfoCollPersonPercrUpdateEdit_2", "hr-heo-formplugin",new Object[] {}));
            this.getView().setVisible(Boolean.TRUE, "reverseflex");//显示反面
        }else {
            Label frontlabelap = (Label) this.getControl("frontlabelap");
            frontlabelap.setText(ResManager.loadKDString("点击上传证件正面", "InfoCollPersonPercrUpdateEdit_3", "hr-heo-formplugin",new Object[] {}));
            Label reverselabelap = (Label) this.getControl("reverselabelap");
            reverselabelap.setText(ResManager.loadKDString("点击上上传证件反面", "InfoCollPersonPercrUpdateEdit_4", "hr-heo-formplugin",new Object[] {}));
            this.getView().setVisible(Boolean.TRUE, "reverseflex");//直接显示反面
        }
    }

    /**
     * 校验签发日期不可晚于有效日期
     */
    private void calcCarrerLen() {
        // With either date missing there is nothing to compare, so no message is shown.
        if(this.getModel().getValue(ENDDATE)==null||this.getModel().getValue(STARTDATE)==null){
            return;
        }
        Date endDate=(Date) this.getView().getModel().getValue(ENDDATE);
        Date startDate=(Date)this.getView().getModel().getValue(STARTDATE);
        // Shows the error when dayAfter(start, end) returns true; the entered dates are left as
        // they are, so the user must correct them.
        if(HRDateTimeUtils.dayAfter(startDate,endDate)){
            this.getView().showErrorNotification(ResManager.loadKDString("签发日期不可晚于有效日期，请重新选择", "InfoCollPersonPercrUpdateEdit_5", "hr-heo-formplugin",new Object[] {}));
        }
    }
    
    @Override
    public void upload(UploadEvent evt) {
        // Only the first URL of the event is used; a null there ends the handler with no change.
        Object[] urls = evt.getUrls();
        Object url = urls[0];
        if (url==null){return;}
        // The stored upload path is expanded to a full URL so ImageToBase64ByOnline can fetch the
        // image over HTTP.
        String imageFullUrl = HRImageUrlUtil.getImageFullUrl(url.toString());
        String key = evt.getCallbackKey();
        if(arrayStringEquals(key,KEY_BACKIMAGEAP,KEY_FRONTIMAGEAP)){
            Map<String, Object> result = getIDCardRecognizeByUrl(imageFullUrl,getCardSide(key));
            // A null response or any errorCode other than 0 stops with a notification and leaves
            // the model untouched.
            if (result == null||0!=(Integer)result.get("errorCode")) {
                this.getView().showErrorNotification(ResManager.loadKDString("ocr识别失败请重新上传！", "InfoCollPersonPercrUpdateEdit_6", "hr-heo-formplugin",new Object[] {}));
                return;
            }
            // The back image fills issuing authority and dates; the front image fills name and
            // address.
            if (KEY_BACKIMAGEAP.equals(key)) {
                setCardBack(result);
            } else{
                getModel().setValue("cardname",result.get("name"));
                getModel().setValue("cardlocation",result.get("address"));
            }
        }else if(arrayStringEquals(key,"passportfirst","passportvisa","passportendor")) {
            // Passport pages get the default listener handling first; then the control shows the
            // full URL, and the URL is stored on the record field named by the callback key.
            UploadListener.super.upload(evt);

            Image headImg = (Image) this.getControl(evt.getCallbackKey());
            headImg.setUrl(imageFullUrl);
            // 保存头像
            savePersonHeadImg(imageFullUrl,evt.getCallbackKey());
        }
    }
    /**
     * 保存头像
     */
    private void savePersonHeadImg(String imgUrl,String param){
        // Joins or starts a transaction; on any failure it is marked for rollback before the
        // finally block closes it, and the user sees a notification instead of an exception.
        TXHandle txHandle = TX.required();
        try {
            // The form's custom parameter id is used as the htd_intshpbill record id; when no such
            // record exists, nothing is written and no message appears.
            Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("htd_intshpbill");
            QFilter filter = new QFilter("id", "=", personId);
            QFilter[] filters = {filter};
            DynamicObject dyObj = serviceHelper.queryOne("id,passportvisa,passportfirst,passportendor,healthcertifypic",filters);
            if(dyObj!=null){
                // param is one of the passport callback keys, each of which is among the queried
                // fields, so set writes a loaded property.
                dyObj.set(param,imgUrl);
                serviceHelper.updateOne(dyObj);
            }
        }catch (Exception e){
            logger.error(e);
            txHandle.markRollback();
            this.getView().showErrorNotification(ResManager.loadKDString("上传头像失败，请联系管理人员！", "InfoCollPersonPercrUpdateEdit_7", "hr-heo-formplugin",new Object[] {}));
            return;
        }finally {
            txHandle.close();
        }
    }
    /**
     * ocr识别
     */
    public static Map<String,Object> getIDCardRecognizeByUrl(String imageUrl,String cardSide){
        // Sends the image content as base64 text rather than its URL, together with the side flag
        // from getCardSide; upload checks the returned map, including null.
        Map<String,String> map = new HashMap<>();
        map.put("image", ImageToBase64ByOnline(imageUrl));
        map.put("cardSide",cardSide);
        return HRKDCloudAPIServiceHelper.doPost(API_IDCARDRECOGNIZE,map);
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turning off the data-change check lets the form close without the unsaved-changes
        // prompt.
        e.setCheckDataChange(false);
    }

    /**
     * 判断传入字符串和预期字符串是否满足任一（EQUAL） ， 若都不满足，返回false
     * @param key
     * @param matchStrings
     * @return
     */
    private boolean arrayStringEquals(String key,String...matchStrings){
        // Returns true when key equals any candidate, with two nulls counting as equal; a null
        // candidate list gives false. Example: key frontimageap against backimageap and
        // frontimageap matches on the second and returns true.
        if(matchStrings==null){
            return false;
        }
        for (String match:matchStrings) {
            if(match==null&&key==null){
                return true;
            }
            if(key.equals(match)){
                return true;
            }
        }
        return false;
    }

    /**
     * 获取面向
     * @param key
     * @return
     */
    private String getCardSide(String key){
        // Any key other than the two card-side keys yields an empty side; upload only calls this
        // for those two keys.
        if(KEY_BACKIMAGEAP.equals(key)){
            return "BACK";
        }else if(KEY_FRONTIMAGEAP.equals(key)){
            return "FRONT";
        }
        return "";
    }
    private void setCardBack(Map<String,Object> result){
        getModel().setValue("issuingauthority",result.get("authority"));//签发机关
        // validDate holds two dotted dates joined by a hyphen: 2015.03.01-2035.03.01 splits into
        // issue date 2015.03.01 at index 0 and expiry 2035.03.01 at index 1.
        String[] validDates = result.get("validDate").toString().split("-");//签发日期、有效日期
        // A date that does not parse is only logged; the expiry is written first, so if only the
        // issue date fails, the expiry stays set.
        try {
            getModel().setValue(ENDDATE,HRDateTimeUtils.parseDate(validDates[1],"yyyy.MM.dd"));
            getModel().setValue(STARTDATE,HRDateTimeUtils.parseDate(validDates[0],"yyyy.MM.dd"));
        } catch (ParseException e) {
            logger.error(e);
        }
    }

    /**
     * 显示或隐藏国家代码
     */
    private void setCountryCodeVisible() {
        // Unlike changeCrendentialsType, this tests the credential type's id, not its number; the
        // field shows only for id 1020, and hiding it also clears its value.
        Object obj=this.getView().getModel().getValue("credentialstype");
        if(obj==null){
            this.getView().setVisible(Boolean.FALSE,COUNTRYCODE);
            return;
        }
        DynamicObject dy = (DynamicObject) obj;
        Long id = dy.getLong("id");
        if (id==1020L) {//护照 1020
            this.getView().setVisible(Boolean.TRUE,COUNTRYCODE);
        }else{
            this.getView().setVisible(Boolean.FALSE,COUNTRYCODE);
            this.getView().getModel().setValue(COUNTRYCODE,"");
        }
    }

    /**
     *将在线网络图片转换成base64的字符串
     * @param imgURL
     * @return
     */
    public static String ImageToBase64ByOnline(String imgURL) {
        // The whole response body is buffered in memory, read in 1024-byte chunks.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            URL url = new URL(imgURL);
            // 创建链接
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);
            is = url.openStream();
            byte[] by = new byte[1024];
            int len = -1;
            while ((len = is.read(by)) != -1) {
                data.write(by, 0, len);
            }
        } catch (IOException e) {
            // An IO failure is only logged, so the method still returns the base64 of whatever
            // bytes were read before it, possibly none.
            logger.error(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        //return Base64编码
        return Base64.getEncoder().encodeToString(data.toByteArray());
    }
    private void setLableText() {
        // The hint goes on labelap only when that control exists; setImageAp decides whether it is
        // visible.
        String text=ResManager.loadKDString("您可选择上传证件的PDF或者图片识别信息，省去您绝大多数录入的时间，快来试试吧！", "InfoCollPersonPercrUpdateEdit_8", "hr-heo-formplugin",new Object[] {});
        Label label = (Label) this.getView().getControl("labelap");
        if (label!=null){
            label.setText(text);
        }
    }
}
