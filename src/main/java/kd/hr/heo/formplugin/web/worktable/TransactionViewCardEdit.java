/*
 * Builds a work-table card whose panels are generated at runtime from the heo_preoebpstep records,
 * read from the shared app cache or, when that yields nothing, from the database ordered by
 * txtseq. The same step list feeds several form hooks: loadCustomControlMetas sends panel metadata
 * for paneloverview, getEntityType registers one txthidden text property per step, createNewData
 * stores step ids in those properties, and beforeBindData attaches the runtime controls and fills
 * three count labels from heo_onbrdbill queries. Clicking a count label opens a list page chosen
 * by the trailing number of its key, so the sequence-to-status pairs in beforeBindData and
 * openHeoEnnrollmanage must stay aligned.
 */
package kd.hr.heo.formplugin.web.worktable;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.formplugin.web.util.PersonInfoChartUtil;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
 * @Description 入职管理-工作台-办理叙事卡片
 */
public class TransactionViewCardEdit extends HRDataBaseEdit {

    /**
     * Page-cache key set to "0" when the 1050 count is empty.
     */
    private static final String EXAM_LABEL = "examlabel";

    /**
     * Page-cache key set to "0" when the 1030 count is empty.
     */
    private static final String WAIT_ENTRY_LABEL = "waitentrylabel";

    /**
     * Page-cache key set to "0" when the 1060 count is empty.
     */
    private static final String REGISTER_LABEL = "registerlabel";

    /**
     * Key under which the serialized step rows are kept in the "heo" app cache, shared across
     * forms rather than per page.
     */
    private static final String PREOEBP_STEP_CACHE = "preoebpstepbycache";

    /**
     * 所有的数字结尾.
     */
    private Pattern pattern = Pattern.compile("\\d+$");

