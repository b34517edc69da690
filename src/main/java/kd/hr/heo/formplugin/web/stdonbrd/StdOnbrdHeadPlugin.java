/*
 * Fills the header of the standard pre-onboarding bill. On new data it sets the applier, apply
 * date, fill-in date, fill-in user and an enroll status of 1. After each data bind it writes the
 * bill number, fill-in date, filler name, org, onboarding type and person name into labels. It
 * also rebuilds the status label's colour, icon and text from enrollstatus and points the QR code
 * control at the barcode field. When billresource is "4", the type and status texts use 入场 wording
 * instead of 入职. Every value is read from the model on each call, and nothing is kept between
 * calls.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 标准预入职单据头插件
 */
public class StdOnbrdHeadPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(StdOnbrdHeadPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Applier and apply date are set only for a new bill; binding existing data leaves them as
        // stored.
        this.getModel().setValue("applier", RequestContext.get().getUserId());
        this.getModel().setValue("applydate", new Date());
        setBaseFieldValue();
        // Runs after the base fields, so a missing enrollstatus property does not stop the fill-in
        // values from being set.
        setEnrollStatus();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind, including after refresh and after the save that submiteffect
        // triggers, so the header always reflects current model values.
        updateBillHead(this.getView());
    }

    /**
     * 更新单据头
     */
    public void updateBillHead(IFormView view) {
        setBillHead(view);
        qrCodeOp(view);
    }

    /**
     * 设置表头基本信息字段的值
     */
    public void setBaseFieldValue() {
        IDataModel model = this.getModel();
        Date date = new Date();
        // RequestContext returns the user id, which is boxed to a Long before being written to the
        // filliner reference field.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        model.setValue("fillindate", date);
        model.setValue("filliner", userId);
    }

    /**
     * 填充左上角单据基本信息和右上角入职信息
     */
    private void setBillHead(IFormView view) {
        // The Locale is turned into a string such as "en_US". Only that exact value gets the
        // day/month/year pattern; every other language uses HRDateTimeUtils.formatDate.
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        IDataModel model = view.getModel();
        String billno = (String) model.getValue("billno");
        Object fillinDate = model.getValue("fillindate");
        // Stays null when no fill-in date exists, so the date labels are set to null text.
        String fillinTime = null;
        if (fillinDate != null) {
            if ("en_US".equals(localeId)) {
                fillinTime = HRDateTimeUtils.format((Date) fillinDate, "dd/MM/yyyy");
            } else {
                fillinTime = HRDateTimeUtils.formatDate((Date) fillinDate);
            }
        }

        DynamicObject filliner = (DynamicObject) model.getValue("filliner");
        String fillinName = "";
        if (null != filliner) {
            fillinName = filliner.getString("name");
        }
        // 单据头部显示区，单据信息
        Label lblbillnoview = (Label) view.getControl("lblbillnoview");
        lblbillnoview.setText(billno);
        Label lblcreatetimeview = (Label) view.getControl("lblcreatetimeview");
        lblcreatetimeview.setText(fillinTime);
        Label lblcreatorview = (Label) view.getControl("lblcreatorview");
        lblcreatorview.setText(fillinName);

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (null != org) {
            String orgName = org.getString("name");
            Label lblorgview = (Label) view.getControl("lblorgview");
            lblorgview.setText(orgName);
        }
        DynamicObject onbrdType = (DynamicObject) model.getValue("onbrdtype");
        // The type label is set only when onbrdtype is filled, even for billresource "4";
        // otherwise it keeps its previous text.
        if (null != onbrdType) {
            String billResource = (String) model.getValue("billresource");
            // 若在"劳务派遣"入场单中创建了该标准预入职单，则将入职类型设为固定值"劳务派遣入场"，不取实际入职类型中的名称
            String onbrdTypeName = "4".equals(billResource) ? ResManager.loadKDString("劳务派遣入场", "StdOnbrdHeadPlugin_0", "hr-heo-formplugin", new Object[0]) : onbrdType.getString("name");
            Label lblonbrdtype = (Label) view.getControl("lblonbrdtype");
            lblonbrdtype.setText(onbrdTypeName);
        }
        // Wraps the name in corner brackets and appends the localized 的, e.g. name Li gives 「Li」的.
        String personName = "「"+model.getValue("name")+"」"+ResManager.loadKDString("的", "StdOnbrdHeadPlugin_1", "hr-heo-formplugin", new Object[0]);
        Label lblpersonname = (Label) view.getControl("lblpersonname");
        lblpersonname.setText(personName);

        // 设置单据状态
        setEnrollStatusShow(view);

        Label lblbillnoedit = (Label) view.getControl("lblbillnoedit");
        if (null != lblbillnoedit) {
            lblbillnoedit.setText(billno);
        }
        Label lblcreatetimeedit = (Label) view.getControl("lblcreatetimeedit");
        if (null != lblcreatetimeedit) {
            lblcreatetimeedit.setText(fillinTime);
        }
        Label lblcreatoredit = (Label) view.getControl("lblcreatoredit");
        if (null != lblcreatoredit) {
            lblcreatoredit.setText(fillinName);
        }

    }


    /**
     * 设置入职状态字段值显示
     */
    private void setEnrollStatusShow(IFormView view) {
        IDataModel model = view.getModel();
        String enrollStatus = (String) model.getValue("enrollstatus");
        String billResource = (String) model.getValue("billresource");
        // A fresh 14-point label definition is built on every call. The switch fills in its colour
        // and text, and updateControlMetadata at the end pushes it to the client.
        LabelAp enrollStatusLabel = new HRLabelAp.Builder("lblenrollstatus")
                .setFontSize(14).build();
        Image enrollStatusImg = (Image) view.getControl("enrollstatusimg");
        // 需要根据不同状态的ID来设计显示样式
        switch (enrollStatus) {
            case "1":
                // 入场类型设置
                if ("4".equals(billResource)) {
                    // 待入场
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_drz_24_24.png", "#FC6C6A", ResManager.loadKDString("待入场", "StdOnbrdHeadPlugin_2", "hr-heo-formplugin", new Object[0]));
                } else {
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_drz_24_24.png", "#FC6C6A", ResManager.loadKDString("待入职", "StdOnbrdHeadPlugin_3", "hr-heo-formplugin", new Object[0]));
                }
                break;
            case "0":
                // 入场类型设置
                if ("4".equals(billResource)) {
                    // 入场中
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_rz_24_24.png", "#FC8555", ResManager.loadKDString("入场中", "StdOnbrdHeadPlugin_4", "hr-heo-formplugin", new Object[0]));
                } else {
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_rz_24_24.png", "#FC8555", ResManager.loadKDString("入职中", "StdOnbrdHeadPlugin_5", "hr-heo-formplugin", new Object[0]));
                }
                break;
            case "-2":
                // 待生效
                setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_dsx_24_24.png", "#55A0F5", ResManager.loadKDString("待生效", "StdOnbrdHeadPlugin_6", "hr-heo-formplugin", new Object[0]));
                setEnrollStatusLblImgTips(model, enrollStatusImg);
                break;
            case "2":
                // 入场类型设置
                if ("4".equals(billResource)) {
                    // 已入场
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_yrz_24_24.png", "#26B175", ResManager.loadKDString("已入场", "StdOnbrdHeadPlugin_7", "hr-heo-formplugin", new Object[0]));
                } else {
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_yrz_24_24.png", "#26B175", ResManager.loadKDString("已入职", "StdOnbrdHeadPlugin_8", "hr-heo-formplugin", new Object[0]));
                }
                break;
            case "-1":
                // 入场类型设置
                if ("4".equals(billResource)) {
                    // 入场终止
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/state/pc_icon_zz.png", "#FC6C6A", ResManager.loadKDString("入场终止", "StdOnbrdHeadPlugin_9", "hr-heo-formplugin", new Object[0]));
                } else {
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/state/pc_icon_zz.png", "#FC6C6A", ResManager.loadKDString("入职终止", "StdOnbrdHeadPlugin_10", "hr-heo-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
        // Without this push the colour and text set on the LabelAp would not reach the displayed
        // label, because it is a metadata object and not the live control.
        view.updateControlMetadata(enrollStatusLabel.getKey(), enrollStatusLabel.createControl());
    }

    /**
     * 设置入职状态的图标、颜色和名称
     *
     * @param enrollStatusLabel 入职状态标签
     * @param enrollStatusImg   入职状态图标
     * @param iconUrl           状态图标图片地址
     * @param color             入职状态颜色
     * @param statusName        状态名称
     */
    private void setEnrollStatusLblImg(LabelAp enrollStatusLabel, Image enrollStatusImg, String iconUrl, String color, String statusName) {
        // The image is the live control and updates directly; the label only changes once its
        // metadata is pushed.
        enrollStatusImg.setUrl(iconUrl);
        enrollStatusLabel.setForeColor(color);
        enrollStatusLabel.setName(new LocaleString(statusName));
    }

    /**
     * 二维码处理
     */
    private void qrCodeOp(IFormView view) {
        IDataModel model = view.getModel();
        QRCode qrCode = (QRCode) view.getControl("qrcode");
        // Layouts without a qrcode control are skipped silently.
        if (null == qrCode) {
            return;
        }
        String barCode = (String) model.getValue("barcode");
        // The barcode field's string is used as the QR code URL as-is.
        qrCode.setUrl(barCode);
    }


    private void setEnrollStatusLblImgTips(IDataModel model, Image enrollStatusImg) {
        // 待生效添加提示信息 待生效显示具体生效日期
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("click");
        ctlTips.setPlace("bottom");
        // This second setTriggerType call replaces "click", so the tip shows on hover.
        ctlTips.setTriggerType("hover");
        DynamicObject dy = model.getDataEntity();
        Date effectdate = dy.getDate("effectdate");
        // Formats yyyy-MM-dd, then replaces the first hyphen with the localized 年 and the
        // remaining one with 月. This gives yyyy年MM月dd, which is then followed by 日自动生效 in the
        // final text.
        String effectdateStr = HRDateTimeUtils.format(effectdate, "yyyy-MM-dd").replaceFirst("-", ResManager.loadKDString("年", "StdOnbrdHeadPlugin_11", "hr-heo-formplugin", new Object[0])).replaceFirst("-", ResManager.loadKDString("月", "StdOnbrdHeadPlugin_12", "hr-heo-formplugin", new Object[0]));
        StringBuilder tipsContent = new StringBuilder(ResManager.loadKDString("将在", "StdOnbrdHeadPlugin_13", "hr-heo-formplugin", new Object[0]));
        tipsContent.append(effectdateStr);
        tipsContent.append(ResManager.loadKDString("日自动生效", "StdOnbrdHeadPlugin_14", "hr-heo-formplugin", new Object[0]));
        ctlTips.setContent(new LocaleString(tipsContent.toString()));
        // The tip is added on each bind while the status is "-2", and it is attached to the image
        // rather than the label.
        enrollStatusImg.addTips(ctlTips);
    }

    /**
     * 默认状态为1
     */
    private void setEnrollStatus() {
        try {
            // Sets the integer 1, which shows as the "1" waiting status. If the form has no
            // enrollstatus property, setValue throws, and the catch logs a warning and leaves the
            // field unset.
            this.getModel().setValue("enrollstatus", 1);
        }catch (Exception e){
            logger.warn("enrollstatus属性不存在，不设置值");
        }
    }
}
