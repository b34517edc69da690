/*
 * Renders a person's credential records as fixed-size cards on an embedded page, and lets the user
 * edit or delete each one. Before data binding, createFlexpanelAp queries the records and builds
 * one card per record through setPassport and its panel and label helpers. The built controls are
 * then copied into the flexpanelapcontent container. Edit and delete labels carry keys made of an
 * action prefix, the oplabel marker and the record id; onGetControl turns those keys into
 * clickable labels, and click splits them to route to openEdit or deleteData. A delete is
 * confirmed first, with the record id passed to confirmCallBack through this page's cache, and
 * freshFormView then reloads the parent's percrepanelap container.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryPercreData;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 员工信息采集-证件信息：当前员工证件信息
 *
 */
public class StdPersonPercrePlugin extends HRDataBaseEdit {
    /**
     * Marker placed inside every operation label key; onGetControl matches on it and click splits
     * on it, so it must not appear inside either action prefix or a record id.
     */
    private static final String OPLABLE = "oplabel";
    /**
     * Action prefixes that go before the marker; click compares the text before the marker with
     * these exact strings to choose openEdit or deleteData.
     */
    private static final String OP_EDIT = "edit";
    private static final String OP_DELE = "dele";
    private static final Log logger = LogFactory.getLog(StdPersonPercrePlugin.class);