    /**
     * Sends the generated step panels as the client-side children of paneloverview; the same
     * builder runs again in beforeBindData so the server-side controls carry the same keys.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        final kd.bos.metadata.form.container.FlexPanelAp flexPanelAp = createFlexpanelAp();
        final Map<String, Object> mapHead = new HashMap<>(16);
        mapHead.put("id", "paneloverview");
        // Only the children are taken, so the wrapper panel keyed flexpanelap never becomes a
        // control itself.
        mapHead.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Writes each visible step's id into the txthidden field named after its txtseq; hidden steps
     * leave their field empty.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        final kd.bos.entity.MainEntityType mainEntityType = this.getModel().getDataEntityType();
        final DynamicObject dataEntity = new DynamicObject(mainEntityType);
        final DynamicObject[] preoebpStepObjs = getPreoebpStepByCache();
        final int size = preoebpStepObjs.length;
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = preoebpStepObjs[i];
            Boolean hidden = Boolean.FALSE;
            Boolean status = dynamicObject.getBoolean("isvisible");
            if (!status) {
                hidden = true;
            }
            final String txtSeq = dynamicObject.getString("txtseq");
            final Long preoebpStepId = dynamicObject.getLong("id");
            // The property txthidden plus txtseq must exist on the entity type, which
            // getEntityType registers by loop position 0..n-1.
            if (null != preoebpStepId && null != e && null != dataEntity && !hidden) {
                dataEntity.set("txthidden" + txtSeq, preoebpStepId);
                // The same entity object is set on every pass, so the last assignment carries all
                // filled fields.
                e.setDataEntity(dataEntity);
            }
        }
    }

    /**
     * Adds the runtime controls to paneloverview and indexes them, which lets getControl find the
     * lblcount keys used just below.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final FlexPanelAp dynamicPanel = createFlexpanelAp();
        final Container myFldPanel = (Container) this.getView().getControl("paneloverview");
        myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(myFldPanel.getItems());

        // Pairs sequence 1 with status 1050, 0 with 1030 and 2 with 1060; the click switch uses
        // the same pairs.
        setExamLabel("1");
        setWaitEntryLabel("0");
        setRegisterLabel("2");
    }

    /**
     * Supplies a Label for every dynamic lblcount key, so the casts in the set*Label methods
     * succeed and clicks reach this plugin's click handler.
     */
    @Override
    public void onGetControl(final OnGetControlArgs e) {
        final String key = e.getKey();
        if (key.contains("lblcount")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }


    /**
     * Works on a clone, so the added txthidden properties belong only to this form's type and not
     * to the original shared one.
     */
    public void getEntityType(final GetEntityTypeEventArgs e) {
        final MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (final CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers one text property per step, named txthidden0 to txthidden(n-1); with three steps
     * the names are txthidden0, txthidden1 and txthidden2.
     */
    private void registDynamicProps(final MainEntityType newMainType) {
        final DynamicObject[] preoebpStepObjs = getPreoebpStepByCache();
        final int txtHiddenCount = preoebpStepObjs.length;
        for (int i = 0; i < txtHiddenCount; i++) {
            final String txtHidden = "txthidden" + i;
            final TextProp textProp = new TextProp();
            textProp.setName(txtHidden);
            newMainType.registerSimpleProperty(textProp);
        }
    }

    /**
     * Every click is passed on by key; openHeoEnnrollmanage ignores keys without lblcount.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        final String key = control.getKey();
        openHeoEnnrollmanage(key);
    }

    /**
     * Builds one child panel per step in cache order, each numbered by its txtseq, which becomes
     * the suffix of every key inside it.
     */
    private FlexPanelAp createFlexpanelAp() {
        final FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("flexpanelap");
        final DynamicObject[] preoebpStepObjs = getPreoebpStepByCache();
        for (int i = 0; i < preoebpStepObjs.length; i++) {
            DynamicObject dynamicObject = preoebpStepObjs[i];
            final ILocaleString lblCommentName = dynamicObject.getLocaleString("name");
            Boolean hidden = Boolean.FALSE;
            Boolean status = dynamicObject.getBoolean("isvisible");
            if (!status) {
                hidden = true;
            }
            final String txtSeq = dynamicObject.getString("txtseq");
            // txtseq is parsed as an integer, so a non-numeric value stops the build with a
            // NumberFormatException.
            final FlexPanelAp headAp = createDynamicPanel(Integer.valueOf(txtSeq), String.valueOf(lblCommentName), hidden);
            flexPanelAp.getItems().add(headAp);
        }
        return flexPanelAp;
    }

    /**
     * Returns the cached step rows when there are any; otherwise queries all steps ordered by
     * txtseq and caches the serialized result. An empty table is cached too, but because a
     * zero-length read falls through to the query, it is queried again on every call.
     */
    private DynamicObject[] getPreoebpStepByCache() {
        DynamicObject[] dynamicObjectByAppCache = PersonInfoChartUtil.getDynamicObjectByAppCache(PREOEBP_STEP_CACHE, "heo_preoebpstep");
        if (dynamicObjectByAppCache.length > 0) {
            return dynamicObjectByAppCache;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_preoebpstep");
        DynamicObjectType dynamicObjectType = serviceHelper.generateEmptyDynamicObject().getDynamicObjectType();
        String orderBy = "txtseq";
        final DynamicObject[] dynamicObjects = serviceHelper.query("id,isvisible,name,txtseq", new QFilter[]{}, orderBy);

        IHRAppCache appCache = HRAppCache.get("heo");
        String objStr = DynamicObjectSerializeUtil.serialize(dynamicObjects, dynamicObjectType);
        appCache.put(PREOEBP_STEP_CACHE, objStr);

        return dynamicObjects;
    }

    /**
     * Builds one card cell: a hidden text field, the large count label and the step name beneath
     * it, hidden as a whole when the step is not visible.
     */
    private FlexPanelAp createDynamicPanel(final Integer index, final String lblCommentText, Boolean hidden) {
        final FlexPanelAp panelUnit = new FlexPanelAp();
        panelUnit.setId("panelunit" + index);
        panelUnit.setKey("panelunit" + index);
        panelUnit.setHeight(new LocaleString("110px"));
        final Style style = new Style();
        final Border border = new Border();

        // The first cell gets no left border, so the grey line only separates neighbouring cells.
        if (index != 0) {
            String borderStyle = "1px_solid_#E2E2E2";
            border.setLeft(borderStyle);
        }
        final Margin margin = new Margin();
        margin.setBottom("20px");
        style.setBorder(border);
        style.setMargin(margin);
        panelUnit.setStyle(style);

        final FieldAp fieldAp = createHiddenFieldAp(index);
        panelUnit.getItems().add(fieldAp);
        final LabelAp lblCount = createCountLabel(index);
        panelUnit.getItems().add(lblCount);
        final LabelAp lblComment = createCommentLabel(index, lblCommentText);
        panelUnit.getItems().add(lblComment);
        panelUnit.setHidden(hidden);
        return panelUnit;
    }

    /**
     * Its key matches the txthidden property registered in getEntityType, which binds this field
     * to the step id set in createNewData.
     */
    private FieldAp createHiddenFieldAp(final Integer index) {
        final FieldAp fieldAp = new FieldAp();
        fieldAp.setId("txthidden" + index);
        fieldAp.setKey("txthidden" + index);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("隐藏的文本", "TransactionViewCardEdit_0", "hr-heo-formplugin") + index));
        fieldAp.setFireUpdEvt(true);
        final TextField txtComment = new TextField();
        txtComment.setId("txthidden" + index);
        txtComment.setKey("txthidden" + index);
        fieldAp.setField(txtComment);
        fieldAp.setHidden(true);
        return fieldAp;
    }

    /**
     * Shows the step's localized name centred under the count.
     */
    private LabelAp createCommentLabel(final Integer index, final String lblCommentText) {
        final LabelAp lblComment = new LabelAp();
        lblComment.setId("lblcomment" + index);
        lblComment.setKey("lblcomment" + index);
        lblComment.setTextAlign("center");
        lblComment.setForeColor("#666666");
        lblComment.setName(new LocaleString(lblCommentText));
        lblComment.setWidth(new LocaleString("100%"));
        lblComment.setHeight(new LocaleString("30px"));
        lblComment.setFontSize(14);
        final Style style = new Style();
        final Padding padding = new Padding();
        padding.setTop("10px");
        padding.setBottom("10px");
        style.setPadding(padding);
        lblComment.setStyle(style);
        return lblComment;
    }

    /**
     * Clickable and keyed lblcount plus index, which onGetControl and getIndex both rely on.
     */
    private LabelAp createCountLabel(final Integer index) {
        final LabelAp lblCount = new LabelAp();
        lblCount.setId("lblcount" + index);
        lblCount.setKey("lblcount" + index);
        lblCount.setWidth(new LocaleString("100%"));
        lblCount.setHeight(new LocaleString("70px"));
        lblCount.setTextAlign("center");
        lblCount.setForeColor("#666666");
        lblCount.setFontSize(60);
        lblCount.setClickable(true);
        return lblCount;
    }

    /**
     * Shows how many bills match status 1050; no rows, or a null result, leave "0" and mark the
     * page cache.
     */
    private void setExamLabel(String seq) {
        final Label label = (Label) this.getControl("lblcount" + seq);
        String labelValue = "0";
        final DynamicObject[] dynamicObjects = queryPrepareenroll("1050");
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            labelValue = String.valueOf(dynamicObjects.length);
        }
        // labelValue is "0" only when no bill matched, because any match sets it to the row count,
        // for example "3" for three bills.
        if (HRStringUtils.equals(labelValue, "0")) {
            this.getPageCache().put(EXAM_LABEL, "0");
        }
        label.setText(labelValue);
    }

    /**
     * Same counting as setExamLabel, for status 1030 and the waiting-entry key.
     */
    private void setWaitEntryLabel(String seq) {
        final Label label = (Label) this.getControl("lblcount" + seq);
        final DynamicObject[] dynamicObjects = queryPrepareenroll("1030");
        String labelValue = "0";
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            labelValue = String.valueOf(dynamicObjects.length);
        }
        if (HRStringUtils.equals(labelValue, "0")) {
            this.getPageCache().put(WAIT_ENTRY_LABEL, "0");
        }
        label.setText(labelValue);
    }

