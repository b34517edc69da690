/*
 * Shows the pre-enrolled people chosen for batch onboarding as a wrapping row of avatar cards.
 * loadCustomControlMetas reads the selectedRowIds show parameter as a JSON array and turns the ids
 * into a string set. It then loads the people through PreEnrollServiceHelper and adds one column
 * card per person, an image above a name label, as items of the existing flexselperson container.
 * Each card and its children get keys suffixed with the person id, so the keys stay distinct.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

public class OnBrdMorePersonPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(OnBrdMorePersonPlugin.class);
    /**
     * This set is filled by arrayToSet during loadCustomControlMetas and belongs to each plugin
     * instance.
     */
    private Set<String> onBrdUserSet = new HashSet<>();

    private static final String SEL_PERSON_FLEX = "flexselperson";

    /**
     * 点击关联入职人员批量入职显示所有已选择的待入职人员信息
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        try {
            Object[] selectedRowIds = HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"),
                    Object[].class);
            // The field set is passed in and returned, so ids are added to what it already holds.
            // Repeated ids collapse: for example, [101, 101, 102] gives {"101", "102"}.
            onBrdUserSet = arrayToSet(selectedRowIds, onBrdUserSet);
        }catch (IOException ex){
            // A parse failure is only logged, and rendering still goes ahead with whatever the set
            // already holds.
            logger.error(ex.getMessage());
        }

        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(onBrdUserSet);

        Map<String, Object> footPrintMap = new HashMap<>();
        footPrintMap.put("id", SEL_PERSON_FLEX);
        // Only the generated children are taken from the panel; the id places them into the
        // flexselperson container already on the form.
        footPrintMap.put("items", imagePanelAp.createControl().get("items"));
        e.getItems().add(footPrintMap);
    }

    public FlexPanelAp createSelectedStaffPanelAp(Set<String> selectedRowIds) {

        FlexPanelAp selectedStaffFlexAp = createRowFlexPanelAp(SEL_PERSON_FLEX, 1);
        // One card is built for each record returned, so the number of cards follows this result,
        // not the size of the id set.
        DynamicObject[] selectedInfos = PreEnrollServiceHelper.getPreEenrollInfo(selectedRowIds.toArray());

        for (int i = 0; i < selectedInfos.length; i++) {
            FlexPanelAp oneSelectedStaffAp = addOneSelectedStaffAp(selectedInfos[i].getString("name"),
                    selectedInfos[i].getString("picturefield"),
                    selectedInfos[i].getString("id"));
            selectedStaffFlexAp.getItems().add(oneSelectedStaffAp);
        }
        return selectedStaffFlexAp;
    }

    private FlexPanelAp createRowFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection("row");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignSelf("stretch");
        flexPanelAp.setGrow(grow);
        flexPanelAp.setOverflow("overflow");
        return flexPanelAp;
    }

    public FlexPanelAp addOneSelectedStaffAp(String name,String image,String personId) {
        // Grow 0 keeps each card at its content size inside the wrapping row panel.
        FlexPanelAp OneSelectedStaffAp = createColumnFlexPanelAp("oneselectedstaff"+personId,0);
        ImageAp headImageAp = addHeadImageAp("headimage"+personId,image);
        LabelAp labelAp = addLabelAp("label"+personId,name);
        OneSelectedStaffAp.getItems().add(headImageAp);
        OneSelectedStaffAp.getItems().add(labelAp);
        return OneSelectedStaffAp;
    }

    private FlexPanelAp createColumnFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection("column");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        margin.setTop("20px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);

        return flexPanelAp;
    }

    private ImageAp addHeadImageAp(String imageId, String imageKey) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(imageKey));
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));
        // The radius is more than half of the 38px size, so the avatar is drawn as a circle.
        imageAp.setRadius("88px");
        imageAp.setClickable(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("4px");
        style.setMargin(margin);
        imageAp.setStyle(style);

        return imageAp;
    }

    private LabelAp addLabelAp(String labelId, String labelname) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        labelAp.setWidth(new LocaleString("50px"));
        labelAp.setTextAlign("center");
        labelAp.setFontSize(12);
        return labelAp;
    }


    public Set<String>  arrayToSet(Object[] array,Set<String> stringSet) {
        for (int i =0; i<array.length;i++) {
            // String.valueOf turns ids parsed from JSON, which may be numbers, into strings; a
            // null element becomes the text "null".
            stringSet.add(String.valueOf(array[i]));
        }
        return stringSet;
    }
}