    /**
     * Builds the whole card tree again on each bind, copies its runtime child controls into the
     * existing flexpanelapcontent container and indexes them in the view. The panel metadata is
     * then sent for that container, so the cards show the records as queried at this moment.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //渲染列表
        FlexPanelAp flexPanel = createFlexpanelAp(null, null);
        Container container = getView().getControl("flexpanelapcontent");

        container.getItems().addAll(((Container) flexPanel.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(container.getItems());
        this.getView().updateControlMetadata("flexpanelapcontent", flexPanel.createControl());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // For any key containing the marker, a Label bound to this view is returned with this
        // plugin as its click listener; this is how clicks on the edit and delete labels built in
        // createOpPanelAp reach click.
        if (e.getKey().contains(OPLABLE)) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(getView());
            label.addClickListener(this); // this:注册控件的监听
            e.setControl(label);

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // XXXXoplabelXXXX  左边是编辑或者删除，右边是主键
        String[] strs = clkKey.split(OPLABLE);
        // Example: the key editoplabel1001 splits into edit and 1001. split takes a regular
        // expression, which behaves literally here because the marker is plain letters.
        String clkLabel = strs[0];
        String percreId = strs[1];

        switch (clkLabel) {
            case OP_EDIT:
                openEdit(percreId);
                break;
            case OP_DELE:
                deleteData(percreId);
                break;
            // Keys with any other prefix are ignored.
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Runs for every confirm box closed on this view. freshFormView is called at the end
        // whatever the result, so Cancel also reloads the parent's container.
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();

        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        // The record is deleted only when the box closes with OK and the callback id
        // "delete". The id is read from this page's own cache, where deleteData stored it.
        if (result == MessageBoxResult.OK.getValue() && "delete".equals(actionId)) {
            // The id is the one deleteData put into this page's cache; it is parsed as a long, so
            // a missing entry would fail here.
            long percreId = Long.parseLong(pageCache.get("percrePageId"));
            HRBaseServiceHelper creInfoHelper =new HRBaseServiceHelper("heo_percre");
            DynamicObject percreObject =creInfoHelper.queryOne("ismajor", percreId);
            // The ismajor flag is read before deleteOne removes the row. Deleting a major
            // credential also clears certificatetype and certificatenumber on the parent form's
            // model.
            if(percreObject.getBoolean("ismajor")){
                this.getView().getParentView().getModel().setValue("certificatetype",null);
                this.getView().getParentView().getModel().setValue("certificatenumber",null);
            }
            creInfoHelper.deleteOne(percreId);
        }
        freshFormView();
    }

    /**
     * 数据变更后,需要更新证件信息的界面
     */
    private void freshFormView() {
        FormShowParameter formShowParameter =this.getView().getFormShowParameter();
        Long enrollId =0L;
        // selectedRowIds from this page's show parameters is cast to the enrollment id. An
        // IOException from the cast is only logged, which leaves the parent container as it was.
        try {
            enrollId =HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
            // With no credential records left, the parent container switches to the empty page and
            // its modify button is hidden. Otherwise the read-only view form is reloaded, so a
            // deleted card disappears.
            if (!QueryPercreData.isExists(enrollId)) {
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_stdnullpage",
                        "percrepanelap", enrollId);
                IFormView parentView =this.getView().getParentView();
                parentView.showForm(showParameter);
                //加载子页面js模板
                this.getView().sendFormAction(parentView);
                parentView.setVisible(false,"btnpercremodify");

            } else {
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_stdpercre_view",
                        "percrepanelap", enrollId);
                IFormView parentView =this.getView().getParentView();
                parentView.showForm(showParameter);
                //加载子页面js模板
                this.getView().sendFormAction(parentView);

            }
        } catch (IOException ex) {
            logger.error(ex);
        }

    }

    /**
     * @param e
     * @param dataEntity
     * @return flexPanelAp
     */
    private FlexPanelAp createFlexpanelAp(BizDataEventArgs e, DynamicObject dataEntity) {
        // The person id comes from the person custom parameter; openEdit passes the same value on
        // as enrollid.
        Long personId =HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));

        // 是否已经下达过录用通知
        boolean hasEnrolled = hasEnrolled(personId);
        // Root panel whose items become the cards; grow 0 keeps it at its content size in the flex
        // layout.
        FlexPanelAp flexPanelParentAp = new FlexPanelAp();
        flexPanelParentAp.setKey("parentPanel");
        flexPanelParentAp.setName(new LocaleString("parentPanel"));
        flexPanelParentAp.setGrow(0);
        DynamicObject[] percreObjects = QueryPercreData.queryPercre(personId);
        // Null entries in the query result are skipped, and an empty result gives a root panel
        // with no cards.
        for (int i = 0; i < percreObjects.length; i++) {
            DynamicObject percreObject = percreObjects[i];
            if (percreObject != null) {
                String name = percreObject.getString("credentialstype.name");
                // A missing type name or number is shown as the localized not-filled text;
                // cardname is shown as read, even when empty.
                if(StringUtils.isEmpty(name)){
                    name=ResManager.loadKDString("未填写","StdPersonPercrePlugin_0","hr-heo-formplugin");
                }
                String personName = percreObject.getString("cardname");
                String number = percreObject.getString("code");
                if(StringUtils.isEmpty(number)){
                    number=ResManager.loadKDString("未填写","StdPersonPercrePlugin_0","hr-heo-formplugin");
                }
                Date date = percreObject.getDate("expirationdate");
                String endDate = "";
                // Permanent credentials show the localized long-term text whatever their
                // expiration date. Otherwise the date is formatted as yyyy.MM.dd, for example
                // 2030.05.01, or left empty when it is absent.
                if (percreObject.getBoolean("ispermanent")) {
                    endDate = ResManager.loadKDString("长期有效","StdPersonPercrePlugin_1","hr-heo-formplugin");
                } else {
                    if (!ObjectUtils.isEmpty(date)) {
                        endDate = DateFormatUtils.format(date, "yyyy.MM.dd");
                    }
                }
                String description = percreObject.getString("description");
                // The record id keeps the card key and the operation keys unique per record, for
                // example allflexpanel1001 and oppanel1001.
                Long id = percreObject.getLong("id");
                boolean ismajor= percreObject.getBoolean("ismajor");
                //绘制所有的flexpanel
                FlexPanelAp flexPanelAp = createAllFlexPanelAp("allflexpanel" +id);
                //证件类型
                if (!StringUtils.isEmpty(name)) {
                    // Both branches call setPassport with the same arguments, so every credential
                    // type gets the passport layout.
                    switch (name) {
                        //护照
                        case "护照":
                            setPassport(flexPanelAp, name, personName, number, endDate, description, id, hasEnrolled,ismajor);
                            break;
                        default:
                            setPassport(flexPanelAp, name, personName, number, endDate, description, id, hasEnrolled,ismajor);
                            break;
                    }
                }
                flexPanelParentAp.getItems().add(flexPanelAp);
            }
        }
        return flexPanelParentAp;
    }

    /**
     * 脏数据容错处理：若读不到数据，则表示该人员之前是脏身份生成的，显示所有操作设置。
     *
     * @param personId
     * @return hasEnrolled
     */
    private boolean hasEnrolled(long personId) {
        // The result decides whether each card gets its edit and delete labels. No stored record
        // gives true, as the note above describes. Status A or G gives true, unless the parent
        // page's cache holds pagestatus equal to VIEW. Any other status gives false.
        boolean hasEnrolled = false;
        DynamicObject enrollObject = StdOnbrdServiceHelper.getOriginalDataById(personId, "auditstatus");
        if (enrollObject != null) {
            String auditStatus = enrollObject.getString("auditstatus");
            if (HRStringUtils.equals("A", auditStatus) || HRStringUtils.equals("G", auditStatus)) {
                hasEnrolled = true;
            }
            // A parent page in view status overrides the status check, so no operation labels
            // appear while viewing. The null checks cover the case where the view or its parent
            // view is not available.
            if (this.getView() != null && this.getView().getParentView() != null &&
                    HRStringUtils.equals(new PageCache(this.getView().getParentView().getPageId()).get("pagestatus"), OperationStatus.VIEW.toString())) {
                hasEnrolled = false;
            }
        } else {
            hasEnrolled = true;
        }
        return hasEnrolled;
    }

    /**
     * 当前员工证件信息 --> 编辑
     *
     * @param percreId
     */
    private void openEdit(String percreId) {
        // The update form replaces this list inside the parent's percrepanelap container. It loads
        // record percreId as its primary key and receives the person id as enrollid.
        IFormView parentView =this.getView().getParentView();
        BaseShowParameter showParameter =new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("percrepanelap");
        showParameter.setFormId("heo_stdpercre_update");
        long personId =HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        showParameter.setCustomParam("enrollid",personId+"");
        showParameter.setPkId(percreId);
        parentView.showForm(showParameter);
        String pageId = showParameter.getPageId();
        // The new page id goes into the parent page's cache, not this page's, under the same
        // percrePageId key that deleteData uses in this page's cache; the two entries are kept in
        // separate caches.
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("percrePageId",pageId);
        // The parent toolbar switches to edit mode: modify is hidden, and save and close are
        // shown.
        this.getView().getParentView().setVisible(false,"btnpercremodify");
        this.getView().getParentView().setVisible(true,"btnpercresave","btnpercreclose");
        //加载子页面js模板
        this.getView().sendFormAction(parentView);
    }

    /**
     * Only asks for confirmation. The delete itself happens in confirmCallBack under callback id
     * delete, which reads the record id stored below from this same page cache.
     */
    private void deleteData(String percreId) {
        //确认后对数据信息做删除处理
        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？","StdPersonPercrePlugin_2","hr-heo-formplugin"),
                MessageBoxOptions.OKCancel,new ConfirmCallBackListener("delete",this));
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("percrePageId",percreId);

    }

    /**
     * 护照样例 看做是模板
     *
     * @param flexPanelAp
     * @param name
     * @param personName
     * @param number
     * @param endDate
     * @param description
     * @param id
     * @param hasEnrolled
     * @param ismajor
     */
    private void setPassport(FlexPanelAp flexPanelAp, String name, String personName, String number, String endDate, String description, long id, boolean hasEnrolled,boolean ismajor) {
        // Builds one card from top to bottom: a type-name row with an optional major badge, a row
        // with holder name and number, an expiry row, and the operation row only when hasEnrolled
        // is true. Inner panels all use the key blankpanel and inner labels the key label; only
        // the card and the operation controls carry the record id.
        flexPanelAp.setBackgroundImg("/images/pc/cardbackground/card_contact_280_150.png");
        FlexPanelAp namePanel = createNamePanelAp("blankpanel", "blankpanel");
        LabelAp lblNameAp = createLabelAp("label", name, "20px", "5px", 16);
        namePanel.getItems().add(lblNameAp);
        if(ismajor){
            LabelAp lblMajor=createMajor();
            namePanel.getItems().add(lblMajor);
        }

        flexPanelAp.getItems().add(namePanel);
        FlexPanelAp personInfoPanel = createPersonPanelAp("blankpanel", "blankpanel");
        LabelAp lblpersonInfoAp = createLabelAp("label", personName, "20px", "5px", 12);
        // Fixed widths keep name and number on one row: 20px margin, 110px name, 10px margin and
        // 130px number add up to 270px inside the 280px card.
        lblpersonInfoAp.setWidth(new LocaleString("110px"));
        personInfoPanel.getItems().add(lblpersonInfoAp);

        LabelAp lblNumberAp = createLabelAp("label", number, "10px", "5px", 12);
        lblNumberAp.setWidth(new LocaleString("130px"));
        personInfoPanel.getItems().add(lblNumberAp);
        flexPanelAp.getItems().add(personInfoPanel);

        FlexPanelAp limitPanel = createLimitPanelAp("blankpanel", "blankpanel");
        LabelAp lblLimitNameAp = createLabelAp("label", ResManager.loadKDString("有效期至:","StdPersonPercrePlugin_3","hr-heo-formplugin"), "20px", "5px", 12);
        LabelAp lblLimitAp = createLabelAp("label", endDate, "10px", "5px", 12);
        limitPanel.getItems().add(lblLimitNameAp);
        limitPanel.getItems().add(lblLimitAp);
        flexPanelAp.getItems().add(limitPanel);

        if (hasEnrolled) {
            FlexPanelAp opPanel = createOpPanelAp(id);
            // 设置完成flexpanelap以后，放到面板中
            flexPanelAp.getItems().add(opPanel);
        }
    }

    /**
     * 绘制证件卡片外容器
     *
     * @param key
     */
    private FlexPanelAp createAllFlexPanelAp(String key) {
        // Every card is a fixed 280 by 150 pixel box, the same size that appears in the background
        // image path, with a 30px right margin spacing neighbouring cards.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setName(new LocaleString("precrepanel"));
        flexPanelAp.setWidth(new LocaleString("280px"));
        flexPanelAp.setHeight(new LocaleString("150px"));
        flexPanelAp.setGrow(0);
        // The card itself does not raise clicks; only the operation labels are made clickable.
        flexPanelAp.setClickable(false);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("5px");
        margin.setRight("30px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * 绘制证件类型
     *
     * @param key
     * @param name
     */
    private FlexPanelAp createNamePanelAp(String key, String name) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setName(new LocaleString(name));
        panelAp.setWidth(new LocaleString("100%"));
        // A row direction with centred items places the major badge beside the type name on the
        // same line.
        panelAp.setDirection("row");
        panelAp.setAlignItems("center");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        panelAp.setStyle(style);
        return panelAp;
    }

    /**
     * 绘制有效期
     *
     * @param key
     * @param name
     */
    private FlexPanelAp createLimitPanelAp(String key, String name) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setName(new LocaleString(name));
        panelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("5px");
        style.setMargin(margin);
        panelAp.setStyle(style);
        return panelAp;
    }

    /**
     * 绘制持有人个人信息
     *
     * @param key
     * @param name
     */
    private FlexPanelAp createPersonPanelAp(String key, String name) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setName(new LocaleString(name));
        panelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        panelAp.setStyle(style);
        return panelAp;
    }

    /**
     * 编辑与删除的flexpanelap
     *
     * @param id
     * @return opPanelAp
     */
    private FlexPanelAp createOpPanelAp(long id) {
        // The operation row is right-aligned. Label keys follow the prefix, marker and id pattern;
        // for example, id 1001 gives editoplabel1001 and deleoplabel1001, which click parses back
        // into action and id.
        FlexPanelAp opPanelAp = new HRFlexPanelAp.Builder("oppanel" + id).setDirection("row")
                .setJustifyContent("flex-end").build();
        LabelAp edit = new HRLabelAp.Builder(OP_EDIT + OPLABLE + id)
                .setName(ResManager.loadKDString("编辑","StdPersonPercrePlugin_4","hr-heo-formplugin")).setClickable(true).setForeColor("#ffffff")
                .setMarginRight("10px").build();

        LabelAp dele = new HRLabelAp.Builder(OP_DELE + OPLABLE + id).setName(ResManager.loadKDString("删除","StdPersonPercrePlugin_5","hr-heo-formplugin"))
                .setClickable(true).setForeColor("#ffffff").setMarginRight("10px").build();
        opPanelAp.getItems().add(edit);
        opPanelAp.getItems().add(dele);
        return opPanelAp;
    }


    /**
     * 创建 文本标签 apLadel，主要用于flexpanelap的适配
     *
     * @param key      控件标识
     * @param name     标签显示名字
     * @param fontSize 字体大小
     * @return 文本标签
     */
    private LabelAp createLabelAp(String key, String name, String marginLeft, String marginTop, int fontSize) {
        // All card text is white so it shows on the card background image; margins are passed as
        // CSS length strings such as 20px.
        LabelAp lblName = new LabelAp();
        lblName.setKey(key);
        lblName.setName(new LocaleString(name));
        lblName.setForeColor("#ffffff");
        lblName.setFontSize(fontSize);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft(marginLeft);
        margin.setTop(marginTop);
        style.setMargin(margin);
        lblName.setStyle(style);
        return lblName;
    }

    /**
     * 创建 主要证件 文本标签
     *
     * @return 主要证件标签
     */
    private LabelAp createMajor() {
        // The badge uses the same fixed key on every card that shows it, and its 15px left margin
        // separates it from the type-name label.
        LabelAp lblMajor= new HRLabelAp.Builder("lblmajorprecre")
                .setName(ResManager.loadKDString("主要证件","StdPersonPercrePlugin_6","hr-heo-formplugin"))
                .setForeColor("#ffffff")
                .setLabelStyle("2")
                .setMarginLeft("15px")
                .build();
        return lblMajor;
    }

}
