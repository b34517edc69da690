package kd.hr.heo.common.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * The fields that the pre-entry file requires on its pages, and the check that they are filled.
 */
public class FileCheckMustInput {

    /**
     * The nationality (base data id) whose persons must also give their ethnic group (folk).
     */
    private static final String NATIONALITY_CHINA = "1010";

    private static final String NATIONALITY = "nationality";

    private static final String FOLK = "folk";

    /**
     * Marks the required fields of the person information page (name, gender, birthday,
     * nationality, and the ethnic group for Chinese nationality) as must-input and checks them.
     *
     * @param childView the person information page being saved
     * @return null when every required field is filled, otherwise the message naming the empty
     *         fields
     */
    public static String setPersonInfoMusInput(IFormView childView) {
        // Insertion order sets the order of the names in the message: name, gender, birthday,
        // nationality, then ethnic group.
        Map<String, String> required = new LinkedHashMap<>();
        required.put("name", ResManager.loadKDString("姓名", "FileCheckMustInput_0", "hr-heo-common", new Object[0]));
        required.put("gender", ResManager.loadKDString("性别", "FileCheckMustInput_1", "hr-heo-common", new Object[0]));
        required.put("birthday", ResManager.loadKDString("出生日期", "FileCheckMustInput_2", "hr-heo-common", new Object[0]));
        required.put(NATIONALITY, ResManager.loadKDString("国籍", "FileCheckMustInput_3", "hr-heo-common", new Object[0]));
        IDataModel model = childView.getModel();
        Object nationality = model.getValue(NATIONALITY);
        // Ethnic group becomes required only when the chosen nationality's id equals
        // NATIONALITY_CHINA. With no nationality chosen it is not required.
        if (nationality instanceof DynamicObject
            && NATIONALITY_CHINA.equals(((DynamicObject) nationality).getString("id"))) {
            required.put(FOLK, ResManager.loadKDString("民族", "FileCheckMustInput_4", "hr-heo-common", new Object[0]));
        }
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, String> field : required.entrySet()) {
            // The control is marked must-input even when it is filled. A field without a control
            // on the page is still checked by its value.
            FieldEdit fieldEdit = (FieldEdit) childView.getControl(field.getKey());
            if (fieldEdit != null) {
                fieldEdit.setMustInput(true);
            }
            if (isEmpty(model.getValue(field.getKey()))) {
                missing.add(field.getValue());
            }
        }
        if (missing.isEmpty()) {
            return null;
        }
        // The empty fields are joined by "、" into the {0} placeholder, for example "姓名、性别".
        return MessageFormat.format(ResManager.loadKDString("请填写必填项：{0}", "FileCheckMustInput_5", "hr-heo-common",
            new Object[0]), String.join("、", missing));
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // A multilingual value counts as empty when its text in the current language is blank,
        // even if another language is filled.
        if (value instanceof OrmLocaleValue) {
            String text = ((OrmLocaleValue) value).getLocaleValue();
            return text == null || text.trim().isEmpty();
        }
        if (value instanceof LocaleString) {
            String text = ((LocaleString) value).getLocaleValue();
            return text == null || text.trim().isEmpty();
        }
        // Text of only spaces counts as empty as well.
        return value.toString().trim().isEmpty();
    }
}
