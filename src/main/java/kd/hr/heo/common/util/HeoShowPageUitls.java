package kd.hr.heo.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Shows the related pages of a collaboration scheme or send inside a container of the page in
 * hand: the assignment picker in the scheme or send page, the person picker under the
 * assignments.
 */
public class HeoShowPageUitls {

    private HeoShowPageUitls() {
    }

    /**
     * Shows the form formId in the container targetKey of the view, handing it the chosen
     * assignment ids ("collabasgnidlist"), the persons chosen per assignment id
     * ("modelselpersonmap") and the page whose cache keeps the choice ("parentpageid").
     */
    public static void showRelatedPageInContainer(String formId, Set<String> collabAsgnIdList,
                                                  Map<String, ? extends Set<String>> modelSelPersonMap,
                                                  String targetKey, IFormView view, String parentPageId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // A null argument becomes an empty collection, so the page always receives both
        // parameters. The assignment order is kept.
        Set<String> assignments = new LinkedHashSet<>();
        if (collabAsgnIdList != null) {
            assignments.addAll(collabAsgnIdList);
        }
        HashMap<String, Set<String>> persons = new HashMap<>();
        if (modelSelPersonMap != null) {
            // Only the map is copied. The per-assignment person sets are the caller's own objects.
            persons.putAll(modelSelPersonMap);
        }
        showParameter.setCustomParam("collabasgnidlist", assignments);
        showParameter.setCustomParam("modelselpersonmap", persons);
        // Names the page whose cache keeps the choice, so the shown page can write the choice
        // back.
        showParameter.setCustomParam("parentpageid", parentPageId);
        view.showForm(showParameter);
    }
}
