/*
 * Holds the string keys shared by the info-collection form plugins. These are custom-parameter
 * names such as the preview flag, template id and primary key, page-cache keys for hidden input, a
 * redraw button key, and the names of the base, view and edit page states.
 */
package kd.hr.heo.formplugin.web.infocollection.constant;

public class CommonConstant {

    public final static String KEY_ISHADDENINPUT = "isHaddenInput";
    public final static String KEY_OLDISHADDENINPUT = "oldIsHaddenInput";
    public static final String HR_HEO_FORMPLUGIN = "hr-heo-formplugin";

    public static final String KEY_IS_PREVIEW = "isPreview";
    public static final String KEY_PK_ID = "pkId";
    /**
     *  增加引用页面判断属性
     */
    public static final String KEY_IS_LAST_PAGE = "isLastPage";

    public static final String KEY_INPUT_IMAGE = "inputimage";

    //是否重新刷新字段
    public final static String BTN_DO_REDRAW = "do_redraw";


    public static final String KEY_TEMPLATE_ID = "templateId";


    public static final String BASE_PAGE = "basepage";
    /**
     * 查看态
     */
    public static final String VIEW_PAGE = "viewpage";
    /**
     * 编辑态
     */
    public static final String EDIT_PAGE = "editpage";

}
