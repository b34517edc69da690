/*
 * Drives a certificate-collection form. Before binding, it looks up the person's stored major
 * record in heo_percre_update to choose which upload panels show. Field changes then toggle the
 * expiry date, check issue against expiry date, relabel the upload areas and show or hide the
 * country code. Uploads on the two card-side image controls are downloaded, Base64-encoded and
 * posted to the cloud recognition API, whose result fills name, address, authority and dates.
 * Uploads on the three passport controls are displayed and written into an htd_intshpbill record
 * inside a transaction; registerListener must attach these listeners first or upload never fires.
 */
package kd.hr.heo.formplugin.web.infocollection.collect.edit;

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
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.formplugin.web.infocollection.InfoCollPersonPercrUpdateEdit;
import kd.hr.heo.formplugin.web.infocollection.collect.AbstractCollTemplateViewPlugin;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

/**
 * Besides the form events it receives upload events, but only from the five image controls
 * registered in registerListener.
 */
public class PersonCertEdit extends AbstractCollTemplateViewPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(InfoCollPersonPercrUpdateEdit.class);
    /**
     * Field keys for the issue and expiry dates; propertyChanged watches both, calcCarrerLen
     * compares them and setCardBack fills them from recognition.
     */
    private static final String STARTDATE = "issuedate";
    private static final String ENDDATE = "expirationdate";

    private static final String API_IDCARDRECOGNIZE = "/idcard/recognize/image";
    private static final String KEY_REVERSEFLEX = "reverseflex";

    private static final String KEY_BACKIMAGEAP = "backimageap";
    private static final String KEY_FRONTIMAGEAP = "frontimageap";
    private static final String COUNTRYCODE = "countrycode";
    private static final String TYPE_CODE_1010_S = "1010_S";
    private static final String KEY_FRONT_FLEX = "frontflex";
    private static final String KEY_PASSPORT_FLEX = "passportflex";
    private static final String KEY_VISAPAGE_FLEX = "visapageflex";
    private static final String KEY_OTHER_FLEX = "otherflex";
    private static final String KEY_CREDENTIALS_TYPE = "credentialstype";
    private static final String KEY_FRON_TLABEL_AP = "frontlabelap";

    @Override
    protected QFilter getQueryFilter() {
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        return new QFilter("person", "=", personId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The first two keys are sent to OCR in upload; the last three are stored as images
        // without recognition.
        addImageListener("backimageap");
        addImageListener("frontimageap");
        addImageListener("passportendor");
        addImageListener("passportvisa");
        addImageListener("passportfirst");

    }
    /**
     * Controls missing from the layout are skipped, so a template without one of these images
     * still registers the rest.
     */
    private void addImageListener(String key) {
        Image image = (Image)this.getControl(key);
        if (image != null) {
            image.addUploadListener(this);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Panel layout comes from the saved record, then country-code visibility from the current
        // model value, then the hint label text.
        setImageAp();
        setCountryCodeVisible();
        setLableText();
    }

    /**
     * Uses the stored major record (ismajor = 1) rather than the field on the form, so panels
     * reflect what was saved; with no record typeCode is null and the final branch shows only the
     * other panel.
     */
    public void setImageAp(){
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        HRBaseServiceHelper percreInfoHelper = new HRBaseServiceHelper("heo_percre_update");
        QFilter percreInfoIdFilter=new QFilter("person", "=", personId);
        QFilter isMajorFilter=new QFilter("ismajor","=","1");
        percreInfoIdFilter.and(isMajorFilter);
        QFilter[] idFilterArray = new QFilter[]{percreInfoIdFilter};
        DynamicObject dObject= percreInfoHelper.queryOne("credentialstype,code",idFilterArray);
        String typeCode = dObject == null ? null : dObject.getString("credentialstype.number");

        if ("1010_S".equals(typeCode)){
            this.getView().setVisible(Boolean.TRUE, KEY_FRONT_FLEX,KEY_REVERSEFLEX);
            this.getView().setVisible(Boolean.FALSE, KEY_PASSPORT_FLEX,KEY_VISAPAGE_FLEX,"endorsementflex");
            this.getView().setVisible(Boolean.FALSE, KEY_OTHER_FLEX);
        }else if ("1020_S".equals(typeCode)){
            this.getView().setVisible(Boolean.FALSE, KEY_FRONT_FLEX,KEY_REVERSEFLEX);
            this.getView().setVisible(Boolean.TRUE, KEY_PASSPORT_FLEX,KEY_VISAPAGE_FLEX,"endorsementflex");
            this.getView().setVisible(Boolean.FALSE, KEY_OTHER_FLEX);
        }else {
            this.getView().setVisible(Boolean.FALSE, KEY_FRONT_FLEX,KEY_REVERSEFLEX);
            this.getView().setVisible(Boolean.FALSE, KEY_PASSPORT_FLEX,KEY_VISAPAGE_FLEX);
            this.getView().setVisible(Boolean.TRUE, KEY_OTHER_FLEX);
        }
        // flexpanelap1 and both labels appear only for 1010_S; for 1020_S or anything else they
        // are hidden.
        this.getView().setVisible("1010_S".equals(typeCode), new String[]{"flexpanelap1"});
        this.getView().setVisible("1010_S".equals(typeCode), new String[]{"labelap","labelap1"});

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Read before the property-name check because the date validation below also depends on
        // it.
        Boolean isworkexp = (Boolean) this.getValueByCheck("ispermanent");
        if ("ispermanent".equals(e.getProperty().getName())) {
            // Making the certificate permanent disables and clears the expiry date, so later date
            // checks have no stale expiry to compare.
            if (isworkexp != null && isworkexp.booleanValue()) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"expirationdate"});
                this.setValueByCheck("expirationdate", (Object)null);
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"expirationdate"});
            }
        }

        // Date validation runs only while the certificate is not permanent; for example an
        // issuedate change with ispermanent checked is not checked.
        if (arrayStringEquals(e.getProperty().getName(),STARTDATE,ENDDATE) && (isworkexp == null || !isworkexp)) {
            this.calcCarrerLen();
        }

        // A type change relabels the upload areas and recomputes country-code visibility, but
        // setImageAp is not rerun, so panel visibility stays as set from the stored record.
        if ("credentialstype".equals(e.getProperty().getName())) {
            changeCrendentialsType();
            setCountryCodeVisible();
        }

    }

    /**
     * Chooses labels by the current type's number: 1020_S relabels the front area and hides the
     * reverse panel, while 1010_S and any other or empty type show it with their own localized
     * texts.
     */
    private void changeCrendentialsType() {
        DynamicObject credentialstype = (DynamicObject)this.getValueByCheck("credentialstype");
        if (credentialstype != null&& credentialstype.getString("number").equals("1020_S")) {
            this.setLable(KEY_FRON_TLABEL_AP, ResManager.loadKDString("护照", "InfoCollPersonPercrUpdateEdit_0", "hr-heo-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseflex"});
        } else if (credentialstype != null&& credentialstype.getString("number").equals("1010_S")) {
            this.setLable(KEY_FRON_TLABEL_AP, ResManager.loadKDString("点击上传国徽面（正面）", "InfoCollPersonPercrUpdateEdit_1", "hr-heo-formplugin", new Object[0]));
            this.setLable("reverselabelap", ResManager.loadKDString("点击上传人像面（反面）", "InfoCollPersonPercrUpdateEdit_2", "hr-heo-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.TRUE, new String[]{"reverseflex"});
        } else {
            this.setLable(KEY_FRON_TLABEL_AP, ResManager.loadKDString("点击上传证件正面", "InfoCollPersonPercrUpdateEdit_3", "hr-heo-formplugin", new Object[0]));
            this.setLable("reverselabelap", ResManager.loadKDString("点击上上传证件反面", "InfoCollPersonPercrUpdateEdit_4", "hr-heo-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.TRUE, new String[]{"reverseflex"});
        }
    }

    /**
     * Absent label controls are ignored instead of failing.
     */
    private void setLable(String key, String text) {
        Label label = (Label)this.getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }



    /**
     * Only warns when HRDateTimeUtils.dayAfter(start, end) is true; both dates must be present and
     * neither value is changed or cleared.
     */
    private void calcCarrerLen() {
        Date endDate = (Date)this.getValueByCheck(ENDDATE);
        Date startDate = (Date)this.getValueByCheck(STARTDATE);
        if (endDate != null && startDate != null) {
            boolean isaftwe = HRDateTimeUtils.dayAfter(startDate, endDate);
            if (isaftwe) {
                this.getView().showErrorNotification(ResManager.loadKDString("签发日期不可晚于有效日期，请重新选择", "InfoCollPersonPercrUpdateEdit_5", "hr-heo-formplugin", new Object[0]));
            }

        }
    }



    /**
     * Only the first uploaded URL is used, expanded to a full URL before recognition or saving.
     */
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Object url = urls[0];
        if (url == null) {
            return;
        }
        String imageFullUrl = HRImageUrlUtil.getImageFullUrl(url.toString());
        String key = evt.getCallbackKey();
        // Card-side uploads: the back side fills authority and dates, the front side fills name
        // and address.
        if(arrayStringEquals(key, KEY_BACKIMAGEAP,KEY_FRONTIMAGEAP)) {
            Map<String, Object> result = this.getIDCardRecognizeByUrl(imageFullUrl, this.getCardSide(key));
            // An errorCode of 0 means recognition succeeded; a null result or any other code shows
            // an error and leaves the fields untouched.
            if (result != null && 0 == (Integer)result.get("errorCode")) {

                if (KEY_BACKIMAGEAP.equals(key)) {
                    setCardBack(result);
                } else {

                    this.setValueByCheck("cardname", result.get("name"));
                    this.setValueByCheck("cardlocation", result.get("address"));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("ocr识别失败请重新上传！", "InfoCollPersonPercrUpdateEdit_6", "hr-heo-formplugin", new Object[0]));


                return;
            }
        }else if(arrayStringEquals(key,"passportfirst","passportvisa", "passportendor")){
            UploadListener.super.upload(evt);
            Image headImg = (Image)this.getControl(evt.getCallbackKey());
            headImg.setUrl(imageFullUrl);
            // The callback key doubles as the field name, which is why the three passport keys
            // match fields selected in savePersonHeadImg.
            savePersonHeadImg(imageFullUrl, evt.getCallbackKey());

        }

    }


    /**
     * Runs inside a required transaction; the record id comes from the custom param "id", not the
     * person id used elsewhere, and if no record matches nothing is written. Failures are logged,
     * rollback is marked and the user is notified, and the handle is closed in finally either way.
     */
    private void savePersonHeadImg(String imgUrl,String param) {
        TXHandle txHandle = TX.required();
        try {
            Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("htd_intshpbill");
            QFilter filter = new QFilter("id", "=", personId);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject dyObj = serviceHelper.queryOne("id,passportvisa,passportfirst,passportendor,healthcertifypic", filters);
            if (dyObj != null) {
                dyObj.set(param, imgUrl);
                serviceHelper.updateOne(dyObj);
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            this.getView().showErrorNotification(ResManager.loadKDString("上传头像失败，请联系管理人员！", "InfoCollPersonPercrUpdateEdit_7", "hr-heo-formplugin", new Object[0]));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Downloads and Base64-encodes the image, then posts it with the card side to the same path
     * held in API_IDCARDRECOGNIZE, returning the response map from doPost.
     */
    public static Map<String, Object> getIDCardRecognizeByUrl(String imageUrl, String cardSide) {
        Map<String, String> map = new HashMap();
        map.put("image", imageToBase64ByOnline(imageUrl));
        map.put("cardSide", cardSide);
        return HRKDCloudAPIServiceHelper.doPost("/idcard/recognize/image", map);
    }

    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off the unsaved-change check so closing the form does not prompt.
        e.setCheckDataChange(false);
    }

    /**
     * True when the key equals any of the candidates, compared in order; for example
     * ("frontimageap", "backimageap", "frontimageap") returns true on the second candidate.
     */
    private boolean arrayStringEquals(String key,String ... matchStrings) {
        if (matchStrings == null) {
            return false;
        } else {
            String[] matches = matchStrings;
            int count = matchStrings.length;

            for(int i = 0; i < count; ++i) {
                String match = matches[i];
                if (match == null && key == null) {
                    return true;
                }

                if (key.equals(match)) {
                    return true;
                }
            }

            return false;
        }
    }
    /**
     * Maps the two card controls to BACK and FRONT; any other key yields an empty side, though
     * upload only calls this for the two card keys.
     */
    private String getCardSide(String key) {
        if ("backimageap".equals(key)) {
            return "BACK";
        } else {
            return "frontimageap".equals(key) ? "FRONT" : "";
        }
    }

    /**
     * validDate is split on "-" into start and end parsed as yyyy.MM.dd; for example
     * "2015.01.01-2035.01.01" sets expirationdate to 2035-01-01 and issuedate to 2015-01-01. If
     * the expiry fails to parse, the issue date is not set either, while the authority is already
     * written.
     */
    private void setCardBack(Map<String, Object> result) {
        this.setValueByCheck("issuingauthority", result.get("authority"));
        String[] validDates = result.get("validDate").toString().split("-");

        try {
            this.setValueByCheck(ENDDATE, HRDateTimeUtils.parseDate(validDates[1], "yyyy.MM.dd"));
            this.setValueByCheck(STARTDATE, HRDateTimeUtils.parseDate(validDates[0], "yyyy.MM.dd"));
        } catch (ParseException e) {
            logger.error(e);
        }

    }




    /**
     * Shows the country code only when the selected type's id is 1020; any other type clears the
     * value and hides it, and no type just hides it.
     */
    private void setCountryCodeVisible() {
        Object obj = this.getValueByCheck(KEY_CREDENTIALS_TYPE);
        if (obj == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{COUNTRYCODE});
        }else {
            DynamicObject dy = (DynamicObject)obj;
            Long id = dy.getLong("id");
            if (id==1020L){
                this.getView().setVisible(Boolean.TRUE, new String[]{COUNTRYCODE});
            }else {
                this.setValueByCheck(COUNTRYCODE, null);
                this.getView().setVisible(Boolean.FALSE, new String[]{COUNTRYCODE});
            }
        }
    }

    /**
     * Reads the whole stream in 1024-byte chunks; on an IOException the error is logged and the
     * bytes read so far, possibly none, are still encoded and returned.
     */
    public static String imageToBase64ByOnline(String imgURL) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream is = null;

        try {
            // 创建URL
            URL url = new URL(imgURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 设置连接超时为5秒
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);
            // 打开网络输入流
            is = url.openStream();
            // 创建一个Buffer字符串
            byte[] buffer = new byte[1024];
            // 每次读取的字符串长度，如果为-1，代表全部读取完毕
            int len = -1;
            // 使用一个输入流从buffer里把数据读取出来
            while ((len = is.read(buffer)) != -1) {
                // 用输出流往buffer里写入数据，中间参数代表从哪个位置开始读，len代表读取的长度
                data.write(buffer, 0, len);
            }

        } catch (IOException e) {
            logger.error(e);
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        // 对字节数组Base64编码
        return Base64.getEncoder().encodeToString(data.toByteArray());
    }

    /**
     * Sets the hint text on labelap when present; setImageAp decides whether that label is
     * visible.
     */
    private void setLableText() {
        String  text = ResManager.loadKDString("您可选择上传证件的PDF或者图片识别信息，省去您绝大多数录入的时间，快来试试吧！", "InfoCollPersonPercrUpdateEdit_8", "hr-heo-formplugin", new Object[0]);
        Label label = (Label) getView().getControl("labelap");
        if (label != null){
            label.setText(text);
        }
    }
}