    /**
     * Same counting as setExamLabel, for status 1060 and the register key.
     */
    private void setRegisterLabel(String seq) {
        final Label label = (Label) this.getControl("lblcount" + seq);
        final DynamicObject[] dynamicObjects = queryPrepareenroll("1060");
        String labelValue = "0";
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            labelValue = String.valueOf(dynamicObjects.length);
        }
        if (HRStringUtils.equals(labelValue, "0")) {
            this.getPageCache().put(REGISTER_LABEL, "0");
        }
        label.setText(labelValue);
    }

    /**
     * Counts heo_onbrdbill rows with enrollstatus 1 and the given pre-enroll status id, narrowed
     * by the organization conditions that WorkTableUtil builds from the parent work-table view.
     */
    private DynamicObject[] queryPrepareenroll(String preenrollstatusid) {
        final HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdbill");
        final QFilter filterEnrollStatus = new QFilter("enrollstatus", "=", "1");
        final QFilter filterPreenrollStatus = new QFilter("preenrollstatus.preenrollstatusid", "=", preenrollstatusid);
        final List<QFilter> qfList = WorkTableUtil.getWorktableCondition(this.getView().getParentView(), "org", "aadminorg");
        qfList.add(filterEnrollStatus);
        qfList.add(filterPreenrollStatus);
        // Only ids are read, since callers use just the row count.
        return baseServiceHelper.query("id", qfList.parallelStream().toArray(QFilter[]::new));
    }

    /**
     * Maps the number after lblcount to a target: 0 opens bills at 1030, 1 bills at 1050, 2
     * procedures at 1060, and any other number does nothing.
     */
    private void openHeoEnnrollmanage(String key) {
        if (key.contains("lblcount")) {
            // A key with no trailing digits yields 0 and so opens the 1030 bill list.
            final int index = getIndex(key);
            IFormView parentView = this.getView().getParentView();
            switch (index) {
                case 0: {
                    openPage("heo_onbrdbilledit", WorkTableUtil.getOpenPageCondition(parentView, "1030", "heo_onbrdbill"));
                    break;
                }
                case 1: {
                    openPage("heo_onbrdbilledit", WorkTableUtil.getOpenPageCondition(parentView, "1050", "heo_onbrdbill"));
                    break;
                }
                case 2: {
                    openPage("heo_onbrdprocedures", WorkTableUtil.getOpenPageCondition(parentView, "1060", "heo_onbrdprocedures"));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Opens the list in a new main tab rather than as a lookup, passing the filter map under the
     * "list" custom parameter with "type" set to "list".
     */
    private void openPage(String pageKey, Map<String, Object> conditionMap) {
        final ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId(pageKey);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setLookUp(false);
        formShowParameter.setCustomParam("type", "list");
        formShowParameter.setCustomParam("list", conditionMap);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Reads the digits at the end of the key, so "lblcount12" gives 12; with no trailing digits it
     * returns 0.
     */
    private int getIndex(String key) {
        final Matcher matcher = pattern.matcher(key);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group());
        }
        return 0;
    }

}
