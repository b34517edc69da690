package kd.hr.heo.business.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The education cards of a person's file (heo_educationexp): the school (the chosen school, or
 * the school typed in when it is not in the list), tagged when it is the highest degree, then
 * the education, the major, the period of study and the length of schooling.
 */
public class EducationExpView extends AbstractCardView {

    @Override
    protected String getCardTitle(DynamicObject record) {
        // Tried in this order: the chosen school, then the typed name.
        return ViewApHelper.firstText(record, "graduateschool", "schoolrecord");
    }

    @Override
    protected String getCardTag(DynamicObject record) {
        // There is a tag only when ishighestdegree is true; otherwise null means no tag.
        return record.getBoolean("ishighestdegree")
            ? ResManager.loadKDString("最高学历", "EducationExpView_0", ViewApHelper.PROJECT, new Object[0]) : null;
    }

    @Override
    protected List<String[]> getCardRows(DynamicObject record) {
        List<String[]> rows = rows();
        addRow(rows,
            ResManager.loadKDString("学历", "EducationExpView_1", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "education"));
        addRow(rows,
            ResManager.loadKDString("专业", "EducationExpView_2", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.text(record, "major"));
        addRow(rows,
            ResManager.loadKDString("就读时间", "EducationExpView_3", ViewApHelper.PROJECT, new Object[0]),
            ViewApHelper.period(record, "admissiondate", "gradutiondate"));
        String schoolSystem = ViewApHelper.text(record, "schoolsystem");
        // "4" becomes "4年". Empty or "0" becomes "", so the row is left out instead of showing
        // "0年".
        if (!schoolSystem.isEmpty() && !"0".equals(schoolSystem)) {
            schoolSystem += ResManager.loadKDString("年", "EducationExpView_5", ViewApHelper.PROJECT, new Object[0]);
        } else {
            schoolSystem = "";
        }
        addRow(rows,
            ResManager.loadKDString("学制", "EducationExpView_4", ViewApHelper.PROJECT, new Object[0]),
            schoolSystem);
        return rows;
    }
}
