/*
 * Supplies the title and five captioned rows for each language record to the shared card builder.
 * The builder drops rows whose value is null or empty and numbers only the kept rows from zero.
 * For example, a record with only speak and write filled in gets the row keys "cardrow" + id +
 * "_0" and "_1".
 */
package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The language cards of a person's file (heo_languages): the language, then the overall
 * familiarity and the listening, speaking, reading and writing levels.
 */
public class LanguageAbilityView extends AbstractCardView {

    @Override
    protected String getCardTitle(DynamicObject record) {
        return ViewApHelper.text(record, "language");
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        List<String[]> rows = rows();
        // The order of these calls is the display order under the title: the overall familiarity
        // first, then listening, speaking, reading and writing.
        addRow(rows,
            ResManager.loadKDString("熟练程度", "LanguageAbilityView_0", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "familiarity"));
        addRow(rows,
            ResManager.loadKDString("听", "LanguageAbilityView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "listen"));
        addRow(rows,
            ResManager.loadKDString("说", "LanguageAbilityView_2", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "speak"));
        addRow(rows,
            ResManager.loadKDString("读", "LanguageAbilityView_3", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "read"));
        addRow(rows,
            ResManager.loadKDString("写", "LanguageAbilityView_4", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "write"));
        return rows;
    }
}
